/*
 * Uploads one locally stored patient attachment to the server as a WorkManager job. doWork first
 * retries until the database has no pending local changes. It then loads the attachment, marks it
 * UPLOAD_IN_PROGRESS, decrypts its file to a temporary copy and requests an upload URL. If the
 * response already carries an attachment id, only bind runs; otherwise uploadAndBind uploads
 * through S3 or Swift. A non-null bind response is copied into the record by handleBindResponse.
 * The upload uuid is kept in SharedPreferences named after this work request's id, so a later run
 * of the same request can recall it; handleBindResponse clears it once used.
 */
package com.fenrolio.android.data.worker;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.util.PatientAttachmentUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PatientAttachmentUploadWorker extends Worker {

    /**
     * Both ids are required longs; a missing value reads back as -1 and makes doWork fail.
     */
    public static final String KEY_PATIENT_ID = "key_patientId";
    public static final String KEY_ATTACHMENT_LOCAL_ID = "key_attachmentLocalId";

    /**
     * Key inside a SharedPreferences file named by getId(), so each work request keeps its own
     * uuid.
     */
    private static final String SHAREDPREF_KEY_UPLOAD_UUID = "uuid";

    public PatientAttachmentUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * commit() writes to disk synchronously, so the uuid is persisted before the upload starts and
     * a retried run of this request can still read it.
     */
    private void rememberUploadUuid(Context context, UploadQueueManager.MobileUploadUrlResponse response) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(getId().toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHAREDPREF_KEY_UPLOAD_UUID, response.uuid);
        editor.commit();
    }

    /**
     * Returns the default when nothing has been stored for this work id yet.
     */
    private String recallUploadUuid(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(getId().toString(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(SHAREDPREF_KEY_UPLOAD_UUID, "");
    }

    /**
     * The uuid is saved before any transfer. On the S3 path the file is uploaded and then recorded
     * with that uuid. The Swift path computes an md5 of the decrypted file and uploads it in one
     * call, whose result serves as the bind response.
     */
    private UploadQueueManager.UploadResponse uploadAndBind(Context context, PatientAttachment patientAttachment,
                                                            UploadQueueManager.MobileUploadUrlResponse response,
                                                            File file, long patientId)
            throws IOException, EncryptionException {

        rememberUploadUuid(context, response);

        // type 1 is an S3 upload, anything else goes through Swift
        if (1 == response.type) {
            // perform the upload
            UploadQueueManager.doS3Upload(response.url, file.getAbsolutePath());
            // bind the session to the patient attachment record and return the binding response
            return UploadQueueManager.recordS3Upload(context, patientAttachment.localId,
                    new UploadQueueManager.RecordPatientAttachmentMobileUploadRequest(patientAttachment.filename, file.length(), response.uuid, patientId));

        } else {
            // calculate the md5 checksum of the file
            String md5 = PMDUtils.calculateMd5(file);
            // perform the upload
            return UploadQueueManager.doSwiftUpload(context, file.getAbsolutePath(), patientAttachment.filename, patientAttachment.localId,
                    md5, file.length(), "patientId", patientId);
        }
    }

    /**
     * Used when the server already knows an attachment for this local id. It copies the server's
     * values onto the record in memory only; handleBindResponse saves them later.
     */
    private UploadQueueManager.UploadResponse bind(Context context, PatientAttachment patientAttachment,
                                                   UploadQueueManager.MobileUploadUrlResponse response,
                                                   File file, long patientId)
            throws EncryptionException, IOException {

        // bind with an existing attachment session;
        // set the server-acquired values before binding
        patientAttachment.filename = response.filename;
        patientAttachment.attachmentServerId = response.attachmentId;
        patientAttachment.uploadedTime = response.timestamp;
        patientAttachment.filesize = response.size;

        // The uuid comes from a prior rememberUploadUuid under this same work id, not from the
        // current response.
        String uuid = recallUploadUuid(context);
        return UploadQueueManager.recordS3Upload(context, patientAttachment.localId,
                new UploadQueueManager.RecordPatientAttachmentMobileUploadRequest(
                        patientAttachment.filename, file.length(), uuid, patientId));
    }

    /**
     * Overwrites the values bind set with those from the bind response, marks the upload
     * successful, saves the record and broadcasts the change before clearing the stored uuid.
     */
    private void handleBindResponse(Context context, PatientAttachment patientAttachment,
                                    UploadQueueManager.UploadResponse bindResponse,
                                    PatientAttachmentsRepository repository) {
        // update the database with this fresh data from the server response
        patientAttachment.filename = bindResponse.filename;
        patientAttachment.attachmentServerId = bindResponse.attachmentId;
        patientAttachment.uploadedTime = bindResponse.timestamp;
        patientAttachment.filesize = bindResponse.size;
        patientAttachment.setStatus(AttachmentStatus.UPLOAD_SUCCESSFUL);
        repository.updatePatientAttachment(context, patientAttachment);
        PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);

        // remove the uuid from the local preferences because it has been used
        SharedPreferences sharedPreferences = context.getSharedPreferences(getId().toString(), Context.MODE_PRIVATE);
        // clear() empties this work's whole preferences file; the shown code writes only the uuid
        // key there.
        sharedPreferences.edit().clear().commit();
    }

    @Override
    public Result doWork() {

        // extract data from the input data
        Data data = getInputData();
        long patientId = data.getLong(KEY_PATIENT_ID, -1);
        long attachmentLocalId = data.getLong(KEY_ATTACHMENT_LOCAL_ID, -1);
        if ((patientId == -1) || (attachmentLocalId == -1)) {
            return Result.failure();
        }

        Context context = getApplicationContext();
        // Any pending local change defers the upload: the worker retries until that list is empty.
        List<?> localChanges = DatabaseHelper.get().getLocalChanges().getAllPendingChangesSorted(context);
        PMDUtils.logComment("inside PatientAttachmentUploadWorker, localChanges.size(): [" + localChanges.size() + "]");
        if (!localChanges.isEmpty()) {
            return Result.retry();
        }

        PatientAttachmentsRepository attachmentsRepository = new PatientAttachmentsRepository();

        // locate the PatientAttachment
        Patient patient = new Patient(patientId);
        PatientAttachment patientAttachment = attachmentsRepository.getPatientAttachmentByLocalId(context, patient, attachmentLocalId);
        // A missing record returns failure, so WorkManager does not run this request again.
        if (patientAttachment == null) {
            return Result.failure();
        }

        // set the 'in progress' indicator
        patientAttachment.workerRunAttemptCount = getRunAttemptCount();
        patientAttachment.setStatus(AttachmentStatus.UPLOAD_IN_PROGRESS);
        attachmentsRepository.updatePatientAttachment(context, patientAttachment);
        PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);

        // Declared outside the try so the finally block can delete the decrypted copy.
        File file = null;
        try {
            // decrypt the file to a temp file, which is deleted once the upload is done
            file = PMDUtils.decrypt(context, patientAttachment.filepath);
            UploadQueueManager.MobileUploadUrlResponse response = UploadQueueManager.getUploadUrl(context, patientAttachment.localId);
            UploadQueueManager.UploadResponse bindResponse;

            // Example: an attachmentId of 0 means a full upload; any other value, such as 42,
            // means bind only.
            boolean bindOnly = (response.attachmentId != 0);
            if (bindOnly) {
                bindResponse = bind(context, patientAttachment, response, file, patientId);
            } else {
                bindResponse = uploadAndBind(context, patientAttachment, response, file, patientId);
            }

            // update the database with this fresh data from the server response
            if (bindResponse != null) {
                handleBindResponse(context, patientAttachment, bindResponse, attachmentsRepository);
            } else {
                // A null response retries without setting an error status, so the record stays
                // UPLOAD_IN_PROGRESS until the next run.
                return Result.retry();
            }

        } catch(Exception e) {

            // log and update the attachment status to an error
            patientAttachment.setStatus(AttachmentStatus.UPLOAD_ERROR);
            // The record is saved as UPLOAD_ERROR and broadcast, so the UI shows the failure while
            // WorkManager retries.
            attachmentsRepository.updatePatientAttachment(context, patientAttachment);
            PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);
            PMDUtils.logError(e, "Unable to upload attachment: " + patientAttachment.attachmentServerId);

            return Result.retry();

        } finally {
            // cleanup the temporary decrypted file
            if (file != null) {
                // The finally block runs on the success, null-response and error paths, so the
                // decrypted copy never outlives this run.
                file.delete();
            }
        }

        // return success
        return Result.success();
    }
}
