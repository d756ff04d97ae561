/*
 * Stores medical visits in SQLite across a visits table and three child tables holding each
 * visit's diagnoses, procedures with up to four linked diagnoses, and procedure modifiers, all
 * keyed by visit id. Base visit rows are read through SELECT * queries and handed to result
 * handlers, and the child rows are attached afterwards by populateExtrasForVisits, one query per
 * child table. Two in-memory caches sit on top: a VisitCache built for the patients last shown on
 * the census, and the current user's draft visits, guarded by draftVisitsMutex and pushed to
 * draftsObservable subscribers. onCreate clears both caches before rebuilding the schema.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.visits.DraftIntentUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.primitives.ArrayLongList;
import org.apache.commons.collections.primitives.LongList;
import org.apache.commons.collections.primitives.adapters.LongListList;
import org.apache.commons.lang.NotImplementedException;
import org.joda.time.LocalDate;

/**
 * Acts as the TableHelper for visits, supplying schema, upgrade steps, a BulkInserter, and cached
 * and uncached read paths.
 */
final public class VisitsTableHelper implements TableHelper<Visit> {
	final public static String VISITS_TABLE_NAME = "visits";
	final private static String VISITS_PROCEDURES_TABLE_NAME = "visitsprocedures";
	final private static String VISITS_DIAGNOSES_TABLE_NAME = "visitsdiagnoses";
	final private static String VISITS_PROCEDURES_MODIFIERS_TABLE_NAME = "visitproceduremodifiers";

