/*
 * Keeps the charge code table in SQLite and an in-memory cache of it. refreshCache reads every row
 * in name order and swaps in a map by id, a sorted list without deleted codes, lists of discharge
 * and consult ids, and a badge flag, all under one static lock, then publishes the list to
 * observers. The getters load the cache on first use. onCreate drops and rebuilds the table and
 * clears the cache, so the next read reloads it. The upgrade methods add columns to older tables.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.ChargeCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ChargeCodeTableHelper implements TableHelper<ChargeCode> {

    private static final String TABLE_NAME = "charges";

    private static final String COLUMN_IS_DISCHARGE = "is_discharge";

    private static final String COLUMN_IS_CONSULT = "is_consult";

    private static final String COLUMN_IS_DO_NOT_MARK_PATIENT_AS_SEEN = "do_not_mark_as_seen";

    private static final String COLUMN_BADGE = "badge";

    private static final String COLUMN_IS_DELETED = "is_deleted";

    private static final String COLUMN_NAME = "name";

    private static final String COLUMN_LONG_NAME = "long_name";

    /**
     * Shared by both select queries, so single and bulk reads return the same eight columns in the
     * same order.
     */
    private static final String ALL_COLUMNS = "id, " + COLUMN_NAME + ", " +
            COLUMN_IS_DISCHARGE + ", " +
            COLUMN_IS_CONSULT + ", " +
            COLUMN_IS_DO_NOT_MARK_PATIENT_AS_SEEN + ", " +
            COLUMN_BADGE + ", " +
            COLUMN_IS_DELETED + "," +
            COLUMN_LONG_NAME;

    private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * The name and long_name columns use nocase collation, so comparisons and ORDER BY on them
     * ignore ASCII letter case.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            "id INTEGER PRIMARY KEY," +
            COLUMN_NAME + " TEXT collate nocase," +
            COLUMN_IS_DISCHARGE + " INTEGER," +
            COLUMN_IS_CONSULT + " INTEGER," +
            COLUMN_IS_DO_NOT_MARK_PATIENT_AS_SEEN + " INTEGER," +
            COLUMN_BADGE + " TEXT," +
            COLUMN_IS_DELETED + " INTEGER," +
            COLUMN_LONG_NAME + " TEXT collate nocase" +
            ");";

    /**
     * The index uses the same nocase collation as the column, so lookups by name and the name
     * ordering in SQL_SELECT_CODES can use it.
     */
    private static final String SQL_CREATE_INDEX = "CREATE INDEX Charges_Name_IDX" + " ON " + TABLE_NAME + "(" + COLUMN_NAME + " collate nocase);";

    private static final String SQL_SELECT_CODES = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_NAME;

    private static final String SQL_SELECT_CODE = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE id = ?";

    /**
     * INSERT OR REPLACE replaces a row whose id already exists, so sending a code again updates it
     * instead of failing on the primary key.
     */
    private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME +
            " (id, " + COLUMN_NAME + ", " +
            COLUMN_IS_DISCHARGE + ", " +
            COLUMN_IS_CONSULT + ", " +
            COLUMN_IS_DO_NOT_MARK_PATIENT_AS_SEEN + ", " +
            COLUMN_BADGE + ", " +
            COLUMN_IS_DELETED + "," +
            COLUMN_LONG_NAME + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?);";

    private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE id = ?";

    /**
     * Static, so every instance of this helper shares it; it guards loading and swapping the
     * cached collections.
     */
    private static final Object recacheCodesLock = new Object();
    private boolean hasAnyBadges;
    /**
     * Null until the first refresh and again after onCreate; keyed by id and includes deleted
     * codes.
     */
    private Map<Long, ChargeCode> codes = null;
    /**
     * Codes in name order with deleted ones left out; getList returns this list and observers
     * receive it.
     */
    private List<ChargeCode> codesSorted = null;
    private List<Long> dischargeCodes = null;
    private List<Long> consultCodes = null;
    /**
     * Receives the sorted list after each refresh and null when the table is recreated.
     */
    private final InitializedObservable<List<ChargeCode>> codesSortedObservable = new InitializedObservable<List<ChargeCode>>();

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        codes = null;
        codesSorted = null;
        dischargeCodes = null;
        consultCodes = null;
        hasAnyBadges = false;
        codesSortedObservable.onNext(null);
        dropTablesIfExists(database);
        database.execSQL(SQL_CREATE);
        database.execSQL(SQL_CREATE_INDEX);
    }

    @Override
    public final BulkInserter<ChargeCode> getBulkInserter(final Context context) {
        // Gives the inserter both statements, so it can upsert and delete rows by id in this
        // table.
        return new BulkInserter<ChargeCode>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
    }

    private void dropTablesIfExists(final SQLiteDatabase database) {
        database.execSQL(SQL_DROP);
    }

    public final String getCodeName(final long codeId, final String notLoggedInUsername, final Context context) {
        String codeName;
        // Id 1 is never looked up; the caller's username is shown instead. A missing code or a
        // blank name gives "(not available)".
        if (codeId == 1) {
            codeName = notLoggedInUsername;
        } else {
            final ChargeCode chargeCode = getCode(codeId, context);
            if (chargeCode == null || StringUtils.isBlank(chargeCode.getName())) {
                codeName = "(not available)";
            } else {
                codeName = chargeCode.getName();
            }
        }
        return codeName;
    }

    public final ChargeCode getCode(final long id, final Context context) {
        ChargeCode result = null;
        // Before the cache is loaded, one row is read by id and the cache stays unloaded. After
        // that, the lookup goes through the map, which also holds deleted codes. Either way an
        // unknown id gives null.
        if (codes == null) {
            final QueryResultHandler<ChargeCode> handler = new QueryResultHandler<ChargeCode>() {
                @Override
                public void handleResult(final Cursor cursor) {
                    ChargeCode result = null;
                    // The query matches on the primary key, so only the first row is read; an
                    // empty cursor leaves the result null.
                    if (cursor.moveToFirst()) {
                        result = ChargeCode.createFromCursor(cursor);
                    }
                    setResult(result);
                }
            };
            final String[] selectionArgs = {
                    String.valueOf(id)
            };
            DatabaseAdapter.get(context).rawQuery(SQL_SELECT_CODE, selectionArgs, handler);
            result = handler.getResult();
        } else {
            final Map<Long, ChargeCode> codesLocal = getCodes(context);
            result = codesLocal.get(id);
        }
        return result;
    }

    public final boolean isCacheAlreadyLoaded() {
        // Both must be set; the discharge and consult getters check only their own list.
        return (codes != null) && (codesSorted != null);
    }

    private Map<Long, ChargeCode> getCodes(final Context context) {
        synchronized (recacheCodesLock) {
            if (!isCacheAlreadyLoaded()) {
                refreshCache(context);
            }
            return codes;
        }
    }

    private List<ChargeCode> getListSorted(final Context context) {
        synchronized (recacheCodesLock) {
            if (!isCacheAlreadyLoaded()) {
                refreshCache(context);
            }
            return codesSorted;
        }
    }

    public final List<Long> getListOfDischargeCodes(final Context context) {
        synchronized (recacheCodesLock) {
            if (dischargeCodes == null) {
                refreshCache(context);
            }
            return dischargeCodes;
        }
    }

    public final List<Long> getListOfConsultCodes(final Context context) {
        synchronized (recacheCodesLock) {
            if (consultCodes == null) {
                refreshCache(context);
            }
            return consultCodes;
        }
    }

    @Override
    public final void refreshCache(final Context context) {
        synchronized (recacheCodesLock) {
            // New collections are filled first and assigned together at the end, so code holding
            // the lock never sees a half-loaded cache. The 50 is only an initial capacity.
            final Map<Long, ChargeCode> newCodesMap = new HashMap<Long, ChargeCode>(50);
            final List<ChargeCode> newSortedCodesList = new ArrayList<ChargeCode>(50);
            final List<Long> newDischargeCodes = new ArrayList<Long>(50);
            final List<Long> newConsultCodes = new ArrayList<Long>(50);
            final QueryResultHandler<Boolean> handler = new QueryResultHandler<Boolean>() {
                @Override
                public void handleResult(final Cursor cursor) {
                    while (cursor.moveToNext()) {
                        final ChargeCode chargeCode = ChargeCode.createFromCursor(cursor);
                        newCodesMap.put(chargeCode.getId(), chargeCode);
                        // Deleted codes stay in the map and in the discharge and consult lists but
                        // not in the sorted list. For example, a deleted discharge code with id 7
                        // is still found by getCode(7) and still returned by
                        // getListOfDischargeCodes.
                        if (!chargeCode.isDeleted()) {
                            newSortedCodesList.add(chargeCode);
                        }

                        if (chargeCode.isDischarge()) {
                            newDischargeCodes.add(chargeCode.getId());
                        }

                        if (chargeCode.isConsult()) {
                            newConsultCodes.add(chargeCode.getId());
                        }

                        // A space badge means none. A single code with any other badge character
                        // sets the result true for the whole table.
                        if (chargeCode.getBadge() != ' ') {
                            setResult(true);
                        }
                    }
                }
            };
            // Starts false, so a table with no badged code, or with no rows at all, reports no
            // badges.
            handler.setResult(false);
            DatabaseAdapter.get(context).rawQuery(SQL_SELECT_CODES, null, handler);
            codes = newCodesMap;
            codesSorted = newSortedCodesList;
            dischargeCodes = newDischargeCodes;
            consultCodes = newConsultCodes;
            hasAnyBadges = handler.getResult();
            // Observers get the new list while the lock is still held.
            codesSortedObservable.onNext(codesSorted);
        }

        // also refresh the cache of the edits table
        DatabaseHelper.get().getEdits().refreshCache(context);
    }

    @Override
    public final List<ChargeCode> getList(final Context context) {
        return getListSorted(context);
    }

    public final InitializedObservable<List<ChargeCode>> observeList() {
        return codesSortedObservable;
    }

    public final boolean hasAnyBadges() {
        // Holds the value from the last refresh; false before any refresh and after onCreate.
        return hasAnyBadges;
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(final long recordId, final BulkInserter bulkInserter) {
        // Builds a ChargeCode from the id alone and passes it to the inserter's delete.
        bulkInserter.deleteRecord(new ChargeCode(recordId));
    }

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Existing rows get 0, so they read as not deleted after the upgrade.
     */
    public void UpgradeFromVersion2010(final SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_IS_DELETED + " INTEGER NOT NULL DEFAULT 0;");
    }

    public void upgradeToNotMarkPatientAsSeenFlag(final SQLiteDatabase db) {
        // The default of 0 leaves the flag off on existing codes.
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_IS_DO_NOT_MARK_PATIENT_AS_SEEN + " INTEGER NOT NULL DEFAULT 0;");
    }

    public void upgradeToLongCodeSearch(final SQLiteDatabase db) {
        // No default is given, so existing rows hold NULL in long_name until new data replaces
        // them.
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_LONG_NAME + " TEXT collate nocase;");
    }
}
