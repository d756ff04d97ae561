/*
 * Holds one link between a patient and an attachment: a mapping id and a mapping type, plus an
 * optional encrypted patient name. The table helper's bulk inserter uses it to fill its prepared
 * insert and delete statements, and the helper builds it from rows of its joined select-all query.
 * Objects built from plain values carry no name, because the insert statement has no column for
 * it.
 */
package com.fenrolio.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;

/**
 * Fields are final and set only through the two factory methods below.
 */
public final class PatientAttachmentTuple extends DatabaseInsertable implements Serializable {
	private static final long serialVersionUID = 1;

	private final long patientId;
	private final long mappingId;
	private final long mappingType;
	private final long attachmentId;
	/**
	 * Raw bytes of the joined patients.name column; null when built with createFromValues.
	 */
	private final byte[] patientNameEncrypted;

	private PatientAttachmentTuple(long patientId, long mappingId, long mappingType, long attachmentId, byte[] patientNameEncrypted) {
		this.patientId = patientId;
		this.mappingId = mappingId;
		this.mappingType = mappingType;
		this.attachmentId = attachmentId;

		this.patientNameEncrypted = patientNameEncrypted;
	}

	public long getPatientId() {
		return patientId;
	}

	public long getMappingId() {
		return mappingId;
	}

	public long getMappingType() {
		return mappingType;
	}

	public long getAttachmentId() {
		return attachmentId;
	}

	public byte[] getPatientNameEncrypted() {
		return patientNameEncrypted;
	}

	/**
	 * Binds patient id to parameter 1 and attachment id to parameter 2, in the order of the
	 * helper's delete statement, which matches on both columns.
	 */
	@Override
	public void prepareDeleteQuery(SQLiteStatement stmt) {
		stmt.bindLong(1, this.patientId);
		stmt.bindLong(2, this.attachmentId);
	}

	/**
	 * Binds parameters 1 to 4 in the column order of the helper's insert statement; the encrypted
	 * name is never written.
	 */
	@Override
	public void prepareInsertQuery(SQLiteStatement stmt) {
		stmt.bindLong(1, this.patientId);
		stmt.bindLong(2, this.mappingId);
		stmt.bindLong(3, this.mappingType);
		stmt.bindLong(4, this.attachmentId);
	}

	@Override
	public long getId() {
		//patient tuple system generates no id
		return 0;
	}

	/**
	 * The name is passed as null, because these tuples exist only to be inserted.
	 */
	public static PatientAttachmentTuple createFromValues(long patientId, long mappingId, long mappingType, long attachmentId) {
		return new PatientAttachmentTuple(patientId, mappingId, mappingType, attachmentId, null);
	}

	/**
	 * Reads columns by position, so the cursor must return patient id, mapping id, mapping type
	 * and attachment id, then the name blob at index 4, as the helper's select-all query does.
	 */
	public static PatientAttachmentTuple createFromCursor(final Cursor cursor) {
		int colNum = 0;
		long patientId = cursor.getLong(colNum++);
		long mappingId = cursor.getLong(colNum++);
		long mappingType = cursor.getLong(colNum++);
		long attachmentId = cursor.getLong(colNum++);

		byte[] patientNameEncrypted = cursor.getBlob(colNum);

		return new PatientAttachmentTuple(patientId, mappingId, mappingType, attachmentId, patientNameEncrypted);
	}
}
