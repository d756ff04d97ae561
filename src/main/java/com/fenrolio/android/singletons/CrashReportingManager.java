/*
 * Sets up Crashlytics. init first installs a default uncaught-exception handler that logs, flushes
 * the file logger and chains to the previous handler. It then enables collection and subscribes to
 * user info, user id, profile and product line, so each change updates the user id or a custom
 * key. Any exception during setup is logged and not rethrown. refreshTaggingData and
 * logHandledException call FirebaseCrashlytics.getInstance directly rather than using the cached
 * field.
 */
package com.fenrolio.android.singletons;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.util.FileLogger;

public class CrashReportingManager {
    private FirebaseCrashlytics crashlytics;

    /**
     * Null until init reaches getInstance, and stays null if that call throws.
     */
    public FirebaseCrashlytics getCrashlytics() { return crashlytics; }

    CrashReportingManager() { }

    public void init(Context context) {
        // Registered outside the try block, so the handler is installed even if Crashlytics setup
        // fails.
        registerExceptionHandler();

        try {
            crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCrashlyticsCollectionEnabled(true);

            refreshTaggingData(context);

            crashlytics.setCustomKey("pMD Sync URL", Connection.getSyncUrl());

            DatabaseHelper.get().getUserInfo().observeUserInfo()
                .subscribe(i -> {
                    // -1 marks that the observable emitted no user info.
                    long deviceId = -1;

                    if (i != null) {
                        deviceId = i.getDeviceId();
                    }

                    crashlytics.setCustomKey("pMD Device ID", deviceId);
                });

            DatabaseHelper.get().getUniqueIds().observeUserId(context)
                .subscribe(id -> {
                    crashlytics.setUserId(id == null ? null : Long.toString(id));
                    // The ternary unboxes id to a long, so the null case has to become -1 before
                    // unboxing can throw.
                    crashlytics.setCustomKey("pMD User ID", id == null ? -1 : id);
                });
            Singletons.getUserProfileManager().observeUserProfile(context)
                .subscribe(p -> {
                    long roleId = -1;

                    if (p != null) {
                        roleId = p.getRoleId();
                    }

                    crashlytics.setCustomKey("pMD Role ID", roleId);
                    crashlytics.setCustomKey("Messaging Only", RoleUtils.isMessagingOnlyVersionOfApp(roleId));
                });
            UserPreferencesManager.observeProductLine(context)
                .subscribe(pl -> crashlytics.setCustomKey("Product Line", pl.getName()));
        } catch (Exception e) {
            PMDUtils.logError(e, "Error initializing crash reporting");
        }
    }

    public void refreshTaggingData(Context context) {
        try {
            // Re-reads the multi-census flag on every call. A failure is recorded as a non-fatal
            // exception and also logged.
            FirebaseCrashlytics.getInstance().setCustomKey("Multi Census", PMDUtils.isMultiCensus(context));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error refreshing crash reporting", e));
            PMDUtils.logError(e, "Error refreshing crash reporting");
        }
    }

    public void logHandledException(Throwable e, String tag, String message) {
        try {
            Singletons.getLogger().error(tag, message);
            // Any exception raised while logging or recording is swallowed, so this never throws
            // into the caller.
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
        }
    }

    private void registerExceptionHandler() {
        // Captured once at init, so the new handler passes each crash on to whatever handler was
        // installed before it.
        Thread.UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Singletons.getLogger().error("CrashReporting", "Uncaught exception", throwable);

            FileLogger fileLogger = Singletons.getFileLogger();

            if (fileLogger != null) {
                // Flushed before delegating, because the previous handler may end the process.
                fileLogger.flush();
            }

            if (prevHandler != null) {
                prevHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
