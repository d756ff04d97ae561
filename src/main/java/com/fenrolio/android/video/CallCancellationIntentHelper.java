/*
 * Builds an internal broadcast Intent with a fixed action and a long call id extra, and reads that
 * id back from a received Intent. The static helpers let a receiver register an IntentFilter for
 * the action and test an Intent before wrapping it.
 */
package com.fenrolio.android.video;

import android.content.Intent;
import android.content.IntentFilter;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public class CallCancellationIntentHelper extends InternalBroadcastIntentHelper<CallCancellationIntentHelper> {

    private static final String ACTION = "callCancellation";

    public static boolean isCallCancellationIntent(Intent intent){
        return ACTION.equals(intent.getAction());
    }

    public static IntentFilter getIntentFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        return filter;
    }

    private static class Extras {
        static final String CALL_ID = "callId";
    }

    public CallCancellationIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * The id is stored under the same key that getCallId reads.
     */
    public CallCancellationIntentHelper(long callId) {
        super(ACTION);
        getIntent().putExtra(Extras.CALL_ID, callId);
    }

    public boolean isCallCancellationIntent(){
        return isCallCancellationIntent(getIntent());
    }

    /**
     * Returns 0 when the extra is missing, unlike CallIntentHelper.getCallId, which returns -1.
     */
    public long getCallId(){
        return getIntent().getLongExtra(Extras.CALL_ID, 0L);
    }

}
