/*
 * Stores which charge codes belong to which charge grouping and at what position. Writes replace
 * the whole table in one transaction, and reads stream every row to a delegate. init must run
 * before loadAll, because loadAll returns without reading anything while the adapter is unset.
 * replaceAll calls init itself when needed.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.data.ChargeCodeGroupingMemberEntry;
import com.raizlabs.coreutils.functions.Delegate;

import java.util.Collection;

public class ChargeCodeGroupingMembersTableHelper
{
    private static final String TABLE_NAME = "charge_grouping_members";

    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + Columns.GROUPING_ID   + " BIGINT, "
            + Columns.CHARGE_ID     + " BIGINT, "
            + Columns.POSITION      + " INTEGER)"
            + ";";

    private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME
            + " (" + Columns.ALL + ")"
            + " VALUES (?, ?, ?);";

    /**
     * Rows come back in ascending position with all groupings mixed together; loadAll reads the
     * columns by index in this order.
     */
    private static final String SQL_SELECT_ALL = "SELECT " + Columns.ALL
            + " FROM " + TABLE_NAME
            + " ORDER BY " + Columns.POSITION;

    private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    private static class Columns
    {
        static final String GROUPING_ID = "grouping_id";
        static final String CHARGE_ID = "procedure_id";
        static final String POSITION = "position";
        /**
         * CHARGE_ID maps to the column named procedure_id, and ALL fixes the column order used by
         * both the insert and the select.
         */
        static final String ALL = DBUtils.createAllColumnsString(GROUPING_ID, CHARGE_ID, POSITION);
    }

    private DatabaseAdapter adapter;

    void onCreate( SQLiteDatabase db )
    {
        dropTableIfExists(db);
        db.execSQL(SQL_CREATE);
    }

    void init(Context c)
    {
        adapter = DatabaseAdapter.get(c);
    }

    /**
     * Calls the delegate once for each row; an empty table means the delegate is never called and
     * nothing is reported.
     */
    void loadAll(final Delegate<ChargeCodeGroupingMemberEntry> loadedDelegate)
    {
        if (adapter == null)
        {
            return;
        }

        QueryResultHandler<Boolean> queryHandler = new QueryResultHandler<Boolean>()
        {
            @Override
            public void handleResult(Cursor cursor)
            {
                while(cursor.moveToNext())
                {
                    long grouping = cursor.getLong(0);
                    long charge = cursor.getLong(1);
                    int position = cursor.getInt(2);

                    ChargeCodeGroupingMemberEntry entry = new ChargeCodeGroupingMemberEntry(grouping, charge, position);
                    loadedDelegate.execute(entry);
                    setResult(true);
                }
            }
        };
        // The handler result starts as false and becomes true once a row is read, though loadAll
        // does not pass it on.
        queryHandler.setResult(false);

        adapter.rawQuery(SQL_SELECT_ALL, null, queryHandler);
    }

    public void replaceAll(Collection<ChargeCodeGroupingMemberEntry> members, Context c)
    {
        if (adapter == null)
        {
            init(c);
        }

        SQLiteDatabase db = adapter.getWritableDatabase();
        // The insert is compiled once and reused for every member, with its bindings cleared
        // before each row.
        SQLiteStatement insert = db.compileStatement(SQL_INSERT);
        db.beginTransactionNonExclusive();

        // The delete runs in the same transaction as the inserts, so the old rows and the new set
        // are committed together. An empty collection leaves the table empty.
        db.delete(TABLE_NAME, null, null);

        for (ChargeCodeGroupingMemberEntry member : members)
        {
            insert.clearBindings();

            insert.bindLong(1, member.getGroupingId());
            insert.bindLong(2, member.getChargeId());
            insert.bindLong(3, member.getPosition());

            insert.executeInsert();
        }

        // Marking the transaction successful before ending it is what commits the delete and the
        // inserts.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void dropTableIfExists( SQLiteDatabase db )
    {
        db.execSQL( SQL_DROP );
    }
}
