/*
 * Slides three inflated cloud views leftward across this layout by animating their translationX
 * with linear ObjectAnimators, one per cloud, each with its own crossing time. When a cloud's
 * animation ends while isAnimating is still set, its restart method builds a new animator that
 * wraps the cloud back past the right edge, so the clouds loop. startAnimating only records the
 * request until the first measure with a nonzero width has placed the clouds, and onMeasure then
 * starts them. Durations scale with the distance left to travel, so each cloud keeps a constant
 * speed whether it starts mid-screen or from the right.
 */
package com.fenrolio.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.fenrolio.android.R;

public class ScrollingCloudsView extends FrameLayout {

    /**
     * The target translation is minus 1.05 times the cloud's own width, and the wrap start point
     * adds the extra 0.05 times its width beyond this view's width.
     */
    private static final float OFFSCREEN_TARGET_PERCENT = 1.05f;

    private static final float BIRD_CLOUD_INSET_PERCENT = 0.25f;
    /**
     * Milliseconds for a cloud to travel a distance equal to this view's measured width; the
     * actual duration is this value times the distance over that width.
     */
    private static final float BIRD_CLOUD_CROSS_DURATION = 230000;
    private static final float DOUBLE_CLOUD_CROSS_DURATION = 88000;
    private static final float CORNER_CLOUD_CROSS_DURATION = 60000;

    /**
     * Requested running state; it is set even before initial positions exist, and it is cleared
     * before cancelling so the end listeners do not restart.
     */
    private boolean isAnimating;
    /**
     * Set once, on the first measure with a nonzero width, and never cleared.
     */
    private boolean hasSetupInitialPositions;

    private View birdCloud;
    private View cornerCloud;
    private View doubleClouds;
    private ObjectAnimator birdCloudAnimation;
    private ObjectAnimator doubleCloudAnimation;
    private ObjectAnimator cornerCloudAnimation;

    public ScrollingCloudsView(Context context) {
        super(context);
        init();
    }

