/*
 * Swipe rules for conversation rows: only the conversation_swipable child moves, swiping or
 * dragging is refused while the row is still attempting to send, and full swipes are reported as
 * not allowed.
 */
package com.fenrolio.android;

import android.view.View;

import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

public class ConversationOnItemTouchListener extends SwipeOrDragOnItemTouchHelper {
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "ConversationOnItemTouchListener");

    @Override
    public View getSwipedView(View itemView) {
        return itemView.findViewById(R.id.conversation_swipable);
    }

    @Override
    public boolean isSwipeOrDragAllowed(View view) {
        return !ConversationListView.hasAttemptingToSend(view);
    }

    @Override
    public boolean isFullSwipeAllowed() {
        return false;
    }
}
