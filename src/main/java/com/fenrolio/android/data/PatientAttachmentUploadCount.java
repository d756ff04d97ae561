package com.fenrolio.android.data;

/**
 * Number of attachments for a patient with a given upload status.
 */
public class PatientAttachmentUploadCount {

    public final int patientId;
    /**
     * Stored as given without copying or decrypting, so changes to the caller's array show
     * through.
     */
    public final byte[] patientNameEncrypted;
    public final AttachmentStatus status;
    public final int count;

    public PatientAttachmentUploadCount(int patientId, byte[] patientNameEncrypted, AttachmentStatus status, int count) {
        this.patientId = patientId;
        this.patientNameEncrypted = patientNameEncrypted;
        this.status = status;
        this.count = count;
    }
}
