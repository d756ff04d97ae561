/*
 * Vertical scroll view that turns a sideways single-finger drag into a left or right swipe
 * callback. A down event records the start point. Each move event measures its offset from that
 * point. A sideways offset past the threshold calls the listener and returns true, which claims
 * the gesture.
 */
package com.fenrolio.android.ui.pinchtozoomsupport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SwipeableScrollView extends ScrollView {

    private float startX;
    private float startY;

    public SwipeableScrollView(Context context) {
        super(context);
    }

    public SwipeableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events with two or more pointers are never intercepted, so they pass on to the children.
        if(ev.getPointerCount() > 1)
            return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float distanceX = ev.getX() - startX;
                float distanceY = ev.getY() - startY;
                // The vertical check runs first, so a drag of 200 px down and 120 px sideways
                // scrolls and does not swipe.
                if (Math.abs(distanceY) > 150)
                    return super.onInterceptTouchEvent(ev);
                if(Math.abs(distanceX) > 100) {
                    handleSwipe(ev.getX() - startX);
                    return true;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public interface SwipeListener {
        void onSwipeRight();
        void onSwipeLeft();
    }

    private SwipeListener swipeListener;

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    private void handleSwipe(float distance) {
        if(swipeListener != null) {
            // A positive distance means the finger moved right: a start of 50 and a current x of
            // 200 give 150, which calls onSwipeRight.
            if(distance > 0)
                swipeListener.onSwipeRight();
            else
                swipeListener.onSwipeLeft();
        }
    }


}
