/*
 * Holds one field for each extra of MoreToSyncBroadcastIntentHelper, with matching names and
 * types.
 */
package com.fenrolio.android.sync.broadcasts;

class MoreToSyncBroadcastIntentHelperStub {
    boolean isInitialSync;
    boolean isMoreToSync;
    String upgradeUrl;
    boolean isUpgradeMandatory;
    String upgradeName;
    String newFeatureUrl;
}
