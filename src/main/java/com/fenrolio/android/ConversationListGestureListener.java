/*
 * Turns taps and vertical scrolls on a conversation RecyclerView into callbacks that subclasses
 * implement. A single tap is mapped to the conversation row under it. If that row is the snapped
 * one and the tap lands on its delete text, the delete/archive hook fires; otherwise the tapped
 * hook fires and the row's swipe offset resets after 500 ms. A scroll near the list's end calls
 * loadMore unless the loading flag, set through setLoading, is on.
 */
package com.fenrolio.android;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

/**
 * A GestureDetector.SimpleOnGestureListener implementation that can be attached to a RecyclerView to
 * handle delete button tap action and tap actions for the conversation list.
 */
public abstract class ConversationListGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "ConversationListGestureListener");

    private final RecyclerView conversationListView;
    /**
     * Null means no row is snapped open, so no tap can count as a delete tap.
     */
    private Integer snappedPosition;
    /**
     * Checked by onScroll so that repeated scroll events do not request another page while
     * setLoading has marked one as pending.
     */
    private boolean loading = false;

    public ConversationListGestureListener(RecyclerView conversationListView) {
        this.conversationListView = conversationListView;
    }

    public void setSnappedPosition(Integer position) {
        snappedPosition = position;
    }

    public boolean onSingleTapUp(MotionEvent e) {
        // get the view holder of the tapped view
        RecyclerView.ViewHolder viewHolder = getViewHolder(e);
        if (viewHolder == null || viewHolder.getItemViewType() != Conversation.TYPE_CONVERSATION) {
            return false;
        }

        final ConversationAdapter.ConversationViewHolder cvh = (ConversationAdapter.ConversationViewHolder) viewHolder;

        // determine the absolute X, Y of the tap position
        final TextView deleteTextView = cvh.deleteTextView;
        final int[] viewLoc = new int[2];
        conversationListView.getLocationOnScreen(viewLoc);
        // Event coordinates are relative to the RecyclerView, so the list's on-screen origin is
        // added; a tap at x=40 in a list starting at screen x=100 gives rawX 140.
        final int rawX = (int) e.getX() + viewLoc[0];
        final int rawY = (int) e.getY() + viewLoc[1];

        final int position = viewHolder.getBindingAdapterPosition();

        // Check if user tapped on the delete text
        boolean isPositionSnapped = snappedPosition != null && snappedPosition == position;
        boolean isDeleteTap = isPositionSnapped && PMDUiUtils.isPointInsideViewBounds(deleteTextView, rawX, rawY);

        if (isDeleteTap) {
            // The row's unread-count view is passed as the view argument, and the runnable resets
            // the swipe offset when the implementation runs it.
            conversationDeleteArchiveTapped(cvh.getConvoStringId(), cvh.getConvo(), position, cvh.unreadCountView, () -> cvh.swipableView.setTranslationX(0));
        } else {
            conversationTapped(cvh.getConvoStringId(), cvh.getConvo(), position);
            // The swipe offset is cleared after a 500 ms delay rather than at once.
            Threading.runOnUiThreadDelayed(() -> cvh.swipableView.setTranslationX(0), 500);
        }

        return true;
    }

    private static final int THRESHOLD_TO_SCROLL = 50;
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float xPivot, float yPivot) {
        // Tell if scrolling up or down
        if (yPivot > THRESHOLD_TO_SCROLL) {
            LinearLayoutManager llm = (LinearLayoutManager) conversationListView.getLayoutManager();
            int visibleItemCount = llm.getChildCount();
            int totalItemCount = llm.getItemCount();

            int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
            int threshold = 0;
            // With 50 or more items, loading starts 10 items before the end; below that, the last
            // item must be visible.
            if (totalItemCount >= 50) {
                //if load more before reach the end, then make threshold as 10.
                threshold = 10;
            }
            // With 60 items, 8 visible rows starting at position 42 give 50 >= 60 - 10, so
            // loadMore runs.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - threshold) {
                if (!getLoading()) {
                    loadMore();
                }
            }
        }
        // Returning false leaves the scroll unconsumed, so the list keeps scrolling normally.
        return false;
    }

    /**
     * Returns null when there is no event or no child under the point; otherwise returns the
     * holder at that child's adapter position.
     */
    private RecyclerView.ViewHolder getViewHolder(MotionEvent e) {
        if (e == null) {
            return null;
        }

        View child = conversationListView.findChildViewUnder((int) e.getX(), (int) e.getY());
        if (child == null) {
            return null;
        }

        int position = conversationListView.getChildAdapterPosition(child);
        return conversationListView.findViewHolderForAdapterPosition(position);
    }

    protected void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean getLoading() {
        return loading;
    }

    /**
     * The delete/archive hook gets a callback that resets the row's swipe offset, and it is up to
     * the implementation to run it.
     */
    protected abstract void conversationDeleteArchiveTapped(String convoStringId, Conversation convo, int position, View view, Runnable callback);
    protected abstract void conversationTapped(String convoStringId, Conversation convo, int position);
    protected abstract void loadMore();
}
