/*
 * Stores attachment records in a SQLite table and reads them back as Attachment objects. The
 * schema, the indexes and every SQL statement are built once as static strings from the column
 * constants. Reads run through DatabaseAdapter.rawQuery with an anonymous QueryResultHandler that
 * adds rows to a local list, which the method checks after the call. Writes go through a
 * BulkInserter that is given the insert-or-replace statement and a delete keyed on the server id.
 * onCreate rebuilds the table from scratch, while upgradeAttachmentsByTimestampStatus only adds
 * the status/timestamp index to an existing table.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/*
 * CREATE TABLE FOR ATTACHMENTS
 *
 * class variables
 *
 * CREATE
 * INSERT
 * DELETE
 */

public class AttachmentsTableHelper implements TableHelper<Attachment> {

    /*
     * Constants
     */
    public static final String TABLE_NAME = "attachments";
    public static final String COLUMN_SERVER_ID = "id";
    /**
     * ROWID is SQLite's implicit row key. It is declared neither in SQL_CREATE nor in
     * INSERT_COLUMNS, so SQLite assigns it on insert and it serves as the local id.
     */
    public static final String COLUMN_LOCAL_ID = "ROWID";
    public static final String COLUMN_FILEPATH = "filepath";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_FILESIZE = "filesize";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_STATUS = "status";

    private static final String SQL_DROP =
            "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    private static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + " " +
                    "(" +
                    COLUMN_SERVER_ID + " INTEGER," +
                    COLUMN_FILEPATH + " TEXT collate nocase," +
                    COLUMN_FILENAME + " TEXT collate nocase," +
                    COLUMN_FILESIZE + " INTEGER," +
                    COLUMN_TIMESTAMP + " INTEGER," +
                    COLUMN_STATUS + " INTEGER" +
                    ");";

    private static final String SQL_CREATE_INDEX1 = "CREATE INDEX AttachmentsByServerId ON " + TABLE_NAME + "(" + COLUMN_SERVER_ID + ")";
    /**
     * Covers the status and timestamp columns that SQL_SELECT_BY_TIMESTAMP_OLDER_THAN filters on.
     */
    private static final String SQL_CREATE_INDEX2 = "CREATE INDEX AttachmentsByTimestampStatus ON " + TABLE_NAME + "(" + COLUMN_STATUS + "," + COLUMN_TIMESTAMP + ")";

    /**
     * The bound parameters of SQL_INSERT follow this order: server id, file path, file name, file
     * size, timestamp, status.
     */
    private static final String INSERT_COLUMNS = COLUMN_SERVER_ID + ", " +
                    COLUMN_FILEPATH + ", " +
                    COLUMN_FILENAME + ", " +
                    COLUMN_FILESIZE + ", " +
                    COLUMN_TIMESTAMP + ", " +
                    COLUMN_STATUS;

    /**
     * Select statements list ROWID first, then the insert columns in the same order.
     */
    public static final String ALL_COLUMNS = COLUMN_LOCAL_ID + ", " + INSERT_COLUMNS;

    private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " (" + INSERT_COLUMNS +
            ") VALUES (?, ?, ?, ?, ?, ?);";
    private static final String SQL_DELETE_BY_SERVER_ID = "DELETE FROM " + TABLE_NAME + " WHERE "
            + COLUMN_SERVER_ID + " = ?";

    private static final String SQL_SELECT_BY_SERVER_ID = "SELECT " + ALL_COLUMNS +
            " FROM " + TABLE_NAME + " WHERE " + COLUMN_SERVER_ID + " = ?";

    private static final String SQL_SELECT_BY_LOCAL_ID = "SELECT " + ALL_COLUMNS +
            " FROM " + TABLE_NAME + " WHERE " + COLUMN_LOCAL_ID + " = ?";

    /**
     * The cutoff is inclusive: with timeStamp 1000, a row stamped 1000 matches and one stamped
     * 1001 does not. The deleted status value is concatenated into the SQL as a literal rather
     * than bound as a parameter.
     */
    private static final String SQL_SELECT_BY_TIMESTAMP_OLDER_THAN = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE "
            + COLUMN_TIMESTAMP + " <= ? AND " + COLUMN_STATUS + " != " + AttachmentStatus.MESSAGE_DELETED.getVal();

    /**
     * Collects every attachment stamped at or before timeStamp whose status is not
     * MESSAGE_DELETED. When nothing matches it returns null rather than an empty list, so callers
     * must check for null.
     */
    public List<Attachment> getAttachmentsOlderThan(final Context context, final long timeStamp) {
        final List<Attachment> items = new ArrayList<Attachment>();

        String[] params = new String[]{String.valueOf(timeStamp)};

        final QueryResultHandler<Attachment> resultHandler = new QueryResultHandler<Attachment>() {
            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    items.add(Attachment.createFromCursor(cursor));
                }
            }
        };

        DatabaseAdapter.get(context).rawQuery(
                SQL_SELECT_BY_TIMESTAMP_OLDER_THAN,
                params,
                resultHandler);
        if (items.isEmpty())
            return null;

        return items;
    }

    /*
   * Code
   */

    private Attachment getById(final Context context, String sql, long id) {
        final List<Attachment> items = new ArrayList<Attachment>();

        String[] params = new String[]{String.valueOf(id)};

        final QueryResultHandler<Attachment> resultHandler = new QueryResultHandler<Attachment>() {
            @Override
            public void handleResult(Cursor cursor) {
                if (cursor.moveToNext()) {
                    items.add(Attachment.createFromCursor(cursor));
                }
            }
        };

        DatabaseAdapter.get(context).rawQuery(
                sql,
                params,
                resultHandler);
        if (items.isEmpty())
            return null;

        return items.get(0);
    }

    public Attachment getByLocalId(final Context context, long id) {
        return getById(context, SQL_SELECT_BY_LOCAL_ID, id);
    }

    public Attachment getByServerId(final Context context, long id) {
        return getById(context, SQL_SELECT_BY_SERVER_ID, id);
    }

    /**
     * Drops any existing table first, so all stored attachments are lost. The indexes are created
     * after the table because they reference it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);
        db.execSQL(SQL_CREATE_INDEX1);
        db.execSQL(SQL_CREATE_INDEX2);
    }

    @Override
    public BulkInserter<Attachment> getBulkInserter(Context context) {
        // The delete statement binds a single server id.
        BulkInserter<Attachment> bulkInserter = new BulkInserter<Attachment>(this,
                DatabaseAdapter.get(context),
                SQL_INSERT,
                SQL_DELETE_BY_SERVER_ID);
        return bulkInserter;
    }

    @Override
    public void refreshCache(Context context) {
        throw new NotImplementedException();
    }

    @Override
    public List<Attachment> getList(Context context) {
        throw new NotImplementedException();
    }

    @Override
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter bi) {
        throw new NotImplementedException();
    }

    private void dropTablesIfExists(SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    /**
     * Adds only the status/timestamp index to an existing table. CREATE INDEX has no IF NOT EXISTS
     * here, so SQLite raises an error if the index is already present; call this only where it is
     * absent.
     */
    public void upgradeAttachmentsByTimestampStatus(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_INDEX2);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
