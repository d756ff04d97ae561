/*
 * Bundles a patient, a visit, the VisitsAdapter holder that shows it and the isPatientVisitHx
 * flag. Only the patient can be replaced after construction.
 */
package com.fenrolio.android;

import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Visit;

public final class DataPackageVisit {

    public DataPackageVisit(Patient patient, Visit visit, VisitsAdapter.ViewHolder visitHolder, boolean isPatientVisitHx) {
        this.patient = patient;
        this.visit = visit;
        this.visitHolder = visitHolder;
        this.isPatientVisitHx = isPatientVisitHx;
    }

    /**
     * Not final, so setPatient can swap it while the visit, holder and flag stay fixed.
     */
    private Patient patient;
    private final Visit visit;
    private final VisitsAdapter.ViewHolder visitHolder;
    private final boolean isPatientVisitHx;

    public final Patient getPatient() {
        return patient;
    }

    public final void setPatient(Patient patient) {
        this.patient = patient;
    }

    public final Visit getVisit() {
        return visit;
    }

    public final VisitsAdapter.ViewHolder getVisitHolder() {
        return visitHolder;
    }

    public final boolean isPatientVisitHx() {
        return isPatientVisitHx;
    }
}
