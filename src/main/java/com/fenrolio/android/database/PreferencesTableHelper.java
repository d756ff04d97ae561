/*
 * Stores the app preferences as one SQLite row and keeps the latest loaded copy in an observable
 * that doubles as the cache. Callers read through getPreferences, which queries only when no value
 * is held, while refreshCache always re-queries. Both take one class-wide lock, so loads never
 * interleave. A reload publishes to observers only when the value differs from the held one, and
 * onCreate publishes null before rebuilding the table.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.Preferences;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public final class PreferencesTableHelper implements TableHelper<Preferences> {
	private static final String TABLE_NAME = "preferences";

	private static final String COLUMN_AUTO_SYNC_FREQ_SECS = "auto_sync_freq_secs";
	private static final String COLUMN_IS_MRN_MANDATORY = "is_mrn_mandatory";
	private static final String COLUMN_IS_SSN_HIDDEN = "is_ssn_hidden";
	private static final String COLUMN_IS_MRN_HIDDEN = "is_mrn_hidden";
	private static final String COLUMN_IS_DOB_OPTIONAL = "is_dob_optional";
	private static final String COLUMN_IS_CPT_CLEAR = "is_cpt_clear";
	private static final String COLUMN_DISABLE_PROVIDER_FILTER = "disable_provider_filter";
	private static final String COLUMN_CENSUS_SORT = "census_sort";
	private static final String COLUMN_PATIENTS_VISITED_EVERY_X_DAYS = "patients_visited_every_x_days";
	private static final String COLUMN_SHOW_OLD_APPTS_FOR_X_DAYS = "show_old_appts_for_x_days";
	private static final String COLUMN_ALLOW_REVIEW_AND_APPROVE = "allow_review_and_approve";
	private static final String COLUMN_ALLOW_MESSAGE_COMPOSE = "allow_message_compose";

	/**
	 * Every column is NOT NULL, so each row written must bind all twelve values that follow the
	 * id.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + "(" + "id INTEGER PRIMARY KEY, "
			+ COLUMN_AUTO_SYNC_FREQ_SECS + " INTEGER NOT NULL," + COLUMN_IS_MRN_MANDATORY + " INTEGER NOT NULL,"
			+ COLUMN_IS_SSN_HIDDEN + " INTEGER NOT NULL," + COLUMN_IS_MRN_HIDDEN + " INTEGER NOT NULL,"
			+ COLUMN_IS_DOB_OPTIONAL + " INTEGER NOT NULL," + COLUMN_IS_CPT_CLEAR + " INTEGER NOT NULL,"
			+ COLUMN_DISABLE_PROVIDER_FILTER + " INTEGER NOT NULL," + COLUMN_CENSUS_SORT + " INTEGER NOT NULL,"
			+ COLUMN_PATIENTS_VISITED_EVERY_X_DAYS + " INTEGER NOT NULL," + COLUMN_SHOW_OLD_APPTS_FOR_X_DAYS
			+ " INTEGER NOT NULL," + COLUMN_ALLOW_REVIEW_AND_APPROVE + " INTEGER NOT NULL,"
			+ COLUMN_ALLOW_MESSAGE_COMPOSE + " INTEGER NOT NULL);";
	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	/**
	 * SQL_SELECT and SQL_INSERT share this one list, so insert placeholders and cursor columns
	 * follow the same order; a new column belongs here and in SQL_CREATE.
	 */
	private static final String ALL_COLUMNS = StringUtils.join(new String[]{"id", COLUMN_AUTO_SYNC_FREQ_SECS,
			COLUMN_IS_MRN_MANDATORY, COLUMN_IS_SSN_HIDDEN, COLUMN_IS_MRN_HIDDEN, COLUMN_IS_DOB_OPTIONAL,
			COLUMN_IS_CPT_CLEAR, COLUMN_DISABLE_PROVIDER_FILTER, COLUMN_CENSUS_SORT,
			COLUMN_PATIENTS_VISITED_EVERY_X_DAYS, COLUMN_SHOW_OLD_APPTS_FOR_X_DAYS,
			COLUMN_ALLOW_REVIEW_AND_APPROVE, COLUMN_ALLOW_MESSAGE_COMPOSE}, ", ");
	/**
	 * The id is fixed at 0, so INSERT OR REPLACE overwrites the same primary-key row each time and
	 * the table holds at most one row written this way; the twelve placeholders bind in
	 * ALL_COLUMNS order after the id.
	 */
	private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " ("
			+ ALL_COLUMNS + ") " + " VALUES (0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String SQL_SELECT = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME;

	/**
	 * SQLite needs a non-null default to add a NOT NULL column to a table that may already hold
	 * rows, so existing rows get 0.
	 */
	private static final String SQL_ALTER_PREFERENCE_ADD_COMPOSE_COLUMN = "ALTER TABLE " + TABLE_NAME
			+ " ADD allow_message_compose INTEGER NOT NULL DEFAULT 0;";

	private InitializedObservable<Preferences> preferencesObservable = new InitializedObservable<Preferences>();

	public InitializedObservable<Preferences> observePreferences() {
		return preferencesObservable;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Publishing null, the value getPreferences treats as not loaded, makes the next read
		// query the rebuilt table rather than return the old value.
		preferencesObservable.onNext(null);
		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);
	}

	public final void UpgradeFromVersion2010(SQLiteDatabase db) {
		db.execSQL(SQL_ALTER_PREFERENCE_ADD_COMPOSE_COLUMN);
	}

	@Override
	public final BulkInserter<Preferences> getBulkInserter(Context ctx) {

		DatabaseAdapter db = DatabaseAdapter.get(ctx);
		return new BulkInserter<Preferences>(this, db, SQL_INSERT);
	}

	private final void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	public final Preferences getPreferences(Context context) {
		synchronized (preferencesCacheLock) {
			// Checking and loading under the same lock keeps two threads from both querying when
			// nothing is held.
			if (preferencesObservable.getLast() == null) {
				forceRefreshCachedPreferences(context);
			}
			return preferencesObservable.getLast();
		}
	}

	@Override
	public final void refreshCache(Context context) {
		synchronized (preferencesCacheLock) {
			forceRefreshCachedPreferences(context);
		}
	}

	private final void forceRefreshCachedPreferences(Context context) {

		QueryResultHandler<Preferences> resultHandler = new QueryResultHandler<Preferences>() {

			@Override
			public final void handleResult(Cursor cursor) {
				// Only the first row is read; with the id fixed at 0 there is normally just one.
				if (cursor.moveToFirst()) {
					setResult(Preferences.createFromCursor(cursor));
				}
			}
		};

		DatabaseAdapter db = DatabaseAdapter.get(context);
		db.rawQuery(SQL_SELECT, null, resultHandler);
		Preferences preferences = resultHandler.getResult();

		// Objects.equals also handles null on either side, so a reload that finds the same value,
		// or no value again, emits nothing to observers.
		if (!Objects.equals(preferences, preferencesObservable.getLast())) {
			preferencesObservable.onNext(preferences);
		}
	}

	@Override
	public final List<Preferences> getList(Context ctx) {
		// Unimplemented. This should never be called.
		throw new NotImplementedException();
	}

	@Override
	public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter inserter) {
		// Unimplemented. This should never be called.
		throw new NotImplementedException();
	}

	@Override
	public final String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Static, so every instance of this helper shares the lock; it is set up with the class, so
	 * declaring it after the methods that use it is fine.
	 */
	private static final Object preferencesCacheLock = new Object();
}
