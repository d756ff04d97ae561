package com.fenrolio.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fenrolio.android.PmdAttachmentViewerScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.common.AttachmentHandler;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.AttachmentTag;
import com.fenrolio.android.data.MappingType;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.data.worker.PatientAttachmentDeletionWorker;
import com.fenrolio.android.data.worker.PatientAttachmentDownloadWorker;
import com.fenrolio.android.data.worker.PatientAttachmentMetadataFetchWorker;
import com.fenrolio.android.data.worker.PatientAttachmentUploadWorker;
import com.fenrolio.android.ui.recyclerview.PatientAttachmentsAdapter;
import com.raizlabs.coreutils.functions.Delegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Patient attachment plumbing shared by the patient screen, the attachment list, the viewer and
 * the census: queues the WorkManager workers in data/worker, carries their progress to the screens
 * as internal broadcasts (PatientAttachmentWorkerChangedBroadcastIntentHelper), and binds
 * attachments to views.
 *
 * Each attachment has at most one pending upload, download and deletion: the work is unique per
 * attachment local id, and queueing again replaces what was pending. Attachments of a patient that
 * is not saved yet ("untethered", patient id -1) only live in the repository's memory; nothing is
 * queued for them until the patient is saved.
 */
public class PatientAttachmentUtils {

    private static final String UNIQUE_WORK_UPLOAD = "PatientAttachmentUpload_";
    private static final String UNIQUE_WORK_DOWNLOAD = "PatientAttachmentDownload_";
    private static final String UNIQUE_WORK_DELETION = "PatientAttachmentDeletion_";
    private static final String UNIQUE_WORK_METADATA_FETCH = "PatientAttachmentMetadataFetch_";

    /**
     * Patient id carried by attachments of a patient that is not saved yet.
     */
    private static final long UNTETHERED_PATIENT_ID = -1L;

    private static final double BYTES_PER_MB = 1024.0 * 1024.0;

    /**
     * One change to show: a worker's progress on one attachment, the deletion of one, a new local
     * attachment, or the start or end of a patient's metadata fetch. patientAttachment is null
     * only for metadata fetches.
     */
    public static class PatientAttachmentUpdate {
        public final PatientAttachment patientAttachment;
        public final long patientId;
        public final boolean isDeletion;
        public final boolean isMetadataFetch;
        public final boolean isMetadataFetchInProgress;
        public final boolean isMetadataFetchSuccessful;

        private PatientAttachmentUpdate(PatientAttachment patientAttachment, long patientId, boolean isDeletion,
                                        boolean isMetadataFetch, boolean isMetadataFetchInProgress, boolean isMetadataFetchSuccessful) {
            this.patientAttachment = patientAttachment;
            this.patientId = patientId;
            this.isDeletion = isDeletion;
            this.isMetadataFetch = isMetadataFetch;
            this.isMetadataFetchInProgress = isMetadataFetchInProgress;
            this.isMetadataFetchSuccessful = isMetadataFetchSuccessful;
        }

        static PatientAttachmentUpdate forAttachment(PatientAttachment patientAttachment, boolean isDeletion) {
            return new PatientAttachmentUpdate(patientAttachment, patientIdOf(patientAttachment), isDeletion, false, false, false);
        }

        static PatientAttachmentUpdate forMetadataFetch(long patientId, boolean inProgress, boolean successful) {
            return new PatientAttachmentUpdate(null, patientId, false, true, inProgress, successful);
        }
    }

