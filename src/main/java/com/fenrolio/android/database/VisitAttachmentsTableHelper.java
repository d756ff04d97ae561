/*
 * Manages the visit_attachments link table, where each row ties one visit id to one attachment id.
 * Two lookups go from a visit to its attachment ids and from an attachment to its visit ids. Each
 * runs a parameterized raw query whose handler copies one column of every row into a list. Writes
 * and single-row deletes go through a BulkInserter built with both the insert and delete
 * statements, and VisitAttachmentTuple binds the ids. onCreate drops and recreates the table,
 * while the upgrade path only creates it.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.Attachment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class VisitAttachmentsTableHelper implements TableHelper<VisitAttachmentTuple> {

    public static final String TABLE_NAME = "visit_attachments";
	private static final String ALL_COLUMNS = "visit_id, attachment_id";

	public static final String COLUMN_ATTACHMENT_ID = "attachment_id";
    public static final String COLUMN_VISIT_ID = "visit_id";

	private static final String SQL_DROP = "DROP TABLE IF EXISTS " +
			TABLE_NAME + ";";

	/**
	 * There is no primary key or unique constraint, so the same visit and attachment pair can be
	 * stored more than once.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " +
            TABLE_NAME + " (" +
            COLUMN_VISIT_ID + " LONG," +
            COLUMN_ATTACHMENT_ID + " LONG" +
			");";

	/**
	 * A plain INSERT, so inserting a pair that already exists adds a duplicate row.
	 */
	private static final String SQL_INSERT = "INSERT INTO " +
            TABLE_NAME + " (" +
			ALL_COLUMNS +
			") VALUES (?, ?);";

	/**
	 * Removes every row matching the pair, including duplicates; the placeholders are bound by
	 * VisitAttachmentTuple.prepareDeleteQuery.
	 */
	private static final String SQL_DELETE_BY_VISIT_AND_ATTACHMENT_ID = "DELETE FROM " +
            TABLE_NAME + " WHERE " +
            COLUMN_VISIT_ID + " = ? AND " +
            COLUMN_ATTACHMENT_ID + " = ?";

	private static final String SQL_SELECT_BY_VISIT_ID = "SELECT " +
			ALL_COLUMNS +
			" FROM " + TABLE_NAME + " WHERE " + COLUMN_VISIT_ID + " = ?";

	private static final String SQL_SELECT_BY_ATTACHMENT_ID = "SELECT " +
			ALL_COLUMNS +
			" FROM " + TABLE_NAME + " WHERE " + COLUMN_ATTACHMENT_ID + " = ?";



	public List<Long> getByVisitId(Context context, long visitId) {
		final List<Long> attachmentIds = new ArrayList<Long>();
		String[] args = { String.valueOf(visitId) };
		QueryResultHandler<Attachment> handler = new QueryResultHandler<Attachment>() {
			@Override
			public final void handleResult(Cursor results) {
				// Reads column 1, which is attachment_id in ALL_COLUMNS order; with no matches the
				// returned list is empty.
				while (results.moveToNext()) {
					attachmentIds.add(results.getLong(1));
				}
			}
		};
		// The list is filled inside the handler, so it is complete on return only if rawQuery runs
		// the handler before returning.
		DatabaseAdapter.get(context).rawQuery(SQL_SELECT_BY_VISIT_ID, args, handler);

		return attachmentIds;
	}

	public List<Long> getVisitIdsByAttachmentId(Context context, long attachmentId) {
		final List<Long> visitIds = new ArrayList<Long>();
		String[] args = { String.valueOf(attachmentId) };
		QueryResultHandler<Attachment> handler = new QueryResultHandler<Attachment>() {
			@Override
			public final void handleResult(Cursor results) {
				while (results.moveToNext()) {
					// Column 0 is visit_id; a visit linked twice to the same attachment appears
					// twice in the list.
					visitIds.add(results.getLong(0));
				}
			}
		};
		DatabaseAdapter.get(context).rawQuery(SQL_SELECT_BY_ATTACHMENT_ID, args, handler);
		return visitIds;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

    @Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first means onCreate discards every existing link.
		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);
	}

	@Override
	public void refreshCache(Context context) {
		throw new NotImplementedException();
	}

    @Override
    public BulkInserter<VisitAttachmentTuple> getBulkInserter(Context context) {
        // Passing the delete statement lets the inserter remove single tuples through
        // prepareDeleteQuery.
        BulkInserter<VisitAttachmentTuple> insert = new BulkInserter<VisitAttachmentTuple>(this, 
                DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE_BY_VISIT_AND_ATTACHMENT_ID);
        return insert;
    }

    @Override
    public List<VisitAttachmentTuple> getList(Context context) {
        throw new NotImplementedException();
    }

    @Override
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id,
            BulkInserter insert) {
    	throw new NotImplementedException();
    	
    }

	private void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

    public final void upgradeToVisitAttachments(SQLiteDatabase db) {
        // Plain CREATE TABLE with no IF NOT EXISTS, so it fails if the table already exists.
        db.execSQL(SQL_CREATE);
    }
	

    
}
