package com.fenrolio.android.ui.pinchtozoomsupport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout class which never intercepts touch events, so they always reach its children.
 *
 */
public class NonInterceptingTouchEventLinearLayout extends LinearLayout {

    public NonInterceptingTouchEventLinearLayout(Context context) {
        super(context);
    }

    public NonInterceptingTouchEventLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false for every event means this layout never takes a gesture from its children;
     * its own onTouchEvent only sees events no child consumed.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

}
