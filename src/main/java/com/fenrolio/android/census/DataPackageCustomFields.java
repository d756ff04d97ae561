package com.fenrolio.android.census;

import android.widget.LinearLayout;

/**
 * Pairs a recyclable holder with the patient ID it was bound for, so late results can tell whether
 * the holder still shows that patient.
 */
public class DataPackageCustomFields {

    /** Holder this data package wraps. */
    private final CensusAdapter.ActiveViewHolder holder;

    private final long patientId;

    public DataPackageCustomFields(CensusAdapter.ActiveViewHolder holder, long patientId) {
        this.holder = holder;
        this.patientId = patientId;
    }

    public LinearLayout getPatientCustomFields() {
        return holder.patientCustomFields;
    }

    public long getPatientId() {
        return patientId;
    }

    /**
     * Determines whether or not this ViewHolder (and its data package) are related to the current contents of the view (e.g. are
     * the packaged patient ID and the holder's patient ID the same?).
     */
    public final boolean isStillOnScreen() {
        // A holder rebound to another patient returns false here.
        return patientId == holder.getPatientId();
    }
}
