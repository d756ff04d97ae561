/*
 * Describes one patient change for sync. A deletion carries only the id, and an add or update
 * carries the patient together with its id. A null patient is what marks a deletion, and both
 * isDelete and isActive are derived from it.
 */
package com.fenrolio.android.sync;

import com.fenrolio.android.data.Patient;

final class UpdatedPatient {

    private long id;
    private Patient updatedPatient;

    public static UpdatedPatient forDeletion(long id) {
        return new UpdatedPatient(id, null);
    }

    public static UpdatedPatient forAddOrUpdate(Patient updatedPatient) {
        // The id is taken from the patient, so passing null throws NullPointerException here.
        return new UpdatedPatient(updatedPatient.getId(), updatedPatient);
    }

    private UpdatedPatient(long id, Patient updatedPatient) {
        this.id = id;
        this.updatedPatient = updatedPatient;
    }

    public long getId() {
        return id;
    }

    public boolean isDelete() {
        return updatedPatient == null;
    }

    public boolean isActive() {
        // A deletion always reports itself as inactive.
        return updatedPatient != null && updatedPatient.isActive();
    }

    public Patient getUpdatedPatient() {
        return updatedPatient;
    }
}
