/*
 * Runs a full-screen capture screen that takes either one photo or one video, chosen by an intent
 * extra, and writes it to the file path given in the intent. It finishes with RESULT_OK on
 * success, or with RESULT_CANCELED on a permission, camera or save failure. onCreate binds views
 * through ViewHolder, sets the CameraView mode and wires the buttons, and the lifecycle callbacks
 * open, close and destroy the camera. Once the camera opens, the listener configures the flip and
 * flash buttons from the detected options and installs scale animations for them. The
 * initiatedCapture flag, set when capture begins, freezes the facing toggle and the button setup,
 * and VideoLock holds back a stop request until a recording has run long enough.
 */
package com.fenrolio.android.camera;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.FileCallback;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.util.Threading;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraActivity extends PMDActivity {

    /**
     * Cycle order for the flash toggle; setupCameraButtons keeps the modes of this order that the
     * camera supports, so the first supported one here becomes the default.
     */
    private static final Flash[] ORDERED_FLASH_MODES_PICTURE = new Flash[]{Flash.OFF, Flash.AUTO, Flash.ON};
    /**
     * Empty, so in video mode the filtered list is always empty, the flash toggle is hidden and
     * flash is set to OFF.
     */
    private static final Flash[] ORDERED_FLASH_MODES_VIDEO = new Flash[]{};

    /**
     * Builds the launch intent with the output path; callers add asVideo() for video, otherwise
     * the screen takes a picture.
     */
    public static IntentHelper newIntent(Context context, String path) {
        return new IntentHelper(context).withFilePath(path);
    }

    public static IntentHelper parseIntent(Intent intent) {
        return new IntentHelper(intent);
    }

    public static class IntentHelper extends com.fenrolio.android.common.intenthelpers.IntentHelper {
        IntentHelper(Context context) {
            super(context, CameraActivity.class);
        }

        private IntentHelper(Intent intent) {
            super(intent);
        }

        @Override
        public ActivityForResultHelper forActivityResult() {
            return super.forActivityResult();
        }

        /**
         * Removing the extra, rather than setting it to false, leaves isVideo() to fall back to
         * its default of false.
         */
        public IntentHelper asPicture() {
            getIntent().removeExtra(Extras.AS_VIDEO);
            return this;
        }

        public IntentHelper asVideo() {
            getIntent().putExtra(Extras.AS_VIDEO, true);
            return this;
        }

        public boolean isVideo() {
            return getIntent().getBooleanExtra(Extras.AS_VIDEO, false);
        }

        public IntentHelper withFilePath(String path) {
            getIntent().putExtra(Extras.FILE_PATH, path);
            return this;
        }

        public String getFilePath() {
            return getIntent().getStringExtra(Extras.FILE_PATH);
        }

        static class Extras {
            static final String AS_VIDEO = "asVideo";
            static final String FILE_PATH = "filePath";
        }
    }

    /**
     * Looks up the screen's views once and keeps the ViewFlipper child indices, so the capture
     * area can be switched by index between the photo button, the video button and the loading
     * view.
     */
    static class ViewHolder {
        final CameraView cameraView;
        final View cameraToggle;
        final ImageButton flashToggle;
        final View photoCaptureButton;
        final VideoCaptureButton videoCaptureButton;
        final View loading;

        final ViewFlipper captureFlipper;

        final int indexPhotoCapture, indexVideoCapture, indexLoading;

        public ViewHolder(Activity activity) {
            cameraView = activity.findViewById(R.id.activity_camera_cameraView);
            cameraToggle = activity.findViewById(R.id.activity_camera_cameraToggle);
            flashToggle = activity.findViewById(R.id.activity_camera_flashToggle);

            captureFlipper = activity.findViewById(R.id.activity_camera_captureFlipper);
            photoCaptureButton = captureFlipper.findViewById(R.id.activity_camera_capture);
            videoCaptureButton = captureFlipper.findViewById(R.id.activity_camera_videoCapture);
            loading = captureFlipper.findViewById(R.id.activity_camera_loading);

            // Indices come from the flipper's own child order, so each of these views must be a
            // direct child of the flipper, otherwise indexOfChild returns -1.
            indexPhotoCapture = captureFlipper.indexOfChild(photoCaptureButton);
            indexVideoCapture = captureFlipper.indexOfChild(videoCaptureButton);
            indexLoading = captureFlipper.indexOfChild(loading);
        }

        /**
         * Shows the icon for the given mode; only OFF, AUTO and ON have icons in flashDrawables.
         */
        public void setFlashMode(Flash flash) {
            flashToggle.setImageResource(flashDrawables.get(flash));
        }

        public void showPhotoCapture() {
            captureFlipper.setDisplayedChild(indexPhotoCapture);
        }

        public void showVideoCapture() {
            captureFlipper.setDisplayedChild(indexVideoCapture);
        }

        public void showLoading() {
            captureFlipper.setDisplayedChild(indexLoading);
        }

        private static Map<Flash, Integer> flashDrawables;

        static {
            flashDrawables = new HashMap<>();
            flashDrawables.put(Flash.AUTO, R.drawable.ic_flash_auto);
            flashDrawables.put(Flash.ON,  R.drawable.ic_flash_on);
            flashDrawables.put(Flash.OFF, R.drawable.ic_flash_off);
        }
    }

    //<editor-fold desc="Video lock">
    // Defers a stop request until the video has been recording for at least MIN_VIDEO_DURATION
    private class VideoLock {
        /**
         * Milliseconds, as passed to postDelayed.
         */
        private static final long MIN_VIDEO_DURATION = 1500;

        /**
         * Both flags are read and written only while holding the VideoLock monitor, which is
         * shared by the stop path and the delayed unlock.
         */
        private boolean unlocked = false;
        private boolean awaitingStop;

        /**
         * Called from onVideoRecordingStart; relocks and restarts the timer, removing any pending
         * unlock first so that a timer left from an earlier recording can't unlock this one early.
         */
        public void onVideoStart() {
            synchronized (this) {
                unlocked = false;
                Threading.getUiHandler().removeCallbacks(unlockRunnable);
                Threading.getUiHandler().postDelayed(unlockRunnable, MIN_VIDEO_DURATION);
            }
        }

        /**
         * Before the minimum duration has passed, the request is only recorded and unlockRunnable
         * carries it out; afterwards the camera stops at once. For example, a tap 600 ms into a
         * recording stops it at about 1500 ms.
         */
        public void stopVideo() {
            synchronized (this) {
                if (!unlocked) {
                    awaitingStop = true;
                } else {
                    doStopVideo();
                }
            }
        }

        /**
         * Runs on the UI handler once MIN_VIDEO_DURATION has passed since the last onVideoStart,
         * unlocks, and performs any stop that was requested early.
         */
        private final Runnable unlockRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (VideoLock.this) {
                    unlocked = true;

                    if (awaitingStop) {
                        doStopVideo();
                        awaitingStop = false;
                    }

                    Threading.getUiHandler().removeCallbacks(this);
                }
            }
        };
    }
    //</editor-fold>

    private ViewHolder viewHolder;
    private VideoLock videoLock = new VideoLock();

    /**
     * Supported flash modes in cycle order, filled by setupCameraButtons when the camera opens;
     * toggleFlashMode steps through this list.
     */
    private List<Flash> currentFlashModes;
    /**
     * Set after the first setup, so later camera opens keep the mode the user picked if it is
     * still supported.
     */
    private boolean flashesLoaded;
    /**
     * Set when a photo or video capture starts; guarded by the activity monitor and read by
     * toggleCameraFacing and setupCameraButtons so the camera isn't changed mid-capture.
     */
    private boolean initiatedCapture;
    /**
     * Set inside the posted runnable that installs the layout transitions.
     */
    private boolean buttonAnimationsSetup;

    private IntentHelper intentHelper;

    private CameraView getCameraView() {
        return viewHolder.cameraView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parsed before anything else because isVideoMode() and getOutputFile() read it.
        intentHelper = parseIntent(getIntent());

        setContentView(R.layout.activity_camera);

        viewHolder = new ViewHolder(this);

        // The mode decides which capture control the flipper shows and which click handler is
        // attached; picture mode also turns audio off.
        if (isVideoMode()) {
            getCameraView().setMode(Mode.VIDEO);

            viewHolder.showVideoCapture();
            viewHolder.videoCaptureButton.setOnClickListener(view -> toggleVideo());
        } else {
            getCameraView().setMode(Mode.PICTURE);
            getCameraView().setAudio(Audio.OFF);

            viewHolder.showPhotoCapture();
            viewHolder.photoCaptureButton.setOnClickListener(view -> capturePhoto());
        }

        viewHolder.cameraToggle.setOnClickListener(view -> toggleCameraFacing());
        viewHolder.flashToggle.setOnClickListener(view -> toggleFlashMode());

        // The flash and flip buttons are configured by this listener in onCameraOpened, not here,
        // because the supported options are only known once the camera is open.
        getCameraView().addCameraListener(cameraListener);
        getCameraView().mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        getCameraView().mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        getCameraView().setPlaySounds(false);
        getCameraView().setFacing(Facing.BACK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened here and closed in onPause, so each return to the screen reopens the camera and
        // fires onCameraOpened again.
        getCameraView().open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getCameraView().close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getCameraView().destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied permission ends the screen with RESULT_CANCELED and returns the original
        // intent.
        if (!PMDUtils.areAllPermissionsGranted(grantResults)) {
            Toast.makeText(this, R.string.PermissionDenied, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
    }

    private boolean isVideoMode() {
        return intentHelper.isVideo();
    }

    /**
     * The same path is used for photos in onPictureTaken and for videos in takeVideo.
     */
    private File getOutputFile() {
        return new File(intentHelper.getFilePath());
    }

    /**
     * Sets the flag before takePicture so that a camera reopen during capture can't redo the
     * button setup; the loading view then replaces the capture button and both toggles are hidden.
     */
    private void capturePhoto() {
        synchronized (this) {
            initiatedCapture = true;
        }

        getCameraView().takePicture();
        viewHolder.showLoading();
        viewHolder.cameraToggle.setVisibility(View.GONE);
        viewHolder.flashToggle.setVisibility(View.GONE);
    }

    /**
     * Branches on the camera's own recording state. The first tap records to the output file; the
     * next asks VideoLock to stop and shows loading until onVideoTaken finishes the screen.
     */
    private void toggleVideo() {
        viewHolder.cameraToggle.setVisibility(View.GONE);

        if (getCameraView().isTakingVideo()) {
            videoLock.stopVideo();
            viewHolder.videoCaptureButton.stopRecording();
            viewHolder.showLoading();
        } else {
            synchronized (this) {
                initiatedCapture = true;
            }

            getCameraView().takeVideo(getOutputFile());
            viewHolder.videoCaptureButton.startRecording();
        }
    }

    /**
     * Only called through VideoLock, after the minimum recording time.
     */
    private void doStopVideo() {
        getCameraView().stopVideo();
    }

    /**
     * Ignored once a capture has started, so the facing can't change mid-recording or while a
     * picture is being saved.
     */
    private void toggleCameraFacing() {
        synchronized (this) {
            if (!initiatedCapture) {
                Facing facing = getCameraView().getFacing();
                getCameraView().setFacing(facing == Facing.BACK ? Facing.FRONT : Facing.BACK);
            }
        }
    }

    /**
     * Finds the current mode in currentFlashModes and moves to the next one, wrapping round with
     * the modulo. With [OFF, AUTO, ON] and AUTO active, index 1 becomes 2 (ON); with ON active, it
     * becomes 3 % 3 = 0 (OFF). If the current mode isn't in the list, the scan stops at the list
     * size and index 1 is picked. The button is only visible when the list has more than one
     * entry.
     */
    private void toggleFlashMode() {
        Flash current = getCameraView().getFlash();

        int index = 0;
        while(index < currentFlashModes.size() && !currentFlashModes.get(index).equals(current))
            index++;

        index++;
        index %= currentFlashModes.size();

        setFlashMode(currentFlashModes.get(index));
    }

    /**
     * The icon is set from what the camera reports after setFlash, not from the argument, so it
     * shows the mode actually in effect.
     */
    private void setFlashMode(Flash flash) {
        getCameraView().setFlash(flash);
        viewHolder.setFlashMode(getCameraView().getFlash());
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Callbacks from CameraView that finish the activity with the capture result or with an error.
     */
    private final CameraListener cameraListener = new CameraListener() {
        // Set once a picture or video result arrives; guarded by this listener's monitor and used
        // by onCameraError to ignore errors reported after that point.
        private boolean isCompleting;

        @Override
        public void onCameraOpened(CameraOptions options) {
            super.onCameraOpened(options);

            setupCameraButtons(options);
            setupButtonAnimations();

            // Sound is turned off again on every open, as well as in onCreate.
            getCameraView().setPlaySounds(false);
        }

        @Override
        public void onPictureTaken(PictureResult result) {
            super.onPictureTaken(result);

            viewHolder.showLoading();
            synchronized (this) {
                isCompleting = true;
            }

            // The picture is written on a background looper thread, and the callback returns to
            // the UI thread before setting the result and finishing. A null file means the write
            // failed, which cancels with an error toast and a logged exception.
            Threading.runLooperBackgroundWork(() -> result.toFile(new File(intentHelper.getFilePath()), new FileCallback() {
                @Override
                public void onFileReady(final File file) {
                    Threading.runOnUiThread(() -> {
                        if (file != null) {
                            setResult(Activity.RESULT_OK, getIntent());
                            finish();
                        } else {
                            Toast.makeText(CameraActivity.this, R.string.Camera_SavingError, Toast.LENGTH_SHORT).show();
                            PMDUtils.logError(new RuntimeException(), "Error saving captured image to a file");
                            setResult(Activity.RESULT_CANCELED, getIntent());
                            finish();
                        }
                    });
                }
            }));
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();

            videoLock.onVideoStart();
        }

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();

            // Keeps the loading view up from the end of recording until onVideoTaken finishes the
            // screen.
            viewHolder.showLoading();
        }

        @Override
        public void onVideoTaken(VideoResult result) {
            super.onVideoTaken(result);
            synchronized (this) {
                isCompleting = true;
            }

            // The video was recorded straight into the output file passed to takeVideo, so it is
            // already in place for RESULT_OK.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            super.onOrientationChanged(orientation);

            // Rotates each icon by the negative of the reported orientation, in degrees.
            viewHolder.flashToggle.setRotation(-orientation);
            viewHolder.cameraToggle.setRotation(-orientation);
        }

        @Override
        public void onCameraError(final CameraException exception) {
            super.onCameraError(exception);

            // Errors that arrive after a result are dropped so they can't replace it with
            // RESULT_CANCELED.
            synchronized (this) {
                if (isCompleting) {
                    return;
                }
            }

            Toast.makeText(CameraActivity.this, R.string.Camera_CameraError, Toast.LENGTH_SHORT).show();
            PMDUtils.logError(exception, "An internal camera exception occurred: " + exception.getReason());
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
    };

    /**
     * Skipped once capture has started, so reopening the camera mid-capture leaves the hidden
     * toggles and the chosen flash alone.
     */
    private void setupCameraButtons(CameraOptions detectedOptions) {
        synchronized (this) {
            if (initiatedCapture)
                return;
        }

        // Without options, both toggles are hidden and currentFlashModes is left unchanged.
        if (detectedOptions == null) {
            viewHolder.cameraToggle.setVisibility(View.GONE);
            viewHolder.flashToggle.setVisibility(View.GONE);
        } else {
            // The flip button appears only if more than one facing is supported.
            boolean showFlipCamera = detectedOptions.getSupportedFacing().size() > 1;
            viewHolder.cameraToggle.setVisibility(showFlipCamera ? View.VISIBLE : View.GONE);

            Collection<Flash> flashModes = detectedOptions.getSupportedFlash();
            List<Flash> validFlashModes = new ArrayList<>(flashModes.size());

            // Filters the ordered list against what the camera supports, keeping the cycle order.
            // For example, supported {OFF, ON, TORCH} in picture mode gives [OFF, ON]; in video
            // mode the result is always empty.
            for (Flash flash : isVideoMode() ? ORDERED_FLASH_MODES_VIDEO : ORDERED_FLASH_MODES_PICTURE) {
                if (flashModes.contains(flash))
                    validFlashModes.add(flash);
            }
            currentFlashModes = validFlashModes;

            // With two or more modes, the toggle is shown and flash goes back to the previous mode
            // if it is still valid, otherwise to the first in cycle order. With exactly one mode,
            // that mode is set and no toggle is shown; with none, flash is set to OFF.
            if (validFlashModes.size() > 1) {
                viewHolder.flashToggle.setVisibility(View.VISIBLE);

                Flash currentlyActive = getCameraView().getFlash();

                if (flashesLoaded && validFlashModes.contains(currentlyActive)) {
                    setFlashMode(currentlyActive);
                } else {
                    setFlashMode(validFlashModes.get(0));
                }
            } else {
                viewHolder.flashToggle.setVisibility(View.GONE);

                if (validFlashModes.size() == 1) {
                    setFlashMode(validFlashModes.get(0));
                } else {
                    setFlashMode(Flash.OFF);
                }
            }

            flashesLoaded = true;
        }
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> downloadedDatatypes, boolean wasSuccessful) {

    }

    /**
     * Posted to the UI handler and guarded by buttonAnimationsSetup, so the transitions are
     * installed on the first camera open rather than on every one.
     */
    private void setupButtonAnimations() {
        if (!buttonAnimationsSetup) {
            Threading.getUiHandler().post(() -> {
                // Children of the toggles' parents scale in from zero when made visible and shrink
                // to zero when made GONE, as capturePhoto and toggleVideo do. The animator target
                // is null because LayoutTransition sets each animated child as the target itself.
                LayoutTransition layoutTransition = new LayoutTransition();

                {
                    ObjectAnimator xAnimator = ObjectAnimator.ofFloat(null, "scaleX", 0, 1);
                    ObjectAnimator yAnimator = ObjectAnimator.ofFloat(null, "scaleY", 0, 1);

                    AnimatorSet customSet = new AnimatorSet();
                    customSet.play(xAnimator).with(yAnimator);
                    layoutTransition.setAnimator(LayoutTransition.APPEARING, customSet);
                }

                {
                    ObjectAnimator xAnimator = ObjectAnimator.ofFloat(null, "scaleX", 1, 0);
                    ObjectAnimator yAnimator = ObjectAnimator.ofFloat(null, "scaleY", 1, 0);

                    AnimatorSet customSet = new AnimatorSet();
                    customSet.play(xAnimator).with(yAnimator);
                    layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, customSet);
                }

                ((ViewGroup) viewHolder.flashToggle.getParent()).setLayoutTransition(layoutTransition);
                ((ViewGroup) viewHolder.cameraToggle.getParent()).setLayoutTransition(layoutTransition);
                buttonAnimationsSetup = true;
            });
        }
    }
}
