package com.fenrolio.android.sync;

import android.content.Context;

/**
 * Static entry points that only delegate to SyncNowReceiver.
 */
public class SyncActions {

    /**
     * Schedule a sync.
     * @param context
     */
    public static void scheduleSync(Context context) {
        SyncNowReceiver.scheduleSync(context);
    }


    /**
     * Schedule a sync to run now.
     * @param context
     */
    public static void syncNow(Context context) {
        SyncNowReceiver.syncNow(context);
    }
}
