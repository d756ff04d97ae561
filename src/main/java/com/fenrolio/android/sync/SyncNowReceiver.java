/*
 * Turns a broadcast or a direct call into an incremental sync enqueued on SyncFetchIntentService,
 * but only after the database reports that the initial sync is done. Once that check returns true,
 * the answer is cached in a static flag and later calls skip the database. Until then, every call
 * queries the database on an AsyncTask and makes its decision in onPostExecute.
 */
package com.fenrolio.android.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;

public final class SyncNowReceiver extends BroadcastReceiver
{
    /**
     * Static, so it lasts as long as the process. Nothing here ever sets it back to false once it
     * is true.
     */
    private static boolean isInitialSyncCompleted;

    /***************************************************************************
     *
     * Init
     *
     */

    /*package*/
    final static InternalBroadcastIntentHelper getSyncNowBroadcastIntent(Context context)
    {
        // Intent helper aimed at this receiver, used by scheduleSync to send the broadcast.
        return new InternalBroadcastIntentHelper<>(context, SyncNowReceiver.class);
    }

    /**
     * Syncs and initiates a server sync immediately.
     * <p></p>
     * <p>This will sync with the server only if an initial sync has been completed.</p>
     */
    public static void syncNow(final Context context)
    {
        Singletons.getLogger().verbose("SyncReceiver","Syncing now");

        if (isInitialSyncCompleted)
        {
            doSync(context);
        }
        else
        {
            // AsyncTask to find out if inital sync was completed.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // The database lookup runs in doInBackground. Several calls made before the
                    // flag turns true each start their own task.
                    isInitialSyncCompleted = DatabaseHelper.get().getSyncStatus()
                            .isInitialSyncCompleted(context);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    if (isInitialSyncCompleted)
                    {
                        doSync(context);
                    }
                    else
                    {
                        // Nothing is retried; the call only leaves a log comment.
                        PMDUtils.logComment("Not going to AutoSync because initial sync has not been completed yet.");
                    }
                }
            }.execute();
        }
    }

    /***************************************************************************
     *
     * Behavior
     *
     */

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        Singletons.getLogger().verbose("SyncReceiver","Sync broadcast received");

        // Every received broadcast passes through the same initial-sync check in syncNow.
        syncNow(context);
    }

    /***************************************************************************
     *
     * Helpers
     *
     */

    private static void doSync(final Context context)
    {
        // Syncs started from here are always incremental and carry no credentials.
        SyncFetchIntentService.enqueueSync(context, SyncRequest.newIncrementalSync());
    }


    /**
     * Sends the broadcast that makes this receiver start a sync.
     */
    public static void scheduleSync(Context context) {
        // The broadcast comes back to onReceive, which calls syncNow, so the sync is enqueued
        // asynchronously rather than directly.
        context.getApplicationContext()
                .sendBroadcast(getSyncNowBroadcastIntent(context).getIntent());
    }
}
