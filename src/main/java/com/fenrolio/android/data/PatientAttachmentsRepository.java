/*
 * Reads and writes patient attachments through DatabaseHelper's attachment, patient-attachment
 * mapping and tag tables, and turns their rows into PatientAttachment objects. When the patient is
 * null, the list, add and remove methods work on the in-memory untetheredAttachments list instead,
 * with local ids taken from a counter. Tags are always keyed by attachmentServerId, so updates and
 * removals delete tags by that id before writing any new ones. The size and media-type helpers
 * classify a file by the text after its last dot, checked against three extension lists. Upload
 * progress folds per-status count rows into per-patient totals and then expands them into one row
 * per attachment.
 */
package com.fenrolio.android.data;

import android.content.Context;

import androidx.core.util.Pair;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.AttachmentTagsTableHelper;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.PatientAttachmentTuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PatientAttachmentsRepository {

    //These are attachments that do not have a patient associated with them yet.
    public ArrayList<PatientAttachment> untetheredAttachments = new ArrayList<>();

    /**
     * Only ever increases and is kept per repository instance; discardUntetheredPatientAttachments
     * empties the list but leaves this counter alone, so ids are not handed out twice.
     */
    private long nextUntetheredLocalId = 0;

    /**
     * Each count row has a patientId, a status and a count. PENDING_UPLOAD, UPLOAD_QUEUED and
     * UPLOAD_IN_PROGRESS add to the uploading totals, UPLOAD_ERROR adds to the error totals, and
     * other statuses still create a tuple with zero counts, which yields no rows. Example: rows
     * (7, PENDING_UPLOAD, 2) and (7, UPLOAD_ERROR, 1) give totals of 2 uploading and 1 error, plus
     * three rows for patient 7: two marked true and one marked false.
     */
    public AttachmentsUploadingProgress getPatientAttachmentsUploadingProgress(Context context) {
        List<PatientAttachmentUploadCount> patientAttachmentUploadCounts =
                DatabaseHelper.get().getPatientAttachments().getPatientAttachmentUploadCounts(context);

        AttachmentsUploadingProgress attachmentsUploadingProgress = new AttachmentsUploadingProgress();
        Map<Integer, PatientUploadCountsTuple> patientUploadCountTuples = new HashMap<>();

        for (PatientAttachmentUploadCount patientAttachmentUploadCount : patientAttachmentUploadCounts) {

            PatientUploadCountsTuple patientUploadCountsTuple = patientUploadCountTuples.get(patientAttachmentUploadCount.patientId);

            if (patientUploadCountsTuple == null) {
                patientUploadCountsTuple = new PatientUploadCountsTuple();
                patientUploadCountsTuple.patientId = patientAttachmentUploadCount.patientId;
                // The encrypted name is turned into a readable one only once per patient, when the
                // first count row for that patient appears.
                patientUploadCountsTuple.patientName = new Patient(patientAttachmentUploadCount.patientId, patientAttachmentUploadCount.patientNameEncrypted).getName(context);
                patientUploadCountTuples.put(patientAttachmentUploadCount.patientId, patientUploadCountsTuple);
            }

            switch (patientAttachmentUploadCount.status) {
                case PENDING_UPLOAD:
                case UPLOAD_QUEUED:
                case UPLOAD_IN_PROGRESS:
                    patientUploadCountsTuple.uploadingCount += patientAttachmentUploadCount.count;
                    attachmentsUploadingProgress.uploadingCount += patientAttachmentUploadCount.count;
                    break;
                case UPLOAD_ERROR:
                    patientUploadCountsTuple.uploadErrorCount += patientAttachmentUploadCount.count;
                    attachmentsUploadingProgress.uploadErrorCount += patientAttachmentUploadCount.count;
                    break;
                default:
                    //leave these out:
                    break;
            }
        }

        // HashMap key order is unspecified, so patients come out in no fixed order; each patient's
        // rows stay together, with its uploading rows ahead of its error rows.
        Set<Integer> patientIds = patientUploadCountTuples.keySet();
        for (int patientId : patientIds) {
            PatientUploadCountsTuple patientUploadCountsTuple = patientUploadCountTuples.get(patientId);
            if (patientUploadCountsTuple != null) {
                for (int i = 0; i < patientUploadCountsTuple.uploadingCount; i++) {
                    attachmentsUploadingProgress.patientUploadCountTuples.add(new AttachmentsUploadingProgress.PatientUploadOrErrorCountRow(patientId, patientUploadCountsTuple.patientName, true));
                }
                for (int i = 0; i < patientUploadCountsTuple.uploadErrorCount; i++) {
                    attachmentsUploadingProgress.patientUploadCountTuples.add(new AttachmentsUploadingProgress.PatientUploadOrErrorCountRow(patientId, patientUploadCountsTuple.patientName, false));
                }
            }
        }

        return attachmentsUploadingProgress;
    }

    /**
     * Lists attachments for all patients, keeping only those whose file is present on this device
     * and whose media type, by filename extension, is attachmentMediaType.
     */
    public List<PatientAttachment> getNonPurgedPatientAttachments(Context context, AttachmentMediaType attachmentMediaType) {
        List<PatientAttachmentTuple> patientAttachmentTuples = DatabaseHelper.get().getPatientAttachments().getList(context);

        List<PatientAttachment> patientAttachments = new ArrayList<>(patientAttachmentTuples.size());

        AttachmentTagsTableHelper attachmentTags = DatabaseHelper.get().getAttachmentTags();

        for (PatientAttachmentTuple patientAttachmentTuple : patientAttachmentTuples) {

            // One attachment lookup is made per mapping row, and rows whose file is no longer on
            // the device are dropped.
            Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(context, patientAttachmentTuple.getAttachmentId());

            //ignore attachments that are not downloaded on this device
            if (!attachment.fileExists()) {
                continue;
            }

            //ignore attachments of other media types
            if (getMediaType(attachment.getFilename()) != attachmentMediaType) {
                continue;
            }

            PatientAttachment patientAttachment = new PatientAttachment();
            patientAttachment.localId = patientAttachmentTuple.getAttachmentId();
            patientAttachment.filesize = attachment.getFilesize();
            patientAttachment.uploadedTime = attachment.getTimestamp();
            patientAttachment.attachmentServerId = attachment.getId();
            patientAttachment.filepath = attachment.getFilepath();
            patientAttachment.setStatus(attachment.getStatus());
            patientAttachment.patientId = patientAttachmentTuple.getPatientId();
            // Unlike getPatientAttachments, this path fills in patientName and leaves mappingId
            // and mappingType unset.
            patientAttachment.patientName = new Patient(patientAttachmentTuple.getPatientId(), patientAttachmentTuple.getPatientNameEncrypted()).getName(context);
            patientAttachment.filename = attachment.getFilename();
            // Tags are looked up by the server attachment id, not the local id.
            patientAttachment.tags = attachmentTags.getTagsByPatientAttachmentId(context, attachment.getId());
            patientAttachments.add(patientAttachment);
        }

        return patientAttachments;
    }

    /**
     * For a patient, this covers every mapping row, including files not on the device, and fills
     * in the mapping fields but not patientName. For a null patient, it returns the live
     * untethered list itself.
     */
    public List<PatientAttachment> getPatientAttachments(Context context, Patient patient) {
        if (patient != null) {
            long patientId = patient.getId();
            List<PatientAttachmentRef> patientAttachmentRefs = DatabaseHelper.get().getPatientAttachments().getByPatientId(context, patientId);

            List<PatientAttachment> patientAttachments = new ArrayList<>(patientAttachmentRefs.size());

            AttachmentTagsTableHelper attachmentTags = DatabaseHelper.get().getAttachmentTags();

            for (PatientAttachmentRef patientAttachmentRef : patientAttachmentRefs) {

                Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(context, patientAttachmentRef.attachmentLocalId);

                PatientAttachment patientAttachment = new PatientAttachment();
                patientAttachment.localId = patientAttachmentRef.attachmentLocalId;
                patientAttachment.mappingId = patientAttachmentRef.mappingId;
                patientAttachment.mappingType = MappingType.fromVal(patientAttachmentRef.mappingType);
                patientAttachment.filesize = attachment.getFilesize();
                patientAttachment.uploadedTime = attachment.getTimestamp();
                patientAttachment.attachmentServerId = attachment.getId();
                patientAttachment.filepath = attachment.getFilepath();
                patientAttachment.setStatus(attachment.getStatus());
                patientAttachment.patientId = patientId;
                patientAttachment.filename = attachment.getFilename();
                patientAttachment.tags = attachmentTags.getTagsByPatientAttachmentId(context, attachment.getId());
                patientAttachments.add(patientAttachment);
            }

            return patientAttachments;
        }
        return untetheredAttachments;
    }

    /**
     * The shared body of the two single-attachment lookups. refLookup runs only after the
     * null-patient check, which matters because both lambdas call patient.getId(). It returns null
     * when the patient is null or the lookup finds no mapping row.
     */
    private static PatientAttachment getPatientAttachment(Context context, Patient patient, AttachmentRefLookup refLookup) {
        if (patient != null) {
            long patientId = patient.getId();
            PatientAttachmentRef patientAttachmentRef = refLookup.lookup();
            if (patientAttachmentRef != null) {
                Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(context, patientAttachmentRef.attachmentLocalId);

                PatientAttachment patientAttachment = new PatientAttachment();
                patientAttachment.localId = patientAttachmentRef.attachmentLocalId;
                patientAttachment.mappingId = patientAttachmentRef.mappingId;
                patientAttachment.mappingType = MappingType.fromVal(patientAttachmentRef.mappingType);
                patientAttachment.filesize = attachment.getFilesize();
                patientAttachment.uploadedTime = attachment.getTimestamp();
                patientAttachment.attachmentServerId = attachment.getId();
                patientAttachment.filepath = attachment.getFilepath();
                patientAttachment.setStatus(attachment.getStatus());
                patientAttachment.patientId = patientId;
                patientAttachment.filename = attachment.getFilename();
                patientAttachment.tags = DatabaseHelper.get().getAttachmentTags().getTagsByPatientAttachmentId(context, attachment.getId());
                return patientAttachment;
            }
        }
        return null;
    }

    /**
     * Lets getPatientAttachment put off the mapping query until the patient has been checked.
     */
    @FunctionalInterface
    private interface AttachmentRefLookup {
        PatientAttachmentRef lookup();
    }

    public AttachmentTag[] getTags(Context context, long serverAttachmentId) {
        return DatabaseHelper.get().getAttachmentTags().getTagsByPatientAttachmentId(context, serverAttachmentId);
    }

    /**
     * Deletes the files and marks both the stored record and the caller's object FILE_PURGED, then
     * rewrites the record by local id. The mapping and tags are kept, so getPatientAttachments
     * still lists the attachment, while getNonPurgedPatientAttachments skips it if its file no
     * longer exists.
     */
    public void purgePatientAttachment(Context context, PatientAttachment patientAttachment) {
        Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(context, patientAttachment.localId);

        PMDUtils.deleteAttachmentFiles(attachment);

        attachment.setStatus(AttachmentStatus.FILE_PURGED);
        patientAttachment.setStatus(AttachmentStatus.FILE_PURGED);

        //update the attachment record
        DatabaseHelper.get().getAttachments().getBulkInserter(context).updateAttachmentByLocalId(attachment);
    }

    /**
     * Replaces the tags as a whole: the old ones are deleted by attachmentServerId, the attachment
     * row is rewritten from the object, and then the current tags are inserted. A null tags field
     * leaves the attachment with no tags.
     */
    public void updatePatientAttachment(Context context, PatientAttachment patientAttachment) {

        //delete any previous tags
        DatabaseHelper.get().getAttachmentTags().deleteTagsByPatientAttachmentId(context, patientAttachment.attachmentServerId);

        //update the attachment record, then write the new tags
        Attachment attachment = new Attachment(patientAttachment);
        DatabaseHelper.get().getAttachments().getBulkInserter(context).updateAttachmentByLocalId(attachment);

        insertTags(context, patientAttachment);
    }

    /**
     * Stamps each tag with attachmentServerId before inserting it, so the new rows match the key
     * that deletes and lookups use; the tag objects are changed in place.
     */
    private void insertTags(Context context, PatientAttachment patientAttachment) {
        if (patientAttachment.tags != null) {
            for (AttachmentTag attachmentTag : patientAttachment.tags) {
                attachmentTag.attachmentId = patientAttachment.attachmentServerId;
                DatabaseHelper.get().getAttachmentTags().getBulkInserter(context).insertSingleRecord(attachmentTag);
            }
        }
    }

    /**
     * With a patient, the attachment row must be inserted first, because its returned local id
     * goes into both the mapping row and the object. With no patient, the attachment stays in
     * memory only and no tags are written.
     */
    public void addPatientAttachment(Context context, Patient patient, PatientAttachment patientAttachment) {
        if (patient != null) {
            long patientId = patient.getId();
            //insert the attachment:
            Attachment attachment = new Attachment(patientAttachment);
            long attachmentLocalId = DatabaseHelper.get().getAttachments().getBulkInserter(context).insertSingleRecord(attachment);

            //insert the patient map
            PatientAttachmentTuple patientAttachmentTuple = PatientAttachmentTuple.createFromValues(patientId, patientAttachment.mappingId, patientAttachment.mappingType.val, attachmentLocalId);
            DatabaseHelper.get().getPatientAttachments().getBulkInserter(context).insertSingleRecord(patientAttachmentTuple);

            patientAttachment.localId = attachmentLocalId;

            insertTags(context, patientAttachment);
        } else {
            //no patient yet: keep it in memory only
            untetheredAttachments.add(patientAttachment);
            // An untethered local id comes from a counter that never reuses a value, so the first
            // one added gets 0.
            patientAttachment.localId = nextUntetheredLocalId++;
        }
    }

    /**
     * An untethered attachment is removed as the first list entry with the same localId. A
     * tethered one loses its tags and its mapping row, built from the same values used when it was
     * added, but its attachment row is not deleted here. In both cases, local files are deleted
     * when a filepath is set.
     */
    public void removePatientAttachment(Context context, Patient patient, PatientAttachment patientAttachment) {
        if (patient == null) {
            //no patient: remove it from the in-memory list
            for (int i = 0; i < untetheredAttachments.size(); i++) {
                if (untetheredAttachments.get(i).localId == patientAttachment.localId) {
                    untetheredAttachments.remove(i);
                    break;
                }
            }
        } else {
            long patientId = patient.getId();
            //remove the attachment tags:
            DatabaseHelper.get().getAttachmentTags().deleteTagsByPatientAttachmentId(context, patientAttachment.attachmentServerId);

            //this removes its mapping:
            PatientAttachmentTuple patientAttachmentTuple = PatientAttachmentTuple.createFromValues(patientId, patientAttachment.mappingId, patientAttachment.mappingType.val, patientAttachment.localId);
            DatabaseHelper.get().getPatientAttachments().getBulkInserter(context).deleteSingleRecord(patientAttachmentTuple);
        }
        if (patientAttachment.filepath != null) {
            PMDUtils.deleteLocalAttachmentFiles(patientAttachment);
        }
    }

    /**
     * Deletes the local files of every untethered attachment, then empties the list.
     */
    public void discardUntetheredPatientAttachments() {
        for (PatientAttachment patientAttachment : untetheredAttachments) {
            PMDUtils.deleteLocalAttachmentFiles(patientAttachment);
        }
        untetheredAttachments.clear();
    }

    public PatientAttachment getPatientAttachmentByServerId(Context context, Patient patient, long serverId) {
        // This lambda calls patient.getId(), which would throw for a null patient;
        // getPatientAttachment returns null before calling it in that case.
        return getPatientAttachment(context, patient, () -> DatabaseHelper.get().getPatientAttachments().getByPatientIdServerId(context, patient.getId(), serverId));
    }

    public PatientAttachment getPatientAttachmentByLocalId(Context context, Patient patient, long localId) {
        return getPatientAttachment(context, patient, () -> DatabaseHelper.get().getPatientAttachments().getByPatientIdLocalId(context, patient.getId(), localId));
    }

    /**
     * Per-patient accumulator, used only inside getPatientAttachmentsUploadingProgress.
     */
    private static class PatientUploadCountsTuple {
        public int patientId;
        public String patientName;
        public int uploadingCount;
        public int uploadErrorCount;
    }

    /**
     * Adds up the sizes whose path extension, meaning the text after the last '.', is in
     * allowedExtensions. The match is exact and case-sensitive, and a path with no dot gives "",
     * which is never counted. Example: with the photo list, (1000, "a/b.jpg") and (500, "c/d.PNG")
     * sum to 1000.
     */
    private long sumOfAllDownloadedPatientAttachmentSizes(final Context context, final String[] allowedExtensions) {

        Set<String> allowedExtSet = new HashSet<>(Arrays.asList(allowedExtensions));
        List<Pair<Long, String>> downloadedAttachmentFileSizes = DatabaseHelper.get().getPatientAttachments().getDownloadedAttachmentFileSizes(context);

        long totalSize = 0L;

        for (Pair<Long, String> p : downloadedAttachmentFileSizes) {
            long size = p.first;
            String filePath = p.second;

            //Compute the file extension:
            String fileExt = StringUtils.substringAfterLast(filePath, ".");

            if (allowedExtSet.contains(fileExt)) {
                totalSize += size;
            }
        }

        return totalSize;
    }

    /**
     * Unlike the private overload above, this applies no extension filter and leaves the sum to
     * the table helper.
     */
    public long sumOfAllDownloadedPatientAttachmentSizes(Context context) {
        return DatabaseHelper.get().getPatientAttachments().sumOfAllDownloadedPatientAttachmentSizes(context);
    }

    /**
     * All three lists are lowercase and share no entry, so the order of the checks in getMediaType
     * does not change its result.
     */
    private static final String PHOTO_EXTENSIONS[] = {"jpg", "jpeg", "png", "gif", "bmp", "tiff", "svg"};
    private static final String VIDEO_EXTENSIONS[] = {"mp4", "avi", "mkv", "mov", "wmv", "flv", "mpeg", "mpg", "webm", "m4v", "3gp", "rmvb", "ts", "vob"};
    private static final String AUDIO_EXTENSIONS[] = {"mp3", "wav", "ogg", "flac", "aac", "m4a", "wma", "aiff", "ape", "alac", "opus", "ogx"};

    public long sumOfAllDownloadedPatientPhotoAttachmentSizes(final Context context) {
        return sumOfAllDownloadedPatientAttachmentSizes(context, PHOTO_EXTENSIONS);
    }

    public long sumOfAllDownloadedPatientVideoAttachmentSizes(final Context context) {
        return sumOfAllDownloadedPatientAttachmentSizes(context, VIDEO_EXTENSIONS);
    }

    public long sumOfAllDownloadedPatientAudioAttachmentSizes(final Context context) {
        return sumOfAllDownloadedPatientAttachmentSizes(context, AUDIO_EXTENSIONS);
    }

    /**
     * The media type a file is counted under in the sizes above: its extension matched the same
     * way against the photo, video and audio lists, and OTHER when none holds it.
     */
    private static AttachmentMediaType getMediaType(String filename) {
        // A filename with no dot gives "" and a null filename gives null; neither is in any list,
        // so both come out as OTHER.
        String fileExt = StringUtils.substringAfterLast(filename, ".");
        if (Arrays.asList(PHOTO_EXTENSIONS).contains(fileExt)) {
            return AttachmentMediaType.PHOTO;
        }
        if (Arrays.asList(VIDEO_EXTENSIONS).contains(fileExt)) {
            return AttachmentMediaType.VIDEO;
        }
        if (Arrays.asList(AUDIO_EXTENSIONS).contains(fileExt)) {
            return AttachmentMediaType.AUDIO;
        }
        return AttachmentMediaType.OTHER;
    }

    public void debugPrintPatientAttachments(Context context, Patient patient) {
    }
}
