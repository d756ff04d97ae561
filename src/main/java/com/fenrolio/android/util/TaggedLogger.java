/*
 * Wraps a Logger with a fixed tag so callers can log at a level without passing the tag each time.
 * Each method forwards its message, and the Throwable where one is given, to the Logger method of
 * the same level.
 */
package com.fenrolio.android.util;

public class TaggedLogger {

    /**
     * The constructor does not check for null, so a null logger fails only at the first log call.
     */
    private Logger logger;
    private String tag;

    public TaggedLogger(Logger logger, String tag) {
        this.logger = logger;
        this.tag = tag;
    }

    public void verbose(String message) {
        logger.verbose(tag, message);
    }

    public void verbose(String message, Throwable t) {
        logger.verbose(tag, message, t);
    }

    public void debug(String message) {
        logger.debug(tag, message);
    }

    public void debug(String message, Throwable t) {
        logger.debug(tag, message, t);
    }

    public void info(String message) {
        logger.info(tag, message);
    }

    public void info(String message, Throwable t) {
        logger.info(tag, message, t);
    }

    public void warning(String message) {
        logger.warning(tag, message);
    }

    public void warning(String message, Throwable t) {
        logger.warning(tag, message, t);
    }

    public void error(String message) {
        logger.error(tag, message);
    }

    public void error(String message, Throwable t) {
        logger.error(tag, message, t);
    }
}