    /**
     * Icons for attachments that can't be shown as a picture, chosen by file extension (ignoring
     * case). Each type has a dark icon for light backgrounds and a white one for overlays.
     */
    public enum ThumbnailFileExtension {
        PDF(R.drawable.file_type_pdf, R.drawable.file_type_pdf_white, "pdf"),
        DOCUMENT(R.drawable.file_type_document, R.drawable.file_type_document_white, "doc", "docx", "odt", "rtf", "pages"),
        SPREADSHEET(R.drawable.file_type_spreadsheet, R.drawable.file_type_spreadsheet_white, "xls", "xlsx", "ods", "numbers"),
        PRESENTATION(R.drawable.file_type_presentation, R.drawable.file_type_presentation_white, "ppt", "pptx", "odp", "key"),
        TEXT(R.drawable.file_type_text, R.drawable.file_type_text_white, "txt", "csv", "log", "json", "xml", "html", "htm", "md"),
        AUDIO(R.drawable.file_type_audio, R.drawable.file_type_audio_white, "mp3", "wav", "ogg", "flac", "aac", "m4a", "wma", "aiff", "ape", "alac", "opus", "ogx", "amr", "3ga"),
        VIDEO(R.drawable.file_type_video, R.drawable.file_type_video_white, "mp4", "avi", "mkv", "mov", "wmv", "flv", "mpeg", "mpg", "webm", "m4v", "3gp", "rmvb", "ts", "vob"),
        IMAGE(R.drawable.file_type_image, R.drawable.file_type_image_white, "jpg", "jpeg", "png", "gif", "bmp", "tiff", "tif", "svg", "heic", "heif", "webp"),
        ARCHIVE(R.drawable.file_type_archive, R.drawable.file_type_archive_white, "zip", "rar", "7z", "gz", "tar", "tgz", "bz2"),
        OTHER(R.drawable.file_type_other, R.drawable.file_type_other_white);

        @DrawableRes
        private final int iconResource;
        @DrawableRes
        private final int whiteIconResource;
        private final List<String> extensions;

        ThumbnailFileExtension(@DrawableRes int iconResource, @DrawableRes int whiteIconResource, String... extensions) {
            this.iconResource = iconResource;
            this.whiteIconResource = whiteIconResource;
            this.extensions = Arrays.asList(extensions);
        }

