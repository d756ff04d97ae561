/*
 * Maintains a SQLite table that links patients to census groups, with one row per patient and
 * group pair plus a profile id, and answers counting and membership queries over it. onCreate
 * rebuilds the table and both indexes. The unique index on patient and group makes INSERT OR
 * REPLACE overwrite a repeated pair instead of adding a second row. Two of the query methods
 * borrow compiled statements from a freshly built BulkInserter and run them between
 * beginBatchAfterGettingDatabaseMutex and endBatchBeforeReleasingDatabaseMutex. The other two run
 * a raw query through DatabaseAdapter and gather the rows in a QueryResultHandler.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.data.CensusGroup;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.singletons.Singletons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

/**
 * Helper class to update the census groups SQLite table.
 */
public class CensusGroupsTableHelper implements TableHelper<CensusGroup>
{
    private static final String
    TABLE_NAME                                          = "censusGroups";
    public static final String
    CENSUS_GROUPS_TABLE_NAME                            = TABLE_NAME;
    public static final String
    COLUMN_GROUP_ID                                     = "census_groups_group_id";
    public static final String
    COLUMN_PATIENT_ID                                   = "census_groups_patient_id";
    public static final String
    COLUMN_PROFILE_ID                                   = "census_groups_profile_id";

    /**
     * The column order here sets the meaning of the insert's three placeholders: group id first,
     * then patient id, then profile id.
     */
    private static final String ALL_COLUMNS = COLUMN_GROUP_ID + ", "
            + COLUMN_PATIENT_ID + ", "
            + COLUMN_PROFILE_ID;

    public static final String
    SQL_CENSUS_GROUPS_INSERT                            = "INSERT OR REPLACE INTO "+CENSUS_GROUPS_TABLE_NAME
            +" ("+ALL_COLUMNS+") VALUES (?, ?, ?);";
    public static final String
    SQL_CENSUS_GROUPS_DELETE                            = "DELETE FROM "+CENSUS_GROUPS_TABLE_NAME
            +" WHERE "
            +COLUMN_PATIENT_ID+" = ?"
            +" AND "+COLUMN_GROUP_ID+" = ?";
    public static final String
    SQL_CENSUS_GROUPS_DELETE_ALL_CENSUS_GROUPS_FOR_PATIENT
                                                        = "DELETE FROM "+CENSUS_GROUPS_TABLE_NAME
            +" WHERE "+COLUMN_PATIENT_ID+" = ?";
    /**
     * Because of the unique index on patient and group, this count is always 0 or 1 for a given
     * pair.
     */
    public static final String
    SQL_SELECT_IF_SELECTED_CENSUS_GROUP_AND_PATIENT_ID_EXISTS
                                                        = "SELECT COUNT(*) FROM "+CENSUS_GROUPS_TABLE_NAME
            +" WHERE "+COLUMN_PATIENT_ID+" = ? AND "+COLUMN_GROUP_ID+" = ?";
    public static final String
    SQL_SELECT_COUNT_CENSUS_GROUPS_BY_PATIENT_ID        = "SELECT COUNT(*) FROM "+CENSUS_GROUPS_TABLE_NAME
            +" WHERE "+COLUMN_PATIENT_ID+" = ?";
    public static final String
    SQL_SELECT_CENSUS_GROUPS_BY_PATIENT_ID              = "SELECT * "
            +" FROM "+CENSUS_GROUPS_TABLE_NAME
            +" WHERE "+COLUMN_PATIENT_ID+" = ?";
    /**
     * Yields one row per group id, with that group's row count in column 1; a group that has no
     * rows does not appear at all.
     */
    public static final String
    SQL_SELECT_CENSUS_GROUPS_COUNTS                     = "SELECT "+COLUMN_GROUP_ID+", count(*) as COUNT"
            +" FROM "+CENSUS_GROUPS_TABLE_NAME+" GROUP BY "+COLUMN_GROUP_ID;
    private static final String
    SQL_CREATE_CENSUS_GROUPS                            = "CREATE TABLE "+CENSUS_GROUPS_TABLE_NAME
            +" ("+COLUMN_GROUP_ID+" INTEGER "
            +","+COLUMN_PATIENT_ID+" INTEGER"
            +","+COLUMN_PROFILE_ID+" INTEGER"
            +");";
    private static final String
    SQL_CENSUS_GROUPS_DROP                              = "DROP TABLE IF EXISTS "+CENSUS_GROUPS_TABLE_NAME+";";
    /**
     * Unique on the patient and group pair, so inserting the same pair twice leaves a single row,
     * and the existence check can rely on a count of at most 1.
     */
    private static final String
    SQL_CENSUS_GROUPS_CREATE_ID_INDEX                   = "CREATE UNIQUE INDEX CensusIndex ON "
            +CENSUS_GROUPS_TABLE_NAME+"("
            +COLUMN_PATIENT_ID+","+COLUMN_GROUP_ID
            +");";
    private static final String
            SQL_CENSUS_GROUPS_CREATE_GROUP_ID_INDEX = "CREATE INDEX GroupIdIndex ON "
            +CENSUS_GROUPS_TABLE_NAME+"("
            +COLUMN_GROUP_ID
            +");";

