/*
 * Stores pending local changes as rows holding a data blob and a sync version. It reads them all
 * back ordered by id and deletes single rows by id through a BulkInserter. Nothing is cached, so
 * refreshCache is empty.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.LocalChange;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * A SQL helper for local changes
 */
public final class LocalChangesHelper implements TableHelper<LocalChange> {
    private static final String TABLE_NAME = "local_changes";

    /**
     * id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it, as SQL_INSERT does.
     */
    private static final String SQL_CREATE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            "id INTEGER PRIMARY KEY," +
            "data BLOB," +
            "syncVersion INTEGER DEFAULT 0" +
            ");";

    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_SYNC_VERSION = "syncVersion";

    /**
     * Two placeholders, bound as data then syncVersion; id is left for SQLite to fill.
     */
    private static final String SQL_INSERT =
        "INSERT INTO " + TABLE_NAME +
            " (" + COLUMN_DATA + "," + COLUMN_SYNC_VERSION + ") VALUES (?, ?);";

    /**
     * Deletes at most one row, since id is the primary key.
     */
    private static final String SQL_DELETE =
        "DELETE FROM " + TABLE_NAME + " WHERE id = ?";

    private static final String SQL_DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    private static final String SQL_SELECT_CHANGES_SORTED =
        "SELECT " +
            "id, " +
            COLUMN_DATA + ", " +
            COLUMN_SYNC_VERSION +
            " FROM " + TABLE_NAME + " ORDER BY id";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first means onCreate always starts from an empty table.
        dropTablesIfExists(db);

        db.execSQL(SQL_CREATE);
    }

    @Override
    public BulkInserter<LocalChange> getBulkInserter(Context context) {
        return new BulkInserter<>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
    }

    private void dropTablesIfExists(SQLiteDatabase db) {
        // only tables created should be dropped here
        db.execSQL(SQL_DROP);
    }

    /**
     * Deletes a row in the local changes table that has {@code id}
     *
     * @param id      identifier of local change to be deleted
     * @param context context
     */
    public void deleteLocalChange(long id, Context context) {
        // A new BulkInserter is built on each call; the LocalChange carries only the id needed for
        // SQL_DELETE.
        getBulkInserter(context).deleteSingleRecord(new LocalChange(id));
    }

    /**
     * Gets all records from the local changes table sorted by id
     *
     * @param context context
     * @return a list of LocalChanges sorted by id
     */
    public List<LocalChange> getAllPendingChangesSorted(Context context) {
        // Filled by the handler below; an empty table yields an empty list.
        final List<LocalChange> allChanges = new ArrayList<>();

        QueryResultHandler queryResultHandler = new QueryResultHandler<LocalChange>() {
            @Override
            public void handleResult(Cursor cursor) {
                // moveToFirst returns false on an empty cursor, so the do-while never reads a
                // missing row.
                if (cursor.moveToFirst()) {
                    do {
                        LocalChange localChange = LocalChange.createFromCursor(cursor);
                        allChanges.add(localChange);
                    } while (cursor.moveToNext());
                }
            }
        };
        // Rows come back in ascending id order because of the query's ORDER BY.
        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_CHANGES_SORTED, null, queryResultHandler);

        return allChanges;
    }

    @Override
    public List<LocalChange> getList(Context context) {
        throw new NotImplementedException();
    }

    @Override
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter bulkInserter) {
        throw new NotImplementedException();
    }

    @Override
    public void refreshCache(Context context) {

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public void upgradeToSyncVersion(SQLiteDatabase db) {
        // Rows that existed before this upgrade get syncVersion 0.
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_SYNC_VERSION + " INTEGER DEFAULT 0;");
    }
}
