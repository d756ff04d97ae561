package com.fenrolio.android.census;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

/**
 * Helper for the internal broadcast sent when census data changes locally.
 */
public class LocalDataChangeIntentHelper extends InternalBroadcastIntentHelper<LocalDataChangeIntentHelper> {
    /**
     * Receivers registered with intentFilter() match only this action, and isMatchingIntent()
     * tests for it.
     */
    private static final String ACTION = "pmdCensusDataChangedLocally";

    public static IntentFilter intentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        return intentFilter;
    }

    public static boolean isMatchingIntent(Intent intent) {
        // A null intent yields false rather than throwing.
        return intent != null && ACTION.equals(intent.getAction());
    }

    /**
     * Creates the Intent
     */
    public LocalDataChangeIntentHelper() {
        super(ACTION);
    }

    /**
     * Creates the Intent for the given patient.
     * @param patientId the patient id
     */
    public LocalDataChangeIntentHelper(long patientId) {
        super(ACTION);
        withPatientId(patientId);
    }

    /**
     * Wraps an intent for this class
     * @param intent the intent to wrap
     */
    public LocalDataChangeIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void sendBroadcast(Context context) {
        super.sendBroadcast(context);
    }

    /**
     * To record the patient id, in order to know who was changed
     * @param id the id to use
     * @return this for chaining
     */
    public LocalDataChangeIntentHelper withPatientId(long id) {
        getIntent().putExtra(Extras.PATIENT_ID, id);
        return this;
    }

    /**
     * Gets the patientId from intent
     * @return the patient id
     */
    public long getPatientId() {
        // Returns -1 when no patient id was set, for example after the no-argument constructor.
        return getIntent().getLongExtra(Extras.PATIENT_ID, -1);
    }

    /**
     * Set whether the patients need to be reloaded from the database.
     */
    public LocalDataChangeIntentHelper withNeedsPatientReloadFromDb(boolean set) {
        getIntent().putExtra(Extras.NEEDS_RELOAD, set);
        return this;
    }

    public boolean getNeedsPatientReloadFromDb() {
        // Each boolean flag reads false when it was never set.
        return getIntent().getBooleanExtra(Extras.NEEDS_RELOAD, false);
    }

    /** Set whether the patient's location, rounding or owning changed. */
    public LocalDataChangeIntentHelper withLocationOrRoundingOrOwningChange(boolean set) {
        getIntent().putExtra(Extras.LOC_ROUND_OWN_CHANGE, set);
        return this;
    }

    public boolean getLocationOrRoundingOrOwningChange() {
        return getIntent().getBooleanExtra(Extras.LOC_ROUND_OWN_CHANGE, false);
    }

    public LocalDataChangeIntentHelper withWasDischarge(boolean set) {
        getIntent().putExtra(Extras.DID_DISCHARGE, set);
        return this;
    }

    public boolean getWasDischarge() {
        return getIntent().getBooleanExtra(Extras.DID_DISCHARGE, false);
    }

    public LocalDataChangeIntentHelper withDeactivatedCensusGroups(long[] set) {
        getIntent().putExtra(Extras.DEACTIVATED_CENSUS_GROUPS, set);
        return this;
    }

    public long[] getDeactivatedCensusGroups() {
        // Returns null when no groups were set.
        return getIntent().getLongArrayExtra(Extras.DEACTIVATED_CENSUS_GROUPS);
    }

    /**
     * Set whether a patient was created.
     */
    public LocalDataChangeIntentHelper withDidCreatePatient(boolean set) {
        getIntent().putExtra(Extras.CREATED_PATIENT, set);
        return this;
    }

    public boolean getDidCreatePatient() {
        return getIntent().getBooleanExtra(Extras.CREATED_PATIENT, false);
    }

    /** Contains constant keys for the intent extras. */
    private static class Extras {
        static final String DID_DISCHARGE = "didDischarge";
        static final String PATIENT_ID = "patientId";
        static final String NEEDS_RELOAD = "pmdNeedToReloadPatients";
        static final String DEACTIVATED_CENSUS_GROUPS = "deactivatedCensusGroups";
        static final String LOC_ROUND_OWN_CHANGE = "didPatientLocationChange";
        static final String CREATED_PATIENT = "didCreatePatient";
        static final String QUESTION_DATA_CHANGED = "pmdQuestionDataChangedLocally";
        static final String CLINICAL_NOTE_CHANGED = "pmdClinicalNoteChangedLocally";
    }

    /**
     * Indicate a question-data change.
     *
     * @param questionDataId the ID of the QuestionData row to be changed.
     * @return this to allow chaining
     */
    public LocalDataChangeIntentHelper withQuestionDataChanged(long questionDataId) {
        getIntent().putExtra(Extras.QUESTION_DATA_CHANGED, questionDataId);
        return this;
    }

    /**
     * Answers whether a question-data has changed
     * @return the answer
     */
    public boolean hasQuestionDataChanged() {
        // Tests only whether the key is present, not its value.
        return getIntent().hasExtra(Extras.QUESTION_DATA_CHANGED);
    }

    /**
     * Answer the question-data ID that was changed.
     * @return as above.
     */
    public long getQuestionDataChangedQuestionId() {
        // Returns -1 when no question-data id was set. Check hasQuestionDataChanged() first.
        return getIntent().getLongExtra(Extras.QUESTION_DATA_CHANGED, -1);
    }

    /**
     * Indicate a clinical-note has changed.
     * @param clinicalNoteText the clinical-note text
     */
    public LocalDataChangeIntentHelper withClinicalNoteChanged(String clinicalNoteText) {
        getIntent().putExtra(Extras.CLINICAL_NOTE_CHANGED, clinicalNoteText);
        return this;
    }

    /**
     * Answers whether a clinical-note has changed
     * @return as above
     */
    public boolean hasClinicalNoteChanged() {
        // Tests only whether the key is present.
        return getIntent().hasExtra(Extras.CLINICAL_NOTE_CHANGED);
    }

    /**
     * Answer the clinical-note text.
     * @return the clinical-note text
     */
    public String getClinicalNoteChangedText() {
        return getIntent().getStringExtra(Extras.CLINICAL_NOTE_CHANGED);
    }
}
