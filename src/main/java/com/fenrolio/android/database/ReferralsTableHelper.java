/*
 * Stores referral entries (id, name and a messageable flag) in SQLite and serves them from a cache
 * holding a map by id and a sorted list. refreshCache loads both in one pass under
 * recacheReferralsLock and then swaps them in. The list and map accessors trigger that load on
 * first use. getReferralName reads a single row straight from the table while the map is unloaded,
 * so a name lookup does not force a full load. onCreate clears the cache and rebuilds the table.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.Referral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class ReferralsTableHelper implements TableHelper<Referral> {
	private static final String TABLE_NAME = "referrals";

	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_IS_MESSAGEABLE = "isMessageable";

	/**
	 * id is an INTEGER PRIMARY KEY, which aliases ROWID, so an INSERT OR REPLACE with an existing
	 * id overwrites that row.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
			+ "id INTEGER PRIMARY KEY,"
			+ COLUMN_NAME + " TEXT collate nocase,"
			+ COLUMN_IS_MESSAGEABLE + " INTEGER"  
			+ ");";

	private static final String SQL_CREATE_INDEX = 
		"CREATE INDEX Referrals_Name_IDX ON " + TABLE_NAME + "(" + COLUMN_NAME + " collate nocase);";

	private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME
			+ " (id, " + COLUMN_NAME + ", " + COLUMN_IS_MESSAGEABLE + ") VALUES (?, ?, ?);";

	private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME
			+ " WHERE id = ?";

	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME
			+ ";";

	/**
	 * Map of id -> referral
	 */
	private Map<Long, Referral> referrals = null;
	private List<Referral> referralsListSorted = null;
	
	private static final String SQL_SELECT_REFERRALS =
		"SELECT id, " + 
		COLUMN_NAME + ", " + 
		COLUMN_IS_MESSAGEABLE + 
		" FROM " + TABLE_NAME;
	
	private static final String SQL_SELECT_REFERRAL = SQL_SELECT_REFERRALS + 
	" WHERE id = ?";
	
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Nulling both fields makes the next list or map access reload them from the new table.
		referrals = null;
		referralsListSorted = null;
		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);
		db.execSQL(SQL_CREATE_INDEX);
	}

	@Override
	public final BulkInserter<Referral> getBulkInserter(Context context) {
		return new BulkInserter<Referral>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
	}

	private void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	public static final String MISSING_REFERRAL_NAME = "(not available)";
	
	/**
	 * Returns the stored name, or MISSING_REFERRAL_NAME when the referral is absent or its name is
	 * blank (null, empty or whitespace only). Example: an id whose name is three spaces yields
	 * "(not available)".
	 */
	public final String getReferralName(long referralId, Context context) {
		Referral r = null;
			// This null check runs outside recacheReferralsLock.
			if(referrals == null) {
				QueryResultHandler<Referral> handler = new QueryResultHandler<Referral>(){
					@Override
					public void handleResult(Cursor cursor) {
						// Only the first row is read, and the result is null when the id has no
						// row.
						setResult(cursor.moveToFirst() ? Referral.createFromCursor(cursor) : null);
					}
				};
				DatabaseAdapter.get(context).rawQuery(SQL_SELECT_REFERRAL, 
						new String[]{String.valueOf(referralId)}, handler);

				r = handler.getResult();
			}
			else {
				r = getReferrals(context).get(referralId);
			}

			if(r != null && !StringUtils.isBlank(r.getName())) {
				return r.getName();
			}

		return MISSING_REFERRAL_NAME;
	}

	private static final Object recacheReferralsLock = new Object();
	
	/**
	 * The first call loads the cache. The lock makes a concurrent caller wait for that load
	 * instead of starting its own.
	 */
	private final Map<Long, Referral> getReferrals(Context context) {
		synchronized(recacheReferralsLock) {
    		if(referrals == null) {
    			refreshCache(context);
    		}
		
		return referrals;
		}
	}
	
	private final List<Referral> getReferralsListSorted(Context context) {
		synchronized(recacheReferralsLock) {
    		if(referralsListSorted == null) {
    			refreshCache(context);
    		}
		
		return referralsListSorted;
		}
	}

	@Override
    public final void refreshCache(Context context) {
		// Fresh collections are filled and then assigned, replacing the old ones rather than
		// mutating them. A list handed out earlier therefore stays unchanged. The capacities of
		// 1000 are only sizing hints.
		synchronized(recacheReferralsLock) {
            final Map<Long, Referral> newReferralsMap = new HashMap<Long, Referral>(1000);
            final List<Referral> newSortedReferralsList = new ArrayList<Referral>(1000);
            QueryResultHandler<Referral> handler = new QueryResultHandler<Referral>() {
                    @Override
                    public void handleResult(Cursor cursor) {
                            while(cursor.moveToNext()) {
                                    Referral r = Referral.createFromCursor(cursor);
                                    // add it to the map that we'll use to serve our cached data
                                    newReferralsMap.put(r.getId(), r);
                                    // add it to the list that is sorted before it is served
                                    newSortedReferralsList.add(r);
                            }
                    }
            };
            DatabaseAdapter.get(context).rawQuery(SQL_SELECT_REFERRALS, null, handler);
            referrals = newReferralsMap;
            // don't forget to sort the list
            Collections.sort(newSortedReferralsList);
            referralsListSorted = newSortedReferralsList;
		}
	}

	@Override
	public final List<Referral> getList(Context context) {
		// Callers receive the cached list itself, not a copy.
		return getReferralsListSorted(context);
	}

	@Override
	public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(
			long localId, BulkInserter inserter) {
		// Cleanup is not supported for this table and always throws.
		throw new NotImplementedException();
	}

	@Override
	public final String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Migration step: NOT NULL requires a default for rows that already exist, so each of them
	 * gets isMessageable = 0.
	 */
	public void UpgradeFromVersion2010(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_IS_MESSAGEABLE + " INTEGER NOT NULL DEFAULT 0;");
    }
}