	private final static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "VisitsTableHelper");


	private final static String COLUMN_PATIENT_ID = "patientId";
	final private static String COLUMN_REFERRAL_ID = "referralId";
	private final static String COLUMN_GROUP_ID = "censusGroupId";
	final private static String COLUMN_LOCATION_ID = "locationId";

	/**
	 * Passed as the row limit when fetching the last census search results, so at most this many
	 * patients get visit cache entries.
	 */
	public final static int MAX_PATIENT_VISIT_CACHE_LOAD_COUNT = 150;

	final private static String VISITS_DIAGNOSES_COLUMN_VISIT_ID = "visitId";
	final private static String VISITS_DIAGNOSES_COLUMN_DIAGNOSIS_ID = "diagnosisId";
	final private static String VISITS_DIAGNOSES_COLUMN_ORDER_ID = "position";

	final private static String VISITS_PROCEDURES_COLUMN_VISIT_ID = "visitId";
	final private static String VISITS_PROCEDURES_COLUMN_PROCEDURE_ID = "procedureId";
	final private static String VISITS_PROCEDURES_COLUMN_ORDER_ID = "position";
	final private static String VISITS_PROCEDURES_COLUMN_DIAGNOSIS_1 = "diagnosis1";
	final private static String VISITS_PROCEDURES_COLUMN_DIAGNOSIS_2 = "diagnosis2";
	final private static String VISITS_PROCEDURES_COLUMN_DIAGNOSIS_3 = "diagnosis3";
	final private static String VISITS_PROCEDURES_COLUMN_DIAGNOSIS_4 = "diagnosis4";

	/**
	 * Seven parameters in column order: visit id, procedure id, position, then diagnosis slots one
	 * to four.
	 */
	public final static String SQL_VISIT_PROCEDURES_INSERT = "INSERT INTO "
			+ VISITS_PROCEDURES_TABLE_NAME + " (" + VISITS_PROCEDURES_COLUMN_VISIT_ID + ", "
			+ VISITS_PROCEDURES_COLUMN_PROCEDURE_ID + ", "
			+ VISITS_PROCEDURES_COLUMN_ORDER_ID + ", "
			+  VISITS_PROCEDURES_COLUMN_DIAGNOSIS_1 + ", "
			+  VISITS_PROCEDURES_COLUMN_DIAGNOSIS_2 + ", "
			+  VISITS_PROCEDURES_COLUMN_DIAGNOSIS_3 + ", "
			+  VISITS_PROCEDURES_COLUMN_DIAGNOSIS_4 + ") VALUES(?, ?, ?, ?, ?, ?, ?);";
	/**
	 * The column order here is what the procedures handler in populateExtrasForVisits reads by
	 * index (0 procedure, 1 visit, 2 to 5 diagnoses), so the two must change together; ORDER BY
	 * position keeps procedures in entry order.
	 */
	private final static String SQL_VISIT_PROCEDURES_SELECT = "SELECT " + VISITS_PROCEDURES_COLUMN_PROCEDURE_ID + ", "
			+ VISITS_PROCEDURES_COLUMN_VISIT_ID + ", "
			+ VISITS_PROCEDURES_COLUMN_DIAGNOSIS_1 + ", "
			+ VISITS_PROCEDURES_COLUMN_DIAGNOSIS_2 + ", "
			+ VISITS_PROCEDURES_COLUMN_DIAGNOSIS_3 + ", "
			+ VISITS_PROCEDURES_COLUMN_DIAGNOSIS_4 + " FROM "
			+ VISITS_PROCEDURES_TABLE_NAME + " WHERE "
			+ VISITS_PROCEDURES_COLUMN_VISIT_ID + " IN " + PMDUtils.LIST_PLACEHOLDER
			+ " ORDER BY " + VISITS_PROCEDURES_COLUMN_ORDER_ID;
	/**
	 * Removes every procedure row of one visit; the child tables have no primary key, so rows are
	 * matched only by visit id.
	 */
	public final static String SQL_VISIT_PROCEDURES_DELETE = "DELETE FROM "
			+ VISITS_PROCEDURES_TABLE_NAME + " WHERE " + VISITS_PROCEDURES_COLUMN_VISIT_ID + " = ?";

	public final static String SQL_VISIT_DIAGNOSES_INSERT = "INSERT INTO "
			+ VISITS_DIAGNOSES_TABLE_NAME + " (" + VISITS_DIAGNOSES_COLUMN_VISIT_ID + ", "
			+ VISITS_DIAGNOSES_COLUMN_DIAGNOSIS_ID + ", "
			+ VISITS_DIAGNOSES_COLUMN_ORDER_ID + ") VALUES(?, ?, ?);";

	/**
	 * Column 0 is the diagnosis id and column 1 the visit id, matching the diagnoses handler's
	 * cursor indexes.
	 */
	private final static String SQL_VISIT_DIAGNOSES_SELECT = "SELECT " + VISITS_DIAGNOSES_COLUMN_DIAGNOSIS_ID + ", "
			+ VISITS_DIAGNOSES_COLUMN_VISIT_ID + " FROM "
			+ VISITS_DIAGNOSES_TABLE_NAME + " WHERE "
			+ VISITS_DIAGNOSES_COLUMN_VISIT_ID + " IN " + PMDUtils.LIST_PLACEHOLDER
			+ " ORDER BY " + VISITS_DIAGNOSES_COLUMN_ORDER_ID;
	public final static String SQL_VISIT_DIAGNOSES_DELETE = "DELETE FROM "
			+ VISITS_DIAGNOSES_TABLE_NAME + " WHERE " + VISITS_DIAGNOSES_COLUMN_VISIT_ID + " = ?";

	private final static String VISITS_PROCEDURES_MODIFIERS_COLUMN_VISIT_ID = "visitId";
	private final static String VISITS_PROCEDURES_MODIFIERS_COLUMN_PROCEDURE_ID = "procedureId";
	private final static String VISITS_PROCEDURES_MODIFIERS_COLUMN_MODIFIER_ID = "modifierId";
	private final static String VISITS_PROCEDURES_MODIFIERS_COLUMN_ORDER_ID = "position";
	public final static String SQL_VISIT_PROCEDURES_MODIFIERS_INSERT = "INSERT INTO "
			+ VISITS_PROCEDURES_MODIFIERS_TABLE_NAME + " (" + VISITS_PROCEDURES_MODIFIERS_COLUMN_VISIT_ID + ", "
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_PROCEDURE_ID + ", "
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_MODIFIER_ID + ", "
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_ORDER_ID + ") VALUES(?, ?, ?, ?);";
	/**
	 * Column order procedure, modifier, visit matches indexes 0, 1 and 2 in the modifiers handler.
	 */
	public final static String SQL_VISIT_PROCEDURES_MODIFIERS_SELECT = "SELECT " + VISITS_PROCEDURES_MODIFIERS_COLUMN_PROCEDURE_ID + ", "
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_MODIFIER_ID + ", "
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_VISIT_ID + " FROM "
			+ VISITS_PROCEDURES_MODIFIERS_TABLE_NAME + " WHERE "
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_VISIT_ID + " IN " + PMDUtils.LIST_PLACEHOLDER
			+ " ORDER BY " + VISITS_PROCEDURES_MODIFIERS_COLUMN_ORDER_ID;
	public final static String SQL_VISIT_PROCEDURES_MODIFIERS_DELETE = "DELETE FROM "
			+ VISITS_PROCEDURES_MODIFIERS_TABLE_NAME + " WHERE " + VISITS_PROCEDURES_MODIFIERS_COLUMN_VISIT_ID + " = ?";

	final private static String COLUMN_DATE = "date";

	///////// Visit Cache Implementation ///////
	private VisitCache visitCache = null;
	/**
	 * Static, so cache rebuilds are serialized across all instances of this helper.
	 */
	private static final Object refreshVisitCacheMutex = new Object();
	
	
	/**
	 * Null means not loaded yet; getDraftVisitsForUserUnsorted and refreshCacheIfNotInitialized
	 * load it lazily on that condition.
	 */
	private List<Visit> draftVisits = null;
	/**
	 * Receives null when onCreate wipes the tables and the new list each time
	 * populateDraftVisitsCache runs.
	 */
	private InitializedObservable<List<Visit>> draftsObservable = new InitializedObservable<List<Visit>>();

    /**
     * The context is not used; every caller gets the same observable instance.
     */
    public InitializedObservable<List<Visit>> observeCurrentUsersDrafts(android.content.Context context) {
        return draftsObservable;
    }

	final private static String COLUMN_CREATOR_ID = "creatorId";
	private final static String COLUMN_NOTE = "note";
    private final static String COLUMN_OTHER_REFERRAL_NOTE = "otherReferralNote";
	private final static String COLUMN_OTHER_DIAGNOSIS_NOTE = "otherDiagnosisNote";
	private final static String COLUMN_OTHER_PROCEDURE_NOTE = "otherProcedureNote";
	private final static String COLUMN_ASSISTED_BY_ID = "assistedById";
	final private static String COLUMN_STATUS = "status";
	final private static String COLUMN_STATUS_MESSAGE = "statusMessage";
	private final static String COLUMN_MESSAGE_CREATION_TIME_ON_SERVER = "messageCreationTimeOnServer";
	/**
	 * Parameters are bound as server message time first, then visit id.
	 */
	public final static String SQL_UPDATE_VISIT_TIMESTAMP = "UPDATE " + VISITS_TABLE_NAME
			+ " SET " + COLUMN_MESSAGE_CREATION_TIME_ON_SERVER + " = ?" + " WHERE " + "id" + " = ?";
	/**
	 * Because id is the primary key, OR REPLACE overwrites an existing visit with the same id
	 * instead of failing; the fifteen placeholders follow the column list order.
	 */
	public final static String SQL_VISIT_INSERT = "INSERT OR REPLACE INTO "
			+ VISITS_TABLE_NAME + " (" + "id" + ", "
			+ COLUMN_PATIENT_ID + ", "
			+ COLUMN_DATE + ", "
			+ COLUMN_CREATOR_ID + ", "
			+ COLUMN_LOCATION_ID + ", "
			+ COLUMN_REFERRAL_ID + ", "
			+ COLUMN_OTHER_REFERRAL_NOTE + ", "
			+ COLUMN_NOTE + ", "
			+ COLUMN_OTHER_DIAGNOSIS_NOTE + ", "
			+ COLUMN_OTHER_PROCEDURE_NOTE + ", "
			+ COLUMN_ASSISTED_BY_ID + ", "
			+ COLUMN_STATUS + ", "
			+ COLUMN_STATUS_MESSAGE + ", "
			+ COLUMN_MESSAGE_CREATION_TIME_ON_SERVER + ", "
			+ COLUMN_GROUP_ID
			+ ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
	/**
	 * SELECT * is used so Visit.createFromCursor sees every visits column.
	 */
	public final static String SQL_SELECT_VISIT = "SELECT * FROM "
			+ VISITS_TABLE_NAME + " WHERE " + "id" + " = ? ";



	private final static String SQL_SELECT_VISITS_FOR_PATIENT_FULL_UNORDERED =
		"SELECT * FROM " + VISITS_TABLE_NAME
		+ " WHERE " + COLUMN_PATIENT_ID + " IN " + PMDUtils.LIST_PLACEHOLDER;

	private final static String SQL_SELECT_VISITS_FOR_PATIENT_AND_CENSUS_GROUP_FULL_UNORDERED =
		"SELECT * FROM " + VISITS_TABLE_NAME
		+ " WHERE " + COLUMN_PATIENT_ID + " IN " + PMDUtils.LIST_PLACEHOLDER;
	

	/**
	 * Lets a caller check whether a visit id already exists without loading the row.
	 */
	public final static String SQL_SELECT_VISIT_COUNT_BY_ID = "SELECT COUNT(*) FROM "
			+ VISITS_TABLE_NAME + " WHERE " + "id" + " = ?";


	// Drafts are visits whose status has the draft bit (1) set
	private final static String SQL_SELECT_DRAFT_VISITS_FOR_USER_UNORDERED = "SELECT * FROM "
		+ VISITS_TABLE_NAME + " WHERE (" + COLUMN_STATUS + " & " + "1"
		+ ") = " + "1"
		+ " AND " + COLUMN_CREATOR_ID + " = ?";
	
	final public static String SQL_VISIT_DELETE = "DELETE FROM "
			+ VISITS_TABLE_NAME + " WHERE " + "id" + " = ?";
	
	//////////////// Creation SQL and methods /////////////


	final private static String SQL_VISITS_DROP = "DROP TABLE IF EXISTS " + VISITS_TABLE_NAME + ";";
	final private static String SQL_VISITS_PROCEDURES_DROP = "DROP TABLE IF EXISTS " + VISITS_PROCEDURES_TABLE_NAME + ";";
	final private static String SQL_VISITS_DIAGNOSES_DROP = "DROP TABLE IF EXISTS " + VISITS_DIAGNOSES_TABLE_NAME + ";";
	final private static String SQL_VISITS_PROCEDURES_MODIFIERS_DROP = "DROP TABLE IF EXISTS " + VISITS_PROCEDURES_MODIFIERS_TABLE_NAME + ";";


	/**
	 * Public and static, so outside code can hold the same lock that guards draftVisits in every
	 * instance.
	 */
	public static final Object draftVisitsMutex = new Object();

	/**
	 * id is declared INTEGER PRIMARY KEY, which makes it SQLite's rowid and keeps ids unique per
	 * visit.
	 */
	private final static String SQL_VISITS_CREATE = "CREATE TABLE " + VISITS_TABLE_NAME + " ("
			+ "id" + " INTEGER PRIMARY KEY,"
			+ COLUMN_PATIENT_ID + " INTEGER,"
			+ COLUMN_DATE + " INTEGER,"
			+ COLUMN_CREATOR_ID + " INTEGER,"
			+ COLUMN_LOCATION_ID + " INTEGER,"
			+ COLUMN_REFERRAL_ID + " INTEGER,"
			+ COLUMN_OTHER_REFERRAL_NOTE + " TEXT,"
			+ COLUMN_NOTE + " BLOB,"
			+ COLUMN_OTHER_DIAGNOSIS_NOTE + " NOTE,"
			+ COLUMN_OTHER_PROCEDURE_NOTE + " NOTE,"
			+ COLUMN_ASSISTED_BY_ID + " INTEGER,"
			+ COLUMN_STATUS + " SMALLINT,"
			+ COLUMN_STATUS_MESSAGE + " TEXT,"
			+ COLUMN_MESSAGE_CREATION_TIME_ON_SERVER + " INTEGER,"
			+ COLUMN_GROUP_ID + " INTEGER" + ");";

	/**
	 * Serves patient id lookups, such as the IN queries in getVisitsForPatientsUnordered.
	 */
	private final static String SQL_VISITS_CREATE_INDEX1 =
			"CREATE INDEX VisitsPatient ON " + VISITS_TABLE_NAME + "(" + COLUMN_PATIENT_ID + ");";

	/**
	 * Covers the draft query, which filters on creator id and the status column.
	 */
	private final static String SQL_VISITS_CREATE_INDEX2 =
			"CREATE INDEX VisitStatusProvider ON " + VISITS_TABLE_NAME + "(" + COLUMN_CREATOR_ID + ", "
			+ COLUMN_STATUS + "); ";

	/**
	 * Orders each patient's visits newest first by date.
	 */
	private final static String SQL_VISITS_CREATE_INDEX3 =
			"CREATE INDEX VisitsPatientMostRecent ON " + VISITS_TABLE_NAME + "(" + COLUMN_PATIENT_ID + ", "
			+ COLUMN_DATE + " DESC);";

	/**
	 * Each row is one procedure of a visit plus up to four diagnosis slots; position keeps the
	 * entry order.
	 */
	private final static String SQL_VISITS_PROCEDURES_CREATE =
			"CREATE TABLE " + VISITS_PROCEDURES_TABLE_NAME + " ("
			+ VISITS_PROCEDURES_COLUMN_VISIT_ID + " INTEGER,"
			+ VISITS_PROCEDURES_COLUMN_PROCEDURE_ID + " INTEGER,"
			+ VISITS_PROCEDURES_COLUMN_ORDER_ID + " INTEGER,"
			+ VISITS_PROCEDURES_COLUMN_DIAGNOSIS_1 + " INTEGER,"
			+ VISITS_PROCEDURES_COLUMN_DIAGNOSIS_2 + " INTEGER,"
			+ VISITS_PROCEDURES_COLUMN_DIAGNOSIS_3 + " INTEGER,"
			+ VISITS_PROCEDURES_COLUMN_DIAGNOSIS_4 + " INTEGER);";

	private final static String SQL_VISITS_PROCEDURES_CREATE_INDEX =
			"CREATE INDEX VisitsProcedure ON " + VISITS_PROCEDURES_TABLE_NAME + "("
			+ VISITS_PROCEDURES_COLUMN_VISIT_ID + ", "
			+ VISITS_PROCEDURES_COLUMN_PROCEDURE_ID + "); ";

	private final static String SQL_VISITS_DIAGNOSES_CREATE =
			"CREATE TABLE " + VISITS_DIAGNOSES_TABLE_NAME + " ("
			+ VISITS_DIAGNOSES_COLUMN_VISIT_ID + " INTEGER,"
			+ VISITS_DIAGNOSES_COLUMN_DIAGNOSIS_ID + " INTEGER,"
			+ VISITS_DIAGNOSES_COLUMN_ORDER_ID + " INTEGER);";

	private final static String SQL_VISITS_DIAGNOSES_CREATE_INDEX =
			"CREATE INDEX VisitsDiagnosis ON " + VISITS_DIAGNOSES_TABLE_NAME + "("
			+ VISITS_DIAGNOSES_COLUMN_VISIT_ID + ", "
			+ VISITS_DIAGNOSES_COLUMN_DIAGNOSIS_ID + "); ";

	private static final String SQL_VISITS_PROCEDURES_MODIFIERS_CREATE =
			"CREATE TABLE " + VISITS_PROCEDURES_MODIFIERS_TABLE_NAME + " ("
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_VISIT_ID + " INTEGER,"
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_PROCEDURE_ID + " INTEGER,"
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_MODIFIER_ID + " INTEGER,"
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_ORDER_ID + " INTEGER);";

	private final static String SQL_VISITS_PROCEDURES_MODIFIERS_CREATE_INDEX =
			"CREATE INDEX VisitProcedureModifier ON " + VISITS_PROCEDURES_MODIFIERS_TABLE_NAME + "("
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_VISIT_ID + ", "
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_PROCEDURE_ID + ", "
			+ VISITS_PROCEDURES_MODIFIERS_COLUMN_MODIFIER_ID + ");";


	/**
	 * With WAIT_UNTIL_LOADED this polls every 100 ms until a cache has been set; any other mode
	 * returns the current value at once, which may be null.
	 */
	public final VisitCache getVisitCache(int waitMode) {
		// Optionally block until the cache has been loaded
		if (waitMode == WAIT_UNTIL_LOADED) while (visitCache == null) try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// An interrupt ends the wait early, so even in wait mode the result can still be null.
			break;
		}
			
		return visitCache;
	}

	public final void setVisitCache(VisitCache visitCache) {
		this.visitCache = visitCache;
	}

	//////////////// Creation SQL and methods /////////////

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// The in-memory caches are cleared first so no stale visits outlive the dropped tables,
		// and observers are told via a null emission.
		visitCache=null;
		draftVisits=null;
		draftsObservable.onNext(null);
		// Dropping first makes onCreate usable as a full reset on a database that already has
		// these tables.
		dropTablesIfExists(db);
		
		// Each index is created right after its table, since CREATE INDEX needs the table to
		// exist.
		db.execSQL(SQL_VISITS_CREATE);
		db.execSQL(SQL_VISITS_CREATE_INDEX1);
		db.execSQL(SQL_VISITS_CREATE_INDEX2);
		db.execSQL(SQL_VISITS_CREATE_INDEX3);

		db.execSQL(SQL_VISITS_PROCEDURES_CREATE);
		db.execSQL(SQL_VISITS_PROCEDURES_CREATE_INDEX);

		db.execSQL(SQL_VISITS_DIAGNOSES_CREATE);
		db.execSQL(SQL_VISITS_DIAGNOSES_CREATE_INDEX);

		db.execSQL(SQL_VISITS_PROCEDURES_MODIFIERS_CREATE);
		db.execSQL(SQL_VISITS_PROCEDURES_MODIFIERS_CREATE_INDEX);

		
	}

	/**
	 * The NOT NULL DEFAULT 0 clause gives every existing row a 0 server timestamp, because SQLite
	 * requires a default when adding a NOT NULL column.
	 */
	public final void UpgradeFromVersion2010(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + VISITS_TABLE_NAME + " ADD " + COLUMN_MESSAGE_CREATION_TIME_ON_SERVER
				+ " INTEGER NOT NULL DEFAULT 0;");		
	}

    /**
     * Existing visits get census group 0 through the column default.
     */
    public void upgradeToCensusGroups(SQLiteDatabase db)  {
        db.execSQL("ALTER TABLE " + VISITS_TABLE_NAME + " ADD " + COLUMN_GROUP_ID
            + " INTEGER NOT NULL DEFAULT 0;");
    }


	/**
	 * Clears every stored modifier row for all visits; the table itself is kept.
	 */
	public final void upgradeToFullModifiersSupport(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + VISITS_PROCEDURES_MODIFIERS_TABLE_NAME);
	}

	@Override
	public final BulkInserter<Visit> getBulkInserter(Context context) {
		// Each statement list follows the same table order: visits, procedures, diagnoses,
		// modifiers.
		final List<String> insertStatements = new ArrayList<String>();
		insertStatements.add(SQL_VISIT_INSERT);
		insertStatements.add(SQL_VISIT_PROCEDURES_INSERT);
		insertStatements.add(SQL_VISIT_DIAGNOSES_INSERT);
		insertStatements.add(SQL_VISIT_PROCEDURES_MODIFIERS_INSERT);

		final List<String> readStatements = new ArrayList<String>();
		readStatements.add(SQL_SELECT_VISIT_COUNT_BY_ID);
		readStatements.add(SQL_SELECT_VISIT);

		final List<String> deleteStatements = new ArrayList<String>();
		deleteStatements.add(SQL_VISIT_DELETE);
		deleteStatements.add(SQL_VISIT_PROCEDURES_DELETE);
		deleteStatements.add(SQL_VISIT_DIAGNOSES_DELETE);
		deleteStatements.add(SQL_VISIT_PROCEDURES_MODIFIERS_DELETE);

		return new BulkInserter<Visit>(this, DatabaseAdapter.get(context),
				insertStatements, readStatements, deleteStatements);
	}

	/**
	 * Drops all four tables; IF EXISTS makes this a no-op on a fresh database.
	 */
	private final void dropTablesIfExists(SQLiteDatabase db) {		
		db.execSQL(SQL_VISITS_DROP);		
		db.execSQL(SQL_VISITS_PROCEDURES_DROP);		
		db.execSQL(SQL_VISITS_DIAGNOSES_DROP);		
		db.execSQL(SQL_VISITS_PROCEDURES_MODIFIERS_DROP);
	}

	

	/**
	 * Reloads the visit cache and then the draft visits of the current user.
	 */
	@Override
	public final void refreshCache(Context context) {
		// refreshCacheButNotDraftVisits only loads drafts if none are cached, so the explicit
		// populate below forces a fresh draft reload.
		refreshCacheButNotDraftVisits(context);

		final long userId = DatabaseHelper.get().getUniqueIds().getUserId(context);
		synchronized (draftVisitsMutex) {
			populateDraftVisitsCache(userId, context);
		}
	}

	/**
	 * Loads drafts only when none are cached and a user id above 0 is known; otherwise nothing
	 * happens.
	 */
	public void refreshCacheIfNotInitialized(Context context) {
		synchronized (draftVisitsMutex) {

			if (draftVisits == null) {
				// The application context is used for the load, which also sends the drafts
				// broadcast.
				final Context ctxt = context.getApplicationContext();
				long userId = DatabaseHelper.get().getUniqueIds().getUserId(ctxt);

				if (userId > 0)
					populateDraftVisitsCache(userId, ctxt);
			}

		}
	}


	/**
	 * Builds a complete new VisitCache in a local variable and only then assigns it, so readers
	 * see either the old cache or the finished new one, never a half-filled one.
	 */
	public final void refreshCacheButNotDraftVisits(Context context) {
		synchronized (refreshVisitCacheMutex) {

			List<Patient> patients = DatabaseHelper.get().getPatients().getLastSearchResultsShownOnCensus(context,MAX_PATIENT_VISIT_CACHE_LOAD_COUNT);

			// With no census search results the old cache stays in place and the draft load at the
			// end is skipped too.
			if (patients == null) return;

			
			// Current user id
			long userId = DatabaseHelper.get().getUniqueIds().getUserId(context);
			VisitCache visitCache = new VisitCache(userId, context);
			Set<Long> censusGroupIds=null;
			// Only in multi-census mode are the accessible group ids collected; otherwise null is
			// passed on as the group set.
			if (PMDUtils.isMultiCensus(context)) {
			    censusGroupIds = DatabaseHelper.get().getGroups().getAccessibleCensusGroups(context).keySet();
			}
							
			
			// Get visits from database
			visitCache.loadCacheEntriesFromDatabase(patients, new LocalDate(), 
					visitCache.getUserId(), // only drafts for this (current) user
					censusGroupIds
					);

			setVisitCache(visitCache);
			
		}
		
		// Loads drafts only if none are cached yet; an existing draft list is left as it is.
		long userId = DatabaseHelper.get().getUniqueIds().getUserId(context);
		getDraftVisitsForUserUnsorted(userId, context);
		
	}

	
	/**
	 * Fills the IN list of the patient query with the given ids and streams the matching visit
	 * rows to the handler without ordering.
	 */
	public final void getVisitsForPatientsUnordered(LongList patientIds, QueryResultHandler visitsHandler, Context context) {
		String SQL = PMDUtils.addListToQuery(SQL_SELECT_VISITS_FOR_PATIENT_FULL_UNORDERED, patientIds);
		DatabaseAdapter.get(context).rawQuery(SQL, null, visitsHandler);
	}

	/**
	 * Modes for getVisitCache: wait until a cache has been set, or return immediately.
	 */
	public static final int WAIT_UNTIL_LOADED = 1;
	public static final int DO_NOT_WAIT_UNTIL_LOADED = 2;

	public final void getVisitsForPatientsUnordered(List<?extends DatabaseInsertable> patientIds, QueryResultHandler visitsHandler, Context context) {
		String SQL = PMDUtils.addListToQuery(SQL_SELECT_VISITS_FOR_PATIENT_FULL_UNORDERED, patientIds);
		DatabaseAdapter.get(context).rawQuery(SQL, null, visitsHandler);
	}
	/**
	 * A null group collection falls back to the unfiltered patient query; otherwise the group ids
	 * are also added to the SQL text.
	 */
	public final void getVisitsForPatientsUnordered(List<?extends DatabaseInsertable> patientIds, QueryResultHandler visitsHandler,
			Context context, Collection<Long> censusGroupIds) {
		
		String SQL;
		if (censusGroupIds==null) {
			getVisitsForPatientsUnordered(patientIds, visitsHandler, context);
			return;
		} else {
			SQL = PMDUtils.addListToQuery(SQL_SELECT_VISITS_FOR_PATIENT_AND_CENSUS_GROUP_FULL_UNORDERED, patientIds);
			SQL = PMDUtils.addCollectionToQuery(SQL, censusGroupIds);
		}
		
		DatabaseAdapter.get(context).rawQuery(SQL, null, visitsHandler);
	
		
		
	}

	/**
	 * The userId is only used if the list must be loaded; an already cached list is returned as
	 * loaded.
	 */
	public final List<Visit> getDraftVisitsForUserUnsorted(long userId, Context context) {
		synchronized (draftVisitsMutex) {

			if (draftVisits==null) 
				populateDraftVisitsCache(userId, context);
			// Returns a copy, so callers can change their list without altering the shared cache.
			return new ArrayList<Visit>(draftVisits);
		}
	}

	/**
	 * Monitors in Java are reentrant, so taking draftVisitsMutex again when a caller already holds
	 * it does not block.
	 */
	private final void populateDraftVisitsCache(long userId, final Context context) {
		synchronized (draftVisitsMutex) {
			final Map<Long, Visit> allDraftVisits = new HashMap<Long, Visit>();
			// A set holds each patient id once, so all draft patients are fetched with a single
			// lookup even when several drafts share a patient.
			final Set<Long> patientIds = new HashSet<Long>();

			final List<Visit> newDraftVisits=new ArrayList<Visit>(20);
			DatabaseAdapter.get(context).rawQuery(SQL_SELECT_DRAFT_VISITS_FOR_USER_UNORDERED, new String[] { String.valueOf(userId),}, new QueryResultHandler<Visit>() {

				@Override
				public void handleResult(Cursor cursor) {
					while (cursor.moveToNext()) {
						final Visit visit = Visit.createFromCursor(cursor);
						newDraftVisits.add(visit);
						patientIds.add(visit.getPatientId());
					}

				}

			});

			// Loads the patients of all drafts at once; a draft whose patient is absent from the
			// returned map gets null as its cached patient.
			Map<Long, Patient> patients = DatabaseHelper.get().getPatients().getPatients(patientIds, context);

			// Attach the loaded patient to each draft visit
			for (Visit visit : newDraftVisits) {
				Patient cachedPatient = patients.get(visit.getPatientId());
				visit.setCachedPatient(cachedPatient);
			}

			// The list is published only after every draft has its patient attached, so observers
			// and later readers get complete entries.
			this.draftVisits = newDraftVisits;
			this.draftsObservable.onNext(newDraftVisits);

            // Runs inside the lock, after the field and observable have been updated.
            DraftIntentUtils.sendDraftsReloadedBroadcast(context);
		}
				
	}

	/**
	 * Skips the queries only when diagnoses, charges and the modifier mapping are all present; any
	 * one being null reloads all three for this visit.
	 */
	public final void populateExtrasForVisit(Visit visit, DatabaseAdapter adapter, Context context) {
		
		if ((visit.getDiagnosisIds()!=null)
				&& (visit.getChargeIds()!=null)
				&& (visit.getProcedureToModifierMapping()!=null))
			return; // ... nothing to do

		Map<Long, Visit> visitsThatNeedExtras = new HashMap<Long, Visit>(1);
		visitsThatNeedExtras.put(visit.getId(), visit);

		populateExtrasForVisits(visitsThatNeedExtras, adapter, context);
	}
	
	/**
	 * Null entries are skipped; visits sharing an id collapse into one map entry, the last one in
	 * list order winning.
	 */
	public final void populateExtrasForVisits(List<Visit> visits, DatabaseAdapter adapter, Context context) {
		if (visits==null || visits.isEmpty()) {
			return;
		}
			
		Map<Long, Visit> visitsThatNeedExtras = new HashMap<Long, Visit>();		
		for (Visit visit : visits) {
			if (visit == null) continue;
			visitsThatNeedExtras.put(visit.getId(), visit);
		}

		populateExtrasForVisits(visitsThatNeedExtras, adapter, context);
	}

	/**
	 * Runs three queries in turn, for diagnoses, procedures and modifiers, each restricted to the
	 * map's visits, and merges the rows into the visit objects looked up by visit id.
	 */
	public final void populateExtrasForVisits(final Map<Long, Visit> visitsThatNeedExtras, DatabaseAdapter adapter, Context context) {
		if (visitsThatNeedExtras == null || visitsThatNeedExtras.isEmpty()) return;
		
		// A null adapter is allowed; one is then obtained from the context.
		if (adapter==null) {
			adapter = DatabaseAdapter.get(context);
		}
		
		// Reads diagnosis id and visit id by column index, so this must match
		// SQL_VISIT_DIAGNOSES_SELECT's column order.
		QueryResultHandler queryResultHandler = new QueryResultHandler<Integer>() {
			@Override
			public void handleResult(Cursor cursor) {
				while(cursor.moveToNext()) {
					int diagnosisId = cursor.getInt(0);
					long visitId = cursor.getLong(1);

					Visit visit = visitsThatNeedExtras.get(visitId);
					// Rows for visits not in the map are ignored.
					if (visit==null) continue;

					/*
					 * This is a diagnoses query result
					 */
					List diagnoses = visit.getDiagnosisIds();
					// The list is created only when a row arrives, so a visit with no diagnosis
					// rows keeps null diagnosis ids.
					if (diagnoses==null) {
						ArrayLongList diagnosisIds = new ArrayLongList();
						diagnoses = new LongListList(diagnosisIds);
						visit.setDiagnosisIds(diagnosisIds);
					}
					// Skips a diagnosis already in the list, so rows repeating a diagnosis add it
					// once in first-position order.
					if (!diagnoses.contains(diagnosisId)) {
						diagnoses.add(Integer.valueOf(diagnosisId));
					}
					
				}
				
			}
			
		};
		
		adapter.rawQuery(PMDUtils.addListToQuery(SQL_VISIT_DIAGNOSES_SELECT, visitsThatNeedExtras.values()), null, queryResultHandler);

		
		
		
		// For each procedure row, records its four diagnosis slots and adds the procedure to the
		// visit's charge ids.
		queryResultHandler = new QueryResultHandler<Integer>() {
			@Override
			public void handleResult(Cursor cursor) {
				while(cursor.moveToNext()) {						
					long procedureId = cursor.getLong(0);
					long visitId = cursor.getLong(1);

					Visit visit = visitsThatNeedExtras.get(visitId);
					if (visit==null) continue;

					/*
					 * This is a procedures query result
					 */
					HashMap<Long, List<Long>> procedureToDiagnosisMapping = visit.getProcedureToDiagnosisMapping();
					if (procedureToDiagnosisMapping==null) {
						procedureToDiagnosisMapping = new HashMap<Long, List<Long>>();
						visit.setProcedureToDiagnosisMapping(procedureToDiagnosisMapping);
					}
					
					// All four slots are always stored, so each mapped list has exactly four
					// entries, in slot order.
					List<Long> diagnoses = new ArrayList<Long>();
					diagnoses.add(cursor.getLong(2));
					diagnoses.add(cursor.getLong(3));
					diagnoses.add(cursor.getLong(4));
					diagnoses.add(cursor.getLong(5));
					
					// If one visit has the same procedure on two rows, the later row in position
					// order replaces the diagnosis list, while the charge list below keeps the
					// procedure only once.
					procedureToDiagnosisMapping.put(procedureId, diagnoses);
					
					LongListList procedureIds = visit.getChargeIds();
					if (procedureIds==null) {
						ArrayLongList chargeIds = new ArrayLongList();
						procedureIds = new LongListList(chargeIds);
						visit.setChargeIds(chargeIds);
					}

					if (!procedureIds.contains(procedureId)) {
						procedureIds.add(Long.valueOf(procedureId));
					}
					
				}
				
			}
			
		};
		
		adapter.rawQuery(PMDUtils.addListToQuery(SQL_VISIT_PROCEDURES_SELECT, visitsThatNeedExtras.values()), null, queryResultHandler);

		
		// At this point, we have the procedures filled in, but not the counts, we have to recalculate the counts
		for (Visit visit : visitsThatNeedExtras.values()) {
			// Runs after the procedure query and before the modifier query, and for every visit in
			// the map, including those that got no procedure rows.
			visit.recalculateBadges(adapter.getContext());
		}
		
		
		// Groups modifier ids under their procedure for each visit, in position order.
		queryResultHandler = new QueryResultHandler<Integer>() {
			@Override
			public void handleResult(Cursor cursor) {
				while(cursor.moveToNext()) {						
					long procedureId = cursor.getLong(0);
					long modifierId = cursor.getLong(1);
					long visitId = cursor.getLong(2);

					Visit visit = visitsThatNeedExtras.get(visitId);
					if (visit==null) continue;

					/*
					 * This is a procedure modifiers query result
					 */
					HashMap<Long, List<Long>> procedureToModifierMapping = visit.getProcedureToModifierMapping();
					// As with diagnoses, the mapping is only created when a modifier row exists,
					// so a visit without modifiers keeps null and populateExtrasForVisit will
					// query again for it.
					if (procedureToModifierMapping==null) {
						procedureToModifierMapping = new HashMap<Long, List<Long>>();
						visit.setProcedureToModifierMapping(procedureToModifierMapping);
					}
					
					
					List<Long> modifiers = procedureToModifierMapping.get(procedureId);

					if (modifiers==null) {
						modifiers = new ArrayList<Long>();
						procedureToModifierMapping.put(procedureId, modifiers);
					}
					// Unlike the diagnosis and charge handlers, no duplicate check is made before
					// appending.
					modifiers.add(modifierId);
					
				}
				
			}
			
		};
		
					
		adapter.rawQuery(PMDUtils.addListToQuery(SQL_VISIT_PROCEDURES_MODIFIERS_SELECT, visitsThatNeedExtras.values()),
				null, queryResultHandler);
			
	}
	
	@Override
	public final List<Visit> getList(Context context) {
		throw new NotImplementedException();
	}

	@Override
	public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id,
			BulkInserter bulkInserter) {
		throw new NotImplementedException();
	}

	@Override
	public final String getTableName() {
		return VISITS_TABLE_NAME;
	}

	/**
	 * Never waits for the cache; with no cache loaded it reads the patient's visits straight from
	 * the database into a temporary cache entry that is not stored.
	 */
	public final Visit getLastVisitForPatientWithoutExtras(long patientId, final Context context) {
		final VisitCache visitCache = DatabaseHelper.get().getVisits().getVisitCache(DO_NOT_WAIT_UNTIL_LOADED);
		final VisitCacheEntry cacheEntry;
		if (visitCache == null) {
			cacheEntry = new VisitCacheEntry();
			LongList longList = new ArrayLongList();
			longList.add(patientId);
			DatabaseHelper.get().getVisits().getVisitsForPatientsUnordered(longList, new QueryResultHandler<Visit>() {

				@Override
				public void handleResult(Cursor cursor) {
					while (cursor.moveToNext()) {
						final Visit visit = Visit.createFromCursor(cursor);
						// Draft status is checked against the current user, looked up again for
						// every row.
						boolean draft = visit.isDraftForUser(DatabaseHelper.get().getUniqueIds().getUserId(context));
						cacheEntry.processVisit(visit, 0, 0, draft , false, context);
					}
				}
			}, context);
		} else {
			long userId = DatabaseHelper.get().getUniqueIds().getUserId(context);			
			// With a cache loaded, the patient's entry is fetched or created in it for the current
			// user.
			cacheEntry = visitCache.getOrInsertCacheEntry(patientId, userId, context);
		}
		
		return cacheEntry == null ? null : cacheEntry.getMostRecentVisit();

	}

	/**
	 * The extras are loaded into the same visit object, which may be the one held by the cache
	 * entry.
	 */
	public final Visit getLastVisitForPatientWithExtras(long patientId, final Context context) {
		Visit visit = getLastVisitForPatientWithoutExtras(patientId, context);		
		if (visit==null) return null;
		
		// Passing null makes populateExtrasForVisits get the adapter from the context.
		populateExtrasForVisit(visit, null, context);
		return visit;
	}

	/**
	 * Loads all visits of the patient and keeps those at the given location in memory; an id of 0
	 * or below returns an empty list without querying.
	 */
	private final List<Visit> getVisitsForPatientByLocationWithoutExtras(Context context,
			final long patientId, final long locationId) {
		if (patientId<=0) return new ArrayList<Visit>();
		
		LongList longList = new ArrayLongList();
		longList.add(patientId);
		
		final List<Visit> visitsForPatientByLocation = new ArrayList<Visit>();
		getVisitsForPatientsUnordered(longList, new QueryResultHandler<Visit>() {

			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					final Visit visit = Visit.createFromCursor(cursor);
					if (visit.getLocationId()==locationId)
						visitsForPatientByLocation.add(visit);
				}
			}
		}, context);
		return visitsForPatientByLocation;
	}
	
	/**
	 * Never returns null: when getVisitsForAppointment returns null, an empty list comes back.
	 */
	public List<Visit> getVisitsForAppointmentThatMarkPatientAsSeen(
			Context context, long patientId, long appointmentLocationId,
			long appointmentDate) {
		
		List<Visit> markedPatientAsSeen = new ArrayList<Visit>();
		
		List<Visit> visits = getVisitsForAppointment(context, patientId,
				appointmentLocationId, appointmentDate);
		if (visits != null) {
			for (Visit visit : visits) {
				if (visit.doesMarkPatientAsSeenBasedOnChargeCodes(context)) {
					markedPatientAsSeen.add(visit);
				}
			}
		}
		
		return markedPatientAsSeen;
	}

	/**
	 * A patient id of 0 or below yields null, not an empty list.
	 */
	public List<Visit> getVisitsForAppointment(Context context,
			long patientId, long appointmentLocationId, long appointmentDate) {
		/*
		 * Returns all visits of the patient at the appointment's location on the
		 * appointment's day.
		 * 
		 * The current user is not taken into account; visits of other providers
		 * are returned as well.
		 */
		if (patientId<=0) return null;
		

		
		List<Visit> visitsForPatientByLocation = DatabaseHelper.get().getVisits().getVisitsForPatientByLocationWithoutExtras(context, patientId, appointmentLocationId);
		if (visitsForPatientByLocation == null) return null;
		
		List<Visit> visitsSameDayAndLocation = new ArrayList<Visit>();
		// The appointment time is turned into a local date so it can be compared by calendar day
		// with each visit's local date, regardless of time of day.
		LocalDate appointmentDateLocalDate = PMDUtils.getProfileCalendar(appointmentDate);
		LocalDate visitDate;
		for (Visit visit : visitsForPatientByLocation) {
			visitDate = visit.getLocalDate();
			
			if (PMDUtils.isSameDay(visitDate, appointmentDateLocalDate)) {
				visitsSameDayAndLocation.add(visit);
			}
		}
		
		
		return visitsSameDayAndLocation;
	}
	
	/**
	 * Returns the first visit in list order that is a draft for the user, or null for a null or
	 * empty list or when none matches.
	 */
	public static final Visit findDraftVisitForUserInCollection(long userId, List<Visit> visitsForPatient) {
		if ((visitsForPatient != null) && !visitsForPatient.isEmpty()) {

			for (Visit visit : visitsForPatient) {
				if (visit.isDraftForUser(userId))
					return visit;
			}

		}
		return null;
	}

	/**
	 * Loads the visit without its extras; since id is the primary key, at most one row matches,
	 * and null is returned when none does.
	 */
	public Visit getVisitById(Context context, long id) {

		final List<Visit> collection = new ArrayList<Visit>();
		QueryResultHandler<Void> handler = new QueryResultHandler<Void>() {

			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					final Visit visit = Visit.createFromCursor(cursor);
					collection.add(visit);
			}}
		};

		DatabaseAdapter.get(context).rawQuery(SQL_SELECT_VISIT, new String[] { String.valueOf(id), }, handler );
		if (collection.isEmpty()) return null;
		return collection.get(0);
		
	}
	
	
}
