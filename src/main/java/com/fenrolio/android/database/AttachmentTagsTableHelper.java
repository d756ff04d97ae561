/*
 * Stores the tags of patient attachments in one SQLite table, indexed by attachment and by
 * category. getTagsByPatientAttachmentId reads all tags of one attachment into an array, and
 * deleteTagsByPatientAttachmentId removes them. getBulkInserter wraps the insert and delete-by-id
 * statements in a BulkInserter. onCreate drops the table and rebuilds it through
 * upgradeToPatientAttachments, which can also be called alone. The cache, list and cleanup methods
 * of TableHelper throw NotImplementedException here.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.AttachmentTag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class AttachmentTagsTableHelper implements TableHelper<AttachmentTag> {
	public static final String TABLE_NAME = "attachment_tags";

	/**
	 * Differs in case from the created column "id", which still matches because SQLite identifiers
	 * are case-insensitive.
	 */
	private static final String COLUMN_LOCAL_ID = "ID";
	public static final String COLUMN_ATTACHMENT_ID = "attachment_id";
	public static final String COLUMN_CATEGORY_ID = "category_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_COLOR = "color";
	public static final String COLUMN_CAN_BE_REMOVED = "can_be_removed";
	/**
	 * ORDER is an SQL keyword, so it cannot serve unquoted as a column name.
	 */
	public static final String COLUMN_ORDER = "order_val";
	
	/**
	 * The cursor reads in getTagsByPatientAttachmentId use this order, indexes 0 to 6.
	 */
	private static final String ALL_COLUMNS = PMDUtils.buildColumnString(
		COLUMN_LOCAL_ID,
		COLUMN_ATTACHMENT_ID,
		COLUMN_CATEGORY_ID,
		COLUMN_NAME,
		COLUMN_COLOR,
		COLUMN_CAN_BE_REMOVED,
		COLUMN_ORDER
	);
	/**
	 * Leaves out the id, so SQLite assigns it through the INTEGER PRIMARY KEY; hence six
	 * placeholders in SQL_INSERT.
	 */
	private static final String INSERT_COLUMNS = PMDUtils.buildColumnString(
		COLUMN_ATTACHMENT_ID,
		COLUMN_CATEGORY_ID,
		COLUMN_NAME,
		COLUMN_COLOR,
		COLUMN_CAN_BE_REMOVED,
		COLUMN_ORDER
	);
	
	private static final String SQL_DROP =
		"DROP TABLE IF EXISTS "+ TABLE_NAME +";";
	private static final String SQL_CREATE =
		"CREATE TABLE " + TABLE_NAME + " (" +
		"id INTEGER PRIMARY KEY," +
		COLUMN_ATTACHMENT_ID + " INTEGER," +
		COLUMN_CATEGORY_ID + " INTEGER," +
		COLUMN_NAME + " TEXT," +
		COLUMN_COLOR + " TEXT," +
		COLUMN_CAN_BE_REMOVED + " INTEGER," +
		COLUMN_ORDER + " INTEGER" +
		");";

	private static final String SQL_CREATE_INDEX_ATTACHMENT_ID =
		"CREATE INDEX PatientAttachmentTagAttachmentId ON " + TABLE_NAME + "("+ COLUMN_ATTACHMENT_ID + ")";
	private static final String SQL_CREATE_INDEX_CATEGORY_ID =
		"CREATE INDEX PatientAttachmentTagCategoryId ON " + TABLE_NAME + "("+ COLUMN_CATEGORY_ID + ")";

	private static final String SQL_INSERT =
		"INSERT INTO "+ TABLE_NAME +" (" + INSERT_COLUMNS + ") " +
	  	"VALUES (?, ?, ?, ?, ?, ?);";
	/**
	 * Removes one tag by its local id, whereas deleteTagsByPatientAttachmentId removes all tags of
	 * an attachment.
	 */
	private static final String SQL_DELETE =
		"DELETE FROM "+ TABLE_NAME +" WHERE " + COLUMN_LOCAL_ID + " = ?";

	private static final String SQL_SELECT_BY_ATTACHMENT_ID =
		"SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ATTACHMENT_ID + " = ?";

	/**
	 * Returns an empty array when the attachment has no tags. The query has no ORDER BY, so the
	 * array order is whatever SQLite returns.
	 */
	public AttachmentTag[] getTagsByPatientAttachmentId(Context context, long attachmentId) {
		final List<AttachmentTag> result = new ArrayList<AttachmentTag>();
		
		QueryResultHandler handler = new QueryResultHandler<AttachmentTag>() {
			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					AttachmentTag tag = new AttachmentTag();
					tag.id = cursor.getLong(0);
					tag.attachmentId = cursor.getLong(1);
					tag.categoryId = cursor.getLong(2);
					tag.name = cursor.getString(3);
					tag.color = cursor.getString(4);
					// Only a stored 1 counts as removable; 0 and any other value, such as 2, give
					// false.
					tag.canBeRemoved = cursor.getInt(5) == 1 ? true : false;
					tag.order = cursor.getLong(6);
					result.add(tag);
				}
			}
		};
		
		String[] selectionArgs = new String[] { Long.toString(attachmentId) };
		DatabaseAdapter db = DatabaseAdapter.get(context);
		db.rawQuery(SQL_SELECT_BY_ATTACHMENT_ID, selectionArgs, handler);

		return result.toArray(new AttachmentTag[result.size()]);
	}
	
	/**
	 * Deletes every tag of the given attachment ID.
	 */
	public void deleteTagsByPatientAttachmentId(Context context, long attachmentId) {
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE attachment_id = ?";
		DatabaseAdapter db = DatabaseAdapter.get(context);
		db.execSQL(sql, new String[] { Long.toString(attachmentId) });
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is dropped first, because the creation statements have no IF NOT EXISTS.
		dropTablesIfExists(db);
	
		upgradeToPatientAttachments(db);
	}

	@Override
	public BulkInserter<AttachmentTag> getBulkInserter(Context context) {
		BulkInserter<AttachmentTag> inserter = new BulkInserter<AttachmentTag>(
			this,
			DatabaseAdapter.get(context),
			SQL_INSERT,
			SQL_DELETE
		);
		
		return inserter;
	}
	
	@Override
	public void refreshCache(Context context) {
		throw new NotImplementedException();
	}

	@Override
	public List<AttachmentTag> getList(Context context) {
		throw new NotImplementedException();
	}

	@Override
	public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long recordId, BulkInserter inserter) {
    	throw new NotImplementedException();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
    private void dropTablesIfExists(SQLiteDatabase db) {
    	db.execSQL(SQL_DROP);
    }

	/**
	 * Creates the table and both indexes. This must run only when the table is absent, since plain
	 * CREATE TABLE raises an SQLite error if it exists.
	 */
	public final void upgradeToPatientAttachments(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);
		db.execSQL(SQL_CREATE_INDEX_ATTACHMENT_ID);
		db.execSQL(SQL_CREATE_INDEX_CATEGORY_ID);
	}

}
