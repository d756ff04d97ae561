/*
 * Holds one field for each extra of SyncErrorBroadcastIntentHelper, with matching names and types.
 * Unlike the other stubs, this class is public.
 */
package com.fenrolio.android.sync.broadcasts;

import java.util.HashSet;

public class SyncErrorBroadcastIntentHelperStub {
    boolean isBecauseOfDeviceIdMismatch;
    boolean isBecauseOfPasswordMismatch;
    boolean isBecauseOfTooManyRequests;
    String errorMessage;
    boolean willRetry;
    long duration;
    HashSet<Integer> dataTypesList;
    boolean displayError;
    boolean isInitialSync;
}
