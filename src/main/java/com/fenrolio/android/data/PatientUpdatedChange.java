package com.fenrolio.android.data;

import android.content.Context;

import java.io.IOException;

/**
 * Notification sent back to the server carrying a patient's updated data
 */
public final class PatientUpdatedChange extends LocalChange {

    private static final long serialVersionUID = 1L;

    /**
     * The payload is the patient's own sync serialization, with synchFlags passed straight through
     * to it.
     */
    public PatientUpdatedChange(final Patient patient, Context context, final int synchFlags) throws IOException {
        super(patient.serializeForSync(synchFlags, context));
    }
}
