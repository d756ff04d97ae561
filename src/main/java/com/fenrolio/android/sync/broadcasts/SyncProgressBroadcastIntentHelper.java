/*
 * Wraps an Intent for the sync progress broadcast, with a reader and a chaining writer for the
 * downloaded record count, the phase number, a device ID flag and the eligibility warnings text.
 * Fresh helpers carry the SYNC_PROGRESS action, which getSyncProgressFilter matches, while
 * received Intents are wrapped without a check.
 */
package com.fenrolio.android.sync.broadcasts;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public class SyncProgressBroadcastIntentHelper extends InternalBroadcastIntentHelper<SyncProgressBroadcastIntentHelper> {
    protected SyncProgressBroadcastIntentHelper(Intent intent) {
        super(intent);
    }

    protected SyncProgressBroadcastIntentHelper() {
        super(SyncBroadcastUtils.Actions.SYNC_PROGRESS);
    }

    /**
     * Stored under the NUM_RECORDS_DOWNLOADED key. Returns 0 when the extra is absent.
     */
    public int getTotalRecordsDownloaded() {
        return getIntent().getIntExtra("com.fenrolio.android.sync.NUM_RECORDS_DOWNLOADED", 0);
    }

    public SyncProgressBroadcastIntentHelper withTotalRecordsDownloaded(int totalRecordsDownloaded) {
        getIntent().putExtra("com.fenrolio.android.sync.NUM_RECORDS_DOWNLOADED", totalRecordsDownloaded);
        return this;
    }

    /**
     * Defaults to 0 when the extra is absent, so a receiver cannot tell phase 0 from a broadcast
     * that never set a phase.
     */
    public int getNewPhase() {
        return getIntent().getIntExtra("com.fenrolio.android.sync.NEW_PHASE", 0);
    }

    public SyncProgressBroadcastIntentHelper withNewPhase(int newPhase) {
        getIntent().putExtra("com.fenrolio.android.sync.NEW_PHASE", newPhase);
        return this;
    }

    public boolean getHasDeviceId() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.HAS_DEVICE_ID", false);
    }

    public SyncProgressBroadcastIntentHelper withHasDeviceId(boolean hasDeviceId) {
        getIntent().putExtra("com.fenrolio.android.sync.HAS_DEVICE_ID", hasDeviceId);
        return this;
    }

    /**
     * Returns null when no warnings were written.
     */
    public String getEligibilityWarnings() {
        return getIntent().getStringExtra("com.fenrolio.android.sync.ELIGIBILITY_WARNINGS");
    }

    public SyncProgressBroadcastIntentHelper withEligibilityWarnings(String eligibilityWarnings) {
        getIntent().putExtra("com.fenrolio.android.sync.ELIGIBILITY_WARNINGS", eligibilityWarnings);
        return this;
    }
}
