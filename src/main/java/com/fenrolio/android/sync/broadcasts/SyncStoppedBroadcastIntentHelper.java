/*
 * Wraps an Intent for the sync stopped broadcast, with a reader and a chaining writer for the
 * success flag, the duration and the set of data types. Fresh helpers carry the SYNC_STOPPED
 * action. The duration and data type keys are the same strings the sync error helper uses.
 */
package com.fenrolio.android.sync.broadcasts;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

import java.util.HashSet;

public class SyncStoppedBroadcastIntentHelper extends InternalBroadcastIntentHelper<SyncStoppedBroadcastIntentHelper> {
    protected SyncStoppedBroadcastIntentHelper(Intent intent) {
        super(intent);
    }

    protected SyncStoppedBroadcastIntentHelper() {
        super(SyncBroadcastUtils.Actions.SYNC_STOPPED);
    }

    /**
     * Defaults to false, so a stopped broadcast without this extra reads as unsuccessful.
     */
    public boolean getWasSuccessful() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.WAS_SUCCESSFUL",false);
    }

    public SyncStoppedBroadcastIntentHelper withWasSuccessful(boolean wasSuccessful) {
        getIntent().putExtra("com.fenrolio.android.sync.WAS_SUCCESSFUL", wasSuccessful);
        return this;
    }

    public long getDuration() {
        return getIntent().getLongExtra("com.fenrolio.android.sync.DURATION", 0L);
    }

    public SyncStoppedBroadcastIntentHelper withDuration(long duration) {
        getIntent().putExtra("com.fenrolio.android.sync.DURATION", duration);
        return this;
    }

    /**
     * Returns null when the extra is absent. The cast assumes a HashSet of Integers was stored, as
     * withDataTypesList does.
     */
    public HashSet<Integer> getDataTypesList() {
        return (HashSet<Integer>) getIntent().getSerializableExtra("com.fenrolio.android.sync.DATA_TYPES_LIST");
    }

    public SyncStoppedBroadcastIntentHelper withDataTypesList(HashSet<Integer> dataTypesList) {
        getIntent().putExtra("com.fenrolio.android.sync.DATA_TYPES_LIST", dataTypesList);
        return this;
    }
}