        /**
         * The icon for the file's type. white picks the white icon, for overlays on media. A path
         * without a known extension gets the OTHER icon in the import flow, where the file is still
         * attached as it is, and the "can't show" error icon anywhere else.
         */
        @DrawableRes
        public static int fromFilePath(String filePath, boolean white, boolean isImportFlow) {
            final String extension = StringUtils.lowerCase(StringUtils.substringAfterLast(StringUtils.defaultString(filePath), "."));
            for (ThumbnailFileExtension type : values()) {
                if (type.extensions.contains(extension)) {
                    return white ? type.whiteIconResource : type.iconResource;
                }
            }
            if (isImportFlow) {
                return white ? OTHER.whiteIconResource : OTHER.iconResource;
            }
            return R.drawable.pa_error_contact_pmd_grey_square;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Broadcasts sent by the workers
    //----------------------------------------------------------------------------------------------

    /**
     * Tells the screens an attachment's stored state changed (status, file, server id, ...).
     */
    public static void sendPatientAttachmentWorkerUpdatedBroadcast(Context context, PatientAttachment patientAttachment) {
        newAttachmentBroadcast(patientAttachment)
                .withIsDeletion(false)
                .sendBroadcast(context);
    }

    /**
     * Tells the screens the attachment is gone, locally and, if it had been uploaded, on the server.
     */
    public static void sendPatientAttachmentWorkerDeletedBroadcast(Context context, PatientAttachment patientAttachment) {
        newAttachmentBroadcast(patientAttachment)
                .withIsDeletion(true)
                .sendBroadcast(context);
    }

    /**
     * Sent with inProgress true when a patient's metadata fetch starts, and with inProgress false
     * when it ends, successful or not.
     */
    public static void sendPatientAttachmentWorkerMetadataFetchedBroadcast(Context context, long patientId, boolean inProgress, boolean successful) {
        new PatientAttachmentWorkerChangedBroadcastIntentHelper()
                .withIsMetadataFetch(true)
                .withPatientId(patientId)
                .withIsMetadataFetchInProgress(inProgress)
                .withIsMetadataFetchSuccessful(successful)
                .sendBroadcast(context);
    }

    private static PatientAttachmentWorkerChangedBroadcastIntentHelper newAttachmentBroadcast(PatientAttachment patientAttachment) {
        return new PatientAttachmentWorkerChangedBroadcastIntentHelper()
                .withIsMetadataFetch(false)
                .withPatientId(patientIdOf(patientAttachment))
                .withMappingId(patientAttachment.mappingId == null ? -1L : patientAttachment.mappingId)
                .withMappingType(patientAttachment.mappingType == null ? -1L : patientAttachment.mappingType.val)
                .withLocalId(patientAttachment.localId)
                .withFilepath(patientAttachment.filepath)
                .withFilename(patientAttachment.filename)
                .withFilesize(patientAttachment.filesize)
                .withUploadedTime(patientAttachment.uploadedTime)
                .withStatus(patientAttachment.getStatus())
                .withWorkId(patientAttachment.workId)
                .withAttachmentServerId(patientAttachment.attachmentServerId)
                .withWorkerRunAttemptCount(patientAttachment.workerRunAttemptCount);
    }

    /**
     * Registers, on the given context, a receiver that turns each worker broadcast into a
     * PatientAttachmentUpdate for onUpdate, on the main thread. The attachment in an update is
     * rebuilt from the broadcast, with its tags read through the repository. The caller
     * unregisters the returned receiver from the same context.
     */
    public static BroadcastReceiver createAndRegisterWorkerUpdatedReceiver(Context context,
                                                                           PatientAttachmentsRepository repository,
                                                                           Delegate<PatientAttachmentUpdate> onUpdate) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                PatientAttachmentWorkerChangedBroadcastIntentHelper helper = new PatientAttachmentWorkerChangedBroadcastIntentHelper(intent);
                if (helper.getIsMetadataFetch()) {
                    onUpdate.execute(PatientAttachmentUpdate.forMetadataFetch(helper.getPatientId(),
                            helper.getIsMetadataFetchInProgress(), helper.getIsMetadataFetchSuccessful()));
                    return;
                }

                PatientAttachment patientAttachment = new PatientAttachment();
                patientAttachment.patientId = helper.getPatientId();
                patientAttachment.mappingId = helper.getMappingId() == -1L ? null : helper.getMappingId();
                patientAttachment.mappingType = MappingType.fromVal(helper.getMappingType());
                patientAttachment.localId = helper.getLocalId();
                patientAttachment.filepath = helper.getFilepath();
                patientAttachment.filename = helper.getFilename();
                patientAttachment.filesize = helper.getFilesize();
                patientAttachment.uploadedTime = helper.getUploadedTime();
                patientAttachment.setStatus(helper.getStatus());
                patientAttachment.workId = helper.getWorkId();
                patientAttachment.attachmentServerId = helper.getAttachmentServerId();
                patientAttachment.workerRunAttemptCount = helper.getWorkerRunAttemptCount();
                if (!helper.getIsDeletion() && patientAttachment.attachmentServerId != -1) {
                    patientAttachment.tags = repository.getTags(receiverContext, patientAttachment.attachmentServerId);
                }
                onUpdate.execute(PatientAttachmentUpdate.forAttachment(patientAttachment, helper.getIsDeletion()));
            }
        };

