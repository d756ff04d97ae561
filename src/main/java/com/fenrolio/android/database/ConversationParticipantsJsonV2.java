/*
 * Gson model that maps version-two participant records to "participants.v2" and group ids to
 * "groupIds", with both keys exposed as constants. The no-arg constructor starts both lists empty,
 * so an instance built by Gson has empty rather than null lists when a key is absent.
 */
package com.fenrolio.android.database;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConversationParticipantsJsonV2 {
    public static final String KEY_PARTICIPANTS_V2 = "participants.v2";
    public static final String KEY_PARTICIPANTS_GROUP_ID = "groupIds";

    @SerializedName(KEY_PARTICIPANTS_V2)
    protected List<ConversationParticipantJson> participants;

    @SerializedName(KEY_PARTICIPANTS_GROUP_ID)
    protected List<Long> groupIds;

    public ConversationParticipantsJsonV2() {
        participants = new ArrayList<>();
        groupIds = new ArrayList<>();
    }

    public List<ConversationParticipantJson> getParticipants() { return participants; }

    public List<Long> getGroupIds() { return groupIds; }
}
