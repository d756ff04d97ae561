/*
 * Visibility records each view's scaleX and scaleY under this transition's own keys in both the
 * start and end captures. onAppear reads the end scale and onDisappear reads the start scale
 * through getScale, which uses the view's current scale when nothing was captured. Both pass their
 * scales to createAnimator, which builds one AnimatorSet per view. Visibility decides which of the
 * two to call from the visibility it captures itself.
 */
package com.fenrolio.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

/**
 * Visibility transition that grows appearing views from nothing to their size and shrinks
 * disappearing views to nothing, around their centre.
 */
public class ScaleTransition extends Visibility {

    /**
     * The keys carry the package and class so they can't clash with other entries in the same
     * values map, such as the ones Visibility adds.
     */
    private static final String PROPNAME_SCALE_X = "com.fenrolio.android:ScaleTransition:scaleX";
    private static final String PROPNAME_SCALE_Y = "com.fenrolio.android:ScaleTransition:scaleY";

    @Override
    public void captureStartValues(@NonNull TransitionValues transitionValues) {
        // The super call records the visibility state that Visibility compares to choose between
        // onAppear and onDisappear.
        super.captureStartValues(transitionValues);
        captureScale(transitionValues);
    }

    @Override
    public void captureEndValues(@NonNull TransitionValues transitionValues) {
        super.captureEndValues(transitionValues);
        captureScale(transitionValues);
    }

    private void captureScale(TransitionValues transitionValues) {
        // These are stored as boxed Floats, which getScale casts back; only floats may go under
        // these keys.
        transitionValues.values.put(PROPNAME_SCALE_X, transitionValues.view.getScaleX());
        transitionValues.values.put(PROPNAME_SCALE_Y, transitionValues.view.getScaleY());
    }

    @Nullable
    @Override
    public Animator onAppear(@NonNull ViewGroup sceneRoot, @NonNull View view, @Nullable TransitionValues startValues, @Nullable TransitionValues endValues) {
        // The end values hold the scale the view should grow to, for example 1, so it animates
        // from 0 to 1.
        float endScaleX = getScale(endValues, PROPNAME_SCALE_X, view.getScaleX());
        float endScaleY = getScale(endValues, PROPNAME_SCALE_Y, view.getScaleY());
        return createAnimator(view, 0f, 0f, endScaleX, endScaleY, endScaleX, endScaleY);
    }

    @Nullable
    @Override
    public Animator onDisappear(@NonNull ViewGroup sceneRoot, @NonNull View view, @Nullable TransitionValues startValues, @Nullable TransitionValues endValues) {
        // For a view at scale 1 this shrinks from 1 to 0.
        float startScaleX = getScale(startValues, PROPNAME_SCALE_X, view.getScaleX());
        float startScaleY = getScale(startValues, PROPNAME_SCALE_Y, view.getScaleY());
        // The view keeps its real scale once hidden, so a later appear starts from the right size.
        return createAnimator(view, startScaleX, startScaleY, 0f, 0f, startScaleX, startScaleY);
    }

    /**
     * Returns the captured value, or fallback when values is null or has no entry under property.
     */
    private static float getScale(@Nullable TransitionValues values, String property, float fallback) {
        if (values != null) {
            Float scale = (Float) values.values.get(property);
            if (scale != null) {
                return scale;
            }
        }
        return fallback;
    }

    /**
     * Animates from the start to the end scale and leaves the view at the rest scale when the
     * animation ends or is cancelled.
     */
    private static Animator createAnimator(final View view, float fromX, float fromY, float toX, float toY, final float restX, final float restY) {
        // The start scale is applied at once, so the frames before the animator starts already
        // show it.
        view.setScaleX(fromX);
        view.setScaleY(fromY);

        // Both axes are in one set, so they start, end and cancel together.
        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, fromX, toX),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, fromY, toY));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setScaleX(restX);
                view.setScaleY(restY);
            }
        });
        return animator;
    }
}
