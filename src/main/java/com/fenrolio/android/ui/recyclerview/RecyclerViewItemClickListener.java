package com.fenrolio.android.ui.recyclerview;

import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listens for user events on a {@link RecyclerView} and determines which item was pressed.
 */
public abstract class RecyclerViewItemClickListener<VH extends RecyclerView.ViewHolder>
        implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    float lastX;
    float lastY;
    int touchSlop;

    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Empty implementation -- subtypes may override.
    }

    public void onTouchEvent(RecyclerView view, MotionEvent e) {
        // Empty implementation -- subtypes may override.
    }

    /**
     * Built lazily on the first event because the Context comes from the RecyclerView passed in.
     */
    @Override
    public boolean onInterceptTouchEvent(final RecyclerView view, MotionEvent ev) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public void onLongPress(MotionEvent e) {
                    // Squared distances are compared to avoid a square root. With a touch slop of
                    // 8, movement beyond 64 squared pixels cancels the long press.
                    float diffX = Math.abs(lastX - e.getX());
                    float diffY = Math.abs(lastY - e.getY());
                    float distance = diffX * diffX + diffY * diffY;
                    // If we have scrolled something before the long-press, don't fire.
                    if (distance > (touchSlop * touchSlop)) {
                        return;
                    }
                    View childView = view.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null) {
                        // The position can be NO_POSITION if the child is being removed.
                        int position = view.getChildAdapterPosition(childView);
                        @SuppressWarnings("unchecked")
                        VH viewHolder = (VH) view.getChildViewHolder(childView);
                        RecyclerViewItemClickListener.this.onItemLongClick(viewHolder, view, position, e.getX(), e.getY());
                    }
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }

        // Recorded before the detector sees the event. onLongPress fires later from a timer, so it
        // compares against the most recent event received.
        lastX = ev.getX();
        lastY = ev.getY();

        // onSingleTapUp returns true, so this is true on the ACTION_UP of a tap.
        if (gestureDetector.onTouchEvent(ev)) {
            View childView = view.findChildViewUnder(ev.getX(), ev.getY());
            if (childView != null) {
                int position = view.getChildAdapterPosition(childView);
                @SuppressWarnings("unchecked")
                VH viewHolder = (VH) view.getChildViewHolder(childView);
                RecyclerViewItemClickListener.this.onItemClick(viewHolder, view, position, ev.getX(), ev.getY());
            }
        }

        // Always false. The listener only watches, and RecyclerView and its children keep handling
        // the gesture.
        return false;
    }

    /**
     * Callback invoked when a item in this RecyclerView has been clicked.
     *
     * @param viewHolder  The view holder.
     * @param parent      The RecyclerView.
     * @param position    The position in the adapter for the item that has been clicked.
     * @param x           The x value of the touch
     * @param y           The y value of the touch
     */
    @SuppressWarnings("UnusedParameters")
    public void onItemClick(VH viewHolder, RecyclerView parent, int position, float x, float y) {
        // The default only gives haptic feedback. An override that does not call super loses it.
        viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
    }

    /**
     * Callback invoked when a item in this RecyclerView has been long clicked.
     *
     * @param viewHolder  The view holder.
     * @param parent      The RecyclerView.
     * @param position    The position in the adapter for the item that has been clicked.
     * @param x           The x value of the touch
     * @param y           The y value of the touch
     */
    @SuppressWarnings("UnusedParameters")
    public void onItemLongClick(VH viewHolder, RecyclerView parent, int position, float x, float y) {
        // The default only gives haptic feedback. An override that does not call super loses it.
        viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }
}
