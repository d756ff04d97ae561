/*
 * Runs the initial sync as a foreground IntentService. enqueueSync packs a SyncRequest into an
 * intent and starts the service in the foreground. onHandleIntent drops intents not flagged by
 * isCalledFromPmd. Otherwise it posts an ongoing notification with startForeground and runs
 * PMDSyncUtils.prepareActionsForSync, then records initial-sync completion when wasSuccessful is
 * set. onDestroy cancels that notification, marks the sync killed, re-runs the completion check
 * and broadcasts that sync stopped. pmdSync, mNM and notificationId are shared between these
 * calls.
 */
package com.fenrolio.android.sync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenrolio.android.common.PMDSyncUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.Threading;

import java.io.IOException;

public final class InitialSyncFetchIntentService extends IntentService
		implements SyncService {

	public static final String INITIAL_SYNC_NOTIFICATION_CHANNEL = "pMD Initial Sync";

	/**
	 * Started through startForegroundService, which on Android 8 and later requires the service to
	 * call startForeground soon after it starts; showNotification does that.
	 */
	public static void enqueueSync(Context context, SyncRequest syncRequest) {
		SyncRequestIntentHelper helper = new SyncRequestIntentHelper(
				context, InitialSyncFetchIntentService.class)
				.withSyncRequest(syncRequest);

		ContextCompat.startForegroundService(context.getApplicationContext(), helper.getIntent());
	}

	/** The pmdsync. */
	private PMDSyncUtils pmdSync;

	/**
	 * Set in onHandleIntent and used by onDestroy to cancel the notification; it stays null if no
	 * intent was handled.
	 */
	private NotificationManager mNM;
	private int notificationId;

	public InitialSyncFetchIntentService() {
		super(InitialSyncFetchIntentService.class.getName());
	}

    /**
     * Show notification.
     *
     */
    private void showNotification() {

        // Notification channels exist only from API 26; creating a channel with an id that already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel(INITIAL_SYNC_NOTIFICATION_CHANNEL, "pMD", NotificationManager.IMPORTANCE_LOW);

            mNM.createNotificationChannel(channel);
        }

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                INITIAL_SYNC_NOTIFICATION_CHANNEL);

        final Intent startActivity = MainActivity.newIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).getIntent();

        // FLAG_IMMUTABLE is required on API 31 and later, and FLAG_UPDATE_CURRENT keeps one
        // PendingIntent for request code 0.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                startActivity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        notificationBuilder.setContentIntent(contentIntent);

        PMDUtils.setPMDNotification(getApplicationContext(), notificationBuilder, null,
                "Syncing now...");

        // Ongoing and not auto-cancelled, so the user cannot swipe the notification away while the
        // sync runs.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        final Notification notification = notificationBuilder.build();
        // The cast binds before the remainder, so the truncated millis give a value from -9999 to
        // 9999; for example, 1234567890 gives 7890. Zero is replaced because a foreground
        // notification id must not be 0.
        notificationId = (int) System.currentTimeMillis() % 10000;
        if (notificationId == 0) {
            notificationId = 1;
        }
        PMDUtils.startForeground(
                this,
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        );

    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        final SyncRequestIntentHelper helper = new SyncRequestIntentHelper(
                intent);
        // Intents without the flag return here, before any notification or sync is started.
        if (!helper.isCalledFromPmd()) {
            return;
        }

        // Must be assigned before showNotification, which uses it to create the channel.
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        showNotification();
        
        /*
         * Prepares all the necessary action to start the sync. The sync can be
         * cancelled at anytime after this point
         */
        pmdSync = new PMDSyncUtils();
        pmdSync.prepareActionsForSync(helper.getSyncRequest(),
                getApplicationContext());

        // After blocking call to sync above is returned, sync will be done.
        checkSyncSuccessful();
    }

    @Override
    public final void onDestroy() {
        // mNM is null when onHandleIntent never got past the flag check, and then there is nothing
        // to cancel.
        super.onDestroy();
        if (mNM != null) {
            mNM.cancel(notificationId);
        }
        // IntentService destroys itself after onHandleIntent returns, so this block also runs
        // after a normal finish. In that case completion is checked a second time before the
        // stopped broadcast.
        Threading.runBackgroundWork(() -> {
            if (pmdSync != null) {
                pmdSync.setIsKilled(true);
                checkSyncSuccessful();
                pmdSync.broadcastSyncStopped(getApplicationContext());
            }
        });
    }

	/**
	 * The notification manager call sits after the try block, so it runs whenever wasSuccessful
	 * was true on entry, even when the IOException path has just cleared the flag.
	 */
	private void checkSyncSuccessful() {
		if (pmdSync.wasSuccessful) {
            try {
                DatabaseHelper.get().getSyncStatus().setInitialSyncComplete(getApplicationContext());
            } catch (IOException e) {
                PMDUtils.logError(e, "Could not store file on file system indicating that init sync was completed.");
                pmdSync.wasSuccessful = false;
            }

            Singletons.getNotificationManager().onInitialSyncCompleted();

		}
	}

}
