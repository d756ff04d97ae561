/*
 * Builds and recognises an internal broadcast that signals a search is starting and carries only
 * its action string, with no extras. Receivers register through addToIntentFilter and test
 * incoming intents with isSearchStartingIntent.
 */
package com.fenrolio.android.census;

import android.content.Intent;
import android.content.IntentFilter;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public class SearchStartingIntentHelper extends InternalBroadcastIntentHelper<SearchStartingIntentHelper> {
    private static final String ACTION = "pmdSearchStarting";

    public static boolean isSearchStartingIntent(Intent intent) {
        return ACTION.equals(intent.getAction());
    }

    public static void addToIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction(ACTION);
    }

    /**
     * Package-private, so only this package can create the broadcast.
     */
    SearchStartingIntentHelper() {
        super(ACTION);
    }
}
