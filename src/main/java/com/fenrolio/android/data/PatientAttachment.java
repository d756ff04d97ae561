/*
 * A mutable record linking an attachment file to a patient and a mapping, with its upload status,
 * server and local ids, tags and retry count. It can be built empty, from freshly captured
 * attachment data, or copied from another Attachment. Equality and hashing use only the file path,
 * so two records for the same path are treated as the same attachment in sets and maps.
 */
package com.fenrolio.android.data;

import android.net.Uri;

import com.fenrolio.android.common.PMDAttachmentUtils;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Patient association for any attachable provider entity.
 * One mapping type with an association to a specific patient.
 */
public class PatientAttachment implements Serializable, Attachable {

    private static final long serialVersionUID = 1L;

    public Long patientId;

    public String patientName;

    public Long mappingId;

    public MappingType mappingType;

    public String filepath;

    public String filename;

    public long filesize;

    public UUID workId;

    public AttachmentTag[] tags;

    public long uploadedTime;

    public boolean isUnencrypted;

    public boolean markedForPurge;

    /**
     * New records start as PENDING_UPLOAD until setStatus changes them.
     */
    private AttachmentStatus status = AttachmentStatus.PENDING_UPLOAD;

    /**
     * Both ids are -1 until assigned.
     */
    public long attachmentServerId = -1;
    public long localId = -1;

    public int workerRunAttemptCount = 0;

    public PatientAttachment() {
    }

    /**
     * Name and size come from the file on disk. A missing file gives a size of 0.
     */
    public PatientAttachment(PMDAttachmentUtils.AttachmentData attachmentData) {
        filepath = attachmentData.getFilepath();
        File attachFile = new File(filepath);
        filename = attachFile.getName();
        filesize = attachFile.length();
        status = AttachmentStatus.PENDING_UPLOAD;
    }

    public PatientAttachment(Attachment attachment) {
        this.localId = attachment.getLocalId();
        this.attachmentServerId = attachment.getServerId();
        this.filepath = attachment.getFilepath();
        this.filename = attachment.getFilename();
        this.filesize = attachment.getFilesize();
        this.status = attachment.getStatus();
    }

    public final Uri getUri() {
        return Uri.parse(String.format("file://%s", filepath));
    }

    @Override
    public final void setStatus(AttachmentStatus status) {
        this.status = status;
    }

    @Override
    public long getId() {
        // The id is the server id, so it is -1 before upload.
        return attachmentServerId;
    }

    @Override
    public long getLocalId() {
        return localId;
    }

    @Override
    public long getServerId() {
        return attachmentServerId;
    }

    @Override
    public String getFilepath() {
        return filepath;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public long getFilesize() {
        return filesize;
    }

    @Override
    public long getTimestamp() {
        return uploadedTime;
    }

    @Override
    public final AttachmentStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof PatientAttachment)) {
            return false;
        }
        PatientAttachment that = (PatientAttachment) other;
        return StringUtils.equals(this.filepath, that.filepath);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field as equals, keeping the two consistent.
        return new HashCodeBuilder(17, 37).append(filepath).toHashCode();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ToStringBuilder.reflectionToString(this));
        if (filepath != null) {
            stringBuilder.append(",file exist? ").append(Boolean.toString(new File(filepath).exists()));
        }
        return stringBuilder.toString();
    }
}
