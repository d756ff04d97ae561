/*
 * Runs a sync as queued background work: a caller enqueues an intent under one fixed job id,
 * carrying a JSON-encoded SyncRequest and a calling-app marker. onHandleWork ignores intents
 * without that marker and decodes the request, using an incremental sync when none can be read. It
 * then passes the request to a new PMDSyncUtils. That instance and the start time are kept in
 * fields so that onDestroy can log the runtime. On a separate thread, onDestroy also marks the
 * sync killed, records the incremental end time and broadcasts that sync stopped.
 */
package com.fenrolio.android.sync;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.fenrolio.android.common.PMDSyncUtils;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;
import com.raizlabs.coreutils.util.StringUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SyncFetchIntentService extends JobIntentService implements SyncService
{

    /**
     * JobIntentService expects the same job id on every enqueueWork call for a given service
     * class, and this is the only id passed here.
     */
    final static int JOB_ID = 1000;

    private static final String LOG_TAG = "SyncService";
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "SyncFetchIntentService");

    // Whether a sync is currently being handled; reported when the service is destroyed.
    private boolean isRunning;

    /**
     * Holds the PMDSyncUtils of the latest accepted work item and is read by the thread started in
     * onDestroy. It stays null when no accepted work has run in this service instance, and the
     * cleanup is then skipped.
     */
    private PMDSyncUtils pmdSync;
    /**
     * Stays 0 until work starts, in which case the runtime logged in onDestroy is the whole
     * current epoch time in milliseconds.
     */
    private long lastStartTime;

    public static final Object oneSyncAtATime = new Object();

    public static final String TIME_OF_REQUEST =
        "com.fenrolio.android.sync.TIME_OF_REQUEST";

    @Retention(RetentionPolicy.SOURCE)
    public @interface DataType
    {
    }

    public static final int DATABASE_LOCATIONS = 1;
    public static final int DATABASE_PROFILES = 2;
    public static final int DATABASE_CONTACTS = 3;
    public static final int DATABASE_UNIQUE_IDS = 4;
    public static final int DATABASE_PRACTICES = 5;
    public static final int DATABASE_REFERRALS = 8;
    public static final int DATABASE_WORKER_QUEUE = 9;
    public static final int DATABASE_PATIENTS = 16;
    public static final int DATABASE_ALL_PROVIDERS = 81;
    public static final int DATABASE_APPOINTMENTS = 512;
    public static final int DATABASE_PROCEDURES = 256;
    public static final int DATABASE_DIAGNOSES = 128;
    public static final int DATABASE_VISITS = 64;
    public static final int DATABASE_PREFERENCES = 32;
    public static final int DATABASE_ATTACHMENTS = 27;
    public static final int DATABASE_VISIT_ATTACHMENTS = 65536;
    public static final int DATABASE_CARETEAM = 32768;
    public static final int DATABASE_EDITS = 2048;
    public static final int DATABASE_LOCAL_CHANGES = 2187;
    public static final int DATABASE_MODIFIERS = 1024;
    public static final int DATABASE_MESSAGES = 4096;
    public static final int DATABASE_TEMPLATES = 8192;
    public static final int DATABASE_QUESTIONS = 16384;
    public static final int DATABASE_AWAY = 131072;
    public static final int DATABASE_GROUPS = 262144;
    public static final int DATABASE_CENSUS_GROUPS = 1594323;
    public static final int DATABASE_USER_INFO = 6561;
    public static final int DATABASE_SYNC_STATUS = 19683;
    public static final int DATABASE_FILTERS = 177147;
    public static final int DATABASE_LOGIN_INFO = 59049;
    public static final int DATABASE_ACTIVE_PATIENTS = 531441;
    public static final int DATABASE_HIGH_LEVEL_PROVIDERS = 729;
    public static final int DATABASE_MID_LEVEL_PROVIDERS = 243;

    /**
     * Builds an intent for this class that carries the calling-app marker and asks the system,
     * through the application context, to stop the service.
     */
    public static void stop(Context context)
    {
        Intent stopIntent =
            new SyncRequestIntentHelper(context, SyncFetchIntentService.class).getIntent();
        context.getApplicationContext().stopService(stopIntent);
    }

    /**
     * The request travels as JSON inside the intent. A null request is accepted here, and
     * onHandleWork then falls back to an incremental sync.
     */
    public static void enqueueSync(Context context, SyncRequest syncRequest)
    {
        Singletons.getLogger().verbose(LOG_TAG, "Enqueuing sync. Has request: " + (syncRequest != null));
        SyncRequestIntentHelper helper = new SyncRequestIntentHelper(context, SyncFetchIntentService.class)
                .withSyncRequest(syncRequest);
        enqueueWork(context, helper);
    }

    private static void enqueueWork(Context context, SyncRequestIntentHelper helper)
    {
        enqueueWork(context, SyncFetchIntentService.class, JOB_ID, helper.getIntent());
    }

    @Override
    protected final void onHandleWork(Intent incomingIntent)
    {
        SyncRequestIntentHelper helper = new SyncRequestIntentHelper(incomingIntent);
        // Only intents tagged by SyncRequestIntentHelper's sending constructor pass. Any other
        // intent is dropped without logging.
        if (!helper.isCalledFromPmd())
        {
            return;
        }
        Singletons.getLogger().debug(LOG_TAG, "Starting sync");

        // Both values are set before the sync so that onDestroy can report them even if the
        // service is destroyed mid-sync.
        isRunning = true;
        lastStartTime = System.currentTimeMillis();

        // A new instance is made for every work item and replaces the field, so onDestroy only
        // sees the most recent one.
        pmdSync = new PMDSyncUtils();

        // Extract any data sent by calling app
        SyncRequest syncRequest = helper.getSyncRequest();
        if(syncRequest == null) {
            // Lists the names of the extras that did arrive, to help diagnose the missing request.
            // The same message is also reported to the crash manager as a handled exception.
            String errorMessage = "Sync request in sync fetch intent service is null? Assuming incremental. Extra Names: " + StringUtils.join(",",incomingIntent.getExtras().keySet());
            Singletons.getLogger().error(LOG_TAG, errorMessage);
            Singletons.getCrashReportingManager().logHandledException(new Exception(errorMessage), LOG_TAG, errorMessage);
            // if for any reason we don't have a sync request here, then make it incremental
            syncRequest = SyncRequest.newIncrementalSync();
        }

        // Runs the sync on the work thread. isRunning is set back to false only after this call
        // returns.
        pmdSync.prepareActionsForSync( syncRequest, getApplicationContext());

        isRunning = false;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        long runningTime = System.currentTimeMillis() - lastStartTime;
        Singletons.getLogger().info(LOG_TAG, "SyncFetchIntentService is being destroyed. Runtime: " + runningTime + " isRunning: " + isRunning);

        // Keeps the database write and the broadcast off the thread that calls onDestroy.
        new Thread()
        {
            @Override
            public void run()
            {
                if (pmdSync != null)
                {
                    // A sync skipped because another one was ongoing leaves the sync status
                    // untouched, so that other sync is not marked killed or ended. The stopped
                    // broadcast is still sent.
                    if (!pmdSync.wasSkippedDueToOngoingSync)
                    {
                        Singletons.getLogger().info(LOG_TAG, "Setting sync to 'killed'");
                        pmdSync.setIsKilled(true);
                        // Records the incremental-sync end time together with the success flag the
                        // sync left behind.
                        DatabaseHelper.get().getSyncStatus()
                            .setIncrementalSyncEndTime(pmdSync.wasSuccessful, getApplicationContext());
                    }

                    pmdSync.broadcastSyncStopped(getApplicationContext());
                }
            }
        }.start();

    }
}
