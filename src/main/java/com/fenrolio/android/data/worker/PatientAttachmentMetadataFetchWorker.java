package com.fenrolio.android.data.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.MappingType;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.webservice.PatientAttachmentsApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Syncs one patient's local attachments with the server list. It drops local rows the server no
 * longer reports, refreshes rows it knows and adds new ones as READY_TO_DOWNLOAD.
 */
public class PatientAttachmentMetadataFetchWorker extends Worker {

    public static final String KEY_PATIENT_ID = "key_patientId";

    public PatientAttachmentMetadataFetchWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        // extract data from the input data if available
        Data data = getInputData();
        long patientId = data.getLong(KEY_PATIENT_ID, -1);

        // this is invalid data; it shouldn't happen
        if (patientId == -1) {
            return Result.failure();
        }

        Context context = getApplicationContext();
        PatientAttachmentsRepository attachmentsRepository = new PatientAttachmentsRepository();
        Patient patient = new Patient(patientId);

        // server ids of all attachments known to the server
        Map<Long, Long> attachmentIds = new HashMap<>();
        try {
            // Broadcast message when Fetching starts being performed.
            PatientAttachmentUtils.sendPatientAttachmentWorkerMetadataFetchedBroadcast(context, patientId,
                    true, false);

            // NOTE: this could/should be an html HEAD request,
            // and only do the GET if the HEAD request returns a different etag
            PatientAttachmentsApi.AttachmentMetadata[] metadatas = PatientAttachmentsApi.fetchPatientAttachments(context, patientId);
            for(PatientAttachmentsApi.AttachmentMetadata metadata : metadatas) {
                // The key and value are both the server id. Only containsKey is read, so the map
                // works as a set.
                attachmentIds.put(metadata.attachmentId, metadata.attachmentId);
            }

            // if there are any local attachments whose attachmentServerId is not in attachmentIds,
            // then remove them.
            // NOTE: the exception is if the attachment is pending upload or upload in progress (ie any local changes)
            List<PatientAttachment> localAttachments = attachmentsRepository.getPatientAttachments(context, patient);
            // A local row with no server match is kept only while it is in one of the four upload
            // states. A row that was never uploaded but is in any other state, such as an error
            // from another worker, is removed too.
            for(int a = localAttachments.size()-1; a >= 0; a--) {
                PatientAttachment localAttachment = localAttachments.get(a);
                AttachmentStatus status = localAttachment.getStatus();
                if ((!attachmentIds.containsKey(localAttachment.attachmentServerId)) &&
                        // don't delete pending stuff
                        ((status != AttachmentStatus.PENDING_UPLOAD) &&
                        (status != AttachmentStatus.UPLOAD_QUEUED) &&
                        (status != AttachmentStatus.UPLOAD_ERROR) &&
                        (status != AttachmentStatus.UPLOAD_IN_PROGRESS))) {

                    PMDUtils.logComment("inside fetchAttachmentsIdsAndLoad - removing attachment" +
                            " from local database because it is not contained in the server-fetched" +
                            " attachment metadata list and it is not in a upload-queued or upload-in-progress" +
                            " state: " + localAttachment);

                    // Removal goes through the repository and does not change localAttachments.
                    // The loop index stays valid.
                    attachmentsRepository.removePatientAttachment(context, patient, localAttachment);
                }
            }

            // create or update the database entries for all fetched attachment metadata
            for(PatientAttachmentsApi.AttachmentMetadata md : metadatas) {

                long attachmentServerId = md.attachmentId;

                PatientAttachment attachmentExistingInDatabase =
                        attachmentsRepository.getPatientAttachmentByServerId(context, patient, attachmentServerId);
                // An existing row keeps its status, filepath, filesize and mapping. Only
                // uploadedTime, filename and tags come from the server.
                if (attachmentExistingInDatabase != null) {

                    // refresh only the server-provided fields; keep the rest of the local data
                    attachmentExistingInDatabase.uploadedTime = md.uploadedDateTime;
                    attachmentExistingInDatabase.filename = md.fileName;
                    attachmentExistingInDatabase.tags = md.tags;
                    attachmentsRepository.updatePatientAttachment(context, attachmentExistingInDatabase);

                } else {
                    PatientAttachment metadataAttachmentToAddToDatabase = new PatientAttachment();
                    metadataAttachmentToAddToDatabase.patientId = patient.getId();
                    metadataAttachmentToAddToDatabase.filesize = md.fileSize;
                    metadataAttachmentToAddToDatabase.uploadedTime = md.uploadedDateTime;
                    // The server's type name is mapped through MappingType.fromName. The result is
                    // stored without a check.
                    metadataAttachmentToAddToDatabase.mappingType = MappingType.fromName(md.type);
                    metadataAttachmentToAddToDatabase.mappingId = md.mappingId;
                    metadataAttachmentToAddToDatabase.tags = md.tags;
                    metadataAttachmentToAddToDatabase.attachmentServerId = attachmentServerId;
                    metadataAttachmentToAddToDatabase.filename = md.fileName;
                    // New rows only record metadata. No file is fetched here.
                    metadataAttachmentToAddToDatabase.setStatus(AttachmentStatus.READY_TO_DOWNLOAD);
                    attachmentsRepository.addPatientAttachment(context, patient, metadataAttachmentToAddToDatabase);
                }
            }

            // Broadcast message when fetching ends.
            PatientAttachmentUtils.sendPatientAttachmentWorkerMetadataFetchedBroadcast(context, patientId,
                    false, true);
        } catch(Throwable t) {
            // The broadcast flags are (true, false) at the start, (false, true) on success and
            // (false, false) on failure.
            PMDUtils.logError(t);
            // Broadcast message when fetching ends.
            PatientAttachmentUtils.sendPatientAttachmentWorkerMetadataFetchedBroadcast(context, patientId,
                    false, false);
            // A failure partway through leaves earlier removals and updates in place. The retry
            // repeats the whole sync, and because matching uses server ids, rows already handled
            // end up the same.
            return Result.retry();
        }

        // done
        return Result.success();
    }
}
