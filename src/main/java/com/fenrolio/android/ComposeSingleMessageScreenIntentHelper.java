/*
 * Packs and unpacks the launch extras of ComposeSingleMessageScreen: recipients as profile and
 * group ids, the care team, forwarded or attached content, message text and details of the patient
 * the message is about. Each with… setter stores one extra under a fixed key on the wrapped intent
 * and returns this for chaining. The matching get… reads that key back and returns 0, false or
 * null when it is missing. The List forms of the id setters and getters convert to and from long
 * arrays, so ids are stored as long[] either way.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PatientContact;

import java.util.ArrayList;
import java.util.List;

public class ComposeSingleMessageScreenIntentHelper extends ActivityIntentHelper<ComposeSingleMessageScreenIntentHelper> {
    protected ComposeSingleMessageScreenIntentHelper(Context context) {
        super(context, ComposeSingleMessageScreen.class);
    }

    protected ComposeSingleMessageScreenIntentHelper(Intent intent) {
        super(intent);
    }

    @Override
    public ActivityForResultHelper forActivityResult() {
        return super.forActivityResult();
    }

    /**
     * A null list stores a null array, which getProfileIds reads back as null. Each Long is
     * unboxed into the array, so a null element throws NullPointerException; e.g. [7, 9] becomes
     * {7, 9}.
     */
    public ComposeSingleMessageScreenIntentHelper withProfileIds(List<Long> profileIdsList) {

        if (profileIdsList == null) {
            withProfileIds((long[]) null);
            return this;
        }

        final int LENGTH = profileIdsList.size();
        long[] profileIds = new long[LENGTH];

        for (int i = 0; i < LENGTH; i++) {
            profileIds[i] = profileIdsList.get(i);
        }

        withProfileIds(profileIds);

        return this;
    }

    /**
     * Boxes the stored array into a new ArrayList in the same order. It returns null, not an empty
     * list, when the extra is absent or was stored as null.
     */
    public List<Long> getProfileIdsAsList() {

        long[] profileIds = getProfileIds();

        if (profileIds == null) return null;

        List<Long> returned = new ArrayList<>(profileIds.length);

        for (int i = 0; i < profileIds.length; i++) {
            returned.add(profileIds[i]);
        }

        return returned;
    }

    public long[] getProfileIds() {
        return getIntent().getLongArrayExtra("profileIds");
    }

    public ComposeSingleMessageScreenIntentHelper withProfileIds(long[] profileIds) {
        getIntent().putExtra("profileIds", profileIds);
        return this;
    }

    /**
     * Same conversion as withProfileIds(List), but under the key "groupdIds", which getGroupdIds
     * reads with the same spelling.
     */
    public ComposeSingleMessageScreenIntentHelper withGroupdIds(List<Long> groupdIdsList) {

        if (groupdIdsList == null) {
            withGroupdIds((long[]) null);
            return this;
        }

        final int LENGTH = groupdIdsList.size();
        long[] groupdIds = new long[LENGTH];

        for (int i = 0; i < LENGTH; i++) {
            groupdIds[i] = groupdIdsList.get(i);
        }

        withGroupdIds(groupdIds);

        return this;
    }

    /**
     * Mirrors getProfileIdsAsList for the group ids and returns null when none were stored.
     */
    public List<Long> getGroupdIdsAsList() {

        long[] groupdIds = getGroupdIds();

        if (groupdIds == null) return null;

        List<Long> returned = new ArrayList<>(groupdIds.length);

        for (int i = 0; i < groupdIds.length; i++) {
            returned.add(groupdIds[i]);
        }

        return returned;
    }

    public long[] getGroupdIds() {
        return getIntent().getLongArrayExtra("groupdIds");
    }

    public ComposeSingleMessageScreenIntentHelper withGroupdIds(long[] groupdIds) {
        getIntent().putExtra("groupdIds", groupdIds);
        return this;
    }

    /**
     * Reads the extra back as Serializable and casts it to ArrayList unchecked; a value stored
     * under "careTeam" that is not an ArrayList makes the cast throw ClassCastException.
     */
    public ArrayList<Long> getCareTeam() {
        return (ArrayList<Long>) getIntent().getSerializableExtra("careTeam");
    }

    public ComposeSingleMessageScreenIntentHelper withCareTeam(ArrayList<Long> careTeam) {
        getIntent().putExtra("careTeam", careTeam);
        return this;
    }

    /**
     * Same unchecked ArrayList cast as getCareTeam, for the local ids of attachments being
     * forwarded.
     */
    public ArrayList<Long> getForwardAttachmentLocalIds() {
        return (ArrayList<Long>) getIntent().getSerializableExtra("forwardAttachmentLocalIds");
    }

    public ComposeSingleMessageScreenIntentHelper withForwardAttachmentLocalIds(ArrayList<Long> forwardAttachmentLocalIds) {
        getIntent().putExtra("forwardAttachmentLocalIds", forwardAttachmentLocalIds);
        return this;
    }

    /**
     * Attachment URIs travel as a Parcelable list, so the reader and writer must both use the
     * "attachmentUris" key.
     */
    public ArrayList<Uri> getAttachmentUris() {
        return getIntent().getParcelableArrayListExtra("attachmentUris");
    }

    public ComposeSingleMessageScreenIntentHelper withAttachmentUris(ArrayList<Uri> attachmentUris) {
        getIntent().putParcelableArrayListExtra("attachmentUris", attachmentUris);
        return this;
    }

    public boolean getSkipFindContacts() {
        return getIntent().getBooleanExtra("skipFindContacts", false);
    }

    public ComposeSingleMessageScreenIntentHelper withSkipFindContacts(boolean skipFindContacts) {
        getIntent().putExtra("skipFindContacts", skipFindContacts);
        return this;
    }

    public String getForwardMessage() {
        return getIntent().getStringExtra("forwardMessage");
    }

    public ComposeSingleMessageScreenIntentHelper withForwardMessage(String forwardMessage) {
        getIntent().putExtra("forwardMessage", forwardMessage);
        return this;
    }

    public String getShareMessage() {
        return getIntent().getStringExtra("shareMessage");
    }

    public ComposeSingleMessageScreenIntentHelper withShareMessage(String shareMessage) {
        getIntent().putExtra("shareMessage", shareMessage);
        return this;
    }

    public boolean getIsMAAP() {
        return getIntent().getBooleanExtra("isMAAP", false);
    }

    public ComposeSingleMessageScreenIntentHelper withIsMAAP(boolean isMAAP) {
        getIntent().putExtra("isMAAP", isMAAP);
        return this;
    }

    /**
     * The id is stored under "aboutPatient", not "aboutPatientId"; 0 is returned when none was
     * set.
     */
    public long getAboutPatientId() {
        return getIntent().getLongExtra("aboutPatient", 0);
    }

    public ComposeSingleMessageScreenIntentHelper withAboutPatientId(long aboutPatientId) {
        getIntent().putExtra("aboutPatient", aboutPatientId);
        return this;
    }

    public String getAboutPatientName() {
        return getIntent().getStringExtra("aboutPatientName");
    }

    public ComposeSingleMessageScreenIntentHelper withAboutPatientName(String aboutPatientName) {
        getIntent().putExtra("aboutPatientName", aboutPatientName);
        return this;
    }

    public String getAboutPatientDOB() {
        return getIntent().getStringExtra("aboutPatientDOB");
    }

    public ComposeSingleMessageScreenIntentHelper withAboutPatientDOB(String aboutPatientDOB) {
        getIntent().putExtra("aboutPatientDOB", aboutPatientDOB);
        return this;
    }

    public String getAboutPatientSex() {
        return getIntent().getStringExtra("aboutPatientSex");
    }

    public ComposeSingleMessageScreenIntentHelper withAboutPatientSex(String aboutPatientSex) {
        getIntent().putExtra("aboutPatientSex", aboutPatientSex);
        return this;
    }

    public boolean getIsDraft() {
        return getIntent().getBooleanExtra("isDraft", false);
    }

    public ComposeSingleMessageScreenIntentHelper withIsDraft(boolean isDraft) {
        getIntent().putExtra("isDraft", isDraft);
        return this;
    }

    /**
     * Returns 0 when no conversation id was set.
     */
    public long getConversationId() {
        return getIntent().getLongExtra("conversationId", 0);
    }

    public ComposeSingleMessageScreenIntentHelper withConversationId(long conversationId) {
        getIntent().putExtra("conversationId", conversationId);
        return this;
    }

    /**
     * PatientContact items travel as a Parcelable list under "patientContacts".
     */
    public ArrayList<PatientContact> getPatientContacts() {
        return getIntent().getParcelableArrayListExtra("patientContacts");
    }

    public ComposeSingleMessageScreenIntentHelper withPatientContacts(ArrayList<PatientContact> patientContacts) {
        getIntent().putParcelableArrayListExtra("patientContacts", patientContacts);
        return this;
    }

    /**
     * InvitedContact items travel as a Parcelable list under "invitedContacts".
     */
    public ArrayList<InvitedContact> getInvitedContacts() {
        return getIntent().getParcelableArrayListExtra("invitedContacts");
    }

    public ComposeSingleMessageScreenIntentHelper withInvitedContacts(ArrayList<InvitedContact> invitedContacts) {
        getIntent().putParcelableArrayListExtra("invitedContacts", invitedContacts);
        return this;
    }

    /**
     * Returns null when no message text was set.
     */
    public String getMessage() {
        return getIntent().getStringExtra("message");
    }

    public ComposeSingleMessageScreenIntentHelper withMessage(String message) {
        getIntent().putExtra("message", message);
        return this;
    }
}
