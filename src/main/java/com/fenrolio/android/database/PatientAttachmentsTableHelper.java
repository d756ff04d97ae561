/*
 * Owns the patient_attachments table, which links a patient id to an attachment row id together
 * with a mapping id and type. It creates the table and its indexes, hands a bulk inserter its
 * insert and delete SQL, and runs read queries that join this table to the attachments and
 * patients tables. Each read method builds a result list, lets a cursor handler append to it
 * during rawQuery, and returns the list once rawQuery returns. Most of these reads run between
 * startTrace and trace.finish for performance monitoring.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.util.Pair;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.PatientAttachmentRef;
import com.fenrolio.android.data.PatientAttachmentUploadCount;
import com.fenrolio.android.singletons.Singletons;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class PatientAttachmentsTableHelper implements TableHelper<PatientAttachmentTuple> {
	
	/**
	 * Each call creates a new tagged handle under "PatientAttachments" and starts the named trace;
	 * the caller must call finish on the returned trace.
	 */
	private static TimeTrace startTrace(final String traceName) {
		return Singletons.getPerformanceMonitoring()
						 .createTaggedHandle("PatientAttachments")
						 .startTrace(traceName);
	}

	public static final String TABLE_NAME = "patient_attachments";
	public static final String COLUMN_PATIENT_ID = "patient_id";
	public static final String COLUMN_MAPPING_ID = "mapping_id";
	public static final String COLUMN_MAPPING_TYPE = "mapping_type";
	public static final String COLUMN_ATTACHMENT_ID = "attachment_id";

	/**
	 * The table has no primary key; rows are matched by patient id plus attachment id, as in the
	 * delete statement.
	 */
	private static final String SQL_CREATE = "CREATE TABLE patient_attachments " +
			"(" +
			COLUMN_PATIENT_ID + " LONG," +
			COLUMN_MAPPING_ID + " LONG," +
			COLUMN_MAPPING_TYPE + " LONG," +
			COLUMN_ATTACHMENT_ID + " LONG" +
			");";

	/**
	 * The placeholder order must match PatientAttachmentTuple.prepareInsertQuery, which binds
	 * positions 1 to 4 in this same column order.
	 */
	private static final String SQL_INSERT = "INSERT INTO patient_attachments " +
			"(" +
			COLUMN_PATIENT_ID + ", " +
			COLUMN_MAPPING_ID + ", " +
			COLUMN_MAPPING_TYPE + ", " +
			COLUMN_ATTACHMENT_ID +
			") VALUES (?, ?, ?, ?);";
	
	/**
	 * Parameters are patient id, then attachment id, as bound by
	 * PatientAttachmentTuple.prepareDeleteQuery.
	 */
	private static final String SQL_DELETE_BY_PATIENT_AND_ATTACHMENT_ID = "DELETE FROM " + TABLE_NAME + " WHERE " + 
			COLUMN_PATIENT_ID + " = ? AND " + COLUMN_ATTACHMENT_ID + " = ?";

	private static final String SQL_DROP = "DROP TABLE IF EXISTS patient_attachments;";

	/**
	 * These serve lookups by patient, joins on attachment id, and lookups by mapping type with
	 * mapping id; IF NOT EXISTS lets them run again without error.
	 */
	private static final String SQL_CREATE_INDEX_PATIENT_ID = "CREATE INDEX IF NOT EXISTS PatientId ON patient_attachments(" + COLUMN_PATIENT_ID + ")";
	private static final String SQL_CREATE_INDEX_ATTACHMENT_ID = "CREATE INDEX IF NOT EXISTS AttachmentId ON patient_attachments(" + COLUMN_ATTACHMENT_ID + ")";
	private static final String SQL_CREATE_INDEX_MAPPING_TYPE_MAPPING_ID = "CREATE INDEX IF NOT EXISTS Mapping ON patient_attachments(" + COLUMN_MAPPING_TYPE + ", " + COLUMN_MAPPING_ID + ")";

	private static final String ALL_COLUMNS = COLUMN_PATIENT_ID + ", " + COLUMN_MAPPING_ID + ", " +
			COLUMN_MAPPING_TYPE + ", " + COLUMN_ATTACHMENT_ID;

	/**
	 * attachment_id holds the attachments ROWID, not the attachments id column. The inner joins
	 * drop any link whose patient or attachment row is absent. The fifth column, p.name, is read
	 * as a blob by PatientAttachmentTuple.createFromCursor. Rows are sorted by patient firstFour,
	 * then newest attachment first.
	 */
	private static final String SQL_SELECT_ALL = "SELECT pa." + COLUMN_PATIENT_ID + ", pa." + COLUMN_MAPPING_ID + ", pa." +
			COLUMN_MAPPING_TYPE + ", pa." + COLUMN_ATTACHMENT_ID + ", p. name FROM " +
			TABLE_NAME + " pa, patients p, attachments a WHERE pa." +
			COLUMN_PATIENT_ID + " = p.id AND pa." + COLUMN_ATTACHMENT_ID + " = a.ROWID" +
			" ORDER BY p.firstFour ASC, a.timestamp DESC";

	/**
	 * The column order attachment_id, mapping_id, mapping_type is the order the cursor handlers
	 * pass to the PatientAttachmentRef constructor.
	 */
	private static final String SQL_SELECT_ID_BY_PATIENT_ID = "SELECT pa." + COLUMN_ATTACHMENT_ID + ", pa." + COLUMN_MAPPING_ID + ", pa." +
			COLUMN_MAPPING_TYPE + " FROM " + TABLE_NAME + " pa, attachments a WHERE pa." +
			COLUMN_ATTACHMENT_ID + " = a.ROWID AND " +
			PatientAttachmentsTableHelper.COLUMN_PATIENT_ID + " = ? ORDER BY a.timestamp DESC";

	/**
	 * The local id is compared with pa.attachment_id, that is, the attachments ROWID.
	 */
	private static final String SQL_SELECT_ID_BY_PATIENT_ID_ATTACHMENT_LOCAL_ID = "SELECT pa." + COLUMN_ATTACHMENT_ID + ", pa." + COLUMN_MAPPING_ID + ", pa." +
			COLUMN_MAPPING_TYPE + " FROM " + TABLE_NAME + " pa, attachments a WHERE pa." +
			COLUMN_ATTACHMENT_ID + " = a.ROWID AND " +
			PatientAttachmentsTableHelper.COLUMN_PATIENT_ID + " = ? AND pa." + PatientAttachmentsTableHelper.COLUMN_ATTACHMENT_ID + " = ? " +
			"ORDER BY a.timestamp DESC";

	/**
	 * Unlike the local-id query, the second parameter is compared with a.id, the attachments id
	 * column, rather than with the ROWID.
	 */
	private static final String SQL_SELECT_ID_BY_PATIENT_ID_ATTACHMENT_SERVER_ID = "SELECT pa." + COLUMN_ATTACHMENT_ID + ", pa." + COLUMN_MAPPING_ID + ", pa." +
			COLUMN_MAPPING_TYPE + " FROM " + TABLE_NAME + " pa, attachments a WHERE pa." +
			COLUMN_ATTACHMENT_ID + " = a.ROWID AND " +
			PatientAttachmentsTableHelper.COLUMN_PATIENT_ID + " = ? AND a.id = ? " +
			"ORDER BY a.timestamp DESC";

	/**
	 * Statuses whose file is treated as not on the device; the size queries exclude them with NOT
	 * IN.
	 */
	private static final long[] NON_DOWNLOADED_STATUSES = {
			AttachmentStatus.READY_TO_DOWNLOAD.getVal(),
			AttachmentStatus.DOWNLOAD_ERROR.getVal(),
			AttachmentStatus.PENDING_DOWNLOAD.getVal(),
			AttachmentStatus.DOWNLOAD_IN_PROGRESS.getVal(),
			AttachmentStatus.DOWNLOAD_QUEUED.getVal(),
			AttachmentStatus.FILE_PURGED.getVal(),
			AttachmentStatus.MESSAGE_DELETED.getVal(),
			AttachmentStatus.TOO_OLD.getVal(),
			AttachmentStatus.TOO_LARGE.getVal()
	};

	/**
	 * The status list is formatted into the SQL once, when the class loads, as a comma-separated
	 * list from PMDUtils.toCsv.
	 */
	private static final String SQL_SELECT_SUM_OF_PATIENT_ATTACHMENT_SIZES = String.format("SELECT SUM(a.filesize)" +
			" FROM attachments a, " + TABLE_NAME + " pa WHERE a.ROWID = pa." +
			PatientAttachmentsTableHelper.COLUMN_ATTACHMENT_ID + " AND a.status" +
			" NOT IN (%s)", PMDUtils.toCsv(NON_DOWNLOADED_STATUSES));

	private static final String SQL_SELECT_DOWNLOADED_FILE_SIZES = String.format("SELECT a.filesize, a.filename" +
			" FROM attachments a, " + TABLE_NAME + " pa WHERE a.ROWID = pa." +
			PatientAttachmentsTableHelper.COLUMN_ATTACHMENT_ID + " AND a.status" +
			" NOT IN (%s)", PMDUtils.toCsv(NON_DOWNLOADED_STATUSES));

	private static final long[] UPLOAD_STATUSES = {
		AttachmentStatus.PENDING_UPLOAD.getVal(),
		AttachmentStatus.UPLOAD_IN_PROGRESS.getVal(),
		AttachmentStatus.UPLOAD_QUEUED.getVal(),
		AttachmentStatus.UPLOAD_ERROR.getVal()
	};

	/**
	 * Grouping by patient and status gives one row per status each patient has. For example, a
	 * patient with 2 pending and 1 failed upload yields two rows, with counts 2 and 1.
	 */
	private static final String SQL_SELECT_ALL_UPLOADING_PROGRESS = String.format("SELECT pa." + PatientAttachmentsTableHelper.COLUMN_PATIENT_ID + ", p.name" +
			", attachment.status, " +
			"count(attachment.ROWID) " +
			"FROM " + TABLE_NAME + " pa, " +
			"attachments attachment, " +
			"patients p " +
			"WHERE pa." + PatientAttachmentsTableHelper.COLUMN_PATIENT_ID + " = p.id AND " +
			"pa." + PatientAttachmentsTableHelper.COLUMN_ATTACHMENT_ID + " = attachment.ROWID AND " +
			"attachment.status IN (%s) " +
			"GROUP BY pa." + PatientAttachmentsTableHelper.COLUMN_PATIENT_ID + ", attachment.status " +
			"ORDER BY p.firstFour ASC", PMDUtils.toCsv(UPLOAD_STATUSES));

	/**
	 * Each row becomes one count entry (patient id, name blob, status, count), kept in the query's
	 * firstFour order. A patient can appear more than once.
	 */
	public List<PatientAttachmentUploadCount> getPatientAttachmentUploadCounts(final Context context) {
		final List<PatientAttachmentUploadCount> patientAttachmentUploadCounts = new ArrayList<>();

		final QueryResultHandler<Attachment> resultHandler = new QueryResultHandler<Attachment>() {
			@Override
			public void handleResult(Cursor cursor) {

				while (cursor.moveToNext()) {
					// The patient id is read with getInt, while the other methods read ids as
					// long.
					int patientId = cursor.getInt(0);
					byte[] patientNameEncrypted = cursor.getBlob(1);
					AttachmentStatus progress = AttachmentStatus.fromVal(cursor.getInt(2));
					int uploadCount = cursor.getInt(3);

					PatientAttachmentUploadCount patientAttachmentUploadCount = new PatientAttachmentUploadCount(patientId, patientNameEncrypted, progress, uploadCount);
					patientAttachmentUploadCounts.add(patientAttachmentUploadCount);
				}
			}
		};

		DatabaseAdapter db = DatabaseAdapter.get(context);
		TimeTrace trace = startTrace("GetPatientAttachmentUploadCounts");
		{
			String sql = SQL_SELECT_ALL_UPLOADING_PROGRESS;
			// The full SQL text is logged before it runs.
			PMDUtils.logComment("SQL_SELECT_ALL_UPLOADING_PROGRESS: [" + sql + "]");
			db.rawQuery(sql, new String[]{}, resultHandler);
		}
		trace.finish();
		return patientAttachmentUploadCounts;
	}

	/**
	 * Returns references to every attachment linked to the patient, newest attachment timestamp
	 * first; the list is empty when there is none.
	 */
	public List<PatientAttachmentRef> getByPatientId(final Context context, final long patientId) {
		final List<PatientAttachmentRef> patientAttachments = new ArrayList<>();

		final QueryResultHandler<Attachment> resultHandler = new QueryResultHandler<Attachment>() {
			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					final PatientAttachmentRef patientAttachmentRef = new PatientAttachmentRef(cursor.getLong(0),
							cursor.getLong(1), cursor.getLong(2));
					patientAttachments.add(patientAttachmentRef);
				}
			}
		};

		DatabaseAdapter db = DatabaseAdapter.get(context);
		TimeTrace trace = startTrace("GetPatientAttachmentsForAPatient");
		db.rawQuery(SQL_SELECT_ID_BY_PATIENT_ID,
				new String[]{String.valueOf(patientId)}, resultHandler);

		trace.finish();
		return patientAttachments;
	}

	/**
	 * Shared by the two single-row lookups; it appends each row as a reference built from columns
	 * 0 to 2.
	 */
	private static QueryResultHandler newResultHandler(final List<PatientAttachmentRef> patientAttachmentRefs) {
		return new QueryResultHandler() {
			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					final PatientAttachmentRef patientAttachmentRef = new PatientAttachmentRef(cursor.getLong(0),
							cursor.getLong(1), cursor.getLong(2));
					patientAttachmentRefs.add(patientAttachmentRef);
				}
			}
		};
	}
	/**
	 * Binds patientId and attachmentId as strings to the two placeholders of the given query.
	 * Returns the first row, which is the newest by timestamp if several match, or null when no
	 * row matches.
	 */
	private static PatientAttachmentRef getPatientRef(final Context context, final String query, long patientId,
													  long attachmentId, String traceName) {
		final List<PatientAttachmentRef> patientAttachmentRefs = new ArrayList<>(1);
		final QueryResultHandler resultHandler = newResultHandler(patientAttachmentRefs);

		DatabaseAdapter db = DatabaseAdapter.get(context);
		TimeTrace trace = startTrace(traceName);
		{
			String[] params = new String[]{String.valueOf(patientId),
					String.valueOf(attachmentId)};
			db.rawQuery(query, params, resultHandler);
		}
		trace.finish();

		return !patientAttachmentRefs.isEmpty() ? patientAttachmentRefs.get(0) : null;
	}

	/**
	 * attachmentId here is the attachments ROWID.
	 */
	public PatientAttachmentRef getByPatientIdLocalId(final Context context, long patientId, final long attachmentId) {
		return getPatientRef(context, SQL_SELECT_ID_BY_PATIENT_ID_ATTACHMENT_LOCAL_ID,
				patientId, attachmentId,"GetPatientAttachmentByPatientIdAttachmentLocalId");
	}

	/**
	 * attachmentId here is compared with the attachments id column.
	 */
	public PatientAttachmentRef getByPatientIdServerId(final Context context, long patientId, final long attachmentId) {
		return getPatientRef(context, SQL_SELECT_ID_BY_PATIENT_ID_ATTACHMENT_SERVER_ID,
				patientId, attachmentId,"GetPatientAttachmentByPatientIdAttachmentServerId");
	}

	/**
	 * Returns (filesize, filename) pairs for linked attachments whose status is not in the
	 * non-downloaded list, in no stated order.
	 */
	public List<Pair<Long, String>> getDownloadedAttachmentFileSizes(final Context context) {
		final List<Pair<Long, String>> fileSizes = new ArrayList<>();

		final QueryResultHandler<Attachment> resultHandler = new QueryResultHandler<Attachment>() {
			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					fileSizes.add(new Pair<>(cursor.getLong(0), cursor.getString(1)));
				}
			}
		};

		DatabaseAdapter db = DatabaseAdapter.get(context);
		TimeTrace trace = startTrace("GetDownloadedPatientAttachmentFileSizes");
		db.rawQuery(SQL_SELECT_DOWNLOADED_FILE_SIZES, new String[]{}, resultHandler);
		trace.finish();

		return fileSizes;
	}

	/**
	 * Sums filesize over linked attachments whose status is not in the non-downloaded list.
	 */
	public long sumOfAllDownloadedPatientAttachmentSizes(final Context context) {
		TimeTrace trace = startTrace("SumOfAllDownloadedPatientAttachmentSizes");
		long sumOfFileSizes = singleLongValueQueryNoParams(context, SQL_SELECT_SUM_OF_PATIENT_ATTACHMENT_SIZES);
		trace.finish();
		return sumOfFileSizes;
	}

	/**
	 * Returns column 0 of the first row. If the query returns no rows, fileSizes.get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public long singleLongValueQueryNoParams(final Context context, final String query) {
		final List<Long> fileSizes = new ArrayList<>();
		final QueryResultHandler<Attachment> resultHandler = new QueryResultHandler<Attachment>() {
			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					fileSizes.add(cursor.getLong(0));
				}
			}
		};
		DatabaseAdapter db = DatabaseAdapter.get(context);
		db.rawQuery(query, new String[]{}, resultHandler);
		return fileSizes.get(0);
	}

	/**
	 * Drops the table before creating it, so any existing links are lost.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		dropTablesIfExists(database);
		upgradeToPatientAttachments(database);
	}
	
	/**
	 * The inserter receives both the insert and the delete-by-patient-and-attachment SQL, and the
	 * tuples bind their values into each.
	 */
	@Override
	public BulkInserter<PatientAttachmentTuple> getBulkInserter(Context context) {
		BulkInserter<PatientAttachmentTuple> bulkInserter = new BulkInserter<>(this, 
				DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE_BY_PATIENT_AND_ATTACHMENT_ID);
		return bulkInserter;
	}

	@Override
	public void refreshCache(Context context) {
		throw new NotImplementedException();
	}

	/**
	 * Returns every link whose patient and attachment rows both exist, with the patient name
	 * bytes, sorted as in SQL_SELECT_ALL.
	 */
	@Override
	public List<PatientAttachmentTuple> getList(Context context) {
		final List<PatientAttachmentTuple> patientAttachmentList = new ArrayList<>();
		
		final QueryResultHandler<PatientAttachmentTuple> resultHandler = new QueryResultHandler<PatientAttachmentTuple>() {
			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					final PatientAttachmentTuple patientAttachmentTuple = PatientAttachmentTuple.createFromCursor(cursor);
					patientAttachmentList.add(patientAttachmentTuple);
				}
			}
		};
		
		DatabaseAdapter db = DatabaseAdapter.get(context);
		TimeTrace trace = startTrace("FetchAllPatientAttachmentsOnDevice");
		db.rawQuery(SQL_SELECT_ALL, new String[]{}, resultHandler);

		trace.finish();
		return patientAttachmentList;
	}

	@Override
	public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id,
			BulkInserter<PatientAttachmentTuple> patientAttachments) {
		throw new NotImplementedException();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	private void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	/**
	 * CREATE TABLE has no IF NOT EXISTS, so it fails when the table is already present; onCreate
	 * drops the table first for that reason.
	 */
	public final void upgradeToPatientAttachments(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);

		db.execSQL(SQL_CREATE_INDEX_PATIENT_ID);
		db.execSQL(SQL_CREATE_INDEX_ATTACHMENT_ID);
		db.execSQL(SQL_CREATE_INDEX_MAPPING_TYPE_MAPPING_ID);
	}
}
