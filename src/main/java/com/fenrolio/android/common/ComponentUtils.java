package com.fenrolio.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Utility functions for making dealing with Android components more straightforward
 */
public class ComponentUtils {
    /**
     * Unregisters the specified BroadcastReceiver from the given context if is currently registered
     * This safely does not throw an exception when unregistering an unregistered receiver, so there is no need
     * to check whether it is currently registered.
     *
     * @param context  The context to unregister a receiver from
     * @param receiver The receiver to unregister. May be null, which will simply cause no action to be taken.
     */
    public static void safeUnregister(Context context, BroadcastReceiver receiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Every exception is swallowed here, including one caused by a null receiver
        // or context.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }
}
