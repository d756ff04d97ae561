/*
 * Draws the video record control as a red circle and a white square. It animates between an idle
 * look, a small red dot with no square, and a recording look, a full red circle with a square
 * inside. init inflates the layout and applies the idle scales; startRecording and stopRecording
 * run the same animate routine with the start and end scales swapped. One shape's change waits
 * briefly so the two shapes don't move at the same time.
 */
package com.fenrolio.android.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.fenrolio.android.R;

public class VideoCaptureButton extends FrameLayout {
    /**
     * Scales apply to both axes; a white scale of 0 hides the square entirely.
     */
    private static final float SCALE_RED_NOT_RECORDING = 0.2f;
    private static final float SCALE_RED_RECORDING = 1f;

    private static final float SCALE_WHITE_NOT_RECORDING = 0f;
    private static final float SCALE_WHITE_RECORDING = 0.4f;

    /**
     * Share of ANIM_DURATION used as a start delay before the later shape moves.
     */
    private static final float DELAY_PORTION = 0.30f;

    private static final long ANIM_DURATION = 200;

    private View redCircle;
    private View whiteSquare;

    public VideoCaptureButton(Context context) {
        super(context);
        init(context);
    }

    public VideoCaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoCaptureButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoCaptureButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_video_capture_button, this, true);
        this.redCircle = findViewById(R.id.view_videoCaptureButton_redCircle);
        this.whiteSquare = findViewById(R.id.view_videoCaptureButton_whiteSquare);

        showNotRecording();
    }

    /**
     * Sets the idle scales at once, without animation.
     */
    public void showNotRecording() {
        redCircle.setScaleX(SCALE_RED_NOT_RECORDING);
        redCircle.setScaleY(SCALE_RED_NOT_RECORDING);
        whiteSquare.setScaleX(SCALE_WHITE_NOT_RECORDING);
        whiteSquare.setScaleY(SCALE_WHITE_NOT_RECORDING);
    }

    /**
     * Starts from the idle scales; the red circle grows first and the white square follows after
     * the delay.
     */
    public void startRecording() {
        animate(SCALE_RED_NOT_RECORDING, SCALE_RED_RECORDING, SCALE_WHITE_NOT_RECORDING, SCALE_WHITE_RECORDING, false);
    }

    /**
     * Reverse of startRecording: the square shrinks first, and the red circle's shrink is delayed.
     */
    public void stopRecording() {
        animate(SCALE_RED_RECORDING, SCALE_RED_NOT_RECORDING, SCALE_WHITE_RECORDING, SCALE_WHITE_NOT_RECORDING, true);
    }

    private void animate(float originalRedScale, float finalRedScale, float originalWhiteScale, float finalWhiteScale, boolean redDelay) {
        ObjectAnimator redXAnim = ObjectAnimator.ofFloat(redCircle, "scaleX", originalRedScale, finalRedScale);
        ObjectAnimator redYAnim = ObjectAnimator.ofFloat(redCircle, "scaleY", originalRedScale, finalRedScale);

        ObjectAnimator whiteXAnim = ObjectAnimator.ofFloat(whiteSquare, "scaleX", originalWhiteScale, finalWhiteScale);
        ObjectAnimator whiteYAnim = ObjectAnimator.ofFloat(whiteSquare, "scaleY", originalWhiteScale, finalWhiteScale);

        // With 200 ms and a portion of 0.30, each shape animates for 140 ms and the delayed one
        // starts 60 ms later, so the whole change ends at 200 ms.
        long redDuration = (long) (ANIM_DURATION * (1 - DELAY_PORTION));
        redXAnim.setDuration(redDuration);
        redYAnim.setDuration(redDuration);

        long whiteDuration = redDuration;
        whiteXAnim.setDuration(whiteDuration);
        whiteYAnim.setDuration(whiteDuration);

        long delay = (long) (ANIM_DURATION * DELAY_PORTION);

        if (redDelay) {
            redXAnim.setStartDelay(delay);
            redYAnim.setStartDelay(delay);
        } else {
            whiteXAnim.setStartDelay(delay);
            whiteYAnim.setStartDelay(delay);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(redXAnim).with(redYAnim).with(whiteXAnim).with(whiteYAnim);
        // The interpolator is set on the AnimatorSet, so it applies to all four animators.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }
}
