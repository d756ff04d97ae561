/*
 * Pairs an AttachmentDown with its conversation id. The local message id is the only field that
 * can change: it is set after construction and stays 0 until setLocalMessageId is called.
 */
package com.fenrolio.android.data;

import com.fenrolio.android.data.json.AttachmentDown;

public class PendingAttachment {
    private long localMessageId;
    private final long conversationId;
    private final AttachmentDown attachmentDown;

    public PendingAttachment(long conversationId, AttachmentDown attachmentDown) {
        this.conversationId = conversationId;
        this.attachmentDown = attachmentDown;
    }

    public void setLocalMessageId(long localMessageId) {
        this.localMessageId = localMessageId;
    }

    public long getLocalMessageId() {
        return localMessageId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public AttachmentDown getAttachmentDown() {
        return attachmentDown;
    }
}
