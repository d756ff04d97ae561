/*
 * Plain holder of upload and upload-error totals, plus per-patient rows.
 */
package com.fenrolio.android.data;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsUploadingProgress {
    public int uploadingCount;
    public int uploadErrorCount;
    public List<PatientUploadOrErrorCountRow> patientUploadCountTuples = new ArrayList<PatientUploadOrErrorCountRow>();


    /**
     * One row per patient; isUpload tells whether the row belongs to the upload count or to the
     * error count.
     */
    public static class PatientUploadOrErrorCountRow {
        public PatientUploadOrErrorCountRow(final int aPatientId, final String aPatientName, final boolean isUploadCount) {
            patientId = aPatientId;
            patientName = aPatientName;
            isUpload = isUploadCount;
        }

        public int patientId;
        public String patientName;
        public boolean isUpload;
    }
}
