// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.threading.ThreadingUtils (library not
// served by any registry); holds only what this project calls.
package com.raizlabs.coreutils.threading;

import android.os.Handler;
import android.os.Looper;

public class ThreadingUtils {

    private static Handler uiHandler;

    /**
     * @return a Handler bound to the main (UI) looper, created on first use.
     */
    public static synchronized Handler getUIHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    /**
     * Runs the runnable right away when called on the UI thread, otherwise posts it to the UI
     * thread.
     */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getUIHandler().post(runnable);
        }
    }
}
