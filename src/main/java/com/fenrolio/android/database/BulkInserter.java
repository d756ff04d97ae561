package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.IntConsumer;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachable;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * Fast way to do bulk insert operations using the compiled SQLiteStatements
 * 
 * Wrap all bulk insert / delete / update operations like this:
 *   1) beginBatchAfterGettingDatabaseMutex()
 *   2) insert / delete / update with the BulkInserter
 *   3) <b>YOU MUST CALL endBatchBeforeReleasingDatabaseMutex() after you're done!!!</b>
 * </pre>
 */
public class BulkInserter<T extends DatabaseInsertable> {

	/**
	 * Exactly one mode is set per instance. Either the single insert and delete strings or the
	 * three lists are non-null, and the others stay null.
	 */
	private final String insertStatement;
	private final String deleteStatement;
	private final List<String> insertStatements, selectStatements, deleteStatements;
	
	private SQLiteStatement compiledInsertStatement;
	private SQLiteStatement compiledDeleteStatement;
	
	private Map<String, SQLiteStatement> compiledInsertStatements;
	private Map<String, SQLiteStatement> compiledSelectStatements;
	private Map<String, SQLiteStatement> compiledDeleteStatements;
	
	private final String dataType;
	private final DatabaseAdapter databaseAdapter;
	
	private SQLiteDatabase database = null;
	
	/**
	 * Collects downloaded ids during a batch; the end of the batch uses them for cleanup.
	 */
	private final DatabaseCleanupExtraRecordIds cleanupExtraRecordsAfterAllOrNothingSync;
	private boolean isAllOrNothingSync = false;
	private boolean isInitialSync = false;
	
	public BulkInserter(TableHelper th, DatabaseAdapter databaseAdapter, String insertStatement, String deleteStatement) {
		this.dataType = th.getTableName();
		this.databaseAdapter = databaseAdapter;
		this.insertStatement = insertStatement;
		this.deleteStatement = deleteStatement;
		
		this.insertStatements = null;
		this.selectStatements = null;
		this.deleteStatements = null;
		
		// Each constructor builds its own cleanup tracker for the table, so ids never mix between
		// instances.
		cleanupExtraRecordsAfterAllOrNothingSync = new DatabaseCleanupExtraRecordIds(th);
	}
	
	/**
	 * Constructor that should use when there are multiple insert statements in a table (e.g. Messaging module)
	 */
	public BulkInserter(TableHelper th, DatabaseAdapter databaseAdapter, List<String> insertStatements, List<String> selectStatements, List<String> deleteStatements) {
		this.dataType = th.getTableName();
		this.databaseAdapter = databaseAdapter;
		this.insertStatements = insertStatements;
		this.selectStatements = selectStatements;
		this.deleteStatements = deleteStatements;
		
		this.insertStatement = null;
		this.deleteStatement = null;
		
		cleanupExtraRecordsAfterAllOrNothingSync = new DatabaseCleanupExtraRecordIds(th);
	}
	
	public BulkInserter(TableHelper th, DatabaseAdapter databaseAdapter, String insertStatement) {
		// A missing delete statement makes deleteRecord a logged no-op.
		this(th, databaseAdapter, insertStatement, null);
	}

	/**
	 * Only usable with the list constructor; the other constructors leave the list null and the
	 * loop would throw. Statements are compiled once per batch and keyed by their SQL text.
	 */
	public final Map<String, SQLiteStatement> getCompiledInsertStatements() {
		if (compiledInsertStatements == null) {
			compiledInsertStatements = new HashMap<String, SQLiteStatement>();
			for (String sql : insertStatements) {
				compiledInsertStatements.put(sql, prepareStatement(sql));
			}
		}
		
		return compiledInsertStatements;
	}
	
	/**
	 * Same rule as the insert map: list constructor only, compiled once per batch, keyed by SQL
	 * text.
	 */
	public final Map<String, SQLiteStatement> getCompiledSelectStatements() {
		if (compiledSelectStatements == null) {
			compiledSelectStatements = new HashMap<String, SQLiteStatement>();
			for (String sql : selectStatements) {
				compiledSelectStatements.put(sql, prepareStatement(sql));
			}
		}
		
		return compiledSelectStatements;
	}
	
	/**
	 * Same rule as the insert map. These statements stay open through the all-or-nothing cleanup
	 * in the end method.
	 */
	public final Map<String, SQLiteStatement> getCompiledDeleteStatements() {
		if (compiledDeleteStatements == null) {
			compiledDeleteStatements = new HashMap<String, SQLiteStatement>();
			for (String sql : deleteStatements) {
				compiledDeleteStatements.put(sql, prepareStatement(sql));
			}
		}
		
		return compiledDeleteStatements;
	}
	
	/**
	 * Returns null when the instance has no single insert statement. That happens with the list
	 * constructor.
	 */
	private final SQLiteStatement getCompiledInsertStatement() {
		if (compiledInsertStatement == null && insertStatement != null) {
			compiledInsertStatement = prepareStatement(insertStatement);
		}
		
		return compiledInsertStatement;		
	}
	
