package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.databinding.IncomingCallBinding;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.CallIntentHelper;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.VideoCallEvent;
import com.fenrolio.android.video.activity.CallActivity;
import com.fenrolio.android.video.util.VideoCallEventAsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Ringing screen for the call that IncomingCallManager holds. It rings until the user answers or
 * declines, and closes itself once the manager no longer has a ringing call (cancelled, timed out,
 * or handled from the notification).
 */
public final class IncomingCallScreen extends PMDActivity {

    /**
     * How often the screen checks that the call is still ringing.
     */
    private static final long CALL_STATE_CHECK_INTERVAL_MS = 1000;

    private IntentHelper intentHelper;
    private MediaPlayer ringtone;

    public static IntentHelper newIntent(final Context context, final String room, final String accessToken, final long callId, final String user, boolean isVideo) {
        return new IntentHelper(context, room, accessToken, callId, user)
                .asVideo(isVideo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the ringing call over the lock screen, as CallActivity does for the call itself.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        IncomingCallBinding binding = IncomingCallBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        intentHelper = new IntentHelper(getIntent());
        boolean isVideo = intentHelper.isVideo();

        // Same wording and icons as the incoming call notification.
        binding.incomingCallTitle.setText(isVideo ? "Incoming video meeting" : "Incoming voice call");
        binding.incomingCaller.setText(intentHelper.getFromName());
        binding.answerCall.setImageResource(isVideo ? R.drawable.ic_videocam : R.drawable.ic_call);

        binding.answerCall.setOnClickListener(v -> acceptCall());
        binding.declineCall.setOnClickListener(v -> declineCall());
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!Singletons.getIncomingCallManager().hasIncomingCall()) {
            finish();
            return;
        }

        startRingtone();
        Threading.getUiHandler().postDelayed(checkCallStillRinging, CALL_STATE_CHECK_INTERVAL_MS);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Threading.getUiHandler().removeCallbacks(checkCallStillRinging);
        stopRingtone();
    }

    /**
     * This screen is the redirect target itself, so it must not redirect to a ringing call or offer
     * to rejoin a dropped one.
     */
    @Override
    protected boolean shouldCheckCallRedirections() {
        return false;
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> changes, boolean wasSuccessful) {
    }

    /**
     * Answers as AcceptIncomingCall does: tell the caller, start the call service and the call
     * screen, then clear the ringing call without redelivering its held push.
     */
    private void acceptCall() {
        stopRingtone();

        VideoCallEventAsyncTask.postVideoCallEvent(getApplicationContext(), intentHelper.getRoomName(), VideoCallEvent.RECIPIENT_ACCEPTED_CALL);

        CallService.newIntentFromCallIntent(this, intentHelper).startForegroundService(this);
        CallActivity.newIntent(this).startActivity(this);

        Singletons.getIncomingCallManager().dismissIncomingCall(false);
        Singletons.getAnalyticsManager().getEvents().calling().acceptIncomingCall(false);
        finish();
    }

    /**
     * Declines as IncomingCallActionReceiver does for the notification's decline action.
     */
    private void declineCall() {
        stopRingtone();

        Singletons.getIncomingCallManager().dismissIncomingCall(true);

        String roomName = intentHelper.getRoomName();
        if (!TextUtils.isEmpty(roomName)) {
            VideoCallEventAsyncTask.postVideoCallEvent(getApplicationContext(), roomName, VideoCallEvent.RECIPIENT_DECLINED_CALL);
        }

        Singletons.getAnalyticsManager().getEvents().calling().declineIncomingCall(false);
        finish();
    }

    private void startRingtone() {
        if (ringtone != null) {
            return;
        }

        try {
            // Starts playing once prepared and loops until stopped.
            ringtone = PMDUtils.getMediaPlayerRingtone(this, true);
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            PMDUtils.logError(e, "Incoming ringtone error");
        }
    }

    private void stopRingtone() {
        if (ringtone == null) {
            return;
        }

        try {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        } catch (IllegalStateException e) {
            PMDUtils.logError(e, "Incoming ringtone error");
        }

        ringtone.release();
        ringtone = null;
    }

    private final Runnable checkCallStillRinging = new Runnable() {
        @Override
        public void run() {
            if (!Singletons.getIncomingCallManager().hasIncomingCall()) {
                stopRingtone();
                finish();
            } else {
                Threading.getUiHandler().postDelayed(this, CALL_STATE_CHECK_INTERVAL_MS);
            }
        }
    };

    /**
     * Carries the ringing call's room, access token, call id, caller name and video flag. It is a
     * call intent, so the call service can be started straight from it on answer.
     */
    public static class IntentHelper extends CallIntentHelper<IntentHelper> {
        IntentHelper(Intent intent) {
            super(intent);
        }

        IntentHelper(Context context, String room, String accessToken, long callId, String user) {
            super(context, IncomingCallScreen.class, accessToken, room, callId, user);
        }

        @Override
        public void startActivity(Context context) {
            super.startActivity(context);
        }
    }
}
