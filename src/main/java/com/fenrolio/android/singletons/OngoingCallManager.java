/*
 * Records the current call in private SharedPreferences so that a later launch can offer to rejoin
 * it. onCallJoined saves the token, room name, call id and a timestamp, then starts a heartbeat
 * runner built with a 30-second interval that refreshes the timestamp while isInCall is set.
 * onCallDisconnected stops the runner and erases the record. getRestorableCall accepts a record
 * only if no call is active here, the timestamp is under ten minutes old and every field is
 * usable. init must run first, since every other method uses the preferences and logger it
 * creates.
 */
package com.fenrolio.android.singletons;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenrolio.android.common.PeriodicRunner;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.activity.CallActivity;

/**
 * Keep track of ongoing calls in SharedPreferences, so that calls interrupted by an app
 * crash or device reboot can be offered to the user for rejoining.
 */
public class OngoingCallManager
{
    private static final String PREFS_NAME_ONGOING_CALLS = "ongoingCalls";
    private static final String PREFS_KEY_ACCESS_TOKEN = "token";
    private static final String PREFS_KEY_ROOM_NAME = "room";
    private static final String PREFS_KEY_CALL_ID = "callId";
    private static final String PREFS_KEY_LAST_HEARTBEAT = "heartbeat";
    /**
     * 1000 * 60 * 10 = 600000 ms, so a saved call stays restorable for ten minutes after its last
     * heartbeat.
     */
    private static final long CALL_RESTORATION_LIFETIME = 1000 * 60 * 10;

    private SharedPreferences incomingCallPrefs;
    private TaggedLogger logger;
    private final PeriodicRunner callHeartbeat = new PeriodicRunner(Threading.getBackgroundHandler(), 1000 * 30, this::onCallHeartbeat);

    private boolean isInCall;

    public void init(Context context)
    {
        incomingCallPrefs = context.getSharedPreferences(PREFS_NAME_ONGOING_CALLS, Context.MODE_PRIVATE);
        logger = new TaggedLogger(Singletons.getLogger(), OngoingCallManager.class.getSimpleName());
    }

    /**
     * Call this when you join a call locally
     */
    public void onCallJoined(String token, String callName, long callId)
    {
        // The timestamp is written now, not on the first tick, so a crash before that tick still
        // leaves a restorable record; apply() writes asynchronously.
        incomingCallPrefs.edit()
            .putString(PREFS_KEY_ACCESS_TOKEN, token)
            .putString(PREFS_KEY_ROOM_NAME, callName)
            .putLong(PREFS_KEY_CALL_ID, callId)
            .putLong(PREFS_KEY_LAST_HEARTBEAT, System.currentTimeMillis())
            .apply();

        callHeartbeat.start();
        isInCall = true;
        logger.debug("Recording a joined call");
    }

    /**
     * Call this when you disconnect from a call locally
     */
    public void onCallDisconnected()
    {
        // isInCall is cleared before the runner stops, so a tick that still runs sees false and
        // cannot rewrite the heartbeat key after clearCurrentCall removes it.
        isInCall = false;
        callHeartbeat.stop();
        clearCurrentCall();
        logger.debug("Recording a disconnected call");
    }

    public RestorableCall getRestorableCall(Context contextForIntent)
    {
        // A call active in this process is never offered; without a stored heartbeat there is
        // nothing to restore.
        if(!isInCall && incomingCallPrefs.contains(PREFS_KEY_LAST_HEARTBEAT))
        {
            // A heartbeat at 12:00:00 passes at 12:09:00 (540000 ms old) and fails at 12:11:00
            // (660000 ms old).
            if(incomingCallPrefs.getLong(PREFS_KEY_LAST_HEARTBEAT, 0) > System.currentTimeMillis() - CALL_RESTORATION_LIFETIME)
            {
                String token = incomingCallPrefs.getString(PREFS_KEY_ACCESS_TOKEN, null);
                String savedCallName = incomingCallPrefs.getString(PREFS_KEY_ROOM_NAME, null);
                long callId = incomingCallPrefs.getLong(PREFS_KEY_CALL_ID, -1);

                // A missing id reads as the -1 default and fails callId >= 0, as does a missing or
                // empty token or room name.
                if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(savedCallName) && callId >= 0)
                {
                    logger.debug("Found restorable call data");
                    return new RestorableCall(CallService.newRestoreCallIntent(contextForIntent, token, savedCallName, callId));
                }
            }

            // Reached for a stale or incomplete record, which is erased so later calls return null
            // at once.
            logger.debug("Found some restorable call data, but it was incomplete or old - discarding");
            clearCurrentCall();
        }

        return null;
    }

    private void clearCurrentCall()
    {
        logger.debug("Clearing restorable call data");

        // All four keys go in a single edit, so no partial record is left behind.
        incomingCallPrefs.edit()
            .remove(PREFS_KEY_ACCESS_TOKEN)
            .remove(PREFS_KEY_ROOM_NAME)
            .remove(PREFS_KEY_CALL_ID)
            .remove(PREFS_KEY_LAST_HEARTBEAT)
            .apply();
    }

    private void onCallHeartbeat()
    {
        // Only the timestamp is refreshed; token, room and id keep the values from onCallJoined.
        if(isInCall)
            incomingCallPrefs.edit().putLong(PREFS_KEY_LAST_HEARTBEAT, System.currentTimeMillis()).apply();
    }

    /**
     * Inner class, so it uses the enclosing manager's logger and clearCurrentCall.
     */
    public class RestorableCall
    {
        private CallService.IntentHelper restoreIntent;

        RestorableCall(CallService.IntentHelper restoreIntent)
        {
            this.restoreIntent = restoreIntent;
        }

        public void restore(Context contextForIntent)
        {
            logger.info("Restoring dropped call");

            // The restore service is started before the call screen is opened.
            restoreIntent.startForegroundService(contextForIntent);
            CallActivity.newIntent(contextForIntent).startActivity(contextForIntent);

            Singletons.getAnalyticsManager().getEvents().calling().acceptRejoinCall();
        }

        public void decline()
        {
            logger.info("Dropped call restoration was declined");

            // Erasing the record means getRestorableCall returns null from now on, so the offer is
            // not shown again.
            clearCurrentCall();
            Singletons.getAnalyticsManager().getEvents().calling().declineRejoinCall();
        }
    }
}
