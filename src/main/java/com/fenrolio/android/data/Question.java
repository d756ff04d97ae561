/*
 * Models one question on a patient document and keeps its answer both as plain text and as an
 * encrypted blob. Every path that sets the answer (createFromData, createFromValues,
 * setAnswerValue) encrypts it through Encryption.get(context), and createFromCursor decrypts the
 * stored blob. Only the encrypted form is bound to statements. prepareInsertQuery binds a new row
 * without the local id, while prepareUpdateQuery binds the changeable columns and then the local
 * id for its row match. The answer, editor and update time are mutable, so an existing row can be
 * edited and rewritten.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.data.json.QuestionDownloadJson;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;

import java.io.Serializable;

public class Question extends DatabaseInsertable implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Database row id. createFromValues sets it to 0, and prepareInsertQuery does not bind it.
	 */
	private final long localId;
	private final long patientId;
	private final long visitId;
	private final long templateId;
	private final long questionId;
	private final String documentTitle;
	private final int ordering;
	private final String questionLabel;
	/**
	 * Plain answer, kept in step with encryptedAnswerValue by setAnswerValue; only the encrypted
	 * copy is bound to a statement.
	 */
	private String answerValue;
	private byte[] encryptedAnswerValue;
	private final boolean isShowOnCensus;
	private String updatedByPersonString;
	private long updatedTimeServerTimestamp;
	private final boolean isDocumentShared;

	private Question(long localId, long patientId, long visitId, long templateId, long questionId, String documentTitle, int ordering, String questionLabel, String answerValue, byte[] encryptedVal, boolean isShowOnCensus, String updatedBy, long updatedTime, boolean isDocumentShared)
	{
		this.localId = localId;
		this.patientId = patientId;
		this.visitId = visitId;
		this.templateId = templateId;
		this.questionId = questionId;
		this.documentTitle = documentTitle;
		this.ordering = ordering;
		this.questionLabel = questionLabel;
		this.answerValue = answerValue;
		this.encryptedAnswerValue = encryptedVal;
		this.isShowOnCensus = isShowOnCensus;
		this.updatedByPersonString = updatedBy;
		this.updatedTimeServerTimestamp = updatedTime;
		this.isDocumentShared = isDocumentShared;
	}

	@Override
	public void prepareInsertQuery(SQLiteStatement stmt)
	{
		// localId is not among the twelve values bound here.
		stmt.bindLong(1, patientId);
		stmt.bindLong(2, visitId);
		stmt.bindLong(3, templateId);
		stmt.bindLong(4, questionId);
		stmt.bindString(5, documentTitle);
		stmt.bindLong(6, ordering);
		stmt.bindString(7, questionLabel);
		// A null blob is bound as an empty byte array.
		stmt.bindBlob(8, encryptedAnswerValue == null ? new byte[]{} : encryptedAnswerValue);
		stmt.bindLong(9, isShowOnCensus ? 1 : 0);
		stmt.bindString(10, updatedByPersonString);
		stmt.bindLong(11, updatedTimeServerTimestamp);
		stmt.bindLong(12, isDocumentShared ? 1 : 0);
	}

	public void prepareUpdateQuery(SQLiteStatement stmt)
	{
		// Parameters 1 to 8 are the columns an update rewrites; the patient, visit, template and
		// question ids are left out.
		stmt.bindString(1, documentTitle);
		stmt.bindLong(2, ordering);
		stmt.bindString(3, questionLabel);
		stmt.bindBlob(4, encryptedAnswerValue == null ? new byte[]{} : encryptedAnswerValue);
		stmt.bindLong(5, isShowOnCensus ? 1 : 0);
		stmt.bindString(6, updatedByPersonString);
		stmt.bindLong(7, updatedTimeServerTimestamp);
		stmt.bindLong(8, isDocumentShared ? 1 : 0);

		// The local id is bound last as parameter 9, so the update statement's row match must use
		// the ninth placeholder.
		stmt.bindLong(9, localId);
	}



	@Override
	public void prepareDeleteQuery(SQLiteStatement stmt)
	{
		stmt.bindLong(1, getId());
	}

	@Override
	public long getId()
	{
		return localId;
	}


	public static Question createFromCursor(Cursor c, Context context) throws EncryptionException
	{
		// Column 0 is the local id, and columns 1 to 12 follow the insert order.
		long localId = c.getLong(0);
		long patientId = c.getLong(1);
		long visitId = c.getLong(2);
		long templateId = c.getLong(3);
		long questionId = c.getLong(4);
		String documentTitle = c.getString(5);
		// Read as a long, then narrowed to int.
		int ordering = (int) c.getLong(6);
		String questionString = c.getString(7);
		byte[] encryptedAnswerVal = c.getBlob(8);
		boolean isShowOnCensus = c.getInt(9) != 0;
		String updatedBy = c.getString(10);
		long updatedTime = c.getLong(11);
		boolean isDocumentShared = c.getInt(12) != 0;

		// Any EncryptionException from decryption propagates, so no Question is returned for that
		// row.
		String answerVal = Encryption.get(context).decrypt(encryptedAnswerVal);

		return new Question(localId, patientId, visitId, templateId, questionId, documentTitle, ordering, questionString, answerVal, encryptedAnswerVal, isShowOnCensus, updatedBy, updatedTime, isDocumentShared);
	}

	public static Question createFromData(long localId, QuestionDownloadJson qj, Context context) throws EncryptionException
	{
		// The downloaded plain answer is encrypted before construction, so the object holds both
		// copies.
		byte[] encryptedVal = Encryption.get(context).encrypt(qj.answerValue);

		return new Question(
				localId,
				qj.patientId,
				qj.visitId,
				qj.templateId,
				qj.questionId,
				qj.documentTitle,
				qj.ordering,
				qj.questionLabel,
				qj.answerValue,
				encryptedVal,
				qj.isShowOnCensus,
				qj.updatedByPersonString,
				qj.updatedTimeServerTimestamp,
				qj.isDocumentShared
		);

	}


	public static Question createFromValues(Context context, long patientId, long visitId, long templateId, long questionId, boolean isShowOnCensus, long updatedTime, int ordering, String questionLabel, String answerValue, String documentTitle, String updatedByPersonString, boolean isDocumentShared) throws EncryptionException
	{
		// The answer is encrypted before the object exists, so a failure produces no Question; the
		// local id passed below is 0.
		byte[] encryptedAnswerVal = Encryption.get(context).encrypt(answerValue);

		return new Question(0, patientId, visitId, templateId, questionId, documentTitle, ordering, questionLabel, answerValue, encryptedAnswerVal, isShowOnCensus, updatedByPersonString, updatedTime, isDocumentShared);
	}



	// ------
	// GETTERS
	// ------


	public long getPatientId()
	{
		return patientId;
	}

	public long getVisitId()
	{
		return visitId;
	}

	public long getTemplateId()
	{
		return templateId;
	}

	public long getQuestionId()
	{
		return questionId;
	}

	public String getDocumentTitle()
	{
		return documentTitle;
	}

	public int getOrdering()
	{
		return ordering;
	}

	public String getQuestionLabel()
	{
		return questionLabel;
	}

	/**
	 * Updates both copies, so use it rather than setting answerValue alone if the stored blob must
	 * match the text.
	 */
	public void setAnswerValue(Context context, String answerVal) throws EncryptionException
	{
		this.answerValue = answerVal;
		this.encryptedAnswerValue = Encryption.get(context).encrypt(answerVal);
	}

	public String getAnswerValue()
	{
		return answerValue;
	}

	public byte[] getEncryptedAnswerValue()
	{
		return encryptedAnswerValue;
	}

	public boolean isShowOnCensus()
	{
		return isShowOnCensus;
	}

	/**
	 * Rebound as parameter 6 by prepareUpdateQuery.
	 */
	public void setUpdatedByPersonString(String updatedByPersonString)
	{
		this.updatedByPersonString = updatedByPersonString;
	}

	public String getUpdatedByPersonString()
	{
		return updatedByPersonString;
	}

	/**
	 * Rebound as parameter 7 by prepareUpdateQuery.
	 */
	public void setUpdatedTimeServerTimestamp(long updatedTimeServerTimestamp)
	{
		this.updatedTimeServerTimestamp = updatedTimeServerTimestamp;
	}

	public long getUpdatedTimeServerTimestamp()
	{
		return updatedTimeServerTimestamp;
	}

	public boolean isDocumentShared()
	{
		return isDocumentShared;
	}
}
