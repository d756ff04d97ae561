/*
 * Creates and maintains the SQLite table of diagnosis codes and serves them from an in-memory
 * cache. onCreate drops and recreates the table and its name index and clears the cache;
 * getBulkInserter supplies an inserter built on the insert-or-replace and delete-by-id statements.
 * Reads go through getCodes and getListSorted, which load the cache on first use through
 * refreshCache under one static lock. refreshCache queries all rows in name order and fills a map
 * of every code by id and a list of the non-deleted ones. The upgrade methods add columns to
 * tables made before those columns existed.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.DiagnosisCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DiagnosisCodeTableHelper
        implements TableHelper<DiagnosisCode>
{
    private static final String TABLE_NAME = "diagnoses";

    private static final String COLUMN_NAME = "name";

    private static final String COLUMN_IS_DELETED = "is_deleted";

    private static final String COLUMN_SUGGESTED_CODES = "suggested_codes";

    private static final String COLUMN_LONG_NAME = "long_name";


    /**
     * Replaces any row with the same id, so syncing an existing code overwrites it rather than
     * failing on the primary key.
     */
    private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " (id, name, is_deleted, suggested_codes, long_name) VALUES (?, ?, ?, ?, ?);";

    private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE id = ?";

    /**
     * The nocase collations make comparisons and sorting on these text columns ignore ASCII letter
     * case.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + "id INTEGER PRIMARY KEY,"
            + COLUMN_NAME + " TEXT collate nocase, " 
            + COLUMN_IS_DELETED + " INTEGER, "
            + COLUMN_SUGGESTED_CODES + " TEXT collate nocase, "
            + COLUMN_LONG_NAME + " TEXT collate nocase);";

    /**
     * Indexes name with the same nocase collation that the select's ORDER BY uses.
     */
    private static final String SQL_CREATE_INDEX = "CREATE INDEX Name_IDX ON " + TABLE_NAME + "(" + COLUMN_NAME + " collate nocase);";
    
    private static final String SQL_SELECT_CODES = "SELECT id, " + COLUMN_NAME + ", " + COLUMN_IS_DELETED + ", " + COLUMN_SUGGESTED_CODES + ", " + COLUMN_LONG_NAME + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_NAME;

    
    private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public static final String MISSING_NAME = "(not available)";


    /**
     * Static, so one lock guards the cache of every instance; all loads and refreshes run under
     * it.
     */
    private static final Object recacheCodesLock = new Object();

    /**
     * Null until the first load; holds every code by id, deleted ones included.
     */
    private Map<Long, DiagnosisCode> codes = null;

    /**
     * Non-deleted codes only, in the name order of the select.
     */
    private List<DiagnosisCode> codesSorted = null;


    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // Clearing the cache makes the next read reload from the newly created, empty table.
        this.codes = null;
        this.codesSorted = null;
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);
        db.execSQL(SQL_CREATE_INDEX);
	}

    @Override
    public final BulkInserter<DiagnosisCode> getBulkInserter(Context context)
    {
        return new BulkInserter<DiagnosisCode>(this,
                DatabaseAdapter.get(context),
                SQL_INSERT,
                SQL_DELETE);
    }

    private final void dropTablesIfExists(SQLiteDatabase db)
    {
        db.execSQL(SQL_DROP);
    }

    /**
     * Returns the name of the diagnosis code for the passed id. For id 1 (the
     * "None selected" code) the passed {@code missingDiagnosis} value is
     * returned; if the code is unknown or has a blank name,
     * {@link #MISSING_NAME} is returned.
     */
    public final String getCodeName(long id, String missingDiagnosis, Context context)
    {
        String codeName;

        // Id 1 returns the caller's text without reading the cache. Any other id with no code or a
        // blank name, such as id 42 named "  ", yields MISSING_NAME.
        if (id == 1L)
        {
            codeName = missingDiagnosis;
        }
        else
        {
            DiagnosisCode code = getCode(id, context);

            if ( (code == null) || (StringUtils.isBlank(code.getName())) )
            {
                codeName = MISSING_NAME;
            }
            else
            {
                codeName = code.getName();
            }
        }

        return (codeName);
    }

    public final DiagnosisCode getCode(long id, Context context)
    {
        // Loads the cache on first use; an unknown id gives null.
        return (getCodes(context).get(id));
    }

    public final boolean isCacheAlreadyLoaded()
    {
        return ( (this.codes != null) && (this.codesSorted != null) );
    }

    private final Map<Long, DiagnosisCode> getCodes(Context context)
    {
        synchronized (recacheCodesLock)
        {
            if (this.isCacheAlreadyLoaded() == false)
            {
                refreshCache(context);
            }

            return (this.codes);
        }
    }

    private final List<DiagnosisCode> getListSorted(Context context)
    {
        synchronized (recacheCodesLock)
        {
            if (this.isCacheAlreadyLoaded() == false)
            {
                refreshCache(context);
            }

            return (this.codesSorted);
        }
    }

    @Override
    public final void refreshCache(Context context)
    {
        synchronized (recacheCodesLock)
        {
            // Results go into new collections that replace the fields only after the query, so a
            // map or list handed out earlier is never changed by a refresh.
            final Map<Long, DiagnosisCode> newCodesMap = new HashMap<Long, DiagnosisCode>(200);
            final List<DiagnosisCode> newSortedCodesList = new ArrayList<DiagnosisCode>(200);

            String query = SQL_SELECT_CODES;

            QueryResultHandler<DiagnosisCode> handler = new QueryResultHandler<DiagnosisCode>()
            {
                @Override
                public final void handleResult(Cursor c)
                {
                    while (c.moveToNext())
                    {
                        DiagnosisCode code = DiagnosisCode.createFromCursor(c);
                        newCodesMap.put(code.getId(), code);
                        // Deleted codes stay findable by id, so their names still resolve, but are
                        // left out of the list getList returns.
                        if (!code.isDeleted())
                        {
                            newSortedCodesList.add(code);
                        }
                    }
                }
            };

            DatabaseAdapter adapter = DatabaseAdapter.get(context);
            adapter.rawQuery(query, null, handler);

            this.codes = newCodesMap;
            this.codesSorted = newSortedCodesList;
        }
    }

    @Override
    public final List<DiagnosisCode> getList(Context context)
    {
        return (getListSorted(context));
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter inserter)
    {
        // SQL_DELETE matches by id alone, so a code built from just its id is enough.
        inserter.deleteRecord(new DiagnosisCode(id));
    }

    @Override
    public final String getTableName()
    {
        return ( TABLE_NAME );
    }

    public void UpgradeFromVersion2010(SQLiteDatabase db) {
        // DEFAULT 0 marks existing rows as not deleted. This ALTER, like the two below, fails if
        // the column already exists, so each upgrade must run only once.
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_IS_DELETED + " INTEGER NOT NULL DEFAULT 0;");
    }

    public void upgradeToSupportSuggestedCodes(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_SUGGESTED_CODES + " TEXT collate nocase;");
    }

    public void upgradeToLongDiagnosisSearch(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_LONG_NAME + " TEXT collate nocase;");
    }
}
