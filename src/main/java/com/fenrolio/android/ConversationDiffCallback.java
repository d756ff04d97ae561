package com.fenrolio.android;

import androidx.recyclerview.widget.DiffUtil;

import com.fenrolio.android.data.Conversation;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Diffs two conversation lists as shown by the conversation adapters. Rows are the same item when
 * they have the same type and the same conversation key (regular or group id); every loading row
 * matches every other loading row. A row's content is unchanged while what the row shows is: the
 * latest message, unread and sending counts, failed uploads, draft and closed state, participants
 * and preview text.
 */
public class ConversationDiffCallback extends DiffUtil.Callback {

    private final List<Conversation> oldList;
    private final List<Conversation> newList;

    public ConversationDiffCallback(List<Conversation> oldList, List<Conversation> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Conversation oldConversation = oldList.get(oldItemPosition);
        Conversation newConversation = newList.get(newItemPosition);
        if (oldConversation.getType() != newConversation.getType()) {
            return false;
        }
        if (oldConversation.getType() == Conversation.TYPE_LOADING) {
            return true;
        }
        return StringUtils.equals(oldConversation.getGroupConvoOrRegularConvoIdString(), newConversation.getGroupConvoOrRegularConvoIdString());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Conversation oldConversation = oldList.get(oldItemPosition);
        Conversation newConversation = newList.get(newItemPosition);
        if (oldConversation.getType() == Conversation.TYPE_LOADING) {
            return true;
        }
        return new EqualsBuilder()
                .append(oldConversation.getLatestMessageId(), newConversation.getLatestMessageId())
                .append(oldConversation.getLatestMessageLocalId(), newConversation.getLatestMessageLocalId())
                .append(oldConversation.getLatestMessageTime(), newConversation.getLatestMessageTime())
                .append(oldConversation.getUnreadCount(), newConversation.getUnreadCount())
                .append(oldConversation.getAttemptingToSendCount(), newConversation.getAttemptingToSendCount())
                .append(oldConversation.getNumberOfFailedAttachmentsUpload(), newConversation.getNumberOfFailedAttachmentsUpload())
                .append(oldConversation.containsDraft(), newConversation.containsDraft())
                .append(oldConversation.isClosed(), newConversation.isClosed())
                .append(oldConversation.getConversationParticipantsDisplayJSON(), newConversation.getConversationParticipantsDisplayJSON())
                .append(String.valueOf(oldConversation.getPreviewDisplay()), String.valueOf(newConversation.getPreviewDisplay()))
                .isEquals();
    }
}
