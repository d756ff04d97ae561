/*
 * Gathers what a sender and a receiver need for each of the four sync broadcasts: an action
 * string, a way to add it to an IntentFilter, an action test for a received Intent, and factories
 * that create or wrap the matching typed helper. A sender calls a new method, fills in the extras
 * and sends the helper's Intent. A receiver registers the filter, checks the action with an is
 * method, then calls the parse method.
 */
package com.fenrolio.android.sync.broadcasts;

import android.content.Intent;
import android.content.IntentFilter;

public class SyncBroadcastUtils {

    /**
     * These constants are package-private, so only the helpers in this package can pass them to
     * their constructors. Each value must stay distinct, because the is methods tell broadcasts
     * apart by action alone.
     */
    static class Actions {
        final static String SYNC_PROGRESS = "fenroLio sync progress";
        final static String MORE_TO_SYNC = "fenroLio sync more to sync";
        final static String SYNC_STOPPED = "fenroLio sync stopped";
        final static String SYNC_ERROR = "fenroLio sync error";
    }

    //Sync Progress
    public static IntentFilter getSyncProgressFilter() {
        // Only sync progress has a ready-made filter. The other kinds are added to a filter the
        // caller supplies, so one receiver can listen for several of them at once.
        IntentFilter intentFilter = new IntentFilter();
        addSyncProgressToFilter(intentFilter);
        return intentFilter;
    }

    public static void addSyncProgressToFilter(IntentFilter intentFilter) {
        intentFilter.addAction(Actions.SYNC_PROGRESS);
    }

    public static boolean isSyncProgressIntent(Intent intent) {
        // Calling equals on the constant returns false, rather than throwing, when the Intent has
        // no action.
        return Actions.SYNC_PROGRESS.equals(intent.getAction());
    }

    public static SyncProgressBroadcastIntentHelper newSyncProgressBroadcast() {
        return new SyncProgressBroadcastIntentHelper();
    }

    /**
     * Wraps the Intent without checking its action, so call isSyncProgressIntent first. The same
     * holds for each parse method below.
     */
    public static SyncProgressBroadcastIntentHelper parseSyncProgressBroadcast(Intent intent) {
        return new SyncProgressBroadcastIntentHelper(intent);
    }

    //More To Sync

    public static void addMoreToSyncToFilter(IntentFilter intentFilter) {
        intentFilter.addAction(Actions.MORE_TO_SYNC);
    }

    public static boolean isMoreToSyncIntent(Intent intent) {
        return Actions.MORE_TO_SYNC.equals(intent.getAction());
    }

    public static MoreToSyncBroadcastIntentHelper newMoreToSyncBroadcast() {
        return new MoreToSyncBroadcastIntentHelper();
    }

    public static MoreToSyncBroadcastIntentHelper parseMoreToSyncBroadcast(Intent intent) {
        return new MoreToSyncBroadcastIntentHelper(intent);
    }

    //Sync Stopped

    public static void addSyncStoppedToFilter(IntentFilter intentFilter) {
        intentFilter.addAction(Actions.SYNC_STOPPED);
    }

    public static boolean isSyncStoppedIntent(Intent intent) {
        return Actions.SYNC_STOPPED.equals(intent.getAction());
    }

    public static SyncStoppedBroadcastIntentHelper newSyncStoppedBroadcast() {
        return new SyncStoppedBroadcastIntentHelper();
    }

    public static SyncStoppedBroadcastIntentHelper parseSyncStoppedBroadcast(Intent intent) {
        return new SyncStoppedBroadcastIntentHelper(intent);
    }

    //Sync Error

    public static void addSyncErrorToFilter(IntentFilter intentFilter) {
        intentFilter.addAction(Actions.SYNC_ERROR);
    }

    public static boolean isSyncErrorIntent(Intent intent) {
        return Actions.SYNC_ERROR.equals(intent.getAction());
    }

    public static SyncErrorBroadcastIntentHelper newSyncErrorBroadcast() {
        return new SyncErrorBroadcastIntentHelper();
    }

    public static SyncErrorBroadcastIntentHelper parseSyncErrorBroadcast(Intent intent) {
        return new SyncErrorBroadcastIntentHelper(intent);
    }

}
