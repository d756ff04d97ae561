/*
 * Persists the census screen filter settings as a single SQLite row and reads them back as
 * DBCensusFilters. The insert always writes id 0, so each save replaces the previous settings
 * instead of adding a row. getCurrentFilters runs against the database handle it is given and
 * falls back to a fresh DBCensusFilters when the table is empty. No in-memory cache is kept.
 * UpgradeFromVersion3010 rewrites stored filter values by copying the table and swapping it in.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.DBCensusFilters;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public final class CensusFiltersTableHelper implements TableHelper<DBCensusFilters> {

    private static final String TABLE_NAME = "census_filters";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_LOCATION_FILTER = "location_filter";
    private static final String  COLUMN_PROVIDER_FILTER = "provider_filter";
    private static final String COLUMN_IS_ON_APPOINTMENTS_SCREEN = "is_on_appts";

    private static final String ALL_COLUMNS = COLUMN_ID + ", " + COLUMN_LOCATION_FILTER + ", " + COLUMN_PROVIDER_FILTER + ", " + COLUMN_IS_ON_APPOINTMENTS_SCREEN;

    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_LOCATION_FILTER + " TEXT,"
            + COLUMN_PROVIDER_FILTER + " TEXT,"
            + COLUMN_IS_ON_APPOINTMENTS_SCREEN + " TINYINT NOT NULL"
            + ");";

    /**
     * The id is fixed at 0 and, as the primary key, makes OR REPLACE overwrite the one existing
     * row. The three parameters are location filter, provider filter and the appointments-screen
     * flag.
     */
    private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " (" +
            COLUMN_ID + ", " +
            COLUMN_LOCATION_FILTER + ", " +
            COLUMN_PROVIDER_FILTER + ", " +
            COLUMN_IS_ON_APPOINTMENTS_SCREEN +
            ")  VALUES (0, ?, ?, ?)";

    /**
     * The id is left out, so the cursor columns are location filter, provider filter and the
     * appointments flag, in that order.
     */
    private static final String SQL_SELECT = "SELECT " + COLUMN_LOCATION_FILTER + ", " + COLUMN_PROVIDER_FILTER + ", " + COLUMN_IS_ON_APPOINTMENTS_SCREEN + " FROM " + TABLE_NAME;

    private static final String SQL_DROP =
            "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    @Override
    public final void onCreate(SQLiteDatabase db) {
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);

    }

    @Override
    public final BulkInserter<DBCensusFilters> getBulkInserter(Context context) {
        // Only an insert statement is passed; this table has no delete statement.
        BulkInserter<DBCensusFilters> bulkInserter = new BulkInserter<DBCensusFilters>(this,
                DatabaseAdapter.get(context),
                SQL_INSERT);
        return bulkInserter;
    }

    private void dropTablesIfExists(SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    /**
     * Runs the select on the given db rather than the adapter's default handle and uses the first
     * row. An empty table yields new DBCensusFilters() instead of null.
     */
    public final DBCensusFilters getCurrentFilters(Context context, SQLiteDatabase db) {
        final QueryResultHandler<DBCensusFilters> resultHandler = new QueryResultHandler<DBCensusFilters>() {
            @Override
            public void handleResult(Cursor cursor) {
                if (cursor.moveToFirst()) {
                    setResult(DBCensusFilters.createFromCursor(cursor));
                }
            }
        };

        DatabaseAdapter.get(context).rawQuery(SQL_SELECT, null, resultHandler, db);
        DBCensusFilters result = resultHandler.getResult();
        if (result != null)
            return result;
        else
            return new DBCensusFilters();
    }

    @Override
    public final void refreshCache(Context context) {
        // There is nothing to refresh, because this helper holds no cached state.
        return;
    }

    @Override
    public final List<DBCensusFilters> getList(Context context) {
        throw new NotImplementedException();
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long localId, BulkInserter notesBulkInserter) {
        throw new NotImplementedException();
    }

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Copies all rows into a temporary table with the same schema and turns '0' into an empty
     * string in both filter columns, then swaps the table names. The old table is renamed out of
     * the way before the copy takes its name, and it is dropped only after the swap. For example,
     * a row with location_filter '0' and provider_filter '12' ends with '' and '12'.
     */
    public void UpgradeFromVersion3010(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE census_filters_temp_upgrade (id INTEGER PRIMARY KEY, location_filter TEXT,provider_filter TEXT,is_on_appts TINYINT NOT NULL);");
        database.execSQL("INSERT OR REPLACE INTO census_filters_temp_upgrade (id, location_filter, provider_filter, is_on_appts) SELECT id, location_filter, provider_filter, is_on_appts FROM census_filters;");
        database.execSQL("UPDATE census_filters_temp_upgrade SET location_filter = '' WHERE location_filter = '0';");
        database.execSQL("UPDATE census_filters_temp_upgrade SET provider_filter = '' WHERE provider_filter = '0';");
        database.execSQL("ALTER TABLE census_filters RENAME TO census_filters_temp_upgrade_2;");
        database.execSQL("ALTER TABLE census_filters_temp_upgrade RENAME TO census_filters;");
        database.execSQL("DROP TABLE census_filters_temp_upgrade_2;");
    }
}
