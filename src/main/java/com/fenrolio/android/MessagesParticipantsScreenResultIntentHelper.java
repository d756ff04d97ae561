/*
 * Builds and reads an Intent carrying profile and group ids as long arrays, plus invited and
 * patient contacts as Serializable ArrayLists. The keys are the same as in
 * MessagesParticipantsScreenIntentHelper. Each with* stores one extra and returns this for
 * chaining, and each get* returns null when its extra is absent. Unlike the launch helper, it
 * holds no flags, conversation id, group size or care team.
 */
package com.fenrolio.android;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.IntentHelper;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PatientContact;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class MessagesParticipantsScreenResultIntentHelper extends IntentHelper<MessagesParticipantsScreenResultIntentHelper> {
    /**
     * Wraps an already built Intent so its extras can be read.
     */
    protected MessagesParticipantsScreenResultIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * Uses the base no-argument constructor, with no context or target class, unlike the launch
     * helper.
     */
    protected MessagesParticipantsScreenResultIntentHelper() {
        super();
    }

    /**
     * Unboxes into a long[], so [3, 7] becomes {3, 7}. A null list stores a null array, and a null
     * element throws NullPointerException.
     */
    public MessagesParticipantsScreenResultIntentHelper withProfileIds(List<Long> profileIds) {
        if (profileIds == null) {
            return withProfileIds((long[]) null);
        }

        long[] profileIdsArray = new long[profileIds.size()];
        for (int i = 0; i < profileIds.size(); i++) {
            profileIdsArray[i] = profileIds.get(i);
        }

        return withProfileIds(profileIdsArray);
    }

    /**
     * Returns null when the extra is missing or null, and an empty list for an empty array,
     * keeping "not given" apart from "empty".
     */
    public List<Long> getProfileIdsAsList() {
        long[] profileIdsArray = getProfileIds();
        if (profileIdsArray == null) {
            return null;
        }

        List<Long> profileIds = new ArrayList<>(profileIdsArray.length);
        for (int i = 0; i < profileIdsArray.length; i++) {
            profileIds.add(profileIdsArray[i]);
        }

        return profileIds;
    }

    public long[] getProfileIds() {
        return getIntent().getLongArrayExtra("profileIds");
    }

    public MessagesParticipantsScreenResultIntentHelper withProfileIds(long[] profileIds) {
        getIntent().putExtra("profileIds", profileIds);
        return this;
    }

    /**
     * Same conversion and null rules as withProfileIds, under "groupIds".
     */
    public MessagesParticipantsScreenResultIntentHelper withGroupIds(List<Long> groupIds) {
        if (groupIds == null) {
            return withGroupIds((long[]) null);
        }

        long[] groupIdsArray = new long[groupIds.size()];
        for (int i = 0; i < groupIds.size(); i++) {
            groupIdsArray[i] = groupIds.get(i);
        }

        return withGroupIds(groupIdsArray);
    }

    public List<Long> getGroupIdsAsList() {
        long[] groupIdsArray = getGroupIds();
        if (groupIdsArray == null) {
            return null;
        }

        List<Long> groupIds = new ArrayList<>(groupIdsArray.length);
        for (int i = 0; i < groupIdsArray.length; i++) {
            groupIds.add(groupIdsArray[i]);
        }

        return groupIds;
    }

    public long[] getGroupIds() {
        return getIntent().getLongArrayExtra("groupIds");
    }

    public MessagesParticipantsScreenResultIntentHelper withGroupIds(long[] groupIds) {
        getIntent().putExtra("groupIds", groupIds);
        return this;
    }

    public ArrayList<InvitedContact> getInvitedContacts() {
        // Unchecked cast: only the ArrayList type is checked at runtime, not the element type.
        // Returns null if the extra is absent.
        return (ArrayList<InvitedContact>) getIntent().getSerializableExtra("invitedContacts");
    }

    public MessagesParticipantsScreenResultIntentHelper withInvitedContacts(ArrayList<InvitedContact> invitedContacts) {
        getIntent().putExtra("invitedContacts", invitedContacts);
        return this;
    }

    public ArrayList<PatientContact> getPatientContacts() {
        return (ArrayList<PatientContact>) getIntent().getSerializableExtra("patientContacts");
    }

    public MessagesParticipantsScreenResultIntentHelper withPatientContacts(ArrayList<PatientContact> patientContacts) {
        // Resolves to the Serializable putExtra overload, matching getSerializableExtra in the
        // getter.
        getIntent().putExtra("patientContacts", patientContacts);
        return this;
    }
}
