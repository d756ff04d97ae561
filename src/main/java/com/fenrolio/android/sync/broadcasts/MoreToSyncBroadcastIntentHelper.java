/*
 * Wraps an Intent for the more-to-sync broadcast and gives each extra a reader and a writer. A
 * helper is either built fresh with the MORE_TO_SYNC action or built around a received Intent, and
 * SyncBroadcastUtils provides both through its new and parse methods. Each writer changes the one
 * wrapped Intent and returns the same helper, so several calls can be chained before the Intent is
 * sent.
 */
package com.fenrolio.android.sync.broadcasts;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public class MoreToSyncBroadcastIntentHelper extends InternalBroadcastIntentHelper<MoreToSyncBroadcastIntentHelper> {
    /**
     * Wraps a received Intent as it is. Its action is not checked here, so callers should test it
     * with SyncBroadcastUtils.isMoreToSyncIntent first.
     */
    protected MoreToSyncBroadcastIntentHelper(Intent intent) {
        super(intent);
    }

    protected MoreToSyncBroadcastIntentHelper() {
        super(SyncBroadcastUtils.Actions.MORE_TO_SYNC);
    }

    /**
     * Boolean readers return false when the extra is absent, so a missing flag looks the same as
     * an explicit false. String readers return null when the extra is absent.
     */
    public boolean getIsInitialSync() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.IS_INITIAL_SYNC", false);
    }

    public MoreToSyncBroadcastIntentHelper withIsInitialSync(boolean isInitialSync) {
        getIntent().putExtra("com.fenrolio.android.sync.IS_INITIAL_SYNC", isInitialSync);
        return this;
    }

    public boolean getIsMoreToSync() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.IS_MORE_TO_SYNC", false);
    }

    public MoreToSyncBroadcastIntentHelper withIsMoreToSync(boolean isMoreToSync) {
        getIntent().putExtra("com.fenrolio.android.sync.IS_MORE_TO_SYNC", isMoreToSync);
        return this;
    }

    public String getUpgradeUrl() {
        return getIntent().getStringExtra("com.fenrolio.android.sync.UPGRADE_URL");
    }

    public MoreToSyncBroadcastIntentHelper withUpgradeUrl(String upgradeUrl) {
        getIntent().putExtra("com.fenrolio.android.sync.UPGRADE_URL", upgradeUrl);
        return this;
    }

    public boolean getIsUpgradeMandatory() {
        return getIntent().getBooleanExtra("com.fenrolio.android.sync.IS_UPGRADE_MANDATORY", false);
    }

    public MoreToSyncBroadcastIntentHelper withIsUpgradeMandatory(boolean isUpgradeMandatory) {
        getIntent().putExtra("com.fenrolio.android.sync.IS_UPGRADE_MANDATORY", isUpgradeMandatory);
        return this;
    }

    public String getUpgradeName() {
        return getIntent().getStringExtra("com.fenrolio.android.sync.UPGRADE_NAME");
    }

    public MoreToSyncBroadcastIntentHelper withUpgradeName(String upgradeName) {
        getIntent().putExtra("com.fenrolio.android.sync.UPGRADE_NAME", upgradeName);
        return this;
    }

    public String getNewFeatureUrl() {
        return getIntent().getStringExtra("com.fenrolio.android.sync.NEW_FEATURE_URL");
    }

    public MoreToSyncBroadcastIntentHelper withNewFeatureUrl(String newFeatureUrl) {
        getIntent().putExtra("com.fenrolio.android.sync.NEW_FEATURE_URL", newFeatureUrl);
        return this;
    }
}
