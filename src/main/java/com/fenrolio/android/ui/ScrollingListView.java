/*
 * Keeps the last visible item at the same distance from the list's bottom edge when the list's
 * height changes. onSizeChanged captures that item's position against the old height before the
 * superclass handles the resize, then reapplies it against the new height with
 * setSelectionFromTop. ScrollPosition carries the adapter index, the bottom-relative offset and,
 * when captured from layout, the child view found.
 */
package com.fenrolio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * <p>
 * ListView that defines scroll positions in terms of the bottom of the list:
 * the offset of a position is the distance between the list's bottom edge
 * and the top of the item, measured in screen coordinates.
 * </p>
 */
public class ScrollingListView extends ListView {
    public ScrollingListView(Context context) {
        super(context);
    }

    public ScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollingListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The capture uses oldh because the bottom edge it measures from must be the one from
        // before the resize.
        ScrollPosition currentScroll = getScrollPosition(getLastVisiblePosition(), oldh);
        super.onSizeChanged(w, h, oldw, oldh);
        // Null when the last visible position has no matching child, such as in an empty list, and
        // then nothing is restored.
        if (currentScroll != null) {
            scrollTo(currentScroll, h);
        }
    }

    public void scrollToBottom(int lastItem) {
        setSelection(lastItem);
    }

    /**
     * Overrides View.scrollTo(x, y); here the arguments are read as an adapter index and a
     * bottom-relative offset, not as pixel scroll values.
     */
    @Override
    public void scrollTo(int index, int offset) {
        scrollTo(new ScrollPosition(index, offset, null));
    }

    public void scrollTo(ScrollPosition scrollPosition) {
        scrollTo(scrollPosition, getHeight());
    }

    private void scrollTo(ScrollPosition scrollPosition, int listViewHeight) {
        // Converts back to a top offset: with height 500 and offset 80, the item's top is placed
        // 420 px below the list's top.
        setSelectionFromTop(scrollPosition.index, listViewHeight - scrollPosition.getOffset());
    }

    public ScrollPosition getLastVisibleScrollPosition() {
        return getScrollPosition(getLastVisiblePosition(), getHeight());
    }

    private ScrollPosition getScrollPosition(int lastVisiblePosition, int listViewHeight) {
        View topChild = null;
        // Child indexes differ from adapter positions, so the matching child is found by asking
        // for each child's adapter position.
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (getPositionForView(childAt) == lastVisiblePosition) {
                topChild = childAt;
                break;
            }
        }
        if (topChild != null) {
            int[] topChildLoc = new int[2];
            topChild.getLocationOnScreen(topChildLoc);
            int[] listLoc = new int[2];
            getLocationOnScreen(listLoc);

            // Example: list top at screen y 100, height 800 and item top at y 820 give offset 900
            // - 820 = 80.
            int offset = (listLoc[1] + listViewHeight) - topChildLoc[1];
            return new ScrollPosition(lastVisiblePosition, offset, topChild);
        }
        return null;
    }


    public static class ScrollPosition {
        private int index;
        private int offset;
        /**
         * Child view found at capture time; null for positions built from an index and offset
         * alone.
         */
        private View view;

        public ScrollPosition(int index, int offset, View view) {
            this.index = index;
            this.offset = offset;
            this.view = view;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public View getView() {
            return view;
        }

        @Override
        public String toString() {
            // Lists every field by reflection, the view included.
            return ToStringBuilder.reflectionToString(this);
        }
    }
}
