/*
 * Downloads one patient attachment in the background as a WorkManager job. doWork reads the
 * patient id and attachment local id from the input data, loads the record and skips it if it is
 * already downloaded or being downloaded. Otherwise it marks the record DOWNLOAD_IN_PROGRESS and
 * checks free space and a size limit. It then calls performDownload, which gets a download URL,
 * fetches the file through S3 or Swift, and stores the resulting path and size. Each status change
 * is saved to the repository and broadcast so the UI can refresh.
 */
package com.fenrolio.android.data.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.database.CipherException;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.sync.DownloadQueueManager;
import com.fenrolio.android.util.PatientAttachmentUtils;

import java.io.File;
import java.io.IOException;

public class PatientAttachmentDownloadWorker extends Worker {

    /**
     * Callers must put both ids as longs; doWork treats a missing value, read back as -1, as
     * invalid input.
     */
    public static final String KEY_PATIENT_ID = "key_patientId";
    public static final String KEY_ATTACHMENT_LOCAL_ID = "key_attachmentLocalId";
    /**
     * Optional flag, false when absent; when true, an attachment already marked
     * DOWNLOAD_SUCCESSFUL is downloaded again.
     */
    public static final String KEY_FORCE_DOWNLOAD = "key_forceDownload";

    public PatientAttachmentDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Any failure from the URL request or the transfer propagates to doWork's catch, which turns
     * it into DOWNLOAD_ERROR and a retry. The status becomes DOWNLOAD_SUCCESSFUL only after a file
     * path has been returned.
     */
    private void performDownload(Context context, PatientAttachment patientAttachment,
                                 PatientAttachmentsRepository repository)
            throws EncryptionException, IOException, CipherException {

        DownloadQueueManager.MobileDownloadUrlResponse response = DownloadQueueManager.getDownloadUrl(context, patientAttachment.attachmentServerId);
        String filepath;
        // type 1 is an S3 download, anything else goes through Swift
        if (1 == response.type) {
            filepath = DownloadQueueManager.doS3Download(context, response.url, patientAttachment.filename, patientAttachment.filesize);
        } else {
            filepath = DownloadQueueManager.doSwiftDownload(context, patientAttachment.attachmentServerId, patientAttachment.filename, patientAttachment.filesize);
        }

        // store the downloaded file's location and size
        patientAttachment.setStatus(AttachmentStatus.DOWNLOAD_SUCCESSFUL);
        patientAttachment.filepath = filepath;
        // The size is re-read from the file on disk, so the saved record holds the length of the
        // file that was written rather than the earlier value.
        patientAttachment.filesize = new File(filepath).length();
        repository.updatePatientAttachment(context, patientAttachment);
    }

    @Override
    public Result doWork() {

        // extract data from the input data
        Data data = getInputData();
        // -1 is the sentinel for an absent key, checked just below.
        long patientId = data.getLong(KEY_PATIENT_ID, -1);
        long attachmentLocalId = data.getLong(KEY_ATTACHMENT_LOCAL_ID, -1);
        boolean forceDownload = data.getBoolean(KEY_FORCE_DOWNLOAD, false);
        if ((patientId == -1) || (attachmentLocalId == -1)) {
            return Result.failure();
        }

        Context context = getApplicationContext();
        PatientAttachmentsRepository attachmentsRepository = new PatientAttachmentsRepository();

        // locate the PatientAttachment
        Patient patient = new Patient(patientId);
        // A missing record returns failure rather than retry, so WorkManager does not run this
        // request again.
        PatientAttachment patientAttachment = attachmentsRepository.getPatientAttachmentByLocalId(context, patient, attachmentLocalId);
        if (patientAttachment == null) {
            return Result.failure();
        }

        // check if the patient attachment is already downloaded or downloading.
        AttachmentStatus originalStatus = patientAttachment.getStatus();
        // On a first run attempt DOWNLOAD_IN_PROGRESS counts as done, so a second request for the
        // same attachment does not start a parallel download.
        if ((originalStatus == AttachmentStatus.DOWNLOAD_SUCCESSFUL && !forceDownload) ||
            (originalStatus == AttachmentStatus.DOWNLOAD_IN_PROGRESS && getRunAttemptCount() == 0)) {
            // Example: a first run (attempt count 0) that finds DOWNLOAD_IN_PROGRESS returns here
            // without changing the record. A rerun of a retried request (count 1 or more) with the
            // same status continues and downloads again.
            return Result.success();
        }

        // set the status to downloading
        patientAttachment.setStatus(AttachmentStatus.DOWNLOAD_IN_PROGRESS);
        // The status is saved before any network work, so a parallel first-run request for this
        // attachment stops at the check above.
        attachmentsRepository.updatePatientAttachment(context, patientAttachment);
        PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);

        // perform the download
        try {
            // check if we have enough space to do the download
            if (!PMDUtils.hasEnoughSpaceForAttachment(context, patientAttachment.filesize)) {

                patientAttachment.setStatus(AttachmentStatus.TOO_LARGE);
                attachmentsRepository.updatePatientAttachment(context, patientAttachment);
                PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);
                // TOO_LARGE plus failure ends this request permanently; WorkManager will not rerun
                // it.
                return Result.failure();

            } else if (patientAttachment.filesize > 100000000L) {
                // limit the size of the download
                patientAttachment.setStatus(AttachmentStatus.TOO_LARGE);
                attachmentsRepository.updatePatientAttachment(context, patientAttachment);
                PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);
                return Result.failure();

            } else {
                //
                // Perform the download =========================================================
                //
                performDownload(context, patientAttachment, attachmentsRepository);
                // performDownload has already saved DOWNLOAD_SUCCESSFUL, so this broadcast carries
                // the final state.
                PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);
            }
        } catch(Throwable t) {

            // log and update the attachment status to an error
            patientAttachment.setStatus(AttachmentStatus.DOWNLOAD_ERROR);
            // Throwable is caught, so errors from the space check, the size check or the transfer
            // all land here.
            attachmentsRepository.updatePatientAttachment(context, patientAttachment);
            PatientAttachmentUtils.sendPatientAttachmentWorkerUpdatedBroadcast(context, patientAttachment);

            PMDUtils.logError(t);

            // On the retried run the attempt count is above 0 and the status is DOWNLOAD_ERROR, so
            // the skip check lets the download start again.
            return Result.retry();
        }

        // download success
        return Result.success();
    }
}
