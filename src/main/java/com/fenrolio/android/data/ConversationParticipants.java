/*
 * Holds one conversation's participants and derives filtered views from them: those who read,
 * everyone except the current user (with or without group members), non-group participants and
 * group members only, plus a "read by" label. Each view builds a new ArrayList per call, while
 * getParticipants returns the live list that callers fill. The current user is found by comparing
 * each participant's messaging id with the one from UserPreferencesManager. Participants with
 * group id 0 are direct and those above 0 are group members, so a negative group id appears in
 * neither filtered group view.
 */
package com.fenrolio.android.data;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a list of participants.
 * 
 */
public final class ConversationParticipants implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Final but mutable: callers add participants through getParticipants.
   */
  private final List<ConversationParticipant> participants = new ArrayList<ConversationParticipant>();
  /**
   * Kept separately from the participants' own group ids; nothing here keeps the two in step.
   */
  private List<Long> groupIds = new ArrayList<Long>();
  
  public List<ConversationParticipant> getParticipants() {
    return participants;
  }  
  
  public List<Long> getGroupIds() {
    return groupIds;
  }

  public List<ConversationParticipant> getParticipantsWhoReadMessage() {
    List<ConversationParticipant> participantsWhoReadMessage = new ArrayList<ConversationParticipant>();
    for (ConversationParticipant participant : getParticipants()) {
      if (participant.readMessage()) {
        participantsWhoReadMessage.add(participant);
      }
    }
    return participantsWhoReadMessage;
  }
    
  /**
   * Used to get the participants of the conversation excluding yourself.  Duplicates are not removed.
   * This does NOT INCLUDE participants who belong to a group.
   */
  public List<ConversationParticipant> getImmutableParticipantsWithoutMe(Context context) {
    List<ConversationParticipant> participantsWithoutMe = new ArrayList<ConversationParticipant>();
    
    // Read once per call and compared with String.equals on the participant's side, so a null id
    // from preferences never matches.
    final String myMessagingId = UserPreferencesManager.getAccessor(context).getMessagingId();
    for (ConversationParticipant chatPerson : this.getParticipants()) {
      
      /*
       * Don't include you or group members.
       */
      final boolean participantIsUs = PMDUtils.notNull(chatPerson.getMessagingId()).equals(myMessagingId);
      // Keeps only direct participants (group id 0) who are not the current user.
      if (chatPerson.getGroupId() == 0 && participantIsUs == false) {
        participantsWithoutMe.add(chatPerson);
      }
    }

    return participantsWithoutMe;
  }

  /**
   * Same as getImmutableParticipantsWithoutMe, but includes group members
   * in the participants.
   */
  public List<ConversationParticipant> getImmutableParticipantsWithoutMeIncludingGroupMembers(Context context) {
    List<ConversationParticipant> participantsWithoutMe = new ArrayList<ConversationParticipant>();

    final String myMessagingId = UserPreferencesManager.getAccessor(context).getMessagingId();
    for (ConversationParticipant chatPerson : this.getParticipants()) {
      /*
       * Don't include you.
       */
      final boolean participantIsUs = PMDUtils.notNull(chatPerson.getMessagingId()).equals(myMessagingId);
      if (participantIsUs == false) {
        participantsWithoutMe.add(chatPerson);
      }
    }

    return participantsWithoutMe;
  }
  
  /**
   * @return a list of Participants excluding group members.  This does include you though
   */
  public List<ConversationParticipant> getImmutableParticipants() {
    // Group id 0 only; the current user is kept.
    List<ConversationParticipant> participantsWithoutGroups = new ArrayList<ConversationParticipant>();

    for (ConversationParticipant chatPerson : this.getParticipants()) {
      if (chatPerson.getGroupId() == 0) {
        participantsWithoutGroups.add(chatPerson);
      }
    }

    return participantsWithoutGroups;
  }
  
  /*
   * Get associated group members only.
   */
  public List<ConversationParticipant> getGroupMembers() {
    List<ConversationParticipant> groupMembers = new ArrayList<ConversationParticipant>();
    for (ConversationParticipant participant : getParticipants()) {
      // Strictly positive, so group id 0 and negative ids are left out.
      if (participant.getGroupId() > 0) {
        groupMembers.add(participant);
      }
    }
    return groupMembers;
  }
 
  /**
   * Counts use the full list, including the current user and group members. Traces: 3 participants
   * who all read give "Read by All"; 3 with two readers initialled AB and CD give "Read by AB,
   * CD"; 1 reader out of 1 gives "Read"; no readers, or an empty list, give an empty result.
   */
  public CharSequence getReadByText() {
    boolean isFirst = true;
    StringBuilder readByBuilder = new StringBuilder();
    List<ConversationParticipant> readMessageParticipants = getParticipantsWhoReadMessage();
    List<ConversationParticipant> conversationParticipants = getParticipants();
    if (conversationParticipants.size() > 1 && readMessageParticipants.size() == conversationParticipants.size()) {
      // Read by all:
      readByBuilder.append("Read by All");
    } else if (conversationParticipants.size() > 1 && !readMessageParticipants.isEmpty()) {
      // Read by form:
      readByBuilder.append("Read by ");
      for (ConversationParticipant participant : getParticipantsWhoReadMessage()) {
        if (!isFirst) readByBuilder.append(", ");
        readByBuilder.append(participant.getInitials());
        isFirst = false;
      }
    } else if (conversationParticipants.size() == 1 && !readMessageParticipants.isEmpty()) {
      // Read by single form.
      readByBuilder.append("Read");
    }
    // Returns the builder itself as the CharSequence.
    return readByBuilder;
  }
}
