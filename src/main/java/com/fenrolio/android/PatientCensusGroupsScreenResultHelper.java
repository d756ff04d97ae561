/*
 * Reads and writes the rounding provider id, the location id and the census group map on an
 * Intent. It uses the same extra keys as PatientCensusGroupsScreenIntentHelper, so values taken
 * from the launch Intent can be written back under identical names. Setters return this for
 * chaining, and ids that were never set read as 0.
 */
package com.fenrolio.android;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.IntentHelper;
import com.fenrolio.android.data.CensusGroup;

import java.util.HashMap;

public class PatientCensusGroupsScreenResultHelper extends IntentHelper<PatientCensusGroupsScreenResultHelper> {

    protected PatientCensusGroupsScreenResultHelper(Intent data) {
        super(data);
    }

    protected PatientCensusGroupsScreenResultHelper() {
        super();
    }

    public long getRoundingProviderId() {
        return getIntent().getLongExtra("roundingProviderId", 0);
    }

    public PatientCensusGroupsScreenResultHelper withRoundingProviderId(long value) {
        getIntent().putExtra("roundingProviderId", value);
        return this;
    }

    public long getLocationId() {
        return getIntent().getLongExtra("locationId", 0);
    }

    public PatientCensusGroupsScreenResultHelper withLocationId(long value) {
        getIntent().putExtra("locationId", value);
        return this;
    }

    /**
     * Returns null if no map was put under this key, and the cast does not check the map's generic
     * types.
     */
    public HashMap<Long, CensusGroup> getCensusGroups() {
        return (HashMap<Long, CensusGroup>) getIntent().getSerializableExtra("censusGroups");
    }

    public PatientCensusGroupsScreenResultHelper withCensusGroups(HashMap<Long, CensusGroup> value) {
        getIntent().putExtra("censusGroups", value);
        return this;
    }

}