        IntentFilter filter = new IntentFilter(new PatientAttachmentWorkerChangedBroadcastIntentHelper().getIntent().getAction());
        PMDUtils.registerReceiver(context, receiver, filter);
        return receiver;
    }

    //----------------------------------------------------------------------------------------------
    // Showing updates
    //----------------------------------------------------------------------------------------------

    /**
     * Takes the oldest update off the queue, if any, applies it to the adapter's list and then
     * passes it to onProcessed (either may be null). An update for an attachment in the list
     * refreshes that entry, or removes it for a deletion; one for an attachment not in the list
     * adds it at the end. A successfully finished metadata fetch reloads the whole list from the
     * repository. Runs on the main thread.
     */
    public static void processNextPatientAttachmentUpdate(Context context,
                                                          PatientAttachmentsRepository repository,
                                                          Queue<PatientAttachmentUpdate> queue,
                                                          PatientAttachmentsAdapter adapter,
                                                          Patient patient,
                                                          Delegate<PatientAttachmentUpdate> onProcessed) {
        PatientAttachmentUpdate update = queue.poll();
        if (update == null) {
            return;
        }

        if (adapter != null) {
            applyUpdate(context, repository, adapter, patient, update);
        }

        if (onProcessed != null) {
            onProcessed.execute(update);
        }
    }

    private static void applyUpdate(Context context, PatientAttachmentsRepository repository, PatientAttachmentsAdapter adapter,
                                    Patient patient, PatientAttachmentUpdate update) {
        if (update.isMetadataFetch) {
            if (!update.isMetadataFetchInProgress && update.isMetadataFetchSuccessful) {
                adapter.setAttachmentsList(repository.getPatientAttachments(context, patient));
                adapter.notifyDataSetChanged();
            }
            return;
        }

        List<PatientAttachment> attachments = adapter.getAttachmentsList();
        PatientAttachment updated = update.patientAttachment;
        if (attachments == null || updated == null) {
            return;
        }

        int index = indexOf(attachments, updated);
        if (update.isDeletion) {
            if (index >= 0) {
                attachments.remove(index);
            }
        } else if (index >= 0) {
            PatientAttachment shown = attachments.get(index);
            if (shown != updated) {
                shown.setStatus(updated.getStatus());
                shown.filepath = updated.filepath;
                shown.filename = updated.filename;
                shown.filesize = updated.filesize;
                shown.uploadedTime = updated.uploadedTime;
                shown.attachmentServerId = updated.attachmentServerId;
                shown.workId = updated.workId;
                shown.workerRunAttemptCount = updated.workerRunAttemptCount;
                if (updated.tags != null) {
                    shown.tags = updated.tags;
                }
            }
        } else {
            attachments.add(updated);
        }
        // The list may be the repository's own list of untethered attachments, which already
        // holds a new attachment, so positions can't be told apart: redraw everything.
        adapter.notifyDataSetChanged();
    }

    /**
     * Saved attachments match by local id. Untethered ones match by file path, because their local
     * ids are only positions in the repository's list.
     */
    private static int indexOf(List<PatientAttachment> attachments, PatientAttachment patientAttachment) {
        boolean untethered = patientIdOf(patientAttachment) == UNTETHERED_PATIENT_ID;
        for (int i = 0; i < attachments.size(); i++) {
            PatientAttachment item = attachments.get(i);
            if (item == patientAttachment) {
                return i;
            }
            if (untethered ? patientAttachment.equals(item) : item != null && item.localId == patientAttachment.localId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns an attachment just added through the AttachmentHandler into a patient attachment of
     * this patient (mapped to the patient itself) and stores it through the repository. For a saved
     * patient it is also encrypted and queued for upload; for an unsaved one it stays unencrypted
     * in memory. The returned update is for the caller's queue.
     */
    public static PatientAttachmentUpdate handleNewAttachment(Context context,
                                                              Pair<AttachmentHandler, PMDAttachmentUtils.AttachmentData> addedAttachment,
                                                              Patient patient,
                                                              PatientAttachmentsRepository repository) {
        PatientAttachment patientAttachment = new PatientAttachment(addedAttachment.second);
        long patientId = patient != null ? patient.getId() : UNTETHERED_PATIENT_ID;
        patientAttachment.patientId = patientId;
        patientAttachment.mappingId = patientId;
        patientAttachment.mappingType = MappingType.PATIENT;
        patientAttachment.uploadedTime = System.currentTimeMillis();
        patientAttachment.isUnencrypted = patient == null;

        repository.addPatientAttachment(context, patient, patientAttachment);
        if (patient != null) {
            queueAttachmentUpload(context, patientAttachment, patient, repository, true);
        }
        return PatientAttachmentUpdate.forAttachment(patientAttachment, false);
    }

    //----------------------------------------------------------------------------------------------
    // Queueing work
    //----------------------------------------------------------------------------------------------

    /**
     * Queues the server list of the patient's attachments to be synced into the database
     * (PatientAttachmentMetadataFetchWorker), replacing a fetch still pending for that patient.
     * Runs once the network is available. Returns the work id, for cancelling.
     */
    public static UUID queueMetadataFetch(Context context, Patient patient) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PatientAttachmentMetadataFetchWorker.class)
                .setInputData(new Data.Builder()
                        .putLong(PatientAttachmentMetadataFetchWorker.KEY_PATIENT_ID, patient.getId())
                        .build())
                .setConstraints(networkConnected())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_METADATA_FETCH + patient.getId(), ExistingWorkPolicy.REPLACE, request);
        return request.getId();
    }

    /**
     * Marks the attachment UPLOAD_QUEUED and queues its upload (PatientAttachmentUploadWorker),
     * which runs once the network is available. The upload sends the decrypted content of the
     * stored file, so a file that is still plain (a newly added one) must be encrypted in place
     * first: encryptFirst does that off the main thread before queueing, and marks the attachment
     * ENCRYPT_ERROR instead if it fails. Nothing is queued without a saved patient.
     */
    public static void queueAttachmentUpload(Context context,
                                             PatientAttachment patientAttachment,
                                             Patient patient,
                                             PatientAttachmentsRepository repository,
                                             boolean encryptFirst) {
        if (patient == null) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PatientAttachmentUploadWorker.class)
                .setInputData(new Data.Builder()
                        .putLong(PatientAttachmentUploadWorker.KEY_PATIENT_ID, patient.getId())
                        .putLong(PatientAttachmentUploadWorker.KEY_ATTACHMENT_LOCAL_ID, patientAttachment.localId)
                        .build())
                .setConstraints(networkConnected())
                .build();
        final String uniqueWorkName = UNIQUE_WORK_UPLOAD + patientAttachment.localId;

        patientAttachment.workId = request.getId();
        patientAttachment.setStatus(AttachmentStatus.UPLOAD_QUEUED);
        repository.updatePatientAttachment(appContext, patientAttachment);
        sendPatientAttachmentWorkerUpdatedBroadcast(appContext, patientAttachment);

        if (!encryptFirst) {
            WorkManager.getInstance(appContext).enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, request);
            return;
        }

        Threading.runIoWork(() -> {
            try {
                PMDUtils.encryptFileInPlace(appContext, patientAttachment.filepath);
                patientAttachment.isUnencrypted = false;
            } catch (Exception e) {
                PMDUtils.logError(e, "Failed to encrypt patient attachment " + patientAttachment.localId);
                patientAttachment.setStatus(AttachmentStatus.ENCRYPT_ERROR);
                repository.updatePatientAttachment(appContext, patientAttachment);
                sendPatientAttachmentWorkerUpdatedBroadcast(appContext, patientAttachment);
                return;
            }
            WorkManager.getInstance(appContext).enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, request);
        });
    }

    /**
     * Marks the attachment DOWNLOAD_QUEUED and queues its download (PatientAttachmentDownloadWorker).
     */
    private static void queueAttachmentDownload(Context context, PatientAttachment patientAttachment, long patientId,
                                                PatientAttachmentsRepository repository) {
        final Context appContext = context.getApplicationContext();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PatientAttachmentDownloadWorker.class)
                .setInputData(new Data.Builder()
                        .putLong(PatientAttachmentDownloadWorker.KEY_PATIENT_ID, patientId)
                        .putLong(PatientAttachmentDownloadWorker.KEY_ATTACHMENT_LOCAL_ID, patientAttachment.localId)
                        .putBoolean(PatientAttachmentDownloadWorker.KEY_FORCE_DOWNLOAD, true)
                        .build())
                .setConstraints(networkConnected())
                .build();

        patientAttachment.workId = request.getId();
        patientAttachment.setStatus(AttachmentStatus.DOWNLOAD_QUEUED);
        repository.updatePatientAttachment(appContext, patientAttachment);
        sendPatientAttachmentWorkerUpdatedBroadcast(appContext, patientAttachment);
        WorkManager.getInstance(appContext).enqueueUniqueWork(UNIQUE_WORK_DOWNLOAD + patientAttachment.localId, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Marks the attachment DELETE_QUEUED and queues its deletion (PatientAttachmentDeletionWorker),
     * dropping any upload or download still pending for it.
     */
    private static void queueAttachmentDeletion(Context context, PatientAttachment patientAttachment, long patientId,
                                                PatientAttachmentsRepository repository) {
        final Context appContext = context.getApplicationContext();
        WorkManager workManager = WorkManager.getInstance(appContext);
        workManager.cancelUniqueWork(UNIQUE_WORK_UPLOAD + patientAttachment.localId);
        workManager.cancelUniqueWork(UNIQUE_WORK_DOWNLOAD + patientAttachment.localId);

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PatientAttachmentDeletionWorker.class)
                .setInputData(new Data.Builder()
                        .putLong(PatientAttachmentDeletionWorker.KEY_PATIENT_ID, patientId)
                        .putLong(PatientAttachmentDeletionWorker.KEY_ATTACHMENT_LOCAL_ID, patientAttachment.localId)
                        .build())
                .setConstraints(networkConnected())
                .build();

        patientAttachment.workId = request.getId();
        patientAttachment.setStatus(AttachmentStatus.DELETE_QUEUED);
        repository.updatePatientAttachment(appContext, patientAttachment);
        sendPatientAttachmentWorkerUpdatedBroadcast(appContext, patientAttachment);
        workManager.enqueueUniqueWork(UNIQUE_WORK_DELETION + patientAttachment.localId, ExistingWorkPolicy.REPLACE, request);
    }

    private static Constraints networkConnected() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    //----------------------------------------------------------------------------------------------
    // User actions
    //----------------------------------------------------------------------------------------------

    /**
     * A tap on an attachment. One whose content is on the device opens in the viewer, starting at
     * position in attachments (or alone when attachments is null), unless the tap came from the
     * viewer itself. One that is only on the server is queued for download, a failed upload is
     * queued again, and a failed deletion is retried. Other states (in progress, too large, ...)
     * do nothing.
     */
    public static void handleAttachmentClick(Activity activity,
                                             PatientAttachment patientAttachment,
                                             Patient patient,
                                             PatientAttachmentsRepository repository,
                                             int position,
                                             List<PatientAttachment> attachments,
                                             boolean isFromViewer) {
        AttachmentStatus status = patientAttachment.getStatus();
        boolean contentOnDevice = patientAttachment.isUnencrypted
                || status == AttachmentStatus.DOWNLOAD_SUCCESSFUL
                || status == AttachmentStatus.UPLOAD_SUCCESSFUL;

        if (contentOnDevice) {
            if (!isFromViewer) {
                ArrayList<PatientAttachment> viewerAttachments;
                int viewerPosition;
                if (attachments == null) {
                    viewerAttachments = new ArrayList<>();
                    viewerAttachments.add(patientAttachment);
                    viewerPosition = 0;
                } else {
                    viewerAttachments = new ArrayList<>(attachments);
                    viewerPosition = position;
                }
                PmdAttachmentViewerScreen.newIntent(activity, patient, patientAttachment.filename, viewerAttachments)
                        .withAttachmentPosition(viewerPosition)
                        .startActivity(activity);
            }
            return;
        }

        long patientId = patient != null ? patient.getId() : patientIdOf(patientAttachment);
        if (patientId == UNTETHERED_PATIENT_ID) {
            return;
        }

        switch (status) {
            case READY_TO_DOWNLOAD:
            case PENDING_DOWNLOAD:
            case DOWNLOAD_ERROR:
            case FILE_PURGED:
                queueAttachmentDownload(activity, patientAttachment, patientId, repository);
                break;
            case UPLOAD_ERROR:
                queueAttachmentUpload(activity, patientAttachment, patient != null ? patient : new Patient(patientId), repository, false);
                break;
            case DELETE_ERROR:
                queueAttachmentDeletion(activity, patientAttachment, patientId, repository);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation, then deletes the attachment: an untethered one at once (from memory
     * and disk), a saved one by marking it DELETE_QUEUED and queueing the deletion worker. onDeleted
     * runs after that, on the main thread, so the caller can redraw.
     */
    public static void deleteMenuHandler(Activity activity,
                                         PatientAttachment patientAttachment,
                                         Patient patient,
                                         PatientAttachmentsRepository repository,
                                         Runnable onDeleted) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.PatientAttachments_Delete_Message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.PatientAttachments_Delete_Button, (dialog, which) -> {
                    long patientId = patient != null ? patient.getId() : patientIdOf(patientAttachment);
                    if (patientId == UNTETHERED_PATIENT_ID) {
                        repository.removePatientAttachment(activity, null, patientAttachment);
                        // Screens holding it in their own lists (the patient screen, the viewer)
                        // drop it.
                        sendPatientAttachmentWorkerDeletedBroadcast(activity, patientAttachment);
                    } else {
                        queueAttachmentDeletion(activity, patientAttachment, patientId, repository);
                    }
                    if (onDeleted != null) {
                        onDeleted.run();
                    }
                })
                .show();
    }

    //----------------------------------------------------------------------------------------------
    // Binding
    //----------------------------------------------------------------------------------------------

    /**
     * The icon for an attachment whose content can't be shown (not on the device, or failed):
     * download for one only on the server, progress while queued or transferring, retry after a
     * failed transfer or deletion, the encryption error icon after a failed encryption or
     * decryption, and the error icon for anything else (too large, too old, deleted).
     */
    @DrawableRes
    public static int getNonLocalStatusIcon(AttachmentStatus status) {
        if (status == null) {
            return R.drawable.pa_error_contact_pmd_grey_square;
        }
        switch (status) {
            case READY_TO_DOWNLOAD:
            case PENDING_DOWNLOAD:
            case FILE_PURGED:
                return R.drawable.pa_download;
            case PENDING_UPLOAD:
            case UPLOAD_QUEUED:
            case UPLOAD_IN_PROGRESS:
            case DOWNLOAD_QUEUED:
            case DOWNLOAD_IN_PROGRESS:
            case DELETE_QUEUED:
            case DELETE_IN_PROGRESS:
                return R.drawable.pa_loading;
            case UPLOAD_ERROR:
            case DOWNLOAD_ERROR:
            case DELETE_ERROR:
                return R.drawable.pa_tap_to_retry;
            case DECRYPT_ERROR:
            case ENCRYPT_ERROR:
                return R.drawable.pa_encryption_error_rectangle;
            case UPLOAD_SUCCESSFUL:
            case DOWNLOAD_SUCCESSFUL:
                return R.drawable.pa_image_rectangle;
            default:
                return R.drawable.pa_error_contact_pmd_grey_square;
        }
    }

    /**
     * Shows the attachment's thumbnail when its file is on the device and readable: an untethered
     * (plain) file, an uploaded or downloaded one, or one being uploaded or whose upload failed
     * (encrypted by then). Anything else shows its status icon.
     */
    public static void bindAttachmentThumbnailImage(Context context, ImageView imageView, PatientAttachment patientAttachment) {
        AttachmentStatus status = patientAttachment.getStatus();
        boolean hasReadableFile = patientAttachment.filepath != null
                && (patientAttachment.isUnencrypted
                || status == AttachmentStatus.UPLOAD_SUCCESSFUL
                || status == AttachmentStatus.DOWNLOAD_SUCCESSFUL
                || status == AttachmentStatus.UPLOAD_IN_PROGRESS
                || status == AttachmentStatus.UPLOAD_ERROR);

        if (hasReadableFile) {
            // doCache is the inverse of "encrypted" for the thumbnail helper.
            PMDAttachmentUtils.setThumbnailImageOnAttachment(patientAttachment.isUnencrypted,
                    patientAttachment.filepath,
                    context,
                    imageView,
                    R.drawable.pa_error_contact_pmd_grey_square,
                    R.drawable.pa_download,
                    ThumbnailFileExtension.fromFilePath(patientAttachment.filepath, false, false));
        } else {
            imageView.setImageDrawable(AppCompatResources.getDrawable(context, getNonLocalStatusIcon(status)));
        }
    }

    /**
     * Fills the container with one tag view per tag, inflated from tagItemResource (a view with a
     * TextView R.id.attachment_tag_text_view), in tag order and tinted with the tag's colour. In
     * mini mode only the first tag is shown, followed by a "+n" tag for the rest. A null container
     * (a row layout without tags) is left alone.
     */
    public static void bindAttachmentTags(ViewGroup tagContainer, PatientAttachment patientAttachment, boolean miniTags,
                                          @LayoutRes int tagItemResource, Context context) {
        if (tagContainer == null) {
            return;
        }
        tagContainer.removeAllViews();
        if (patientAttachment.tags == null || patientAttachment.tags.length == 0) {
            return;
        }

        List<AttachmentTag> tags = new ArrayList<>(Arrays.asList(patientAttachment.tags));
        Collections.sort(tags, (tag1, tag2) -> Long.compare(tag1.order, tag2.order));

        LayoutInflater inflater = LayoutInflater.from(context);
        int shown = miniTags ? 1 : tags.size();
        for (int i = 0; i < shown; i++) {
            AttachmentTag tag = tags.get(i);
            tagContainer.addView(inflateTag(inflater, tagContainer, tagItemResource, tag.name, tag.color));
        }
        if (tags.size() > shown) {
            tagContainer.addView(inflateTag(inflater, tagContainer, tagItemResource, "+" + (tags.size() - shown), null));
        }
    }

    private static View inflateTag(LayoutInflater inflater, ViewGroup tagContainer, @LayoutRes int tagItemResource, String text, String color) {
        View tagView = inflater.inflate(tagItemResource, tagContainer, false);
        TextView textView = tagView.findViewById(R.id.attachment_tag_text_view);
        textView.setText(text);
        if (StringUtils.isNotBlank(color)) {
            // As elsewhere in the app, the colour must be in a form Color.parseColor reads.
            int parsedColor = Color.parseColor(color);
            if (tagView.getBackground() != null) {
                ViewCompat.setBackgroundTintList(tagView, ColorStateList.valueOf(parsedColor));
            } else {
                tagView.setBackgroundColor(parsedColor);
            }
        }
        return tagView;
    }

    //----------------------------------------------------------------------------------------------
    // Formatting
    //----------------------------------------------------------------------------------------------

    /**
     * Always in megabytes with one decimal, e.g. 1572864 bytes give "1.5 MB".
     */
    public static String formatAsSpaceUsedMb(long bytes) {
        return String.format(Locale.getDefault(), "%.1f MB", bytes / BYTES_PER_MB);
    }

    private static long patientIdOf(PatientAttachment patientAttachment) {
        return patientAttachment.patientId != null ? patientAttachment.patientId : UNTETHERED_PATIENT_ID;
    }
}
