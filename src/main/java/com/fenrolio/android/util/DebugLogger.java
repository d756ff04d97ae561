/*
 * Passes each Logger call straight to the android.util.Log method of the same level, with the
 * caller's tag and message: Log.v, d, i, w or e. The Throwable overloads hand the throwable on
 * too, so its stack trace is logged. The class keeps no state and filters nothing itself.
 */
package com.fenrolio.android.util;

import android.util.Log;

/**
 * Writes every level to logcat through android.util.Log, with the caller's tag.
 */
public class DebugLogger implements Logger {
    /**
     * Nothing to set up, so one instance can serve every caller.
     */
    public DebugLogger() {

    }

    @Override
    public void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg, Throwable throwable) {
        Log.v(tag, msg, throwable);
    }

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void debug(String tag, String msg, Throwable throwable) {
        Log.d(tag, msg, throwable);
    }

    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void info(String tag, String msg, Throwable throwable) {
        Log.i(tag, msg, throwable);
    }

    @Override
    public void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void warning(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
