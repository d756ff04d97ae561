/*
 * Models one calendar appointment, possibly recurring, together with the diagnosis and charge
 * codes attached to it. Instances come either from a local database row through createFromCursor
 * or from a server data stream through createFromData, which encrypts the description before
 * keeping it. insertOrUpdateRecords writes the row and its code rows through statements compiled
 * by a BulkInserter, and deleteRecords removes both. The description stays encrypted in memory
 * until getDescription decrypts and caches it, and the patient is also looked up once and cached.
 * Equality uses only the id, while ordering uses the start time.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.AppointmentsTableHelper;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

public final class Appointment extends DatabaseInsertable implements Serializable, Comparable<Appointment> {
    private static final long serialVersionUID = 1L;
    /**
     * Code ids attached to the appointment. Because these are sets, adding the same id twice keeps
     * one entry, so only one code row per id is written.
     */
    private final Set<Long> diagnoses = new HashSet<>();
    private final Set<Long> charges = new HashSet<>();
    /**
     * Values of recurrenceType; RECURRENCE_NONE is also what the id-only constructor sets.
     */
    public static final int RECURRENCE_NONE = 0; // single appt
    public static final int RECURRENCE_EXCEPTION = 1;
    public static final int RECURRENCE_DAILY = 2;
    public static final int RECURRENCE_WEEKLY = 3;
    public static final int RECURRENCE_MONTHLY = 4;
    public static final int RECURRENCE_YEARLY = 5;
    public static final int RECURRENCE_BIWEEKLY = 6; // every other week
    public static final int RECURRENCE_WEEKDAY = 7; // monday - Friday
    public static final int RECURRENCE_WEEKEND = 8;
    public static final int RECURRENCE_MWF = 9; // monday wednesday friday
    public static final int RECURRENCE_TTHS = 10; // tue thursday saturday
    private final long id;
    private final long providerId;
    private final long locationId;
    private final long meetingId;
    private final long patientId;
    /**
     * The only mutable timestamp, changed by setStartDateKeepingExistingTime.
     */
    private long startTimestamp;
    private final long endTimestamp;
    private final byte[] descriptionEncrypted;
    private final int recurrenceType;
    private final long recurrenceEnd; // time at which recurrence will end.
    /**
     * Timestamps of skipped occurrences. The list may be null, and both getExceptions and the
     * insert check for that.
     */
    private final List<Long> recurrenceExceptionsPossiblyNull;
    private Patient cachedPatient = null;
    private String diagnosisNote;
    private String chargeNote;

    public Appointment(final long id, final long providerId, final long locationId, final long meetingId, final long patientId,
                       final long startTimestamp, final long endTimestamp, final byte[] descriptionEncrypted, final int recurrenceType, final long recurrenceEndDateMillis,
                       final List<Long> recurrenceExceptionsPossiblyNull) {
        this.id = id;
        this.providerId = providerId;
        this.locationId = locationId;
        this.meetingId = meetingId;
        this.patientId = patientId;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.descriptionEncrypted = descriptionEncrypted;
        this.recurrenceType = recurrenceType;
        this.recurrenceEnd = recurrenceEndDateMillis;
        this.recurrenceExceptionsPossiblyNull = recurrenceExceptionsPossiblyNull;
    }

    /**
     * Placeholder that carries only an id. Every other number is zero, the description and
     * exception list are null, and recurrenceType is RECURRENCE_NONE.
     */
    public Appointment(final long id) {
        this(id, 0L, 0L, 0L, 0L, 0L, 0L, null, 0, 0L,
            null);
    }

    public final String getDescription(final Context context) {
        if(descriptionEncrypted == null) {
            return null;
        }
        // Locking on the encrypted bytes means concurrent callers decrypt at most once per
        // success. If decryption fails, the error is logged, description stays null and the next
        // call tries again.
        synchronized(descriptionEncrypted) {
            if(description == null) {
                try {
                    description = Encryption.get(context).decrypt(descriptionEncrypted);
                } catch(final EncryptionException exception) {
                    PMDUtils.logError(exception, "Could not decrypt description of appointment " + getId());
                }
            }
            return description;
        }
    }

    private String description;

    public static final Appointment createFromCursor(final Cursor cursor) {
        // These indexes follow the field order of the binds in insertOrUpdateRecords, each one
        // less than its bind position: the description is bound at 8 and read from 7, and the
        // exceptions are bound at 11 and read from 10.
        final int idIndex = 0;
        final int startTimestampIndex = 5;
        final int providerIdIndex = 1;
        final int recurrenceTypeIndex = 8;
        final int recurrenceExceptionsIndex = 10;
        final int meetingIdIndex = 3;
        final int locationIdIndex = 2;
        final int descriptionIndex = 7;
        final int endTimestampIndex = 6;
        final int recurrenceEndIndex = 9;
        final int patientIdIndex = 4;
        final long id = cursor.getLong(idIndex);
        final long providerId = cursor.getLong(providerIdIndex);
        final long locationId = cursor.getLong(locationIdIndex);
        final long meetingId = cursor.getLong(meetingIdIndex);
        final long patientId = cursor.getLong(patientIdIndex);
        final long startTimestamp = cursor.getLong(startTimestampIndex);
        final long endTimestamp = cursor.getLong(endTimestampIndex);
        final byte[] descriptionEncrypted = cursor.getBlob(descriptionIndex);
        final int recurrenceType = cursor.getInt(recurrenceTypeIndex);
        final long recurrenceEnd = cursor.getLong(recurrenceEndIndex);
        // Read as comma-separated text, the form insertOrUpdateRecords writes, and parsed back
        // into a list by splitAndParse.
        final String recurrenceExceptions = cursor.getString(recurrenceExceptionsIndex);
        return new Appointment(
            id,
            providerId,
            locationId,
            meetingId,
            patientId,
            startTimestamp,
            endTimestamp,
            descriptionEncrypted,
            recurrenceType,
            recurrenceEnd,
            PMDUtils.splitAndParse(recurrenceExceptions));
    }

    public static final Appointment createFromData(final DataInputStream dataInputStream, final Encryption encryption) throws IOException {
        // The five ids arrive as 32-bit ints and are widened to long. The stream must be read in
        // exactly the sender's field order, since the raw DataInputStream marks no field
        // boundaries.
        final long id = dataInputStream.readInt();
        final long providerId = dataInputStream.readInt();
        final long locationId = dataInputStream.readInt();
        final long meetingId = dataInputStream.readInt();
        final long patientId = dataInputStream.readInt();
        final long startTimestamp = dataInputStream.readLong();
        final long endTimestamp = dataInputStream.readLong();
        byte[] descriptionEncrypted = null;
        try {
            // The plain description is encrypted at once, so only the encrypted form is kept. If
            // encryption fails it stays null and is later stored as an empty blob.
            descriptionEncrypted = encryption.encrypt(dataInputStream.readUTF());
        } catch(final EncryptionException exception) {
            // Don't want to tank all the other appointments for a failed encryption of a single one.
            PMDUtils.logError(exception, "Could not encrypt description for appointment " + id);
        }
        dataInputStream.readInt(); // this property gets thrown away
        final int recurrenceType = dataInputStream.readInt();
        final long recurrenceEnd = dataInputStream.readLong();
        final List<Long> recurrenceExceptions = PMDUtils.readLongListFromDataStreamAsLongs(dataInputStream);
        Appointment appointment = new Appointment(
            id,
            providerId,
            locationId,
            meetingId,
            patientId,
            startTimestamp,
            endTimestamp,
            descriptionEncrypted,
            recurrenceType,
            recurrenceEnd,
            recurrenceExceptions);
        // Charges and diagnoses each arrive as an int count, then that many longs, then a note
        // string. With a count of zero the loop reads nothing and only the note follows.
        int chargeSize = dataInputStream.readInt();
        for(int i = 0; i < chargeSize; i++) {
            long chargeId = dataInputStream.readLong();
            appointment.addCharge(chargeId);
        }
        String chargeNote = PMDUtils.readServerBytes(dataInputStream);
        appointment.setChargeNote(chargeNote);
        int diagnosesSize = dataInputStream.readInt();
        for(int i = 0; i < diagnosesSize; i++) {
            Long diagnosisId = dataInputStream.readLong();
            appointment.addDiagnosis(diagnosisId);
        }
        String diagnosisNote = PMDUtils.readServerBytes(dataInputStream);
        appointment.setDiagnosisNote(diagnosisNote);
        return appointment;
    }

    public final void insertOrUpdateRecords(final BulkInserter bulkDatabaseHelper, final boolean useTransaction) throws SQLException {
        final Map<String, SQLiteStatement> compiledStatements = bulkDatabaseHelper.getCompiledInsertStatements();
        final Map<String, SQLiteStatement> deleteStatements = bulkDatabaseHelper.getCompiledDeleteStatements();
        // Old code rows for this id are deleted first only when useTransaction is false; otherwise
        // no delete runs here before the code inserts below.
        if(!useTransaction) {
            String deleteQuery = "DELETE FROM appointmentscodes WHERE appointment_id = ?";
            final SQLiteStatement deleteStatement = deleteStatements.get(deleteQuery);
            deleteStatement.bindLong(1, id);
            deleteStatement.executeUpdateDelete();
        }
        final SQLiteStatement query = compiledStatements.get(AppointmentsTableHelper.SQL_INSERT);
        query.bindLong(1, id);
        query.bindLong(2, providerId);
        query.bindLong(3, locationId);
        query.bindLong(4, meetingId);
        query.bindLong(5, patientId);
        query.bindLong(6, startTimestamp);
        query.bindLong(7, endTimestamp);
        // A null description is bound as an empty byte array rather than SQL null.
        query.bindBlob(8, (descriptionEncrypted == null ? new byte[]{} : descriptionEncrypted));
        query.bindLong(9, recurrenceType);
        query.bindLong(10, recurrenceEnd);
        // Exceptions are stored as comma-joined text, so [100, 200] becomes "100,200". A null list
        // joins to null, which is passed through notNull before binding.
        query.bindString(11, PMDUtils.notNull(StringUtils.join(recurrenceExceptionsPossiblyNull, ',')));
        query.executeInsert();
        SQLiteStatement appointmentJoin = compiledStatements.get(AppointmentsTableHelper.SQL_INSERT_APPOINTMENTS_CODES);
        // Each code becomes one row in the same join table. The third value is 0 for a diagnosis
        // and 1 for a charge. Only the code with id 1 carries the matching note; every other row
        // gets an empty string.
        for(Long diagnosisId : diagnoses) {
            appointmentJoin.bindLong(1, id);
            appointmentJoin.bindLong(2, diagnosisId);
            appointmentJoin.bindLong(3, 0L);
            appointmentJoin.bindString(4, diagnosisId == 1L ? diagnosisNote : "");
            appointmentJoin.executeInsert();
        }
        for(Long chargeId : charges) {
            appointmentJoin.bindLong(1, id);
            appointmentJoin.bindLong(2, chargeId);
            appointmentJoin.bindLong(3, 1L);
            appointmentJoin.bindString(4, chargeId == 1L ? chargeNote : "");
            appointmentJoin.executeInsert();
        }
    }

    /**
     * Removes the appointment row and then its code rows, both keyed by id, using statements
     * looked up by their exact SQL text. The map must contain both entries.
     */
    public final void deleteRecords(final Map<String, SQLiteStatement> map) {
        final SQLiteStatement statement = map.get("DELETE FROM appointments WHERE id = ?");
        statement.bindLong(1, id);
        statement.executeInsert();
        final SQLiteStatement deleteDiagnosisStatement = map.get("DELETE FROM appointmentscodes WHERE appointment_id = ?");
        deleteDiagnosisStatement.bindLong(1, id);
        deleteDiagnosisStatement.executeInsert();
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final boolean equals(final Object obj) {
        // Two appointments are equal when their ids match, whatever their other fields hold.
        if(!(obj instanceof Appointment)) {
            return false;
        }
        return ((Appointment)obj).getId() == getId();
    }

    @Override
    public final int compareTo(final Appointment another) {
        // A null argument orders before this appointment; otherwise earlier start times sort
        // first.
        if(another == null) {
            return 1;
        }
        return Long.valueOf(getStartTimeRaw()).compareTo(another.getStartTimeRaw());
    }

    public final long getLocationId() {
        return locationId;
    }

    public final long getPatientId() {
        return patientId;
    }

    public final Patient getPatient(final Context context) {
        // A patient id of zero or below means no patient and skips the lookup. A null lookup
        // result is not cached, so the next call queries again.
        if(getPatientId() <= 0) {
            return null;
        } else if(cachedPatient == null) {
            cachedPatient = DatabaseHelper.get().getPatients().getPatient(getPatientId(), context, true);
        }
        return cachedPatient;
    }

    /**
     * Replaces the cached patient, so the next getPatient returns this value without a lookup;
     * passing null forces a fresh lookup.
     */
    public final void resetCachedPatient(final Patient patient) {
        cachedPatient = patient;
    }

    public final long getProviderId() {
        return providerId;
    }

    public final long getStartTimeRaw() {
        return startTimestamp;
    }

    public final LocalDate getStartDate() {
        return PMDUtils.getProfileCalendar(getStartTimeRaw());
    }

    public final String getStartTimeFormatted() {
        return PMDUtils.getShortTimeStringNoDate(startTimestamp);
    }

    /**
     * Keeps the time of day in the profile time zone and swaps only the date. For example, a 09:30
     * start moved to another day still starts at 09:30 in that zone.
     */
    public final void setStartDateKeepingExistingTime(final LocalDate date) {
        startTimestamp = PMDUtils.getProfileCalendarTime(getStartTimeRaw()).withFields(date)
            .toDateTime(PMDUtils.getProfileTimeZone()).getMillis();
    }

    public final int getRecurrenceType() {
        return recurrenceType;
    }

    public final LocalDate getRecurrenceEndDateOrNull() {
        // Long.MAX_VALUE marks a recurrence with no end date.
        if(recurrenceEnd == Long.MAX_VALUE) {
            return null;
        }
        return PMDUtils.getProfileCalendar(recurrenceEnd);
    }

    /**
     * Converts each exception timestamp to a date in the profile calendar. Returns null rather
     * than an empty set when there are no exceptions, and two timestamps on the same day collapse
     * into one date.
     */
    public final Set<LocalDate> getExceptions() {
        Set<LocalDate> exceptionSet = null;
        if(recurrenceExceptionsPossiblyNull != null && !recurrenceExceptionsPossiblyNull.isEmpty()) {
            exceptionSet = new HashSet<>();
            for(Long timestamp : recurrenceExceptionsPossiblyNull) {
                exceptionSet.add(PMDUtils.getProfileCalendar(timestamp));
            }
        }
        return exceptionSet;
    }

    @Override
    public final String toString() {
        return "";
    }

    /**
     * Both statement hooks do nothing; all binding happens in insertOrUpdateRecords and
     * deleteRecords.
     */
    @Override
    public final void prepareInsertQuery(final SQLiteStatement query) {}

    @Override
    public final void prepareDeleteQuery(final SQLiteStatement query) {}

    /**
     * Returns the field itself, so a caller's changes alter what insertOrUpdateRecords writes.
     */
    public Set<Long> getDiagnoses() {
        return diagnoses;
    }

    public Set<Long> getCharges() {
        return charges;
    }

    public void addDiagnosis(Long diagnosisId) {
        diagnoses.add(diagnosisId);
    }

    public void addCharge(Long chargeId) {
        charges.add(chargeId);
    }

    public String getDiagnosisNote() {
        return diagnosisNote;
    }

    public void setDiagnosisNote(String diagnosisNote) {
        this.diagnosisNote = diagnosisNote;
    }

    public String getChargeNote() {
        return chargeNote;
    }

    public void setChargeNote(String chargeNote) {
        this.chargeNote = chargeNote;
    }
}
