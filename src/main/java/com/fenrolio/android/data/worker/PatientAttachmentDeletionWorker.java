package com.fenrolio.android.data.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.webservice.PatientAttachmentsApi;

/**
 * Deletes one attachment on the server, if it has a server id, and then from the local database.
 * The stored status and UI broadcasts track each step.
 */
public class PatientAttachmentDeletionWorker extends Worker {

    public static final String KEY_PATIENT_ID = "key_patientId";
    public static final String KEY_ATTACHMENT_LOCAL_ID = "key_attachmentLocalId";

    public PatientAttachmentDeletionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // extract data from the input data
        Data data = getInputData();
        long patientId = data.getLong(KEY_PATIENT_ID, -1);
        long attachmentLocalId = data.getLong(KEY_ATTACHMENT_LOCAL_ID, -1);

        // -1 is the default when a key is absent. Missing input cannot succeed on a later run, so
        // the work fails permanently instead of retrying.
        if ((patientId == -1) || (attachmentLocalId == -1)) {
            return Result.failure();
        }

        Context context = getApplicationContext();
        PatientAttachmentsRepository attachmentsRepository = new PatientAttachmentsRepository();

        // locate the PatientAttachment
        Patient patient = new Patient(patientId);
        PatientAttachment patientAttachment = attachmentsRepository.getPatientAttachmentByLocalId(context, patient, attachmentLocalId);
        // No local record matches this id. A retry would repeat the same lookup, so the work fails
        // permanently.
        if (patientAttachment == null) {
            return Result.failure();
        }

        // change the PatientAttachment's status to in-progress
        patientAttachment.workerRunAttemptCount = getRunAttemptCount();
        patientAttachment.setStatus(AttachmentStatus.DELETE_IN_PROGRESS);
        // The status is saved before the server call. An interrupted or failed run therefore
        // leaves DELETE_IN_PROGRESS or DELETE_ERROR in the database rather than the earlier
        // status.
        attachmentsRepository.updatePatientAttachment(context, patientAttachment);

        // send local broadcast message for UI to update itself (eg: show spinner)
        PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);

        // perform the deletion
        try {
            // only attachments known to the server are deleted there
            if (patientAttachment.attachmentServerId != -1) {
                PatientAttachmentsApi.deletePatientAttachment(context, patientId, patientAttachment.attachmentServerId);
            }

            // perform the actual DELETE and return success
            attachmentsRepository.removePatientAttachment(context, patient, patientAttachment);

            // send local broadcast message for UI to update itself (eg: hide spinner, remove from view).
            PatientAttachmentUtils.sendPatientAttachmentWorkerDeletedBroadcast(context, patientAttachment);

            return Result.success();
        } catch(Throwable t) {

            // update the attachment status to an error
            patientAttachment.setStatus(AttachmentStatus.DELETE_ERROR);
            attachmentsRepository.updatePatientAttachment(context, patientAttachment);

            // send local broadcast message for UI to update itself (eg: change image status to error and hide spinner).
            PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);

            // Any Throwable lands here, from the server call or from the local removal. The next
            // attempt sets DELETE_IN_PROGRESS again and repeats the server delete.
            return Result.retry();
        }
    }
}
