package com.fenrolio.android.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Contract for one table: it creates the schema, supplies a bulk inserter for sync data, and keeps
 * any in-memory cache in step with the database.
 */
public interface TableHelper<T extends DatabaseInsertable> {
    public static final String COLUMN_ID = "id";

    public void onCreate(final SQLiteDatabase db);
    public BulkInserter<T> getBulkInserter(final Context context);
    public void refreshCache(final Context context);

    public String getTableName();
    /**
     * Counts rows directly in the readable database, without consulting any cache.
     */
    public default long getRowCount(Context c) {
        return DatabaseUtils.queryNumEntries(DatabaseAdapter.get(c).getReadableDatabase(), getTableName());
    }
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long syncVersion, BulkInserter<T> inserter);

    /**
     * Gets the list of entities for this TableHelper.
     */
    public List<T> getList(final Context context);

    /**
     * Refreshes this TableHelper's cache entries after SQL level changes have been made to the database.
     */
    public default void invalidateCache(final Context context) {
        // By default, invalidation reloads the cache. Helpers with an empty refreshCache do
        // nothing here.
        refreshCache(context);
    };
}