	/**
	 * Returns null for instances built without a delete statement. deleteRecord then logs and
	 * skips the record.
	 */
	private final SQLiteStatement getCompiledDeleteStatement() {
		if (compiledDeleteStatement == null && deleteStatement != null) {
			compiledDeleteStatement = prepareStatement(deleteStatement);
		}
		
		return compiledDeleteStatement;
	}
	
	/**
	 * Starts a transaction, inserts the record, and then ends the transaction. 
	 * Useful for inserting a record inside a sub-method outside the scope of a bulk insert.
	 */
	public long insertSingleRecord(T record) throws SQLException {
		{
			beginBatchAfterGettingDatabaseMutex();
			try {
				return insertRecord(record);
			} finally {
				// The no-argument end always marks the transaction successful. If the insert
				// throws, other work already done in the same transaction is still committed.
				endBatchBeforeReleasingDatabaseMutex();
			}
		}
	}
	
	/**
	 * 
	 * WARNING! This method cannot simply be called without setting up the BulkInserter
	 * and erroring out. This method MUST be called inside a begin/end of a BulkInserter. 
	 * For messages there is a replacement call insertSingleRecord which handles the
	 * BulkInserter begin/end. 
	 * 
	 * @param record the record to insert
	 * @return long value of insertStatement.executeInsert()
	 * @throws SQLException
	 */
	public long insertRecord(T record) throws SQLException {
		// The insert statement is compiled on first use and reused for every record until the
		// batch ends. The record binds its own values onto it, so bind order is fixed by
		// prepareInsertQuery.
		record.prepareInsertQuery(getCompiledInsertStatement());
		try {
			long result = getCompiledInsertStatement().executeInsert();
			// The id is recorded only after executeInsert returns. A failed insert never adds its
			// id to the cleanup set.
			if (isAllOrNothingSync && !isInitialSync) {
				cleanupExtraRecordsAfterAllOrNothingSync.addDownloadedId(record.getId());
			}
			
			return result;
			
		} catch (SQLException ex) {
			// log the error
			PMDUtils.logError(ex, "Error executing an insert statement on object of type " + record.getClass().getName() + " and ID " + record.getId());
			// throw the error
			throw ex;
		}
	}
	
