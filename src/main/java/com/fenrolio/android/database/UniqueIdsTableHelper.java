/*
 * Holds one row of id allocation ranges for patients and visits, plus the user id. Ids are handed
 * out by reading the row, checking the range and incrementing the next value, all under one static
 * lock, so callers in this process never receive the same id twice. The user id is cached in an
 * observable, where 0 means not loaded yet. The bulk inserter always writes row id 0, replacing
 * the previous row.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.UniqueIds;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

final public class UniqueIdsTableHelper implements TableHelper<UniqueIds> {

    private static final String TABLE_NAME = "unique_ids";

    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_PATIENT_NEXT_ID = "patient_next_id";
    private static final String COLUMN_PATIENT_LAST_ID = "patient_last_id";
    private static final String COLUMN_VISIT_NEXT_ID = "visit_next_id";
    private static final String COLUMN_VISIT_LAST_ID = "visit_last_id";

    /**
     * This order fixes the order of the SQL_INSERT placeholders: a literal id, then patient next,
     * patient last, visit next, visit last and user id.
     */
    private static final String ALL_COLUMNS =
            StringUtils.join(
                    new String[] {
                            COLUMN_ID,
                            COLUMN_PATIENT_NEXT_ID,
                            COLUMN_PATIENT_LAST_ID,
                            COLUMN_VISIT_NEXT_ID,
                            COLUMN_VISIT_LAST_ID,
                            COLUMN_USER_ID },
                    ", ");

    private static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_PATIENT_NEXT_ID + " INTEGER NOT NULL," +
                    COLUMN_PATIENT_LAST_ID + " INTEGER NOT NULL," +
                    COLUMN_VISIT_NEXT_ID + " INTEGER NOT NULL," +
                    COLUMN_VISIT_LAST_ID + " INTEGER NOT NULL," +
                    COLUMN_USER_ID + " INTEGER NOT NULL" +
                    ");";

    /**
     * The id is hard-coded to 0, so each insert replaces the single existing row.
     */
    private static final String SQL_INSERT =
            "INSERT OR REPLACE INTO " + TABLE_NAME +
                    " (" + ALL_COLUMNS + ")" +
                    "  VALUES (0, ?, ?, ?, ?, ?)";

    /**
     * There is no WHERE clause, so every row is incremented; the fixed id keeps this to one row.
     */
    private static final String SQL_INCREMENT_PATIENT_NEXT =
            "UPDATE " + TABLE_NAME + " SET " + COLUMN_PATIENT_NEXT_ID + " = " + COLUMN_PATIENT_NEXT_ID + " + 1";

    private static final String SQL_INCREMENT_VISIT_NEXT =
            "UPDATE " + TABLE_NAME + " SET " + COLUMN_VISIT_NEXT_ID + " = " + COLUMN_VISIT_NEXT_ID + " + 1";

    private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public UniqueIdsTableHelper() {
    }

    /**
     * The lock is static, so the read-check-increment sequence is serialized across all instances.
     */
    private static final Object uniquesLock = new Object();
    private static final String SQL_SELECT = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME;

    // User Id: 0 = isn't loaded yet, greater than 0 means it is.
    private InitializedObservable<Long> userIdObservable = new InitializedObservable<Long>(0L);

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Resetting to 0 forces the next getUserId call to reload from the new table.
        userIdObservable.onNext(0L);
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);
    }

    @Override
    public BulkInserter<UniqueIds> getBulkInserter(final Context context) {
        return new BulkInserter<>(this, DatabaseAdapter.get(context), SQL_INSERT);
    }

    private void dropTablesIfExists(final SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    public long getUserId(final Context context) {
        synchronized (uniquesLock) {
            // The value is cached only once it is positive; while it is 0, every call queries the
            // table again.
            if (userIdObservable.getLast() > 0) {
                return userIdObservable.getLast();
            }
            return loadUserId(context);
        }
    }

    /**
     * An empty table returns 0 without publishing anything, so the observable keeps its previous
     * value.
     */
    private final long loadUserId(final Context context) {
        synchronized (uniquesLock) {
            final UniqueIds ids = getUniqueIds(context);
            if (ids == null) {
                return 0L;
            }

            final long userId = ids.getUserId();
            userIdObservable.onNext(userId);
            return userId;
        }
    }

    public InitializedObservable<Long> observeUserId(final Context context) {
        // Loading first means the returned observable already holds the stored user id whenever
        // the row exists.
        getUserId(context);
        return userIdObservable;
    }

    private UniqueIds getUniqueIds(final Context context) {
        synchronized (uniquesLock) {
            final QueryResultHandler<UniqueIds> handler = new QueryResultHandler<UniqueIds>() {
                @Override
                public void handleResult(final Cursor cursor) {
                    // Only the first row is read. With no rows the result stays unset, which
                    // callers handle through their null checks.
                    if (cursor.moveToFirst()) {
                        setResult(UniqueIds.createFromCursor(cursor));
                    }
                }
            };
            DatabaseAdapter.get(context).rawQuery(SQL_SELECT, null, handler);
            return handler.getResult();
        }
    }

    @Override
    public void refreshCache(Context context) {
        loadUserId(context);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Threadsafe next patient ID operation.
     * This gets the next patient ID available from the local database, then increments the database value.
     */
    public long getAndIncrementNextPatientId(final Context context) throws NoUniquesAvailableException {
        // Holding the lock across the read, the checks and the increment stops two threads from
        // receiving the same id.
        synchronized (uniquesLock) {
            final UniqueIds ids = getUniqueIds(context);
            if (ids == null) {
                throw new NoUniquesAvailableException("Could not retrieve patient unique IDs from the database.");
            }
            final long nextPatientId = ids.getNextPatientId();
            if (nextPatientId < 1000) {
                throw new NoUniquesAvailableException("nextPatientId was less than 1000! That can't be valid. Value was " + nextPatientId);
            }
            // The range is inclusive. For example, next=1500 and last=1500 returns 1500 and stores
            // 1501, so the following call throws.
            if (nextPatientId > ids.getLastPatientId()) {
                throw new NoUniquesAvailableException("nextPatientId exceeds the end of the range! Value was " +
                        nextPatientId + ", end of range is " + ids.getLastPatientId());
            }
            // The value returned is the one read before the increment.
            incrementNextPatientId(context);
            return nextPatientId;
        }
    }

    public long getAndIncrementNextVisitId(final Context context) throws NoUniquesAvailableException {
        synchronized (uniquesLock) {
            final UniqueIds ids = getUniqueIds(context);
            if (ids == null) {
                throw new NoUniquesAvailableException("Could not retrieve visit unique IDs from the database.");
            }
            final long nextVisitId = ids.getNextVisitId();
            if (nextVisitId < 1000) {
                throw new NoUniquesAvailableException("nextVisitId was less than 1000! That can't be valid. Value was " + nextVisitId);
            }
            if (nextVisitId > ids.getLastVisitId()) {
                throw new NoUniquesAvailableException("nextVisitId exceeds the end of the range! Value was " +
                        nextVisitId + ", end of range is " + ids.getLastVisitId());
            }
            incrementNextVisitId(context);
            return nextVisitId;
        }
    }

    /**
     * This does not lock by itself; both callers already hold uniquesLock.
     */
    private void incrementNextPatientId(final Context context) {
        final DatabaseAdapter db = DatabaseAdapter.get(context);
        db.execSQL(SQL_INCREMENT_PATIENT_NEXT);
    }

    private void incrementNextVisitId(final Context context) {
        final DatabaseAdapter db = DatabaseAdapter.get(context);
        db.execSQL(SQL_INCREMENT_VISIT_NEXT);
    }

    @Override
    public List<UniqueIds> getList(final Context context) {
        throw new NotImplementedException();
    }

    @Override
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter inserter) {
        throw new NotImplementedException();
    }
}
