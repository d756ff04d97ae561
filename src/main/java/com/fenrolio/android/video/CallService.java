/*
 * Runs one audio or video call at a time as a foreground Android service built on the Twilio Video
 * SDK. Static factory methods build IntentHelper intents, and onStartCommand turns each one into a
 * call start or an end request. tryStartCall checks permissions, creates local tracks, sets up
 * wake locks, per-call state, the telephony listener and the participants manager, then either
 * asks the server for a room (outgoing) or joins the room named in the intent (incoming or
 * restored). Room.Listener callbacks move the CallState machine, post call events and lead into
 * onNonUserDisconnect, whose DISCONNECTED state stops the service. Bound UI clients read state
 * only through the InitializedObservable fields, and audio routing follows
 * selectedAudioDeviceObservable, its short history and the Bluetooth headset helper.
 */
package com.fenrolio.android.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenrolio.android.R;
import com.fenrolio.android.common.BluetoothHeadsetStateHelper;
import com.fenrolio.android.common.CancelableDelegate;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.ServiceConnectionHelper;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.common.observable.SubscriptionSet;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.activity.CallActivity;
import com.fenrolio.android.video.util.AddCallParticipantsResponse;
import com.fenrolio.android.video.util.AddCallParticipantsTask;
import com.fenrolio.android.video.util.CameraCapturerCompat;
import com.fenrolio.android.video.util.CameraSource;
import com.fenrolio.android.video.util.InitiateCallAsyncTask;
import com.fenrolio.android.video.util.InitiateVideoChatResponse;
import com.fenrolio.android.video.util.VideoCallEventAsyncTask;
import com.raizlabs.coreutils.functions.Delegate;
import com.twilio.video.ConnectOptions;
import com.twilio.video.H264Codec;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalAudioTrackPublication;
import com.twilio.video.LocalDataTrack;
import com.twilio.video.LocalDataTrackPublication;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.LocalVideoTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoCodec;
import com.twilio.video.VideoTrack;
import com.twilio.video.Vp8Codec;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

import tvi.webrtc.HardwareVideoDecoderFactory;
import tvi.webrtc.HardwareVideoEncoderFactory;
import tvi.webrtc.VideoCodecInfo;
import tvi.webrtc.VideoFrame;
import tvi.webrtc.VideoProcessor;
import tvi.webrtc.VideoSink;

/**
 * Holds the current call in currentCallIntent and the joined Room in room; an outgoing or incoming
 * start intent tears down any live call before replacing both.
 */
public class CallService extends Service {
    private static final String TAG = "CallService";
    private static final String LOCAL_AUDIO_TRACK_NAME = "mic";
    private static final String LOCAL_VIDEO_TRACK_NAME = "camera";
    private static final String ONGOING_CALL_CHANNEL_ID = "pMDOngoingCallChannel";
    /**
     * The same id is used by startForeground and updateOngoingNotification, so each status update
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int ONGOING_CALL_NOTIFICATION_ID = 935;
    /**
     * Caps audioDeviceHistory; with a cap of 3, selecting EARPIECE, SPEAKERPHONE,
     * BLUETOOTH_HEADSET, EARPIECE in turn leaves the history as SPEAKERPHONE, BLUETOOTH_HEADSET,
     * EARPIECE.
     */
    private static final int AUDIO_DEVICE_HISTORY_COUNT = 3;

    /**
     * onStartCommand moves NONE to INITIALIZING, tryStartCall moves to CALLING for outgoing calls
     * or CONNECTING otherwise, room and participant callbacks move on to CONNECTED or
     * RECONNECTING, and teardown ends in DISCONNECTED.
     */
    public enum CallState {
        // Initial state
        NONE,
        INITIALIZING,
        CALLING,
        INCOMING,
        CONNECTING,
        RECONNECTING,
        CONNECTED,
        DISCONNECTED;

        public boolean isAlive() {
            // INITIALIZING counts as not alive, so tryStartCall can still run while the service
            // waits for permissions, and onStartCommand only tears down calls that got past
            // initialization.
            return (this == NONE || this == INITIALIZING || this == DISCONNECTED) == false;
        }
    }

    public enum AudioDevice {
        EARPIECE,
        SPEAKERPHONE,
        BLUETOOTH_HEADSET
    }

    /**
     * Static so the notification channel is created once per process, even when the service is
     * created again for a later call.
     */
    private static boolean ongoingChannelInitialized = false;

    /**
     * Handed to every client in onBind; bindService pairs it with a ServiceConnectionHelper so
     * clients reach this instance directly.
     */
    private ServiceConnectionHelper.Binder<CallService> binder = new ServiceConnectionHelper.Binder<>(this);

    /**
     * Set in onDestroy and cleared at each start; while true, connectToRoom refuses to connect and
     * updateOngoingNotification posts nothing.
     */
    private boolean isDestroyed;
    /**
     * Set only by callCancellationReceiver; onDisconnected reads it to choose the declined or
     * hung-up toast instead of the generic one.
     */
    private boolean callCanceledRemotely;
    /**
     * Set by onUserDisconnect when a room exists but has no remote participants; onDisconnected
     * maps it to REQUESTOR_ABANDONS_CALL_BEFORE_CONNECT.
     */
    private boolean userDisconnectWhileWaitingForRecipient;
    /**
     * Set by onUserDisconnect when remote participants are present; onDisconnected maps it to
     * PARTICIPANT_ENDS_CALL.
     */
    private boolean userDisconnectDuringCall;
    /**
     * Saved by configureAudio(true) before it forces the system microphone unmuted, and written
     * back by configureAudio(false); it is false until the first enable.
     */
    private boolean previousMicrophoneMute;
    /**
     * Null until onConnected; while null, track starts and stops skip publishing and unpublishing,
     * and the audio track reaches the room through ConnectOptions instead.
     */
    private LocalParticipant localParticipant;
    /**
     * Set by connectToRoom and cleared in onDisconnected; roomListener compares every callback's
     * room against it so events from a replaced room are dropped.
     */
    private Room room;
    /**
     * Stamped when the state becomes CONNECTED from anything but RECONNECTING, set to -1 at
     * teardown, and used as the chronometer base of the notification.
     */
    private long callStartTime;
    private boolean callEverHadVideo;
    private NotificationManager notificationManager;
    private PendingIntent cancelCallIntent;
    private PendingIntent notificationTapIntent;
    private AudioManager audioManager;
    /**
     * True only between configureAudio(true) and configureAudio(false); applyAudioDevice returns
     * early while false, so a device chosen before connecting is only recorded and is applied when
     * audio is enabled.
     */
    private boolean audioEnabled;
    private BluetoothHeadsetStateHelper headsetStateHelper;

    /**
     * Lets only the first end-of-call event of each call reach the server; initCall resets it for
     * the next call.
     */
    private boolean endCallEventSent = false;

    private final RingtoneHelper ringtoneHelper = new RingtoneHelper();

