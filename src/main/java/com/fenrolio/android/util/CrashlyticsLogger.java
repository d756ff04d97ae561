/*
 * Forwards each log level to Crashlytics as one breadcrumb line, prefixed by a one-letter level
 * and the tag. Crashlytics is fetched anew on every call, and when it is not available the message
 * is dropped.
 */
package com.fenrolio.android.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrolio.android.singletons.Singletons;

public class CrashlyticsLogger implements Logger {
    public CrashlyticsLogger() {

    }

    private void log(String verbosity, String tag, String message) {
        FirebaseCrashlytics crashlytics = Singletons.getCrashReportingManager().getCrashlytics();
        if (crashlytics != null) {
            // The Java literal is a single backslash, so level "E", tag "Sync" and message
            // "failed" produce E\Sync:failed.
            crashlytics.log(String.format("%s\\%s:%s", verbosity, tag, message));
        }
    }

    @Override
    public void verbose(String tag, String message) {
        log("V", tag, message);
    }

    @Override
    public void verbose(String tag, String message, Throwable tr) {
        // The Throwable overloads send only the formatted message, so tr is not passed to
        // Crashlytics here.
        log("V", tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        log("D", tag, message);
    }

    @Override
    public void debug(String tag, String message, Throwable tr) {
        log("D", tag, message);
    }

    @Override
    public void info(String tag, String message) {
        log("I", tag, message);
    }

    @Override
    public void info(String tag, String message, Throwable tr) {
        log("I", tag, message);
    }

    @Override
    public void warning(String tag, String message) {
        log("W", tag, message);
    }

    @Override
    public void warning(String tag, String message, Throwable tr) {
        log("W", tag, message);
    }

    @Override
    public void error(String tag, String message) {
        log("E", tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable tr) {
        log("E", tag, message);
    }
}
