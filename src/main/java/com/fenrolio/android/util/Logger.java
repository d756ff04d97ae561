/*
 * Interface for the app's loggers, with one method per level in a message-only form and a
 * message-with-throwable form. The static log helpers let callers choose the level at run time
 * through a LogLevel.
 */
package com.fenrolio.android.util;

public interface Logger {
    void verbose(String tag, String msg);

    void verbose(String tag, String msg, Throwable throwable);

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable throwable);

    void info(String tag, String msg);

    void info(String tag, String msg, Throwable throwable);

    void warning(String tag, String msg);

    void warning(String tag, String msg, Throwable throwable);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable throwable);

    /**
     * Switches on the enum to call the matching level method. A null logLevel throws
     * NullPointerException, since switching on a null enum does.
     */
    static void log(Logger logger, LogLevel logLevel, String tag, String message) {
        switch (logLevel) {
            case VERBOSE:
                logger.verbose(tag, message);
                break;
            case DEBUG:
                logger.debug(tag, message);
                break;
            case INFO:
                logger.info(tag, message);
                break;
            case WARNING:
                logger.warning(tag, message);
                break;
            case ERROR:
                logger.error(tag, message);
                break;
        }
    }

    /**
     * Same dispatch, passing the throwable on to the level's three-argument method.
     */
    static void log(Logger logger, LogLevel logLevel, String tag, String message, Throwable throwable) {
        switch (logLevel) {
            case VERBOSE:
                logger.verbose(tag, message, throwable);
                break;
            case DEBUG:
                logger.debug(tag, message, throwable);
                break;
            case INFO:
                logger.info(tag, message, throwable);
                break;
            case WARNING:
                logger.warning(tag, message, throwable);
                break;
            case ERROR:
                logger.error(tag, message, throwable);
                break;
        }
    }
}
