/*
 * Schedules background sync from a job that is queued with a status code. enqueueForStatus stores
 * the status in an intent and queues it under JOB_ID. For BOOT_FINISHED, onHandleWork replaces two
 * alarms: a repeating wake-up alarm that broadcasts the sync-now intent, and a daily alarm that
 * broadcasts attachment deletion. The sync interval comes from the stored auto-sync frequency,
 * clamped for foreground use and stretched for background use.
 */
package com.fenrolio.android.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.data.Preferences;
import com.fenrolio.android.database.DatabaseHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class AutoSyncService extends JobIntentService {
    public static final int BOOT_FINISHED = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    /**
     * Every piece of work for this service is queued under this one job ID.
     */
    static final int JOB_ID = 10000;

    /**
     * The default and the two clamp bounds, in seconds, for the foreground polling interval.
     */
    private final static long defaultForegroundPollingSeconds = 60;
    private final static long minForegroundPollingSeconds = 15;
    private final static long maxForegroundPollingSeconds = 600;
    private final static long messagingOnlyBackgroundPollingSeconds = 60 * 60;
    /**
     * Outside the role-20 case, the background interval is the foreground interval times this
     * factor.
     */
    private final static long frequencyMultiplierForBackgroundSync = 30;

    /**
     * Lists the single extra carried by AutoSyncServiceIntentHelper.
     */
    private static class IntentHelperStub {
        @Status
        int status;
    }

    /**
     * Queues the work with the status stored in the intent's "status" extra, and passes the
     * application context to enqueueWork.
     */
    public static void enqueueForStatus(Context context, @Status int status) {
        enqueueWork(context.getApplicationContext(), AutoSyncService.class, JOB_ID, new AutoSyncServiceIntentHelper().withStatus(status).getIntent());
    }

    /**
     * Uses 60 s when no preferences exist, clamps the value to 15 to 600 s, then converts it to
     * milliseconds. For example, a stored 5 s becomes 15000, and a stored 1000 s becomes 600000.
     */
    public static final long getForegroundPollingIntervalMillis(Context context) {
        Preferences prefs = DatabaseHelper.get().getPreferences().getPreferences(context);
        long lengthSeconds = prefs == null ? defaultForegroundPollingSeconds : prefs.getAutoSyncFrequencySeconds();
        if (lengthSeconds < minForegroundPollingSeconds) {
            lengthSeconds = minForegroundPollingSeconds;
        }
        if (lengthSeconds > maxForegroundPollingSeconds) {
            lengthSeconds = maxForegroundPollingSeconds;
        }

        return lengthSeconds * 1000;
    }

    /**
     * For role version 20 the interval is a fixed 3600000 ms. Otherwise it is the foreground
     * interval times 30: 60 s gives 60000 × 30 = 1800000 ms, and the largest possible value is
     * 600000 × 30 = 18000000 ms.
     */
    private static final long getBackgroundPollingIntervalMillis(Context context) {
        // role version 20 is the messaging-only app
        if (RoleUtils.getRoleVersionOfApp(context) == 20) {
            return messagingOnlyBackgroundPollingSeconds * 1000;
        } else {
            return getForegroundPollingIntervalMillis(context) * frequencyMultiplierForBackgroundSync;
        }
    }

    /**
     * Schedules the repeating background sync alarm and the daily attachment cleanup alarm.
     */
    @Override
    protected final void onHandleWork(Intent intent) {
        AutoSyncServiceIntentHelper helper = new AutoSyncServiceIntentHelper(intent);
        switch (helper.getStatus()) {
            case BOOT_FINISHED:
                PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        0, SyncNowReceiver.getSyncNowBroadcastIntent(getApplicationContext()).getIntent(),
                        PMDUtils.getMutableFlag());
                long backgroundInterval = getBackgroundPollingIntervalMillis(getApplicationContext());
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Cancelling the matching PendingIntent first replaces any earlier alarm instead
                // of adding a second one.
                alarmManager.cancel(alarmIntent);
                // The first firing comes one interval after the most recent sync start. If that
                // moment has already passed, the alarm fires as soon as the system allows.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        DatabaseHelper.get().getSyncStatus()
                                .getMostRecentSyncStartTime(getApplicationContext()) +
                                backgroundInterval, backgroundInterval, alarmIntent);

                // Request code 1 keeps this PendingIntent separate from the sync alarm's, which
                // uses 0.
                PendingIntent deleteAttachmentsIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        1, DeleteAttachmentsReceiver.newBroadcastIntent(getApplicationContext()).getIntent(),
                        PMDUtils.getMutableFlag());
              alarmManager.cancel(deleteAttachmentsIntent);
              // Cleanup fires first at the current time, then roughly once a day.
              alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                      System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, deleteAttachmentsIntent);
                break;
            default:
                // A missing status extra reads as 0 and ends up in this branch.
                PMDUtils.logComment("AutoSyncService received an unrecognized status code " + helper.getStatus());
        }
    }
}
