/*
 * Keeps appointments and their charge and diagnosis codes in two SQLite tables, and serves one
 * day's appointments from an in-memory cache. refreshCache(context, date) builds each day. It
 * reads the one-off rows that start within that day and expands every recurring row to its
 * instance on that day, if there is one. It then attaches codes from appointmentscodes, sorts the
 * list, attaches patients, stores the list and date, and publishes whether the table holds any row
 * at all. getList, getListForDay and both refreshCache overloads run under recacheLock. They use
 * the profile's current date on first use and the last cached date afterwards. onCreate clears the
 * cache before recreating the tables, and writes go through a BulkInserter built from paired
 * insert and delete statements.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.Appointment;
import com.fenrolio.android.data.Patient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public class AppointmentsTableHelper implements TableHelper<Appointment>
{
	private static final String SQL_DROP = "DROP TABLE IF EXISTS appointments;";
	/**
	 * A recurrence_type above zero marks a recurring series whose stored start is its first
	 * occurrence. Zero marks a single appointment.
	 */
	private static final String SQL_CREATE = "CREATE TABLE appointments (" +
		"id INTEGER PRIMARY KEY," +
		"provider_id INTEGER," +
		"location_id INTEGER," +
		"meeting_id INTEGER," +
		"patient_id INTEGER," +
		"start_timestamp INTEGER," +
		"end_timestamp INTEGER," +
		"description BLOB," +
		"recurrence_type INTEGER," +
		"recurrence_end INTEGER," +
		"recurrence_exceptions TEXT" +
	");";
    private static final String SQL_CREATE_INDEX1 =
            "CREATE INDEX AppointmentsByStartTime ON appointments(start_timestamp);";
    private static final String SQL_CREATE_INDEX2 =
            "CREATE INDEX AppointmentsByRecurrenceType ON appointments(recurrence_type);";

    private static final String SQL_DROP_APPOINTMENTS_CODES = "DROP TABLE IF EXISTS appointmentscodes;";
    /**
     * This table has no primary key, and its insert is a plain INSERT. Rows for an appointment
     * therefore accumulate unless the delete by appointment_id runs before they are written again.
     */
    private static final String SQL_CREATE_TABLE_APPOINTMENTS_CODES = "CREATE TABLE appointmentscodes (" +
        "appointment_id INTEGER," +
        "code_id INTEGER," +
        "is_charge_code SMALLINT," +
        "free_text BLOB" +
        ");";
    private static final String SQL_CREATE_APPOINTMENTS_CODES_INDEX1 =
            "CREATE INDEX AppointmentIdCodeId ON appointmentscodes (appointment_id, code_id);";

    private static final String TABLE_NAME = "appointments";
    private static final String TABLE_NAME_APPOINTMENTS_CODES = "appointmentscodes";
    private static final String COLUMN_LOCATION_ID = "location_id";
	private static final String COLUMN_MEETING_ID = "meeting_id";
	private static final String COLUMN_PATIENT_ID = "patient_id";
	private static final String COLUMN_PROVIDER_ID = "provider_id";
	private static final String COLUMN_START_TIMESTAMP = "start_timestamp";
	private static final String COLUMN_END_TIMESTAMP = "end_timestamp";
	private static final String COLUMN_DESCRIPTION = "description";
	private static final String COLUMN_RECURRENCE_TYPE = "recurrence_type";
	private static final String COLUMN_RECURRENCE_END = "recurrence_end";
	private static final String COLUMN_RECURRENCE_EXCEPTIONS = "recurrence_exceptions";
    /**
     * Fixes the column order for every appointments SELECT and for the eleven placeholders of
     * SQL_INSERT.
     */
    private static final String ALL_COLUMNS = StringUtils.join(new String[] { "id",
            COLUMN_PROVIDER_ID, COLUMN_LOCATION_ID, COLUMN_MEETING_ID,
			COLUMN_PATIENT_ID, COLUMN_START_TIMESTAMP,
			COLUMN_END_TIMESTAMP, COLUMN_DESCRIPTION, COLUMN_RECURRENCE_TYPE,
			COLUMN_RECURRENCE_END, COLUMN_RECURRENCE_EXCEPTIONS }, ", ");

    private static final String COLUMN_APPOINTMENTS_CODES_APPOINTMENT_ID = "appointment_id";
    private static final String COLUMN_APPOINTMENTS_CODES_CODE_ID = "code_id";
    private static final String COLUMN_APPOINTMENTS_CODES_IS_CHARGE_CODE = "is_charge_code";
    private static final String COLUMN_APPOINTMENTS_CODES_IS_FREE_TEXT = "free_text";

    private static final String ALL_COLUMNS_APPOINTMENTS_CODES = StringUtils.join(new String[] {
            COLUMN_APPOINTMENTS_CODES_APPOINTMENT_ID, COLUMN_APPOINTMENTS_CODES_CODE_ID,
            COLUMN_APPOINTMENTS_CODES_IS_CHARGE_CODE, COLUMN_APPOINTMENTS_CODES_IS_FREE_TEXT}, ", ");

	/**
	 * INSERT OR REPLACE keys on the id primary key, so writing an appointment whose id already
	 * exists replaces that row instead of failing.
	 */
	public static final String SQL_INSERT = "INSERT OR REPLACE INTO "+ TABLE_NAME +" (" + ALL_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    public static final String SQL_INSERT_APPOINTMENTS_CODES = "INSERT INTO "+ TABLE_NAME_APPOINTMENTS_CODES +" (" + ALL_COLUMNS_APPOINTMENTS_CODES + ") VALUES (?, ?, ?, ?);";

    public static final String SQL_DELETE = "DELETE FROM "+ TABLE_NAME +" WHERE id = ?";
    public static final String SQL_DELETE_APPOINTMENTS_CODES = "DELETE FROM "+ TABLE_NAME_APPOINTMENTS_CODES + " WHERE appointment_id = ?";

    /**
     * Half-open range: the first argument is the start of the day and the second the start of the
     * next day, so an appointment at exactly midnight belongs to the later day.
     */
    private static final String SQL_SELECT_APPOINTMENTS =
	      "SELECT " + ALL_COLUMNS +
	      " FROM appointments WHERE " +
	      "start_timestamp >= ? AND start_timestamp < ?";

    /**
     * Has no date filter, because a series' stored start can lie on any earlier day. Every refresh
     * scans all recurring rows.
     */
    private static final String SQL_SELECT_ALL_RECURRING_APPOINTMENTS =
	      "SELECT " + ALL_COLUMNS +
	      " FROM appointments WHERE " +
	      "recurrence_type > 0";

    /**
     * PMDUtils.addListToQuery is applied to this text with the appointment list before it runs,
     * and the query is sent with no selection arguments.
     */
    private static final String SQL_SELECT_APPOINTMENTS_CODES = "SELECT " +
            ALL_COLUMNS_APPOINTMENTS_CODES + " FROM " + TABLE_NAME_APPOINTMENTS_CODES + " " +
            "WHERE " + COLUMN_APPOINTMENTS_CODES_APPOINTMENT_ID + " IN " + PMDUtils.LIST_PLACEHOLDER;

	/**
	 * Static, so one lock is shared by every instance of this helper. It guards
	 * lastCachedAppointments and lastCachedDate, which are read and written only while it is held.
	 */
	static private final Object recacheLock = new Object();
	private List<Appointment> lastCachedAppointments = null;
	private LocalDate lastCachedDate = null;

	/**
	 * Publishes null while unknown, for example right after onCreate, and a Boolean after each
	 * refresh.
	 */
	private InitializedObservable<Boolean> hasAnyAppointments = new InitializedObservable<>();

	@Override
	public final void onCreate(SQLiteDatabase db) {
        // the tables are recreated, so the cached appointments are no longer valid
        lastCachedAppointments = null;
        lastCachedDate = null;
        setHasAnyAppointments(null);

		// Drops the codes table before the appointments table, and both drops use IF EXISTS, so
		// this also works on an empty database.
		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);
        db.execSQL(SQL_CREATE_INDEX1);
        db.execSQL(SQL_CREATE_INDEX2);
        db.execSQL(SQL_CREATE_TABLE_APPOINTMENTS_CODES);
        db.execSQL(SQL_CREATE_APPOINTMENTS_CODES_INDEX1);
	}

	@Override
	public final BulkInserter<Appointment> getBulkInserter(Context context) {
        // 0 = SQL_INSERT, 1 = SQL_INSERT_APPOINTMENTS_CODES
        List<String> sqlInsertStatements = new ArrayList<>();
        sqlInsertStatements.add(SQL_INSERT);
        sqlInsertStatements.add(SQL_INSERT_APPOINTMENTS_CODES);

        List<String> sqlDeleteStatements = new ArrayList<>();
        sqlDeleteStatements.add(SQL_DELETE);
        sqlDeleteStatements.add(SQL_DELETE_APPOINTMENTS_CODES);
        // The same helper is wrapped by the inserter, which receives the two inserts and the two
        // deletes in matching order.
        return new BulkInserter<Appointment>(this, DatabaseAdapter.get(context), sqlInsertStatements, new ArrayList<String>(), sqlDeleteStatements);
	}

	private final void dropTablesIfExists(SQLiteDatabase db) {
        db.execSQL(SQL_DROP_APPOINTMENTS_CODES);
		db.execSQL(SQL_DROP);
	}

    @Override
    public final List<Appointment> getList(Context context)
    {
    	synchronized(recacheLock)
    	{
	    	LocalDate date;
	    	// lastCachedDate is null only before the first refresh or after onCreate has reset it.
	    	if(lastCachedDate == null) //this is the first time we're checking appointments
	    	{
	    		date = PMDUtils.getProfileCalendar();
	    	}
	    	else //subsequently, we should resync to the date that was last cached
	    	{
	    		date = lastCachedDate;
	    	}
	    	
	    	// With the cached date, getListForDay finds the cache valid and returns the stored
	    	// list without querying. Every caller receives that same list object.
	    	return getListForDay(context, date);
    	}
    }

    public final List<Appointment> getListForDay(Context context, LocalDate date)
    {
    	synchronized(recacheLock)
    	{
	    	// A cache miss occurs when nothing is cached or the dates differ by day, as judged by
	    	// PMDUtils.isSameDay. Switching to another day replaces the cache rather than adding
	    	// to it.
	    	if (lastCachedDate == null || lastCachedAppointments == null || !PMDUtils.isSameDay(lastCachedDate, date))
	    	{
	    		refreshCache(context, date);
	    	}
	    	return lastCachedAppointments;
    	}
    }

	/** Fills the cache if it has never been filled */
	public void refreshCacheIfNotInitialized(Context context) {
		synchronized(recacheLock) {
			if (lastCachedDate == null) {
				// Only the first call after start-up or after onCreate queries; later calls return
				// at once.
				refreshCache(context);
			}
		}
	}

	/**
	 * Picks the date like getList, but always queries again, so it picks up rows written since the
	 * last refresh.
	 */
	@Override
	public final void refreshCache(Context context) {
		synchronized(recacheLock) {
			LocalDate date;
			if (lastCachedDate == null) //this is the first time we're checking appointments
			{
				date = PMDUtils.getProfileCalendar();
			} else //subsequently, we should resync to the date that was last cached
			{
				date = lastCachedDate;
			}

			refreshCache(context, date);
		}
	}

    public final void refreshCache(Context context, final LocalDate specifiedDate) {
	
		synchronized(recacheLock) {
			final List<Appointment> newSortedList = new ArrayList<>(40); //just a small guess at the number of appointments
			// A set, so a patient with several appointments that day is looked up once.
			final Set<Long> patientIdsToPreCache = new HashSet<>(40);

			QueryResultHandler singleAppointmentsHandler = new QueryResultHandler<Appointment>() {
				@Override
				public final void handleResult(Cursor c) {
					while (c.moveToNext()) {
						Appointment appointment = Appointment.createFromCursor(c);

						// ignore recurring appointments, we'll get them in the next query on
						// recurring appointments
						if (appointment.getRecurrenceType() > 0) {
							continue;
						}

						newSortedList.add(appointment);
						if (appointment.getPatientId() > 0)	{
							patientIdsToPreCache.add(appointment.getPatientId());
						}
					}
				}
			};

			DatabaseAdapter db = DatabaseAdapter.get(context);

			String[] selectionArgs = new String[]{
					String.valueOf(PMDUtils.getProfileStartOfDayAsLong(specifiedDate)),
					String.valueOf(PMDUtils.getProfileStartOfNextDayAsLong(specifiedDate))};
			// Runs synchronously through the handler above; the recurring query below relies on
			// newSortedList already holding these results.
			db.rawQuery(SQL_SELECT_APPOINTMENTS, selectionArgs, singleAppointmentsHandler);

			QueryResultHandler recurringAppointmentsHandler = new QueryResultHandler<Appointment>() {
				@Override
				public final void handleResult(Cursor c) {
					while (c.moveToNext()) {
						Appointment appointment = Appointment.createFromCursor(c);

						// returns null for recurring events that are on a different day
						Appointment appointmentInstance = getRecurringAppointmentInstanceOnDay(appointment, specifiedDate);
						if (appointmentInstance == null) {
							continue;
						}

						newSortedList.add(appointmentInstance);
						if (appointmentInstance.getPatientId() > 0) {
							patientIdsToPreCache.add(appointmentInstance.getPatientId());
						}
					}
				}
			};

			db.rawQuery(SQL_SELECT_ALL_RECURRING_APPOINTMENTS, null, recurringAppointmentsHandler);

            // Codes are attached before sorting; the lookup works by appointment id, so list order
            // does not matter here.
            addAppointmentCodes(db, newSortedList);

			// Uses Appointment's own natural ordering.
			Collections.sort(newSortedList);

			// One batched lookup for all patients of the day. Appointments whose patient is absent
			// from the map keep whatever patient they had.
			Map<Long, Patient> patients = DatabaseHelper.get().getPatients().getPatients(patientIdsToPreCache, context);
			for (Appointment appt : newSortedList) {
				if (appt.getPatientId() > 0) {
					Patient patient = patients.get(appt.getPatientId());
					if (patient != null) {
						appt.resetCachedPatient(patient);
					}
				}
			}

			// The cache fields change only after the whole list is built.
			lastCachedAppointments = newSortedList;
			lastCachedDate = specifiedDate;

			QueryResultHandler<Boolean> anyAppointmentHandler = new QueryResultHandler<Boolean>() {
				@Override
				public final void handleResult(Cursor c) {
					// True when the table holds at least one row of any date. The handler always
					// sets a result, so anyAppointments is never null here.
					setResult(c.moveToFirst());
				}
			};
			String sql = "SELECT id FROM appointments LIMIT 1";
			DatabaseAdapter.get(context).rawQuery(sql, null, anyAppointmentHandler);
			Boolean anyAppointments = anyAppointmentHandler.getResult();

			setHasAnyAppointments(anyAppointments);
		}
    }

    /** Add charge codes and diagnosis information to the passed appointments */
    private void addAppointmentCodes(DatabaseAdapter db, List<Appointment> newSortedList) {
        // Maps appointment id to its codes. Several code rows for one appointment collect in one
        // list, in cursor order.
        final Map<Long, Collection<AppointmentCode>> appointmentCodes = new HashMap<>();
        QueryResultHandler handlerAppointmentCodes = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(Cursor c) {
                // Columns are read by position, following ALL_COLUMNS_APPOINTMENTS_CODES.
                while (c.moveToNext()) {
                    // appointment id
                    long appointmentId = c.getLong(0);
                    // charge/diagnosis code id
                    long codeId = c.getLong(1);
                    // whether this is a charge code
                    boolean isChargeCode = c.getInt(2) > 0;
                    // free-text note
                    String note = c.getString(3);

                    Collection<AppointmentCode> codes = appointmentCodes.get(appointmentId);
                    if (codes == null) {
                        codes = new ArrayList<>();
                        appointmentCodes.put(appointmentId, codes);
                    }

                    codes.add(new AppointmentCode(codeId, note, isChargeCode));
                }
            }
        };
        db.rawQuery(PMDUtils.addListToQuery(SQL_SELECT_APPOINTMENTS_CODES, newSortedList), null, handlerAppointmentCodes);

        // Example: the rows (7, 3, 1, null) and (7, 1, 0, "x") give appointment 7 charge 3 and
        // diagnosis 1 with diagnosis note "x". If two rows of the same kind have id 1, the later
        // note wins.
        for (Appointment appointment : newSortedList) {
            Collection<AppointmentCode> codeList = appointmentCodes.get(appointment.getId());
            if (codeList != null) {
                for (AppointmentCode code : codeList) {
                    // the code with id 1 carries the free-text note
                    if (code.isChargeCode()) {
                        appointment.addCharge(code.getId());
                        if (code.getId() == 1L) {
                            appointment.setChargeNote(code.getNote());
                        }
                    } else {
                        appointment.addDiagnosis(code.getId());
                        if (code.getId() == 1L) {
                            appointment.setDiagnosisNote(code.getNote());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the series' occurrence on specifiedDate, or null if none. The template is changed in
     * place on a match. It first rules out days before the series starts, days after its end date
     * and excepted days.
     */
    private final Appointment getRecurringAppointmentInstanceOnDay(Appointment appointmentTemplate, LocalDate specifiedDate) {
        LocalDate appointmentDate = appointmentTemplate.getStartDate();
        if (appointmentDate.isAfter(specifiedDate)) { // e.g. if this is a yearly repeating event to happen on October 10, 2017, and we're searching for april 10, 2016
            return null;
        }
        LocalDate recurrenceEndDate = appointmentTemplate.getRecurrenceEndDateOrNull();
        if (recurrenceEndDate != null && recurrenceEndDate.isBefore(specifiedDate)) {
            return null;
        }

        Set<LocalDate> exceptions = appointmentTemplate.getExceptions();
        if (exceptions != null) {
            if (exceptions.contains(specifiedDate)) {
                return null;
            }
        }

        // step through the occurrences until the specified date is reached or passed
        final LocalDate seriesStartDate = appointmentDate;
        int occurrenceIndex = 0;
        do {
            if (PMDUtils.isSameDay(appointmentDate, specifiedDate)) {
                appointmentTemplate.setStartDateKeepingExistingTime(appointmentDate);
                return appointmentTemplate;
            }
            occurrenceIndex++;
            // Example: a series starting January 31 gives February 28 or 29, then March 31.
            // Stepping from February would give March 28.
            if (appointmentTemplate.getRecurrenceType() == Appointment.RECURRENCE_MONTHLY) { // monthly: step from the series start so the day does not drift
                appointmentDate = seriesStartDate.plusMonths(occurrenceIndex);
            } else {
                appointmentDate = incrementDateAccordingToRecurrencePattern(appointmentDate, appointmentTemplate.getRecurrenceType());
            }
        } while (appointmentDate != null && (recurrenceEndDate == null || !appointmentDate.isAfter(recurrenceEndDate)) && !appointmentDate.isAfter(specifiedDate));

        return null;
    }

    /**
     * Returns the next occurrence after date. It throws NotImplementedException for an unknown
     * pattern, and that exception leaves refreshCache unhandled.
     */
    private final static LocalDate incrementDateAccordingToRecurrencePattern(LocalDate date, int recurrencePattern) {
        switch (recurrencePattern) {
            case Appointment.RECURRENCE_DAILY: // daily
                return date.plusDays(1);
            case Appointment.RECURRENCE_WEEKLY: // weekly
                return date.plusWeeks(1);
            case Appointment.RECURRENCE_MONTHLY: // monthly
                // Joda clamps to the month's last day. Monthly series are therefore stepped from
                // their start date in getRecurringAppointmentInstanceOnDay.
                return date.plusMonths(1);
            case Appointment.RECURRENCE_YEARLY: // yearly
                return date.plusYears(1);
            case Appointment.RECURRENCE_BIWEEKLY: // every two weeks
                return date.plusWeeks(2);
            case Appointment.RECURRENCE_WEEKDAY: { // every weekday
                LocalDate incremented = date.plusDays(1);
                int weekDay = incremented.getDayOfWeek();
                if (weekDay == DateTimeConstants.SATURDAY || weekDay == DateTimeConstants.SUNDAY) {
                    // From a Friday: Saturday recurses to Sunday, which recurses to Monday, which
                    // is returned.
                    return incrementDateAccordingToRecurrencePattern(incremented, recurrencePattern);
                }
                return incremented;
            }
            case Appointment.RECURRENCE_WEEKEND: { // every weekend day
                LocalDate incremented = date.plusDays(1);
                int weekDay = incremented.getDayOfWeek();
                if (weekDay == DateTimeConstants.SATURDAY || weekDay == DateTimeConstants.SUNDAY) {
                    return incremented;
                }
                // From a Sunday, this recurses Monday through Friday and returns Saturday, at a
                // depth of five calls.
                return incrementDateAccordingToRecurrencePattern(incremented, recurrencePattern);
            }
            case Appointment.RECURRENCE_MWF: { // every Monday, Wednesday and Friday
                LocalDate incremented = date.plusDays(1);
                int weekDay = incremented.getDayOfWeek();
                if (weekDay == DateTimeConstants.MONDAY || weekDay == DateTimeConstants.WEDNESDAY || weekDay == DateTimeConstants.FRIDAY) {
                    return incremented;
                }
                // From a Friday: Saturday and Sunday recurse, and Monday is returned.
                return incrementDateAccordingToRecurrencePattern(incremented, recurrencePattern);
            }
            case Appointment.RECURRENCE_TTHS: { // every Tuesday, Thursday and Saturday
                LocalDate incremented = date.plusDays(1);
                int weekDay = incremented.getDayOfWeek();
                if (weekDay == DateTimeConstants.TUESDAY || weekDay == DateTimeConstants.THURSDAY || weekDay == DateTimeConstants.SATURDAY) {
                    return incremented;
                }
                // From a Saturday: Sunday and Monday recurse, and Tuesday is returned.
                return incrementDateAccordingToRecurrencePattern(incremented, recurrencePattern);
            }
            case Appointment.RECURRENCE_NONE: // no recurrence
                PMDUtils.logComment("Why did we try to increment recurrence for an event that has recurrence type of RECURRENCE_NONE?");
                // A null here ends the stepping loop in getRecurringAppointmentInstanceOnDay.
                return null;
            default:
                throw new NotImplementedException("Recurrence type " + recurrencePattern + " is not supported yet!");
        }
    }
    
    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long localId, BulkInserter inserter) {
    	throw new NotImplementedException();
    }

	@Override
	public final String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Reads one appointment by id, bypassing the day cache, and attaches its codes. For a series,
	 * it moves the start to dateToBeUsed while keeping the time of day.
	 */
	public final Appointment getAppointment(long appointmentId, final LocalDate dateToBeUsed, Context context) {
		QueryResultHandler<Appointment> resultHandler = new QueryResultHandler<Appointment>() {
			@Override
			public final void handleResult(Cursor cursor) {
				if (cursor.moveToFirst()) {
					setResult(Appointment.createFromCursor(cursor));
				}
			}
		};
		String[] selectionArgs = new String[] { String.valueOf(appointmentId) };
		DatabaseAdapter.get(context).rawQuery("SELECT " + ALL_COLUMNS +
				" FROM " + TABLE_NAME +
				" WHERE id" + "= ?", selectionArgs, resultHandler);
		Appointment result = resultHandler.getResult();
		if (result == null) {
			// A missing row is logged as an error and yields null, without touching the codes
			// table.
			PMDUtils.logError(new NullPointerException(), "Device returned a null appointment for ID " + appointmentId);
			return null;
		} else {
            DatabaseAdapter db = DatabaseAdapter.get(context);
            addAppointmentCodes(db, Arrays.asList(result));
		}

		if (result.getRecurrenceType() > 0) // for recurring ones the stored start date is that of the original appointment
		{
			result.setStartDateKeepingExistingTime(dateToBeUsed);
		}
		// Return value is discarded.
		result.getPatient(context);
		return result;
	}

	public InitializedObservable<Boolean> observeHasAnyAppointments() {
		return hasAnyAppointments;
	}

	/**
	 * getList may be served from cache without a new query. The answer is then the value published
	 * by the last refresh, and null counts as false.
	 */
	public final boolean hasAnyAppointmentsAtAll(Context context) {
		// getList() fills the cache, which also updates hasAnyAppointments
		getList(context);

		Boolean hasAny = hasAnyAppointments.getLast();
		return hasAny == null ? false : hasAny;
	}

	private void setHasAnyAppointments(Boolean hasAnyAppointments) {
		this.hasAnyAppointments.onNext(hasAnyAppointments);
	}

    /**
     * Must run only on a database without appointmentscodes, because plain CREATE TABLE and CREATE
     * INDEX raise an SQLite error when the object already exists.
     */
    public void upgradeToAppointmentsCodesSupport(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_APPOINTMENTS_CODES);
        db.execSQL(SQL_CREATE_APPOINTMENTS_CODES_INDEX1);
    }
}
