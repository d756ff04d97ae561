/*
 * Wraps an Intent for the sync error broadcast, with a reader and a chaining writer for each extra
 * that describes a failed sync: message, retry and cause flags, duration, affected data types, and
 * the display and initial-sync flags. Fresh helpers carry the SYNC_ERROR action, while received
 * Intents are wrapped without a check. Some extra keys are shared with other helpers:
 * IS_INITIAL_SYNC with the more-to-sync helper, and DURATION and DATA_TYPES_LIST with the sync
 * stopped helper.
 */
package com.fenrolio.android.sync.broadcasts;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

import java.util.HashSet;

public class SyncErrorBroadcastIntentHelper extends InternalBroadcastIntentHelper<SyncErrorBroadcastIntentHelper> {
    /**
     * SyncBroadcastUtils.parseSyncErrorBroadcast reaches this constructor, and the Intent's action
     * is not checked here.
     */
    protected SyncErrorBroadcastIntentHelper(Intent intent) {
        super(intent);
    }

    protected SyncErrorBroadcastIntentHelper() {
        super(SyncBroadcastUtils.Actions.SYNC_ERROR);
    }

    public String getErrorMessage() {
        return getIntent().getStringExtra("com.fenrolio.android.sync.ERROR_MESSAGE");
    }

    public SyncErrorBroadcastIntentHelper withErrorMessage(String errorMessage) {
        getIntent().putExtra("com.fenrolio.android.sync.ERROR_MESSAGE", errorMessage);
        return this;
    }

    public boolean getWillRetry() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.WILL_RETRY", false);
    }

    public SyncErrorBroadcastIntentHelper withWillRetry(boolean willRetry) {
        getIntent().putExtra("com.fenrolio.android.sync.WILL_RETRY", willRetry);
        return this;
    }

    /**
     * The three cause flags (device ID, password and too many requests) are separate extras, each
     * defaulting to false. Nothing here prevents more than one of them from being set.
     */
    public boolean getIsBecauseOfDeviceIdMismatch() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.DEVICE_ID_MISMATCH", false);
    }

    public SyncErrorBroadcastIntentHelper withIsBecauseOfDeviceIdMismatch(boolean isBecauseOfDeviceIdMismatch) {
        getIntent().putExtra("com.fenrolio.android.sync.DEVICE_ID_MISMATCH", isBecauseOfDeviceIdMismatch);
        return this;
    }

    public boolean getIsBecauseOfPasswordMismatch() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.PASSWORD_MISMATCH", false);
    }

    public SyncErrorBroadcastIntentHelper withIsBecauseOfPasswordMismatch(boolean isBecauseOfPasswordMismatch) {
        getIntent().putExtra("com.fenrolio.android.sync.PASSWORD_MISMATCH", isBecauseOfPasswordMismatch);
        return this;
    }

    /**
     * Returns 0 when the extra is absent. The value must be written as a long, as withDuration
     * does, because Bundle returns the default for an extra stored as another type.
     */
    public long getDuration() {
        return getIntent().getLongExtra("com.fenrolio.android.sync.DURATION", 0L);
    }

    public SyncErrorBroadcastIntentHelper withDuration(long duration) {
        getIntent().putExtra("com.fenrolio.android.sync.DURATION", duration);
        return this;
    }

    /**
     * Returns null when the extra is absent. The unchecked cast relies on the writer below having
     * stored a HashSet of Integers under this key.
     */
    public HashSet<Integer> getDataTypesList() {
        return (HashSet<Integer>) getIntent().getSerializableExtra("com.fenrolio.android.sync.DATA_TYPES_LIST");
    }

    /**
     * HashSet is Serializable, so this call resolves to the Serializable overload of
     * Intent.putExtra.
     */
    public SyncErrorBroadcastIntentHelper withDataTypesList(HashSet<Integer> dataTypesList) {
        getIntent().putExtra("com.fenrolio.android.sync.DATA_TYPES_LIST", dataTypesList);
        return this;
    }

    public boolean getDisplayError() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.DISPLAY_ERROR", false);
    }

    public SyncErrorBroadcastIntentHelper withDisplayError(boolean displayError) {
        getIntent().putExtra("com.fenrolio.android.sync.DISPLAY_ERROR", displayError);
        return this;
    }

    public boolean getIsInitialSync() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.IS_INITIAL_SYNC", false);
    }

    public SyncErrorBroadcastIntentHelper withIsInitialSync(boolean isInitialSync) {
        getIntent().putExtra("com.fenrolio.android.sync.IS_INITIAL_SYNC", isInitialSync);
        return this;
    }

    public boolean getIsBecauseOfTooManyRequests() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.TOO_MANY_REQUESTS", false);
    }

    public SyncErrorBroadcastIntentHelper withIsBecauseOfTooManyRequests(boolean isBecauseOfTooManyRequests) {
        getIntent().putExtra("com.fenrolio.android.sync.TOO_MANY_REQUESTS", isBecauseOfTooManyRequests);
        return this;
    }
}
