/*
 * Holds public fields for one conversation participant: name, pending, provider and read flags,
 * messaging id and group id. The empty constructor allows the object to be created first and its
 * fields filled in afterwards.
 */
package com.fenrolio.android.database;

public class ConversationParticipantJson {
    public String name;
    public boolean isPending;
    public boolean isProvider;
    public boolean readMessage;
    public String messagingId;
    public long groupId;

    public ConversationParticipantJson() {}

    public ConversationParticipantJson(String name, boolean isPending, boolean isProvider, boolean readMessage, String messagingId, long groupId) {
        this.name = name;
        this.isPending = isPending;
        this.isProvider = isProvider;
        this.readMessage = readMessage;
        this.messagingId = messagingId;
        this.groupId = groupId;
    }
}
