/*
 * Persists charge groupings, each with an id, name, position, parent id and color, and owns the
 * helper for their member table, creating both tables in onCreate. refreshCache reads every row,
 * ordered by position, into a new list and publishes it through an observable. getList returns the
 * most recently published list, so reads reflect database changes only after refreshCache runs.
 * Writes go through a BulkInserter built from the insert and delete statements, and the two static
 * prepare methods bind their parameters.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.ChargeCodeGroupingEntry;

import java.util.LinkedList;
import java.util.List;

public class ChargeCodeGroupingsTableHelper implements TableHelper<ChargeCodeGroupingEntry>
{
    private static final String TABLE_NAME = "charge_groupings";

    /**
     * id is the primary key, so INSERT OR REPLACE overwrites any grouping that has the same id.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + Columns.ID        + " BIGINT PRIMARY KEY, "
            + Columns.NAME      + " TEXT, "
            + Columns.POSITION  + " INTEGER, "
            + Columns.PARENT_ID + " BIGINT, "
            + Columns.COLOR     + " TEXT)"
            + ";";

    private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME
            + " (" + Columns.ALL + ")"
            + " VALUES (?, ?, ?, ?, ?);";

    private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME
            + " WHERE " + Columns.ID + " = ?";

    private static final String SQL_SELECT_ALL = "SELECT " + Columns.ALL
            + " FROM " + TABLE_NAME
            + " ORDER BY " + Columns.POSITION;

    private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * Guards refreshCache so that concurrent refreshes each read and publish a whole list in turn.
     */
    private final Object cacheLock = new Object();
    private static class Columns
    {
        static final String ID = "id";
        static final String NAME = "name";
        static final String POSITION = "position";
        static final String PARENT_ID = "parent_id";
        static final String COLOR = "color";

        private static final String ALL = DBUtils.createAllColumnsString(ID, NAME, POSITION, PARENT_ID, COLOR);
    }

    /**
     * Created with null as its initial value; each refreshCache publishes its new list here.
     */
    private InitializedObservable<List<ChargeCodeGroupingEntry>> allGroupings = new InitializedObservable<>(null);
    public InitializedObservable<List<ChargeCodeGroupingEntry>> observeGroupings()
    {
        return allGroupings;
    }

    private ChargeCodeGroupingMembersTableHelper membersTable = new ChargeCodeGroupingMembersTableHelper();
    public ChargeCodeGroupingMembersTableHelper getMembersTable()
    {
        return membersTable;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        dropTableIfExists(db);
        db.execSQL(SQL_CREATE);

        // The members table is dropped and rebuilt together with the groupings table.
        membersTable.onCreate(db);
    }

    @Override
    public BulkInserter<ChargeCodeGroupingEntry> getBulkInserter(Context c)
    {
        return new BulkInserter<>(this, DatabaseAdapter.get(c), SQL_INSERT, SQL_DELETE);
    }

    @Override
    public List<ChargeCodeGroupingEntry> getList(Context c)
    {
        return allGroupings.getLast();
    }

    @Override
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter bulkInserter)
    {
        // An entry holding only the id is enough, because the delete statement binds just the id
        // column.
        bulkInserter.deleteRecord(new ChargeCodeGroupingEntry(id));
    }

    @Override
    public void refreshCache(Context c)
    {
        synchronized (cacheLock)
        {
            // Initializing the members table sets its adapter, which loadAll requires before it
            // will read anything.
            membersTable.init(c);

            final List<ChargeCodeGroupingEntry> entryList = new LinkedList<>();
            QueryResultHandler<Boolean> queryHandler = new QueryResultHandler<Boolean>()
            {
                @Override
                public void handleResult(Cursor cursor)
                {
                    while(cursor.moveToNext())
                    {
                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        int position = cursor.getInt(2);
                        long parent = cursor.getLong(3);
                        String color = cursor.getString(4);

                        ChargeCodeGroupingEntry entry = new ChargeCodeGroupingEntry(id, name, position, parent, color);
                        entryList.add(entry);
                        setResult(true);
                    }
                }
            };
            queryHandler.setResult(false);

            DatabaseAdapter.get(c).rawQuery(SQL_SELECT_ALL, null, queryHandler);
            // An empty table publishes an empty list rather than null.
            allGroupings.onNext(entryList);
        }
    }

    /**
     * Deletes the groupings directly and the members through replaceAll with an empty collection.
     * The cached list and its observers are not updated until refreshCache runs again.
     */
    public void clearAll(Context c)
    {
        DatabaseAdapter db = DatabaseAdapter.get(c);

        db.getWritableDatabase().delete(TABLE_NAME, null, null);
        membersTable.replaceAll(new LinkedList<>(), c);
    }

    private void dropTableIfExists(SQLiteDatabase db)
    {
        db.execSQL(SQL_DROP);
    }

    /**
     * Parameters follow the Columns.ALL order: id, name, position, parent id, color. A null name
     * or color goes through PMDUtils.notNull first, because SQLiteStatement.bindString does not
     * accept null.
     */
    public static void prepareInsertStatement(SQLiteStatement insert, ChargeCodeGroupingEntry entry)
    {
        insert.bindLong(1, entry.getId());
        insert.bindString(2, PMDUtils.notNull(entry.getName()));
        insert.bindLong(3, entry.getPosition());
        insert.bindLong(4, entry.getParentId());
        insert.bindString(5, PMDUtils.notNull(entry.getColor()));
    }

    public static void prepareDeleteStatement(SQLiteStatement delete, ChargeCodeGroupingEntry entry)
    {
        delete.bindLong(1, entry.getId());
    }
}
