/*
 * Accepts a pending incoming call, or finishes at once when there is none. In the no-call case it
 * first opens the main screen if it is the task root. With a call pending, it reads its launch
 * extras through the nested helper and cancels the call's notification. It then posts an accepted
 * event for the room, starts the call foreground service and then the call screen. Finally it
 * clears the pending call, records analytics and finishes. The helper adds the accept flag and
 * notification id on top of the base call helper's intent fields.
 */
package com.fenrolio.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.video.CallIntentHelper;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.VideoCallEvent;
import com.fenrolio.android.video.activity.CallActivity;
import com.fenrolio.android.video.util.VideoCallEventAsyncTask;

import java.util.List;

public final class AcceptIncomingCall extends PMDActivity {
    /**
     * Builds the launch intent for this activity. recipientName fills the helper's friendId slot,
     * and the result is marked as video or not and as an accept.
     */
    public static AcceptIncomingCallIntentHelper newIntent(final Context context, final String recipientName, final String roomName, final long callStarted, final String callerId, boolean isVideo) {
        return new AcceptIncomingCallIntentHelper(context, roomName, recipientName, callStarted, callerId)
                .asVideo(isVideo).asAccept();
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before any extra is read, so a launch with no pending call never touches
        // notifications, events or services.
        if (!Singletons.getIncomingCallManager().hasIncomingCall()) {
            if (isTaskRoot()) {
                // we've been launched directly as the top activity, show the main screen and finish
                MainActivity.newIntent(this).startActivity(this);
            }
            // we should not be started if there's not an incoming call
            finish();
            return;
        }

        AcceptIncomingCallIntentHelper intentHelper = new AcceptIncomingCallIntentHelper(getIntent());

        // dismiss notification
        final int cancelNotificationId = intentHelper.getCancelNotificationId();
        // The getter returns -1 when the extra is absent, so such a launch skips cancelling.
        if (cancelNotificationId >= 0) {
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.cancel(cancelNotificationId);
        }

        // tell the caller we're about to pick up
        VideoCallEventAsyncTask.postVideoCallEvent(getApplicationContext(), intentHelper.getRoomName(), VideoCallEvent.RECIPIENT_ACCEPTED_CALL);

        // start the call foreground service, then show the call activity
        CallService.newIntentFromCallIntent(this, intentHelper).startForegroundService(this);

        // Opened after the service start is requested; the service intent is built from the same
        // helper, so both see the same room and caller extras.
        CallActivity.newIntent(this).startActivity(this);

        // Cleared only after both launches, so a repeated launch of this activity meets the guard
        // above and just finishes.
        Singletons.getIncomingCallManager().dismissIncomingCall(false);
        Singletons.getAnalyticsManager().getEvents().calling().acceptIncomingCall(true);
        finish();
    }

    /**
     * Typed on itself so the base class's chained setters, like asVideo, return this subtype and
     * asAccept can follow them.
     */
    public static class AcceptIncomingCallIntentHelper extends CallIntentHelper<AcceptIncomingCallIntentHelper> {
        public AcceptIncomingCallIntentHelper(Intent intent) {
            super(intent);
        }

        protected AcceptIncomingCallIntentHelper(Context context, String roomName, String friendId, long callStarted, String callerId) {
            super(context, AcceptIncomingCall.class, roomName, friendId, callStarted, callerId);
        }

        public AcceptIncomingCallIntentHelper asAccept() {
            getIntent().putExtra(Extras.ACCEPT, true);
            return this;
        }

        @Override
        public void sendBroadcast(Context context) {
            super.sendBroadcast(context);
        }

        /**
         * Yields -1 when no id was stored, which onCreate reads as nothing to cancel.
         */
        public int getCancelNotificationId() {
            return getIntent().getIntExtra(Extras.CANCEL_NOTIFICATION_ID, -1);
        }

        public static class Extras {
            public static String ACCEPT = "accept";
            public static String CANCEL_NOTIFICATION_ID = "cancelNotificationId";
        }
    }
}
