/*
 * Wraps an Intent for opening PmdAttachmentViewerScreen with a list of patient attachments, a
 * starting position in that list, and the related patient and message. The Context constructor
 * targets that screen, the Intent constructor wraps one already received, and each with* setter
 * returns this for chaining.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;

import java.util.ArrayList;

public class PmdAttachmentViewerScreenIntentHelper extends ActivityIntentHelper<PmdAttachmentViewerScreenIntentHelper> {

    protected PmdAttachmentViewerScreenIntentHelper(Context context) {
        super(context, PmdAttachmentViewerScreen.class);
    }

    protected PmdAttachmentViewerScreenIntentHelper(Intent data) {
        super(data);
    }

    /**
     * Reads 0 when unset, which is the first index of the list, and nothing here checks the value
     * against the list's size.
     */
    public int getAttachmentPosition() {
        return getIntent().getIntExtra("attachmentPosition", 0);
    }

    public PmdAttachmentViewerScreenIntentHelper withAttachmentPosition(int value) {
        getIntent().putExtra("attachmentPosition", value);
        return this;
    }

    /**
     * Returns null when no list was stored, and the cast does not check the element type.
     */
    public ArrayList<PatientAttachment> getPatientAttachments() {
        return (ArrayList<PatientAttachment>) getIntent().getSerializableExtra("patientAttachments");
    }

    public PmdAttachmentViewerScreenIntentHelper withPatientAttachments(ArrayList<PatientAttachment> value) {
        getIntent().putExtra("patientAttachments", value);
        return this;
    }

    public Patient getPatient() {
        return (Patient) getIntent().getSerializableExtra("patient");
    }

    public PmdAttachmentViewerScreenIntentHelper withPatient(Patient value) {
        getIntent().putExtra("patient", value);
        return this;
    }

    public PMDMessage getMessage() {
        return (PMDMessage) getIntent().getSerializableExtra("message");
    }

    public PmdAttachmentViewerScreenIntentHelper withMessage(PMDMessage value) {
        getIntent().putExtra("message", value);
        return this;
    }

}
