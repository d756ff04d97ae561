/*
 * Fans each log call out to two wrapped Logger instances, one after the other on the caller's
 * thread. If the first logger called throws, the second is never reached.
 */
package com.fenrolio.android.util;

public class LoggerPair implements Logger {
    /**
     * The two targets, fixed at construction.
     */
    private Logger logger1;
    private Logger logger2;

    public LoggerPair(Logger logger1, Logger logger2) {
        this.logger1 = logger1;
        this.logger2 = logger2;
    }

    @Override
    public void verbose(String tag, String msg) {
        logger1.verbose(tag, msg);
        logger2.verbose(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg, Throwable throwable) {
        logger1.verbose(tag, msg, throwable);
        logger2.verbose(tag, msg, throwable);
    }

    @Override
    public void debug(String tag, String msg) {
        logger1.debug(tag, msg);
        logger2.debug(tag, msg);
    }

    @Override
    public void debug(String tag, String msg, Throwable throwable) {
        logger1.warning(tag, msg, throwable);
        logger2.warning(tag, msg, throwable);
    }

    @Override
    public void info(String tag, String msg) {
        logger1.info(tag, msg);
        logger2.info(tag, msg);
    }

    @Override
    public void info(String tag, String msg, Throwable throwable) {
        logger1.warning(tag, msg, throwable);
        logger2.warning(tag, msg, throwable);
    }

    @Override
    public void warning(String tag, String msg) {
        logger1.warning(tag, msg);
        logger2.warning(tag, msg);
    }

    @Override
    public void warning(String tag, String msg, Throwable throwable) {
        logger1.warning(tag, msg, throwable);
        logger2.warning(tag, msg, throwable);
    }

    @Override
    public void error(String tag, String msg) {
        logger1.error(tag, msg);
        logger2.error(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {
        // In this overload logger2 is called before logger1.
        logger2.error(tag, msg, throwable);
        logger1.error(tag, msg, throwable);
    }
}
