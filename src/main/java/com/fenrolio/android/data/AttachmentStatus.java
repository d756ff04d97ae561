package com.fenrolio.android.data;

/**
 * Persisted as getVal(). fromVal indexes values() by position, so each constant's number must
 * equal its declaration position and new constants go at the end.
 */
public enum AttachmentStatus {

	PENDING_UPLOAD(0),      // still local, not yet on server
	UPLOAD_SUCCESSFUL(1),   // was local, now on server
	UPLOAD_ERROR(2),
	PENDING_DOWNLOAD(3),    // it is on server with an aID but there is not any local data
	DOWNLOAD_SUCCESSFUL(4), // it is on server and there is local data
	DOWNLOAD_ERROR(5),      // could not retrieve local data
	DECRYPT_ERROR(6),      // could not decrypt data
	ENCRYPT_ERROR(7),      // could not encrypt data
	TOO_LARGE(8),           // file is > max file upload size
	TOO_OLD(9),             // file is > max age from today
	MESSAGE_DELETED(10),    // Message is deleted, attachment was deleted or not
	UPLOAD_IN_PROGRESS(11),
	UPLOAD_QUEUED(12),
	DOWNLOAD_QUEUED(13),
	DOWNLOAD_IN_PROGRESS(14),
	DELETE_QUEUED(15),
	DELETE_IN_PROGRESS(16),
	DELETE_ERROR(17),
    READY_TO_DOWNLOAD(18),
	FILE_PURGED(19);

	private long val;

	AttachmentStatus(int val) {
		this.val = val;
	}

	public long getVal() {
		return val;
	}

	public boolean isSuccessfulTransfer() {
		return this == UPLOAD_SUCCESSFUL || this == DOWNLOAD_SUCCESSFUL;
	}

    /**
     * An index outside 0..19 throws ArrayIndexOutOfBoundsException.
     */
    public static AttachmentStatus fromVal(int ordinal) {
        return AttachmentStatus.values()[ordinal];
    }
}
