/*
 * Keeps sync bookkeeping in a one-row SQLite table and the initial-sync flag in two places: a
 * marker file in the app's private files directory and a key in the default shared preferences.
 * onCreate drops the table, recreates it and seeds row 1 with zero times and a success flag of 1.
 * The update statements have no WHERE clause, so they rely on that single seeded row. Every read
 * goes through getResultFromCursor, which returns the first column of exactly one row, or 0 for an
 * empty or multi-row result.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.SyncStatus;
import com.fenrolio.android.sync.SyncException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * This table contains meta-data information about the data sync process with the server.
 * It allows the app to keep track of things like: whether the first sync was completed or not.
 */
public final class SyncStatusTableHelper implements TableHelper<SyncStatus> {

    /**
     * Resolved with getFileStreamPath in the app's private files directory; setting, clearing and
     * checking the flag must all use this same name.
     */
    public static final String SYNC_SUCCESS_FILE_NAME = "pMDInitSyncSuccess";
    /**
     * isInitialSyncCompleted tests only whether this key exists, not its stored value, so clearing
     * the flag has to remove the key rather than write false.
     */
    public static final String SYNC_SUCCESS_PREFERENCE_NAME = "isInitialSyncCompleted";

    private static final String TABLE_NAME = "sync_status";
    /**
     * Times hold milliseconds from System.currentTimeMillis; was_last_sync_successful holds 1 or
     * 0.
     */
    private static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "id INTEGER PRIMARY KEY, " +
                "incremental_sync_start_time INT8, " +
                "incremental_sync_end_time INT8, " +
                "last_successful_sync_end_time INT8, " +
                "was_last_sync_successful SMALLINT " +
                ");";

    private static final String SQL_DROP =
            "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * INSERT OR REPLACE on id 1 overwrites any existing row 1. The seeded values make a fresh
     * database report start and end times of 0 and a last sync that succeeded.
     */
    private static final String SQL_INITIALIZE =
            " INSERT OR REPLACE INTO " + TABLE_NAME + " ( " +
                    "id, incremental_sync_start_time, incremental_sync_end_time, last_successful_sync_end_time, was_last_sync_successful " +
                    ") " +
                    " VALUES (1, 0, 0, 0, 1);";

    /**
     * There is no WHERE clause, so every row is updated; this assumes only the seeded row exists.
     */
    private static final String SQL_INSERT_INCREMENTAL_SYNC_START =
            " UPDATE " + TABLE_NAME + " SET incremental_sync_start_time = ?";

    /**
     * Both placeholders get the same timestamp, so after a success the end time and the last
     * successful end time are equal.
     */
    private static final String SQL_INSERT_SUCCESSFUL_INCREMENTAL_SYNC_END =
            " UPDATE " + TABLE_NAME + " SET incremental_sync_end_time = ?, last_successful_sync_end_time = ?, was_last_sync_successful = 1";

    /**
     * Leaves last_successful_sync_end_time alone, so it still holds the end time of the previous
     * successful sync.
     */
    private static final String SQL_INSERT_FAILED_INCREMENTAL_SYNC_END =
            " UPDATE " + TABLE_NAME + " SET incremental_sync_end_time = ?, was_last_sync_successful = 0";

    private static final String SQL_SELECT_INCREMENTAL_SYNC_START =
            " SELECT incremental_sync_start_time FROM " + TABLE_NAME;

    private static final String SQL_SELECT_WAS_LAST_SYNC_SUCCESSFUL =
            " SELECT was_last_sync_successful FROM " + TABLE_NAME;

    private static final String SQL_SELECT_LAST_SUCCESSFUL_SYNC_END_TIME =
            " SELECT last_successful_sync_end_time FROM " + TABLE_NAME;

    private static final String COLUMN_INCREMENTAL_SYNC_END_TIME = "incremental_sync_end_time";
    private static final String COLUMN_INCREMENTAL_SYNC_START_TIME = "incremental_sync_start_time";
    private static final String COLUMN_LAST_SUCCESSFUL_SYNC_END_TIME = "last_successful_sync_end_time";
    private static final String COLUMN_WAS_LAST_INCREMENTAL_SYNC_SUCCESSFUL = "was_last_sync_successful";
    private static final String COLUMN_SYNC_VERSION = "syncVersion";

    public SyncStatusTableHelper() {
    }

