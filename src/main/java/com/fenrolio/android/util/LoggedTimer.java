/*
 * Measures elapsed time with a Guava Stopwatch and, at finish, logs it through the app logger at a
 * chosen level. The static start methods create and start a timer in one call. finish stops the
 * stopwatch and formats messageFormat with the elapsed milliseconds as its only argument, e.g.
 * "Loaded in %d ms" with 42 gives "Loaded in 42 ms".
 */
package com.fenrolio.android.util;

import com.google.common.base.Stopwatch;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.Singletons;

import java.util.concurrent.TimeUnit;

/**
 * Note: this is not thread safe, and shouldn't be
 * used from multiple threads at the same time.
 */

public class LoggedTimer {
    private Stopwatch stopwatch = Stopwatch.createUnstarted();
    private LogLevel logLevel;
    private String tag;
    private String messageFormat;

    public static LoggedTimer start(String tag, String messageFormat) {
        // This overload logs at DEBUG.
        LoggedTimer loggedTimer = new LoggedTimer(tag, messageFormat, LogLevel.DEBUG);
        loggedTimer.start();
        return loggedTimer;
    }

    public static LoggedTimer start(String tag, String messageFormat, LogLevel logLevel) {
        LoggedTimer loggedTimer = new LoggedTimer(tag, messageFormat, logLevel);
        loggedTimer.start();
        return loggedTimer;
    }

    public LoggedTimer(String tag, String messageFormat, LogLevel logLevel) {
        this.tag = tag;
        this.messageFormat = messageFormat;
        this.logLevel = logLevel;
    }

    /**
     * Starting a stopwatch that is already running throws. That exception, like a bad format or a
     * second stop inside finish, is reported through PMDUtils instead of reaching the caller.
     */
    public void start() {
        try {
            stopwatch.start();
        } catch (Exception e) {
            PMDUtils.logErrorOnProdButCrashDebug(e, "Exception while starting timer");
        }
    }

    public void finish() {
        try {
            stopwatch.stop();
            long millis = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            String message = String.format(messageFormat, millis);
            Logger.log(Singletons.getLogger(), logLevel, tag, message);
        } catch (Exception e) {
            PMDUtils.logErrorOnProdButCrashDebug(e, "Exception while finishing timer");
        }
    }
}
