package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.Patient;

/**
 * Typed wrapper over the extras that open PatientScreen. Each with* method returns this for
 * chaining.
 */
public class PatientScreenIntentHelper extends ActivityIntentHelper<PatientScreenIntentHelper> {

    protected PatientScreenIntentHelper(Context context) {
        super(context, PatientScreen.class);
    }

    protected PatientScreenIntentHelper(Intent data) {
        super(data);
    }

    @Override
    public ActivityForResultHelper forActivityResult() {
        return super.forActivityResult();
    }

    /**
     * Returns null when no patient was put.
     */
    public Patient getPatient() {
        return (Patient) getIntent().getSerializableExtra("patient");
    }

    public PatientScreenIntentHelper withPatient(Patient value) {
        getIntent().putExtra("patient", value);
        return this;
    }

    /**
     * Returns null when the extra is absent, as does getPatientLocationIds.
     */
    public String getPatientFullName() {
        return getIntent().getStringExtra("patientFullName");
    }

    public PatientScreenIntentHelper withPatientFullName(String value) {
        getIntent().putExtra("patientFullName", value);
        return this;
    }

    /**
     * All location ids travel as one string rather than a list.
     */
    public String getPatientLocationIds() {
        return getIntent().getStringExtra("patientLocationIds");
    }

    public PatientScreenIntentHelper withPatientLocationIds(String value) {
        getIntent().putExtra("patientLocationIds", value);
        return this;
    }

    /**
     * Used to explicitly force creating a new patient
     */
    public boolean getIsCreate() {
        // Defaults to false, so creation is forced only when a caller sets it.
        return getIntent().getBooleanExtra("isCreate", false);
    }

    public PatientScreenIntentHelper withIsCreate(boolean value) {
        getIntent().putExtra("isCreate", value);
        return this;
    }

    /**
     * Used to explicitly force creating a new patient
     */
    public PatientScreenIntentHelper withIsCreate() {
        return withIsCreate(true);
    }

    /**
     * Used to turn off the more visit actions
     */
    public boolean getHideMoreVisitActions() {
        return getIntent().getBooleanExtra("hideMoreVisitActions", false);
    }

    public PatientScreenIntentHelper withHideMoreVisitActions(boolean value) {
        getIntent().putExtra("hideMoreVisitActions", value);
        return this;
    }

    /**
     * Used to turn off the more visit actions
     */
    public PatientScreenIntentHelper withHideMoreVisitActions() {
        return withHideMoreVisitActions(true);
    }

    /**
     * Whether a visit may be created from the patient screen; defaults to true
     */
    public boolean getAllowCreateVisit() {
        // An absent extra allows visit creation. A caller has to pass false explicitly to block
        // it.
        return getIntent().getBooleanExtra("allowCreateVisit", true);
    }

    public PatientScreenIntentHelper withAllowCreateVisit(boolean value) {
        getIntent().putExtra("allowCreateVisit", value);
        return this;
    }

    /**
     * Allows a visit to be created from the patient screen
     */
    public PatientScreenIntentHelper withAllowCreateVisit() {
        return withAllowCreateVisit(true);
    }

    /**
     * Used to determine where the request came from
     */
    public boolean getIsFromVisit() {
        // Defaults to true, so a caller that never sets it is treated as coming from a visit. Only
        // withIsFromVisit(false) marks otherwise.
        return getIntent().getBooleanExtra("isFromVisit", true);
    }

    public PatientScreenIntentHelper withIsFromVisit(boolean value) {
        getIntent().putExtra("isFromVisit", value);
        return this;
    }

    /**
     * Used to determine where the request came from
     */
    public PatientScreenIntentHelper withIsFromVisit() {
        return withIsFromVisit(true);
    }
}
