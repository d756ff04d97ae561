/*
 * Stores patient records in a local SQLite table and answers every patient lookup the app makes
 * from it: by id, by a set of ids, the sorted active census, invite lists, and progressive
 * searches over inactive patients. Active patients are cached twice, as a sorted list and as an id
 * set, both replaced together under one lock in getActivePatients; single-patient reads consult
 * the id set first. Inactive searches try last name first and, in review mode when nothing was
 * found, then MRN, cell phone and date of birth, each handing batches to a QueryResultsHandler.
 * Writes go through the nested Inserter, which can publish a PatientUpdate per changed patient.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.common.base.CharMatcher;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDSyncUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.SimpleObservable;
import com.fenrolio.android.data.CensusSortOrder;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.PatientAdvancedSearchUtils;
import com.fenrolio.android.util.TaggedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;

public final class PatientsTableHelper implements TableHelper<Patient> {
    /**
     * Logger tagged with the class name; TAG below is used separately as the performance trace
     * category for searches.
     */
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "PatientsTableHelper");
    final private static String TAG = "PatientSearch";
    /**
     * Table name shared by every statement here and by the hard-coded 'patients' in the
     * sqlite_master count query.
     */
    public static final String TABLE_NAME = "patients";
    public static final String COLUMN_PATIENT_NAME = "name";
    public static final String COLUMN_FIRST_FOUR = "firstFour";
    private static final String COLUMN_CLINICAL_NOTE = "note";
    private static final String COLUMN_SSN = "ssn";
    private static final String COLUMN_MRN = "mrn";
    private static final String COLUMN_IS_ACTIVE = "active";
    private static final String COLUMN_DOB = "dob";
    private static final String COLUMN_SEX = "sex";
    private static final String COLUMN_PCP_ID = "pcpId";
    private static final String COLUMN_OTHER_PCP_NOTE = "otherPcpNote";
    private static final String COLUMN_OWNING_PROVIDER_ID = "owningDoctor";
    private static final String COLUMN_CELLPHONE = "cellPhone";
    private static final String COLUMN_INVITE_STATUS = "inviteStatus";
    private static final String COLUMN_ADMIT_DATE = "admitDate";
    private static final String COLUMN_DISCHARGE_DATE = "dischargeDate";
    private static final String COLUMN_LOCATION_ID = "location";
    private static final String COLUMN_ROOM = "room";
    private static final String COLUMN_ROUNDING_PROVIDER_ID = "roundingDoctor";
    // Indicates that we should force the cache to refresh from the database
    public static final int FORCE_REFRESH_FROM_DATABASE = 1;
    // Indicates that we do not want the cache to be refreshed from the database but it is okay to use
    // the current cache results (if the cache is non-null, etc.)
    public static final int CAN_USE_CACHED = 2;
    // Indicates that the cached results should not be used
    public static final int DONT_USE_CACHED = 0;
    /**
     * Column order used by every SELECT and by SQL_INSERT, whose placeholders bind in this order;
     * getAcceptedInvitePatientsForContacts also reads id and name at positions 0 and 1, so a new
     * column must go at the same position in all three projections below.
     */
    private static final String ALL_COLUMNS = "id, name, firstFour, note, ssn, mrn, active, dob, sex, pcpId, otherPcpNote, owningDoctor, cellPhone, inviteStatus, roundingDoctor, admitDate, dischargeDate, room, location";
    /**
     * Same projection with the literal 0 in the active slot, so rows found by the census-group
     * inactive searches read as inactive whatever their stored flag is.
     */
    private static final String ALL_COLUMNS_INACTIVE = "id, name, firstFour, note, ssn, mrn, 0, dob, sex, pcpId, otherPcpNote, owningDoctor, cellPhone, inviteStatus, roundingDoctor, admitDate, dischargeDate, room, location";
    /**
     * Multi-census projection: the literal 1 marks every row as active, and the census group's
     * profile id takes the rounding-provider slot, so the rounding provider comes from the group
     * membership rather than from the patient row.
     */
    private static final String ALL_COLUMNS_WITH_CENSUS_GROUP_ROUNDING = "id, name, firstFour, note, ssn, mrn, 1, dob, sex, pcpId, otherPcpNote, owningDoctor, cellPhone, inviteStatus, censusGroups.census_groups_profile_id, admitDate, dischargeDate, room, location";
    /**
     * Takes one argument, the census group id; only patients with a membership row in censusGroups
     * for that group are returned.
     */
    private static final String SQL_SELECT_CENSUS_PATIENTS = "SELECT  " + ALL_COLUMNS_WITH_CENSUS_GROUP_ROUNDING + " FROM " + PatientsTableHelper.TABLE_NAME + " INNER JOIN censusGroups ON censusGroups.census_groups_patient_id = " + PatientsTableHelper.TABLE_NAME + ".id WHERE censusGroups.census_groups_group_id = ?  ";
    /**
     * Single-census active list; it has no ORDER BY because getActivePatients sorts in Java by the
     * selected census sort order.
     */
    private static final String SQL_SELECT_ACTIVE =
            "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE " + COLUMN_IS_ACTIVE + " = 1";
    /**
     * Matches on the firstFour column, so the bound argument is the first four letters plus '%'
     * and finer name filtering happens in Java.
     */
    private static final String SQL_SELECT_ALL_PATIENTS_SEARCH = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME
            + " WHERE " + COLUMN_FIRST_FOUR + " LIKE ?";
    /**
     * inviteStatus 2 selects the patients the accepted-invite lists return; served by the
     * InviteStatus index on (inviteStatus, firstFour).
     */
    private static final String SQL_SELECT_ACCEPTED_INVITE_PATIENTS =
            "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE " + COLUMN_INVITE_STATUS + " = 2 ORDER BY " + COLUMN_FIRST_FOUR;
    /**
     * Reads only id and name for the contacts list, avoiding the cost of building full patients.
     */
    private static final String SQL_SELECT_ACCEPTED_INVITE_PATIENTS_FAST =
            "SELECT id, name FROM " + TABLE_NAME + " WHERE " + COLUMN_INVITE_STATUS + " = 2 ORDER BY " + COLUMN_FIRST_FOUR;
    /**
     * INSERT OR REPLACE keyed on the id primary key, so re-syncing an existing patient overwrites
     * the whole row instead of failing.
     */
    public static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME
            + " (" + ALL_COLUMNS + ")  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    public static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE id = ?";
    /**
     * The placeholder is replaced by PMDUtils.addCollectionToQuery with the id collection, so this
     * statement is run with no bound arguments.
     */
    private static final String SQL_GET_PATIENTS_BY_IDS = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE id IN " + PMDUtils.LIST_PLACEHOLDER;
    private static final String SQL_GET_PATIENT_BY_ID = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE id = ?";
    /**
     * firstFour uses nocase collation, so the '=' and LIKE comparisons on it and ORDER BY
     * firstFour ignore letter case; name, note and ssn are BLOB columns.
     */
    private static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + "("
                    + "id INTEGER PRIMARY KEY,"
                    + COLUMN_PATIENT_NAME + " BLOB NOT NULL,"
                    + COLUMN_FIRST_FOUR + " TEXT NOT NULL collate nocase,"
                    + COLUMN_SEX + " TINYINT NOT NULL,"
                    + COLUMN_DOB + " INTEGER,"
                    + COLUMN_CLINICAL_NOTE + " BLOB,"
                    + COLUMN_MRN + " TEXT,"
                    + COLUMN_SSN + " BLOB,"
                    + COLUMN_PCP_ID + " INTEGER,"
                    + COLUMN_OTHER_PCP_NOTE + " TEXT,"
                    + COLUMN_OWNING_PROVIDER_ID + " INTEGER,"
                    + COLUMN_CELLPHONE + " TEXT,"
                    + COLUMN_INVITE_STATUS + " INTEGER,"
                    + COLUMN_IS_ACTIVE + " SMALLINT NOT NULL,"
                    + COLUMN_LOCATION_ID + " INTEGER NOT NULL,"
                    + COLUMN_ADMIT_DATE + " INTEGER,"
                    + COLUMN_DISCHARGE_DATE + " INTEGER,"
                    + COLUMN_ROOM + " TEXT,"
                    + COLUMN_ROUNDING_PROVIDER_ID + " INTEGER"
                    + ");";
    /**
     * These three indexes have no IF NOT EXISTS; onCreate drops the table first, which in SQLite
     * also drops its indexes, so recreating them does not collide.
     */
    private static final String SQL_CREATE_INDEX1 = "CREATE INDEX Active ON " + TABLE_NAME + "(" + COLUMN_IS_ACTIVE + ");";
    /**
     * SQLite compares index names without regard to case, so the 'indexed by firstFour' clause in
     * the last-name searches resolves to this FirstFour index.
     */
    private static final String SQL_CREATE_INDEX2 = "CREATE INDEX FirstFour ON " + TABLE_NAME + "(" + COLUMN_FIRST_FOUR + " ASC, " + COLUMN_IS_ACTIVE + ");";
    private static final String SQL_CREATE_INDEX3 = "CREATE INDEX InviteStatus ON " + TABLE_NAME + "(" + COLUMN_INVITE_STATUS + ", " + COLUMN_FIRST_FOUR + " ASC);";
    /**
     * The MRN, CellPhone and Dob indexes use IF NOT EXISTS because createMrnCellPhoneDobIndexes
     * can also be run on an existing database; numInactivePatientIndexes counts exactly these
     * three names.
     */
    private static final String SQL_CREATE_INDEX_MRN = "CREATE INDEX IF NOT EXISTS Mrn ON " + TABLE_NAME + "(" + COLUMN_MRN + " collate nocase, " + COLUMN_IS_ACTIVE + ", " + COLUMN_FIRST_FOUR + " ASC);";
    private static final String SQL_CREATE_INDEX_CELL_PHONE = "CREATE INDEX IF NOT EXISTS CellPhone ON " + TABLE_NAME + "(" + COLUMN_CELLPHONE + " collate nocase, " + COLUMN_IS_ACTIVE + ", " + COLUMN_FIRST_FOUR + " ASC);";
    private static final String SQL_CREATE_INDEX_CELL_DOB = "CREATE INDEX IF NOT EXISTS Dob ON " + TABLE_NAME + "(" + COLUMN_DOB + ", " + COLUMN_IS_ACTIVE + ", " + COLUMN_FIRST_FOUR + " ASC);";

    // Search results last published to the census grid
    private List<Patient> lastPublishedSearchResults = null;
    // Holds updates on patients
    private Observable<PatientUpdate> patientUpdatesObservable = new SimpleObservable<>();

    /**
     * Plug-in the proper fragment of the SQL Select statement for doing inactive patient searches, using the specified comparison operator.
     *
     * @param comparison the SQL comparison operator, such as =, LIKE, <, >, etc.
     * @return the SQL Select statement for doing inactive patient searches, using the specified comparison operator.
     */
    private static String sqlSelectInactiveSearchLastName(final boolean useIndex, final String comparison) {
        // With useIndex the query carries INDEXED BY, which makes SQLite fail the statement if
        // that index is missing rather than fall back to a scan. The comparison is '=' when four
        // or more letters of last name were typed and LIKE otherwise.
        return "SELECT " + ALL_COLUMNS + " FROM " + PatientsTableHelper.TABLE_NAME + (useIndex ? " indexed by " + PatientsTableHelper.COLUMN_FIRST_FOUR : "") +
                                " WHERE " + PatientsTableHelper.COLUMN_IS_ACTIVE + " = 0 AND " + PatientsTableHelper.COLUMN_FIRST_FOUR + " " + comparison + " ?" +
                                " ORDER BY " + PatientsTableHelper.COLUMN_FIRST_FOUR;
    }
    /**
     * Multi-census variant: it has no active filter and instead excludes patients that belong to
     * the selected census group, binding the name argument first and the group id second, in that
     * order.
     */
    private static String sqlSelectInactiveSearchCensusGroupLastName(final boolean useIndex, final String comparison) {
        return "SELECT " + ALL_COLUMNS_INACTIVE + " FROM " + PatientsTableHelper.TABLE_NAME + (useIndex ? " indexed by " + PatientsTableHelper.COLUMN_FIRST_FOUR : "") +
                " WHERE " + PatientsTableHelper.COLUMN_FIRST_FOUR + " " + comparison + " ?  AND " + "id NOT IN (SELECT census_groups_patient_id FROM censusGroups WHERE census_groups_group_id = ?)" +
                " ORDER BY " + PatientsTableHelper.COLUMN_FIRST_FOUR;
    }
    /**
     * Builds the SQL Select statement for doing inactive patient searches by MRN.
     *
     * @return the SQL Select statement for doing inactive patient searches by MRN.
     */
    private static String sqlSelectInactiveSearchMrn(final boolean useIndex) {
        // Requires the Mrn index when useIndex is true; the MRN argument always arrives with a
        // trailing '%', giving a prefix match.
        return "SELECT " + ALL_COLUMNS + " FROM " + PatientsTableHelper.TABLE_NAME + (useIndex ? " indexed by Mrn" : "") +
                        " WHERE " + PatientsTableHelper.COLUMN_IS_ACTIVE + " = 0 AND " + PatientsTableHelper.COLUMN_MRN + " LIKE ?" +
                        " ORDER BY " + PatientsTableHelper.COLUMN_FIRST_FOUR;
    }
    /**
     * Binds the MRN pattern first and the census group id second, excluding members of that group.
     */
    private static String sqlSelectInactiveSearchCensusGroupMrn(final boolean useIndex) {
        return "SELECT " + ALL_COLUMNS_INACTIVE + " FROM " + PatientsTableHelper.TABLE_NAME + (useIndex ? " indexed by Mrn" : "") +
                " WHERE " + PatientsTableHelper.COLUMN_MRN + " LIKE ? AND " + "id NOT IN (SELECT census_groups_patient_id FROM censusGroups WHERE census_groups_group_id = ?)" +
                " ORDER BY " + PatientsTableHelper.COLUMN_FIRST_FOUR;
    }
    /**
     * Builds the SQL Select statement for doing inactive patient searches by cell phone.
     *
     * @return the SQL Select statement for doing inactive patient searches by cell phone.
     */
    private static String sqlSelectInactiveSearchCellPhone(final boolean useIndex) {
        // The argument is the normalised phone text plus '%', so this is a prefix match on the
        // stored cell phone.
        return "SELECT " + ALL_COLUMNS + " FROM " + PatientsTableHelper.TABLE_NAME + (useIndex ? " indexed by CellPhone" : "") +
                            " WHERE " + PatientsTableHelper.COLUMN_IS_ACTIVE + " = 0 AND " + PatientsTableHelper.COLUMN_CELLPHONE + " LIKE ?" +
                            " ORDER BY " + PatientsTableHelper.COLUMN_FIRST_FOUR;
    }
    /**
     * Binds the phone pattern first and the census group id second, excluding members of that
     * group.
     */
    private static String sqlSelectInactiveSearchCensusGroupCellPhone(final boolean useIndex) {
        return "SELECT " + ALL_COLUMNS_INACTIVE + " FROM " + PatientsTableHelper.TABLE_NAME + (useIndex ? " indexed by CellPhone" : "") +
                " WHERE " + PatientsTableHelper.COLUMN_CELLPHONE + " LIKE ?  AND " + "id NOT IN (SELECT census_groups_patient_id FROM censusGroups WHERE census_groups_group_id = ?)" +
                " ORDER BY " + PatientsTableHelper.COLUMN_FIRST_FOUR;
    }
    /**
     * Builds the SQL Select statement for doing inactive patient searches by a date of birth range.
     *
     * @return the SQL Select statement for doing inactive patient searches by a date of birth range.
     */
    private static String sqlSelectInactiveSearchDob(final boolean useIndex) {
        // Takes two arguments, the start and end of the birth-date range in epoch milliseconds,
        // and both bounds are inclusive.
        return "SELECT " + ALL_COLUMNS + " FROM " + PatientsTableHelper.TABLE_NAME + (useIndex ? " indexed by Dob " : "") +
                            " WHERE " + PatientsTableHelper.COLUMN_IS_ACTIVE + " = 0 AND " + PatientsTableHelper.COLUMN_DOB + " >= ? AND " + PatientsTableHelper.COLUMN_DOB + " <= ?" +
                            " ORDER BY " + PatientsTableHelper.COLUMN_FIRST_FOUR;
    }
    /**
     * Binds the two date bounds, then the census group id as the third argument.
     */
    private static String sqlSelectInactiveSearchCensusGroupDob(final boolean useIndex) {
        return "SELECT " + ALL_COLUMNS_INACTIVE + " FROM " + PatientsTableHelper.TABLE_NAME + (useIndex ? " indexed by Dob " : "") +
                " WHERE " + PatientsTableHelper.COLUMN_DOB + " >= ? AND " + PatientsTableHelper.COLUMN_DOB + " <= ?  AND " + "id NOT IN (SELECT census_groups_patient_id FROM censusGroups WHERE census_groups_group_id = ?)" +
                " ORDER BY " + PatientsTableHelper.COLUMN_FIRST_FOUR;
    }

    /**
     * Static, so one lock guards the caches of every instance; getActivePatients and
     * hasCachedActivePatient take it.
     */
    private final static Object activePatientsCacheLock = new Object();
    /**
     * Ids of the patients in activePatientObjectsCache; null until the first load and after
     * onCreate, and replaced together with that list.
     */
    private Set<Long> activePatientIDsCache = null;
    /**
     * Active patients in the selected census sort order, holding all locations; location filtering
     * happens per call.
     */
    private List<Patient> activePatientObjectsCache = null;


    @Override
    public final Inserter getBulkInserter(Context context) {
        // Each call builds a new Inserter with its own disableIndividualUpdates flag, starting
        // off.
        return Inserter.create(context, this);
    }



    /**
     * Subscribers receive a PatientUpdate each time an Inserter reports a changed patient, unless
     * that inserter disabled individual updates.
     */
    public Observable<PatientUpdate> observePatientUpdates() {
        return patientUpdatesObservable;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The caches are cleared before the table is rebuilt so no reader is served patients from
        // the dropped table.
        PatientsTableHelper.this.activePatientIDsCache = null;
        PatientsTableHelper.this.activePatientObjectsCache = null;
        PatientsTableHelper.this.lastPublishedSearchResults = null;
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);
        db.execSQL(SQL_CREATE_INDEX1);
        db.execSQL(SQL_CREATE_INDEX2);
        db.execSQL(SQL_CREATE_INDEX3);
        // The MRN, cell phone and date-of-birth indexes are created here too, so a newly created
        // table supports every indexed inactive search.
        createMrnCellPhoneDobIndexes(db);
    }

    /**
     * Public entry point for adding the three search indexes to an existing database; the IF NOT
     * EXISTS clauses make repeated calls harmless.
     */
    public void createMrnCellPhoneDobIndexes(Context context) {
        createMrnCellPhoneDobIndexes(DatabaseAdapter.get(context).getWritableDatabase());
    }
    private void createMrnCellPhoneDobIndexes(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_INDEX_MRN);
        db.execSQL(SQL_CREATE_INDEX_CELL_PHONE);
        db.execSQL(SQL_CREATE_INDEX_CELL_DOB);
    }

    /**
     * Dropping the table also removes every index on it, which is why onCreate can recreate all of
     * them afterwards.
     */
    private final void dropTablesIfExists(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    }

    void onPatientUpdated(Context context, long patientId) {
        // Reads with useCache false so the update carries the row as it is in the database now;
        // for a patient with no row the update carries whatever getPatient returns.
        this.patientUpdatesObservable.onNext(new PatientUpdate(PatientsTableHelper.this.getPatient(patientId, context, false), context));
    }

    public final Patient getPatient(long patientId, Context context, boolean useCache) {
        // In multi-census mode a patient outside the currently selected census group is returned
        // as a copy from cloneWithActiveInfoOrDischargeDateInactive, given the active info and 0L,
        // so callers of this overload see the patient in that inactive form.
        Patient patient = getPatient(patientId, DatabaseAdapter.get(context), useCache);
        if (PMDUtils.isMultiCensus(context) && patient != null && !DatabaseHelper.get().getCensusGroups().isPatientInCurrentlySelectedCensusGroup(context, patientId)) {
            return patient.cloneWithActiveInfoOrDischargeDateInactive(patient.getActivePatientInfo(), 0L);
        } else {
            return patient;
        }
    }

    public final Patient getPatient(long patientId, DatabaseAdapter adapter, boolean useCache) {
        // Ids of zero or below never reach the database and yield null.
        if (patientId <= 0) {
            return null;
        }
        if (useCache) {
            // Quickly check the cache for the patient. It will be available if the
            // user has recently seen that patient in active census and the census page
            // isn't waiting for the patients cache to refresh
            if (this.activePatientIDsCache != null && this.activePatientIDsCache.contains(patientId)) {
                // The id set says the patient was in the last active load; the object is then
                // found by a linear scan of the cached list, falling through to a database read if
                // it is not there.
                Patient patient = getFromActivePatients(patientId, adapter.getContext());
                if (patient != null) {
                    return patient;
                }
            }
        }
        // Only the first row is used; when no row matches, setResult is never called and the
        // handler's default result is returned.
        final QueryResultHandler<Patient> handler = new QueryResultHandler<Patient>() {
            @Override
            public final void handleResult(Cursor result) {
                if (result.moveToFirst()) {
                    this.setResult(Patient.createFromCursor(result));
                }
            }
        };
        adapter.rawQuery(SQL_GET_PATIENT_BY_ID, new String[]{String.valueOf(patientId)}, handler);
        return handler.getResult();

    }

    /**
     * Returns an empty map for null or empty input without querying; ids with no row are simply
     * absent from the map, and a null patient from the cursor is skipped.
     */
    public final Map<Long, Patient> getPatients(Set<Long> patientIds, Context context) {
        final Map<Long, Patient> patientMap = new HashMap<>();

        //Do not query if there are no ids
        if(patientIds == null || patientIds.isEmpty()){
            return patientMap;
        }

        QueryResultHandler<Patient> handler = new QueryResultHandler<Patient>() {
            @Override
            public final void handleResult(Cursor result) {
                while (result.moveToNext()) {
                    Patient patient = Patient.createFromCursor(result);
                    if(patient != null){
                        patientMap.put(patient.getId(), patient);
                    }
                }
            }
        };

        // The id collection is written into the SQL text in place of the list placeholder, which
        // is why rawQuery below receives null arguments.
        String selectQuery = PMDUtils.addCollectionToQuery(SQL_GET_PATIENTS_BY_IDS, patientIds);
        DatabaseAdapter adapter = DatabaseAdapter.get(context);
        adapter.rawQuery(selectQuery, null, handler);
        return patientMap;
    }

    /**
     * Reads the cached active list via getActivePatients with CAN_USE_CACHED, which reloads and
     * re-sorts from the database if the list cache is null, then scans it for the id.
     */
    private final Patient getFromActivePatients(long patientId, Context context) {
        List<Patient> patients = Collections.unmodifiableList(getActivePatients(context, CAN_USE_CACHED, null));
        if (patients != null) {
            for (Patient p : patients) {
                if (p != null && p.getId() == patientId) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * A null locationIds keeps every patient; otherwise only patients whose location id is in the
     * set are kept, preserving the sorted order. An empty set therefore returns an empty list.
     */
    private final List<Patient> getActivePatientsInLocations(List<Patient> patients, Set<Long> locationIds) {
        List<Patient> patientsInLocations = new ArrayList<>();
        for (int i = 0; i < patients.size(); i++) {
            Patient thisPatient = patients.get(i);
            if (locationIds == null || locationIds.contains(thisPatient.getLocationId())) {
                patientsInLocations.add(thisPatient);
            }
        }
        return patientsInLocations;
    }

    /**
     * Only CAN_USE_CACHED with a loaded cache skips the database; every other cacheDisposition
     * value, including FORCE_REFRESH_FROM_DATABASE and DONT_USE_CACHED, reloads and replaces the
     * cache. The whole load runs under the lock, so concurrent callers wait rather than load
     * twice.
     */
    public final List<Patient> getActivePatients(Context context, int cacheDisposition, Set<Long> locationIds) {
        synchronized (activePatientsCacheLock) {
            if (cacheDisposition == CAN_USE_CACHED && this.activePatientObjectsCache != null) {
                return getActivePatientsInLocations(this.activePatientObjectsCache, locationIds);
            }

            // New collections are built so the old cache stays intact until the assignments at the
            // end.
            final List<Patient> active = new ArrayList<>(500);
            final Set<Long> activePatientIDs = new HashSet<>(500);
            String sql = SQL_SELECT_ACTIVE;
            String[] args = null;
            // Multi-census mode switches to the census-group join, which needs exactly one
            // argument: the selected group id.
            if (PMDUtils.isMultiCensus(context)) {
                sql = SQL_SELECT_CENSUS_PATIENTS;
                Long censusGroup = Singletons.getCensusSettings().getSelectedCensusGroupId();
                if(censusGroup == null){
                    if (PMDSyncUtils.isInitialSync) {
                        PMDUtils.logComment("Trying to load active patients for a multi-census configuration but the selected census is null" +
                                " but we seem to be initial syncing... Adding workaround...");
                    } else {
                        PMDUtils.logError(new IllegalStateException("Trying to load active patients for a multi-census" +
                            " configuration but the selected census is null"));
                    }
                    // With no selected group an empty string is bound so the one-argument query
                    // can still run; during initial sync this is only logged as a comment,
                    // otherwise as an error.
                    args = new String[]{""};
                }else{
                    args = new String[]{String.valueOf(censusGroup)};
                }
            }
            final QueryResultHandler<Patient> handler = new QueryResultHandler<Patient>() {
                @Override
                public final void handleResult(Cursor result) {
                    while (result.moveToNext()) {
                        Patient patient = Patient.createFromCursor(result);
                        active.add(patient);
                        activePatientIDs.add(patient.getId());
                    }
                }
            };

            // The visit cache fetched next is passed to the two visit-date comparators.
            DatabaseAdapter.get(context).rawQuery(sql, args, handler);
            // Order the patients by the selected census sort order
            CensusSortOrder censusSortOrder = Singletons.getCensusSettings().getSelectedSortOrder();
            VisitCache cache = DatabaseHelper.get().getVisits().getVisitCache(CAN_USE_CACHED);
            // A sort order not listed here leaves the patients in the order the query returned
            // them.
            switch (censusSortOrder) {
                case LOCATION_ROOM_NAME:
                    Collections.sort(active, new PatientSortByLocRoomName(context, true));
                    break;
                case LOCATION_ROOMDESC_NAME:
                    Collections.sort(active, new PatientSortByLocRoomName(context, false));
                    break;
                case LOCATION_VISITDATE_NAME:
                    Collections.sort(active, new PatientSortByLocVisitDateName(context, cache, true));
                    break;
                case LOCATION_VISITDATEDESC_NAME:
                    Collections.sort(active, new PatientSortByLocVisitDateName(context, cache, false));
                    break;
                case LOCATION_NAME:
                    Collections.sort(active, new PatientSortByLocName(context));
                    break;
                case ROOM_NAME:
                    Collections.sort(active, new PatientSortByRoomName(context, true));
                    break;
                case NAME:
                    Collections.sort(active, new PatientSortByName(context));
                    break;
            }

            // Both caches are replaced together with complete data, so hasCachedActivePatient and
            // getPatient see the new id set only alongside the new list.
            this.activePatientObjectsCache = active;
            this.activePatientIDsCache = activePatientIDs;

            // The cache holds all locations; the filtered copy is what the caller gets.
            return getActivePatientsInLocations(active, locationIds);
        }
    }

    /**
     * Gets full list of patient objects which match the given search string
     */
    public final List<Patient> getAllPatientsMatchingSearch(final String lastName, final String firstName, Context context) {
        final List<Patient> patients = new ArrayList<>(250);
        // The database is narrowed by the first four letters only; for lastName 'Johnson' the
        // argument is 'John%', and the full last-name and first-name prefixes are checked in Java
        // below.
        final String[] args = new String[]{StringUtils.left(lastName, 4) + "%"};

        final QueryResultHandler<Patient> handler = new QueryResultHandler<Patient>() {
            @Override
            public final void handleResult(Cursor result) {
                while (result.moveToNext()) {
                    Patient p = Patient.createFromCursor(result);
                    // Both checks ignore case; an empty firstName accepts every first name because
                    // every string starts with the empty string.
                    if (StringUtils.startsWithIgnoreCase(p.getLastName(context), lastName) &&
                            StringUtils.startsWithIgnoreCase(p.getFirstAndMiddleName(context), firstName)) {
                        patients.add(p);
                    }
                }
            }
        };
        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_ALL_PATIENTS_SEARCH, args, handler);
        //sort by last name/first name
        Collections.sort(patients, new PatientSortByName(context));
        return patients;
    }

    /**
     * Counts which of the three named search indexes exist on the patients table; a null or
     * unparsable count is reported as 0 instead of throwing.
     */
    public int numInactivePatientIndexes(Context context){

        int result;
        String patientIndexCount = DatabaseUtils.stringForQuery(DatabaseAdapter.get(context).getReadableDatabase(), "select count(*) from sqlite_master where type = 'index' and tbl_name = 'patients' and name in ('Mrn', 'CellPhone', 'Dob')", null);
        if (patientIndexCount != null) {
            try {
                result = Integer.parseInt(patientIndexCount);
            } catch (Throwable t) {
                PMDUtils.logError(t);
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    public boolean doInactivePatientSearchIndexesExist(Context context) {
        // True only when all three of Mrn, CellPhone and Dob are present, which the INDEXED BY
        // clauses of the inactive searches need.
        return numInactivePatientIndexes(context) == 3;
    }

    /**
     * Shared search loop for every inactive search: it builds the arguments, picks the single- or
     * multi-census SQL, and streams matching patients into results, publishing batches to
     * resultsHandler during last-name searches. The caller publishes what is left in results
     * afterwards.
     */
    private void loadInactivePatientsMatchingSearch(final boolean isLastNameSearch, final long thisSearchStartTime, final MutableLong mostRecentSearchStartTime,
            final QueryResultsHandler resultsHandler, boolean isMultiCensus, String sql, String multiCensusSql, final List<Patient> results, String localSearchText, List<String> preparedArgs, Long censusGroupID, boolean addPercent, final Context context) {

        String theLastName = null;
        String firstName = "";

        if (isLastNameSearch) {
            // Only last-name searches parse the text; 'Smith, Jo' gives last name 'Smith' and
            // first name 'Jo', and text without a comma is all last name.
            String[] splitName = StringUtils.split(localSearchText, ',');
            if (splitName.length > 0) {
                theLastName = StringUtils.trim(splitName[0]);
            } else {
                theLastName = localSearchText;
            }
            if (splitName.length > 1) {
                firstName = StringUtils.trim(splitName[1]);
            }
        }
        // Effectively final copies so the anonymous handler below can read them.
        final String lastNameFilter = theLastName;
        final String firstNameFilter = firstName;

        final QueryResultHandler<Patient> searchRaw = new QueryResultHandler<Patient>() {
            @Override
            public void handleResult(Cursor result) {
                String initialSort = null;
                // Reading stops as soon as a newer search has started, because
                // mostRecentSearchStartTime then exceeds this search's start time; already
                // gathered results stay in the list.
                while (result.moveToNext() && thisSearchStartTime >= mostRecentSearchStartTime.longValue()) {

                    Patient p = Patient.createFromCursor(result);
                    if(isLastNameSearch){
                        // The group key is the first (typed length + 1) letters of firstFour;
                        // typing 'Sm' groups rows by three letters, such as 'Smi' and 'Smo'.
                        if (initialSort == null) {
                            initialSort = StringUtils.left(p.getFirstFourLettersOfLastName(), lastNameFilter.length() + 1);
                        }

                        // Since search results are coming back sorted, any time we hit a difference in next sort
                        // we can publish the results we received, then continue processing patients
                        String nextSort = StringUtils.left(p.getFirstFourLettersOfLastName(), lastNameFilter.length() + 1);
                        // Rows arrive ordered by firstFour, so a key change means the previous
                        // group is complete.
                        boolean sortfound = StringUtils.equalsIgnoreCase(nextSort, StringUtils.left(initialSort, lastNameFilter.length() + 1));

                        // A finished group is sorted by name and published, then cleared, so
                        // results only holds rows not yet published. This runs before the filters
                        // below, so a group is closed even when the current row is then dropped.
                        if (!sortfound) {
                            // Sort the patients list
                            Collections.sort(results, new PatientSortByName(context));
                            resultsHandler.addMore(results);
                            results.clear();
                            initialSort = StringUtils.left(p.getFirstFourLettersOfLastName(), lastNameFilter.length() + 1);
                        }

                        // The database only matched four letters, so a typed last name longer than
                        // four letters is checked in full here; 'Smithson' matches on 'Smit' and
                        // rejects 'Smith'.
                        if(lastNameFilter.length() > 4 && !StringUtils.startsWithIgnoreCase(p.getLastName(context), lastNameFilter)) {
                            continue;
                        }

                        // A blank first-name part accepts the row; otherwise the first-and-middle
                        // name must start with it, ignoring case.
                        if (StringUtils.isBlank(firstNameFilter) || StringUtils.startsWithIgnoreCase(p.getFirstAndMiddleName(context), firstNameFilter)) {
                            results.add(p);
                        }

                    }else{
                        // MRN, phone and date searches are already exact in SQL and keep every
                        // row, published once by the caller.
                        results.add(p);
                    }
                }
            }
        };

        //Gathering arguments list
        List<String> arguments = new ArrayList<>();
        // Date searches pass their range bounds as prepared arguments; every other search builds
        // one argument from the text.
        if(preparedArgs == null){
            //There are no prepared args, create a new list of args
            String searchArg = String.format("%s%s", isLastNameSearch ? StringUtils.left(theLastName, 4) : localSearchText, addPercent ? "%" : "");
            arguments.add(searchArg);
        }else{
            //Prepared arguments
            arguments.addAll(preparedArgs);
        }

        String query = sql;
        // The multi-census SQL puts the census group placeholder after the search placeholders, so
        // the group id is appended last.
        if(isMultiCensus){
            query = multiCensusSql;
            if(censusGroupID == null){
                PMDUtils.logError(new IllegalStateException("Trying to load inactive patients for a multi-census configuration but the selected census is null"));
            }
            arguments.add(String.valueOf(censusGroupID));
        }
        String argsList = TextUtils.join(",", arguments);
        PMDUtils.logComment("inside loadInactivePatientsMatchingSearch - query: [" + query + "], argumentsList: [" + argsList + "], isMultiCensus: [" + isMultiCensus + "]");

        // The whole query, including the streaming handler and any batches it publishes, is timed
        // under the search category.
        TimeTrace searchTrace = Singletons.getPerformanceMonitoring().startTrace(TAG, "SearchInactivePatients");
        searchTrace.putAttribute("query", query);

        DatabaseAdapter.get(context).rawQuery(query, arguments.toArray(new String[arguments.size()]), searchRaw);

        searchTrace.finish();
    }

    /**
     * Chooses the comparison by the length of the last-name part: with four or more letters
     * firstFour can be compared with '=', and with fewer a LIKE prefix is needed.
     */
    private void accumulateInactivePatientsMatchingLastNameSearch(final long thisSearchStartTime, final MutableLong mostRecentSearchStartTime,
            final QueryResultsHandler resultsHandler, boolean isMultiCensus, String searchText,
            Long censusGroupId, final List<Patient> results, Context context) {

        // A comma separates the last name from the first name; only the last name picks the operator
        String localSearchText = searchText;
        // The full search text, comma included, is still passed on below, because the loader
        // splits out the first name itself.
        String[] splitName = StringUtils.split(localSearchText, ",");
        if (splitName.length > 0) {
            localSearchText = StringUtils.trim(splitName[0]);
        }

        String op = "=";
        boolean addPercent = false;
        // For 'Sm' the operator becomes LIKE with argument 'Sm%'; for 'Smith, Jo' it stays '='
        // with argument 'Smit'.
        if (StringUtils.left(localSearchText, 4).length() < 4) {
            op = "LIKE";
            addPercent = true;
        }

        loadInactivePatientsMatchingSearch(true, thisSearchStartTime, mostRecentSearchStartTime, resultsHandler, isMultiCensus,
                sqlSelectInactiveSearchLastName(true, op), sqlSelectInactiveSearchCensusGroupLastName(true, op), results, searchText, null, censusGroupId, addPercent, context);
    }

    private void accumulateInactivePatientsMatchingMrnSearch(final long thisSearchStartTime,
            final MutableLong mostRecentSearchStartTime,
            final QueryResultsHandler resultsHandler, boolean isMultiCensus, String searchText,
            Long censusGroupId, final List<Patient> results, Context context) {

        // MRN search matches by prefix (addPercent true) and publishes nothing until the caller's
        // final addMore.
        loadInactivePatientsMatchingSearch(false, thisSearchStartTime,
                mostRecentSearchStartTime, resultsHandler, isMultiCensus,
                sqlSelectInactiveSearchMrn(true),
                sqlSelectInactiveSearchCensusGroupMrn(true),
                results, searchText, null, censusGroupId, true, context);
    }

    private void accumulateInactivePatientsMatchingCellPhoneSearch(final long thisSearchStartTime,
            final MutableLong mostRecentSearchStartTime,
            final QueryResultsHandler resultsHandler, boolean isMultiCensus, String searchText,
            Long censusGroupId, final List<Patient> results, Context context) {

        // The helper returns two forms of the text: the first decides whether a search happens at
        // all, and the second is what is searched for.
        Pair<String, String> both = PMDUtils.toStandardCellPhoneSearchText(searchText);
        String scrubbedSearchText = both.first;
        String searchTextAsPhoneNumber = both.second;

        PMDUtils.logComment("inside accumulateInactivePatientsMatchingCellPhoneSearch" +
                ", scrubbedSearchText: [" + scrubbedSearchText + "], searchTextAsPhoneNumber: [" + searchTextAsPhoneNumber + "]");

        boolean everythingIsANumber = CharMatcher.inRange('0', '9').matchesAllOf(scrubbedSearchText);
        // Only a text of exactly ten digits triggers the query; anything else does nothing,
        // leaving results unchanged.
        if (everythingIsANumber && scrubbedSearchText.length() == 10) {

            loadInactivePatientsMatchingSearch(false,
                    thisSearchStartTime, mostRecentSearchStartTime, resultsHandler,
                    isMultiCensus, sqlSelectInactiveSearchCellPhone(true), sqlSelectInactiveSearchCensusGroupCellPhone(true),
                    results, searchTextAsPhoneNumber, null, censusGroupId, true, context);
        }
    }

    private void accumulateInactivePatientsMatchingDoBSearch(final long thisSearchStartTime, final MutableLong mostRecentSearchStartTime,
            final QueryResultsHandler resultsHandler, boolean isMultiCensus, String searchText,
            Long censusGroupId, final List<Patient> results, Context context) {

        // A null pair means the text is not a date, and the search is skipped with a log comment.
        Pair<Date, Date> searchDates = PMDUtils.parseDateAsPatientDob(searchText);
        if (searchDates != null) {
            // Both bounds are bound as epoch milliseconds, matching the INTEGER dob column, so the
            // inclusive range query compares numbers.
            String dobStart = Long.toString(searchDates.first.getTime());
            String dobEnd = Long.toString(searchDates.second.getTime());
            List<String> args = new ArrayList<>();
            args.add(dobStart);
            args.add(dobEnd);
            loadInactivePatientsMatchingSearch(false, thisSearchStartTime,
                    mostRecentSearchStartTime, resultsHandler, isMultiCensus,
                    sqlSelectInactiveSearchDob(true),
                    sqlSelectInactiveSearchCensusGroupDob(true),
                    results, null, args, censusGroupId, false, context);

        } else {
            PMDUtils.logComment("unable to parse date: [" + searchText + "]");
        }
    }

    /**
     * Blank text returns without calling resultsHandler. The last-name search always runs; in
     * review mode, when results is empty afterwards, the MRN, phone and date searches follow, all
     * adding to the same results list. What remains in results is sorted and published at the end.
     */
    public void loadInactivePatientsMatchingSearch(final String searchText, final Context context, final long thisSearchStartTime,
            final MutableLong mostRecentSearchStartTime, final QueryResultsHandler resultsHandler, boolean isReview) {

        if (StringUtils.isBlank(searchText)) {
            return;
        }
        // The census mode and selected group are read once so every search in this call uses the
        // same values.
        final boolean isMultiCensus = PMDUtils.isMultiCensus(context);
        final Long censusGroupId = Singletons.getCensusSettings().getSelectedCensusGroupId();

        final List<Patient> results = new ArrayList<>(250);

        accumulateInactivePatientsMatchingLastNameSearch(thisSearchStartTime, mostRecentSearchStartTime, resultsHandler,
                isMultiCensus, searchText, censusGroupId, results, context);

        // Outside review mode an empty result for text that looks like an advanced search sends a
        // broadcast prompting the user, and no further searches run here.
        if (!isReview && results.size() == 0 && PatientAdvancedSearchUtils.isAdvancedSearch(searchText)) {
            PatientAdvancedSearchUtils.sendPatientAdvancedSearchPromptBroadcast(context);
        }

        // Each of these searches adds to the same list, so a text matching several ways, such as
        // an MRN that also reads as a date, contributes rows from each.
        if (isReview && results.size() == 0) {

            accumulateInactivePatientsMatchingMrnSearch(thisSearchStartTime, mostRecentSearchStartTime,
                    resultsHandler, isMultiCensus, searchText, censusGroupId, results, context);

            accumulateInactivePatientsMatchingCellPhoneSearch(thisSearchStartTime, mostRecentSearchStartTime,
                    resultsHandler, isMultiCensus, searchText, censusGroupId, results, context);

            accumulateInactivePatientsMatchingDoBSearch(thisSearchStartTime, mostRecentSearchStartTime,
                    resultsHandler, isMultiCensus, searchText, censusGroupId, results, context);
        }

        // Sort the patients list
        Collections.sort(results, new PatientSortByName(context));
        // Publishes the rows no batch has published yet, which for MRN, phone and date searches is
        // all of them.
        resultsHandler.addMore(results);
    }

    /**
     * @return True if the patient is in the active patient cache (not necessarily for the
     * currently selected census group)
     */
    public final boolean hasCachedActivePatient(long patientId) {
        // Reads under the cache lock so it never sees the id set mid-replacement.
        synchronized (activePatientsCacheLock) {
            return (this.activePatientIDsCache != null && this.activePatientIDsCache.contains(patientId));
        }
    }

    /**
     * The list is kept as given; getLastSearchResultsShownOnCensus returns a view of it rather
     * than a copy.
     */
    public final void setLastPublishedSearchResults(List<Patient> results) {
        this.lastPublishedSearchResults = results;
    }

    private final List<Patient> getLastPublishedSearchResults() {
        return this.lastPublishedSearchResults;
    }

    /**
     * Falls back to the cached active census when no search results were published. The returned
     * list is a subList view of the source, at most amountToShow long; amountToShow beyond the
     * size returns everything.
     */
    public final List<Patient> getLastSearchResultsShownOnCensus(Context context, int amountToShow) {
        List<Patient> list = null;
        if (getLastPublishedSearchResults() == null) {
            list = getActivePatients(context, CAN_USE_CACHED, null);
        } else {
            list = getLastPublishedSearchResults();
        }
        List<Patient> filtered = list.subList(0, Math.min(list.size(), amountToShow));
        return filtered;
    }

    public final List<Patient> getAcceptedInvitePatients(Context context) {
        final List<Patient> patients = new ArrayList<>(250);

        final QueryResultHandler<Patient> searchRaw = new QueryResultHandler<Patient>() {
            @Override
            public final void handleResult(Cursor result) {
                while (result.moveToNext()) {
                    Patient patient = Patient.createFromCursor(result);
                    patients.add(patient);
                }
            }
        };

        // The SQL orders by firstFour, and the Java sort below then puts the list in full name
        // order.
        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_ACCEPTED_INVITE_PATIENTS, null, searchRaw);

        // Sort the patients list
        Collections.sort(patients, new PatientSortByName(context));
        return patients;
    }

    /**
     * Builds patients from id and name alone via the two-argument constructor and keeps the
     * query's firstFour order; no other field is loaded.
     */
    public final List<Patient> getAcceptedInvitePatientsForContacts(Context context) {

        final List<Patient> patients = new LinkedList<>();
        final QueryResultHandler<Patient> resultHandler = new QueryResultHandler<Patient>() {

            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    // Column positions 0 and 1 match the id, name projection of the fast query.
                    Patient patient = new Patient(cursor.getLong(0), cursor.getBlob(1));
                    patients.add(patient);
                }
            }
        };

        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_ACCEPTED_INVITE_PATIENTS_FAST, null, resultHandler);
        return patients;
    }

    /**
     * Intentionally empty: the active cache is refreshed through getActivePatients with a
     * cacheDisposition other than CAN_USE_CACHED.
     */
    @Override
    public final void refreshCache(Context context) {
    }

    @Override
    public final List<Patient> getList(Context context) {
        // Always throws; patient lists come from the specific query methods in this class.
        throw new NotImplementedException();
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter db) {
        // Always throws NotImplementedException whatever the id.
        throw new NotImplementedException();
    }

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Adds the cell phone and invite status columns to a table created before they existed; SQLite
     * rejects adding a column that already exists, so this runs once per database.
     */
    public void upgradeToMessagingWithPatients(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_CELLPHONE + " TEXT;");
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_INVITE_STATUS + " INTEGER;");
    }

    /**
     * The InviteStatus index covers the inviteStatus column, so this must run after
     * upgradeToMessagingWithPatients has added it.
     */
    public void upgradeToMessagingWithPatientsIndex(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_INDEX3);
    }


    /**
     * Bulk writer for patients and their census group memberships; it also decides whether each
     * changed patient is published to observers.
     */
    public static class Inserter extends BulkInserter<Patient> {

        private Context context;
        private boolean disableIndividualUpdates;
        private PatientsTableHelper helper;

        /**
         * Statements are handed to BulkInserter in fixed lists: patient and membership inserts, no
         * updates, and three deletes covering the patient row, one membership, and all memberships
         * of a patient.
         */
        static Inserter create(Context context, PatientsTableHelper helper) {
            List<String> inserts = new ArrayList<>();
            inserts.add(SQL_INSERT);
            // The membership insert binds group id, patient id and profile id in that order; that
            // profile id is what the census query returns as rounding provider.
            inserts.add("INSERT OR REPLACE INTO censusGroups (census_groups_group_id, census_groups_patient_id, census_groups_profile_id) VALUES (?, ?, ?);");
            List<String> updates = new ArrayList<>();
            List<String> deletes = new ArrayList<>();
            deletes.add(SQL_DELETE);
            deletes.add("DELETE FROM censusGroups WHERE census_groups_patient_id = ? AND census_groups_group_id = ?");
            deletes.add("DELETE FROM censusGroups WHERE census_groups_patient_id = ?");
            return new Inserter(context, helper, DatabaseAdapter.get(context), inserts, updates, deletes);
        }

        private Inserter(Context context, PatientsTableHelper helper, DatabaseAdapter adapter, List<String> inserts, List<String> updates, List<String> deletes) {
            super(helper, adapter, inserts, updates, deletes);
            // Keeps the application context so the inserter does not hold on to a short-lived
            // caller context.
            this.context = context.getApplicationContext();
            this.helper = helper;
        }

        /**
         * Call this before individually updating many patients at the same time. Without this call,
         * an onPatientUpdated is published per patient inserted or deleted. This disables onPatientUpdated
         * entirely, so be sure to refresh once the records have been written.
         */
        public void disableIndividualUpdates() {
            this.disableIndividualUpdates = true;
        }

        /**
         * Called per written patient; once disableIndividualUpdates has been called, nothing in
         * this class turns publishing back on for this inserter.
         */
        public void onPatientUpdated(long patientId) {
            if (!this.disableIndividualUpdates) {
                this.helper.onPatientUpdated(this.context, patientId);
            }
        }

    }

    /**
     * Immutable event published on observePatientUpdates, pairing the freshly read patient with
     * the context it was read through.
     */
    public static class PatientUpdate {

        public final Patient patient;
        public final Context context;

        public PatientUpdate(Patient patient, Context context) {
            this.patient = patient;
            this.context = context;
        }
    }
}
