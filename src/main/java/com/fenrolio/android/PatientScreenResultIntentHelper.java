/*
 * Carries one string extra, newCensusFilter, on an Intent: withNewCensusFilter writes it and
 * returns this for chaining, and getNewCensusFilter reads it back, giving null when it was never
 * set.
 */
package com.fenrolio.android;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.IntentHelper;

public class PatientScreenResultIntentHelper extends IntentHelper<PatientScreenResultIntentHelper> {

    protected PatientScreenResultIntentHelper(Intent data) {
        super(data);
    }

    protected PatientScreenResultIntentHelper() {
        super();
    }

    public String getNewCensusFilter() {
        return getIntent().getStringExtra("newCensusFilter");
    }

    public PatientScreenResultIntentHelper withNewCensusFilter(String value) {
        getIntent().putExtra("newCensusFilter", value);
        return this;
    }

}