	/**
	 * Starts a transaction, deletes the record, and then ends the transaction. 
	 * Useful for deleting a single record from a sub-method on the client.
	 */
	public void deleteSingleRecord(T record) throws SQLException {
		beginBatchAfterGettingDatabaseMutex();
		try {
			deleteRecord(record);
		} finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	public final void updateMessageMarkAsRead(long messageId) throws SQLException {
		// error checks
		if (this.dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateMessageMarkAsRead for dataType: " + this.dataType);
			return;
		}
		if (messageId <= 0) {
			PMDUtils.logComment("Cannot update message with ID less than or equal to zero.");
			return;
		}

		// now do the work
		beginBatchAfterGettingDatabaseMutex();
		try {
			SQLiteStatement stmt = prepareStatement(updateMessageMarkAsReadQuery);
			if (stmt == null) {
				PMDUtils.logComment("Could not prepare a SQL statement to delete record of type " + this.dataType);
				return;
			}
			stmt.bindLong(1, messageId);
					
			try {
				stmt.execute();
			} catch (SQLException ex) {
				// log the error
				PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with ID " + messageId);
				// throw the error
				throw ex;
			}
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	/**
	 * Marks the message as deleted. Should also null/zerout the body. 
	 * @param messageId -- the id of the message to delete
	 */
	public final void updateMessageMarkAsDeleted(long messageId) throws SQLException {
		// error checks
		if (this.dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateMessageMarkAsArchived for dataType: " + this.dataType);
			return;
		}
		if (messageId <= 0) {
			PMDUtils.logComment("Cannot update message with ID less than or equal to zero.");
			return;
		}

		// now do the work
		beginBatchAfterGettingDatabaseMutex();
		try {
			SQLiteStatement stmt = prepareStatement(updateMessageMarkAsDeletedQuery);
			if (stmt == null) {
				PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
				return;
			}
			stmt.bindLong(1, messageId);
					
			try {
				stmt.execute();
			} catch (SQLException ex) {
				// log the error
				PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with ID " + messageId);
				// throw the error
				throw ex;
			}
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}

	/**
	 * Marks the message as deleted. Should also null/zerout the body. 
	 * @param messageId -- the id of the message to delete
	 */
	public final void updateMessageMarkAsDeletedWithOpenBatch(long messageId) throws SQLException {
		// error checks
		if (this.dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateMessageMarkAsArchived for dataType: " + this.dataType);
			return;
		}
		if (messageId <= 0) {
			PMDUtils.logComment("Cannot update message with ID less than or equal to zero.");
			return;
		}

		// now do the work
		SQLiteStatement stmt = prepareStatement(updateMessageMarkAsDeletedQuery);
		if (stmt == null) {
			PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
			return;
		}
		stmt.bindLong(1, messageId);

		try {
			stmt.execute();
		} catch (SQLException ex) {
			// log the error
			PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with ID " + messageId);
			// throw the error
			throw ex;
		}
	}
	
	/**
	 * SQL UPDATE with patient_id, closed_by and patient_meta based on the conversationKey. 
	 *    1) Start BulkInserter
	 *    2) Call this method
	 *    3) Do whatever is needed
	 *    4) End BulkInserter
	 * @param conversationKey -- unique identifier for conversation
	 * @param patient_id -- id for the patient if applicable
	 * @param closed_by -- the id of the user who closed the conversation
	 * @param patient_meta -- any meta data associated with patient_id if applicable
	 */
	public final void updateConversationWithPatientInfoWithOpenBatch(String conversationKey, long patient_id, long closed_by, byte[] patient_meta) throws SQLException {
		// error checks
		if (this.dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateConversationWithPatientInfo for dataType: " + this.dataType);
			return;
		}
		if (StringUtils.isBlank(conversationKey)) {
			PMDUtils.logComment("Cannot update message with blank conversation key.");
			return;
		}
		
		// now do the work
		SQLiteStatement stmt = null;
		// The first character of the key picks the column: 'g' means group_conversation_id and 'c'
		// means conversation_id. The rest is parsed as a long, so "g42" binds 42 against
		// group_conversation_id. With any other prefix stmt stays null, and the method logs and
		// returns without updating.
		switch (conversationKey.charAt(0)) {
			case 'g': {
				stmt = prepareStatement(updateConversationWithPatientInfoUsingGroupIdQuery);
				break;
			}
			case 'c': {
				stmt = prepareStatement(updateConversationWithPatientInfoQuery);
				break;
			}
			default:
				break;
		}
		if (stmt == null) {
			PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
			return;
		}
		stmt.bindLong(1, patient_id);
		stmt.bindLong(2, closed_by);
		stmt.bindBlob(3, patient_meta == null ? new byte[] {} : patient_meta); // doesn't like null!
		// Long.parseLong throws NumberFormatException if the key after its prefix is not a plain
		// number, for example "c" alone or "cx1".
		stmt.bindLong(4, Long.parseLong(conversationKey.substring(1)));
				
		try {
			stmt.execute();
		} catch (SQLException ex) {
			// log the error
			PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "for conversationKey=" + conversationKey);
			// throw the error
			throw ex;
		}
	}
	
	/**
	 * SQL UPDATE with patient_id, closed_by and patient_meta based on the conversationKey. 
	 * @param conversationKey -- unique identifier for conversation
	 * @param patient_id -- id for the patient if applicable
	 * @param closed_by -- the id of the user who closed the conversation
	 * @param patient_meta -- any meta data associated with patient_id if applicable
	 */
	public final void updateConversationWithPatientInfo(String conversationKey, long patient_id, long closed_by, byte[] patient_meta) throws SQLException {
		// error checks
		if (this.dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateConversationWithPatientInfo for dataType: " + this.dataType);
			return;
		}
		if (StringUtils.isBlank(conversationKey)) {
			PMDUtils.logComment("Cannot update message with blank conversationKey.");
			return;
		}

		// now do the work
		beginBatchAfterGettingDatabaseMutex();
		try {
			SQLiteStatement stmt = null;
			// Unlike the open-batch variant, an unknown prefix is logged with the key itself. The
			// return still ends the batch through the finally block.
			switch (conversationKey.charAt(0)) {
				case 'g': {
					stmt = prepareStatement(updateConversationWithPatientInfoUsingGroupIdQuery);
					break;
				}
				case 'c': {
					stmt = prepareStatement(updateConversationWithPatientInfoQuery);
					break;
				}
				default: {
					PMDUtils.logComment("Cannot update message with bad conversationKey " + conversationKey);
					return;
				}
			}
			if (stmt == null) {
				PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
				return;
			}
			stmt.bindLong(1, patient_id);
			stmt.bindLong(2, closed_by);
			stmt.bindBlob(3, patient_meta == null ? new byte[] {} : patient_meta); // doesn't like null!
			stmt.bindLong(4, Long.parseLong(conversationKey.substring(1)));
					
			try {
				stmt.execute();
			} catch (SQLException ex) {
				// log the error
				PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "for conversationKey=" + conversationKey);
				// throw the error
				throw ex;
			}
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	/**
	 * SQL UPDATE only for messages where closed_by field needs to be updated based on 
	 * the conversationId. 
	 *    1) Start BulkInserter
	 *    2) Call this method
	 *    3) Do whatever is needed
	 *    4) End BulkInserter
	 * @param conversationId -- unique identifier for conversation
	 * @param closed_by -- the id of the user who closed the conversation
	 */
	public final void updateConversationClosedByWithOpenBatch(long conversationId, long closed_by) throws SQLException {
		// error checks
		if (this.dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateConversationClosedBy for dataType: " + this.dataType);
			return;
		}
		// closed_by may be 0; only negative values are rejected. conversationId must be positive.
		if (conversationId <= 0 || closed_by < 0) {
			PMDUtils.logComment("Cannot update conversation with ID less than or equal to zero.");
			return;
		}

		// now do the work
		SQLiteStatement stmt = prepareStatement(updateConversationWithClosedBy);
		if (stmt == null) {
			PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
			return;
		}
		stmt.bindLong(1, closed_by);
		stmt.bindLong(2, conversationId);

		try {
			stmt.execute();
		} catch (SQLException ex) {
			// log the error
			PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with conversationId=" + conversationId);
			// throw the error
			throw ex;
		}
	}
	
	/**
	 * Marks the conversation's messages as deleted. Should also null/zerout the body.
	 * This updates a non-draft. Call deleteDraftMessageByConversationId if trying to delete a draft message!
	 * @param conversationId -- the key of the conversation to delete
	 */
	public final void updateConversationMarkAsDeleted(String conversationId) throws SQLException {
		// error checks
		if (this.dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateMessagesMarkAsArchived for dataType: " + this.dataType);
			return;
		}
		if (StringUtils.isEmpty(conversationId)) {
			PMDUtils.logComment("Cannot update conversation with empty conversation ID.");
			return;
		}

		String SQL = StringUtils.EMPTY;
		// With a prefix other than 'g' or 'c', SQL stays empty. prepareStatement then throws
		// SQLiteException for the blank string after the batch has begun, and the finally block
		// ends it.
		switch (conversationId.charAt(0)) {
			case 'g': {
				SQL = updateGroupConversationMarkAsDeletedQuery;
				break;
			}
			case 'c': {
				SQL = updateConversationMarkAsDeletedQuery;
				break;
			}
			default:
				break;
		}
		
		// now do the work
		beginBatchAfterGettingDatabaseMutex();
		try { 
			SQLiteStatement stmt = prepareStatement(SQL);
			if (stmt == null) {
				PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
				return;
			}
			// The prefix is stripped before binding, so "c7" binds 7 against conversation_id.
			stmt.bindLong(1, Long.parseLong(conversationId.substring(1)));
					
			try {
				stmt.execute();
			} catch (SQLException ex) {
				// log the error
				PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with conversationId " + conversationId);
				// throw the error
				throw ex;
			}
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	/**
	 * Marks the message as archived by the local id. Not the server id.
	 * 
	 * @param localId -- the local id of the message to archive
	 */
	public final void updateMessageMarkAsArchivedByLocalId(long localId) throws SQLException {
		// error checks
		if (dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateMessageMarkAsRead for dataType: " + this.dataType);
			return;
		}
		if (localId <= 0) {
			PMDUtils.logComment("Cannot update message with ID less than or equal to zero.");
			return;
		}
		
		// now do the work
		beginBatchAfterGettingDatabaseMutex();
		try {
			SQLiteStatement stmt = prepareStatement(updateMessageMarkAsArchivedByLocalIdQuery);
			if (stmt == null) {
				PMDUtils.logComment("Could not prepare a SQL statement to delete record of type " + this.dataType);
				return;
			}
			stmt.bindLong(1, localId);
					
			try {
				stmt.execute();
			} catch (SQLException ex) {
				PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with ROWID " + localId);
				// throw the error
				throw ex;
			}
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	/**
	 * Attaches the local attachment id to the message
	 * @param {PMDMessage} message.  The message that has the local attachments and it's local Id.  Get this
	 * 	before insertion
	 */
	public final void updateMessageAttachments(PMDMessage message) throws SQLException {
		// error checks
		if (dataType != "messages") {
			PMDUtils.logComment("Error. Trying to updateMessageAttachments for dataType: " + this.dataType);
			return;
		}
		// The local ROWID must be positive; it is the row the attachment ids are written to.
		if (message.getLocalMessageID() <= 0) {
			PMDUtils.logComment("Cannot update message with ROWID less than or equal to zero.");
			return;
		}
		
		// now do the work
		beginBatchAfterGettingDatabaseMutex();
		try {
			SQLiteStatement stmt = prepareStatement(updateMessageAttachmentsByLocalIdQuery);
			if (stmt == null) {
				PMDUtils.logComment("Could not prepare a SQL statement to delete record of type " + this.dataType);
				return;
			}
			stmt.bindString(1, message.getLocalAttachmentIdsJsonStr());
			stmt.bindLong(2, message.getLocalMessageID());
					
			try {
				stmt.execute();
			} catch (SQLException ex) {
				PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with ROWID " + message.getLocalMessageID());
				// throw the error
				throw ex;
			}
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	/**
	 * Deletes a message by its local ROWID. Must be called inside an open batch.
	 */
	public final void deleteMessageByRowRecord(long rowId) throws SQLException {
		// error checks
		if (this.dataType != "messages") {
			PMDUtils.logComment("Error. Trying to deleteMessageByRowRecord for dataType: " + this.dataType);
			return;
		}
		if (rowId <= 0) {
			PMDUtils.logComment("Cannot delete row ID less than or equal to zero.");
			return;
		}

		// now do the work
		SQLiteStatement stmt = prepareStatement(deleteMessageByRowQuery);
		if (stmt == null) {
			PMDUtils.logComment("Could not prepare a SQL statement to delete record of type " + this.dataType);
			return;
		}
		stmt.bindLong(1, rowId);
				
		try {
			stmt.execute();
		} catch (SQLException ex) {
			// log the error
			PMDUtils.logError(ex, "Error executing a delete statement on object of type " + this.dataType + "with ROWID " + rowId);
			// throw the error
			throw ex;
		}
	}
	
	/**
	 * @param conversationId regular ID of the conversation whose draft should be deleted
	 * @param updateRows if not null, this method will call updateRows.accept() after executing the SQL delete statement.
	 * @throws SQLException
	 */
	public final void deleteDraftMessageByConversationId(long conversationId, IntConsumer updateRows) throws SQLException {
		// The batch begins before the checks, so every early return still passes through the
		// finally block that ends it.
		beginBatchAfterGettingDatabaseMutex();
		try {
			// error checks
			if (this.dataType != "messages") {
				PMDUtils.logComment("Error. Trying to deleteMessageByConversationId for dataType: " + this.dataType);
				return;
			}

			// now do the work
			SQLiteStatement stmt = prepareStatement(deleteDraftMessageByConversationId);
			if (stmt == null) {
				PMDUtils.logComment("Could not prepare a SQL statement to delete record of type " + this.dataType);
				return;
			}
			stmt.bindLong(1, conversationId);

			try {
				// executeUpdateDelete returns the number of rows removed. The callback receives 0
				// when the conversation has no draft.
				int numberOfRowsUpdated = stmt.executeUpdateDelete();
				if (updateRows != null) {
					updateRows.accept(numberOfRowsUpdated);
				}
			} catch (SQLException ex) {
				PMDUtils.logError(ex, "Error executing a delete statement on object of type " + this.dataType + "with CONVERSATION_ID " + conversationId);
				// throw the error
				throw ex;
			}
		} finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}

	/**
	 * Get the old attachment ids that may already be attached to the message.  Returns
	 * null if it cannot find the attachmentJsonStr or any attachments with the localMessageId
	 */
	public String getExistingMessageLocalAttachmentIdsStr(Context context, long localMessageId) {
		final List<String> attachmentJsonArrayList = new ArrayList<String>();
		
		// the where clause replacement values
		String[] params = new String[] { (String.valueOf(localMessageId)) };

		// create the query result handler
		QueryResultHandler<PMDMessage> handler = new QueryResultHandler<PMDMessage>() {
			@Override
			public final void handleResult(Cursor cursor) {
				// Only the first row is read; any later rows are ignored.
				if (cursor.moveToNext()) {
					attachmentJsonArrayList.add(cursor.getString(0));
				}
			}
		};

		// this.database is passed along, so inside an open batch the query sees this batch's
		// uncommitted writes.
		DatabaseAdapter.get(context).rawQuery(getMessageLocalAttachmentsByLocalIdQuery, params, handler, this.database);
		
		return attachmentJsonArrayList
			.isEmpty() ? null : attachmentJsonArrayList.get(0);
	}

	/**
	 * Get the group_conversation_id. If the group id is 0, then it's a regular conversation.
	 * And if that regular conversation doesn't exist, then it's a non existent conversation.
	 * Return empty string if the conversation is a non existent conversation.
	 * 
	 * @return the conversation key to use to parse the message
	 */
	public String getGroupOrRegularConversationSelectByConvoId(Context context, final long conversationId) {
		final List<String> conversationsList = new ArrayList<String>();
		// the where clause replacement values
		String[] params = new String[] { (String.valueOf(conversationId)) };

		// create the query result handler
		QueryResultHandler<Attachment> handler = new QueryResultHandler<Attachment>() {
			@Override
			public final void handleResult(Cursor cursor) {
				// Only the first row matters; every message in a conversation is read as the same
				// conversation.
				if (cursor.moveToNext()) {
					long group_conversation_id = cursor.getLong(0);
					// the conversationKey combines the regular Id (regular conversations) with the groupId (group conversations)
					String conversationKey = PMDUtils.getConversationKeyFromConvoAndGroupConvoIds(conversationId, group_conversation_id);
					conversationsList.add(conversationKey);
				}
			}
		};

		DatabaseAdapter.get(context).rawQuery(groupOrRegularConversationSelectByConvoId, params, handler, this.database);
		
		// The empty string means no message row has this conversation_id. Otherwise the key is
		// built from both ids, so a group id of 0 yields a regular conversation key.
		return conversationsList.isEmpty() ? "" : conversationsList.get(0);
	}
	
	public Attachment getByLocalId(Context context, long localAttachmentId) {
		final List<Attachment> attachmentList = new ArrayList<Attachment>();
		// the where clause replacement values
		String[] params = new String[] { (String.valueOf(localAttachmentId)) };
		// create the query result handler
		QueryResultHandler<Attachment> handler = new QueryResultHandler<Attachment>() {
			@Override
			public final void handleResult(Cursor cursor) {
				if (cursor.moveToNext()) {
					attachmentList.add(Attachment.createFromCursor(cursor));
				}
			}
		};

		DatabaseAdapter.get(context).rawQuery(attachmentSelectByLocalId, params, handler, this.database);
		
		// Returns null when no attachment has this ROWID.
		return attachmentList.isEmpty() ? null : attachmentList.get(0);
	}

	public Attachment getByServerId(Context context, long serverAttachmentId) {
		final List<Attachment> attachmentList = new ArrayList<Attachment>();
		
		// the where clause replacement values
		String[] params = new String[] { (String.valueOf(serverAttachmentId)) };

		// create the query result handler
		QueryResultHandler<Attachment> handler = new QueryResultHandler<Attachment>() {
			@Override
			public final void handleResult(Cursor cursor) {
				if (cursor.moveToNext()) {
					attachmentList.add(Attachment.createFromCursor(cursor));
				}
			}
		};

		DatabaseAdapter.get(context).rawQuery(attachmentSelectByServerId, params, handler, this.database);
		
		// Returns null when no attachment has this server id.
		return attachmentList.isEmpty() ? null : attachmentList.get(0);
	}

	public final void updateAttachmentByLocalId(Attachable attachedAttachment) throws SQLException {
		// error checks
		if (this.dataType != "attachments") {
			PMDUtils.logComment("Error. Trying to updateAttachment for dataType: " + this.dataType);
			return;
		}
		if (attachedAttachment.getLocalId() <= 0) {
			PMDUtils.logComment("Cannot update attachment with ID less than or equal to zero.");
			return;
		}

		// now do the work
		beginBatchAfterGettingDatabaseMutex();
		try {
			SQLiteStatement stmt = prepareStatement(updateAttachmentByLocalIdQuery);
			if (stmt == null) {
				PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
				return;
			}
			
			// The bind order 1..7 must match the placeholders in updateAttachmentByLocalIdQuery.
			// The server id is written and ROWID selects the row.
			stmt.bindLong(1, attachedAttachment.getId());
			// filepath may be null and is bound as SQL NULL. filename goes through bindString,
			// which rejects null, so it must be set.
			if (attachedAttachment.getFilepath() == null) {
				stmt.bindNull(2);
			} else {
				stmt.bindString(2, attachedAttachment.getFilepath());
			}
			stmt.bindString(3, attachedAttachment.getFilename());
			stmt.bindLong(4, attachedAttachment.getFilesize());
			stmt.bindLong(5, attachedAttachment.getTimestamp());
			// The status is stored as its integer value, not its name.
			stmt.bindLong(6, attachedAttachment.getStatus().getVal());
			stmt.bindLong(7, attachedAttachment.getLocalId());
			
			try {
				stmt.execute();
			} catch (SQLException ex) {
				PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with ID " + attachedAttachment.getLocalId());
				// throw the error
				throw ex;
			}
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	/**
	 * Mark an individual visit's last message creation timestamp.
	 * 
	 * Starts a transaction, updates the record, and then ends the transaction. 
	 */
	public final void updateSingleVisitTimestampById(Long visitId, Long timestampServerTimestamp) throws SQLException {
		beginBatchAfterGettingDatabaseMutex();
		try { 
			// now do the work
			updateVisitTimestamp(visitId, timestampServerTimestamp);
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	/**
	 * Starts a transaction, updates the individual question, and then ends the transaction.
	 */
	public final void updateSingleQuestionByLocalId(Question question) throws SQLException {
		beginBatchAfterGettingDatabaseMutex();
		try { 
			// now do the work
			updateQuestionByLocalId(question);
		}
		finally {
			endBatchBeforeReleasingDatabaseMutex();
		}
	}
	
	/**
	 * Performs a query to update question to database. Must be called inside an open batch.
	 */
	public final void updateQuestionByLocalId(Question question) throws SQLException {
		// error checks
		if (this.dataType != "questions") {
			PMDUtils.logComment("Error. Trying to updateQuestionByLocalId for dataType: " + this.dataType);
			return;
		}
		if (question.getId() <= 0) {
			PMDUtils.logComment("Cannot update question with ID less than or equal to zero.");
			return;
		}

		// now do the work
		SQLiteStatement stmt = prepareStatement("UPDATE questions SET documentTitle = ?, ordering = ?, questionLabel = ?, answerValue = ?, isShowOnCensus = ?, updatedByPersonString = ?, updatedTimeServerTimestamp = ?, isDocumentShared = ? WHERE ROWID = ?");
		if (stmt == null) {
			PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
			return;
		}

		question.prepareUpdateQuery(stmt);	
		
		try {
			stmt.execute();
		} catch (SQLException ex) {
			// log the error
			PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + "with ID " + question.getId());
			// throw the error
			throw ex;
		}
	}
	
	/**
	 * Performs a query to update a single visit's last message creation timestamp.
	 * Must be called inside an open batch.
	 */
	public final void updateVisitTimestamp(Long visitId, Long timestampServerTimestamp) throws SQLException {
		// error checks
		if (this.dataType != "visits") {
			PMDUtils.logComment("Error. Trying to updateVisitTimestamp for dataType: " + this.dataType);
			return;
		}
		// visitId and the timestamp are boxed, so a null in either throws NullPointerException on
		// unboxing.
		if (visitId <= 0) {
			PMDUtils.logComment("Cannot update visit timestamp with ID less than or equal to zero.");
			return;
		}

		// now do the work
		SQLiteStatement stmt = prepareStatement("UPDATE visits SET messageCreationTimeOnServer = ? WHERE id = ?");
		if (stmt == null) {
			PMDUtils.logComment("Could not prepare a SQL statement to update record of type " + this.dataType);
			return;
		}
		stmt.bindLong(1, timestampServerTimestamp);
		stmt.bindLong(2, visitId);	
		
		try {
			stmt.execute();
		} catch (SQLException ex) {
			// log the error
			PMDUtils.logError(ex, "Error executing a update statement on object of type " + this.dataType + " with ID " + visitId);
			// throw the error
			throw ex;
		}
	}
	
	/**
	 * Performs a SQL query on the question table and decrypts and returns the results
	 * @return the first question that could be decrypted
	 */
	public Question getQuestionByPatientVisitTemplateQuestion(Context context, final long patientId, final long visitId, final long templateId, final long questionId) {
		
		final List<Question> questionList = new ArrayList<Question>();
		
		// the where clause replacement values
		String[] params = new String[] {
			(String.valueOf(patientId)),
			(String.valueOf(visitId)),
			(String.valueOf(templateId)),
			(String.valueOf(questionId))
		};
		
		// create the query result handler
		QueryResultHandler<Question> qh = new QueryResultHandler<Question>() { 
			@Override
			public final void handleResult(Cursor cursor) {
				// stop at the first row that decrypts successfully
				while (cursor.moveToNext()) {
					try {
						questionList.add(Question.createFromCursor(cursor, context));
						break;
					} catch (EncryptionException e) {
						PMDUtils.logError(e, "Unable to decrypt question data");
					}
				}
			}
		};
		
		DatabaseAdapter.get(context).rawQuery(QuestionsTableHelper.SQL_SELECT_BY_PATIENT_VISIT_TEMPLATE_QUESTION,
				params,
				qh, this.database);
		return questionList.isEmpty() ? null : questionList.get(0);
	}
	
	public final void deleteRecord(T record) throws SQLException {
		// A null record is logged and skipped rather than thrown, so one unsupported item does not
		// abort the batch.
		if (record == null) {
			PMDUtils.logComment("Cannot delete a null record. Could be a data type that is not supported yet on the client.");
			return;
		}
		// Reused across every deleteRecord call in the batch, with the record rebinding its own
		// values each time.
		SQLiteStatement stmt = getCompiledDeleteStatement();
		if (stmt == null) {
			PMDUtils.logComment("Could not prepare a SQL statement to delete record of type " + this.dataType);
			return;
		}
		record.prepareDeleteQuery(stmt);
		try {
			stmt.execute();
		} catch (SQLException ex) {
			// log the error
			PMDUtils.logError(ex, "Error executing a delete statement on object of type " + this.dataType + " and ID " + record.getId());
			// throw the error
			throw ex;
		}
	}

	/**
	 * Opens the writable database with an open transaction, unless this batch already has one.
	 * Takes no parameters on purpose: decide whether to enter the batch block first, then call this.
	 */
	public final void beginBatchAfterGettingDatabaseMutex() {
		// Begin is not counted. A second begin reuses the open database, but the first end call
		// ends the transaction and nulls database. So the methods that wrap themselves in
		// begin/end must not be called inside a batch the caller still means to use.
		if (database == null) {
			database = databaseAdapter.getWritableDatabaseWithOpenTransactionButYouShouldCloseItAndUseMutexesAroundAllThis();
		}
	}
	
	/**
	 * Because you should be using a BulkInserter in a try-finally block, 
	 * calling this method will make sure that you don't end up leaving
	 * objects open. This will close all SQLiteStatement 
	 * objects and end the transaction as successful.
	 */
	public final void endBatchBeforeReleasingDatabaseMutex() {
		// default to always setting transaction successful
		endBatchBeforeReleasingDatabaseMutex(true);
	}
	
	/**
	 * Set isTransactionSuccessful == false if you encountered an error in the previous SQL insert transaction,
	 * so the transaction is rolled back instead of committed.
	 */
	public final void endBatchBeforeReleasingDatabaseMutex(boolean isTransactionSuccessful) {
		try {
			if (compiledInsertStatement != null) {
				compiledInsertStatement.close();
			}
			if (compiledDeleteStatement != null) {
				compiledDeleteStatement.close();
			}
			// Each map is cleared after its statements are closed. The finally block then drops
			// it, so the next batch compiles against its new database.
			if (compiledInsertStatements != null) {
				for (SQLiteStatement stmt : compiledInsertStatements.values()) {
					stmt.close();
				}
				compiledInsertStatements.clear();
			}
			if (compiledSelectStatements != null) {
				for (SQLiteStatement stmt : compiledSelectStatements.values()) {
					stmt.close();
				}
				compiledSelectStatements.clear();
			}
			
			// The cleanup runs only for an all-or-nothing sync that is not the initial sync. It
			// runs before setTransactionSuccessful and endTransaction, so whatever it writes
			// commits or rolls back with the rest of the batch. It runs after the single and list
			// insert and select statements are closed, but while the compiled delete statement
			// maps are still open.
			if (isAllOrNothingSync && !isInitialSync) {
				cleanupExtraRecordsAfterAllOrNothingSync.doCleanup(databaseAdapter, this, database);
			}
			
			if (compiledDeleteStatements != null) {
				for (SQLiteStatement stmt : compiledDeleteStatements.values()) {
					stmt.close();
				}
				compiledDeleteStatements.clear();
			}
			
		} finally {
			// The nested finally blocks keep teardown ordered. The transaction is ended even if
			// closing a statement throws. All fields are reset even if endTransaction throws, so
			// the next begin fetches a new database instead of reusing a stale one.
			try {
				if (database != null && database.isOpen()) {
					// When isTransactionSuccessful is false, endTransaction runs without the
					// success mark, and SQLite rolls back everything done since the batch began.
					if (isTransactionSuccessful) {
						database.setTransactionSuccessful();
					}
					database.endTransaction();
				}
			} finally {
				compiledInsertStatement = null;
				compiledDeleteStatement = null;
				compiledInsertStatements = null;
				compiledSelectStatements = null;
				compiledDeleteStatements = null;
				database = null;
			}
		}
	}
	
	/**
	 * Requires a non-blank statement and a begun batch whose database is still open. Each failure
	 * throws SQLiteException rather than returning null.
	 */
	private final SQLiteStatement prepareStatement(String stringLiteralSqlStatement) throws SQLiteException {
		if (StringUtils.isBlank(stringLiteralSqlStatement)) {
			throw new SQLiteException("Cannot prepare a blank SQL statement!");
		}
		else if (database == null) {
			throw new SQLiteException("You must begin a batch with your BulkInserter before you can prepare a SQL statement!");
		}
		else if (!database.isOpen()) {
			throw new SQLiteException("Cannot compile a SQL statement because the database for this BulkInserter has already been closed. Data Type:" + dataType); 
		}
		else {
			return database.compileStatement(stringLiteralSqlStatement);					
		}
	}
	
	/**
	 * Sets the all-or-nothing flag. Set it before the inserts, because ids are only collected
	 * while the flag is on.
	 */
	public final void setIsAllInOneSync(boolean isAllInOneSync) {
		this.isAllOrNothingSync = isAllInOneSync;
	}
	
	/**
	 * An initial sync turns off both id collection and cleanup, even when all-or-nothing is set.
	 */
	public final void setIsInitialSync(boolean isInitialSync) {
		this.isInitialSync = isInitialSync;
	}

	/**
	 * Ids are kept only when insertRecord would keep them: all-or-nothing on and initial sync off.
	 */
	public final void addToCleanupExtraRecordsAfterAllOrNothingSync(long objectId) {
		if (this.isAllOrNothingSync && !this.isInitialSync) {
			cleanupExtraRecordsAfterAllOrNothingSync.addDownloadedId(objectId);
		}
	}
	
	public final boolean doesObjectExist(long objectId) {
		QueryResultHandler<Long> queryResultHandler = new QueryResultHandler<Long>() {
			@Override
			public final void handleResult(Cursor cursor) {
				// COUNT(*) always yields exactly one row, so moveToFirst only fails when the query
				// itself returns no cursor data.
				if (cursor.moveToFirst()) {
					setResult(cursor.getLong(0));
				}
			}
		};
		// This always counts in the visits table, whatever table this instance was built for.
		String selectQuery = "SELECT COUNT(*) FROM visits WHERE id = ?";
		String[] selectArgs = new String[] {
			String.valueOf(objectId)
		};
		// database is null outside a batch, so the query then runs without this batch's
		// transaction.
		databaseAdapter.rawQuery(selectQuery, selectArgs, queryResultHandler, database);
		return queryResultHandler.getResult() > 0;
	}
	
	private static final String deleteMessageByRowQuery = "DELETE FROM messages where ROWID = ? ";
	private static final String updateMessageMarkAsReadQuery = "UPDATE messages SET is_read = 1 where ID = ? ";
	private static final String updateMessageMarkAsDeletedQuery = "UPDATE messages SET is_archived = 1, body = null where ID = ? ";
	private static final String updateMessageMarkAsArchivedByLocalIdQuery = "UPDATE messages SET is_archived = 1 where ROWID = ? ";
	/**
	 * Rows with ID <= 0 are left untouched by both conversation-wide deletes.
	 */
	private static final String updateConversationMarkAsDeletedQuery = "UPDATE messages SET is_archived = 1, body = null where conversation_id = ? and ID > 0 ";
	private static final String updateGroupConversationMarkAsDeletedQuery = "UPDATE messages SET is_archived = 1, body = null where group_conversation_id = ? and ID > 0 ";
	private static final String updateMessageAttachmentsByLocalIdQuery = "UPDATE messages SET local_attachments = ? WHERE ROWID = ?";
	private static final String updateConversationWithPatientInfoQuery = "UPDATE messages SET with_patient_id = ?, closed_by = ?, with_patient_meta = ? WHERE conversation_id = ? ";
	private static final String updateConversationWithPatientInfoUsingGroupIdQuery = "UPDATE messages SET with_patient_id = ?, closed_by = ?, with_patient_meta = ? WHERE group_conversation_id = ? ";
	private static final String updateConversationWithClosedBy = "UPDATE messages SET closed_by = ? WHERE conversation_id = ? ";
	private static final String getMessageLocalAttachmentsByLocalIdQuery = "SELECT local_attachments FROM messages WHERE ROWID = ?";
	private static final String deleteDraftMessageByConversationId = "DELETE FROM messages WHERE conversation_id = ? AND is_draft = 1";
	private static final String groupOrRegularConversationSelectByConvoId = "SELECT group_conversation_id FROM messages WHERE conversation_id = ?";
	private static final String updateAttachmentByLocalIdQuery = "UPDATE attachments SET id = ?, filepath = ?, filename = ?, filesize = ?, timestamp = ?, status = ? WHERE ROWID = ?";
	private static final String attachmentSelectByServerId = "SELECT ROWID, id, filepath, filename, filesize, timestamp, status FROM attachments WHERE id = ?";
	private static final String attachmentSelectByLocalId = "SELECT ROWID, id, filepath, filename, filesize, timestamp, status FROM attachments WHERE ROWID = ?";

}
