package com.fenrolio.android;

import android.view.View;

import com.fenrolio.android.data.Conversation;

/**
 * Callbacks from the conversation list for row taps, delete or archive taps, and requests for more
 * rows.
 */
public interface ConversationListEventListener {
    /**
     * @param adapterPosition - the Position in the ConversationAdapter only
     */
    void conversationTapped(String convoStringId, Conversation conversation, int adapterPosition);

    /**
     * @param adapterPosition - the Position in the ConversationAdapter only
     */
    void conversationDeleteArchiveTapped(String convoStringId, Conversation conversation, int adapterPosition, View view);

    void loadMore();
}
