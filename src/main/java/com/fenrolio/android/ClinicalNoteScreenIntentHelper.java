/*
 * Reads and writes the extras ClinicalNoteScreen is launched with: the patient id, the
 * nurse-version flag, the starting note and whether staff may edit the census. The Context
 * constructor builds an intent aimed at ClinicalNoteScreen for the chainable with… setters. The
 * Intent constructor wraps a received intent for the get… readers, which return 0, false or null
 * when an extra is absent.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

public class ClinicalNoteScreenIntentHelper extends ActivityIntentHelper<ClinicalNoteScreenIntentHelper> {
    protected ClinicalNoteScreenIntentHelper(Context context) {
        super(context, ClinicalNoteScreen.class);
    }

    protected ClinicalNoteScreenIntentHelper(Intent intent) {
        super(intent);
    }

    public long getPatientId() {
        return getIntent().getLongExtra("patientId", 0);
    }

    public ClinicalNoteScreenIntentHelper withPatientId(long patientId) {
        getIntent().putExtra("patientId", patientId);
        return this;
    }

    public boolean getIsNurseVersion() {
        return getIntent().getBooleanExtra("isNurseVersion", false);
    }

    public ClinicalNoteScreenIntentHelper withIsNurseVersion(boolean isNurseVersion) {
        getIntent().putExtra("isNurseVersion", isNurseVersion);
        return this;
    }

    public String getInitialNote() {
        return getIntent().getStringExtra("clinicalNote");
    }

    public ClinicalNoteScreenIntentHelper withInitialNote(String clinicalNote) {
        getIntent().putExtra("clinicalNote", clinicalNote);
        return this;
    }

    /**
     * The method name says CanStaffEditCensus, but both this getter and its setter use the key
     * "canStaffEditMobileCensus", so the pair stays consistent.
     */
    public boolean getCanStaffEditCensus() {
        return getIntent().getBooleanExtra("canStaffEditMobileCensus", false);
    }

    public ClinicalNoteScreenIntentHelper withCanStaffEditCensus(boolean canStaffEditCensus) {
        getIntent().putExtra("canStaffEditMobileCensus", canStaffEditCensus);
        return this;
    }
}
