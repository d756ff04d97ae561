/*
 * Wraps an Intent for opening PatientCensusGroupsScreen and for reading its extras back on the
 * receiving side. The Context constructor builds a new Intent aimed at that screen, and the Intent
 * constructor wraps one that was already received. Each with* setter writes one extra and returns
 * this so calls can chain, and the matching get* reads the same key back. Ids that were never set
 * read as 0, so a missing id looks the same as a real id of 0.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.CensusGroup;

import java.util.HashMap;

public class PatientCensusGroupsScreenIntentHelper extends ActivityIntentHelper<PatientCensusGroupsScreenIntentHelper> {

    protected PatientCensusGroupsScreenIntentHelper(Context context) {
        super(context, PatientCensusGroupsScreen.class);
    }

    protected PatientCensusGroupsScreenIntentHelper(Intent data) {
        super(data);
    }

    @Override
    public ActivityForResultHelper forActivityResult() {
        return super.forActivityResult();
    }

    public long getPatientId() {
        return getIntent().getLongExtra("patientId", 0);
    }

    public PatientCensusGroupsScreenIntentHelper withPatientId(long value) {
        getIntent().putExtra("patientId", value);
        return this;
    }

    public long getRoundingProviderId() {
        return getIntent().getLongExtra("roundingProviderId", 0);
    }

    public PatientCensusGroupsScreenIntentHelper withRoundingProviderId(long value) {
        getIntent().putExtra("roundingProviderId", value);
        return this;
    }

    public long getLocationId() {
        return getIntent().getLongExtra("locationId", 0);
    }

    public PatientCensusGroupsScreenIntentHelper withLocationId(long value) {
        getIntent().putExtra("locationId", value);
        return this;
    }

    /**
     * Reads false when the extra was never set, so rounding counts as shown unless
     * withIsRoundingHidden was called.
     */
    public boolean getIsRoundingHidden() {
        return getIntent().getBooleanExtra("isRoundingHidden", false);
    }

    public PatientCensusGroupsScreenIntentHelper withIsRoundingHidden(boolean value) {
        getIntent().putExtra("isRoundingHidden", value);
        return this;
    }

    public PatientCensusGroupsScreenIntentHelper withIsRoundingHidden() {
        return withIsRoundingHidden(true);
    }

    /**
     * Returns null when no map was stored under this key. The cast does not check the map's key
     * and value types, so a wrong map fails only when its entries are read.
     */
    public HashMap<Long, CensusGroup> getCensusGroups() {
        return (HashMap<Long, CensusGroup>) getIntent().getSerializableExtra("censusGroups");
    }

    public PatientCensusGroupsScreenIntentHelper withCensusGroups(HashMap<Long, CensusGroup> value) {
        getIntent().putExtra("censusGroups", value);
        return this;
    }

}
