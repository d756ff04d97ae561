/*
 * Builds and reads the Intent for the message screen: a conversation id, draft text, attachment
 * URIs, a message to highlight, a local message id, forward and share-invite flags, invited
 * contacts, and the shareMessageSmsContent and shareMessageAddContactText ints. Each withX setter
 * writes one extra and returns this so calls chain, and the matching getter reads the same string
 * key back, so the two keys must stay identical. The Context constructor targets MessageScreen for
 * launching; the Intent constructor wraps an intent already received.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

import java.util.ArrayList;
import java.util.Map;

public class MessageScreenIntentHelper extends ActivityIntentHelper<MessageScreenIntentHelper> {
    protected MessageScreenIntentHelper(Context packageContext) {
        super(packageContext, MessageScreen.class);
    }

    protected MessageScreenIntentHelper(Intent intent) {
        super(intent);
    }

    public String getConvoId() {
        return getIntent().getStringExtra("convoId");
    }

    public MessageScreenIntentHelper withConvoId(String convoId) {
        getIntent().putExtra("convoId", convoId);
        return this;
    }

    /**
     * Defaults to false when the extra is absent, so callers that do not come from the patient
     * screen need not set it.
     */
    public boolean getFromPatientScreen() {
        return getIntent().getBooleanExtra("fromPatientScreen", false);
    }

    public MessageScreenIntentHelper withFromPatientScreen(boolean fromPatientScreen) {
        getIntent().putExtra("fromPatientScreen", fromPatientScreen);
        return this;
    }

    /**
     * Shorthand for passing true; withIsForward() and withSendFollowUpShareInviteMessage() follow
     * the same pattern.
     */
    public MessageScreenIntentHelper withFromPatientScreen() {
        return withFromPatientScreen(true);
    }

    public String getMessageText() {
        return getIntent().getStringExtra("messageText");
    }

    public MessageScreenIntentHelper withMessageText(String messageText) {
        getIntent().putExtra("messageText", messageText);
        return this;
    }

    /**
     * A boxed Long goes through putExtra's Serializable overload and comes back through
     * getSerializableExtra, so an unset extra gives null rather than a default number;
     * getMessageLocalId works the same way.
     */
    public Long getMessageIdToHighlight() {
        return (Long)getIntent().getSerializableExtra("messageIdToHighlight");
    }

    public MessageScreenIntentHelper withMessageIdToHighlight(Long messageId) {
        getIntent().putExtra("messageIdToHighlight", messageId);
        return this;
    }

    /**
     * Returns null when no URIs were put; the entries travel as Parcelable Uri objects.
     */
    public ArrayList<Uri> getAttachmentUris() {
        return getIntent().getParcelableArrayListExtra("attachmentUris");
    }

    public MessageScreenIntentHelper withAttachmentUris(ArrayList<Uri> uris) {
        getIntent().putParcelableArrayListExtra("attachmentUris", uris);
        return this;
    }

    public Long getMessageLocalId() {
        return (Long)getIntent().getSerializableExtra("messageLocalId");
    }

    public MessageScreenIntentHelper withMessageLocalId(Long messageLocalId) {
        getIntent().putExtra("messageLocalId", messageLocalId);
        return this;
    }

    public boolean getIsForward() {
        return getIntent().getBooleanExtra("isForward", false);
    }

    public MessageScreenIntentHelper withIsForward(boolean isForward) {
        getIntent().putExtra("isForward", isForward);
        return this;
    }

    public MessageScreenIntentHelper withIsForward() {
        return withIsForward(true);
    }

    public boolean getSendFollowUpShareInviteMessage() {
        return getIntent().getBooleanExtra("sendFollowUpShareInviteMessage", false);
    }

    public MessageScreenIntentHelper withSendFollowUpShareInviteMessage(boolean sendFollowUpShareInviteMessage) {
        getIntent().putExtra("sendFollowUpShareInviteMessage", sendFollowUpShareInviteMessage);
        return this;
    }

    public MessageScreenIntentHelper withSendFollowUpShareInviteMessage() {
        return this.withSendFollowUpShareInviteMessage(true);
    }

    /**
     * The cast is unchecked: the list comes back as a plain Serializable, so its element types are
     * only as sound as what withInvitedContacts stored.
     */
    public ArrayList<Map<String, String>> getInvitedContacts() {
        return (ArrayList<Map<String, String>>)getIntent().getSerializableExtra("invitedContacts");
    }

    public MessageScreenIntentHelper withInvitedContacts(ArrayList<Map<String, String>> invitedContacts) {
        getIntent().putExtra("invitedContacts", invitedContacts);
        return this;
    }

    /**
     * getIntExtra returns 0 when the extra was never set, so a caller cannot tell an absent value
     * from an explicit 0; the same holds for getShareMessageAddContactText.
     */
    public int getShareMessageSmsContent() {
        return getIntent().getIntExtra("shareMessageSmsContent", 0);
    }

    public MessageScreenIntentHelper withShareMessageSmsContent(int shareMessageSmsContent) {
        getIntent().putExtra("shareMessageSmsContent", shareMessageSmsContent);
        return this;
    }

    public int getShareMessageAddContactText() {
        return getIntent().getIntExtra("shareMessageAddContactText", 0);
    }

    public MessageScreenIntentHelper withShareMessageAddContactText(int shareMessageAddContactText) {
        getIntent().putExtra("shareMessageAddContactText", shareMessageAddContactText);
        return this;
    }
}