    /**
     * When we create our database we will call this method to create the table we need.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first gives a fresh table even when one already exists, because CREATE ... IF
        // NOT EXISTS alone would keep the old rows and columns.
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);
        db.execSQL(SQL_INITIALIZE);
    }

    private void dropTablesIfExists(final SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    /**
     * Marks the initial sync as complete, using both a marker file and a shared preference.
     */
    public void setInitialSyncComplete(final Context context) throws IOException {
        // The file is created only when missing. If createNewFile throws IOException, the method
        // exits before the preference is written, which leaves the two markers disagreeing.
        final File checkFile = context.getFileStreamPath(SYNC_SUCCESS_FILE_NAME);
        if (!checkFile.exists()) {
            checkFile.createNewFile();
        }

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(SYNC_SUCCESS_PREFERENCE_NAME, true);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    /**
     * Removes both the marker file and the shared preference indicating the initial sync is complete.
     */
    public void setInitialSyncNotComplete(final Context context) {
        final File checkFile = context.getFileStreamPath(SYNC_SUCCESS_FILE_NAME);
        // delete just returns false when the file is absent, so clearing a flag that was never set
        // raises no error.
        checkFile.delete();
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(SYNC_SUCCESS_PREFERENCE_NAME);
        editor.commit();
    }

    /**
     * Set a field in the table that records the start time of the incremental sync.
     */
    public void setIncrementalSyncStartTime(final Context context) {
        // The timestamp is bound as a decimal string; the INT8 column has integer affinity, so
        // SQLite stores it as an integer.
        final String timeStamp = String.valueOf(System.currentTimeMillis());
        final String[] bindArgs = new String[] { timeStamp };
        DatabaseAdapter.get(context).execSQL(SQL_INSERT_INCREMENTAL_SYNC_START, bindArgs);
    }

    /**
     * Set a field in the table that records the end time of the incremental sync process.
     */
    public void setIncrementalSyncEndTime(final boolean finishedSuccessfully, final Context context) {
        final String timeStamp = String.valueOf(System.currentTimeMillis());

        if (finishedSuccessfully) {
            final String[] args = new String[]{timeStamp, timeStamp};
            DatabaseAdapter.get(context).execSQL(SQL_INSERT_SUCCESSFUL_INCREMENTAL_SYNC_END, args);
        }
        else {
            final String[] args = new String[]{timeStamp};
            DatabaseAdapter.get(context).execSQL(SQL_INSERT_FAILED_INCREMENTAL_SYNC_END, args);
        }
    }

    /**
     * Returns 0 for a freshly seeded table, for an empty table, or when more than one row exists.
     */
    public long getLastSuccessfulSyncEndTime(final Context context) {
        final QueryResultHandler<Long> handler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(final Cursor cursor) {
                // The field name is used only in the log message; the value comes from cursor
                // column 0.
                setResult(getResultFromCursor(cursor, "lastSuccessfulSyncEndTime"));
            }
        };
        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_LAST_SUCCESSFUL_SYNC_END_TIME, null, handler);
        // rawQuery runs the handler before returning, so the result is already set when it is read
        // here.
        return handler.getResult();
    }

    /**
     * Get the last time when the incremental sync was initiated. By default it will be 0.
     */
    public long getMostRecentSyncStartTime(final Context context) {
        final QueryResultHandler<Long> handler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(final Cursor cursor) {
                setResult(getResultFromCursor(cursor, "mostRecentSyncStartTime"));
            }
        };
        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_INCREMENTAL_SYNC_START, null, handler);
        return handler.getResult();
    }

    /**
     * Returns true if we have synced all the basic data once.
     */
    public boolean isInitialSyncCompleted(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both checks test presence only.
        final boolean isInitialSyncCompletedFile = context.getFileStreamPath(SYNC_SUCCESS_FILE_NAME).exists();
        final boolean isInitialSyncCompletedPreference = preferences.contains(SYNC_SUCCESS_PREFERENCE_NAME);

        // A mismatch is logged as an error but not thrown; the method still returns an answer.
        if (isInitialSyncCompletedFile != isInitialSyncCompletedPreference) {
            final String errorText = "file does not agree with shared preference for initial sync completed, " +
                    "file=" + context.getFileStreamPath(SYNC_SUCCESS_FILE_NAME).exists() + " " +
                    "preference=" + preferences.contains(SYNC_SUCCESS_PREFERENCE_NAME);
            PMDUtils.logError(new SyncException(errorText), errorText);
        }

        // The file takes precedence, so the result is file OR preference. For example, file absent
        // and key present returns true.
        if (isInitialSyncCompletedFile) {
            return true;
        }

        return isInitialSyncCompletedPreference;
    }

    /**
     * Checks to see if the last incremental sync was successful.
     */
    public boolean wasLastIncrementalSyncSuccessful(final Context context) {
        final QueryResultHandler<Long> handler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(final Cursor cursor) {
                setResult(getResultFromCursor(cursor, "wasLastSyncSuccessful"));
            }
        };
        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_WAS_LAST_SYNC_SUCCESSFUL, null, handler);
        // The seeded value 1 gives true and a failed-sync update of 0 gives false; an empty or
        // multi-row table also yields 0, which gives false.
        return handler.getResult() > 0;
    }

    /**
     * moveToFirst fails on an empty cursor and isLast fails when there are extra rows. Both cases
     * log and fall through to 0, and the finally block closes the cursor on every path, including
     * exceptions.
     */
    private long getResultFromCursor(final Cursor cursor, final String fieldName) {
        try {
            if (cursor.moveToFirst()) {
                if (cursor.isLast()) {
                    // Column 0 works because each select statement names exactly one column.
                    return cursor.getLong(0);
                }
                else {
                    PMDUtils.logComment("Sync status database contained more than one row when looking up " + fieldName);
                }
            } else {
                PMDUtils.logComment("No records in table " + TABLE_NAME);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public List<SyncStatus> getList(final Context context) {
        throw new NotImplementedException();
    }

    @Override
    public BulkInserter<SyncStatus> getBulkInserter(final Context context) {
        throw new NotImplementedException("getBulkInserter is not implemented for SyncStatus.");
    }

    /**
     * There is no cache here; every getter queries the database.
     */
    @Override
    public void refreshCache(final Context context) {
    }

    @Override
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long syncVersion, BulkInserter inserter) {
        throw new NotImplementedException();
    }
}
