/*
 * Holds one field for each extra of SyncStoppedBroadcastIntentHelper, with matching names and
 * types.
 */
package com.fenrolio.android.sync.broadcasts;

import java.util.HashSet;

class SyncStoppedBroadcastIntentHelperStub {
    boolean wasSuccessful;
    long duration;
    HashSet<Integer> dataTypesList;
}
