/*
 * Slides a LinearLayout sideways inside a RelativeLayout by animating its right margin from 0 up
 * to a fraction of its own width, while setting the left margin to the negated value so the view
 * shifts left without being resized. isSwiped, swipeLeft and swipeBackToRight all compare the
 * current right margin with that distance, and reset drops both margins to 0 at once. The layout's
 * params must be RelativeLayout.LayoutParams, or every method here throws ClassCastException on
 * the cast.
 */
package com.fenrolio.android;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class LayoutSwiper {

    private final LinearLayout layout;
    /**
     * Fraction of the layout's current width to slide by; for example, 0.25 on a 400 px wide
     * layout gives 100 px.
     */
    private final float percentageToSwipe;
    private final int animationDuration;

    public LayoutSwiper(LinearLayout layout, float percentageToSwipe, int animationDuration){
        this.layout = layout;
        this.percentageToSwipe = percentageToSwipe;
        this.animationDuration = animationDuration;
    }



    /**
     * Exact integer comparison: a layout that is partway through an animation, or whose width
     * changed after it was swiped, counts as not swiped.
     */
    public boolean isSwiped(){
        return ((RelativeLayout.LayoutParams)layout.getLayoutParams()).rightMargin == getDistanceToSwipe();
    }

    public void swipeLeft() {
        // Already fully swiped, so a second animation would only replay 0 to distance from the
        // start.
        if (((RelativeLayout.LayoutParams)layout.getLayoutParams()).rightMargin == getDistanceToSwipe())
            return;

        // Each call builds a new animator with its own listener; nothing keeps a reference to it,
        // so it runs until it finishes.
        ValueAnimator animator = ValueAnimator.ofInt(0, getDistanceToSwipe());
        addAnimatorUpdateListener(animator);
        animator.setDuration(animationDuration);
        animator.start();
    }

    public void swipeBackToRight() {
        // Already at rest on the right, so there is nothing to animate back.
        if (((RelativeLayout.LayoutParams)layout.getLayoutParams()).rightMargin == 0)
            return;

        // Always starts at the full distance rather than at the current margin, and ends at 0,
        // which leaves both margins cleared.
        ValueAnimator animator = ValueAnimator.ofInt(getDistanceToSwipe(), 0);
        addAnimatorUpdateListener(animator);
        animator.setDuration(animationDuration);
        animator.start();
    }

    /**
     * Snaps back without animating; requestLayout is needed because changing the params fields
     * alone does not trigger a new layout pass.
     */
    public void reset() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        layoutParams.rightMargin = 0;
        layoutParams.leftMargin = 0;
        layout.requestLayout();
    }


    private void addAnimatorUpdateListener(ValueAnimator animator){
        // The params object is captured once, and each animation frame changes it in place before
        // asking for a new layout.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.rightMargin = (Integer) animation.getAnimatedValue();
                // The left margin is the mirror of the right margin, so at value 100 the margins
                // are right 100 and left -100, and the width stays the same.
                params.leftMargin = ((Integer) animation.getAnimatedValue()) * -1;
                layout.requestLayout();
            }
        });
    }

    /**
     * Read from the live width on each call, so before the first layout pass the width is 0 and
     * the distance is 0; the cast truncates, so 333 * 0.5 = 166.5 gives 166.
     */
    private int getDistanceToSwipe(){
        return (int)(layout.getWidth()* percentageToSwipe);
    }


}
