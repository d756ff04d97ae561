/*
 * Stores patient questions in a SQLite table and keeps an in-memory cache of them, grouped by
 * patient and then by visit. Reads go through getByPatientAndVisit, which warms the cache for that
 * patient with one IN query before looking up the visit. The insert and update methods write
 * through a BulkInserter, evict that patient's cache entry so the next read reloads it, and then
 * broadcast a local data change for the patient. The static recacheQuestionsLock guards the cache
 * on the read, warm and refresh paths, and onCreate replaces the cache before it rebuilds the
 * table and its index.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Question;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.mutable.MutableLong;
import org.joda.time.DateTime;

public class QuestionsTableHelper implements TableHelper<Question> {
	public static final String TABLE_NAME = "questions";

	/**
	 * The table declares no primary key, so rows are addressed by SQLite's implicit ROWID
	 * (COLUMN_LOCAL_ID). Text columns compare case-insensitively because of collate nocase.
	 */
	private static final String SQL_CREATE = "CREATE TABLE questions ("
			+ "patientId INTEGER,"
			+ "visitId INTEGER,"
			+ "templateId INTEGER,"
			+ "questionId INTEGER,"
			+ "documentTitle TEXT collate nocase,"
			+ "ordering INTEGER,"
			+ "questionLabel TEXT collate nocase,"
			+ "answerValue TEXT collate nocase,"
			+ "isShowOnCensus INTEGER,"
			+ "updatedByPersonString TEXT collate nocase,"
			+ "updatedTimeServerTimestamp INTEGER,"
			+ "isDocumentShared INTEGER"
			+ ");";

	/**
	 * The index leads with patientId, then visitId, templateId and questionId, matching the four
	 * equality terms of SQL_SELECT_BY_PATIENT_VISIT_TEMPLATE_QUESTION.
	 */
	private static final String SQL_CREATE_INDEX =
		"CREATE INDEX PatientVisitTemplateQuestion ON questions(patientId, visitId, templateId, questionId)";

	/**
	 * This and the other blank static finals are assigned in the static block below.
	 */
	private static final String SQL_INSERT;

	/**
	 * Update a question if it already exists
	 */
	public static final String SQL_UPDATE;

	private static final String SQL_SELECT_BY_PATIENT_IDS;
	private static final String SQL_SELECT_BY_LOCAL_ID;

	/**
	 * Select a question by its patientId, visitId, templateId, and questionId<br />
	 * ".. questions WHERE patientId = ? AND visitId = ? AND templateId = ? AND questionId = ?" requires 4 parameters
	 */
	public static final String SQL_SELECT_BY_PATIENT_VISIT_TEMPLATE_QUESTION;

	private static final String SQL_DELETE;
	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME
			+ ";";

	private static final String COLUMN_PATIENT_ID = "patientId";
	private static final String COLUMN_VISIT_ID = "visitId";
	private static final String COLUMN_TEMPLATE_ID = "templateId";
	private static final String COLUMN_QUESTION_ID = "questionId";
	private static final String COLUMN_DOCUMENT_TITLE = "documentTitle";
	private static final String COLUMN_ORDERING = "ordering";
	private static final String COLUMN_QUESTION_LABEL = "questionLabel";
	private static final String COLUMN_ANSWER_VALUE = "answerValue";
	private static final String COLUMN_IS_SHOW_ON_CENSUS = "isShowOnCensus";
	private static final String COLUMN_UPDATED_BY_PERSON_STRING = "updatedByPersonString";
	private static final String COLUMN_UPDATED_TIME_SERVER_TIMESTAMP = "updatedTimeServerTimestamp";	
	private static final String COLUMN_IS_DOCUMENT_SHARED = "isDocumentShared";

	/**
	 * ROWID is SQLite's implicit row key and is the key used by the update, the delete and the
	 * lookup by local id.
	 */
	private static final String COLUMN_LOCAL_ID = "ROWID";
	/**
	 * The order here fixes the column order behind the twelve insert placeholders. ALL_COLUMNS
	 * puts ROWID in front, so select cursors carry the local id as their first column.
	 */
	private static final String INSERT_COLUMNS = PMDUtils.buildColumnString(
			COLUMN_PATIENT_ID, COLUMN_VISIT_ID, COLUMN_TEMPLATE_ID, COLUMN_QUESTION_ID, COLUMN_DOCUMENT_TITLE, COLUMN_ORDERING,
			COLUMN_QUESTION_LABEL, COLUMN_ANSWER_VALUE, COLUMN_IS_SHOW_ON_CENSUS, COLUMN_UPDATED_BY_PERSON_STRING,
			COLUMN_UPDATED_TIME_SERVER_TIMESTAMP, COLUMN_IS_DOCUMENT_SHARED);
	private static final String ALL_COLUMNS = PMDUtils.buildColumnString(
			COLUMN_LOCAL_ID, INSERT_COLUMNS);

	/**
	 * Cache of questions by patientId, then visitId<br />
	 * key: patientId -> map
	 *      visitId -> PatientQuestionContainer
	 */
	private Map<Long, Map<Long, PatientQuestionContainer>> questionCache = new HashMap<Long, Map<Long,PatientQuestionContainer>>();
	private TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "QuestionsTableHelper");

	static {
		// There are twelve placeholders, one for each column in INSERT_COLUMNS.
		SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (" + INSERT_COLUMNS
				+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_LOCAL_ID + " = ?";
		// LIST_PLACEHOLDER is substituted with the patient ids by PMDUtils.addCollectionToQuery at
		// query time, as warmCacheForPatients does.
		SQL_SELECT_BY_PATIENT_IDS = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE " + COLUMN_PATIENT_ID + " IN "
				+ PMDUtils.LIST_PLACEHOLDER;
		SQL_SELECT_BY_LOCAL_ID = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE " + COLUMN_LOCAL_ID + " = ?";
		SQL_SELECT_BY_PATIENT_VISIT_TEMPLATE_QUESTION = 
			"SELECT " + ALL_COLUMNS +
			" FROM " + TABLE_NAME +
			" WHERE " + COLUMN_PATIENT_ID + " = ?" +
			" AND " + COLUMN_VISIT_ID + " = ?" +
			" AND " + COLUMN_TEMPLATE_ID + " = ?" +
			" AND " + COLUMN_QUESTION_ID + " = ?";
		
		// Every column except patientId, visitId, templateId and questionId is overwritten, so a
		// row keeps its identity. The ninth parameter is the ROWID.
		SQL_UPDATE = "UPDATE " + TABLE_NAME + " SET " + COLUMN_DOCUMENT_TITLE 
				+ " = ?, " 
				+ COLUMN_ORDERING + " = ?, "
				+ COLUMN_QUESTION_LABEL + " = ?, "
				+ COLUMN_ANSWER_VALUE + " = ?, " 
				+ COLUMN_IS_SHOW_ON_CENSUS + " = ?, "
				+ COLUMN_UPDATED_BY_PERSON_STRING + " = ?, "
				+ COLUMN_UPDATED_TIME_SERVER_TIMESTAMP + " = ?, "
				+ COLUMN_IS_DOCUMENT_SHARED + " = ?"
				+ " WHERE " + COLUMN_LOCAL_ID
				+ " = ?";
	}

	/**
	 * Each question is joined to its visit on both patient and visit id, so the visit's date can
	 * filter and order the rows. Only visits that have at least one question row for the template
	 * qualify. The parameters are patient id, template id and the cutoff in epoch millis.
	 */
	public static final String SQL_SELECT_MOST_RECENT_VISIT_ID = 
		"SELECT q." + COLUMN_VISIT_ID +
		" FROM " + TABLE_NAME + " q" +
		" INNER JOIN visits v" +
		" ON q." + COLUMN_PATIENT_ID + " = v.patientId" +
		" AND q." + COLUMN_VISIT_ID + " = v.ID" +
		" WHERE q." + COLUMN_PATIENT_ID + " = ?" +
		" AND q." + COLUMN_TEMPLATE_ID + " = ?" +
		" AND v.date <= ?" +
		// latest visit on or before the specified date; ties are broken by the latest
		// message creation time on the server, then by the highest id
		" ORDER BY v.date DESC" +
		", v.messageCreationTimeOnServer DESC, v.id DESC" +
		// only need the most recent visit
		" LIMIT 1";

	/**
	 * The patient's cache entry is evicted before the broadcast is sent, so a listener that reads
	 * on receipt loads fresh data. The method returns the id from insertSingleRecord.
	 */
	public long insertQuestionAndBroadcast(Question q, Context c) {
		long id = getBulkInserter(c).insertSingleRecord(q);
		// Only this patient's entry is dropped; other patients stay cached.
		refreshCache(c, new HashSet<Long>(Arrays.asList(q.getPatientId())));
		
		long patientId = q.getPatientId();
		new LocalDataChangeIntentHelper(patientId)
		.withQuestionDataChanged(q.getId())
		.sendBroadcast(c);
		
		return id;
	}

	/**
	 * Follows the same path as the insert, but writes by local id and returns nothing.
	 */
	public void updateQuestionAndBroadcast(Question q, Context c) {
		getBulkInserter(c).updateSingleQuestionByLocalId(q);
		refreshCache(c, new HashSet<Long>(Arrays.asList(q.getPatientId())));
		
		long patientId = q.getPatientId();
		new LocalDataChangeIntentHelper(patientId)
		.withQuestionDataChanged(q.getId())
		.sendBroadcast(c);
	}

	/**
	 * Entries are added before the query runs, so this is also true for a patient whose warm found
	 * no rows. It stays true until refreshCache evicts the patient.
	 */
	public boolean isInCache(long patientId) {
		synchronized(recacheQuestionsLock) {
			return questionCache.containsKey(patientId);
		}
	}

	/**
	 * A visit with no stored questions gets an empty container, and that container is stored too.
	 * Repeated calls therefore return the same instance until the patient is evicted.
	 */
	public PatientQuestionContainer getByPatientAndVisit(Context c, long patientId, long visitId) {
		synchronized(recacheQuestionsLock) {
			warmCacheForPatients(c, Arrays.asList(patientId));
	
			// This is non-null because the warm call puts an entry for every requested id, and
			// this thread holds the lock, so refreshCache cannot evict it in between.
			Map<Long, PatientQuestionContainer> visitIdMap = questionCache.get(patientId);
			PatientQuestionContainer qc = visitIdMap.get(visitId); 
			if(qc == null) {
				qc = new PatientQuestionContainer();
				visitIdMap.put(visitId, qc);
			}
			return qc;
		}
	}

	/**
	 * Given a template and a patient, looks for the most recent visit on or before
	 * the specified date that has questions stored for this template.
	 * @return the visit id, or 0 if none is found
	 */
	public long getMostRecentVisitIdWithAnAnswerForThisTemplate(Context c, final long templateRowId, long patientRowId, DateTime dateReviewed) {
		// MutableLong lets the anonymous handler write the result. It stays 0 when no row matches.
		// Example: if the template has questions on visits dated day 1 and day 5 and dateReviewed
		// is day 3, the day 1 visit's id is returned.
		final MutableLong visitId = new MutableLong(0);

		QueryResultHandler<Long> handler = new QueryResultHandler<Long>(){
			@Override
			public void handleResult(Cursor cursor) {
				// LIMIT 1 means there is at most one row, and only its first column, visitId, is
				// read.
				if(cursor.moveToNext()) {
					visitId.setValue(cursor.getLong(0));
				}
			}
		};

		String query = SQL_SELECT_MOST_RECENT_VISIT_ID;
		String[] params = new String[] {String.valueOf(patientRowId), String.valueOf(templateRowId), String.valueOf(dateReviewed.getMillis())};
		DatabaseAdapter.get(c).rawQuery(query, params, handler);
		
		return visitId.longValue();
	}

	/**
	 * For each id that is not cached, an empty visit map is added before querying. All of their
	 * rows are then loaded with one IN query and each question is filed under its patient and
	 * visit. A patient with no rows keeps its empty map, which marks it as loaded.
	 */
	private void warmCacheForPatients(Context context, Collection<Long> val) {
		synchronized(recacheQuestionsLock) {
			logger.debug("Warming cache for " + val.size() + " patients");

			Set<Long> patientIds = new HashSet<Long>();
			for(Long id: val) {
				if(!questionCache.containsKey(id)) {
					patientIds.add(id);
					questionCache.put(id, new HashMap<Long, PatientQuestionContainer>());
				}
			}
			
			// Example: with val = {1, 2} and patient 1 already cached, only {2} is queried. With
			// every id already cached, no query runs.
			if(patientIds.isEmpty()) {
				return; // already warmed this cache
			}

			TimeTrace timeTrace = Singletons.getPerformanceMonitoring().startTrace("QuestionsTable", "WarmCacheForPatients");
			timeTrace.putMetric("Patient Count", patientIds.size());

			// A row that fails decryption is logged and skipped, so a container can hold fewer
			// questions than the table. A row for a patient outside val throws
			// IllegalStateException out of the handler.
			QueryResultHandler<Question> handler = new QueryResultHandler<Question>(){
				@Override
				public void handleResult(Cursor cursor) {
					boolean warnedAboutMissingPatient = false;
					while(cursor.moveToNext()) {
						try {
							Question q = Question.createFromCursor(cursor, context);
							Map<Long, PatientQuestionContainer> visitIdMap = questionCache.get(q.getPatientId());
							// The map is null here only if the patient's entry was removed after
							// it was added above.
							if(visitIdMap == null) {
								if(val.contains(q.getPatientId())) {
									// The patient's entry was removed from the cache while it was being warmed;
									// warn once and re-add it
									if(!warnedAboutMissingPatient) {
										IllegalStateException ise = new IllegalStateException("Questions Table cache is missing patient it tried to add... Re-adding...");
										PMDUtils.logWarning(ise);
										warnedAboutMissingPatient = true;
									}
									visitIdMap = new HashMap<Long, PatientQuestionContainer>();
									questionCache.put(q.getPatientId(), visitIdMap);
								}
								else {
									logger.error("Received data for question " + q.getQuestionId() + " for patient " + q.getPatientId() + " but we were not intending to query this patient");
									throw new IllegalStateException("Questions table received question data for a patient it did not intend to query");
								}
							}

							// The first question seen for a visit creates that visit's container.
							PatientQuestionContainer qc = visitIdMap.get(q.getVisitId());
							if(qc == null) {
								qc = new PatientQuestionContainer();
								visitIdMap.put(q.getVisitId(), qc);
							}
							qc.addQuestion(q);
						} catch (EncryptionException e) {
							PMDUtils.logError(e, "Unable to decrypt question data");
						}
					}
				}
			};

			// Only the uncached ids are queried. The bind arguments are null because the ids are
			// supplied through addCollectionToQuery.
			String sql = PMDUtils.addCollectionToQuery(SQL_SELECT_BY_PATIENT_IDS, patientIds);
			DatabaseAdapter.get(context).rawQuery(sql, null, handler);
			timeTrace.finish();
		}
	}

	/**
	 * Returns the question with this ROWID, or null if there is none or it cannot be decrypted.
	 * The loop stops after the first row that decodes.
	 */
	public Question getByLocalId(Context c, long rowId) {
		final List<Question> l = new ArrayList<Question>();
		String[] selectionArgs = new String[] {String.valueOf(rowId)};
		QueryResultHandler<Question> handler = new QueryResultHandler<Question>(){
			@Override
			public void handleResult(Cursor cursor) {
				while(cursor.moveToNext()) {
					try {
						l.add(Question.createFromCursor(cursor, c));
					} catch (EncryptionException e) {
						PMDUtils.logError(e, "Unable to decrypt question data");
						continue;
					}
					break; // specifically looking for ONE
				}
			}
		};

		DatabaseAdapter.get(c).rawQuery(SQL_SELECT_BY_LOCAL_ID, selectionArgs, handler);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The cache is replaced under the lock before the table is dropped and recreated, so no cached
	 * questions outlive the rebuild.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized(recacheQuestionsLock) {
			questionCache = new HashMap<Long, Map<Long,PatientQuestionContainer>>();
		}
		dropTableIfExists(db);
		db.execSQL(SQL_CREATE);
		db.execSQL(SQL_CREATE_INDEX);
	}

	/**
	 * The lock is static, so all instances share it even though each instance has its own
	 * questionCache. Java monitors are reentrant, so warmCache can call warmCacheForPatients while
	 * already holding it.
	 */
	private static final Object recacheQuestionsLock = new Object();

	/*
	 * Adds the visitId column, drops the old indexes and creates the new index.
	 */
	public final void upgradeToDocumentsOnVisitsSupport(SQLiteDatabase db) {
		// Migration step: existing rows get a NULL visitId. Both older indexes must exist, because
		// DROP INDEX is used here without IF EXISTS. The four-column index is then created.
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VISIT_ID + " INTEGER");
		final String QuestionsByPatientId = "QuestionsByPatientId";
		db.execSQL("DROP INDEX " + QuestionsByPatientId);
		final String PatientTemplateQuestion = "PatientTemplateQuestion";
		db.execSQL("DROP INDEX " + PatientTemplateQuestion);
		db.execSQL(SQL_CREATE_INDEX);
	}

	private void dropTableIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	@Override
	public BulkInserter<Question> getBulkInserter(Context context) {
		// Each call builds a new inserter that is bound to this helper and to the insert and
		// delete statements.
		return new BulkInserter<Question>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
	}

	@Override
	public void refreshCache(Context c) {
		synchronized(recacheQuestionsLock) {
			logger.debug("refreshCache() is clearing question cache");
			questionCache.clear();
		}
	}

	/**
	 * Clears the cached questions of the given patients.
	 * @param context
	 * @param patientIds
	 */
	public void refreshCache(Context context, Set<Long> patientIds) {
		synchronized(recacheQuestionsLock) {
			logger.debug("refreshCache() is clearing question cache by patient IDs");
			// Ids that are not cached are ignored.
			for(Long id: patientIds) {
				questionCache.remove(id);
			}
		}
	}

	/**
	 * Warms the cache for the given patients.
	 * @param context
	 * @param patients
	 */
	public void warmCache(Context context, Collection<Patient> patients) {
		// Collections2.transform gives a lazy view of patient ids. warmCacheForPatients iterates
		// it and calls contains on it, so each of those steps walks the patients again.
		synchronized(recacheQuestionsLock) {
			warmCacheForPatients(context, Collections2.transform(patients, new Function<Patient, Long>(){
				@Override
				public Long apply(Patient input) {
					return input.getId();
				}
			}));
		}
	}

	/**
	 * Not supported for this table; this method and the cleanup hook below throw
	 * NotImplementedException.
	 */
	@Override
	public List<Question> getList(Context context) {
		throw new NotImplementedException();
	}

	@Override
	public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(
			long localId, BulkInserter inserter) {
		throw new NotImplementedException();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
