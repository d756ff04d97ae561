package com.fenrolio.android.video;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.video.activity.CallActivity;
import com.fenrolio.android.video.util.VideoCallEventAsyncTask;

/**
 * Receives actions from the user for incoming calls
 */
public class IncomingCallActionReceiver extends BroadcastReceiver {

    /**
     * Helper to generate the accept intent
     */
    public static IntentHelper newAcceptIntent(Context context, String accesstoken, String roomName, String roomTitle, long callId, boolean isVideo) {
        // Accept intents carry the access token, room title and video flag; the call service is
        // later built from this same helper.
        return new IntentHelper(context, accesstoken, roomName, callId, roomTitle)
                .asVideo(isVideo)
                .asAccept();
    }

    /**
     * Helper to generate the reject intent
     */

    public static IntentHelper newRejectIntent(Context context, String roomName, long callId) {
        // Reject intents carry no token or title, only the room name and call id.
        return new IntentHelper(context, null, roomName, callId, null)
                .asReject();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        IntentHelper helper = new IntentHelper(intent);

        // Canceling before either branch removes the notification for accept and reject alike.
        int notificationId = helper.getCancelNotificationId();
        // -1 is the default when no id was attached, so nothing is canceled.
        if (notificationId != -1) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.cancel(notificationId);
        }

        // On accept, the service starts before the activity. The activity needs
        // FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an activity.
        if (helper.isAccept()) {
            VideoCallEventAsyncTask.postVideoCallEvent(context, helper.getRoomName(), VideoCallEvent.RECIPIENT_ACCEPTED_CALL);

            Singletons.getIncomingCallManager().dismissIncomingCall(false);

            // Start service
            CallService.newIntentFromCallIntent(context, helper)
                    .startForegroundService(context);

            // Start the call front end
            CallActivity.newIntent(context)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .startActivity(context);

            Singletons.getAnalyticsManager().getEvents().calling().acceptIncomingCall(true);
        }
        else if (helper.isReject()) {
            Singletons.getIncomingCallManager().dismissIncomingCall(true);

            String roomName = helper.getRoomName();
            // The decline event is only posted when the intent has a room name.
            if (!TextUtils.isEmpty(roomName)) {
                VideoCallEventAsyncTask.postVideoCallEvent(context, roomName, VideoCallEvent.RECIPIENT_DECLINED_CALL);
            }

            Singletons.getAnalyticsManager().getEvents().calling().declineIncomingCall(true);
        }

    }

    /**
     * Accept, reject and the notification id all travel as extras on the wrapped intent.
     */
    public static class IntentHelper extends CallIntentHelper<IntentHelper> {

        /**
         * Defines extras used by this intent helper.
         */
        public static class Extras {
            public static String ACCEPT = "accept";
            public static String CANCEL_NOTIFICATION_ID = "cancelNotificationId";
        }

        /**
         * Constructor to parse the given incoming intent
         */
        public IntentHelper(Intent intent) {
            super(intent);
        }

        /**
         * Constructor for building a new intent
         */
        protected IntentHelper(Context context, String accessToken, String roomName, long callId, String roomTitle) {
            super(context, IncomingCallActionReceiver.class, accessToken, roomName, callId, roomTitle);
        }

        /**
         * Pass along the given notification id to be canceled. If the intent has no notification id,
         * nothing is canceled.
         */
        public IntentHelper withCancelNotificationId(int notificationId) {
            // Stored as an int extra and read back by getCancelNotificationId.
            getIntent().putExtra(Extras.CANCEL_NOTIFICATION_ID, notificationId);
            return this;
        }

        public int getCancelNotificationId() {
            return getIntent().getIntExtra(Extras.CANCEL_NOTIFICATION_ID, -1);
        }

        /**
         * Make this intent an accept
         */
        public IntentHelper asAccept() {
            getIntent().putExtra(Extras.ACCEPT, true);
            return this;
        }

        /**
         * Gets whether or not this is an accept of the incoming call
         */
        boolean isAccept() {
            // A missing accept extra reads as false.
            return getIntent().getBooleanExtra(Extras.ACCEPT, false);
        }

        /**
         * Make this intent a reject
         */
        public IntentHelper asReject() {
            // Writes the same false value that a missing extra would give.
            getIntent().putExtra(Extras.ACCEPT, false);
            return this;
        }

        /**
         * Gets whether or not this is a reject of the incoming call
         */
        boolean isReject() {
            // Any intent that is not an accept, including one with no accept extra at all, is
            // handled as a reject.
            return !isAccept();
        }

        /**
         * Sends this intent as a broadcast
         */
        @Override
        public void sendBroadcast(Context context) {
            super.sendBroadcast(context);
        }
    }
}
