/*
 * Coordinates incoming voice and video call pushes. handleIncomingCallPush filters each push and
 * stores the call (room, token, caller, id, video flag and an expiry 32 seconds ahead) in memory
 * and in a private SharedPreferences file. It then either starts the incoming-call screen directly
 * or, on API 29 and above, posts a full-screen ringing notification, and schedules a UI-thread
 * timeout. While a call is live, checkHandleMetadataPush holds back a metadata push naming that
 * call. dismissIncomingCall clears the stored call and, unless the call was answered, gives any
 * held push back to the push manager.
 */
package com.fenrolio.android.singletons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenrolio.android.AcceptIncomingCall;
import com.fenrolio.android.IncomingCallScreen;
import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.MessageMetadataType;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.fcm.PushPayload;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.util.sharedprefs.SharedPreferencesExtensions;
import com.fenrolio.android.video.CallCancellationIntentHelper;
import com.fenrolio.android.video.IncomingCallActionReceiver;
import com.fenrolio.android.video.VideoCallDownEvent;
import com.fenrolio.android.video.VideoCallEvent;
import com.fenrolio.android.video.util.VideoCallEventAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IncomingCallManager {
    private static final String PREFS_NAME_INCOMING_CALLS = "incomingCalls";
    private static final String PREFS_KEY_HELD_PUSH = "currentHeldPush";
    private static final String PREFS_KEY_ROOM = "currentCallRoom";
    private static final String PREFS_KEY_ACCESS_TOKEN = "currentCallAccessToken";
    private static final String PREFS_KEY_FROM_NAME = "currentCallFromName";
    private static final String PREFS_KEY_IS_VIDEO = "currentCallIsVideo";
    private static final String PREFS_KEY_CALL_ID = "currentCallId";
    private static final String PREFS_KEY_CALL_EXPIRATION = "currentCallExpiration";

    /**
     * 0 means no call id, and for the cached expiry it also means "not yet loaded". -1 means
     * loaded with no call.
     */
    private static final long INCOMING_CALL_UNKNOWN = 0;
    private static final long INCOMING_CALL_NONE = -1;
    private static final int REQUEST_CODE_INCOMING_CALL = 1;
    private static final int NOTIFICATION_ID = 934;

    /**
     * 32 seconds. The same value sets the notification timeout, the stored expiry and the delayed
     * dismissal.
     */
    public static final long INCOMING_CALL_DEADMAN_DURATION = 32 * DateUtils.SECOND_IN_MILLIS;

    private static final String CHANNEL_ID = "pMDIncomingCallChannel";

    public static boolean usesIncomingCallNotification() {
        // True on API 29 and above, since P is 28.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static boolean areIncomingCallNotificationsEnabled(Context context) {
        NotificationManagerCompat n = NotificationManagerCompat.from(context);

        if (!n.areNotificationsEnabled()) {
            return false;
        } else if (usesIncomingCallNotification()) {
            // A channel that was never created counts as disabled, because null fails the check.
            NotificationChannel c = n.getNotificationChannel(CHANNEL_ID);

            return c != null && c.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        return true;
    }

    public static Uri getVideoBellNotificationSoundUri(Context context) {
        // Builds an android.resource URI from the package name and raw resource id, used as the
        // ringing sound.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pmd_videobell);
    }

    private TaggedLogger logger;
    private NotificationManager notificationManager;
    private SharedPreferences incomingCallPrefs;

    /**
     * A separate lock lets handler registration proceed without waiting on call state. When both
     * locks are held, stateLock is always taken first.
     */
    private final Object callHandlerLock = new Object();
    private IncomingCallHandler incomingCallHandler;

    private Context appContext;

    private final Object stateLock = new Object();
    /**
     * 0 means not yet read from prefs, -1 means no call, and any other value is the epoch millis
     * at which the call expires.
     */
    private long currentIncomingCallExpiration;
    /**
     * Set only in memory by setCurrentIncomingCallWithExpiration; it is not reloaded from prefs.
     */
    private long currentIncomingCallId;
    private PushPayload currentHeldMetadataPush;

    IncomingCallManager() { }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        logger = new TaggedLogger(Singletons.getLogger(), "IncomingCallManager");
        notificationManager = context.getSystemService(NotificationManager.class);
        incomingCallPrefs = context.getSharedPreferences(PREFS_NAME_INCOMING_CALLS, Context.MODE_PRIVATE);

        try {
            // At startup, a stored call that has expired, or no call at all, is dismissed with
            // redelivery. This clears stale data and any leftover notification.
            checkDismissIncomingCall(true);
        } catch (Exception e) {
            PMDUtils.logWarning(new Exception("Exception while trying clear initial incoming call notifications", e),
                "Exception while trying clear initial incoming call notifications");
        }

        // A held push saved by an earlier run is handed back to the push manager here.
        PushPayload cHeld = getCurrentHeldMetadataPush();

        if (cHeld != null) {
            logger.info("Found a stored held push on init, resending");
            Singletons.getPushManager().handlePush(cHeld, false, appContext);
        }
    }

    private SharedPreferences getIncomingCallPrefs() {
        return incomingCallPrefs;
    }

    public boolean hasIncomingCall() {
        // Example: with expiry 1,000,032,000 and now 1,000,010,000 this is true. After clearing,
        // the expiry is -1, so it is false.
        return System.currentTimeMillis() < getCurrentIncomingCallExpiration();
    }

    public void dismissIncomingCall(boolean redeliverPush) {
        // redeliverPush false means the call was answered, which is why the log inverts it.
        logger.debug("Dismissing incoming call. Answered=" + !redeliverPush);

        // The work is queued to the UI thread, so it runs after this method returns.
        Threading.runOnUiThread(() -> {
            synchronized (stateLock) {
                // Must be read before clearIncomingCallData, which nulls the held push. This local
                // copy is what gets replayed.
                PushPayload push = getCurrentHeldMetadataPush();
                notificationManager.cancel(NOTIFICATION_ID);
                clearIncomingCallData();

                if (redeliverPush) {
                    if (push == null) {
                        logger.info("Trying to dismiss an incoming call push, but we don't have a stored metadata push");
                        return;
                    }

                    logger.info("Resending held push after incoming call was dismissed");
                    Singletons.getPushManager().handlePush(push, false, appContext);
                }
            }
        });
    }

    public void checkRedirectToIncomingCallScreen(PMDActivity activity) {
        if (!hasIncomingCall()) { return; }

        IncomingCallScreen.IntentHelper helper = getCurrentIncomingCallIntent(activity);

        if (helper != null) {
            logger.info("Redirecting to incoming call screen");
            helper.startActivity(activity);
        } else {
            // Reached when call state exists but prefs lack a room, a token or a positive id.
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Found an incoming call state, but failed to retrieve stored Intent"),
                "Found an incoming call state, but failed to retrieve stored Intent");
        }
    }

    public void setIncomingCallHandler(IncomingCallHandler handler) {
        synchronized (callHandlerLock) {
            incomingCallHandler = handler;
        }
    }

    public void clearIncomingCallHandler(IncomingCallHandler handler) {
        synchronized (callHandlerLock) {
            // Compared by identity, so a late unregister cannot remove a handler that was
            // registered after it.
            if (incomingCallHandler == handler) {
                incomingCallHandler = null;
            }
        }
    }

    public boolean checkHandleMetadataPush(PushPayload push, Map<String, Object> metadata) {
        synchronized (stateLock) {
            // Metadata keys are the enum ordinal as a string. The MEETING_STARTED value is a list
            // of call ids held as Doubles, so the current id is widened to double: call 57 matches
            // 57.0.
            if (metadata.containsKey(String.valueOf(MessageMetadataType.MEETING_STARTED.ordinal())) &&
                ((List<Double>) metadata.get(String.valueOf(MessageMetadataType.MEETING_STARTED.ordinal()))).contains((double) currentIncomingCallId)) {
                logger.info("Found an incoming call for incoming metadata push. Holding.");
                // Holding persists the push, so it survives a restart and is replayed if the call
                // is dismissed unanswered.
                setCurrentHeldMetadataPush(push);

                return true;
            }

            return false;
        }
    }

    public void handleIncomingCallPush(PushPayload push, Context context) {
        // Replaced on every push by the caller's application context.
        appContext = context.getApplicationContext();

        if (!DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(appContext)) {
            logger.debug("Dropping incoming call push because initial sync isn't completed");
            return;
        }

        if (!UserPreferencesManager.voiceAndVideoCallingEnabled(appContext)) {
            logger.debug("Dropping incoming call push because user has calling disabled");
            return;
        }

        if (UserPreferencesManager.getAccessor(appContext).isAway()) {
            logger.debug("Dropping incoming call push because user is set as away");
            return;
        }

        VideoCallDownEvent callingEvent = push.getCallingEvent();

        // Any event other than CALL_REQUESTED is treated as a cancellation. A cancellation
        // broadcast for the call id is sent and the stored call is dismissed with redelivery.
        if (!VideoCallDownEvent.CALL_REQUESTED.equals(callingEvent)) {
            logger.debug("Dismissing incoming call due to cancellation event from server");
            new CallCancellationIntentHelper(push.getCallId()).sendBroadcast(appContext);
            dismissIncomingCall(true);
            return;
        }

        synchronized (stateLock) {
            String room = push.getCallingRoomName();
            String accessToken = push.getCallingAccessToken();
            String user = push.getCallingFromName();
            long callId = push.getCallId();
            boolean isVideo = push.getCallingHasVideo();

            // Without room and token nothing is stored, and the push is dropped after a warning.
            if (StringUtils.isBlank(room) || StringUtils.isBlank(accessToken)) {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Incoming call push is missing required data"));
                return;
            }

            // The US locale keeps the timestamp's digits and zone text in a fixed form whatever
            // the device locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
            String callTime = df.format(Calendar.getInstance().getTime());

            VideoCallEventAsyncTask.postVideoCallEvent(appContext, room, VideoCallEvent.FCM_CALL_REQUEST_PUSH_NOTIFICATION_RECEIVED_ON_DEVICE, callTime);

            // Stored before any screen or notification appears, so hasIncomingCall and the
            // redirect already see the call.
            setCurrentIncomingCallWithExpiration(room, accessToken, user, callId, isVideo);
            IncomingCallScreen.IntentHelper activityIntentHelper = IncomingCallScreen.newIntent(appContext, room, accessToken, callId, user, isVideo);
            activityIntentHelper.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Cancels an earlier call's timeout, so this call gets a full 32 seconds from now.
            Threading.getUiHandler().removeCallbacks(cancelIncomingVideoNotification);

            // Before API 29 the screen is started from here. From API 29 the same intent is
            // reached through the notification's full-screen intent.
            if (!usesIncomingCallNotification()) {
                activityIntentHelper.startActivity(context);
            } else {
                PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_INCOMING_CALL,
                    activityIntentHelper.getIntent(), PMDUtils.getMutableFlag() | PendingIntent.FLAG_CANCEL_CURRENT);
                // Decline goes to a broadcast receiver that rejects the call and, through
                // withCancelNotificationId, removes this notification.
                PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, IncomingCallActionReceiver.newRejectIntent(context, room, callId)
                    .withCancelNotificationId(NOTIFICATION_ID).getIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AcceptIncomingCall.AcceptIncomingCallIntentHelper answerIntentHelper = AcceptIncomingCall.newIntent(appContext, room, accessToken, callId, user, isVideo);
                answerIntentHelper.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent answerIntent = PendingIntent.getActivity(context, REQUEST_CODE_INCOMING_CALL, answerIntentHelper.getIntent(),
                    PMDUtils.getMutableFlag() | PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setSmallIcon(R.drawable.logo_white)
                    .setContentTitle(user)
                    .setContentText(isVideo ? "Incoming video meeting" : "Incoming voice call")
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setFullScreenIntent(contentIntent, true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(getVideoBellNotificationSoundUri(context))
                    .setTimeoutAfter(INCOMING_CALL_DEADMAN_DURATION)
                    .addAction(R.drawable.ic_close, getColoredText(context, R.string.video_call_decline, R.color.Red_Decline), dismissIntent)
                    .addAction(isVideo ? R.drawable.ic_videocam : R.drawable.ic_call, getColoredText(context, R.string.video_call_accept, R.color.Green_Accept), answerIntent);
                Notification n = builder.build();
                // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
                // notification window is opened.
                n.flags |= Notification.FLAG_INSISTENT;

                logger.info("Sending incoming call notification");
                notificationManager.notify(NOTIFICATION_ID, n);
            }

            // After 32 seconds the call is dismissed with redelivery, in step with the
            // notification's own timeout.
            Threading.getUiHandler().postDelayed(cancelIncomingVideoNotification, INCOMING_CALL_DEADMAN_DURATION);

            // Nested inside stateLock, so the handler runs while both locks are held.
            synchronized (callHandlerLock) {
                if (incomingCallHandler != null) {
                    incomingCallHandler.onIncomingCall(activityIntentHelper);
                }
            }
        }
    }

    private void checkDismissIncomingCall(boolean redeliverPush) {
        synchronized (stateLock) {
            // Dismisses only when no call is inside its window; a live call is left alone.
            if (!hasIncomingCall()) {
                dismissIncomingCall(redeliverPush);
            }
        }
    }

    private long getCurrentIncomingCallExpiration() {
        synchronized (stateLock) {
            // Only the 0 sentinel triggers a prefs read. A missing key yields -1, so later calls
            // do not read again.
            if (currentIncomingCallExpiration == 0) {
                currentIncomingCallExpiration = getIncomingCallPrefs().getLong(PREFS_KEY_CALL_EXPIRATION, INCOMING_CALL_NONE);
            }

            return currentIncomingCallExpiration;
        }
    }

    private IncomingCallScreen.IntentHelper getCurrentIncomingCallIntent(Context context) {
        // Rebuilds the screen intent from prefs, so it still works after a process restart.
        if (!hasIncomingCall()) {
            return null;
        }

        SharedPreferences p = getIncomingCallPrefs();
        String room = p.getString(PREFS_KEY_ROOM, null);
        String accessToken = p.getString(PREFS_KEY_ACCESS_TOKEN, null);
        long callId = p.getLong(PREFS_KEY_CALL_ID, INCOMING_CALL_UNKNOWN);
        String user = p.getString(PREFS_KEY_FROM_NAME, null);
        // A missing video flag defaults to video.
        boolean isVideo = p.getBoolean(PREFS_KEY_IS_VIDEO, true);

        // A blank room or token, or an id of 0 or below, yields null, and the caller reports the
        // mismatch.
        if (StringUtils.isBlank(room) || StringUtils.isBlank(accessToken) || callId <= INCOMING_CALL_UNKNOWN) {
            return null;
        }

        return IncomingCallScreen.newIntent(context, room, accessToken, callId, user, isVideo);
    }


    private void setCurrentIncomingCallWithExpiration(String room, String accessToken, String user, long callId, boolean isVideo) {
        synchronized (stateLock) {
            // Example: now = 1,000,000,000 gives an expiry of 1,000,032,000.
            currentIncomingCallExpiration = System.currentTimeMillis() + INCOMING_CALL_DEADMAN_DURATION;
            currentIncomingCallId = callId;

            // commit writes synchronously, so the call is on disk before any notification is
            // posted.
            getIncomingCallPrefs().edit()
                .putLong(PREFS_KEY_CALL_EXPIRATION, currentIncomingCallExpiration)
                .putString(PREFS_KEY_ROOM, room)
                .putString(PREFS_KEY_ACCESS_TOKEN, accessToken)
                .putLong(PREFS_KEY_CALL_ID, callId)
                .putString(PREFS_KEY_FROM_NAME, user)
                .putBoolean(PREFS_KEY_IS_VIDEO, isVideo)
                .commit();
        }
    }

    private void clearIncomingCallData() {
        logger.debug("Clearing incoming call data");

        synchronized (stateLock) {
            // Set to -1 rather than 0, so the expiry getter does not go back to prefs for the
            // removed key.
            currentIncomingCallExpiration = INCOMING_CALL_NONE;
            currentIncomingCallId = INCOMING_CALL_UNKNOWN;
            // Clearing the held push here is why dismissIncomingCall reads it first.
            setCurrentHeldMetadataPush(null);

            getIncomingCallPrefs().edit()
                .remove(PREFS_KEY_CALL_EXPIRATION)
                .remove(PREFS_KEY_ROOM)
                .remove(PREFS_KEY_ACCESS_TOKEN)
                .remove(PREFS_KEY_CALL_ID)
                .remove(PREFS_KEY_FROM_NAME)
                .remove(PREFS_KEY_IS_VIDEO)
                .commit();
        }
    }

    private void setCurrentHeldMetadataPush(PushPayload push) {
        synchronized (stateLock) {
            currentHeldMetadataPush = push;
            // A null push passes a null bundle to putBundle under the held-push key.
            Bundle pushData = push != null ? push.getData() : null;

            SharedPreferencesExtensions.putBundle(getIncomingCallPrefs(), PREFS_KEY_HELD_PUSH, pushData)
                .commit();
        }
    }

    private PushPayload getCurrentHeldMetadataPush() {
        synchronized (stateLock) {
            // Loads the held push from prefs after a restart. It stays null when nothing was
            // stored.
            if (currentHeldMetadataPush == null) {
                Bundle b = SharedPreferencesExtensions.getBundle(getIncomingCallPrefs(), PREFS_KEY_HELD_PUSH);

                if (b != null) {
                    currentHeldMetadataPush = new PushPayload(b);
                }
            }

            return currentHeldMetadataPush;
        }
    }

    /**
     * Kept as one field so removeCallbacks can match the exact instance posted earlier.
     */
    private final Runnable cancelIncomingVideoNotification = new Runnable() {
        @Override
        public void run() {
            dismissIncomingCall(true);
        }
    };

    /**
     * Applies the colour span over the whole string, used for the decline and accept action
     * labels.
     */
    private CharSequence getColoredText(Context context, int stringResId, int colorResId) {
        ForegroundColorSpan span = new ForegroundColorSpan(context.getColor(colorResId));
        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(context.getString(stringResId));
        sb.setSpan(span, 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Called once for every push that passes all checks, while stateLock and callHandlerLock are
     * both held.
     */
    public interface IncomingCallHandler {
        void onIncomingCall(IncomingCallScreen.IntentHelper helper);
    }
}
