/*
 * Names the internal broadcast sent when a message search starts. Receivers get a filter and a
 * matcher built on the same action string given to the superclass.
 */
package com.fenrolio.android.messaging;

import android.content.Intent;
import android.content.IntentFilter;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

/**
 * Internal broadcast signalling that a message search has started.
 */
public class MessageSearchStartedIntentHelper extends InternalBroadcastIntentHelper<MessageSearchStartedIntentHelper>
{
    private static final String ACTION = "pmdMessageSearchInitiated";

    public MessageSearchStartedIntentHelper() {
        super(ACTION);
    }

    public static IntentFilter intentFilter()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        return filter;
    }

    public static boolean isMatchingIntent(Intent intent)
    {
        // A null intent simply does not match.
        return intent != null && ACTION.equals(intent.getAction());
    }
}
