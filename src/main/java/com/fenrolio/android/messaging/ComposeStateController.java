/*
 * Runs the message compose bar. It switches between typing text, recording a voice memo by
 * press-and-hold, and previewing a finished recording before sending it. ComposeStateController
 * picks which buttons to show from three inputs: whether a recorded temp file is held, the
 * delegate's attachment count, and the text length. The nested RecordButtonHelper owns the gesture
 * on the audio button: a 300 ms press animation before recording starts, a slide left past a
 * threshold to cancel, and a release to stop. On release it hands the temp file back through
 * onRecordingFinished. A non-null currentPlaybackFile is the one piece of state that marks preview
 * mode, and cleanup clears it together with any playback and recording.
 */
package com.fenrolio.android.messaging;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenrolio.android.R;
import com.fenrolio.android.common.FormatUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.utils.AfterTextChangedListener;
import com.fenrolio.android.util.TaggedLogger;
import com.raizlabs.coreutils.threading.ThreadingUtils;

import java.io.File;
import java.io.IOException;

public class ComposeStateController
{
    private static final TaggedLogger logger = new TaggedLogger(
            Singletons.getLogger(), "ComposeStateController");

    /**
     * Callbacks into the hosting screen. The send methods return whether the send succeeded, and
     * that result decides whether local state is cleared.
     */
    public interface ViewDelegate
    {
        boolean hasPermission(String permission);
        void requestPermissions(String[] permissions);

        int getAttachmentCount();

        void onRecordingStarted();
        boolean sendAudioMessage(File audioMessage);

        void onSendPressed();
        boolean sendTextMessage(String text);
        void onTextChanged(String text);
    }

    private final MessagesComposeViewHolder viewHolder;
    private final ViewDelegate viewDelegate;

    private final AudioRecordingFileManager fileManager;
    private final AudioRecordingHelper recordingHelper;
    private final RecordButtonHelper recordButtonHelper;

    /**
     * When false, edits still refresh the buttons but are no longer passed to the delegate.
     * Nothing in this class sets it back to true.
     */
    private boolean notifyTextChanges = true;

    /**
     * Created for each finished recording to play it back in the preview area. It is released by
     * cleanup or when a newer recording replaces it.
     */
    private AudioPlaybackHelper playbackHelper;
    /**
     * Non-null exactly while a recording waits to be sent or discarded. hasAudioRecording and both
     * button refreshes branch on it.
     */
    private AudioRecordingFileManager.TempFile currentPlaybackFile;
    /**
     * Length of the held recording in milliseconds. It is not cleared by cleanup, which lets the
     * send path read it after cleanup has run.
     */
    private long currentPlaybackDuration;