    @Override
    public final String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public final void onCreate( SQLiteDatabase db )
    {
        // Dropping first lets onCreate run against a database that already has the table, leaving
        // it rebuilt and empty.
        dropTablesIfExists( db );
        db.execSQL(SQL_CREATE_CENSUS_GROUPS);
        db.execSQL(SQL_CENSUS_GROUPS_CREATE_ID_INDEX);
        db.execSQL(SQL_CENSUS_GROUPS_CREATE_GROUP_ID_INDEX);
    }

    /**
     * Adds only the group id index, for a table that was created before that index existed. The
     * statement has no IF NOT EXISTS, so SQLite fails if GroupIdIndex is already present; this can
     * therefore run only once per database.
     */
    public void upgradeToGroupCountSupport( SQLiteDatabase db )
    {
        db.execSQL(SQL_CENSUS_GROUPS_CREATE_GROUP_ID_INDEX);
    }

    @Override
    public BulkInserter<CensusGroup> getBulkInserter(
            Context context
    )
    {
        List<String> compiledInsertStatements = new ArrayList<>();
        compiledInsertStatements.add(SQL_CENSUS_GROUPS_INSERT);

        // Select statements take fixed positions 0 to 3 in the order listed. The query methods
        // below fetch them back by passing their SQL text.
        List<String> compiledSelectStatements = new ArrayList<>();
        int statementIndex = 0;
        //We might need this count of census groups throughout, cache it as a statement
        compiledSelectStatements.add(statementIndex++, SQL_SELECT_COUNT_CENSUS_GROUPS_BY_PATIENT_ID);

        //We might select if selected groupid exists quite a few times, cache it as a statement
        compiledSelectStatements.add(statementIndex++, SQL_SELECT_IF_SELECTED_CENSUS_GROUP_AND_PATIENT_ID_EXISTS);

        compiledSelectStatements.add(statementIndex++, SQL_SELECT_CENSUS_GROUPS_BY_PATIENT_ID);

        compiledSelectStatements.add(statementIndex, SQL_SELECT_CENSUS_GROUPS_COUNTS);

        // No delete statements are compiled for this table, so the inserter receives an empty
        // list.
        List<String> compiledDeleteStatements = new ArrayList<>();

        return new BulkInserter<>(this
        ,DatabaseAdapter.get(context)
        ,compiledInsertStatements
        ,compiledSelectStatements
        ,compiledDeleteStatements
        );
    }

    private final void dropTablesIfExists( SQLiteDatabase db )
    {
        db.execSQL(SQL_CENSUS_GROUPS_DROP);
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter bulkInserter)
    {
        throw new NotImplementedException();
    }

    @Override
    public final List<CensusGroup> getList(Context c) {
        return null;
    }

    @Override
    public final void refreshCache(Context c) {
    }

