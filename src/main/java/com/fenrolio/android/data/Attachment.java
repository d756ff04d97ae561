/*
 * Represents one file attached to a patient record, together with its transfer state. It can be
 * built from a local patient attachment, a server download description, a file-utility result or a
 * database cursor. The insert binder and createFromCursor share one column layout: server id,
 * path, name, size, timestamp and status. The local id sits in column 0 and is read only from the
 * cursor. serverId stays 0 until the file is posted, and getId returns it, so delete statements
 * key on the server id. deleteFilesAndUpdateState ties together file removal, the status change
 * and the database update.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.json.AttachmentDown;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Attachment extends DatabaseInsertable implements Serializable, Attachable {

	private static final long serialVersionUID = 1L;
	private long               localId;
	// attachment id received from server, used for deleting attachments.
	// is 0 if it hasn't been posted to the server
	private long               serverId;
	private	String             filepath;
	private	String             filename;
	private long               filesize;
	private long               timestamp;
	private AttachmentStatus   status;

	/**
	 * Starts a local attachment with both ids and the size set to 0; the last argument, named
	 * locallyDeleted, is stored as the status.
	 */
	public Attachment(final String pathname, final String filename, final long timestamp, final AttachmentStatus locallyDeleted) {
		this(0L, 0L, pathname, filename, 0L, timestamp, locallyDeleted);
	}

	private Attachment(long localId, long attachmentId, String filepath, String filename, long filesize,
			long timestamp, AttachmentStatus status) {
		this.localId = localId;
		this.serverId = attachmentId;
		this.filepath = filepath;
		this.filename = filename;
		this.filesize = filesize;
		this.timestamp = timestamp;
		this.status = status;
	}

	/**
	 * Copies every field from a PatientAttachment, using its uploadedTime as the timestamp.
	 */
	public Attachment(PatientAttachment patientAttachment) {
		this(patientAttachment.localId, patientAttachment.attachmentServerId,
				patientAttachment.filepath, patientAttachment.filename, patientAttachment.filesize,
				patientAttachment.uploadedTime, patientAttachment.getStatus());
	}

	/**
	 * A server-listed attachment has a server id but no local file yet, so filepath is null and
	 * the status is PENDING_DOWNLOAD.
	 */
	public Attachment(AttachmentDown attachmentDown) {
		this(0L, attachmentDown.id, null, attachmentDown.filename,
				attachmentDown.sizeInBytes, attachmentDown.createdTime, AttachmentStatus.PENDING_DOWNLOAD);
	}

	/**
	 * Defaults to PENDING_UPLOAD because a freshly prepared local file has not been sent.
	 */
	public Attachment(PMDAttachmentUtils.AttachmentData data) {
		this(data, AttachmentStatus.PENDING_UPLOAD);
	}

	public Attachment(PMDAttachmentUtils.AttachmentData data, AttachmentStatus status) {
		// Keeps the local id from the file data but sets serverId and timestamp to 0 and filename
		// to null.
		this(data.getAttachmentLocalId(), 0L, data.getFilepath(), null, data.getFilesize(),
				0L, status);
	}

	@Override
	public void prepareInsertQuery(SQLiteStatement sl) {
		// Binds six parameters and leaves localId unbound, so the statement's parameters start
		// with the server id. A null path or name is stored as an empty string, which
		// createFromCursor then returns as is rather than null.
		sl.bindLong(1, serverId);
		sl.bindString(2, (filepath != null) ? filepath : "");
		sl.bindString(3, (filename != null) ? filename : "");
		sl.bindLong(4, filesize);
		sl.bindLong(5, timestamp);
		// Stores the numeric value, which createFromCursor maps back through
		// AttachmentStatus.fromVal.
		sl.bindLong(6, status.getVal());
	}

	@Override
	public void prepareDeleteQuery(SQLiteStatement sl) {
		// getId returns serverId, so an attachment that was never posted binds 0 here.
		sl.bindLong(1, getId());
	}

	public static final Attachment createFromCursor(Cursor c) {
		//ID, aID, Pathname, Filename, Filesize, Timestamp, Status
		long localId = c.getLong(0);
		long attachmentServerId = c.getLong(1);
		String filepath = c.getString(2);
		String filename = c.getString(3);
		long filesize = c.getLong(4);
		long timestamp = c.getLong(5);
		// fromVal indexes values() by the stored number, which works because each status value
		// equals its position in the enum; for example, 10 maps to MESSAGE_DELETED.
		AttachmentStatus status = AttachmentStatus.fromVal((int)c.getLong(6));
		return new Attachment(localId, attachmentServerId, filepath, filename, filesize, timestamp, status);
	}

	/**
	 * Order matters: the files are removed first, then the status is set, so the row updated by
	 * local id records MESSAGE_DELETED.
	 */
	public void deleteFilesAndUpdateState(final Context context) {
		PMDUtils.deleteAttachmentFiles(this);
		setStatus(AttachmentStatus.MESSAGE_DELETED);
		DatabaseHelper.get().getAttachments().getBulkInserter(context).updateAttachmentByLocalId(this);
	}

	public boolean fileExists() {
		// A null path, as for a pending download, counts as missing without touching the
		// filesystem.
		return filepath != null && new File(filepath).exists();
	}

	@Override
	public long getId() {
		return serverId;
	}

	@Override
	public long getLocalId() {
		return localId;
	}

	public void setLocalId(final long localId) {
		this.localId = localId;
	}
	
	@Override
	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(final String pathname) {
		this.filepath = pathname;
	}

	@Override
	public long getFilesize() {
		return filesize;
	}

	@Override
  public long getTimestamp() {
		return timestamp;
  }
	
	@Override
  public AttachmentStatus getStatus() {
		return status;
  }

	@Override
	public String getFilename() {
		return filename;
	}

	public void setFilename(final String filename) {
		this.filename = filename;
	}

	/**
	 * Unboxes the Long, so passing null throws NullPointerException.
	 */
	public void setId(Long serverId) {
		this.serverId = serverId;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Unboxes the Long, so passing null throws NullPointerException.
	 */
	public void setFilesize(final Long filesize) {
		this.filesize = filesize;
	}

	@Override
	public void setStatus(final AttachmentStatus status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Lists every field through reflection.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public long getServerId() {
		return serverId;
	}
}
