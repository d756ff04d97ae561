/*
 * Immutable value holder for one patient row: id, active flag, rounding provider initials, search
 * query and the LastVisitContainer whose views show the last visit, all fixed at construction.
 */
package com.fenrolio.android.census;

public final class DataPackagePatient {

    private final long patientId;
    /**
     * Stored by reference as given, so this package points at the container's live views.
     */
    private final LastVisitContainer lastVisitField;
    private final boolean isPatientActive;
    private final String roundingProviderInitials;
    private final String searchQuery;
    
    public DataPackagePatient(long patientId, LastVisitContainer lastVisitField, boolean isPatientActive, String roundingProviderInitials, final String searchQuery) {
        this.patientId = patientId;
        this.lastVisitField = lastVisitField;
        this.isPatientActive = isPatientActive;
        this.roundingProviderInitials = roundingProviderInitials;
        this.searchQuery = searchQuery;
    }

    public final long getPatientId() {
        return patientId;
    }
    
    public final String getRoundingProviderInitials() {
        return roundingProviderInitials;
    }

    public final LastVisitContainer getLastVisitField() {
        return lastVisitField;
    }

    public final boolean isPatientActive() {
        return isPatientActive;
    }

    public String getSearchQuery() {
        return searchQuery;
    }
}
