/*
 * A queued local change that records the deletion of one conversation, using the bytes produced by
 * Conversation.serializeDeleteForSync.
 */
package com.fenrolio.android.data;

import java.io.IOException;

public class PMDConversationDeletedChange extends LocalChange {
    private static final long serialVersionUID = 1L;

    public PMDConversationDeletedChange(long conversationId) throws IOException {
        // Any IOException from serialisation propagates out of the constructor.
        super(Conversation.serializeDeleteForSync(conversationId));
    }

}
