/*
 * Holds one conversation participant's display name, initials, pending, provider and read flags,
 * messaging id and group id, all fixed at construction. ConversationParticipants treats group id 0
 * as a direct participant and a positive id as a member reached through a group. Equality and
 * hashCode use the name alone, so two participants with the same name but different messaging ids
 * count as equal and collide in hash sets.
 */
package com.fenrolio.android.data;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConversationParticipant implements Serializable {
  private final String name;
  private final String initials;
  private final boolean isPending;
  private final boolean isProvider;
  // Indicates whether this participant has read this conversation
  private final boolean readMessage;

  private final String messagingId;
  /**
   * 0 marks a direct participant; ConversationParticipants treats values above 0 as group members.
   */
  private final long groupId;

  public ConversationParticipant(final String name, final String initials, final boolean isPending, final boolean isProvider,
      final boolean readMessage, final String messagingId, final long groupId) {
    this.name = name;
    this.initials = initials;
    this.isPending = isPending;
    this.isProvider = isProvider;
    this.readMessage = readMessage;
    this.messagingId = messagingId;
    this.groupId = groupId;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  public String getInitials() {
    return initials;
  }

  /**
   * @return the isPending
   */
  public boolean isPending() {
    return isPending;
  }

  /**
   * @return the isProvider
   */
  public boolean isProvider() {
    return isProvider;
  }

  public boolean readMessage() {
    return readMessage;
  }
  
  public String getMessagingId() {
    return messagingId;
  }

  public long getGroupId() {
    return groupId;
  }

  @Override
  public String toString() {
    // Returns initials and messaging id rather than the name, so it is not meant as a display
    // string.
    return this.getInitials() + " " + this.getMessagingId();
  }
  
  /*
   * Participants are equal when their names are equal; hashCode uses the name as well.
   */
  @Override
  public boolean equals(final Object otherObject) {
    if (otherObject != null && otherObject instanceof ConversationParticipant) {
      // StringUtils.equals treats two null names as equal, which matches hashCode building from
      // the same null name.
      return StringUtils.equals(name, ((ConversationParticipant) otherObject).name);
    }
    return false; 
  }
  
  @Override
  public int hashCode() {
    // HashCodeBuilder requires odd seed numbers; appending only name keeps hashCode consistent
    // with equals.
    HashCodeBuilder builder = new HashCodeBuilder(47, 67);
    builder.append(name);
    return builder.toHashCode();
  }
}
