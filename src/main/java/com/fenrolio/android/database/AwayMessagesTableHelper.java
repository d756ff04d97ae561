/*
 * Keeps away-message rows in SQLite and answers lookups by messaging id, either straight from the
 * table or from an in-memory map. The map stays null until refreshCache builds it from a full
 * table scan. While the map is null, getAwayMessage queries a single row and leaves the cache
 * unloaded. One static lock guards building and reading the map, and onCreate resets the map to
 * null so nothing cached survives a table rebuild. Writes go through a BulkInserter with a plain
 * insert and a delete by id.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.AwayMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class AwayMessagesTableHelper implements TableHelper<AwayMessage> {

    private static final String TABLE_NAME = "away_messages";
    private static final String COLUMN_MESSAGING_ID = "id";
    private static final String AWAY_MESSAGE_TEXT = "awayMessageText";
    private static final String PATIENT_DISCLAIMER = "patientDisclaimer";
    /**
     * The selects and SQL_INSERT all use the column order id, away message text, patient
     * disclaimer.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + "("
            + COLUMN_MESSAGING_ID + " INTEGER NOT NULL,"
            + AWAY_MESSAGE_TEXT + " TEXT, "
            + PATIENT_DISCLAIMER + " TEXT);";

    private static final String SQL_DROP =
            "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    private static final String SQL_CREATE_INDEX = "CREATE INDEX Away_Messages_IDX ON " + TABLE_NAME + "(" + COLUMN_MESSAGING_ID + " collate nocase);";


    private static final String SQL_SELECT_AWAY_MESSAGE = "SELECT " + COLUMN_MESSAGING_ID + ", " + AWAY_MESSAGE_TEXT + ", "
            + PATIENT_DISCLAIMER + " FROM " + TABLE_NAME + " WHERE " + COLUMN_MESSAGING_ID + " = ?";

    private static final String SQL_SELECT_AWAY_MESSAGES = "SELECT " + COLUMN_MESSAGING_ID + ", " + AWAY_MESSAGE_TEXT + ", "
            + PATIENT_DISCLAIMER + " FROM " + TABLE_NAME;

    private static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (" +
            COLUMN_MESSAGING_ID + ", " +
            AWAY_MESSAGE_TEXT + ", " +
            PATIENT_DISCLAIMER + ") VALUES (?,?,?);";

    private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_MESSAGING_ID + "= ?";

    /**
     * The lock is static, so every instance shares it even though each instance has its own cache
     * field.
     */
    private static final Object recacheAwayMessagesLock = new Object();
    private Map<String, AwayMessage> awayMessages = null;

    @Override
    public final void onCreate(SQLiteDatabase database) {
        awayMessages = null;
        dropTablesIfExists(database);
        database.execSQL(SQL_CREATE);
        database.execSQL(SQL_CREATE_INDEX);
    }

    @Override
    public final BulkInserter<AwayMessage> getBulkInserter(Context context) {
        BulkInserter<AwayMessage> bulkInserter = new BulkInserter<AwayMessage>(this,
                DatabaseAdapter.get(context),
                SQL_INSERT,
                SQL_DELETE);
        return bulkInserter;
    }

    private void dropTablesIfExists(SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    /**
     * Runs under the lock. A null cache leads to a one-row query bound to messagingId, which
     * returns the first row or null. A loaded cache is read by map lookup instead, which also
     * returns null for an unknown id. The query path does not fill the cache.
     */
    public final AwayMessage getAwayMessage(String messagingId, Context context) {

        synchronized (recacheAwayMessagesLock) {
            AwayMessage result;

            if (awayMessages == null) {
                QueryResultHandler<AwayMessage> resultHandler = new QueryResultHandler<AwayMessage>() {
                    @Override
                    public void handleResult(Cursor cursor) {
                        if (cursor.moveToFirst()) {
                            setResult(AwayMessage.createFromCursor(cursor));
                        } else {
                            setResult(null);
                        }
                    }
                };
                String[] args = new String[]{String.valueOf(messagingId)};
                DatabaseAdapter.get(context).rawQuery(
                        SQL_SELECT_AWAY_MESSAGE,
                        args,
                        resultHandler);
                result = resultHandler.getResult();
            } else {
                result = getAwayMessages(context).get(messagingId);
            }
            return result;
        }
    }

    /**
     * Loads the map on first use. Java's intrinsic locks are reentrant, so calling refreshCache
     * while already holding the lock does not block.
     */
    private final Map<String, AwayMessage> getAwayMessages(Context context) {
        synchronized (recacheAwayMessagesLock) {
            if (awayMessages == null) {
                refreshCache(context);
            }
            return awayMessages;
        }
    }

    @Override
    public final void refreshCache(final Context context) {

        synchronized (recacheAwayMessagesLock) {

            // The new map is filled completely before it replaces the old reference, so readers
            // holding the lock never see a half-built map. The 1000 is only the initial capacity.
            final Map<String, AwayMessage> newAwayMessagesMap = new HashMap<String, AwayMessage>(1000);
            final QueryResultHandler<AwayMessage> resultHandler = new QueryResultHandler<AwayMessage>() {
                @Override
                public void handleResult(Cursor cursor) {
                    while (cursor.moveToNext()) {
                        AwayMessage message = AwayMessage.createFromCursor(cursor);
                        // If two rows share a messaging id, the later row from the cursor
                        // overwrites the earlier one.
                        newAwayMessagesMap.put(message.getMessagingId(), message);
                    }
                }
            };
            DatabaseAdapter.get(context).rawQuery(
                    SQL_SELECT_AWAY_MESSAGES,
                    null,
                    resultHandler);
            awayMessages = newAwayMessagesMap;
        }

    }

    @Override
    public final List<AwayMessage> getList(Context context) {
        throw new NotImplementedException();
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter bi) {
        throw new NotImplementedException();
    }

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }

    //region UPGRADES

    public final void upgradeToAwayMessages(SQLiteDatabase db) {
        // Unlike onCreate, nothing is dropped first, so this fails if the table already exists.
        db.execSQL(SQL_CREATE);
        db.execSQL(SQL_CREATE_INDEX);
    }

    public final void upgradeToPatientDisclaimer(SQLiteDatabase db) {
        // Adds the disclaimer column to an existing table; rows already present get NULL in it.
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PATIENT_DISCLAIMER + " TEXT");
    }

    //endregion

}
