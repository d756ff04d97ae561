/*
 * Draws a thin solid bar centred in the view and toggles it every 500 ms while the view is
 * attached to a window, giving a text-cursor blink. One runnable posted to the view's Handler on
 * attach reposts itself after each toggle. It is removed on detach, so blinking runs only while
 * the view is in a window.
 */
package com.fenrolio.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;

public final class BlinkingCursorView extends View {

    private int cursorWidth;
    private int cursorHeight;
    private Paint paint;
    private boolean isVisible = true;

    /**
     * Flips, redraws and reposts itself, so a single post gives an endless 500 ms cycle until
     * removeCallbacks. The first run is posted with no delay, so the current state flips at once
     * on attach.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            isVisible = !isVisible;
            invalidate();
            getHandler().postDelayed(this, 500);
        }
    };

    public BlinkingCursorView(Context context) {
        super(context);
        init();
    }

    public BlinkingCursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BlinkingCursorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The cursor is 2 by 20 units, converted with PMDUtils.toPixels against the view's context.
     * Measuring and drawing both depend on these sizes.
     */
    private void init() {
        Context themeWrapper = getContext();
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(themeWrapper, R.color.Pmd_Text_DarkNavy));
        cursorWidth = PMDUtils.toPixels(2, themeWrapper);
        cursorHeight = PMDUtils.toPixels(20, themeWrapper);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startBlinking();
    }

    /**
     * stopBlinking runs before super while getHandler can still return the window's handler; this
     * is what ends the repost cycle.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopBlinking();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isVisible) {

            // Centres the bar in the full bounds, with padding ignored. In a 40 px wide view with
            // a 4 px cursor, left is (40-4)/2 = 18.
            float left = (getWidth() - cursorWidth) / 2f;
            float top = (getHeight() - cursorHeight) / 2f;

            canvas.drawRect(left, top, left + cursorWidth, top + cursorHeight, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = cursorWidth + getPaddingLeft() + getPaddingRight();
        int desiredHeight = cursorHeight + getPaddingTop() + getPaddingBottom();

        // resolveSize keeps the padded desired size under UNSPECIFIED, caps it under AT_MOST and
        // uses the given size under EXACTLY.
        int measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(desiredHeight, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private void startBlinking() {
        // Before attach there is no handler, and then nothing is scheduled.
        if (getHandler() != null) {
            getHandler().post(blinkRunnable);
        }
    }

    private void stopBlinking() {
        if (getHandler() != null) {
            getHandler().removeCallbacks(blinkRunnable);
        }
    }
}
