/*
 * Stores which care persons are linked to each patient, one row per patient, relationship type and
 * profile, and serves them as CarePerson objects. refreshCache loads the whole table, under one
 * static lock, into two caches: a map keyed by patient id and a list of all rows sorted by
 * CarePerson's natural order. Single lookups query the table directly until the map exists, then
 * read the map. insertCarePerson writes through a BulkInserter and then either loads the caches or
 * updates the map entry. onCreate clears both caches before rebuilding the table.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.CarePerson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class CareTeamTableHelper implements TableHelper<CarePerson> {

    /*
     * Constants
     */

    private static final String TABLE_NAME = "patient_care_team";

    private static final String PATIENT_ID_COLUMN = "patientId";
    private static final String PROFILE_ID_COLUMN = "profileId";
    private static final String RELATIONSHIP_TYPE_COLUMN = "relationshipType";
    private static final String FREE_TEXT_NAME = "freeTextName";

    /**
     * The primary key spans all three ids, so INSERT OR REPLACE overwrites only a row with the
     * same patient, relationship type and profile.
     */
    private static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    PATIENT_ID_COLUMN + " INTEGER," +
                    PROFILE_ID_COLUMN + " INTEGER," +
                    RELATIONSHIP_TYPE_COLUMN + " INTEGER," +
                    FREE_TEXT_NAME + " TEXT, " +
                    "PRIMARY KEY(" + PATIENT_ID_COLUMN + "," + RELATIONSHIP_TYPE_COLUMN + "," + PROFILE_ID_COLUMN + "));";

    private static final String SQL_DROP =
            "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * The bound parameters are, in order: patient id, profile id, relationship type, free-text
     * name.
     */
    private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " (" +
                PATIENT_ID_COLUMN + ", " +
                PROFILE_ID_COLUMN + ", " +
                RELATIONSHIP_TYPE_COLUMN + ", " +
                FREE_TEXT_NAME + ") VALUES (?, ?, ?, ?);";

    /**
     * Removes every profile a patient has under one relationship type, whatever the profile id. It
     * takes two parameters: patient id, then relationship type.
     */
    private static final String SQL_DELETE_PATIENT_PROVIDER =
            "DELETE FROM " + TABLE_NAME +
                    " WHERE " + PATIENT_ID_COLUMN + " = ? AND " + RELATIONSHIP_TYPE_COLUMN + " = ?;";

    private static final String SQL_SELECT_CARE_TEAM_FROM_PATIENT = "SELECT " +
            PATIENT_ID_COLUMN + ", " +
            PROFILE_ID_COLUMN + ", " +
            RELATIONSHIP_TYPE_COLUMN + ", " +
            FREE_TEXT_NAME + " FROM " + TABLE_NAME + " WHERE " + PATIENT_ID_COLUMN + " = ?";

    private static final String SQL_SELECT_CARE_TEAMS = "SELECT " +
            PATIENT_ID_COLUMN + ", " +
            PROFILE_ID_COLUMN + ", " +
            RELATIONSHIP_TYPE_COLUMN + ", " +
            FREE_TEXT_NAME + " FROM " + TABLE_NAME;

    /*
     * Code
     */

    private static final Object recacheCareTeamLock = new Object();
    private Map<Long, CarePerson> careTeams = null;
    private List<CarePerson> careTeamsListSorted = null;

    @Override
    public final void onCreate(SQLiteDatabase db) {
        careTeams = null;
        careTeamsListSorted = null;
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);
    }

    @Override
    public final BulkInserter<CarePerson> getBulkInserter(Context context) {
        BulkInserter<CarePerson> bulkInserter = new BulkInserter<CarePerson>(this,
                DatabaseAdapter.get(context),
                SQL_INSERT,
                SQL_DELETE_PATIENT_PROVIDER);
        return bulkInserter;
    }

    private void dropTablesIfExists(SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    /**
     * Writes the row first, so when the cache is still null, refreshCache reads it back along with
     * everything else. When the cache is loaded, the map entry for that patient id is replaced by
     * this person.
     */
    public final void insertCarePerson( CarePerson carePerson, Context context ) {
        BulkInserter<CarePerson> bulkInserter = getBulkInserter(context);
        bulkInserter.insertSingleRecord(carePerson);
        if ( careTeams == null )
            refreshCache(context);
        else
            synchronized(recacheCareTeamLock) {
                careTeams.put(carePerson.getPatientID(), carePerson);
            }
    }

    /**
     * While the map is null, queries the table for patientId and returns the first row or null,
     * without loading the cache. Otherwise returns the map's entry for that patient, which is null
     * for an unknown id.
     */
    public final CarePerson getCareTeamForPatient(long patientId, Context context) {

        CarePerson result;

        if ( careTeams == null ) {

            QueryResultHandler<CarePerson> resultHandler = new QueryResultHandler<CarePerson>() {
                @Override
                public void handleResult(Cursor cursor) {
                    if (cursor.moveToFirst()) {
                        setResult(CarePerson.createFromCursor(cursor));
                    } else {
                        setResult(null);
                    }
                }
            };

            String[] args = new String[] {String.valueOf(patientId)};
            DatabaseAdapter.get(context).rawQuery(
                    SQL_SELECT_CARE_TEAM_FROM_PATIENT,
                    args,
                    resultHandler);
            result = resultHandler.getResult();
        } else
            result = getCareTeams(context).get(patientId);

        return result;
    }

    private final Map<Long, CarePerson> getCareTeams(Context context) {
        synchronized(recacheCareTeamLock) {
            if (careTeams == null) {
                refreshCache(context);
            }
            return careTeams;
        }
    }

    /**
     * Returns the cached list object itself, loading both caches first if the list is null.
     */
    private final List<CarePerson> getCareTeamsSorted(Context context) {
        synchronized(recacheCareTeamLock) {
            if (careTeamsListSorted == null) {
                refreshCache(context);
            }
            return careTeamsListSorted;
        }
    }

    @Override
    public final void refreshCache(final Context context) {

        synchronized(recacheCareTeamLock) {
            // Both collections are filled before either field is replaced, all under the lock, so
            // the map and the list change together. The 1000 is only the initial capacity.
            final Map<Long, CarePerson> newCarePersonMap = new HashMap<Long, CarePerson>(1000);
            final List<CarePerson> newSortedCarePersonList = new ArrayList<CarePerson>(1000);

            final QueryResultHandler<CarePerson> resultHandler = new QueryResultHandler<CarePerson>() {
                @Override
                public void handleResult(Cursor cursor) {
                    while (cursor.moveToNext()) {
                        CarePerson person = CarePerson.createFromCursor(cursor);
                        // The map holds one person per patient. For rows (patient 7, relationship
                        // 1, profile 3) and (7, 2, 5), the entry for 7 is whichever row comes
                        // later from the cursor, while the list keeps both.
                        newCarePersonMap.put(person.getPatientID(), person);
                        newSortedCarePersonList.add(person);
                    }
                }
            };
            DatabaseAdapter.get(context).rawQuery(
                    SQL_SELECT_CARE_TEAMS,
                    null,
                    resultHandler);
            careTeams = newCarePersonMap;
            // Sorting uses CarePerson's own compareTo, so CarePerson must implement Comparable.
            Collections.sort(newSortedCarePersonList);
            careTeamsListSorted = newSortedCarePersonList;
        }
    }

    @Override
    public final List<CarePerson> getList(Context context) {
        return getCareTeamsSorted(context);
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long localId, BulkInserter carePersonBulkInserter) {
        throw new NotImplementedException();
    }

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Creates the table without dropping it first, so this fails if the table already exists.
     */
    public final void upgradeToCareTeamSupport(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

}
