/*
 * Holds one field for each extra of SyncProgressBroadcastIntentHelper, with matching names and
 * types.
 */
package com.fenrolio.android.sync.broadcasts;

class SyncProgressBroadcastIntentHelperStub {
    int totalRecordsDownloaded;
    int newPhase;
    boolean hasDeviceId;
    String eligibilityWarnings;
}
