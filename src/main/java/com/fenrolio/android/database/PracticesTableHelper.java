package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.Practice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Table Helper class to handle the practices table.
 */
public class PracticesTableHelper implements TableHelper<Practice> {

	private static final String TABLE_NAME = "practices";

	/**
	 * An existing id is replaced rather than duplicated; values bind in the order of the column
	 * list.
	 */
	public static final String SQL_INSERT = "INSERT OR REPLACE INTO "
			+ TABLE_NAME
			+ " (id, name, time_zone, isDisabled, contactType, communityId, communityName, contactMeta) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
	public static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE id = ?";
	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	/**
	 * Practice.createFromCursor receives rows in this column order.
	 */
	public static final String SQL_SELECT_PRACTICES = "SELECT id, name, time_zone, isDisabled, "
			+ "contactType, communityId, communityName, contactMeta FROM " + TABLE_NAME;

	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_TIME_ZONE = "time_zone";
	private static final String COLUMN_IS_DISABLED = "isDisabled";
	private static final String COLUMN_CONTACT_TYPE = "contactType";
	private static final String COLUMN_COMMUNITY_ID = "communityId";
	private static final String COLUMN_COMMUNITY_NAME = "communityName";
	private static final String COLUMN_CONTACT_META = "contactMeta";
	/**
	 * Names compare case-insensitively, and the index uses the same collation so it serves those
	 * comparisons.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
			+ "id INTEGER PRIMARY KEY,"
			+ "name TEXT collate nocase,"
			+ "time_zone TEXT,"
			+ "isDisabled INTEGER,"
			+ "contactType INTEGER NOT NULL DEFAULT 0,"
			+ "communityId INTEGER NOT NULL DEFAULT 0,"
			+ "communityName TEXT DEFAULT NULL,"
			+ "contactMeta TEXT DEFAULT NULL)";
	private static final String SQL_CREATE_INDEX = "CREATE INDEX Practices_Name_IDX ON "
			+ TABLE_NAME + "(name collate nocase);";

	/**
	 * The four caches are always rebuilt together by refreshCache; any one being null reloads all
	 * of them.
	 */
	private Map<Long, Practice> practices = null;
	private Map<Long, Practice> practicesWithDisabled = null;
	// Field to cache the list of practices so we don't have to resort them every time they're
	// requested.
	private List<Practice> practicesSorted = null;
	private List<Practice> practicesWithDisabledSorted = null;
	/**
	 * The lock is static, so every instance of this helper serialises on it.
	 */
	private static final Object recachePracticesLock = new Object();

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Force the practices cache to recache itself.
		practices = null;
		practicesWithDisabled = null;
		practicesSorted = null;
		practicesWithDisabledSorted = null;

		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);
		db.execSQL(SQL_CREATE_INDEX);
	}

	@Override
	public final BulkInserter<Practice> getBulkInserter(Context ctx) {
		DatabaseAdapter db = DatabaseAdapter.get(ctx);
		return new BulkInserter<Practice>(this, db, SQL_INSERT, SQL_DELETE);
	}

	private final void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	/**
	 * Only enabled practices are found; a disabled or unknown id returns null.
	 */
	public final Practice getPractice(long id, Context ctx) {
		return getPractices(ctx).get(id);
	}

	public final Practice getPracticeWithDisabled(long id, Context ctx) {
		return getPracticesWithDisabled(ctx).get(id);
	}

	public final String getPracticeName(long id, Context ctx) {
		// Ids of zero or below give an empty name; an unknown id or blank name gives "(not
		// available)".
		if (id <= 0) {
			return "";
		}
		// Disabled practices are searched too, so they still show their name.
		Practice practice = getPracticesWithDisabled(ctx).get(id);
		return (practice == null || StringUtils.isBlank(practice.getName())) ? "(not available)" : practice.getName();
	}

	public final void cachePractices(Context context) {
		// Loads the practices cache if it has not been loaded yet.
		getPractices(context);
	}

	private final Map<Long, Practice> getPractices(Context ctx) {
		synchronized (recachePracticesLock) {
			if (practices == null) {
				// Refresh the cache
				refreshCache(ctx);
			}
			return practices;
		}
	}

	/**
	 * Returns all practices, including disabled ones, keyed by id.
	 * 
	 * @param ctx
	 * @return
	 */
	private final Map<Long, Practice> getPracticesWithDisabled(Context ctx) {
		synchronized (recachePracticesLock) {
			if (practicesWithDisabled == null) {
				// Refresh the cache
				refreshCache(ctx);
			}
			return practicesWithDisabled;
		}
	}

	private final List<Practice> getListSorted(Context ctx) {
		synchronized (recachePracticesLock) {
			if (practicesSorted == null) {
				// Refresh the cache
				refreshCache(ctx);
			}
			// Callers get the cached list itself, so changing it changes what later callers see.
			return practicesSorted;
		}
	}

	/**
	 * Returns all practices, including disabled ones, sorted.
	 * 
	 * @param ctx
	 * @return
	 */
	private final List<Practice> getListWithDisabledSorted(Context ctx) {
		synchronized (recachePracticesLock) {
			if (practicesWithDisabledSorted == null) {
				// Refresh the cache
				refreshCache(ctx);
			}
			return practicesWithDisabledSorted;
		}
	}

	/**
	 * Manually refreshes the Practices cache. Forces the load of each Practice currently contained
	 * in the database, even if that practice has been disabled. The usual way to ask for a list of
	 * Practices does not return these disabled practices.
	 * 
	 * Does not notify any potential observers of what has just happened.
	 * 
	 * @param ctx The Context to use to obtain the database.
	 */
	@Override
	public final void refreshCache(Context ctx) {
		synchronized (recachePracticesLock) {
			Map<Long, Practice> newMap = new HashMap<Long, Practice>(10);
			final Map<Long, Practice> newMapWithDisables = new HashMap<Long, Practice>(10);
			List<Practice> newList = new ArrayList<Practice>(10);
			final List<Practice> newListWithDisables = new ArrayList<Practice>(20);

			// Rows go into new collections that are published only after the query, so a list
			// handed out earlier is never changed by a refresh.
			QueryResultHandler<Practice> resultHandler = new QueryResultHandler<Practice>() {
				@Override
				final public void handleResult(Cursor c) {
					while (c.moveToNext()) {
						Practice p = Practice.createFromCursor(c);
						newListWithDisables.add(p);
						newMapWithDisables.put(p.getId(), p);
						if (!p.isDisabled()) {
							newMap.put(p.getId(), p);
							newList.add(p);
						}
					}
				}
			};
			DatabaseAdapter db = DatabaseAdapter.get(ctx);
			db.rawQuery(SQL_SELECT_PRACTICES, null, resultHandler);
			practices = newMap;
			practicesWithDisabled = newMapWithDisables;
			// Sorting uses Practice's natural order; the enabled list holds the same objects as
			// the full list.
			Collections.sort(newList);
			practicesSorted = newList;
			Collections.sort(newListWithDisables);
			practicesWithDisabledSorted = newListWithDisables;
		}
	}

	@Override
	public final List<Practice> getList(Context ctx) {
		return getListSorted(ctx);
	}

	/**
	 * Returns all practices, including disabled ones, sorted.
	 * 
	 * @param ctx
	 * @return
	 */
	public final List<Practice> getListWithDisabled(Context ctx) {
		return getListWithDisabledSorted(ctx);
	}

	@Override
	public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id,
			BulkInserter inserter) {
		// SQL_DELETE matches on id alone, so the other fields of this Practice are filler.
		Practice dummyPractice = new Practice(id, "", "", true, 0L, "", null);
		inserter.deleteRecord(dummyPractice);
	}

	@Override
	public final String getTableName() {
		return TABLE_NAME;
	}
}