    /**
     * This returns the number of census groups associated with the patient.
     */
    public long getCountOfPatientCensusGroups(
            Context c
    ,       long     patientId
    )
    {
        long result;

        // Each call builds its own inserter rather than keeping one. The compiled select must run
        // between the begin and end batch calls, which take and release the database mutex.
        BulkInserter<CensusGroup> censusGroupBulkInserter = getBulkInserter(c);

        censusGroupBulkInserter.beginBatchAfterGettingDatabaseMutex();

        SQLiteStatement statement = censusGroupBulkInserter.getCompiledSelectStatements().get(
                SQL_SELECT_COUNT_CENSUS_GROUPS_BY_PATIENT_ID
        );

        statement.bindLong( 1,patientId );

        // simpleQueryForLong reads the single COUNT(*) value, which is 0 for a patient with no
        // rows.
        result = statement.simpleQueryForLong();

        //Can't be left with a transaction in place
        censusGroupBulkInserter.endBatchBeforeReleasingDatabaseMutex();

        return result;
    }

    /**
     * Maps each group id to its number of rows. For example, rows (group 5, patient 1), (5, 2) and
     * (7, 1) give {5=2, 7=1}; a group with no members gets no key.
     */
    public Map<Long,Integer> getCountOfPatientsInGroups(Context c) {
        final Map<Long,Integer> censusGroupCounts = new HashMap<>();

        QueryResultHandler<Void> handler = new QueryResultHandler<Void>() {
            @Override
            public final void handleResult(Cursor cursor) {
                //Just pack up the array
                while( cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int count = cursor.getInt(1);

                    censusGroupCounts.put(id, count);
                }
            }
        };

        // The query has no placeholders, so an empty argument array is passed.
        DatabaseAdapter.get(c).rawQuery(SQL_SELECT_CENSUS_GROUPS_COUNTS, new String[0], handler);

        return censusGroupCounts;
    }

    public boolean isPatientInCurrentlySelectedCensusGroup(
            Context c
    ,       long    patientId
    )
    {
        boolean result;

        BulkInserter<CensusGroup> censusBulkInserter = getBulkInserter(c);

        censusBulkInserter.beginBatchAfterGettingDatabaseMutex();

        // With no group selected the id is 0, so the result is true only if a row for this patient
        // stores group id 0.
        long selectedId = Singletons.getCensusSettings().getSelectedCensusGroupIdOrZero();

        SQLiteStatement selectIfSelectedCensusGroupIdAndPatientIdExistStatement = censusBulkInserter.getCompiledSelectStatements().get(SQL_SELECT_IF_SELECTED_CENSUS_GROUP_AND_PATIENT_ID_EXISTS);
        // Parameter 1 is the patient and parameter 2 the group, following the order of the WHERE
        // clause in the existence query.
        selectIfSelectedCensusGroupIdAndPatientIdExistStatement.bindLong(1, patientId);
        selectIfSelectedCensusGroupIdAndPatientIdExistStatement.bindLong(2, selectedId);

        long existsInt = selectIfSelectedCensusGroupIdAndPatientIdExistStatement.simpleQueryForLong();

        // The unique index keeps the count at 0 or 1, and 1 means the pair exists.
        result = (existsInt == 1);

        //Can't be left with a transaction in place
        censusBulkInserter.endBatchBeforeReleasingDatabaseMutex();

        return result;
    }

    /**
     * Turns every row for the patient into a CensusGroup keyed by its getId value; if rows share
     * an id, only the last one read is kept. A patient with no rows gives an empty map.
     */
    public HashMap<Long,CensusGroup> getCensusGroupsForPatient(
            Context c
    ,       long    patientId
    )
    {
        final HashMap<Long,CensusGroup> censusGroups = new HashMap<>();
        QueryResultHandler<Patient> handler = new QueryResultHandler<Patient>() {
            @Override
            public final void handleResult(Cursor cursor) {
                //Just pack up the array
                while( cursor.moveToNext()) {
                    CensusGroup group = CensusGroup.createFromCursor( cursor );

                    censusGroups.put( group.getId(), group );
                }
            }
        };

        DatabaseAdapter.get(c).rawQuery(
                SQL_SELECT_CENSUS_GROUPS_BY_PATIENT_ID
        ,       new String[] {String.valueOf( patientId )}
        ,       handler
        );

        return censusGroups;
    }
}
