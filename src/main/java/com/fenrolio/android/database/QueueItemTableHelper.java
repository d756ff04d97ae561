/*
 * Persists work-queue items in a SQLite table and fetches the oldest item among a chosen set of
 * types. Items are written and deleted through the BulkInserter this helper supplies, keyed by the
 * implicit ROWID. There is no in-memory cache, and refreshCache, getList and the cleanup hook each
 * throw NotImplementedException.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.QueueItem;
import com.fenrolio.android.data.QueueItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

public class QueueItemTableHelper implements TableHelper<QueueItem> {
	public static final String TABLE_NAME = "work_queue";

	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_JSON_CONTENT = "json_content";
	private static final String COLUMN_CONVERSATION_ID = "conversation_id";
	private static final String COLUMN_LOCAL_ID = "ROWID";

	/**
	 * The table declares no primary key, so ROWID is the row key. The timestamp column orders
	 * items for getOldestQueueItem.
	 */
	private static final String SQL_CREATE = "CREATE TABLE work_queue ("
			+ COLUMN_TIMESTAMP + " INTEGER,"
			+ COLUMN_TYPE + " INTEGER,"
			+ COLUMN_JSON_CONTENT + " TEXT collate nocase,"
			+ COLUMN_CONVERSATION_ID + " INTEGER" 
			+ ");";
	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME
			+ ";";

	private static final String INSERT_COLUMNS = COLUMN_TIMESTAMP
			+ ", " + COLUMN_TYPE
			+ ", " + COLUMN_JSON_CONTENT
			+ ", " + COLUMN_CONVERSATION_ID;

	private static final String ALL_COLUMNS = COLUMN_LOCAL_ID
			+ ", " + COLUMN_TIMESTAMP
			+ ", " + COLUMN_TYPE
			+ ", " + COLUMN_JSON_CONTENT
			+ ", " + COLUMN_CONVERSATION_ID;

	/**
	 * ROWID is not among the inserted columns and the table has no unique constraint, so the
	 * REPLACE branch has nothing to conflict on and every call adds a row.
	 */
	private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME
			+ " (" + INSERT_COLUMNS + ")"
			+ "  VALUES (?, ?, ?, ?);";

	private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME
			+ " WHERE " + COLUMN_LOCAL_ID + " = ?";

	/**
	 * The type list is substituted through addCollectionToQuery. Ascending timestamp with LIMIT 1
	 * picks the earliest item, and the order among equal timestamps is undefined.
	 */
	private static final String SQL_SELECT_OLDEST_ITEM =
		"SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME +
		" WHERE " + COLUMN_TYPE + " IN " + PMDUtils.LIST_PLACEHOLDER +
		" ORDER BY " + COLUMN_TIMESTAMP + " ASC" +
		" LIMIT 1";

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first means any queued items are discarded when the table is recreated.
		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);
	}

	/**
	 * Gets the oldest queue item of any of the given types. 
	 * @param c
	 * @param queueItemTypes the types of queue item to look for
	 * @return null if nothing is found
	 */
	public QueueItem getOldestQueueItem(Context c, Set<QueueItemType> queueItemTypes) {
		// Returns null when no row matches. Example: if type A has an item at timestamp 200 and
		// type B has one at 100, asking for {A, B} returns the B item.
		final List<QueueItem> queueItems = new ArrayList<QueueItem>();
		QueryResultHandler<QueueItem> handler = new QueryResultHandler<QueueItem>() {
			@Override
			public void handleResult(Cursor cursor) {
				while(cursor.moveToNext()) {
					queueItems.add(QueueItem.createFromCursor(cursor));
					// LIMIT 1 already allows only one row; this break makes the handler take at
					// most one either way.
					break; // unlike other results, we only want one
				}
			}
		};

		List<Long> queueItemValues = new ArrayList<Long>();
		// Each type is converted to its stored integer value for the IN list.
		for(QueueItemType type: queueItemTypes) {
			queueItemValues.add(Long.valueOf(type.getVal()));
		}

		String query = PMDUtils.addCollectionToQuery(SQL_SELECT_OLDEST_ITEM, queueItemValues);

		// The bind arguments are null because the type values come through addCollectionToQuery.
		DatabaseAdapter.get(c).rawQuery(query, null, handler);
		
		if(queueItems.isEmpty()) {
			return null;
		}
		else {
			return queueItems.get(0);
		}
	}

	@Override
	public BulkInserter<QueueItem> getBulkInserter(Context context) {
		return new BulkInserter<QueueItem>(this, DatabaseAdapter.get(context),
				SQL_INSERT, SQL_DELETE);
	}

	private void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	@Override
	public void refreshCache(Context c) {
		throw new NotImplementedException();
	}

	@Override
	public List<QueueItem> getList(Context context) {
		throw new NotImplementedException();
	}

	@Override
	public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(
			long localId, BulkInserter inserter) {
		throw new NotImplementedException();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
