/*
 * Builds and reads the Intent that launches MessagesParticipantsScreen. Each with* method stores
 * one extra under a fixed string key and returns this, so calls chain. The matching get* reads the
 * extra back, giving false, 0 or null when it is absent. Profile and group ids travel as primitive
 * long arrays, with List overloads converting both ways. Contact lists and the care team travel as
 * Serializable ArrayLists. The id and contact keys are the same strings
 * MessagesParticipantsScreenResultIntentHelper uses.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PatientContact;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class MessagesParticipantsScreenIntentHelper extends ActivityIntentHelper<MessagesParticipantsScreenIntentHelper> {
    /**
     * Hands the context and MessagesParticipantsScreen.class to the base constructor, unlike the
     * other constructor, which wraps an Intent that is already built.
     */
    protected MessagesParticipantsScreenIntentHelper(Context ctx) {
        super(ctx, MessagesParticipantsScreen.class);
    }

    protected MessagesParticipantsScreenIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * Delegates unchanged to the base implementation.
     */
    @Override
    public ActivityForResultHelper forActivityResult() {
        return super.forActivityResult();
    }

    public boolean getIsCompose() {
        // An absent extra reads as false, so compose mode holds only when withIsCompose stored
        // true.
        return getIntent().getBooleanExtra("isCompose", false);
    }

    public MessagesParticipantsScreenIntentHelper withIsCompose(boolean isCompose) {
        getIntent().putExtra("isCompose", isCompose);
        return this;
    }

    /**
     * The no-argument form stores true; passing false explicitly stores false, which reads the
     * same as an absent extra.
     */
    public MessagesParticipantsScreenIntentHelper withIsCompose() {
        return withIsCompose(true);
    }

    public boolean getIsContactList() {
        return getIntent().getBooleanExtra("isContactList", false);
    }

    public MessagesParticipantsScreenIntentHelper withIsContactList(boolean isContactList) {
        getIntent().putExtra("isContactList", isContactList);
        return this;
    }

    public MessagesParticipantsScreenIntentHelper withIsContactList() {
        return withIsContactList(true);
    }

    public String getConvoId() {
        // Null when no conversation id was stored.
        return getIntent().getStringExtra("convoId");
    }

    public MessagesParticipantsScreenIntentHelper withConvoId(String convoId) {
        getIntent().putExtra("convoId", convoId);
        return this;
    }

    public boolean getIsMAAP() {
        return getIntent().getBooleanExtra("isMAAP", false);
    }

    public MessagesParticipantsScreenIntentHelper withIsMAAP(boolean isMAAP) {
        getIntent().putExtra("isMAAP", isMAAP);
        return this;
    }

    public MessagesParticipantsScreenIntentHelper withIsMAAP() {
        return withIsMAAP(true);
    }

    /**
     * Unboxes into a long[] because the extra is stored as a primitive array, so [3, 7] becomes
     * {3, 7}. A null list is stored as a null array, so the getters later return null rather than
     * empty. A null element throws NullPointerException when it is unboxed.
     */
    public MessagesParticipantsScreenIntentHelper withProfileIds(List<Long> profileIds) {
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
     * Boxes the stored array into a new list in the same order. It returns null when the extra is
     * missing or was stored as null, and an empty list for an empty array, so callers can tell
     * "not given" from "given but empty".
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
        // getLongArrayExtra returns null when nothing is stored under this key.
        return getIntent().getLongArrayExtra("profileIds");
    }

    public MessagesParticipantsScreenIntentHelper withProfileIds(long[] profileIds) {
        getIntent().putExtra("profileIds", profileIds);
        return this;
    }

    /**
     * Same conversion and null handling as withProfileIds, under the "groupIds" key.
     */
    public MessagesParticipantsScreenIntentHelper withGroupIds(List<Long> groupIds) {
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

    public MessagesParticipantsScreenIntentHelper withGroupIds(long[] groupIds) {
        getIntent().putExtra("groupIds", groupIds);
        return this;
    }

    public int getSizeOfAllGroups() {
        // Defaults to 0 when not set.
        return getIntent().getIntExtra("sizeOfAllGroups", 0);
    }

    public MessagesParticipantsScreenIntentHelper withSizeOfAllGroups(int sizeOfAllGroups) {
        getIntent().putExtra("sizeOfAllGroups", sizeOfAllGroups);
        return this;
    }

    public ArrayList<InvitedContact> getInvitedContacts() {
        // Only the raw ArrayList type is checked at runtime, so a different Serializable under
        // this key throws ClassCastException here. Wrong element types surface only when the
        // elements are used. Returns null if the extra is absent.
        return (ArrayList<InvitedContact>) getIntent().getSerializableExtra("invitedContacts");
    }

    public MessagesParticipantsScreenIntentHelper withInvitedContacts(ArrayList<InvitedContact> invitedContacts) {
        // ArrayList is Serializable, so this picks the Serializable putExtra overload, which the
        // getter above reads back.
        getIntent().putExtra("invitedContacts", invitedContacts);
        return this;
    }

    public ArrayList<PatientContact> getPatientContacts() {
        return (ArrayList<PatientContact>) getIntent().getSerializableExtra("patientContacts");
    }

    public MessagesParticipantsScreenIntentHelper withPatientContacts(ArrayList<PatientContact> patientContacts) {
        getIntent().putExtra("patientContacts", patientContacts);
        return this;
    }

    public ArrayList<Long> getCareTeam() {
        // Same unchecked read as the contact getters; the element type is not verified here.
        return (ArrayList<Long>) getIntent().getSerializableExtra("careTeam");
    }

    public MessagesParticipantsScreenIntentHelper withCareTeam(ArrayList<Long> careTeam) {
        getIntent().putExtra("careTeam", careTeam);
        return this;
    }
}
