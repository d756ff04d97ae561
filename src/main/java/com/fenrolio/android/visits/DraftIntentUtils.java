package com.fenrolio.android.visits;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

/**
 * Broadcasting of Draft information
 */
public class DraftIntentUtils {

    /**
     * The sender, the check and the filter all use this one action string, so changing it changes
     * all three together.
     */
    private static final String ACTION_DRAFTS_RELOADED = "draftsReloaded";

    /**
     * Sends a draft reloaded broadcast
     */
    public static void sendDraftsReloadedBroadcast(Context context) {
        new InternalBroadcastIntentHelper<>(ACTION_DRAFTS_RELOADED).sendBroadcast(context);
    }

    /**
     * Determines if an {@link Intent} is a broadcast of Drafts Reloaded
     *
     * @return if the provided intent is a broadcast of drafts reloaded
     */
    public static boolean isDraftsReloadedBroadcast(Intent intent) {
        // The intent must not be null. An intent with no action returns false.
        return ACTION_DRAFTS_RELOADED.equals(intent.getAction());
    }

    /**
     * Gets an {@link IntentFilter} for drafts reloaded broadcast
     *
     * @return Intent filter for getting Broadcast of Drafts Reloaded
     */
    public static IntentFilter getDraftsReloadedIntentFilter() {
        // A receiver registered with this filter gets the broadcast sent by
        // sendDraftsReloadedBroadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DRAFTS_RELOADED);
        return intentFilter;
    }

}
