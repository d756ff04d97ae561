package com.fenrolio.android.common;

import android.os.StrictMode;

import com.fenrolio.android.BuildConfig;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.Logger;

/**
 * Turns on StrictMode in debug builds only. Release builds are left untouched.
 */
public class WrapStrictMode {
    private static final String LOG_TAG = "WrapStrictMode";

    /**
     * Thread and VM policies detect everything and only log violations, so nothing crashes. A
     * failure to set the policies is logged and otherwise ignored.
     */
    public static void safelyTryToEnableDefaults() {
        if (!BuildConfig.DEBUG) {
            return;
        }

        try {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        } catch (Throwable t) {
            Logger logger = Singletons.getLogger();
            if (logger != null) {
                logger.warning(LOG_TAG, "Could not enable StrictMode", t);
            }
        }
    }
}