    public ComposeStateController(MessagesComposeViewHolder viewHolder, ViewDelegate viewDelegate)
    {
        this.viewHolder = viewHolder;
        this.viewDelegate = viewDelegate;

        final Context context = viewHolder.getContext();

        fileManager = new AudioRecordingFileManager(context);
        recordingHelper = new AudioRecordingHelper(context, fileManager);
        // The helper calls back into this controller: the first method reference runs on every
        // reset of the record button, and the second receives the finished recording.
        recordButtonHelper = new RecordButtonHelper(
                viewHolder, viewDelegate, recordingHelper, this::updateComposeStateAndButtons,
                this::onRecordingFinished);

        viewHolder.composeBoxTextWatcher = new AfterTextChangedListener()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Refreshing on every edit shows the send button as soon as text appears and
                // brings back the audio button when the box is emptied.
                updateButtons();

                if (notifyTextChanges) {
                    viewDelegate.onTextChanged(s.toString());
                }
            }
        };

        viewHolder.composeBox.addTextChangedListener(viewHolder.composeBoxTextWatcher);

        viewHolder.clearButton.setOnClickListener((v) ->
            {
                // Discarding also cancels any recording still running and returns to text mode
                // before the buttons are refreshed.
                discardAudio();
                updateButtons();
            });
        viewHolder.sendButton.setOnClickListener((v) ->
            onSendPressed(v.getContext()));
    }

    /**
     * Stops forwarding compose box text changes to the view delegate.
     */
    public void turnOffTextWatcher() {
        notifyTextChanges = false;
    }

    public void refreshBluetoothHeadstateState()
    {
        recordingHelper.getBluetoothHeadsetHelper().getStateHelper().refreshState();
    }

    public void onViewCreated()
    {
        updateButtons();
    }

    /**
     * Only pauses preview playback. A recording in progress is left to the record button's own
     * handling.
     */
    public void onViewStopped()
    {
        if(playbackHelper != null)
        {
            playbackHelper.pause();
        }
    }

    public void onAttachmentsChanged()
    {
        updateButtons();
    }

    public boolean hasAudioRecording()
    {
        return currentPlaybackFile != null;
    }

    /**
     * Drops the held recording, returns the bar to text entry with focus on the box, and reports
     * the discard to analytics.
     */
    public void discardAudio()
    {
        cleanup();

        viewHolder.flipToComposeText();
        viewHolder.composeBox.requestFocus();
        viewHolder.showPhotoButton();

        Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                .discardRecording();
    }

    /**
     * Releases the player before deleting the temp file it was built from, then cancels recording
     * and resets the record button. Because that reset calls updateComposeStateAndButtons after
     * the file has been cleared, the bar flips back to text mode. The null checks let this run
     * when nothing was recorded.
     */
    public void cleanup()
    {
        if(playbackHelper != null)
        {
            playbackHelper.cleanup();
            playbackHelper = null;
        }

        if(currentPlaybackFile != null)
        {
            currentPlaybackFile.deleteTemp();
            currentPlaybackFile = null;
        }

        recordingHelper.cancel();
        recordButtonHelper.cleanup();
    }

    /**
     * A held recording takes priority. When one exists only the audio is sent, and the trimmed
     * text is used only in the text branch. Either way the delegate is told about the press and
     * the bar is refreshed.
     */
    void onSendPressed(Context context)
    {
        final String messageText = viewHolder.composeBox.getText().toString().trim();

        if(hasAudioRecording())
        {
            try
            {
                // save turns the temp recording into a file to send. A null result means no file
                // was obtained, so the temp file is deleted and the preview state dropped.
                final File audioFile = currentPlaybackFile.save();
                if(audioFile != null)
                {
                    final boolean sendSuccess = viewDelegate.sendAudioMessage(audioFile);
                    if (sendSuccess)
                    {
                        // On success the recording is cleared first. The duration survives
                        // cleanup, so for example 65400 ms reports as 65 seconds.
                        cleanup();

                        final int durationSeconds = (int)(currentPlaybackDuration / 1000);
                        Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                                .sentAudioMessage(durationSeconds);
                    }
                    else
                    {
                        // On a failed send the recording is kept, so the preview stays up and the
                        // user can press send again.
                        PMDUtils.logError(new Exception("Failed to send audio message"),
                                "Failed to send audio message");

                        Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                                .error("send_failed");
                    }
                }
                else
                {
                    PMDUtils.logError(new Exception("Failed to obtain audio message"),
                            "Failed to obtain audio message");

                    currentPlaybackFile.deleteTemp();
                    currentPlaybackFile = null;

                    Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                            .error("file_missing");
                }
            }
            catch (final IOException e)
            {
                // A save failure also keeps the recording in place.
                PMDUtils.logError(new IOException("Failed to save audio message", e),
                        "Failed to save audio message");

                Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                        .error("save_failure");
            }
        }
        else if (!TextUtils.isEmpty(messageText) || viewDelegate.getAttachmentCount() > 0)
        {
            final boolean sendSuccess = viewDelegate.sendTextMessage(messageText);
            if(sendSuccess)
            {
                // Only cleared on success. Clearing fires the text watcher, which refreshes the
                // buttons and, while notifications are on, reports the empty text to the delegate.
                viewHolder.composeBox.setText("");
            }
        }

        // Called on every press, including presses that sent nothing or whose send failed.
        viewDelegate.onSendPressed();

        updateComposeStateAndButtons();
    }

    /**
     * Also handed to RecordButtonHelper as refreshComposeState, so it runs each time the record
     * button resets.
     */
    void updateComposeStateAndButtons()
    {
        if(hasAudioRecording())
        {
            viewHolder.flipToPlayback();
        }
        else
        {
            viewHolder.flipToComposeText();
        }
        updateButtons();
    }

    /**
     * Priority order: a held recording shows send and clear; otherwise attachments or any text
     * show send; otherwise the audio button shows. The text check counts untrimmed characters,
     * unlike onSendPressed.
     */
    void updateButtons()
    {
        if(hasAudioRecording())
        {
            viewHolder.showSendButton();
            viewHolder.showClearButton();
            recordButtonHelper.hideAudioHint();
        }
        else if (viewDelegate.getAttachmentCount() > 0 ||
                (viewHolder.composeBox.getText().length() > 0))
        {
            viewHolder.showSendButton();
            viewHolder.showPhotoButton();
            recordButtonHelper.hideAudioHint();
        }
        else
        {
            // The idle branch leaves the audio hint alone, so a hint shown after a short tap stays
            // until its own timer hides it.
            viewHolder.showAudioButton();
            viewHolder.showPhotoButton();
        }
    }

    /**
     * Takes over the recorder's temp file and its length in milliseconds, switches to preview, and
     * builds a fresh player. A playback load error shows a short toast and is reported to
     * analytics.
     */
    void onRecordingFinished(AudioRecordingFileManager.TempFile tempFile, long duration)
    {
        currentPlaybackFile = tempFile;
        currentPlaybackDuration = duration;

        viewHolder.flipToPlayback();

        viewHolder.showSendButton();
        viewHolder.showClearButton();

        if(playbackHelper != null)
        {
            playbackHelper.cleanup();
        }
        playbackHelper = new AudioPlaybackHelper(tempFile.getTempFile(), viewHolder.playbackContainer);
        playbackHelper.init((file, view) ->
        {
            Toast.makeText(viewHolder.getContext(),
                    R.string.Messages_Audio_FailedToLoadMedia,
                    Toast.LENGTH_SHORT).show();
            Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                    .error("recording_playback");
        });
    }

    /**
     * Drives the press-and-hold record button. A press starts a 300 ms grow animation and
     * schedules startRecordingRunnable. When the recorder confirms, onRecordingStarted begins a
     * pulsing loop and a once-per-second timer. A release or cancel goes through reset, which
     * animates the button back and refreshes the compose state.
     */
    private static class RecordButtonHelper
    {
        interface RecordingFinishedListener
        {
            void onRecordingFinished(AudioRecordingFileManager.TempFile tempFile, long duration);
        }

        private final MessagesComposeViewHolder viewHolder;
        private final ViewDelegate viewDelegate;
        private final AudioRecordingHelper recordingHelper;
        private final Handler uiHandler;
        /**
         * Pixel distance the finger must slide left of its press point, while recording, to arm
         * release-to-cancel.
         */
        private final float cancelDistance;
        private final Runnable refreshComposeState;
        private final Vibrator vibrator;

        /**
         * The pulsing animation that runs while recording. It is non-null from onRecordingStarted
         * until reset cancels it.
         */
        private AnimatorSet recordingLoopAnim;

        /**
         * Set when startRecordingRunnable fires and cleared by reset or onRecordingStarted. It
         * lets a late start confirmation be ignored after the press has already ended.
         */
        private boolean starting;
        /**
         * True while the reset animation runs. Touch events are swallowed during that time.
         */
        private boolean resetting;
        /**
         * True from the recorder's start confirmation until release or cancel. It gates slide
         * handling and the timer updates.
         */
        private boolean recording;
        /**
         * Cached once the record permission is seen granted, so later touches skip the delegate
         * check. Nothing clears it.
         */
        private boolean hasPermission;

        public RecordButtonHelper(MessagesComposeViewHolder viewHolder,
                                  ViewDelegate viewDelegate,
                                  AudioRecordingHelper recordingHelper,
                                  Runnable refreshComposeState,
                                  RecordingFinishedListener recordingFinished)
        {
            this.viewHolder = viewHolder;
            this.viewDelegate = viewDelegate;
            this.recordingHelper = recordingHelper;
            this.refreshComposeState = refreshComposeState;

            // Vibrator.class with getSystemService(Class) needs API 23 or later.
            vibrator = viewHolder.getContext().getSystemService(Vibrator.class);

            uiHandler = ThreadingUtils.getUIHandler();

            final Resources res = viewHolder.getContext().getResources();
            cancelDistance = res.getDimensionPixelSize(R.dimen.AudioRecording_CancelDistance);

            viewHolder.flipToComposeText();
            viewHolder.audioButton.setOnTouchListener(new View.OnTouchListener()
            {
                // Serves both as the press animation's length and as the wait before recording is
                // requested. Releasing earlier cancels the pending start and counts as a short
                // tap.
                private static final long START_DELAY = 300;
                // Set only by cancel(). ACTION_DOWN clears it and the other two fields below for
                // each new gesture.
                private boolean isCancel;
                private boolean withinCancelBounds;
                private float startX;

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Without permission every event is consumed and nothing else happens. Only
                    // ACTION_DOWN asks for permission, so a single gesture does not prompt
                    // repeatedly.
                    if(!checkPermissions(event.getAction() == MotionEvent.ACTION_DOWN))
                    {
                        return true;
                    }

                    // A press that lands during the 300 ms reset animation is ignored, and so is
                    // its matching release.
                    if(resetting)
                    {
                        return true;
                    }

                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            isCancel = false;
                            withinCancelBounds = false;

                            // Clears callbacks left from an earlier press so an old pending start
                            // or timer tick cannot fire during this gesture.
                            uiHandler.removeCallbacks(updateRecordingTimeRunnable);
                            uiHandler.removeCallbacks(startRecordingRunnable);

                            // Grows the button from 1x to 3x and the pressed overlay from 0 to 1
                            // over the start delay.
                            final AnimatorSet selectedAnim = new AnimatorSet();
                            selectedAnim.play(createScaleAnimator(v, 1, 3))
                                    .with(createScaleAnimator(RecordButtonHelper.this.viewHolder.audioButtonPressed, 0, 1));
                            selectedAnim.setDuration(START_DELAY);
                            selectedAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                            selectedAnim.start();

                            uiHandler.postDelayed(startRecordingRunnable, START_DELAY);

                            // Gives the recorder the start delay to get ready before start is
                            // called.
                            recordingHelper.prepare();

                            startX = event.getRawX();

                            // Re-enabled when a reset animation ends.
                            RecordButtonHelper.this.viewHolder.photoButton.setEnabled(false);

                            break;
                        }

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        {
                            // Removing the pending start here is what keeps a release before 300
                            // ms from ever starting a recording.
                            uiHandler.removeCallbacks(updateRecordingTimeRunnable);
                            uiHandler.removeCallbacks(startRecordingRunnable);

                            // Only becomes true during a slide while recording. The recording is
                            // discarded instead of being handed back.
                            if (withinCancelBounds)
                            {
                                cancel();
                                Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                                        .cancelRecording();
                                break;
                            }

                            // Clearing recording at once stops the timer from rescheduling. The
                            // recorder is stopped and its file passed on only after the reset
                            // animation ends. A null file shows an error dialog instead.
                            if (recording)
                            {
                                recording = false;
                                RecordButtonHelper.this.viewHolder.audioButton
                                        .performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                                reset(() ->
                                {
                                    final AudioRecordingFileManager.TempFile tempFile = recordingHelper.stop();
                                    if (tempFile != null)
                                    {
                                        // The runtime is read after stop, so it gives the length
                                        // of the finished recording.
                                        recordingFinished.onRecordingFinished(tempFile,
                                                recordingHelper.getRuntimeMillis());
                                        Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                                                .finishRecording();
                                    }
                                    else
                                    {
                                        new AlertDialog.Builder(RecordButtonHelper.this.viewHolder.getContext(),
                                                R.style.PmdAlertDialogStyle)
                                                .setTitle(R.string.Error_Sorry)
                                                .setMessage(R.string.Messages_Audio_RecordingError)
                                                .setPositiveButton(R.string.Action_OK, null)
                                                .show();
                                        Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                                                .error("audio_recording");
                                        PMDUtils.logWarning(new IOException(), "unable to create voice memo");
                                    }
                                });
                            }
                            else
                            {
                                // Reached after a short tap, or when a start was requested but not
                                // yet confirmed. reset clears starting, so a late onStarted is
                                // then ignored.
                                recordingHelper.stop();
                                reset();

                                if (!isCancel)
                                {
                                    showAudioHint();
                                }
                            }
                            break;
                        }

                        case MotionEvent.ACTION_MOVE:
                        {
                            // dx is negative for leftward movement. For example, with a 100 px
                            // threshold, a press at x=500 and a finger at x=380 give dx=-120,
                            // which arms cancel. The button then stops following the finger until
                            // it comes back.
                            if (recording)
                            {
                                final float dx = event.getRawX() - startX;
                                if (dx < -cancelDistance)
                                {
                                    if (!withinCancelBounds)
                                    {
                                        // The phone vibrates once on each crossing of the
                                        // threshold, in either direction, not on every move event.
                                        withinCancelBounds = true;
                                        vibrateCancelThreshold();
                                    }
                                    RecordButtonHelper.this.viewHolder.flipToReleaseToCancel();
                                    return true;
                                }
                                else if(withinCancelBounds)
                                {
                                    withinCancelBounds = false;
                                    vibrateCancelThreshold();
                                }

                                RecordButtonHelper.this.viewHolder.flipToComposeAudio();
                                // Outside cancel range the button tracks the finger horizontally,
                                // including to the right. reset animates the offset back to 0.
                                v.setTranslationX(dx);
                            }

                            break;
                        }
                    }
                    return true;
                }

                // Passes no completion action to reset, so no file is handed back.
                private void cancel()
                {
                    isCancel = true;
                    recording = false;
                    recordingHelper.cancel();
                    reset();
                }
            });

            hideAudioHint();
        }

        /**
         * Cancels any recording and animates the button back. Through reset it also runs the
         * controller's state refresh.
         */
        public void cleanup()
        {
            recordingHelper.cancel();
            reset();
        }

        private void reset()
        {
            reset(null);
        }

        /**
         * The order matters. starting is cleared and pending callbacks are removed so no start or
         * tick fires after this point. Cancelling the loop triggers its listener, which restores
         * the scales. The animation then runs from the button's current scale and offset back to
         * rest over 300 ms. refreshComposeState runs immediately rather than at the end, so on a
         * finished recording it runs before the file exists, and onRecordingFinished switches to
         * preview itself.
         */
        private void reset(Runnable animCompleteAction)
        {
            resetting = true;
            starting = false;

            uiHandler.removeCallbacks(startRecordingRunnable);
            uiHandler.removeCallbacks(updateRecordingTimeRunnable);

            final View buttonView = viewHolder.audioButton;
            if(recordingLoopAnim != null)
            {
                recordingLoopAnim.cancel();
                recordingLoopAnim = null;
            }
            final AnimatorSet resetAnim = new AnimatorSet();
            resetAnim.play(createScaleAnimator(buttonView, buttonView.getScaleX(), 1))
                    .with(createScaleAnimator(viewHolder.audioButtonPressed,
                            viewHolder.audioButtonPressed.getScaleX(), 0))
                    .with(ObjectAnimator.ofFloat(buttonView, "translationX",
                            buttonView.getTranslationX(), 0));
            resetAnim.setDuration(300);
            resetAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            resetAnim.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Touch input and the photo button come back only when the animation finishes.
                    // The completion action runs last.
                    resetting = false;
                    viewHolder.photoButton.setEnabled(true);
                    if(animCompleteAction != null)
                    {
                        animCompleteAction.run();
                    }
                }
            });
            resetAnim.start();

            refreshComposeState.run();

            viewHolder.composeBox.requestFocus();
        }

        /**
         * The hint stays for 2000 ms. Showing it again restarts that timer.
         */
        private void showAudioHint()
        {
            viewHolder.audioHint.setVisibility(View.VISIBLE);
            uiHandler.removeCallbacks(hideAudioHintRunnable);
            uiHandler.postDelayed(hideAudioHintRunnable, 2000);
        }

        private final Runnable hideAudioHintRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                hideAudioHint();
            }
        };

        public void hideAudioHint()
        {
            viewHolder.audioHint.setVisibility(View.GONE);
        }

        /**
         * Returns whether recording is allowed. When it is not, it asks for the permission only if
         * isRequesting is true.
         */
        private boolean checkPermissions(boolean isRequesting)
        {
            if(hasPermission)
            {
                return true;
            }
            else if (viewDelegate.hasPermission(Manifest.permission.RECORD_AUDIO))
            {
                hasPermission = true;
                return true;
            }
            else
            {
                if (isRequesting)
                {
                    // only ask for the permission when the touch starts
                    viewDelegate.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO });
                }
                return false;
            }
        }

        /**
         * Scales X and Y together from start to end. The duration comes from whichever set the
         * result is placed in.
         */
        private AnimatorSet createScaleAnimator(View v, float start, float end)
        {
            final ObjectAnimator selectedGrowX = ObjectAnimator.ofFloat(v, "scaleX", start, end);
            final ObjectAnimator selectedGrowY = ObjectAnimator.ofFloat(v, "scaleY", start, end);
            final AnimatorSet set = new AnimatorSet();
            set.play(selectedGrowX).with(selectedGrowY);
            return set;
        }

        /**
         * Requests recording after the press delay. The listener callbacks are moved onto the UI
         * thread because they touch views. The haptic tick and the analytics event fire when start
         * is requested, not when it is confirmed.
         */
        private final Runnable startRecordingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                starting = true;
                recordingHelper.start(new AudioRecordingHelper.StartListener()
                {
                    @Override
                    public void onBluetoothHeadsetFailed()
                    {
                        ThreadingUtils.runOnUIThread(() ->
                            Toast.makeText(viewHolder.getContext(),
                                    R.string.Messages_Audio_BluetoothError,
                                    Toast.LENGTH_LONG).show());
                        Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                                .error("bluetooth_headset");
                        PMDUtils.logError(new UnsupportedOperationException(),
                                "failed to connect bluetooth for call");
                    }

                    @Override
                    public void onStarted()
                    {
                        ThreadingUtils.runOnUIThread(RecordButtonHelper.this::onRecordingStarted);
                    }

                    @Override
                    public void onStartFailed()
                    {
                        // reset also clears starting, so the bar returns to rest without ever
                        // entering recording mode.
                        ThreadingUtils.runOnUIThread(RecordButtonHelper.this::reset);
                    }
                });
                viewHolder.audioButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                Singletons.getAnalyticsManager().getEvents().messaging().voiceMemo()
                        .startRecording();
            }
        };

        /**
         * Shows whole elapsed seconds and schedules the next tick at the next whole-second
         * boundary. For example, at 2350 ms it shows 2 seconds and runs again 650 ms later, at
         * 3000 ms. It stops once recording is false.
         */
        private final Runnable updateRecordingTimeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(recording)
                {
                    final long runtimeMillis = recordingHelper.getRuntimeMillis();
                    final int runtimeSeconds = (int) (runtimeMillis / 1000);
                    viewHolder.audioRecordingTime.setText(
                            FormatUtils.formatMinutesSeconds(runtimeSeconds));

                    final long nextUpdateInMillis = 1000 - (runtimeMillis % 1000);
                    uiHandler.postDelayed(this, nextUpdateInMillis);
                }
            }
        };

        private void onRecordingStarted()
        {
            // False when reset or a release has already happened before the recorder confirmed
            // start.
            if (!starting)
            {
                return;
            }

            viewDelegate.onRecordingStarted();
            starting = false;
            recording = true;

            hideAudioHint();

            viewHolder.audioButton.requestFocus();

            // One immediate run shows the time right away and starts the chain of ticks.
            updateRecordingTimeRunnable.run();

            viewHolder.flipToComposeAudio();

            // The fill pulses between 1x and 1.2x, and the dot and the cancel label between 1x and
            // 1.5x, all in parallel. setDuration(600) applies to each grow and each shrink, so one
            // cycle lasts about 1200 ms.
            final AnimatorSet buttonGrow = createScaleAnimator(viewHolder.audioButtonFill, 1, 1.2f);
            final AnimatorSet buttonShrink = createScaleAnimator(viewHolder.audioButtonFill, 1.2f, 1);

            final AnimatorSet buttonFillSequence = new AnimatorSet();
            buttonFillSequence.playSequentially(buttonGrow, buttonShrink);
            buttonFillSequence.setInterpolator(new AccelerateDecelerateInterpolator());

            final AnimatorSet dotGrow = createScaleAnimator(viewHolder.audioRecordingDot, 1, 1.5f);
            final AnimatorSet dotShrink = createScaleAnimator(viewHolder.audioRecordingDot, 1.5f, 1);

            final AnimatorSet dotCancelGrow = createScaleAnimator(viewHolder.releaseToCancel, 1, 1.5f);
            final AnimatorSet dotCancelShrink = createScaleAnimator(viewHolder.releaseToCancel, 1.5f, 1);

            final AnimatorSet dotSequence = new AnimatorSet();
            dotSequence.playSequentially(dotGrow, dotShrink);

            final AnimatorSet cancelSequence = new AnimatorSet();
            cancelSequence.playSequentially(dotCancelGrow, dotCancelShrink);

            recordingLoopAnim = new AnimatorSet();
            recordingLoopAnim.play(buttonFillSequence).with(dotSequence).with(cancelSequence);
            recordingLoopAnim.setDuration(600);
            // Restarting on end makes the loop repeat. Cancel also delivers onAnimationEnd, so the
            // canceled flag of this listener instance stops a restart after reset.
            recordingLoopAnim.addListener(new AnimatorListenerAdapter()
            {
                boolean canceled = false;

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if(!canceled)
                    {
                        recordingLoopAnim.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    // reset persists these scaled values and they need to be reset
                    canceled = true;
                    viewHolder.audioButtonFill.setScaleX(1);
                    viewHolder.audioButtonFill.setScaleY(1);
                    viewHolder.audioRecordingDot.setScaleX(1);
                    viewHolder.audioRecordingDot.setScaleY(1);
                    viewHolder.releaseToCancel.setScaleX(1);
                    viewHolder.releaseToCancel.setScaleY(1);
                }
            });

            recordingLoopAnim.start();
            vibrateRecordingStart();
        }

        private void vibrateRecordingStart()
        {
            vibrateCancelThreshold();
        }

        /**
         * A 20 ms one-shot at default amplitude. VibrationEffect exists only from API 26, so older
         * devices use the duration-only call.
         */
        private void vibrateCancelThreshold()
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else
            {
                vibrator.vibrate(20);
            }
        }
    }
}
