/*
 * Runs the in-call screen: it binds to CallService, reflects the service's observable streams
 * (call state, local tracks, audio devices, participants, error prompts) onto the views in
 * ViewHolder, and turns button taps into service calls. onCreate builds the views, the speaker
 * binding and ButtonBarController. onStart subscribes to the service connection, and
 * onServiceConnected adds one subscription per service stream to the shared SubscriptionSet, which
 * onStop drops. Participant managers flow through participantsManagerObservable into the speaking
 * tracker that drives the primary video and the side layout. ButtonBarController hides the bottom
 * buttons after five seconds without touches unless it is pinned visible.
 */
package com.fenrolio.android.video.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrolio.android.MessagingParticipantSearchableListScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.common.GenericDialogActivity;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.ServiceConnectionHelper;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.SimpleObservable;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.common.observable.SubscriptionSet;
import com.fenrolio.android.ui.TimeViewUpdater;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.CallIntentHelper;
import com.fenrolio.android.video.CallParticipant;
import com.fenrolio.android.video.CallParticipantPriorityTracker;
import com.fenrolio.android.video.CallParticipantsManager;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.ParticipantVideoViewBinding;
import com.fenrolio.android.video.ParticipantVideoViewHolder;
import com.fenrolio.android.video.util.CallParticipantData;
import com.fenrolio.android.video.util.CameraSource;
import com.raizlabs.coreutils.threading.ThreadingUtils;
import com.raizlabs.coreutils.view.ViewUtils;
import com.twilio.video.VideoView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class CallActivity extends AppCompatActivity {

    /**
     * Request codes keep the two permission flows and the two sub-activity results apart in
     * onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_PARTICIPANTS = 10;
    private static final int REQUEST_CODE_CALL_SERVICE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_ADD_VIDEO_PERMISSIONS = 2;
    private static final int REQUEST_CODE_SERVICE_ERROR_PROMPT = 30;


    /**
     * Collects the subscriptions made in onStart, initVideoBindings and onServiceConnected so
     * onStop can drop the whole set in one call.
     */
    private SubscriptionSet subscriptions = new SubscriptionSet();
    /**
     * Relays the service's latest CallParticipantsManager to initVideoBindings; the participant
     * list and add-participant handlers read its last value directly with getLast().
     */
    private InitializedObservable<CallParticipantsManager> participantsManagerObservable = new InitializedObservable<>();
    /**
     * Set in onCreate and nulled in onDestroy; callbacks that can arrive after that check it for
     * null before touching views.
     */
    private ViewHolder viewHolder;


    /**
     * Writes the elapsed call time onto connectActionFab; onCallState starts it from the service's
     * call start time.
     */
    private TimeViewUpdater timeViewUpdater;
    private ServiceConnectionHelper<CallService> serviceConnection;
    /**
     * Binds the speaker's video into primaryVideoView; rebound on every speaking-tracker change
     * and cleared in onStop.
     */
    private ParticipantVideoViewBinding speakerViewBinding;

    /**
     * Entry point for starting this screen; the helper it returns targets CallActivity.
     */
    public static IntentHelper newIntent(Context context) {
        return new IntentHelper(context);
    }

    /**
     * Returns the last service delivered by the connection, or null when no connection has been
     * made yet.
     */
    @Nullable
    CallService getCallService() {
        return serviceConnection != null ? serviceConnection.observeService().getLast() : null;
    }

    /**
     * Reports NONE when no service is connected, so a missing service reads the same as having no
     * call.
     */
    CallService.CallState getCallState() {
        CallService callService = getCallService();
        return getCallService() != null
                ? callService.observeState().getLast()
                : CallService.CallState.NONE;
    }

    /**
     * Created in onCreate and released in onDestroy; dispatchTouchEvent and the root click
     * listener drive it.
     */
    private ButtonBarController buttonBarController;
    /**
     * The error prompt whose dialog is open; onActivityResult acknowledges it on RESULT_OK and
     * then forgets it.
     */
    private CallService.ErrorPrompt currentErrorPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on and show the call over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // ViewHolder reads audioFlipper and selfVideoFlipper in its constructor, so the content
        // view has to be set first.
        setContentView(R.layout.activity_call);

        this.viewHolder = new ViewHolder(this);

        // Inside init(), CallActivity.this.viewHolder names the activity's ViewHolder. The speaker
        // binding uses the activity's videoAudioMuted view as its muted indicator.
        ParticipantVideoViewHolder speakerViewHolder = new ParticipantVideoViewHolder(this.viewHolder.primaryVideoView) {
            @Override
            protected void init() {
                mutedView = CallActivity.this.viewHolder.videoAudioMuted;
            }
        };
        this.speakerViewBinding = new ParticipantVideoViewBinding(speakerViewHolder);

        // The elapsed time is shown on the connect/disconnect button itself rather than in a
        // separate label.
        this.timeViewUpdater = new TimeViewUpdater(this.viewHolder.connectActionFab);
        // bindService returns the connection helper at once; the service itself arrives later
        // through observeService, which onStart subscribes to.
        serviceConnection = CallService.bindService(this);
        // The controller subscribes to the service connection in its constructor, so it follows
        // participant changes from creation until onDestroy, independently of onStart and onStop.
        buttonBarController = new ButtonBarController(serviceConnection, this.viewHolder);

        // Volume keys adjust the voice call stream
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Installs the click listeners; the two update calls below take their default branches
        // when no service is connected yet, showing the add-video icon and the muted look.
        initializeUI();

        updateLocalVideoButtonState();
        updateMuteButtonState();

        // Wires the speaking tracker into the side layout and the primary video binding.
        initVideoBindings();

        // The speaker's muted indicator starts INVISIBLE, keeping its space, until the
        // selected-audio-device stream decides otherwise.
        this.viewHolder.hideAudioMuted();

        // On every layout pass, computes how much room is left for other participants' videos
        // beside the self preview: the outer container size minus the inner container's padding,
        // the self container's margins and the self container itself. Example: an outer width of
        // 1080 with 16 px side padding, 8 px side margins and a 300 px self view leaves 1080 - 32
        // - 16 - 300 = 732 as the maximum width.
        this.viewHolder.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            ViewHolder viewHolder = this.viewHolder;
            // A layout pass can still arrive after onDestroy has nulled the holder.
            if (viewHolder == null)
                return;

            int width = viewHolder.otherVideoOuter.getWidth();
            width -= viewHolder.otherVideoInner.getPaddingLeft();
            width -= viewHolder.otherVideoInner.getPaddingRight();

            // The cast requires the self container to sit inside a LinearLayout; any other parent
            // type throws ClassCastException here.
            LinearLayout.LayoutParams selfParams = (LinearLayout.LayoutParams) this.viewHolder.selfVideoContainer.getLayoutParams();
            width -= selfParams.rightMargin + selfParams.leftMargin;
            width -= this.viewHolder.selfVideoContainer.getWidth();

            this.viewHolder.otherParticipantsLayout.setMaxWidth(width);

            int height = this.viewHolder.otherVideoOuter.getHeight();
            height -= this.viewHolder.otherVideoInner.getPaddingTop();
            height -= this.viewHolder.otherVideoInner.getPaddingBottom();
            height -= selfParams.topMargin + selfParams.bottomMargin;
            height -= this.viewHolder.selfVideoContainer.getHeight();

            this.viewHolder.otherParticipantsLayout.setMaxHeight(height);

        });

        // Tapping empty space on the root shows a hidden button bar or hides a shown one.
        this.viewHolder.getRootView().setOnClickListener(v -> this.buttonBarController.toggle());
    }

    /**
     * Shows exactly one of the two waiting placeholders: the first-participant one when the
     * service asks for it, otherwise the last-participant one, which is also the choice when no
     * service is connected.
     */
    public void showWaitingForOthers(){
        if(this.viewHolder != null) {
            boolean showFirst = getCallService() != null && getCallService().getDisplayFirstParticipant();
            ViewUtils.setVisibleOrGone(this.viewHolder.firstParticipantContainer, showFirst);
            ViewUtils.setVisibleOrGone(this.viewHolder.lastParticipantContainer, !showFirst);
        }
    }

    /**
     * Hides both waiting placeholders, for when someone has connected.
     */
    public void hideWaitingViews(){
        if(this.viewHolder != null) {
            ViewUtils.setVisibleOrGone(this.viewHolder.firstParticipantContainer, false);
            ViewUtils.setVisibleOrGone(this.viewHolder.lastParticipantContainer, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each connected service is handed to onServiceConnected, which adds its stream
        // subscriptions to the same set that onStop unsubscribes.
        this.subscriptions.addSubscription(this.serviceConnection.observeService().subscribe(this::onServiceConnected));

        this.initVideoBindings();

        // Shows the bar and starts its hide timer.
        this.buttonBarController.onStart();

    }


    @Override
    public void onBackPressed() {
        final CallService callService = getCallService();
        if(callService != null){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.Calling_LeavePrompt_Title)
                    .setMessage(R.string.Calling_LeavePrompt_Message)
                    .setNegativeButton(R.string.Calling_LeavePrompt_ActionNegative, null)
                    .setPositiveButton(R.string.Calling_LeavePrompt_ActionPositive, (dialog, which) -> callService.onUserDisconnect())
                    .show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pauses video in the service while the screen is hidden; onServiceConnected resumes it
        // when the service is delivered again after the next onStart.
        final CallService callService = getCallService();
        if(callService != null){
            callService.pauseVideo();
        }

        // Drops the subscriptions from onStart, initVideoBindings and onServiceConnected; the next
        // onStart rebuilds them.
        this.subscriptions.unsubscribe();
        // Detaches the primary video view from its participant while stopped.
        this.speakerViewBinding.bindParticipant(null);
        // Cancels the pending hide so the timer cannot fire while stopped.
        this.buttonBarController.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.serviceConnection != null) {
            // Releases the service binding made in onCreate.
            this.unbindService(serviceConnection);
        }

        // Nulling the holder makes the callbacks that check it return early from now on.
        this.viewHolder = null;
        this.timeViewUpdater = null;
        // Lets the controller drop its own service and track subscriptions and its reference to
        // the button bar.
        this.buttonBarController.onDestroy();
        this.buttonBarController = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            // The request was interrupted; ignore this result.
            return;
        }
        CallService callService = getCallService();

        // Permissions the service asked for: when all are granted the service is told to retry;
        // otherwise the declined dialog is shown and the call is ended.
        if(requestCode == REQUEST_CODE_CALL_SERVICE_PERMISSIONS) {
            if (PMDUtils.areAllPermissionsGranted(grantResults)) {
                if (callService != null) {
                    callService.onPermissionsChanged();
                }
            } else {
                // The dialog is told this was a video call when no service is known, and otherwise
                // when the service reports the current call as a video call.
                PermissionsDeclinedDialogActivity.newPermissionsIntent(CallActivity.this
                        , callService == null || callService.wasCurrentCallAVideoCall())
                        .startActivity(CallActivity.this);
                if (callService != null) {
                    callService.onUserDisconnect();
                }
            }
        }
        // Camera permission requested by toggleLocalVideo: a grant runs the toggle again, which
        // now finds the permission and turns video on.
        if(requestCode == REQUEST_CODE_ADD_VIDEO_PERMISSIONS){
            if(PMDUtils.areAllPermissionsGranted(grantResults)){
                toggleLocalVideo();
            }else {
                PermissionsDeclinedDialogActivity.newPermissionsIntent(CallActivity.this
                        , true)
                        .startActivity(CallActivity.this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere restarts the hide timer before it is dispatched to the views, so
        // the bar stays while the user interacts.
        this.buttonBarController.resetTimer();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs for each value of the service connection; a null service is ignored.
     */
    private void onServiceConnected(CallService callService) {
        if (callService == null) {
            return;
        }

        // Resumes the video that onStop paused.
        callService.resumeVideo();
        this.subscriptions.addSubscription(callService.observeState().subscribe(this::onCallState));
        // The service publishes the permissions it still needs as an array; null means none are
        // pending.
        this.subscriptions.addSubscription(callService.observeAwaitingPermissions().subscribe(p -> {
            if (p != null) {
                requestPermissions(p, REQUEST_CODE_CALL_SERVICE_PERMISSIONS);
            }
        }));

        // Views are updated on the UI thread. A track attaches selfVideoView as its sink and flips
        // the self preview to video; null flips it back to the name.
        this.subscriptions.addSubscription(callService.observeLocalVideoTrack().subscribe((localVideoTrack) -> {
            Threading.runOnUiThread(() -> {
                ViewHolder viewHolder = this.viewHolder;
                if(viewHolder == null)
                    return;

                if (localVideoTrack != null) {
                    viewHolder.showMyVideoOn();
                    /*
                     * Add local video track to VideoView in UI
                     */
                    localVideoTrack.addSink(viewHolder.selfVideoView);
                } else {
                    viewHolder.showMyVideoOff();
                }
            });
        }));

        // Any change of the local audio track refreshes the mute button, which reads the
        // microphone state from the service.
        this.subscriptions.addSubscription(callService.observeLocalAudioTrack().subscribe(localAudioTrack -> {
            updateMuteButtonState();
        }));

        this.subscriptions.addSubscription(callService.observeUserVideoEnabled().subscribe(enabled -> updateLocalVideoButtonState()));

        this.subscriptions.addSubscription(callService.observeMicrophoneEnabled().subscribe(enabled -> updateMuteButtonState()));

        // The self preview is mirrored only for the front camera.
        this.subscriptions.addSubscription(callService.observeCameraSource()
                .subscribe(source ->
                        this.viewHolder.selfVideoView.setMirror(source == CameraSource.FRONT)));

        // A Bluetooth headset in the device list replaces the speaker toggle with the
        // device-picker button; otherwise the speaker toggle is shown. A null list is reported and
        // leaves the buttons as they are.
        this.subscriptions.addSubscription(callService.observeAvailableAudioDevices()
                .subscribe(audioDevices -> {
                    if (audioDevices == null) {
                        PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException(), "Possible broken call due to null subscribe: audioDevices");
                    } else if (audioDevices.contains(CallService.AudioDevice.BLUETOOTH_HEADSET)) {
                        viewHolder.showAudioSwitch();
                    } else {
                        viewHolder.showSpeakerphoneToggle();
                    }
                })
        );

        // Tints the speaker toggle and chooses the picker's icon: the Bluetooth icon for the
        // headset, the speaker icon for speakerphone, and the phone icon for the earpiece or any
        // other device.
        this.subscriptions.addSubscription(callService.observeSelectedAudioDevice()
                .subscribe(audioDevice -> {
                    if (audioDevice == null) {
                        PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException(), "Possible broken call due to null subscribe: selectedAudioDevice");
                        return;
                    }
                    onSpeakerphoneChanged(audioDevice == CallService.AudioDevice.SPEAKERPHONE);
                    int resId = R.drawable.ic_phone_audio;
                    switch(audioDevice){
                        case BLUETOOTH_HEADSET:{
                            resId = R.drawable.ic_bluetooth;
                            break;
                        }
                        case SPEAKERPHONE:{
                            resId = R.drawable.ic_speakerphone;
                            break;
                        }
                    }
                    this.viewHolder.audioSwitchFab.setImageResource(resId);

                })
        );

        // A second subscription to the same stream: the speaker's muted indicator is shown only
        // when no device is selected while the call is CONNECTED, the null case that the
        // subscription above only reports.
        this.subscriptions.addSubscription(callService.observeSelectedAudioDevice()
                .subscribe(audioDevice -> {
                    if(audioDevice == null && getCallState() == CallService.CallState.CONNECTED)
                        this.viewHolder.showAudioMuted();
                    else
                        this.viewHolder.hideAudioMuted();
                })
        );

        // Opens each unacknowledged prompt in a dialog activity and keeps it in currentErrorPrompt
        // so the dialog result can acknowledge it; acknowledged prompts are not shown.
        this.subscriptions.addSubscription(callService.observeDisplayErrorPrompt().subscribe((errorPrompt) -> {
            if(errorPrompt != null && !errorPrompt.hasBeenAcknowledged()){
                this.currentErrorPrompt = errorPrompt;
                GenericDialogActivity.newIntent(this)
                        .withTitle(errorPrompt.getTitle())
                        .withMessage(errorPrompt.getMessage())
                        .withPositiveButton(this, R.string.Action_OK)
                        .forActivityResult()
                        .start(this, REQUEST_CODE_SERVICE_ERROR_PROMPT);
            }
        }));
        // Forwards each manager into participantsManagerObservable, which feeds initVideoBindings
        // and the getLast() readers.
        this.subscriptions.addSubscription(callService.observeCallParticipantsChanged().subscribe(participantsManagerObservable));
        this.subscriptions.addSubscription(callService.observeCallParticipantsChanged().subscribe((callParticipantsManager) -> {

            // All updates run on the UI thread. With no manager, the waiting views follow only the
            // service's connected count, and adding participants is hidden.
            ThreadingUtils.runOnUIThread(() -> {

                if(callParticipantsManager == null){
                    if(callService != null && callService.getNumberConnectedParticipants() <= 0) {
                        showWaitingForOthers();
                    }else{
                        hideWaitingViews();
                    }

                    hideAddParticipant();

                    return;
                }

                // The waiting placeholder shows while invites are pending and nobody has
                // connected, and hides once anyone has; with nothing pending and nobody connected
                // its visibility is left as it was.
                if(callParticipantsManager.getHasPendingRemoteParticipants()
                        && callService.getNumberConnectedParticipants() <= 0){
                    showWaitingForOthers();
                } else if(callService.getNumberConnectedParticipants() > 0){
                    hideWaitingViews();
                }



                // Patients never see the add button; other users get it enabled when the manager
                // reports group-calling compatibility, or shown dimmed with an update prompt
                // otherwise.
                if(callParticipantsManager.getIAmPatient()){
                    hideAddParticipant();

                } else {
                    if (callParticipantsManager.getIsGroupCallingCompatible()) {
                        enableAddParticipant();
                    } else {
                        showDisabledAddParticipant();
                    }
                }

                // The user's own name label is filled once, from the first manager that has a
                // display name, and is not overwritten later.
                if(this.viewHolder != null && TextUtils.isEmpty(this.viewHolder.selfName.getText()) && callParticipantsManager.getMyDisplayName() != null){
                    this.viewHolder.selfName.setText(callParticipantsManager.getMyDisplayName());
                }
            });
        }));
    }

    /**
     * Builds the chain manager to speaking tracker to tracker data changes. The side layout is
     * bound to the tracker stream, and flatMap follows each new tracker's change events to bind
     * its primary video participant into the speaker view; a null manager or tracker clears the
     * speaker view. The local observable is connected to participantsManagerObservable only after
     * these downstream subscriptions exist.
     */
    private void initVideoBindings(){

        SimpleObservable<CallParticipantsManager> observable = new SimpleObservable<>();
        Observable<CallParticipantPriorityTracker> speakingTrackerObservable = observable.map(callParticipantsManager -> callParticipantsManager != null ? callParticipantsManager.getSpeakingTracker() : null);

        this.viewHolder.otherParticipantsLayout.bind(speakingTrackerObservable, 1);

        Observable<CallParticipantPriorityTracker> primaryVideoObservable = speakingTrackerObservable.flatMap(t -> {
            if(t == null) {
                return Observable.just(null);
            } else {
                return t.observeDataChanged();
            }
        });

        this.subscriptions.addSubscription(primaryVideoObservable.subscribe(t -> {
            CallParticipant primaryVideoParticipant = t != null ? t.getPrimaryVideoParticipant() : null;
            speakerViewBinding.bindParticipant(primaryVideoParticipant);
        }));


        this.subscriptions.addSubscription(this.participantsManagerObservable.subscribe(observable));

        // Re-evaluates the side container whenever the layout's video views change, and once now
        // for the current state.
        this.subscriptions.addSubscription(this.viewHolder.otherParticipantsLayout.observeViewsChanged().subscribe(i -> updateOtherParticipantVideoContainerVisibility()));
        this.updateOtherParticipantVideoContainerVisibility();

    }


    /**
     * The side container is shown while the self preview container is visible or at least one
     * other participant's video view exists; otherwise it is GONE.
     */
    private void updateOtherParticipantVideoContainerVisibility(){
        ViewHolder viewHolder = this.viewHolder;
        if(viewHolder == null)
            return;

        boolean visible = false;
        visible |= this.viewHolder.selfVideoContainer.getVisibility() == View.VISIBLE;
        visible |= this.viewHolder.otherParticipantsLayout.getNumVideoViews() > 0;

        ViewUtils.setVisibleOrGone(this.viewHolder.otherVideoOuter, visible);

    }


    private void onCallState(CallService.CallState callState) {
        CallService callService = getCallService();
        if (callService != null) {

            // For every live state the timer runs from the service's start time; a start time of 0
            // or less means the call has not started, so the timer is stopped and shows 0.
            if(callState != null && callState != CallService.CallState.DISCONNECTED && callState != CallService.CallState.NONE) {
                long startTime = callService.getCallStartTime();
                if (startTime > 0) {
                    this.timeViewUpdater.startUpdating(startTime);
                }else{
                    this.timeViewUpdater.stop();
                    this.timeViewUpdater.setTime(0);
                }

            }

        }

        // A null state still gets the timer handling above but changes nothing else.
        if(callState == null){
            return;
        }

        // CALLING and CONNECTING set their own status text, while CONNECTED and RECONNECTING defer
        // to updateConnectedStatus; mute buttons are enabled only in CONNECTED and disabled in
        // RECONNECTING. Each live state installs the disconnect action, and DISCONNECTED and NONE
        // close the screen.
        switch (callState) {

            case CALLING: {
                setDisconnectAction();
                this.viewHolder.setStatusText(R.string.Calling_Status_Waiting);
                break;
            }

            case CONNECTING:
                this.viewHolder.setStatusText(R.string.Calling_Status_Connecting);
                setDisconnectAction();
                break;

            case CONNECTED: {
                updateConnectedStatus();
                setDisconnectAction();
                enableMuteButtons();
                break;
            }

            case RECONNECTING:{
                updateConnectedStatus();
                setDisconnectAction();
                disableMuteButtons();
                break;
            }

            case DISCONNECTED:
                // The timer is stopped before finishing so it stops writing to the button.
                this.timeViewUpdater.stop();
                finish();
                break;

            case NONE:
                finish();
                break;
        }
    }

    /**
     * Inverts the toggle's colors while the speaker is on and sets FLAG_IGNORE_CHEEK_PRESSES only
     * then; for the earpiece or a headset the colors return and the flag is cleared.
     */
    private void onSpeakerphoneChanged(boolean enabled) {
        if (enabled) {
            this.viewHolder.speakerphoneToggleFab.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            this.viewHolder.speakerphoneToggleFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        } else {
            this.viewHolder.speakerphoneToggleFab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            this.viewHolder.speakerphoneToggleFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Purple_Light)));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
    }

    private void initializeUI() {


        // The connect button does nothing until a live call state installs the disconnect action.
        this.viewHolder.connectActionFab.setOnClickListener(null);
        this.viewHolder.switchCameraActionFab.show();
        this.viewHolder.switchCameraActionFab.setOnClickListener(v -> {
            CallService callService = getCallService();
            if (callService != null) {
                callService.switchCamera();
            }
        });
        this.viewHolder.localVideoActionFab.show();
        this.viewHolder.localVideoActionFab.setOnClickListener(v -> {
            toggleLocalVideo();
        });

        // The add button stays hidden until a participant manager decides whether this user may
        // add people.
        hideAddParticipant();

        // Flips between speakerphone and earpiece; any other current device, including a headset
        // or none, switches to speakerphone.
        this.viewHolder.speakerphoneToggleFab.setOnClickListener(v -> {
            CallService callService = getCallService();
            if (callService != null) {
                callService.setAudioDevice(
                        callService.observeSelectedAudioDevice().getLast() != CallService.AudioDevice.SPEAKERPHONE
                                ? CallService.AudioDevice.SPEAKERPHONE
                                : CallService.AudioDevice.EARPIECE
                );
            }
        });
        // Builds a new popup on each tap. Measuring with 0, 0 (unspecified specs) gives the
        // content's natural size, which becomes the window size; each option sets its device
        // through setAudioDevice and closes the popup.
        this.viewHolder.audioSwitchFab.setOnClickListener(v -> {
            PopupViewHolder popupViewHolder = new PopupViewHolder(v.getContext());
            PopupWindow popup = new PopupWindow(popupViewHolder.getRootView(),  0, 0);

            popupViewHolder.getRootView().measure(0, 0);

            popup.setHeight(popupViewHolder.getRootView().getMeasuredHeight());
            popup.setWidth(popupViewHolder.getRootView().getMeasuredWidth());
            popup.setFocusable(true);

            popupViewHolder.earpiece.setOnClickListener(v2 -> {
                setAudioDevice(CallService.AudioDevice.EARPIECE);
                popup.dismiss();
            });
            popupViewHolder.speakerphone.setOnClickListener(v2 -> {
                setAudioDevice(CallService.AudioDevice.SPEAKERPHONE);
                popup.dismiss();
            });
            popupViewHolder.bluetooth.setOnClickListener(v2 -> {
                setAudioDevice(CallService.AudioDevice.BLUETOOTH_HEADSET);
                popup.dismiss();
            });

            popup.setElevation(getResources().getDimensionPixelSize(R.dimen.Margin_Standard));
            popup.showAsDropDown(this.viewHolder.audioSwitchFab, Gravity.CENTER, 0, 0);
        });

        this.viewHolder.muteActionFab.show();

        this.viewHolder.muteActionFab.setOnClickListener(v -> {
            CallService callService = getCallService();
            if (callService != null) {
                callService.toggleMicrophone();
            }
        });

        // Collects the non-null participant data from the latest manager and opens the participant
        // list screen with it.
        this.viewHolder.otherParticipantsLayout.setParticipantListClickedListener(() -> {
            List<CallParticipantData> participants = new LinkedList<>();

            for(CallParticipantData data :  participantsManagerObservable.getLast().getAllCallParticipantData().values()) {
                if(data != null) {
                    participants.add(data);
                }
            }

            CallParticipantsActivity.newIntent(this, participants).startActivity(this);
        });

    }

    /**
     * Ignored when no service is connected.
     */
    private void setAudioDevice(CallService.AudioDevice device){
        CallService callService = getCallService();
        if (callService != null) {
            callService.setAudioDevice(device);

        }
    }

  /*
   * Disable mute and video buttons
   */

    public void disableMuteButtons() {
        // Both buttons are disabled and drawn at 20% opacity; enableMuteButtons restores exactly
        // these four settings.
        ViewHolder viewHolder = this.viewHolder;
        if(viewHolder == null)
            return;

        this.viewHolder.muteActionFab.setEnabled(false);
        this.viewHolder.muteActionFab.setAlpha(0.2f);

        this.viewHolder.localVideoActionFab.setEnabled(false);
        this.viewHolder.localVideoActionFab.setAlpha(0.2f);
    }

    /*
     * Enable mute and video buttons
     */
    public void enableMuteButtons() {
        // Used when the call reaches CONNECTED, after RECONNECTING has disabled the buttons.
        ViewHolder viewHolder = this.viewHolder;
        if(viewHolder == null)
            return;

        this.viewHolder.muteActionFab.setEnabled(true);
        this.viewHolder.muteActionFab.setAlpha(1f);

        this.viewHolder.localVideoActionFab.setEnabled(true);
        this.viewHolder.localVideoActionFab.setAlpha(1f);

    }



    /**
     * Installed on every live call state, so the connect button ends the call once one is in
     * progress.
     */
    private void setDisconnectAction() {
        ViewHolder viewHolder = this.viewHolder;
        if(viewHolder == null)
            return;

        this.viewHolder.connectActionFab.show();
        this.viewHolder.connectActionFab.setOnClickListener(v -> userDisconnect());
    }

    /**
     * Full opacity and a real action, unlike showDisabledAddParticipant, which uses half opacity
     * and an explanation.
     */
    private void enableAddParticipant(){
        ViewHolder viewHolder = this.viewHolder;
        if(viewHolder == null)
            return;

        this.viewHolder.addParticipantActionFab.show();
        this.viewHolder.addParticipantActionFab.setAlpha(1f);
        this.viewHolder.addParticipantActionFab.setOnClickListener(v -> startAddParticipantActivity());
    }

    private void hideAddParticipant(){
        ViewHolder viewHolder = this.viewHolder;
        if(viewHolder == null)
            return;

        // Hiding leaves any earlier click listener in place; it only removes the button from view.
        this.viewHolder.addParticipantActionFab.hide();
    }

    private void showDisabledAddParticipant(){

        ViewHolder viewHolder = this.viewHolder;
        if(viewHolder == null)
            return;

        this.viewHolder.addParticipantActionFab.show();
        this.viewHolder.addParticipantActionFab.setAlpha(0.5f);
        // The dimmed button still reacts: it asks the service to display the must-update prompt.
        this.viewHolder.addParticipantActionFab.setOnClickListener(v -> {
            if(getCallService() != null) {
                getCallService()
                        .displayErrorPrompt(R.string.Calling_CantAdd_MustUpdate_Title
                                , R.string.Calling_CantAdd_MustUpdate_Message);
            }
        });
    }

    private void userDisconnect() {
        CallService callService = getCallService();
        if (callService != null) {
            callService.onUserDisconnect();
        }
    }

    /**
     * RECONNECTING gets its own text; otherwise a call that ever had video hides the status line,
     * and a call that never had video shows the voice-call text. With no service the line is
     * cleared.
     */
    private void updateConnectedStatus(){
        if(this.viewHolder == null)
            return;

        CallService callService = getCallService();
        if(callService == null){
            this.viewHolder.clearStatusText();
            return;
        }

        if(callService.observeState().getLast() == CallService.CallState.RECONNECTING){
            this.viewHolder.setStatusText(R.string.Calling_Status_Reconnecting);

        } else if(callService.callEverHadVideo()){
            this.viewHolder.setStatusText(R.string.Calling_Status_Connected, true);
        }else{
            this.viewHolder.setStatusText(R.string.Calling_Status_VoiceCall);
        }
    }

    /**
     * Gathers who is already in the call for the picker: each positive group id, each expanded
     * profile id and all patient ids from the latest manager, with sets removing repeats. Example:
     * two participants in group 7 put 7 into the group list once.
     */
    private void startAddParticipantActivity(){

        Set<Long> groupIds = new HashSet<>();
        Set<Long> profileIds = new HashSet<>();
        for(CallParticipantData data :  participantsManagerObservable.getLast().getAllCallParticipantData().values()) {

            if(data.getParticipantInfo().getGroupId() > 0) {
                groupIds.add(data.getParticipantInfo().getGroupId());
            }

            if(!data.getParticipantInfo().getExpandedProfileIds().isEmpty())
                profileIds.addAll(data.getParticipantInfo().getExpandedProfileIds());
        }

        ArrayList<Long> currentPatientIds = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(participantsManagerObservable.getLast().getAllPatientIds()))
            currentPatientIds.addAll(participantsManagerObservable.getLast().getAllPatientIds());

        MessagingParticipantSearchableListScreen.newIntent(this, true)
                .withCurrentGroupIds(new ArrayList<>(groupIds))
                .withCurrentProfileIds(new ArrayList<>(profileIds))
                .withCurrentPatientIds(currentPatientIds)
                .withAllowMultiplePatients()
                .withSkipFindContacts(true)
                .withHideInvite(true)
                .withBaseTitle(R.string.list_title_participant_list)
                .forActivityResult()
                .start(this, REQUEST_CODE_ADD_PARTICIPANTS);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){

            // A confirmed selection is parsed and handed to the service as contact ids, group ids
            // and patient contacts.
            case REQUEST_CODE_ADD_PARTICIPANTS: {
                MessagingParticipantSearchableListScreen.ResultIntentHelper resultHelper = null;

                if (resultCode == Activity.RESULT_OK) {
                    if(data != null) {
                        resultHelper = MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data);

                        getCallService().addParticipants(resultHelper.getSelectedContactIds()
                                , resultHelper.getSelectedGroupIds()
                                , resultHelper.getSelectedPatientContacts());
                    }
                }

            }
            // Only an OK result acknowledges the prompt; any result for this request code forgets
            // it.
            case REQUEST_CODE_SERVICE_ERROR_PROMPT:{
                if(resultCode == Activity.RESULT_OK && this.currentErrorPrompt != null){
                    this.currentErrorPrompt.acknowledge();
                }
                this.currentErrorPrompt = null;
                break;
            }
        }


        // The superclass still sees every result after the cases above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Video on is muted at once. Video off first needs the camera permission: when it is missing
     * it is requested with REQUEST_CODE_ADD_VIDEO_PERMISSIONS, whose grant calls this method
     * again; otherwise video is unmuted. The button refresh at the end runs on every path except
     * the missing-service one.
     */
    private void toggleLocalVideo(){
        CallService callService = getCallService();
        if(callService == null)
            return;
        if(callService.observeUserVideoEnabled().getLast()) {
            callService.muteVideo();
        }else{
            // request camera permission if not yet granted
            int resultCamera = checkSelfPermission(Manifest.permission.CAMERA);

            if(resultCamera != PackageManager.PERMISSION_GRANTED){

                String[] permissions = new String[]{Manifest.permission.CAMERA};
                requestPermissions(permissions,REQUEST_CODE_ADD_VIDEO_PERMISSIONS);

            }else{
                callService.unmuteVideo();
            }

        }
        updateLocalVideoButtonState();

    }


    /*
         * Update the state of the local video buttons
         */
    private void updateLocalVideoButtonState() {
        // Three looks: video on (camera-off icon, white on purple, switch-camera shown); video off
        // after the user once had video (camera-off icon, black on white); never had video or no
        // service (add-video icon). The switch-camera button stays INVISIBLE, keeping its space,
        // when video is off.
        Threading.runOnUiThread(() -> {
            CallService callService = getCallService();

            if(callService != null && callService.observeUserVideoEnabled().getLast()) {
                viewHolder.localVideoActionFab.setImageResource(R.drawable.ic_camera_off_icon);
                viewHolder.localVideoActionFab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                viewHolder.localVideoActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Purple_Light)));
                viewHolder.switchCameraActionFab.setVisibility(View.VISIBLE);
            } else if (callService != null && callService.userEverHadVideo()) {
                viewHolder.localVideoActionFab.setImageResource(R.drawable.ic_camera_off_icon);
                viewHolder.localVideoActionFab.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                viewHolder.localVideoActionFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                viewHolder.switchCameraActionFab.setVisibility(View.INVISIBLE);

            } else{
                viewHolder.localVideoActionFab.setImageResource(R.drawable.ic_add_video);
                viewHolder.localVideoActionFab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                viewHolder.localVideoActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Purple_Light)));
                viewHolder.switchCameraActionFab.setVisibility(View.INVISIBLE);
            }
        });

    }

    private void updateMuteButtonState() {
        Threading.runOnUiThread(() -> {
            if (this.viewHolder == null)
                return;

            CallService callService = getCallService();

            // Microphone on shows the normal button and hides the self muted badge; microphone
            // off, or no service, shows a red icon on white and the badge.
            if(callService != null && callService.observeMicrophoneEnabled().getLast()) {
                viewHolder.muteActionFab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                viewHolder.muteActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Purple_Light)));
                this.viewHolder.selfMutedView.setVisibility(View.GONE);
            } else {
                viewHolder.muteActionFab.setImageTintList(ColorStateList.valueOf(Color.RED));
                viewHolder.muteActionFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                this.viewHolder.selfMutedView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Shows the bottom button bar for SHOW_TIMER_MILLIS after the last show or touch, then hides
     * it unless lockButtonBarVisible pins it. The pin is set while there is no participant
     * manager, cleared when more than one participant is present, and otherwise follows whether
     * the first participant's video track is null.
     */
    static class ButtonBarController {

        private final static long SHOW_TIMER_MILLIS = 5000;
        private Handler timerHandler = Threading.getUiHandler();
        private View buttonBar;
        /**
         * True once the timer has fired or toggle expired it; only show() clears it.
         */
        private boolean timerExpired;
        /**
         * Watches one participant's video track, and only while the call has at most one current
         * participant.
         */
        private Subscription speakerVideoTrackSubscription;
        private Subscription callServiceSubscription;
        /**
         * Marks the timer expired and re-evaluates visibility; toggle runs it directly to hide at
         * once.
         */
        private Runnable timerExpiration = new Runnable() {
            @Override
            public void run() {
                timerExpired = true;
                checkVisibility();
            }
        };
        private boolean lockButtonBarVisible;

        public ButtonBarController(ServiceConnectionHelper<CallService> serviceConnection, ViewHolder viewHolder) {
            this.buttonBar = viewHolder.bottomButtons;

            // Switches to each connected service's participant stream; with no service it emits
            // null, handled like an absent manager.
            this.callServiceSubscription = serviceConnection.observeService()
                    .flatMap(callService -> {
                        if(callService == null)
                            return Observable.just(null);
                        else
                            return callService.observeCallParticipantsChanged();
                    })
                    .subscribe(participants -> {
                        // Without a manager the track watch is dropped and the bar is pinned
                        // visible.
                        if(participants == null){
                            if(this.speakerVideoTrackSubscription != null) {
                                this.speakerVideoTrackSubscription.unsubscribe();
                                this.speakerVideoTrackSubscription = null;
                            }

                            this.lockButtonBarVisible = true;
                            return;
                        }

                        Collection<CallParticipant> callParticipants = participants.getCurrentParticipants();


                        // With several participants the bar is unpinned and the single-participant
                        // track watch is dropped.
                        if(participants.getCurrentParticipants().size() > 1){
                            if(this.speakerVideoTrackSubscription != null) {
                                this.speakerVideoTrackSubscription.unsubscribe();
                                this.speakerVideoTrackSubscription = null;
                            }

                            this.lockButtonBarVisible = false;

                            checkVisibility();
                            return;
                        }

                        // Subscribes only once, so the watch stays on the same participant until
                        // the count rises above one or the manager goes null. With zero
                        // participants the loop does not run and the pin keeps its previous value.
                        if(this.speakerVideoTrackSubscription == null){
                            // Follow the video track of the first participant only
                            for(CallParticipant participant : callParticipants){
                                this.speakerVideoTrackSubscription = participant.observeVideoTrack().subscribe((track) -> {
                                    if(track == null){
                                        this.lockButtonBarVisible = true;
                                    } else {
                                        this.lockButtonBarVisible = false;
                                    }

                                    checkVisibility();
                                });
                                break;
                            }
                        }
                    });
        }

        public void onStart(){
            // show clears the expired flag and restarts the timer; the extra check re-applies the
            // current pin.
            show();
            checkVisibility();
        }

        /**
         * A tap while hidden shows the bar and restarts the timer; a tap while shown cancels the
         * timer and expires it now, hiding the bar unless it is pinned.
         */
        public void toggle(){
            if(this.timerExpired){
                show();
            }else{
                this.timerHandler.removeCallbacks(this.timerExpiration);
                this.timerExpiration.run();
            }
        }

        public void show(){
            this.timerExpired = false;
            resetTimer();
        }

        /**
         * Replaces any pending expiration so only one is queued; touches at 0 s and 3 s hide the
         * bar at 8 s. It does not clear timerExpired, so a touch alone does not bring back a
         * hidden bar; the root-click toggle does that.
         */
        public void resetTimer(){
            this.timerHandler.removeCallbacks(this.timerExpiration);
            this.timerHandler.postDelayed(this.timerExpiration, SHOW_TIMER_MILLIS);
            checkVisibility();
        }

        public void onStop(){
            // Without this the queued expiration would still fire while the screen is stopped.
            this.timerHandler.removeCallbacks(this.timerExpiration);
        }

        public void onDestroy(){
            // Nulling the bar turns any queued visibility check into a no-op.
            this.buttonBar = null;

            if(this.callServiceSubscription != null){
                this.callServiceSubscription.unsubscribe();
                this.callServiceSubscription = null;
            }

            if(this.speakerVideoTrackSubscription != null){
                this.speakerVideoTrackSubscription.unsubscribe();
                this.speakerVideoTrackSubscription = null;
            }
        }

        /**
         * Visible while pinned or while the timer has not expired; posted to the UI thread because
         * it is also called from subscription callbacks.
         */
        private void checkVisibility(){
            Threading.runOnUiThread(() -> {
                if(this.buttonBar != null){
                    ViewUtils.setVisibleOrGone(this.buttonBar, this.lockButtonBarVisible || !this.timerExpired);
                }
            });
        }
    }

    /**
     * Fixes the target class to CallActivity; each override here only forwards to
     * CallIntentHelper.
     */
    public static class IntentHelper extends CallIntentHelper<CallActivity.IntentHelper> {
        protected IntentHelper(Intent intent) {
            super(intent);
        }

        protected IntentHelper(Context context) {
            super(context, CallActivity.class);
        }

        protected IntentHelper(Context context, String apiToken, String notificationDisplayName, long conversationId, String callFromNumber) {
            super(context, CallActivity.class, apiToken, notificationDisplayName, conversationId, callFromNumber);
        }

        @Override
        public void startActivity(Context context) {
            super.startActivity(context);
        }

        protected IntentHelper(Context context, CallIntentHelper<?> copyFrom) {
            super(context, CallActivity.class, copyFrom);
        }

        @Override
        protected CallActivity.IntentHelper copyFrom(CallIntentHelper<?> from) {
            return super.copyFrom(from);
        }
    }

    /**
     * Its fields are filled by CallActivity$ViewHolder_ViewBinding. The constructor caches each
     * flipper child's index so the show methods switch by index; indexOfChild gives -1 for a view
     * that is not a direct child of its flipper.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

        @BindView(R.id.callActivity_video_selfContainer) View selfVideoContainer;
        @BindView(R.id.callActivity_video_self) VideoView selfVideoView;
        @BindView(R.id.callActivity_video_selfFlipper) ViewFlipper selfVideoFlipper;
        @BindView(R.id.callActivity_video_selfName) TextView selfName;
        @BindView(R.id.callActivity_video_selfMuted) View selfMutedView;

        @BindView(R.id.primary_video_view)
        FrameLayout primaryVideoView;

        @BindView(R.id.callActivity_otherVideo_outerContainer) View otherVideoOuter;
        @BindView(R.id.callActivity_otherVideo_innerContainer) View otherVideoInner;
        @BindView(R.id.callActivity_otherParticipantsLayout) VideoViewLayout otherParticipantsLayout;

        @BindView(R.id.callActivity_status_video) TextView videoStatus;
        @BindView(R.id.callActivity_firstParticipantContainer) View firstParticipantContainer;
        @BindView(R.id.callActivity_firstParticipantImage) View firstParticipantImage;
        @BindView(R.id.callActivity_lastParticipantContainer) View lastParticipantContainer;
        @BindView(R.id.callActivity_lastParticipantImage) View lastParticipantImage;
        @BindView(R.id.callActivity_video_audioMuted) View videoAudioMuted;

        @BindView(R.id.callActivity_bottomButtons) View bottomButtons;
        @BindView(R.id.connect_action_fab) ExtendedFloatingActionButton connectActionFab;
        @BindView(R.id.switch_camera_action_fab) FloatingActionButton switchCameraActionFab;
        @BindView(R.id.local_video_action_fab) FloatingActionButton localVideoActionFab;
        @BindView(R.id.add_participant_action_fab) ExtendedFloatingActionButton addParticipantActionFab;
        @BindView(R.id.callActivity_audioFlipper) ViewFlipper audioFlipper;
        @BindView(R.id.callActivity_speakerphoneToggleFab) FloatingActionButton speakerphoneToggleFab;
        @BindView(R.id.callActivity_audioSwitchFab) FloatingActionButton audioSwitchFab;
        @BindView(R.id.mute_action_fab) FloatingActionButton muteActionFab;

        private final int indexSpeakerphoneToggle;
        private final int indexAudioSwitch;
        private final int indexMyName;
        private final int indexMyVideo;

        public ViewHolder(Activity activity) {
            super(activity);

            // These indexes are computed once and assume the flippers' children never change
            // afterwards.
            this.indexSpeakerphoneToggle = audioFlipper.indexOfChild(speakerphoneToggleFab);
            this.indexAudioSwitch = audioFlipper.indexOfChild(audioSwitchFab);
            this.indexMyName = selfVideoFlipper.indexOfChild(selfName);
            this.indexMyVideo = selfVideoFlipper.indexOfChild(selfVideoView);
        }

        public void showSpeakerphoneToggle(){
            audioFlipper.setDisplayedChild(this.indexSpeakerphoneToggle);
        }

        public void showAudioSwitch(){
            audioFlipper.setDisplayedChild(this.indexAudioSwitch);
        }

        public void showMyVideoOff(){
            selfVideoFlipper.setDisplayedChild(this.indexMyName);
        }

        public void showMyVideoOn(){
            selfVideoFlipper.setDisplayedChild(this.indexMyVideo);
        }

        /**
         * VISIBLE and INVISIBLE, not GONE, so the indicator's space stays reserved in both states.
         */
        public void showAudioMuted(){
            videoAudioMuted.setVisibility(View.VISIBLE);
        }

        public void hideAudioMuted(){
            videoAudioMuted.setVisibility(View.INVISIBLE);
        }

        /**
         * Empties and removes the status line; setStatusText with suppressDisplay true does the
         * same.
         */
        public void clearStatusText(){
            videoStatus.setText("");
            videoStatus.setVisibility(View.GONE);
        }

        public void setStatusText(@StringRes int statusTextRes){
            setStatusText(statusTextRes, false);
        }

        /**
         * With suppressDisplay true the resource is ignored and the line is cleared and hidden;
         * otherwise its text is shown.
         */
        public void setStatusText(@StringRes int statusTextRes, boolean suppressDisplay){

            if(!suppressDisplay){
                videoStatus.setText(statusTextRes);
                videoStatus.setVisibility(View.VISIBLE);
            } else {
                videoStatus.setText("");
                videoStatus.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Built from a context and the popup layout resource; its three option views are bound by
     * CallActivity$PopupViewHolder_ViewBinding and get their click listeners in initializeUI.
     */
    static class PopupViewHolder extends com.fenrolio.android.ui.ViewHolder{
        @BindView(R.id.audioDevicePopup_earpiece) View earpiece;
        @BindView(R.id.audioDevicePopup_speakerphone) View speakerphone;
        @BindView(R.id.audioDevicePopup_bluetooth) View bluetooth;

        public PopupViewHolder(Context context) {
            super(context, R.layout.layout_audio_device_popup);
        }
    }

}