    private TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), TAG);
    /**
     * Starts at NONE so isAlive is false and the first start intent can begin a call.
     */
    private InitializedObservable<CallState> stateObservable = new InitializedObservable<>(CallState.NONE);
    /**
     * Holds the permissions the UI must request; tryStartCall clears it to null once the local
     * tracks could be created.
     */
    private InitializedObservable<String[]> awaitingPermissionsObservable = new InitializedObservable<>();
    private InitializedObservable<CallParticipantsManager> callParticipantsManagerObservable = new InitializedObservable<>();
    /**
     * Built from callParticipantsManagerObservable in onCreate, so it is null until onCreate has
     * run.
     */
    private InitializedObservable<CallParticipantsManager> callParticipantsChangedObservable;
    private InitializedObservable<LocalVideoTrack> localVideoTrackObservable = new InitializedObservable<>();
    private InitializedObservable<LocalAudioTrack> localAudioTrackObservable = new InitializedObservable<>();
    /**
     * Reflects whether the user wants video; pauseVideo leaves it true so resumeVideo and
     * onConnected know to restart the camera.
     */
    private InitializedObservable<Boolean> userVideoEnabledObservable = new InitializedObservable<>(false);
    private InitializedObservable<Boolean> microphoneEnabledObservable = new InitializedObservable<>(false);
    private InitializedObservable<CameraSource> cameraSourceObservable = new InitializedObservable<>();
    /**
     * Every non-null value emitted here is appended to audioDeviceHistory by the subscription made
     * in onCreate.
     */
    private InitializedObservable<AudioDevice> selectedAudioDeviceObservable = new InitializedObservable<>(AudioDevice.EARPIECE);
    /**
     * Oldest entry first; fallBackAudioDevice reads it from the newest end.
     */
    private LinkedList<AudioDevice> audioDeviceHistory = new LinkedList<>();
    /**
     * Null means no prompt to show; onErrorDisplayed resets it to null after the UI has shown one.
     */
    private InitializedObservable<ErrorPrompt> displayErrorPromptObservable = new InitializedObservable<>();
    /**
     * availableAudioDevices is the one set instance emitted here after each change, with EARPIECE
     * and SPEAKERPHONE added in onCreate and Bluetooth added and removed by the headset
     * subscription.
     */
    private InitializedObservable<Set<AudioDevice>> availableAudioDevicesObservable = new InitializedObservable<>();
    /**
     * True from initCall until the participants manager first reports at least one current
     * participant; after that the AND in onCreate keeps it false for the rest of the call.
     */
    private boolean displayFirstParticipant;

    /**
     * Replaced each time createVideoTrack runs; switchCamera does nothing while it is null.
     */
    private CameraCapturerCompat cameraCapturerCompat;
    private boolean userEverHadVideo;
    /**
     * Set by pauseVideo and cleared by resumeVideo; onConnected does not start the camera while it
     * is true.
     */
    private boolean isVideoPaused;
    /**
     * Pipes camera changes from the current capturer into cameraSourceObservable; createVideoTrack
     * drops the old one before making a new capturer.
     */
    private Subscription capturerCameraChangeSubscription;

    /**
     * True only when the phone-call listener muted the microphone, so that listener unmutes only
     * what it muted and leaves a user mute alone.
     */
    private boolean isMicrophoneAutoMuted;
    private HashSet<AudioDevice> availableAudioDevices;
    private Subscription headsetStateSubscription;

    /**
     * Holds the history-tracking subscription made in onCreate.
     */
    private SubscriptionSet onCreateSubscriptions = new SubscriptionSet();

    /**
     * Identifies the current call; the outgoing flow writes the room name and call id into it once
     * the server replies.
     */
    private IntentHelper currentCallIntent;
    /**
     * Set when an answered incoming call finds the room empty; onDisconnected then shows the
     * hung-up toast.
     */
    private boolean callerCancelledCallPriorToAnswer;

    /**
     * Partial wake lock acquired in initWakeLocks and released by clearLocks when the state
     * becomes DISCONNECTED.
     */
    private PowerManager.WakeLock cpuLock;
    /**
     * Proximity lock that refreshScreenLocks holds only while the earpiece is the selected device.
     */
    private PowerManager.WakeLock screenProximityLock;

    /**
     * Attached to the local participant in onConnected; successful publications are logged as
     * comments, while each failure posts UNKNOWN_CLIENT_ERROR_OCCURRED and logs the Twilio
     * exception.
     */
    private final LocalParticipant.Listener localParticipantListener = new LocalParticipant.Listener() {
        @Override
        public void onAudioTrackPublished(LocalParticipant localParticipant,
                                          LocalAudioTrackPublication localAudioTrackPublication) {
            PMDUtils.logComment(
                    String.format("Local participant [identity=%s] published audio track, %s",
                    localParticipant.getIdentity(),
                    localAudioTrackPublication.getTrackSid()));
        }

        @Override
        public void onAudioTrackPublicationFailed(LocalParticipant localParticipant,
                                                  LocalAudioTrack localAudioTrack,
                                                  TwilioException twilioException) {
            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    VideoCallEvent.UNKNOWN_CLIENT_ERROR_OCCURRED
            );
            logTwilioException("Failed to publish audio track", twilioException);
        }

        @Override
        public void onVideoTrackPublished(LocalParticipant localParticipant,
                                          LocalVideoTrackPublication localVideoTrackPublication) {
            PMDUtils.logComment(
                    String.format("Local participant [identity=%s] published video track, %s",
                    localParticipant.getIdentity(),
                    localVideoTrackPublication.getTrackSid()));
        }

        @Override
        public void onVideoTrackPublicationFailed(LocalParticipant localParticipant,
                                                  LocalVideoTrack localVideoTrack,
                                                  TwilioException twilioException) {
            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    VideoCallEvent.UNKNOWN_CLIENT_ERROR_OCCURRED
            );
            logTwilioException("Failed to publish video track", twilioException);
        }

        @Override
        public void onDataTrackPublished(LocalParticipant localParticipant,
                                         LocalDataTrackPublication localDataTrackPublication) {
            PMDUtils.logComment(
                    String.format("Local participant [identity=%s] published data track, %s",
                    localParticipant.getIdentity(),
                    localDataTrackPublication.getTrackSid()));
        }

        @Override
        public void onDataTrackPublicationFailed(LocalParticipant localParticipant,
                                                 LocalDataTrack localDataTrack,
                                                 TwilioException twilioException) {
            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    VideoCallEvent.UNKNOWN_CLIENT_ERROR_OCCURRED
            );
            logTwilioException("Failed to published data track", twilioException);
        }
    };

    /**
     * Each callback first checks isCurrentRoom, so late events from a room that has been replaced,
     * or cleared in onDisconnected, change nothing.
     */
    private final Room.Listener roomListener = new Room.Listener() {
        // Compares by identity with the room field set in connectToRoom.
        boolean isCurrentRoom(Room room) {
            return room == CallService.this.room;
        }

        @Override
        public void onConnected(Room room) {
            if (!isCurrentRoom(room)) return;

            // Captured here so later track starts and stops can publish to and unpublish from the
            // room.
            localParticipant = room.getLocalParticipant();

            if (localParticipant != null) {
                localParticipant.setListener(localParticipantListener);
            }

            // The caller is now alone in the room, so the state becomes CALLING and the ringtone
            // plays until onParticipantConnected stops it.
            if (isOutgoingCall()) {
                VideoCallEventAsyncTask.postVideoCallEvent(
                        getApplicationContext(),
                        getRoomName(),
                        VideoCallEvent.PARTICIPANT_CONNECTED_TO_ROOM
                );

                setState(CallState.CALLING);

                startRingtone();
            }
            else if (isIncomingCall()) {
                // An answered call whose room has no remote and no pending participants means the
                // caller is gone; the flag chooses the hung-up toast in onDisconnected.
                if (room.getRemoteParticipants().isEmpty()
                        && !hasPendingRemoteParticipants()) {
                    logConnectionError("Tried to join an incoming call room which appears to be empty");

                    callerCancelledCallPriorToAnswer = true;

                    // Sent before onNonUserDisconnect so its generic end event is the one dropped
                    // by the endCallEventSent guard.
                    sendEndCallEvent(VideoCallEvent.RECIPIENT_ANSWERS_REQUESTOR_NOT_PRESENT);

                    onNonUserDisconnect();

                    return;
                }
                else {
                    VideoCallEventAsyncTask.postVideoCallEvent(
                            getApplicationContext(),
                            getRoomName(),
                            VideoCallEvent.PARTICIPANT_CONNECTED_TO_ROOM
                    );

                    setState(CallState.CONNECTED);
                }
            }
            else {
                // Neither direction flag is set on currentCallIntent, so the call is ended instead
                // of being left in the room.
                logConnectionError("Connected to a call room but we don't know if the call was incoming or outgoing");

                onNonUserDisconnect();
                room.disconnect();

                return;
            }

            // Participants already in the room when it connects are added here; people who join
            // later arrive through onParticipantConnected.
            for (RemoteParticipant participant : room.getRemoteParticipants()) {
                addRemoteParticipant(participant, getApplicationContext());
            }

            // If our video enabled state was set at some point during initialization
            if (userVideoEnabledObservable.getLast() && !isVideoPaused) {
                startVideoTrackIfPermissioned(false);
            }
        }

        @Override
        public void onConnectFailure(Room room, TwilioException e) {
            if (!isCurrentRoom(room)) return;

            // A restored call whose room cannot be joined is treated as already over: a toast,
            // then teardown, with no error prompt and no failure events.
            if (isRestoredCall()) {
                Toast.makeText(
                        PMDUtils.getDisplayContext(getApplicationContext()),
                        "This meeting has already ended",
                        Toast.LENGTH_LONG
                ).show();
                onNonUserDisconnect();
                return;
            }

            // An incoming call whose connect failed with the room DISCONNECTED and error code
            // 53103 is reported as the caller being absent, with a separate message for the
            // patient role.
            if (isIncomingCall()
                    && room.getState().equals(Room.State.DISCONNECTED)
                    && e.getCode() == 53103) {
                sendEndCallEvent(VideoCallEvent.RECIPIENT_ANSWERS_REQUESTOR_NOT_PRESENT);

                if (RoleUtils.isPatient(getApplicationContext())) {
                    displayErrorPrompt(
                            R.string.video_failed_to_connect_title,
                            R.string.connected_no_one_present_patient
                    );
                }
                else {
                    displayErrorPrompt(
                            R.string.video_failed_to_connect_title,
                            R.string.connected_no_one_present
                    );
                }
            }
            else {
                displayErrorPrompt(
                        R.string.video_failed_to_connect_title,
                        R.string.video_failed_to_connect_message
                );

                VideoCallEventAsyncTask.postVideoCallEvent(
                        getApplicationContext(),
                        getRoomName(),
                        VideoCallEvent.CLIENT_FAILED_TO_CONNECT,
                        CallService.toString(e)
                );
            }

            // Posted for every non-restored failure, directly rather than through
            // sendEndCallEvent, so the endCallEventSent guard does not drop it.
            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    VideoCallEvent.CLIENT_CONNECTION_FAILURE
            );

            // Undoes the audio setup connectToRoom did: normal mode, released focus, the earlier
            // microphone mute and stopped SCO.
            configureAudio(false);
            logTwilioException("Unable to connect to room", e);

            stopRingtone();
            onNonUserDisconnect();
        }

        @Override
        public void onReconnecting(Room room, TwilioException twilioException) {
            if (!isCurrentRoom(room)) return;

            // setState keeps callStartTime when leaving RECONNECTING, so after a drop and recovery
            // the notification chronometer keeps counting from the first connect.
            setState(CallState.RECONNECTING);

            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    VideoCallEvent.PARTICIPANT_DETECTS_CALL_RECONNECTING,
                    CallService.toString(twilioException)
            );
        }

        @Override
        public void onReconnected(Room room) {
            if (!isCurrentRoom(room)) return;

            setState(CallState.CONNECTED);

            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    VideoCallEvent.PARTICIPANT_DETECTS_CALL_RECONNECTED
            );
        }

        @Override
        public void onDisconnected(Room room, TwilioException e) {
            if (!isCurrentRoom(room)) return;

            // Stays null unless the generic-disconnect branch below picks an event; the error-code
            // switch posts its detail directly, outside the one-shot guard.
            VideoCallEvent videoCallEvent = null;
            if (e != null) {
                switch (e.getCode()) {
                    case TwilioException.SIGNALING_CONNECTION_DISCONNECTED_EXCEPTION:
                        VideoCallEventAsyncTask.postVideoCallEvent(
                                getApplicationContext(),
                                getRoomName(),
                                VideoCallEvent.CLIENT_SIGNALING_CONNECTION_FAILURE,
                                CallService.toString(e)
                        );
                        break;
                    case TwilioException.MEDIA_CONNECTION_ERROR_EXCEPTION:
                        VideoCallEventAsyncTask.postVideoCallEvent(
                                getApplicationContext(),
                                getRoomName(),
                                VideoCallEvent.CLIENT_MEDIA_CONNECTION_FAILURE,
                                CallService.toString(e)
                        );
                        break;
                    default:
                        logTwilioExceptionToServer("RoomListener", "onDisconnected", e);
                        break;
                }
            }

            // A remote decline of an outgoing call and a remote hang-up of an incoming call only
            // toast; every other disconnect toasts and picks an end event from the user-disconnect
            // flags, which the guard drops if onUserDisconnect already sent one.
            if (callCanceledRemotely && isOutgoingCall()) {
                Toast.makeText(
                        PMDUtils.getDisplayContext(getApplicationContext()),
                        getRecipientName() + " declined your meeting.",
                        Toast.LENGTH_LONG
                ).show();
            }
            else if ((callCanceledRemotely && isIncomingCall()) || callerCancelledCallPriorToAnswer) {
                Toast.makeText(
                        PMDUtils.getDisplayContext(getApplicationContext()),
                        getFromName() + " hung up the meeting.",
                        Toast.LENGTH_LONG
                ).show();
            }
            else {
                Toast.makeText(
                        PMDUtils.getDisplayContext(getApplicationContext()),
                        "Disconnected from Medix meeting",
                        Toast.LENGTH_LONG
                ).show();

                if (userDisconnectDuringCall) {
                    videoCallEvent = VideoCallEvent.PARTICIPANT_ENDS_CALL;
                }
                else if (userDisconnectWhileWaitingForRecipient) {
                    videoCallEvent = VideoCallEvent.REQUESTOR_ABANDONS_CALL_BEFORE_CONNECT;
                }
                else {
                    videoCallEvent = VideoCallEvent.PARTICIPANT_DETECTS_CALL_DISCONNECTED;
                }

                sendEndCallEvent(videoCallEvent);
            }

            // Clearing room makes later callbacks for it fail isCurrentRoom, makes
            // getNumberConnectedParticipants return 0, and makes onNonUserDisconnect skip
            // room.disconnect.
            localParticipant = null;
            CallService.this.room = null;
            configureAudio(false);
            onNonUserDisconnect();
        }

        @Override
        public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
            if (!isCurrentRoom(room)) return;

            // The manager needs the room name, which outgoing calls learn from the server response
            // before connecting.
            addRemoteParticipant(remoteParticipant, getApplicationContext());

            // The first remote arrival stops the outgoing ringtone and moves the call to
            // CONNECTED.
            stopRingtone();
            setState(CallState.CONNECTED);
        }

        @Override
        public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
            if (!isCurrentRoom(room)) return;

            // The manager's data change then reaches the onCreate subscription, which ends the
            // call if nobody is left or pending.
            removeRemoteParticipant(remoteParticipant);
        }

        @Override
        public void onDominantSpeakerChanged(Room room, RemoteParticipant remoteParticipant) {
            if (!isCurrentRoom(room)) return;

            // Reported because connectToRoom enables dominant-speaker detection.
            getParticipantsManager().setDominantSpeaker(remoteParticipant);
        }

        @Override
        public void onRecordingStarted(Room room) {

        }

        @Override
        public void onRecordingStopped(Room room) {

        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy; a broadcast whose call id differs from
     * the current call's is ignored, and with no current call every cancellation is accepted.
     */
    private final BroadcastReceiver callCancellationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallCancellationIntentHelper helper = new CallCancellationIntentHelper(intent);

            if (!helper.isCallCancellationIntent())
                return;

            // Ignore all cancellation broadcasts for a call that isn't current
            if (currentCallIntent != null && currentCallIntent.getCallId() != helper.getCallId())
                return;

            // The flag picks the declined or hung-up toast when the room then reports
            // onDisconnected.
            callCanceledRemotely = true;

            onNonUserDisconnect();
        }
    };

    /**
     * Used below Android S; it mutes the microphone as automuted when a phone call goes off-hook
     * and unmutes it on other states only if this listener muted it.
     */
    @Deprecated
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        boolean receivedInitialState = false;

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);

            // The first callback after registering reports the current phone state rather than a
            // change, so it is skipped.
            if (!receivedInitialState) {
                receivedInitialState = true;
                return;
            }

            // If the microphone was already muted by the user when the phone call started, nothing
            // is toggled, isMicrophoneAutoMuted stays false, and the mute survives the end of the
            // phone call.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (observeMicrophoneEnabled().getLast()) {
                    toggleMicrophone(true);
                }
            }
            else if (observeMicrophoneEnabled().getLast() == false && isMicrophoneAutoMuted) {
                toggleMicrophone(true);
            }
        }
    };

    /**
     * Joins TelephonyCallback and its CallStateListener interface so one object can be passed to
     * registerTelephonyCallback on Android S and above.
     */
    @SuppressLint("NewApi")
    @RequiresApi(Build.VERSION_CODES.S)
    private abstract static class CallStateListener extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {

        public abstract void onCallStateChanged(int state);
    }

    /**
     * Null below Android S, where registerCallListener uses phoneStateListener instead; the logic
     * is the same as in that listener.
     */
    private final CallStateListener callStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new CallStateListener() {
        boolean receivedInitialState = false;

        @Override
        public void onCallStateChanged(int state) {

            if (!receivedInitialState) {
                receivedInitialState = true;
                return;
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (observeMicrophoneEnabled().getLast()) {
                    toggleMicrophone(true);
                }
            } else if (observeMicrophoneEnabled().getLast() == false && isMicrophoneAutoMuted) {
                toggleMicrophone(true);
            }
        }
    } : null;

    /**
     * Passed to each new CallParticipantsManager; remote video marks the call as having had video,
     * and toasts go through Threading.runOnUiThread so they can be shown from any thread.
     */
    private final CallParticipant.ParticipantDelegate participantDelegate = new CallParticipant.ParticipantDelegate() {
        @Override
        public void onVideoAdded(CallParticipant callParticipant, VideoTrack videoTrack) {
            callEverHadVideo = true;
        }

        @Override
        public void toast(String text, int duration) {
            Threading.runOnUiThread(() -> Toast.makeText(getApplicationContext(), text, duration).show());
        }

        @Override
        public void logTwilioException(String s, TwilioException twilioException) {
            CallService.logTwilioException(s, twilioException);
        }

        @Override
        public void logTwilioExceptionToServer(String s, String s1, TwilioException twilioException) {
            CallService.this.logTwilioExceptionToServer(s, s1, twilioException);
        }
    };

    /**
     * Patient contacts are called by patient id and all others by profile id.
     */
    public static IntentHelper newPlaceCallIntent(Context context, Contact contact) {
        if (contact.isPatient()) {
            return newPlacePatientCallIntent(context, contact.getPatientId(), contact.getName());
        }
        else {
            return newPlaceCallIntent(context, contact.getId(), contact.getName());
        }
    }

    /**
     * Only a single-participant conversation gets a recipient name, taken from the other contact
     * or else the participants' display names; otherwise it stays null and getRecipientName falls
     * back to "Recipient".
     */
    public static IntentHelper newPlaceCallIntent(Context context, Conversation conversation) {
        String recipientName = null;

        if (conversation.isSingleParticipant(context)) {
            Contact otherContact = conversation.getOtherSingleContact(context);

            if (otherContact != null) {
                recipientName = otherContact.getName();
            }
            else {
                recipientName = conversation.getConversationParticipantsDisplayFullNames().toString();
            }
        }

        IntentHelper intentHelper = new IntentHelper(context)
                .withConversationId(conversation.getId())
                .withRecipientName(recipientName);

        return intentHelper;
    }

    public static IntentHelper newPlaceCallIntent(Context context,
                                                  long contactProfileId,
                                                  String recipientName) {
        return new IntentHelper(context, recipientName)
                .withRecipientProfileId(contactProfileId);
    }

    public static IntentHelper newPlacePatientCallIntent(Context context,
                                                         long patientId,
                                                         String recipientName) {
        return new IntentHelper(context, recipientName)
                .withRecipientPatientId(patientId);
    }

    /**
     * The token, room and call id are known here, so tryStartCall joins the room directly without
     * asking the server first.
     */
    public static IntentHelper newJoinCallIntent(Context context,
                                                 String accessToken,
                                                 String roomName,
                                                 long callId,
                                                 String fromName) {
        return new IntentHelper(context, accessToken, roomName, callId, fromName);
    }


    /**
     * Carries no caller name and is marked restored, so a failed connect shows the ended toast and
     * the notification title falls back to the generic label.
     */
    public static IntentHelper newRestoreCallIntent(Context context,
                                                    String accessToken,
                                                    String roomName,
                                                    long callId) {
        return new IntentHelper(context, accessToken, roomName, callId, null)
                .asRestoredCall();
    }

    public static IntentHelper newIntentFromCallIntent(Context context,
                                                       CallIntentHelper<?> callIntentHelper) {
        return new IntentHelper(context, callIntentHelper);
    }

    /**
     * Used for the notification's end-call action; onStartCommand routes it to onUserDisconnect.
     */
    public static IntentHelper newEndCallIntent(Context context) {
        return new IntentHelper(context)
                .asEndCall();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the returned helper is the
     * connection through which the binder arrives.
     */
    public static ServiceConnectionHelper<CallService> bindService(Context context) {
        ServiceConnectionHelper<CallService> serviceConnection = new ServiceConnectionHelper<>();
        Intent intent = new Intent(context, CallService.class);
        context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        return serviceConnection;
    }

    public InitializedObservable<CallState> observeState() {
        return stateObservable;
    }

    protected CallState getCurrentState() {
        return stateObservable.getLast();
    }

    /**
     * Null before the first initCall emits a manager.
     */
    protected CallParticipantsManager getParticipantsManager() {
        return callParticipantsManagerObservable.getLast();
    }

    /**
     * False when no manager exists yet.
     */
    private boolean hasPendingRemoteParticipants() {
        CallParticipantsManager participantsManager = getParticipantsManager();

        return participantsManager != null
                && participantsManager.getHasPendingRemoteParticipants();
    }

    public InitializedObservable<String[]> observeAwaitingPermissions() {
        return awaitingPermissionsObservable;
    }

    public InitializedObservable<CallParticipantsManager> observeCallParticipantsChanged() {
        // Emits whenever the current participants manager reports a data change, and null while
        // there is no manager.
        return callParticipantsChangedObservable;
    }

    public InitializedObservable<Boolean> observeUserVideoEnabled() {
        return userVideoEnabledObservable;
    }

    public InitializedObservable<Boolean> observeMicrophoneEnabled() {
        return microphoneEnabledObservable;
    }

    public InitializedObservable<AudioDevice> observeSelectedAudioDevice() {
        return selectedAudioDeviceObservable;
    }

    public InitializedObservable<ErrorPrompt> observeDisplayErrorPrompt() {
        return displayErrorPromptObservable;
    }

    public InitializedObservable<Set<AudioDevice>> observeAvailableAudioDevices() {
        return availableAudioDevicesObservable;
    }

    public InitializedObservable<CameraSource> observeCameraSource() {
        return cameraSourceObservable;
    }

    public InitializedObservable<LocalAudioTrack> observeLocalAudioTrack() {
        return localAudioTrackObservable;
    }

    public InitializedObservable<LocalVideoTrack> observeLocalVideoTrack() {
        return localVideoTrackObservable;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    /**
     * Based on the video flag of the intent that started the call, not on whether video was turned
     * on later.
     */
    public boolean wasCurrentCallAVideoCall() {
        return currentCallIntent != null && currentCallIntent.isVideo();
    }

    public boolean callEverHadVideo() {
        return callEverHadVideo;
    }

    public boolean userEverHadVideo() {
        return userEverHadVideo;
    }

    /**
     * Counts remote participants only; 0 when there is no room.
     */
    public int getNumberConnectedParticipants() {
        if (room == null) {
            return 0;
        }

        return room.getRemoteParticipants().size();
    }

    public boolean getDisplayFirstParticipant() {
        return displayFirstParticipant;
    }

    boolean isIncomingCall() {
        return currentCallIntent != null && currentCallIntent.isIncoming();
    }

    boolean isOutgoingCall() {
        return currentCallIntent != null && currentCallIntent.isOutgoing();
    }

    boolean isRestoredCall() {
        return currentCallIntent != null && currentCallIntent.isRestoredCall();
    }

    /**
     * Empty until the room name is known; for outgoing calls it arrives in the server response, so
     * events posted earlier carry an empty room name.
     */
    String getRoomName() {
        return currentCallIntent != null && currentCallIntent.getRoomName() != null
                ? currentCallIntent.getRoomName() : "";
    }

    /**
     * Empty with no current call, and "Recipient" when the intent has no name.
     */
    String getRecipientName() {
        return currentCallIntent == null ? ""
                : (currentCallIntent.getRecipientName() == null ? "Recipient"
                : currentCallIntent.getRecipientName());
    }

    /**
     * Empty with no current call, and "Caller" when the intent has no name.
     */
    String getFromName() {
        return currentCallIntent == null ? ""
                : (currentCallIntent.getFromName() == null ? "Caller"
                : currentCallIntent.getFromName());
    }

    public String getMeetingShortLabel() {
        // The other party's name is used only when exactly one participant entry exists and the
        // call is not restored; for example, a three-person call gets the generic meeting label.
        if (callParticipantsManagerObservable != null
                && callParticipantsManagerObservable.getLast() != null
                && callParticipantsManagerObservable.getLast().getAllCallParticipantData() != null
                && callParticipantsManagerObservable.getLast().getAllCallParticipantData().size() == 1
                && !isRestoredCall()) {
            if (isIncomingCall()) {
                return getFromName();
            }
            else if (isOutgoingCall()) {
                return getRecipientName();
            }
        }

        return getString(R.string.Calling_Label_Meeting);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before the call-participant subscription further down, because
        // observeCallParticipantsChanged returns null until this has built it.
        initCallParticipantManagerEvents();

        audioManager = getSystemService(AudioManager.class);
        notificationManager = getSystemService(NotificationManager.class);

        // The end-call action delivers newEndCallIntent back to onStartCommand; FLAG_IMMUTABLE is
        // required for pending intents on recent Android versions.
        cancelCallIntent = PendingIntent.getService(this, 0,
                newEndCallIntent(this).getIntent(),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the notification reopens CallActivity; SINGLE_TOP reuses an instance already on
        // top, and NEW_TASK is needed because the service has no activity task of its own.
        notificationTapIntent = PendingIntent.getActivity(this, 0,
                CallActivity.newIntent(this)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .getIntent(),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PMDUtils.registerReceiver(this, callCancellationReceiver,
                CallCancellationIntentHelper.getIntentFilter());

        // Earpiece and speaker are always offered; Bluetooth joins the set only while a headset is
        // connected.
        availableAudioDevices = new HashSet<>();
        availableAudioDevices.add(AudioDevice.EARPIECE);
        availableAudioDevices.add(AudioDevice.SPEAKERPHONE);;
        availableAudioDevicesObservable.onNext(availableAudioDevices);

        // Track the most recently chosen audio device so that if we ever need to fall back, we
        // have history to rely on (notably if the current device goes unavailable or when we
        // need to disable sco due to call disconnection)
        onCreateSubscriptions.addSubscription(selectedAudioDeviceObservable.subscribe(audioDevice -> {
            // Example: history EARPIECE, SPEAKERPHONE, BLUETOOTH_HEADSET plus a new EARPIECE
            // selection grows to four entries, and removeFirst drops the oldest EARPIECE.
            if (audioDevice != null) {
                audioDeviceHistory.add(audioDevice);
                if (audioDeviceHistory.size() > AUDIO_DEVICE_HISTORY_COUNT) {
                    audioDeviceHistory.removeFirst();
                }
            }
        }));

        if (headsetStateHelper == null) {
            // The helper both tracks the headset connection and starts and stops Bluetooth SCO for
            // applyAudioDevice.
            headsetStateHelper = new BluetoothHeadsetStateHelper(this);
        } else {
            headsetStateHelper.refreshState();
        }

        headsetStateSubscription = headsetStateHelper.observeHeadsetConnected().subscribe(
                (headsetConnected) -> {
                    // A null state is reported through logErrorOnProdButCrashDebug and otherwise
                    // ignored, leaving the device set unchanged.
                    if (headsetConnected == null) {
                        PMDUtils.logErrorOnProdButCrashDebug(
                                new NullPointerException(), "Received unexpected null headset connection state");
                        return;
                    }

                    // A newly connected headset is selected at once; if audio is not yet enabled,
                    // only the selection is stored and configureAudio applies it later.
                    if (headsetConnected) {
                        availableAudioDevices.add(AudioDevice.BLUETOOTH_HEADSET);
                        setAudioDevice(AudioDevice.BLUETOOTH_HEADSET);
                    } else {
                        availableAudioDevices.remove(AudioDevice.BLUETOOTH_HEADSET);

                        // If this was the selected audio device, fall back to the next available device
                        if (selectedAudioDeviceObservable.getLast() == AudioDevice.BLUETOOTH_HEADSET) {
                            // Exclude bluetooth when determining the fallback, since it's disconnected now anyway
                            fallBackAudioDevice(true);
                        }
                    }

                    // The same set instance is emitted after every change, whether Bluetooth was
                    // added or removed.
                    availableAudioDevicesObservable.onNext(availableAudioDevices);
                }
        );

        // If our available room became empty as a result of participant data changing, disconnect
        observeCallParticipantsChanged().subscribe((participantsManager) -> {
            // Ends the call when a connected room has no remote participants and none pending, for
            // example after the last remote person leaves.
            if (room != null && room.getState().equals(Room.State.CONNECTED)
                        && getNumberConnectedParticipants() == 0
                        && participantsManager != null
                        && !participantsManager.getHasPendingRemoteParticipants()) {
                onNonUserDisconnect();
            }

            // Stays true only while there is no manager or it has no current participants; once
            // false it stays false until initCall sets it again.
            displayFirstParticipant = displayFirstParticipant
                    && (participantsManager == null
                            || participantsManager.getCurrentParticipants().size() <= 0);
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared on each start so connectToRoom and updateOngoingNotification work for the call
        // this intent begins.
        isDestroyed = false;

        IntentHelper intentHelper = new IntentHelper(intent);

        if (intentHelper.isOutgoing() || intentHelper.isIncoming()) {
            // A live call is torn down without entering DISCONNECTED, because that state would
            // release the wake locks and stopSelf just as the new call starts.
            if (getCurrentState().isAlive()) {
                // Don't set any call ended state, since we're about to duplicate state for a new call
                onNonUserDisconnect(false);
            }

            // Runs right away so the service is in the foreground before the slower permission and
            // network steps.
            startForeground(intentHelper);
            // Set before setState because setState rebuilds the notification, whose title comes
            // from currentCallIntent.
            currentCallIntent = intentHelper;
            setState(CallState.INITIALIZING);

            // May stop early to wait for permissions; onPermissionsChanged calls it again
            // afterwards.
            tryStartCall();
        } else if (intentHelper.isEndCall()) {
            onUserDisconnect();
        } else {
            PMDUtils.logError(new IllegalArgumentException("Unexpected intent received by CallService"),
                    "Unexpected intent received by CallService");
        }

        // The system does not recreate the service with a null intent after killing it, so a lost
        // call is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;

        // Posts only if no end event has been sent yet for the current call.
        sendEndCallEvent(VideoCallEvent.PARTICIPANT_DISCONNECTED_FROM_ROOM_REASON_UNKNOWN);

        PMDUtils.logComment("CallService being destroyed");

        super.onDestroy();

        // Wrapped because unregisterReceiver throws if the receiver is not registered.
        try {
            unregisterReceiver(callCancellationReceiver);
        } catch (Exception e) {
        }

        // Restores the audio mode and microphone mute even if the call never reached a normal
        // disconnect.
        configureAudio(false);

        if (headsetStateHelper != null) {
            headsetStateHelper.stopListening();
        }

        if (headsetStateSubscription != null) {
            headsetStateSubscription.unsubscribe();
            headsetStateSubscription = null;
        }
    }

    public void onPermissionsChanged() {
        // The UI calls this after a permission result; tryStartCall checks again and either starts
        // the call or publishes the still-missing permissions.
        tryStartCall();
    }

    /**
     * When a room exists, the event depends on whether anyone else is in it; it is sent here
     * because onNonUserDisconnect sends the generic end event before the room reports
     * onDisconnected. Without a room, the event depends on the call direction.
     */
    public void onUserDisconnect() {
        logger.debug("Starting user indicated disconnection");

        if (room != null) {
            if (!room.getRemoteParticipants().isEmpty()) {
                userDisconnectDuringCall = true;
                sendEndCallEvent(VideoCallEvent.PARTICIPANT_ENDS_CALL);
            }
            else {
                userDisconnectWhileWaitingForRecipient = true;
                sendEndCallEvent(VideoCallEvent.REQUESTOR_ABANDONS_CALL_BEFORE_CONNECT);
            }
        }
        else if (isIncomingCall()) {
            sendEndCallEvent(VideoCallEvent.RECIPIENT_DECLINED_CALL);
        }
        else if (isOutgoingCall()) {
            sendEndCallEvent(VideoCallEvent.REQUESTOR_ABANDONS_CALL_BEFORE_CONNECT);
        }
        else {
            sendEndCallEvent(VideoCallEvent.PARTICIPANT_DISCONNECTED_FROM_ROOM_REASON_UNKNOWN);

            // The message tells apart a missing intent from an intent with neither an incoming nor
            // an outgoing direction.
            String alertMessage = currentCallIntent == null
                    ? "Attempting to disconnect a call we don't have state for. CurrentIntent is null"
                    : "Attempting to disconnect a call we don't have state for.";

            PMDUtils.logWarning(
                    new IllegalStateException(alertMessage),
                    alertMessage
            );
        }

        // The shared teardown follows; its generic end event is dropped because one was already
        // sent above.
        onNonUserDisconnect();
    }

    public void onNonUserDisconnect() {
        onNonUserDisconnect(true);
    }

    /**
     * Can run more than once per call, for example from onUserDisconnect and again when the room
     * reports onDisconnected; the end-event guard keeps only the first event.
     */
    private void onNonUserDisconnect(boolean setCallEndedState) {
        logger.debug("Starting disconnection");

        // The ongoing call manager learns of the end before the room and tracks are released.
        Singletons.getOngoingCallManager().onCallDisconnected();

        stopRingtone();

        sendEndCallEvent(VideoCallEvent.PARTICIPANT_DISCONNECTED_FROM_ROOM_REASON_UNKNOWN);

        // Skipped when the room is already gone or disconnected; otherwise the room later reports
        // onDisconnected, which runs this teardown again.
        if (room != null && room.getState() != Room.State.DISCONNECTED) {
            room.disconnect();
        }

        // false posts no PARTICIPANT_REMOVES_VIDEO event and leaves userVideoEnabled as it was.
        stopVideoTrack(false);
        stopAudioTrack();

        logger.debug("Stopping foreground");
        // true also removes the ongoing-call notification.
        stopForeground(true);

        unregisterCallListener();

        CallParticipantsManager participantsManager = getParticipantsManager();

        if (participantsManager != null) {
            participantsManager.shutdown();
        }

        // -1 marks that no call is running.
        callStartTime = -1;

        // Only the replace-call path in onStartCommand passes false, so the service is not stopped
        // under the new call.
        if (setCallEndedState) {
            setState(CallState.DISCONNECTED);
        }
    }

    /**
     * The first event of a call wins: a user hang-up with others present sends
     * PARTICIPANT_ENDS_CALL, and the later generic events from onNonUserDisconnect and onDestroy
     * are dropped.
     */
    public void sendEndCallEvent(VideoCallEvent vid) {
        // sendEndCallEvent() gets called multiple times from several points of failure, so this is to make sure we avoid duplicates
        if (!endCallEventSent) {
            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    vid
            );

            endCallEventSent = true;
        }
    }

    /**
     * Releases the camera track but leaves userVideoEnabled true, so resumeVideo can restart the
     * camera.
     */
    public void pauseVideo() {
        isVideoPaused = true;

        stopVideoTrack(false);
    }

    public void resumeVideo() {
        isVideoPaused = false;

        // Restarts only if the user still wants video; false avoids the user video event and the
        // speaker switch.
        if (observeUserVideoEnabled().getLast()) {
            startVideoTrack(false);
        }
    }

    /**
     * User-initiated: the track is released, userVideoEnabled becomes false if a track existed,
     * and PARTICIPANT_REMOVES_VIDEO is posted.
     */
    public void muteVideo() {
        stopVideoTrack(true);
        updateOngoingNotification();
    }

    public void unmuteVideo() {
        // Only a live call can take a new camera track; startVideoTrack(true) also posts the video
        // event and may switch the earpiece to speaker.
        if (getCurrentState().isAlive()) {
            startVideoTrack(true);
            updateOngoingNotification();
        } else {
            logger.warning("Tried to unmute video in a dead call state");
        }
    }

    public void switchCamera() {
        // Does nothing until a video track has created a capturer.
        if (cameraCapturerCompat != null) {
            cameraCapturerCompat.switchCamera();
        }
    }

    public void toggleMicrophone() {
        toggleMicrophone(false);
    }

    /**
     * automuted records who muted: a phone call going off-hook passes true, and on its end the
     * listener unmutes only when this flag is still set; any unmute clears it.
     */
    private void toggleMicrophone(boolean automuted) {
        LocalAudioTrack localAudioTrack = localAudioTrackObservable.getLast();

        // An enabled track is only disabled, not released, so unmuting later reuses it.
        if (localAudioTrack != null && localAudioTrack.isEnabled()) {
            isMicrophoneAutoMuted = automuted;
            localAudioTrack.enable(false);
            microphoneEnabledObservable.onNext(false);
        }
        else if (getCurrentState().isAlive()) {
            // Creates the track if needed, publishes it when connected and emits microphone
            // enabled.
            startAudioTrack();
            isMicrophoneAutoMuted = false;
        }
        else {
            logger.warning("Tried to unmute audio in a dead call state");
        }

        // When CONNECTED, the notification text switches between the ongoing and muted status.
        updateOngoingNotification();
    }

    public void setAudioDevice(AudioDevice device) {
        // Bluetooth is never applied unless a headset is connected; the fallback picks a device
        // from history instead. Any other device is emitted as the selection before the hardware
        // route changes, so a fallback made while applying it replaces that selection.
        boolean btConnected = headsetStateHelper.isConnected();

        // If bluetooth was selected but the headset isn't connected, fall back to another device
        if (AudioDevice.BLUETOOTH_HEADSET == device && !btConnected) {
            // fallBackAudioDevice(true) never picks Bluetooth, so the recursion through
            // setAudioDevice ends.
            fallBackAudioDevice(true);
        }
        else {
            selectedAudioDeviceObservable.onNext(device);
            applyAudioDevice(device);
        }

        // Runs after both the direct path and any fallback, so the proximity lock always matches
        // the final selection.
        refreshScreenLocks();
    }

    public void onErrorDisplayed() {
        // Null tells observers no prompt is pending; displayErrorPrompt compares new prompts
        // against the last value.
        displayErrorPromptObservable.onNext(null);
    }

    private void setState(CallState newState) {
        // Example: CONNECTED at time T, then RECONNECTING, then CONNECTED again keeps T; a move
        // from CALLING to CONNECTED stamps the current time.
        if (newState == CallState.CONNECTED
                && stateObservable.getLast() != CallState.RECONNECTING) {
            callStartTime = System.currentTimeMillis();
        }

        // Emitted before the notification update because updateOngoingNotification reads the state
        // back through getCurrentState.
        stateObservable.onNext(newState);
        updateOngoingNotification();

        // updateOngoingNotification posts nothing for DISCONNECTED, and the foreground
        // notification was already removed during teardown.
        if (newState == CallState.DISCONNECTED) {
            // revert sensor locks set during call service lifecycle
            clearLocks();

            stopSelf();

            // Release the headset state subscription if it's still active
            if (headsetStateSubscription != null) {
                headsetStateSubscription.unsubscribe();
                headsetStateSubscription = null;
            }
        }
    }

    private void tryStartCall() {
        // Returns at once when there is no call or one is already running, so a repeated
        // onPermissionsChanged does nothing.
        if (currentCallIntent == null || getCurrentState().isAlive())
            return;

        boolean isVideoCall = currentCallIntent.isVideo();

        // Without permissions no tracks are made and the state stays INITIALIZING, so a later
        // onPermissionsChanged can resume from here.
        if (!initLocalTracks(isVideoCall)) {
            logger.info("Tried to start call, but local track initialization failed (likely due to permissions). Dropping.");
            stopForeground(true);
            return;
        }

        logger.debug("Starting up call");

        // Clears any earlier permission request and error prompt before the call proceeds.
        awaitingPermissionsObservable.onNext(null);
        displayErrorPromptObservable.onNext(null);

        // Wake locks come first so the proximity lock exists when initCall selects the default
        // audio device and refreshScreenLocks runs.
        initWakeLocks();
        initCall(isVideoCall);
        registerCallListener();
        // startForeground runs again because the permission path above may have stopped it.
        headsetStateHelper.startListening();
        startForeground(currentCallIntent);

        final IntentHelper intent = currentCallIntent;

        if (currentCallIntent.isOutgoing()) {
            // The state is CALLING while the server request is in flight, which the response
            // handler checks.
            setState(CallState.CALLING);

            // Runs on the thread pool; onPostExecute runs on the main thread when the server
            // replies.
            new InitiateCallAsyncTask(
                    getApplicationContext(),
                    currentCallIntent.getRecipientProfileId(),
                    currentCallIntent.getRecipientPatientId(),
                    currentCallIntent.getConversationId(),
                    currentCallIntent.isVideo()) {
                @Override
                protected void onPostExecute(InitiateVideoChatResponse response) {
                    // A newer start intent has replaced this call, so its response is ignored.
                    if (currentCallIntent != intent) {
                        // This call has since been replaced
                        return;
                    }

                    // For example, if the user hangs up during the request the state is
                    // DISCONNECTED and the room is never joined.
                    if (getCurrentState() != CallState.CALLING) {
                        // The CallService has already been canceled during this request
                        return;
                    }

                    if (response.success()) {
                        long callId = response.getCallId();
                        Map<String, AddCallParticipantsResponse> addParticipantResponses =
                                response.getParticipantAddedResponses();

                        // For outgoing calls the room name and call id are only known from this
                        // response. Until it is set, getRoomName returns "", so events posted
                        // earlier carry an empty room name; the call id lets cancellations match.
                        currentCallIntent.withRoomName(response.getRoomName());
                        currentCallIntent.withCallId(callId);

                        CallParticipantsManager participantsManager = getParticipantsManager();

                        // The manager needs the call id before participants arrive in the room.
                        participantsManager.init(callId, currentCallIntent.isVideo());

                        currentCallIntent.withRecipientName(
                                StringUtils.trim(currentCallIntent.getRecipientName())
                        );

                        // Forwarding the add-participant results lets connectToRoom show errors
                        // for invitees who could not be added.
                        connectToRoom(response.getAccessToken(), currentCallIntent.getRoomName(),
                                callId, addParticipantResponses);
                    }
                    else {
                        // Shows the server's error text and ends the call without the
                        // user-disconnect flags.
                        Toast.makeText(
                                PMDUtils.getDisplayContext(getApplicationContext()),
                                response.getErrorMessage(),
                                Toast.LENGTH_LONG
                        ).show();

                        onNonUserDisconnect();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            // Incoming and restored calls carry token, room and call id in the intent, so they
            // connect immediately.
            setState(CallState.CONNECTING);

            CallParticipantsManager participantsManager = getParticipantsManager();

            participantsManager.init(currentCallIntent.getCallId(), currentCallIntent.isVideo());

            connectToRoom(currentCallIntent.getAccessToken(), currentCallIntent.getRoomName(),
                    currentCallIntent.getCallId());
        }
    }

    private void startForeground(IntentHelper intentHelper) {
        logger.debug("startForeground()");
        // No call state is set yet when this runs, so the first notification guesses it from the
        // direction: CALLING for outgoing, CONNECTING otherwise.
        CallState initialState = intentHelper.isOutgoing() ? CallState.CALLING : CallState.CONNECTING;

        PMDUtils.startForeground(
                this,
                ONGOING_CALL_NOTIFICATION_ID,
                getOngoingCallNotification(initialState, intentHelper.isVideo()),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        );
    }

    /**
     * Initializes per-call state, the default audio device and the participants manager.
     */
    private void initCall(boolean enableVideo) {
        // Per-call order: reset the end-event guard, reset flags, clear history so the default
        // device becomes its first entry, then emit a fresh manager, which switches
        // callParticipantsChangedObservable to its data stream.
        endCallEventSent = false;

        initCallFlags(enableVideo);

        audioDeviceHistory.clear();

        // Before connecting audio is not enabled, so this only records the device;
        // configureAudio(true) applies it.
        setAudioDevice(getDefaultAudioDevice(enableVideo));

        displayFirstParticipant = true;

        callParticipantsManagerObservable.onNext(
                new CallParticipantsManager(this, participantDelegate));
    }

    private void initCallFlags(boolean enableVideo) {
        // A call started as video counts as having had video from the start.
        callEverHadVideo = enableVideo;
        // User requested video when call was initiated
        userEverHadVideo = enableVideo;
        userVideoEnabledObservable.onNext(enableVideo);
        // initLocalTracks has already enabled the audio track before this runs.
        microphoneEnabledObservable.onNext(true);
        userDisconnectDuringCall = false;
        userDisconnectWhileWaitingForRecipient = false;
        callCanceledRemotely = false;
        callerCancelledCallPriorToAnswer = false;
        isMicrophoneAutoMuted = false;
    }

    private void initWakeLocks() {
        PowerManager powerManager = getSystemService(PowerManager.class);

        if (cpuLock == null) {
            // Created once per service instance, acquired without a timeout, and released in
            // clearLocks.
            cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "Medix:Call:CPU");
        }

        if (!cpuLock.isHeld()) {
            cpuLock.acquire();
        }

        if (screenProximityLock == null) {
            // Only created here; refreshScreenLocks acquires it when the earpiece is selected.
            screenProximityLock = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Medix:Call:ScreenProximity"
            );
        }
    }

    private void clearLocks() {
        // Releases only locks that are held.
        if (cpuLock != null && cpuLock.isHeld()) {
            cpuLock.release();
        }

        if (screenProximityLock != null && screenProximityLock.isHeld()) {
            screenProximityLock.release();
        }
    }

    private void refreshScreenLocks() {
        if (screenProximityLock == null) {
            return;
        }

        AudioDevice audioDevice = selectedAudioDeviceObservable.getLast();

        // Example: earpiece selected, so the lock is held and the screen turns off near the ear;
        // choosing speaker or Bluetooth releases it.
        if (audioDevice == AudioDevice.EARPIECE) {
            if (!screenProximityLock.isHeld()) {
                screenProximityLock.acquire();
            }
        } else {
            if (screenProximityLock.isHeld()) {
                screenProximityLock.release();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void registerCallListener() {
        TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);

        if (telephonyManager != null) {
            // On Android S and above the callback needs READ_PHONE_STATE and runs on the main
            // executor; without the permission no phone-state listener is registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED) {

                    telephonyManager.registerTelephonyCallback(
                            this.getMainExecutor(), callStateListener
                    );

                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void unregisterCallListener() {
        TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);

        if (telephonyManager != null) {
            // Mirrors registration: the same permission check and the same listener object as
            // registerCallListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED) {

                    telephonyManager.unregisterTelephonyCallback(callStateListener);

                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    private boolean initLocalTracks(boolean enableVideo) {
        // A video call needs both camera and microphone, an audio call only the microphone; when
        // one is missing the request is published and no track is created.
        if (enableVideo) {
            if (hasVideoPermission() && hasMicrophonePermission()) {
                // Created before connecting; localParticipant is null, so it is not published
                // until onConnected.
                startVideoTrack(false);
                startAudioTrack();
            }
            else {
                awaitingPermissionsObservable.onNext(
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                );

                return false;
            }
        }
        else {
            if (hasMicrophonePermission()) {
                startAudioTrack();
            }
            else {
                awaitingPermissionsObservable.onNext(
                        new String[]{Manifest.permission.RECORD_AUDIO}
                );

                return false;
            }
        }

        return true;
    }

    private void connectToRoom(String accessToken, String roomName, long callId) {
        // Incoming and restored calls have no add-participant results to report.
        connectToRoom(accessToken, roomName, callId, new HashMap<>());
    }

    private void connectToRoom(String accessToken,
                               String roomName,
                               long callId,
                               Map<String,AddCallParticipantsResponse> addCallParticipantsResponses) {
        // A delayed server response can arrive after onDestroy; the connect is logged and skipped.
        if (isDestroyed) {
            Singletons.getCrashReportingManager().logHandledException(
                    new IllegalStateException("Tried to connect to a room but our service is destroyed"),
                    "medixsoft",
                    "Tried to connect to a room but our service is destroyed"
            );

            return;
        }

        logger.debug("Connecting to room: " + roomName);

        Singletons.getOngoingCallManager().onCallJoined(accessToken, roomName, callId);

        // Audio mode and the selected device are set up before the room starts sending audio.
        configureAudio(true);

        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken)
                .roomName(roomName)
                .enableDominantSpeaker(true);

        if (!CollectionUtils.isNullOrEmpty(addCallParticipantsResponses)) {
            onParticipantsAddedDataReceived(
                    addCallParticipantsResponses.values()
                            .toArray(new AddCallParticipantsResponse[addCallParticipantsResponses.size()]));
        }

        // Only audio goes in ConnectOptions; video is published from onConnected.
        if (localAudioTrackObservable.getLast() != null) {
            connectOptionsBuilder.audioTracks(Collections.singletonList(localAudioTrackObservable.getLast()));
        }

        connectOptionsBuilder.preferVideoCodecs(Collections.singletonList(getPreferredVideoEncoding()));

        // connect returns the Room at once and reports the outcome through roomListener; this
        // field is what isCurrentRoom compares against.
        room = Video.connect(this, connectOptionsBuilder.build(), roomListener);

        Log.d(TAG, "Connected to room name: " + roomName);
    }

    /**
     * Picks H264 only when both the hardware encoder factory and the HardwareVideoDecoderFactory
     * list an h264 codec, compared without case; otherwise VP8.
     */
    private VideoCodec getPreferredVideoEncoding() {
        HardwareVideoEncoderFactory hardwareEncoderFactory = new HardwareVideoEncoderFactory(
                null, true, true);
        HardwareVideoDecoderFactory softwareDecoderFactory = new HardwareVideoDecoderFactory(null);
        boolean hasH264HardwareEncoding = false;
        boolean hasH264SoftwareDecoding = false;

        VideoCodecInfo[] encoderCodecInfo = hardwareEncoderFactory.getSupportedCodecs();

        for (VideoCodecInfo codecInfo : encoderCodecInfo) {
            if (codecInfo.name.equalsIgnoreCase("h264")) {
                hasH264HardwareEncoding = true;
                break;
            }
        }

        VideoCodecInfo[] decoderCodecInfo = softwareDecoderFactory.getSupportedCodecs();

        for (VideoCodecInfo codecInfo : decoderCodecInfo) {
            if (codecInfo.name.equalsIgnoreCase("h264")) {
                hasH264SoftwareDecoding = true;
                break;
            }
        }

        VideoCodec videoCodec = hasH264HardwareEncoding && hasH264SoftwareDecoding
                ? new H264Codec()
                : new Vp8Codec();

        return videoCodec;
    }


    private void initCallParticipantManagerEvents() {
        // Each new manager replaces the stream of the previous one; a null manager yields one null
        // emission so subscribers see that no call is active.
        callParticipantsChangedObservable = callParticipantsManagerObservable
                .flatMap((participantsManager) -> {
                    if (participantsManager == null) {
                        return Observable.just((CallParticipantsManager) null);
                    }

                    return participantsManager.observeDataChanges();
                })
                .initialized();
    }

    private boolean hasHwEncoderSizingBug() {
        // Lower-cases the model name and checks it against three listed substrings; an empty model
        // name never matches.
        String deviceModel = android.os.Build.MODEL;

        if (!StringUtils.isEmpty(deviceModel)) {
            deviceModel = deviceModel.toLowerCase();

            if (deviceModel.contains("pixel 3")
                    || deviceModel.contains("pixel 4")
                    || deviceModel.contains("pixel 5")) {
                return true;
            }
        }

        return false;
    }

    private void fixHwEncoderSizingBug(LocalVideoTrack localVideoTrack) {
        // Installs a processor that resizes each adapted frame before it goes on to the track's
        // sink.
        localVideoTrack.getVideoSource().setVideoProcessor(new VideoProcessor() {
            VideoSink videoSink;

            @Override
            public void setSink(VideoSink videoSink) {
                this.videoSink = videoSink;
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                // Frames passed directly here go to the sink unchanged; the resized frames below
                // come back through this path.
                videoSink.onFrame(videoFrame);
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame, FrameAdaptationParameters frameAdaptationParameters) {
                // Null parameters or a frame marked for dropping produce no output at all.
                if (frameAdaptationParameters == null || frameAdaptationParameters.drop) {
                    return;
                }

                int scaleWidth = frameAdaptationParameters.scaleWidth;
                int scaleHeight = frameAdaptationParameters.scaleHeight;

                // H264 doesn't gel correctly with all image sizes. Normalize to multiples of 16
                if (videoFrame.getRotation() == 270 || videoFrame.getRotation() == 90) {
                    int normalizedHeight = scaleHeight / 16;

                    // Below 16 the division gives 0, so the dimension is raised to 16; for example
                    // a scaleWidth of 10 becomes 16.
                    if (normalizedHeight <= 0) {
                        logger.warning("Local video height scale bottomed out");
                        normalizedHeight = 1;
                    }

                    scaleHeight = normalizedHeight * 16;
                } else {
                    int normalizedWidth = scaleWidth / 16;

                    if (normalizedWidth <= 0) {
                        logger.warning("Local video width scale bottomed out");
                        normalizedWidth = 1;
                    }

                    scaleWidth = normalizedWidth * 16;
                }

                // Crop comes from the adaptation parameters, and the scale uses the rounded size.
                VideoFrame.Buffer newBuffer =
                        videoFrame.getBuffer()
                                .cropAndScale(
                                        frameAdaptationParameters.cropX,
                                        frameAdaptationParameters.cropY,
                                        frameAdaptationParameters.cropWidth,
                                        frameAdaptationParameters.cropHeight,
                                        scaleWidth,
                                        scaleHeight);

                // The resized frame goes to the sink through the single-argument overload. The
                // new frame is released afterwards; the original frame stays owned by the caller.
                VideoFrame scaledFrame = new VideoFrame(
                        newBuffer,
                        videoFrame.getRotation(),
                        frameAdaptationParameters.timestampNs);
                onFrameCaptured(scaledFrame);

                scaledFrame.release();
            }

            @Override
            public void onCapturerStarted(boolean success) { }

            @Override
            public void onCapturerStopped() { }
        });
    }

    private AudioDevice getDefaultAudioDevice(boolean videoCall) {
        return getDefaultAudioDevice(videoCall, false);
    }

    private AudioDevice getDefaultAudioDevice(boolean videoCall, boolean excludeBluetooth) {
        // Prefer bluetooth devices over anything
        if (!excludeBluetooth && headsetStateHelper.isConnected()) {
            return AudioDevice.BLUETOOTH_HEADSET;
        }

        // For now, just base it on whether or not it's a video call or not
        return videoCall ? AudioDevice.SPEAKERPHONE : AudioDevice.EARPIECE;
    }

    // This method should be used to choose the next audio device when there currently isn't a valid
    // swap option. Uses the most recent audio device in stack.
    private void fallBackAudioDevice(boolean excludeBluetooth) {
        // Popping returns the newest entry first; with history EARPIECE, SPEAKERPHONE,
        // BLUETOOTH_HEADSET and Bluetooth excluded, Bluetooth is skipped and SPEAKERPHONE is
        // chosen.
        Stack stack = new Stack<AudioDevice>();
        stack.addAll(audioDeviceHistory);

        while (!stack.isEmpty()) {
            AudioDevice device = (AudioDevice) stack.pop();

            // If we don't allow bluetooth, skip history item
            if (device == AudioDevice.BLUETOOTH_HEADSET && (excludeBluetooth || !headsetStateHelper.isConnected())) {
                continue;
            }

            // Selecting the device appends it to the history again, dropping the oldest entry if
            // the cap is exceeded.
            setAudioDevice(device);

            return;
        }

        // We somehow didn't have any history and can't determine what to set based on that,
        // so lets base it on if we're in a video call with the concern of bluetooth in mind.
        setAudioDevice(getDefaultAudioDevice(observeUserVideoEnabled().getLast(), excludeBluetooth));
    }

    /**
     * Enabled when connecting and disabled on connect failure, disconnect and destroy; disabling
     * can repeat, and if it runs before any enable the microphone is set unmuted.
     */
    private void configureAudio(boolean enable) {
        if (enable) {
            requestAudioFocus();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // Always disable microphone mute during a WebRTC call.
            previousMicrophoneMute = audioManager.isMicrophoneMute();
            audioManager.setMicrophoneMute(false);
            // Set before applying the device, because applyAudioDevice does nothing while this is
            // false.
            audioEnabled = true;

            applyAudioDevice(selectedAudioDeviceObservable.getLast());
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.abandonAudioFocus(null);
            audioManager.setMicrophoneMute(previousMicrophoneMute);

            headsetStateHelper.stopSco();

            audioEnabled = false;
        }
    }

    private void applyAudioDevice(AudioDevice device) {
        // Before audio is enabled, device choices are only recorded; configureAudio(true) applies
        // the latest one.
        if (!audioEnabled) {
            return;
        }

        switch (device) {
            case EARPIECE:
                headsetStateHelper.stopSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);

                break;
            case SPEAKERPHONE:
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(true);

                break;
            case BLUETOOTH_HEADSET:
                // The same delegate serves both SCO attempts below, so hasConnected records a
                // connection from either; a finished, unconnected SCO falls back only if Bluetooth
                // is still the selection, and logs a failure only when no connection ever
                // happened.
                Delegate<BluetoothHeadsetStateHelper.ScoState> scoStateDelegate = new Delegate<BluetoothHeadsetStateHelper.ScoState>() {
                    boolean hasConnected = false;

                    @Override
                    public void execute(BluetoothHeadsetStateHelper.ScoState args) {
                        if (args.isFinished()) {
                            if (!headsetStateHelper.isScoConnected()) {
                                // If our sco failed to start and our intended device was the BLUETOOTH_HEADSET,
                                // then fall back to something else
                                if (selectedAudioDeviceObservable.getLast() == AudioDevice.BLUETOOTH_HEADSET) {
                                    fallBackAudioDevice(true);

                                    if (!hasConnected) {
                                        Singletons.getCrashReportingManager().logHandledException(
                                                new Exception("Failed to start Bluetooth SCO in CallService"),
                                                "medixsoft",
                                                "Failed to start Bluetooth SCO in CallService"
                                        );
                                    }
                                }
                            }
                            else {
                                hasConnected = true;
                            }
                        }
                    }
                };

                // One retry after stopping SCO; if that also fails the device falls back and SCO
                // routing is not turned on.
                if (!headsetStateHelper.startSco(scoStateDelegate)) {
                    // Try to start sco again
                    headsetStateHelper.stopSco();
                    if (!headsetStateHelper.startSco(scoStateDelegate)) {
                        fallBackAudioDevice(true);
                        return;
                    }
                }

                audioManager.setBluetoothScoOn(true);

                break;
        }
    }

    private void requestAudioFocus() {
        // On O and above a focus request with voice-communication attributes is made, which
        // accepts delayed gain; older versions request transient focus on the voice-call stream,
        // and the result is not checked in either case.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(
                            i -> {
                            })
                    .build();

            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void startRingtone() {
        ringtoneHelper.startRingtone();
    }

    private void stopRingtone() {
        ringtoneHelper.stopRingtone();
    }

    /**
     * Plays the outgoing ringtone only after any pending Bluetooth SCO setup finishes; stateLock
     * guards mediaPlayer and the pending start between the prepare callback and stopRingtone.
     */
    private class RingtoneHelper {
        private final Object stateLock = new Object();

        private MediaPlayer mediaPlayer;
        private CancelableDelegate<Boolean> awaitingBluetoothDelegate;

        private final MediaPlayer.OnPreparedListener mediaPlayerPreparedListener =
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (mp == null) return;

                        synchronized (stateLock) {
                            // Start happens through a cancelable delegate, so a stop that arrives
                            // while SCO is still starting prevents the ringtone from beginning
                            // later.
                            awaitingBluetoothDelegate = new CancelableDelegate<Boolean>() {
                                @Override
                                protected void doExecute(Boolean aBoolean) {
                                    mp.start();
                                }
                            };

                            headsetStateHelper.notifyWhenScoFinished(awaitingBluetoothDelegate);
                        }
                    }
                };

        void startRingtone() {
            synchronized (stateLock) {
                try {
                    // A failure to create or prepare the player is logged and the call goes on
                    // without a ringtone.
                    mediaPlayer = PMDUtils.getMediaPlayerRingtone(
                            CallService.this,
                            false,
                            mediaPlayerPreparedListener
                    );
                } catch (IOException | IllegalStateException |
                         IllegalArgumentException | SecurityException e) {
                    PMDUtils.logError(e, "Outgoing ringtone error");
                }
            }
        }

        void stopRingtone() {
            synchronized (stateLock) {
                // Cancels a start still waiting for SCO before stopping any player that is already
                // playing.
                if (awaitingBluetoothDelegate != null) {
                    awaitingBluetoothDelegate.cancel();
                }

                try {
                    // Stops and releases only a playing player; repeated calls during teardown
                    // find it null and do nothing.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.setLooping(false);
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                } catch (IllegalStateException e) {
                    PMDUtils.logError(e, "Outgoing ringtone error");
                }
            }
        }
    }

    private void addRemoteParticipant(RemoteParticipant remoteParticipant, Context context) {
        CallParticipantsManager participantsManager = getParticipantsManager();

        // initCall creates the manager before any room exists, so it is there when participants
        // are added.
        participantsManager.addParticipant(remoteParticipant, context, getRoomName());
    }

    private void removeRemoteParticipant(RemoteParticipant remoteParticipant) {
        CallParticipantsManager participantsManager = getParticipantsManager();

        participantsManager.removeParticipant(remoteParticipant);
    }

    private void createAudioTrack() {
        // The new track starts enabled, and its value is what startAudioTrack then publishes.
        localAudioTrackObservable.onNext(LocalAudioTrack.create(this, true, LOCAL_AUDIO_TRACK_NAME));
    }

    private void startAudioTrack() {
        // Reuses an existing track; stopAudioTrack's null emission makes the next start create a
        // new one.
        if (localAudioTrackObservable.getLast() == null) {
            createAudioTrack();
        }

        if (localParticipant != null) {
            localParticipant.publishTrack(localAudioTrackObservable.getLast());
        }

        // Enabling here also undoes a mute made by toggleMicrophone.
        localAudioTrackObservable.getLast().enable(true);
        microphoneEnabledObservable.onNext(true);
    }

    private void stopAudioTrack() {
        LocalAudioTrack localAudioTrack = localAudioTrackObservable.getLast();
        if (localAudioTrack != null) {
            if (localParticipant != null) {
                localParticipant.unpublishTrack(localAudioTrack);
            }

            // Unpublished first, then released, so the room stops receiving it before the track is
            // freed.
            localAudioTrack.release();
        }

        localAudioTrackObservable.onNext(null);
    }

    private void createVideoTrack() throws CameraCapturerCompat.NoCameraFoundException {
        if (capturerCameraChangeSubscription != null) {
            capturerCameraChangeSubscription.unsubscribe();
        }

        CameraSource cameraSource = cameraSourceObservable.getLast();
        // Falls back to the front camera when no camera source has been reported yet.
        cameraSource = cameraSource != null ? cameraSource : CameraSource.FRONT;

        Context applicationContext = getApplicationContext();

        // On Android R+ use a window context bound to the default display
        Display defaultDisplay = applicationContext
                .getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);

        // On Android R and above the capturer gets a window context on the default display; older
        // versions use the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            applicationContext =
                    applicationContext
                            .createDisplayContext(defaultDisplay)
                            .createWindowContext(
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        } else {
            applicationContext = getApplicationContext();
        }

        cameraCapturerCompat = new CameraCapturerCompat(applicationContext, cameraSource);

        // Keeps cameraSourceObservable in step with camera switches, so the next track reopens the
        // same camera.
        capturerCameraChangeSubscription = cameraCapturerCompat
                .observeCameraSourceChanged().subscribe(cameraSourceObservable);

        LocalVideoTrack videoTrack = LocalVideoTrack.create(
                applicationContext,
                true,
                cameraCapturerCompat.getVideoCapturer(),
                LOCAL_VIDEO_TRACK_NAME
        );

        // Resizing frames to multiples of 16 is applied only on the matched device models.
        if (hasHwEncoderSizingBug()) {
            fixHwEncoderSizingBug(videoTrack);
        }

        localVideoTrackObservable.onNext(videoTrack);
    }

    private void startVideoTrack(boolean user) {
        // Only the camera permission is checked here, although both camera and microphone are
        // requested.
        if (!hasVideoPermission()) {
            awaitingPermissionsObservable.onNext(
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
            );

            return;
        }

        if (localVideoTrackObservable.getLast() == null) {
            try {
                createVideoTrack();
            } catch (CameraCapturerCompat.NoCameraFoundException e) {
                // With no camera, an error prompt is shown and video stays off.
                displayErrorPrompt(R.string.Calling_NoCameraFound_Title, R.string.Calling_NoCameraFound_Message);

                return;
            }
        }

        if (localParticipant != null) {
            localParticipant.publishTrack(localVideoTrackObservable.getLast());
        }

        if (user) {
            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    VideoCallEvent.PARTICIPANT_ADDS_VIDEO
            );

            // Turning on video moves audio from the earpiece to the speaker; a Bluetooth or
            // speaker selection is kept.
            if (selectedAudioDeviceObservable.getLast() == AudioDevice.EARPIECE) {
                setAudioDevice(AudioDevice.SPEAKERPHONE);
            }

            // Checked before userEverHadVideo is set below, so analytics counts only the first
            // time video is added in this call.
            if (!userEverHadVideo()) {
                Singletons.getAnalyticsManager().getEvents().calling().addedVideo();
            }
        }

        userEverHadVideo = true;
        callEverHadVideo = true;
        userVideoEnabledObservable.onNext(true);
    }

    private void startVideoTrackIfPermissioned(boolean user) {
        // Used from onConnected so a missing camera permission there does not publish a permission
        // request.
        if (hasVideoPermission()) {
            startVideoTrack(user);
        }
    }

    private void stopVideoTrack(boolean user) {
        // userVideoEnabled is cleared only when a track existed and the user asked; the removal
        // event is still posted for a user request even without a track.
        LocalVideoTrack localVideoTrack = localVideoTrackObservable.getLast();
        if (localVideoTrack != null) {
            if (localParticipant != null) {
                localParticipant.unpublishTrack(localVideoTrack);
            }

            localVideoTrack.release();
            localVideoTrackObservable.onNext(null);

            if (user) {
                userVideoEnabledObservable.onNext(false);
            }
        }

        if (user) {
            VideoCallEventAsyncTask.postVideoCallEvent(
                    getApplicationContext(),
                    getRoomName(),
                    VideoCallEvent.PARTICIPANT_REMOVES_VIDEO
            );
        }
    }

    public void displayErrorPrompt(int titleResourceId, int messageResourceId) {
        displayErrorPrompt(
                getString(titleResourceId),
                getString(messageResourceId)
        );
    }

    public void displayErrorPrompt(String title, String message) {
        ErrorPrompt lastPrompt = displayErrorPromptObservable.getLast();
        ErrorPrompt newPrompt = new ErrorPrompt(title, message);

        // Example: the same title and message twice in a row is shown once, but shown again after
        // the first was acknowledged; with no previous prompt, equals(null) is false, so it is
        // shown.
        if (!newPrompt.equals(lastPrompt) || lastPrompt != null && lastPrompt.hasBeenAcknowledged()) {
            displayErrorPromptObservable.onNext(newPrompt);
        }
    }

    /**
     * Equality uses title and message only, so an acknowledged prompt still equals a new one with
     * the same text.
     */
    public class ErrorPrompt {
        private String title;
        private String message;
        private boolean acknowledged;

        ErrorPrompt(String title, String message) {
            this.title = title;
            this.message = message;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public boolean hasBeenAcknowledged() {
            return acknowledged;
        }

        public void acknowledge() {
            acknowledged = true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ErrorPrompt that = (ErrorPrompt) o;
            return Objects.equals(title, that.title) &&
                    Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(title, message);
        }
    }

    private String getOngoingNotificationChannelId() {
        // Created once on O and above with default importance and no vibration, sound or lights;
        // older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ongoingChannelInitialized) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    ONGOING_CALL_CHANNEL_ID,
                    "Ongoing Meetings",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            notificationChannel.setDescription("Ongoing meeting notifications");
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);

            notificationManager.createNotificationChannel(notificationChannel);

            ongoingChannelInitialized = true;
        }

        return ONGOING_CALL_CHANNEL_ID;
    }

    private Notification getOngoingCallNotification(CallState callState, boolean hasVideo) {
        // The default status covers INITIALIZING and any state without its own case; CONNECTED
        // shows the muted variant while the microphone is off.
        String statusMessage = getString(R.string.Calling_Status_Default);

        // Set call status based on call state
        switch (callState) {
            case CALLING:
                statusMessage = getString(R.string.Calling_Status_Waiting);
                break;
            case INCOMING:
                statusMessage = getString(R.string.Calling_Status_Incoming);
                break;
            case CONNECTING:
                statusMessage = getString(R.string.Calling_Status_Connecting);
                break;
            case RECONNECTING:
                statusMessage = getString(R.string.Calling_Status_Reconnecting);
                break;
            case CONNECTED:
                boolean isMicOn = observeMicrophoneEnabled().getLast();
                statusMessage = isMicOn ?
                    getString(R.string.Calling_Status_Ongoing) :
                    getString(R.string.Calling_Status_Ongoing_Muted);
                break;
            default:
                break;
        }

        String title = getMeetingShortLabel();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getOngoingNotificationChannelId())
                .setContentTitle(title)
                .setContentText(statusMessage)
                .setContentIntent(notificationTapIntent)
                .setColor(getColor(R.color.Pmd_Main_Purple))
                .setColorized(true)
                .setSmallIcon(hasVideo ? R.drawable.ic_videocam : R.drawable.ic_call)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVibrate(new long[]{0L})
                .setSound(null)
                .setOngoing(true)
                .setTicker(title)
                .addAction(R.drawable.ic_call_end_white_24px,
                        getString(R.string.Calling_Action_EndCall),
                        cancelCallIntent);


        // Only connected and reconnecting calls show elapsed time, counted from callStartTime.
        if (callState == CallState.CONNECTED || callState == CallState.RECONNECTING) {
            notificationBuilder.setUsesChronometer(true)
                    .setWhen(callStartTime);
        }

        return notificationBuilder.build();
    }

    private void updateOngoingNotification() {
        if (isDestroyed) {
            return;
        }

        CallState callState = getCurrentState();

        Boolean userVideoEnabledLast = userVideoEnabledObservable.getLast();
        boolean hasVideo = userVideoEnabledLast != null && userVideoEnabledLast;

        // NONE and DISCONNECTED post nothing, so a finished call does not bring the notification
        // back.
        if (callState != null && callState != CallState.NONE && callState != CallState.DISCONNECTED) {
            Notification notification = getOngoingCallNotification(callState, hasVideo);
            notificationManager.notify(ONGOING_CALL_NOTIFICATION_ID, notification);
        }
    }

    private boolean hasVideoPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasMicrophonePermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    //region Error logging

    private void logConnectionError(String message) {
        PMDUtils.logError(new Exception(message), message);
    }

    private void logGeneralErrorToServer(String ... tags) {
        // Tags are joined with commas, for example "RoomListener,onDisconnected,code,message", and
        // sent as CLIENT_CONNECTION_FAILURE detail.
        String tagString = StringUtils.join(tags, ",");

        VideoCallEventAsyncTask.postVideoCallEvent(
                getApplicationContext(),
                getRoomName(),
                VideoCallEvent.CLIENT_CONNECTION_FAILURE,
                tagString
        );
    }

    private void logTwilioExceptionToServer(String tag, String method, TwilioException twilioException) {
        logGeneralErrorToServer(tag, method, toString(twilioException));
    }

    private static void logTwilioException(String message, TwilioException twilioException) {
        // The comment log gets code and message, while the error report carries the code only, or
        // "none" for a null exception.
        String twilioMessage = toString(twilioException);
        PMDUtils.logComment(message + ": " + twilioMessage);
        message = message + ": " + (twilioException == null ? "none" : Integer.toString(twilioException.getCode()));
        PMDUtils.logError(new RuntimeException(message), message);
    }

    private static String toString(TwilioException twilioException) {
        // Format is "code,message", or "none" for null.
        return twilioException == null ? "none" : twilioException.getCode() + "," + twilioException.getMessage();
    }

    //endregion

//region Add participants to call

    public void addParticipants(Collection<Long> contactProfileIds,
                                Collection<Long> contactPhysicianIds,
                                Collection<PatientContact> patientContacts) {
        // The call id comes from the participants manager, so a call must have been initialized
        // with one; the request runs on a network thread and replies go to
        // onParticipantsAddedDataReceived.
        AddCallParticipantsTask participantsTask = new AddCallParticipantsTask(
                this,
                getParticipantsManager().getCallId(),
                wasCurrentCallAVideoCall(),
                contactProfileIds,
                contactPhysicianIds,
                patientContacts
        );

        Threading.runNetworkWork(participantsTask.subscribe(this::onParticipantsAddedDataReceived).asRunnable(null));
    }

    private void onParticipantsAddedDataReceived(AddCallParticipantsResponse[] participantResponses) {
        if (participantResponses != null) {
            StringBuilder errorBuilder = new StringBuilder();

            // Every error message is followed by a blank line; with no errors no prompt appears,
            // but participant data is refreshed either way.
            for (AddCallParticipantsResponse response : participantResponses) {
                if (response.isError()) {
                    errorBuilder.append(response.errorMessage);
                    errorBuilder.append("\n\n");
                }
            }

            if (errorBuilder.length() > 0) {
                displayErrorPrompt("Unable to add", errorBuilder.toString());
            }
        }

        getParticipantsManager().updateParticipantData();
    }

    /**
     * The constructor picks the intent kind: recipient name for outgoing, token and room for
     * joining, context alone for conversation calls and end requests; end requests are marked by a
     * boolean extra.
     */
    public static class IntentHelper extends CallIntentHelper<IntentHelper> {
        static class Extras {
            static final String END_CALL = "endCall";
        }

        protected IntentHelper(Intent intent) {
            super(intent);
        }

        // OUTGOING
        protected IntentHelper(Context context, String recipientName) {
            super(context, CallService.class, recipientName);
        }

        // INCOMING (joining an existing room)
        protected IntentHelper(Context context, String accessToken, String roomName, long callId, String fromName) {
            super(context, CallService.class, accessToken, roomName, callId, fromName);
        }

        // Conversation calls and end-call requests
        protected IntentHelper(Context context) {
            super(context, CallService.class);
        }

        protected IntentHelper(Context context, CallIntentHelper<?> callIntentHelper) {
            super(context, CallService.class, callIntentHelper);
        }

        @Override
        public void startForegroundService(Context context) {
            super.startForegroundService(context);
        }

        @Override
        protected IntentHelper copyFrom(CallIntentHelper<?> callIntentHelper) {
            return super.copyFrom(callIntentHelper);
        }

        protected IntentHelper asEndCall() {
            // onStartCommand checks this flag only after the outgoing and incoming checks fail.
            getIntent().putExtra(Extras.END_CALL, true);
            return this;
        }

        protected boolean isEndCall() {
            return getIntent().getBooleanExtra(Extras.END_CALL, false);
        }
    }
//endregion
}