    public ScrollingCloudsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollingCloudsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ScrollingCloudsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_scrolling_clouds, this);
        birdCloud = findViewById(R.id.view_scrollingClouds_birdCloud);
        cornerCloud = findViewById(R.id.view_scrollingClouds_cornerCloud);
        doubleClouds = findViewById(R.id.view_scrollingClouds_doubleClouds);
    }

    public void startAnimating() {
        // A repeated call while running does nothing, so no second set of animators is created.
        if (!isAnimating) {
            isAnimating = true;
            // It is too early to animate here, so onMeasure calls doStartAnimating once the
            // positions are set.
            if (!hasSetupInitialPositions)
                return;
            doStartAnimating();
        }
    }

    public void stopAnimating() {
        if (isAnimating) {
            // Clearing the flag before cancel matters because cancel fires onAnimationEnd, and the
            // listeners restart only while isAnimating is true.
            isAnimating = false;
            if (birdCloudAnimation != null) {
                birdCloudAnimation.cancel();
            }
            if (doubleCloudAnimation != null) {
                doubleCloudAnimation.cancel();
            }
            if (cornerCloudAnimation != null) {
                cornerCloudAnimation.cancel();
            }
        }
    }

    public void setCloudAlpha(float alpha) {
        birdCloud.setAlpha(alpha);
        doubleClouds.setAlpha(alpha);
        cornerCloud.setAlpha(alpha);
    }

    /**
     * Reads only the bird cloud, which matches the others as long as alpha is changed through
     * setCloudAlpha.
     */
    public float getCloudAlpha() {
        return birdCloud.getAlpha();
    }

    private void doStartAnimating() {
        restartBirdCloud();
        restartDoubleCloud();
        restartCornerCloud();
    }


    private void restartBirdCloud() {
        if (!isAnimating)
            return;

        // Starting from the current translation lets a restarted animation resume where a
        // cancelled one stopped instead of jumping.
        float startX = birdCloud.getTranslationX();
        // Move the cloud fully past the left edge
        float targetX = -birdCloud.getMeasuredWidth() * OFFSCREEN_TARGET_PERCENT;

        // Once the cloud has reached or passed the target, it wraps to just beyond the right edge.
        if (startX <= targetX) {
            startX = getMeasuredWidth() + birdCloud.getMeasuredWidth() * (OFFSCREEN_TARGET_PERCENT - 1f);
        }

        float distance = startX - targetX;
        float fraction = distance / getMeasuredWidth();
        // Example: view width 1000 and cloud width 200, wrapped, give start 1010, target -210,
        // distance 1220, fraction 1.22 and duration 1.22 × 230000 = 280600 ms.
        float duration = fraction * BIRD_CLOUD_CROSS_DURATION;

        birdCloudAnimation = ObjectAnimator.ofFloat(birdCloud, "translationX", startX, targetX).setDuration((long) duration);
        birdCloudAnimation.setInterpolator(new LinearInterpolator());
        // The listener calls back into this method, so each pass creates a fresh animator with a
        // recomputed start.
        birdCloudAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isAnimating) {
                    restartBirdCloud();
                }
            }
        });
        birdCloudAnimation.start();
    }
    private void restartDoubleCloud() {
        if (!isAnimating)
            return;

        float startX = doubleClouds.getTranslationX();
        // Move the clouds fully past the left edge
        float targetX = -doubleClouds.getMeasuredWidth() * OFFSCREEN_TARGET_PERCENT;

        if (startX <= targetX) {
            startX = getMeasuredWidth() + doubleClouds.getMeasuredWidth() * (OFFSCREEN_TARGET_PERCENT - 1f);
        }

        float distance = startX - targetX;
        float fraction = distance / getMeasuredWidth();
        // At width 1000 with clouds 400 wide, a full wrap gives start 1020, target -420, distance
        // 1440 and duration 1.44 × 88000 = 126720 ms.
        float duration = fraction * DOUBLE_CLOUD_CROSS_DURATION;

        doubleCloudAnimation = ObjectAnimator.ofFloat(doubleClouds, "translationX", startX, targetX).setDuration((long) duration);
        doubleCloudAnimation.setInterpolator(new LinearInterpolator());
        doubleCloudAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isAnimating) {
                    restartDoubleCloud();
                }
            }
        });
        doubleCloudAnimation.start();

    }
    private void restartCornerCloud() {
        if (!isAnimating)
            return;

        float startX = cornerCloud.getTranslationX();
        // Move the cloud fully past the left edge
        float targetX = -cornerCloud.getMeasuredWidth() * OFFSCREEN_TARGET_PERCENT;

        if (startX <= targetX) {
            startX = getMeasuredWidth() + cornerCloud.getMeasuredWidth() * (OFFSCREEN_TARGET_PERCENT - 1f);
        }

        float distance = startX - targetX;
        float fraction = distance / getMeasuredWidth();
        // The corner cloud has the shortest crossing time, so it moves fastest: a 1000-wide view
        // with a 100-wide cloud gives 1110 px in 1.11 × 60000 = 66600 ms.
        float duration = fraction * CORNER_CLOUD_CROSS_DURATION;

        cornerCloudAnimation = ObjectAnimator.ofFloat(cornerCloud, "translationX", startX, targetX).setDuration((long) duration);
        cornerCloudAnimation.setInterpolator(new LinearInterpolator());
        cornerCloudAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isAnimating) {
                    restartCornerCloud();
                }
            }
        });
        cornerCloudAnimation.start();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Super measures the children first, so the double clouds' measured width is valid below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!hasSetupInitialPositions) {

            // Setup waits for a nonzero width, because durations divide by it, and is tried again
            // on a later measure.
            if (getMeasuredWidth() == 0)
                return;

            // At width 1000 the bird cloud starts at 250, so with a 200-wide cloud its first pass
            // covers 460 px in 0.46 × 230000 = 105800 ms.
            float birdCloudX = getMeasuredWidth() * BIRD_CLOUD_INSET_PERCENT;
            // Places the double clouds 0.3 of their own width short of this view's width, e.g.
            // 1000 - 0.3 × 400 = 880; the corner cloud's translation is not set here.
            float doubleCloudsX = getMeasuredWidth() - (doubleClouds.getMeasuredWidth() * 0.3f);

            birdCloud.setTranslationX(birdCloudX);
            doubleClouds.setTranslationX(doubleCloudsX);

            hasSetupInitialPositions = true;

            // Picks up a startAnimating call that arrived before the first usable measure.
            if (isAnimating) {
                doStartAnimating();
            }
        }
    }

}
