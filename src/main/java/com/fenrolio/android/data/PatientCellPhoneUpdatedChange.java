/*
 * Serializes a cell-phone update for sync into the byte record that LocalChange carries: a type
 * flag, a zero int, the patient id as an int, and then the phone string written by
 * PMDUtils.writeBytesForSync.
 */
package com.fenrolio.android.data;

import com.fenrolio.android.common.PMDUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Notification sent back to the server when a patient's cell phone is updated
 */
public final class PatientCellPhoneUpdatedChange extends LocalChange {

    /**
     * Written first in the record, as its type flag.
     */
    private static final int PATIENT_CELL_PHONE_UPDATED = 1 << 18;

    public PatientCellPhoneUpdatedChange(final long patientId, final String cellPhone) throws IOException {
        super(createSerializedByteArrayForSync(patientId, cellPhone));
    }

    private static byte[] createSerializedByteArrayForSync(final long patientId, final String cellPhone) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream pFile = new DataOutputStream(byteArrayOutputStream);

        pFile.writeInt(PATIENT_CELL_PHONE_UPDATED);
        pFile.writeInt(0);
        // The cast keeps only the low 32 bits of the id.
        pFile.writeInt((int) patientId);
        PMDUtils.writeBytesForSync(pFile, cellPhone);

        return byteArrayOutputStream.toByteArray();
    }
}
