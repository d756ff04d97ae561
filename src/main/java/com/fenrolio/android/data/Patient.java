/*
 * Models one patient record whose name, clinical note and SSN are held as ciphertext and decrypted
 * on first read into cached plaintext fields. Records are built from a SQLite row
 * (createFromCursor), from a binary sync stream (createFromData), or as modified copies from the
 * clone methods, which leave the source object unchanged. They are written back through bound
 * SQLite statements (prepareInsertQuery, insertOrUpdateRecord, deleteRecord) or to a sync payload
 * (serializeForSync). Whether the device runs in multi-census mode decides if census group rows
 * are written and if group data is read or sent. The decrypted caches are filled under locks taken
 * on the matching ciphertext arrays, so concurrent readers decrypt a field at most once.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.PatientInviteStatus;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.database.PatientsTableHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.PrimitiveUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

/**
 * Equality and hashing use only the id, so two instances with different field values but the same
 * id are equal.
 */
public class Patient extends DatabaseInsertable implements Serializable, LocallyEditable, PatientInterface{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Lock used when the encrypted byte array to synchronize on is null.
	 */
	
	private static final Object genericEncryptionMutex = new Object();
	
    /**
     * Positive values are treated as server-assigned ids by patientHasServerID; zero is what the
     * short constructors pass when nothing else is known.
     */
    private final long id;

    /**
     * The ciphertext array also serves as the lock for filling fullName; fullName stays null until
     * a decryption succeeds.
     */
    private final byte[] fullNameEncrypted;
    private String fullName = null;

    /**
     * Holds the first up to four characters of the plaintext full name, stored unencrypted;
     * createFromData turns "Smith, Ann" into "Smit".
     */
    private final String firstFour;

    private final byte[] clinicalNoteEncrypted;
    private String clinicalNote = null;

    /**
     * Holds the cached SSN; 0 means either not yet decrypted or no value, so a stored blank is
     * decrypted again on every getSSN call.
     */
    private final byte[] ssnEncrypted;
    private int ssn;
    
    private final String mrn;
    /**
     * Kept apart from the discharge date inside activePatient; the constructor never sets it, so
     * it keeps the unknown-date value until setDischargeDate is called.
     */
    private long dischargeDateRaw = PMDUtils.getUnknownDateMillis();
    
    
	private final long dobMillis;
	private final boolean isMale;
	private final long pcpId;
	private final String otherPcpNote;
	private final long owningProviderId;
    private String cellPhone;
    /**
     * Holds a numeric code that getInviteStatus maps to an enum: 0 inactive, 1 pending, 2 active,
     * 3 disabled.
     */
    private int inviteStatus;
	
    /**
     * Can be null, as createFromCursor and the short constructors pass null, so callers needing
     * groups must attach them by other means.
     */
    private final CensusGroup[] censusGroups;
    
    private final boolean isActive;
    
    /**
     * Always non-null after construction, because the main constructor builds it unconditionally;
     * several getters and clones read it without a null check.
     */
    private final ActivePatientInfo activePatient;
    
    /**
     * Stores every array argument by reference, so a caller that later changes a passed array
     * changes this record too.
     */
    public Patient(
    		long id,
    		byte[] fullNameEncrypted,
    		String firstFour,
    		byte[] clinicalNoteEncrypted,
    		byte[] ssnEncrypted,
    		String mrn,
    		boolean isActive,
    		long dobMillis,
    		boolean isMale,
    		long pcpId,
    		String otherPcpNote,
    		long owningProviderId,
    		String cellPhone,
    		int inviteStatus,
    		long roundingPhysicianId,
    		long admitDateMillis,
    		long dischargeDateMillis,
    		String room,
    		long locationId,
    		CensusGroup[] censusGroups
    		){
    	
    	this.id = id;
    	this.fullNameEncrypted = fullNameEncrypted;
    	this.firstFour = firstFour;
    	this.clinicalNoteEncrypted = clinicalNoteEncrypted;
    	this.ssnEncrypted = ssnEncrypted;
    	this.mrn = mrn;
    	this.dobMillis = dobMillis;
    	this.isMale = isMale;
    	this.pcpId = pcpId;
    	this.otherPcpNote = otherPcpNote;
    	this.owningProviderId = owningProviderId;
		this.cellPhone = cellPhone;
        this.inviteStatus = inviteStatus;
    	this.censusGroups = censusGroups;
    	this.isActive = isActive;
    	this.activePatient = new ActivePatientInfo(
    			roundingPhysicianId,
    			admitDateMillis,
    			dischargeDateMillis,
    			room,
    			locationId
    			);
    }
    
    /**
     * Builds a placeholder carrying only an id, with every other field zero, false or null.
     */
    public Patient(long id){
        this(id, null);
    }
    
    /**
     * Builds a placeholder with an id and optional name ciphertext, useful where only getName is
     * needed; all active-record values are zero.
     */
    public Patient(long id, byte[] fullNameEncrypted){
this(
    			id,
        		fullNameEncrypted,
        		null,
        		null,
        		null,
        		null,
        		false,
    			0,
    			false,
    			0,
    			null,
    			0,
                null,
                0,
    			0,
    			0,
    			0,
    			null,
    			0,
    			null);
    }
    
    /**
     * Returns null when there is no ciphertext; otherwise it fetches the Encryption instance and
     * delegates. If that fetch fails, the error is logged and the cached value, still null, is
     * returned.
     */
    public final String getName(Context context){
    	
    	if(fullNameEncrypted == null){
    		return null;
    	}
    	
    	// Java monitors are reentrant, so the nested getName(Encryption) call can take this same
    	// lock again without blocking.
    	synchronized(fullNameEncrypted){
    		
    		if(this.fullName == null){
    		
				try {
					return getName(Encryption.get(context));
				} catch (EncryptionException e) {
					PMDUtils.logError(e, "Could not obtain encryption for name of patient " + getId());
				}
				
    		}
    		
    		return fullName;
    		
    	}
    	
    }
    
    /**
     * Decrypts once and caches the result; a failed decryption is logged and leaves fullName null,
     * so the next call tries again.
     */
    public final String getName(Encryption enc){
    	
    	if(fullNameEncrypted == null){
    		return null;
    	}
    	
    	synchronized(fullNameEncrypted){
    		
    		if(this.fullName == null){
    		
				try {
					this.fullName = enc.decrypt(this.fullNameEncrypted);
				} catch (EncryptionException e) {
					PMDUtils.logError(e, "Could not decrypt name of patient " + getId());
				}
				
    		}
    		
    		return fullName;
    		
    	}
    }
    
    public final String getClinicalNote(Context context){
    	
    	// Locks on the note ciphertext when present, and otherwise on the shared class-wide mutex,
    	// because synchronizing on null is not allowed.
    	synchronized(clinicalNoteEncrypted != null ? clinicalNoteEncrypted : genericEncryptionMutex){
    		
    		if(this.clinicalNote == null){
    		
				try {
					this.clinicalNote = Encryption.get(context).decrypt(this.clinicalNoteEncrypted);
				} catch (EncryptionException e) {
					PMDUtils.logError(e, "Could not decrypt clinical note of patient " + getId());
				}
				
    		}
    		
    		return clinicalNote;
    		
    	}
    	
    }
    
    /**
     * Returns 0 when both the SSN and the name ciphertext are absent, which is the only case where
     * neither array is available as a lock.
     */
    public final int getSSN(Context context){
    	
    	if(ssnEncrypted == null && fullNameEncrypted == null){
    		return 0;
    	}
    	
    	synchronized(ssnEncrypted != null ? ssnEncrypted : fullNameEncrypted){
    		
    		if(this.ssn == 0){
			
				try {
					
					String ssnStr = Encryption.get(context).decrypt(this.ssnEncrypted);
					
					// A blank plaintext maps to 0; any other text is parsed as a decimal int, for
					// example "123456789" becomes 123456789.
					this.ssn = StringUtils.isBlank(ssnStr) ? 0 : Integer.valueOf(ssnStr);
					
				} catch (EncryptionException e) {
					PMDUtils.logError(e, "Could not decrypt ssn for patient " + getId());
				}
				
    		}
    		
    		return ssn;
    		
    	}
    	
    }
    
	/**
	 * Binds the 19 parameters in the column order of the patients INSERT used by
	 * insertOrUpdateRecord. Null arrays and strings become an empty blob or an empty string, and a
	 * missing activePatient gives 0 or the unknown-date value.
	 */
	@Override
	public final void prepareInsertQuery(SQLiteStatement stmt){

		stmt.bindLong(1, this.id);
		stmt.bindBlob(2, this.fullNameEncrypted != null ? this.fullNameEncrypted : new byte[0]);
		stmt.bindString(3, this.firstFour != null ? this.firstFour : "");
		stmt.bindBlob(4, this.clinicalNoteEncrypted != null ? this.clinicalNoteEncrypted : new byte[0]);
		stmt.bindBlob(5, this.ssnEncrypted != null ? this.ssnEncrypted : new byte[0]);
		stmt.bindString(6, this.mrn != null ? this.mrn : "");
		stmt.bindLong(7, this.isActive ? 1 : 0);
        stmt.bindLong(8, dobMillis);
        stmt.bindLong(9, isMale ? 1 : 0);
        stmt.bindLong(10, pcpId);
		stmt.bindString(11, otherPcpNote != null ? otherPcpNote : "");
        stmt.bindLong(12, owningProviderId);
		stmt.bindString(13, cellPhone != null ? cellPhone : "");
        stmt.bindLong(14, inviteStatus);
		stmt.bindLong(15, this.activePatient != null ? this.activePatient.roundingProviderId : 0);
		stmt.bindLong(16, this.activePatient != null ? this.activePatient.admitDateMillis : PMDUtils.getUnknownDateMillis());
		stmt.bindLong(17, this.activePatient != null ? this.activePatient.dischargeDateMillis : PMDUtils.getUnknownDateMillis());
		stmt.bindString(18, this.activePatient != null && this.activePatient.room != null ? this.activePatient.room : "");
		stmt.bindLong(19, this.activePatient != null ? this.activePatient.locationId : 0);
        
    }
    
    /**
     * Writes this patient's row, then, only in multi-census mode with replaceCensusGroups set,
     * deletes all of the patient's census group rows and inserts one row for each group held here.
     * Afterwards it reports the id to the inserter.
     */
    public void insertOrUpdateRecord(PatientsTableHelper.Inserter inserter, Context context, boolean replaceCensusGroups) {
    	
        Map<String, SQLiteStatement> insertStatements = inserter.getCompiledInsertStatements();
        inserter.getCompiledSelectStatements();
        Map<String, SQLiteStatement> deleteStatements = inserter.getCompiledDeleteStatements();
        
        SQLiteStatement insertQuery;
        // Statements are looked up by exact SQL text, so this string must match, character for
        // character, the key under which the inserter compiled it; otherwise get returns null.
        insertQuery = insertStatements.get("INSERT OR REPLACE INTO patients (id, name, firstFour, note, ssn, mrn, active, dob, sex, pcpId, otherPcpNote, owningDoctor, cellPhone, inviteStatus, roundingDoctor, admitDate, dischargeDate, room, location)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        
        insertQuery.bindLong(1, this.id);
		insertQuery.bindBlob(2, this.fullNameEncrypted != null ? this.fullNameEncrypted : new byte[0]);
		insertQuery.bindString(3, this.firstFour != null ? this.firstFour : "");
		insertQuery.bindBlob(4, this.clinicalNoteEncrypted != null ? this.clinicalNoteEncrypted : new byte[0]);
		insertQuery.bindBlob(5, this.ssnEncrypted != null ? this.ssnEncrypted : new byte[0]);
		insertQuery.bindString(6, this.mrn != null ? this.mrn : "");
		insertQuery.bindLong(7, this.isActive ? 1 : 0);
        insertQuery.bindLong(8, dobMillis);
        insertQuery.bindLong(9, isMale ? 1 : 0);
        insertQuery.bindLong(10, pcpId);
		insertQuery.bindString(11, otherPcpNote != null ? otherPcpNote : "");
        insertQuery.bindLong(12, owningProviderId);
		insertQuery.bindString(13, cellPhone != null ? cellPhone : "");
        insertQuery.bindLong(14, inviteStatus);
        // The active-record fields are stored only in multi-census or for active patients;
        // inactive single-census patients get zero / unknown-date / empty defaults.
        
        insertQuery.bindLong(15, (PMDUtils.isMultiCensus(context) || isActive) ? activePatient.roundingProviderId : 0);
        insertQuery.bindLong(16, (PMDUtils.isMultiCensus(context) || isActive) ? activePatient.admitDateMillis : PMDUtils.getUnknownDateMillis());
        insertQuery.bindLong(17, (PMDUtils.isMultiCensus(context) || isActive) ? activePatient.dischargeDateMillis : PMDUtils.getUnknownDateMillis());
        insertQuery.bindString(18, ((PMDUtils.isMultiCensus(context) || isActive) && activePatient.room != null) ? activePatient.room : "");
        insertQuery.bindLong(19, (PMDUtils.isMultiCensus(context) || isActive) ? activePatient.locationId : 0);
        
        insertQuery.executeInsert();
        
        // The loop below iterates getCensusGroups(), so a patient written with replaceCensusGroups
        // in multi-census mode must carry a non-null group array.
        if (PMDUtils.isMultiCensus(context) && replaceCensusGroups) {

            SQLiteStatement deleteQuery = deleteStatements.get("DELETE FROM censusGroups WHERE census_groups_patient_id = ?");
            
            deleteQuery.bindLong(1, this.getId());

            deleteQuery.executeInsert();

            for (CensusGroup cg : getCensusGroups()) {
            	insertQuery = insertStatements.get("INSERT OR REPLACE INTO censusGroups (census_groups_group_id, census_groups_patient_id, census_groups_profile_id) VALUES (?, ?, ?);");
                insertQuery.bindLong(1, cg.getId());
                // The patient id bound here comes from each CensusGroup, not from this.id;
                // createFromData builds its groups with the patient's own id.
                insertQuery.bindLong(2, cg.getPatientId());
                insertQuery.bindLong(3, cg.getProfileId());
                insertQuery.executeInsert();
            }
        }
        
        // The notification follows every write, in both single- and multi-census mode, and after
        // any group rows are rewritten.
        inserter.onPatientUpdated(getId());
        
    }
    
    /**
     * Writes the patient row without replacing groups, then in multi-census mode inserts the
     * groupsToInsert values before deleting the groupsToDelete values. Because deletes run second,
     * a group present in both maps ends up removed. A null map is skipped, and the map keys are
     * never read.
     */
    public void insertOrUpdateCensusGroupsChanges(PatientsTableHelper.Inserter inserter, Context context, Map<Long, CensusGroup> groupsToInsert, Map<Long, CensusGroup> groupsToDelete) {

    	insertOrUpdateRecord(inserter, context, false);
    	 
		if (PMDUtils.isMultiCensus(context)) {
			
			Map<String, SQLiteStatement> insertStatements = inserter.getCompiledInsertStatements();
			Map<String, SQLiteStatement> deleteStatements = inserter.getCompiledDeleteStatements();
			SQLiteStatement insertQuery;
			SQLiteStatement deleteQuery;
			
			if (groupsToInsert != null) {
				for (CensusGroup cg : groupsToInsert.values()) {
					insertQuery = insertStatements.get("INSERT OR REPLACE INTO censusGroups (census_groups_group_id, census_groups_patient_id, census_groups_profile_id) VALUES (?, ?, ?);");
					insertQuery.bindLong(1, cg.getId());
					insertQuery.bindLong(2, cg.getPatientId());
					insertQuery.bindLong(3, cg.getProfileId());
					insertQuery.executeInsert();
				}
			}

			if (groupsToDelete != null) {
				for (CensusGroup cg : groupsToDelete.values()) {

					// Only the specific groups removed from the patient's list are deleted here, not all of them
					
					deleteQuery = deleteStatements.get("DELETE FROM censusGroups WHERE census_groups_patient_id = ? AND census_groups_group_id = ?");

					deleteQuery.bindLong(1, this.getId());
					deleteQuery.bindLong(2, cg.getId());

					deleteQuery.executeInsert();
				}
			}
		}
			
	}
    

	/**
	 * Binds the id as the only parameter of the delete statement.
	 */
	@Override
	public final void prepareDeleteQuery(SQLiteStatement stmt) {
		stmt.bindLong(1, this.id);
	}
    
    /**
     * Removes the patient row first and then every census group row for the same id, using
     * statements looked up by their exact SQL text.
     */
    public final void deleteRecord(BulkInserter inserter){
		SQLiteStatement deletePatientQuery = (SQLiteStatement) inserter.getCompiledDeleteStatements().get("DELETE FROM patients WHERE id = ?");
		deletePatientQuery.bindLong(1, this.getId());
		deletePatientQuery.execute();
		
		SQLiteStatement deleteCensusGroupsQuery = (SQLiteStatement) inserter.getCompiledDeleteStatements().get("DELETE FROM censusGroups WHERE census_groups_patient_id = ?");
		deleteCensusGroupsQuery.bindLong(1, this.getId());
		deleteCensusGroupsQuery.execute();
	}
    
    /**
     * Reads columns 0 to 18 in the same order that prepareInsertQuery binds them, so the query
     * feeding this cursor must select the columns in that order. Flags are true for any stored
     * value above 0, and census groups are left null.
     */
    public static final Patient createFromCursor(Cursor cursor){
        long id = cursor.getLong(0);
        byte[] fullNameEncrypted = cursor.getBlob(1);
        String firstFour = cursor.getString(2);
        byte[] clinicalNoteEncrypted = cursor.getBlob(3);
        byte[] ssnEncrypted = cursor.getBlob(4);
        String mrn = cursor.getString(5);
        boolean isActive = cursor.getLong(6) > 0;
        
        long dobMillis = cursor.getLong(7);
        boolean isMale = cursor.getLong(8) > 0;
        long pcpId = cursor.getLong(9);
        String otherPcpNote = cursor.getString(10);
        long owningProviderId = cursor.getLong(11);
        String cellPhone = cursor.getString(12);
        int inviteStatus = cursor.getInt(13);
        
        long roundingPhysicianId = cursor.getLong(14);
        long admitDateMillis = cursor.getLong(15);
        long dischargeDateMillis = cursor.getLong(16);
        String room = cursor.getString(17);
        long locationId = cursor.getLong(18);
        
        return new Patient(
        		id,
        		fullNameEncrypted,
        		firstFour,
        		clinicalNoteEncrypted,
        		ssnEncrypted,
        		mrn,
        		isActive,
        		dobMillis,
        		isMale,
        		pcpId,
        		otherPcpNote,
        		owningProviderId,
        		cellPhone,
        		inviteStatus,
        		roundingPhysicianId,
        		admitDateMillis,
        		dischargeDateMillis,
        		room,
        		locationId,
        		null 
        		);
    }
    
    /**
     * Reads one patient from the sync stream in a fixed field order and encrypts the note, SSN and
     * name at once, so only ciphertext is kept. Any encryption failure is logged and leaves that
     * field's array null rather than aborting the read.
     */
    public final static Patient createFromData (DataInputStream conn, Encryption enc, Context context) throws IOException{
        // The stream carries the id as a 32-bit int, which is widened to long here.
        long id = conn.readInt();
        
        byte[] clinicalNoteEncrypted = null;
        
        try {
			clinicalNoteEncrypted = enc.encrypt(conn.readUTF());
		} catch (EncryptionException e) {
			PMDUtils.logError(e, "Could not encrypt clinical note for patient " + id);
		}
		
		int ssn = conn.readInt();
		
        byte[] ssnEncrypted = null;
		
		// Only a positive SSN is encrypted; 0 or a negative value leaves ssnEncrypted null.
		if(ssn > 0){
			try {
				ssnEncrypted = enc.encrypt(String.valueOf(ssn));
			} catch (EncryptionException e) {
				PMDUtils.logError(e, "Could not encrypt SSN for patient " + id);
			}
		}
		
		String mrn = conn.readUTF();
		boolean isActive = conn.readBoolean();
		
		long dobMillis = conn.readLong();
		boolean isMale = conn.readBoolean();
		
        String cellPhone = conn.readUTF();
        int inviteStatus = conn.readInt();
        
        String fullName = conn.readUTF();
        
        // Takes at most four characters, so "Ng" stays "Ng" and an empty name gives an empty
        // string.
        String firstFour = fullName.substring(0, Math.min(4, fullName.length()));
        
        byte[] fullNameEncrypted = null;
        
        try {
			fullNameEncrypted = enc.encrypt(fullName);
		} catch (EncryptionException e) {
			PMDUtils.logError(e, "Could not encrypt name for patient " + id);
		}
        
        long pcpId = conn.readInt();
        String otherPcpNote = conn.readUTF();
        
        int provid = conn.readInt();
        
        int nCensusGroups = conn.readInt();
        
        // A negative count makes the stream unreadable, because the group loop and the check on
        // active-record fields below both depend on it.
        if (nCensusGroups < 0) {
        	throw new IOException("Invalid census group count " + nCensusGroups + " for patient " + id);
        }
        
        CensusGroup[] censusGroups;
        
		// Only multi-census mode consumes the group id and profile id pairs from the stream.
		// Otherwise an array of nCensusGroups null slots is made and no group data is read, so for
		// a count of 2 the result is [null, null].
		if (PMDUtils.isMultiCensus(context)) {
			
			List<CensusGroup> readGroups = new ArrayList<CensusGroup>();
			
			for (int i = 0; i < nCensusGroups; i++) {

				int censusGroupId = conn.readInt();        
		        int profileId = conn.readInt();        
		        readGroups.add(new CensusGroup(censusGroupId, id, profileId));
		    }
			
			censusGroups = readGroups.toArray(new CensusGroup[readGroups.size()]);
		}
		else {
			censusGroups = new CensusGroup[nCensusGroups];
		}
                    
        String room = null;

        long roundingPhysicianId = 0;

        long admitDateRaw = 0;
        long dischargeDateRaw = 0;
        long locationId = 0;
        
        
        // Active-record fields follow only for active patients or patients with census groups
    	
    	if (isActive || nCensusGroups > 0) {
    		
	        // Reads an int, two longs, a UTF string and an int, in that order. When this block is
	        // skipped, both dates stay 0 rather than the unknown-date value.
	        roundingPhysicianId = conn.readInt();
	        admitDateRaw = conn.readLong();
	        dischargeDateRaw = conn.readLong();
	        room = conn.readUTF();
	        locationId = conn.readInt();
    	}
        
        // Blank strings for the PCP note and the room are stored as null; the assignments inside
        // the argument list only overwrite the locals.
        return new Patient(
    			id,
    			fullNameEncrypted,
    			firstFour,
    			clinicalNoteEncrypted,
    			ssnEncrypted,
    			mrn,
    			isActive,
    			dobMillis,
    			isMale,
    			pcpId,
    			otherPcpNote = StringUtils.isBlank(otherPcpNote) ? null : otherPcpNote,
    			provid,
                cellPhone,
                inviteStatus,
    			roundingPhysicianId,
    			admitDateRaw,
    			dischargeDateRaw,
    			room = StringUtils.isBlank(room) ? null : room,
    					locationId,
    					censusGroups
    		);
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller affect this record and
     * every clone that shares it.
     */
    public final CensusGroup[] getCensusGroups(){
    	return this.censusGroups;
    }
    
    /**
     * Keeps rounding provider and dates only when active, zeroes them otherwise, always clears the
     * room, and sets the new location even for an inactive patient, whose getLocationId still
     * returns -1.
     */
    public final Patient cloneWithNewLocationAndEmptyRoom(long locationId){
    	return new Patient(
    		this.id, 
    		this.fullNameEncrypted,
    		this.firstFour,
    		this.clinicalNoteEncrypted,
    		this.ssnEncrypted,
    		this.mrn,
    		isActive(),
    		this.dobMillis,
    		this.isMale,
    		this.pcpId,
    		this.otherPcpNote,
    		this.owningProviderId,
            this.cellPhone,
            this.inviteStatus,
    		isActive() ? this.activePatient.getRoundingProviderId() : 0,
    		isActive() ? this.activePatient.getAdmitDateMillis() : 0,
    		isActive() ? this.activePatient.getDischargeDateMillis() : 0,
    		null,
    		locationId,
    		censusGroups
    	);
    }
    
    /**
     * Always yields an inactive copy. A negative dischargeDateMillis means that the info's own
     * discharge date is used, so with an info date of 5000, -1 gives 5000 and 7000 gives 7000.
     * With null info the argument is used as given.
     */
    public final Patient cloneWithActiveInfoOrDischargeDateInactive(ActivePatientInfo activePatientInfo, long dischargeDateMillis){
    	
    	return new Patient(
        		this.id, 
        		this.fullNameEncrypted,
        		this.firstFour,
        		this.clinicalNoteEncrypted,
        		this.ssnEncrypted,
        		this.mrn,
        		false,
        		this.dobMillis,
        		this.isMale,
        		this.pcpId,
        		this.otherPcpNote,
        		this.owningProviderId,
                this.cellPhone,
                this.inviteStatus,
        		activePatientInfo != null ? activePatientInfo.getRoundingProviderId() : 0,
        		activePatientInfo != null ? activePatientInfo.getAdmitDateMillis() : 0,
        		activePatientInfo != null && dischargeDateMillis < 0 ? activePatientInfo.getDischargeDateMillis() : dischargeDateMillis,
        		activePatientInfo != null ? activePatientInfo.getRoom() : null,
        		activePatientInfo != null ? activePatientInfo.getLocationId() : 0,
        		censusGroups
        	);
    	
    }
    
    /**
     * Returns null if encryption fails. The copy carries no cached plaintext, so its note is
     * decrypted again on first read.
     */
    public final Patient cloneWithNewClinicalNote(Context context, String newClinicalNote){
    	
    	byte[] newClinicalNoteEncrypted = null;
    	
		try {
			newClinicalNoteEncrypted = Encryption.get(context).encrypt(newClinicalNote);
		} catch (EncryptionException e) {
			PMDUtils.logError(e, "Could not save clinical note because failed to encrypt the note.");
			return null;
		}
		
    	return new Patient(
        		this.id, 
        		this.fullNameEncrypted,
        		this.firstFour,
        		newClinicalNoteEncrypted,
        		this.ssnEncrypted,
        		this.mrn,
        		isActive(),
        		this.dobMillis,
        		this.isMale,
        		this.pcpId,
        		this.otherPcpNote,
        		this.owningProviderId,
                this.cellPhone,
                this.inviteStatus,
        		isActive() ? this.activePatient.getRoundingProviderId() : 0,
        		isActive() ? this.activePatient.getAdmitDateMillis() : 0,
        		isActive() ? this.activePatient.getDischargeDateMillis() : 0,
        		isActive() ? this.activePatient.getRoom() : null,
        		isActive() ? this.activePatient.getLocationId() : 0,
        		censusGroups
        	);
    }
    
    /**
     * The rounding provider id is taken from the group's profile id, the activity flag comes from
     * nowActive, and the group list is replaced by this single group. The remaining active-record
     * values are copied unchanged.
     */
    public final Patient cloneWithNewCensusGroupForActivationOrDeactivation(CensusGroup group, boolean nowActive){
    	return new Patient(
        		this.id, 
        		this.fullNameEncrypted,
        		this.firstFour,
        		this.clinicalNoteEncrypted,
        		this.ssnEncrypted,
        		this.mrn,
        		nowActive,
        		this.dobMillis,
        		this.isMale,
        		this.pcpId,
        		this.otherPcpNote,
        		this.owningProviderId,
                this.cellPhone,
                this.inviteStatus,
        		group.getProfileId(),
        		this.activePatient.getAdmitDateMillis(),
        		this.activePatient.getDischargeDateMillis(),
        		this.activePatient.getRoom(),
        		this.activePatient.getLocationId(),
        		new CensusGroup[]{group}
        	);
    }
    
    /**
     * Copies every active-record value whatever the active flag is, unlike the note and location
     * clones, which zero them for inactive patients.
     */
    public final Patient cloneWithNewCellPhone(String newCellPhone){
    	return new Patient(
		    	this.id,
		        this.fullNameEncrypted,
		        this.firstFour,
		        this.clinicalNoteEncrypted,
		        this.ssnEncrypted,
		        this.mrn,
		        this.isActive,
		        this.dobMillis,
		        this.isMale,
		        this.pcpId,
		        this.otherPcpNote,
		        this.owningProviderId,
		        newCellPhone,
                this.inviteStatus,
		        this.activePatient.getRoundingProviderId(),
		        this.activePatient.getAdmitDateMillis(),
		        this.activePatient.getDischargeDateMillis(),
		        this.activePatient.getRoom(),
		        this.activePatient.getLocationId(),
		        this.censusGroups);
    }
    
    @Override
    public final long getId() {
        return id;
    }
    
    public final String getRoom() {
        return activePatient.getRoom();
    }
    
    /**
     * Returns -1 for inactive patients; serializeForSync writes this value only inside its active
     * block.
     */
    public final long getRoundingProviderId() {
        return isActive() ? this.activePatient.getRoundingProviderId() : -1;
    }

	/**
	 * Uses the first group's id when any groups exist, and otherwise the currently selected group
	 * from the census settings singleton, which may be null.
	 */
	public final Long getCensusGroupId(){
		return this.getCensusGroups() != null && this.getCensusGroups().length > 0 ? this.getCensusGroups()[0].getId() : Singletons.getCensusSettings().getSelectedCensusGroupId();
	}
    
	public final long getPcpId(){
		return this.pcpId;
	}

	public final String getPcpNote(){
		return this.otherPcpNote;
	}

	public final long getOwningProviderId(){
		return this.owningProviderId;
	}

	@Override
	public String getCellPhone() {
		return cellPhone;
	}

	/**
	 * Changes this instance in place, unlike cloneWithNewCellPhone, which leaves the source
	 * untouched.
	 */
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

    /**
     * Any code outside 0 to 3, such as 7, falls back to INACTIVE.
     */
    public PatientInviteStatus getInviteStatus() {
		switch (inviteStatus) {
			case 0:
				return PatientInviteStatus.INACTIVE;
			case 1:
				return PatientInviteStatus.PENDING;
			case 2:
				return PatientInviteStatus.ACTIVE;
			case 3:
				return PatientInviteStatus.DISABLED;
			default:
				break;
		}
		return PatientInviteStatus.INACTIVE;
	}

    /**
     * Stores getOrdinal() of the status, which getInviteStatus maps back through its switch.
     */
    public void setInviteStatus(PatientInviteStatus status) {
        this.inviteStatus = status.getOrdinal();
    }

    public long getLocationId() {
        return isActive() ? this.activePatient.getLocationId() : -1;
    }
    
    /**
     * Returns null for inactive patients and for admit dates at or below the unknown-date value.
     */
    public final LocalDate getAdmitDate(){
    	if (!this.isActive()) {
    		return null;
    	}    	
    	long admitDateRaw = getAdmitDateRaw();
		if (admitDateRaw <= PMDUtils.getUnknownDateMillis()) {
    		return null;
    	}    	
    	return PMDUtils.getProfileCalendar(admitDateRaw);    	
    }
    
	public final void setDischargeDate(long currentDischargeDateRaw) {		
		this.dischargeDateRaw = currentDischargeDateRaw;    		
	}
    
    private final long getDischargeDateRaw(){
    	return this.dischargeDateRaw;
    }    
    
    private final long getAdmitDateRaw(){
    	// A missing activePatient counts as an unknown admit date.
    	return activePatient == null ? PMDUtils.getUnknownDateMillis() : activePatient.getAdmitDateMillis();
    }    
    

	@Override
	public final LocalDate getDob() {
    	return getDob(getDobRaw());
	}
	
	/**
	 * Treats any value at or below the unknown-date value as no date and returns null.
	 */
	public final static LocalDate getDob(long dobRaw){
		
		if(dobRaw <= PMDUtils.getUnknownDateMillis()){
    		return null;
    	}
    	
    	return PMDUtils.getProfileCalendar(dobRaw);
		
	}
	
    public final long getDobRaw(){
    	return dobMillis;
    }    
    
	public final boolean isActive(){
		return this.isActive;
	}
	
	public final boolean isMale(){
		return this.isMale;
	}
	
	/**
	 * Example: isMale false with fullname true gives "Female", and with fullname false gives "F".
	 */
	public final static String getMaleFemaleString(boolean isMale, boolean fullname){
		return isMale ? (fullname ? "Male" : "M") : (fullname ? "Female" : "F");
	}
	
    @Override
	public final String getMrn() {
		return mrn;
	}

	public final String getFirstFourLettersOfLastName() {
    	return firstFour;
    }
	
    /**
     * Writes syncflags and the id, then one section for each set bit: 2 for the note, 4 for SSN
     * and MRN, 8 for the main data. For example, syncflags 6 sends only the note and the SSN/MRN
     * section, while syncflags 1 expands to 15 and sends all three.
     */
    public final byte[] serializeForSync(int syncflags, Context context) throws IOException{
    	
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
        int flags = syncflags;
        DataOutputStream oos = new DataOutputStream(baos);
        
        // Flag 1 implies clinical note (2), SSN/MRN (4) and normal data (8)
        if((flags & 1) > 0){
        	flags |= 2;
        	flags |= 4;
        	flags |= 8;
        }
        
        // The unexpanded flags are written, so a reader sees 1 rather than 15 and has to apply the
        // same expansion itself.
        oos.writeInt(syncflags);        
        // The id is narrowed to 32 bits, which matches the readInt in createFromData.
        oos.writeInt((int) getId());
        if((flags & 2) > 0){
            oos.writeUTF(PMDUtils.notNull(getClinicalNote(context)));
        }
        if((flags & 4) > 0){
        	oos.writeInt(getSSN(context));
            oos.writeUTF(PMDUtils.notNull(getMrn()));
        }        
        if((flags & 8) > 0){
        	
        	oos.writeBoolean(isActive());   
        	
        	oos.writeLong(getDobRaw());
        	oos.writeBoolean(isMale());
        	
            oos.writeUTF(PMDUtils.notNull(getName(context)));
            
            oos.writeInt((int) getPcpId());
    		oos.writeUTF(PMDUtils.notNull(getPcpNote()));
    		
    		oos.writeInt((int) getOwningProviderId());
    		
    		// A boolean marker tells the reader whether the active-record fields follow. The
    		// discharge value written is the dischargeDateRaw field, not the one held in
    		// activePatient.
    		if(isActive()){
    			
    			oos.writeBoolean(true);
    			oos.writeInt((int) getRoundingProviderId());
        		oos.writeLong(getAdmitDateRaw());
        		oos.writeLong(getDischargeDateRaw());
        		oos.writeUTF(PMDUtils.notNull(getRoom()));
        		oos.writeInt((int) getLocationId());
    			
    		}
    		else{
    			oos.writeBoolean(false);
    		}
    		

			if (PMDUtils.isMultiCensus(context)) {

				// Only one census group id is sent: the patient's first group, or the currently selected one

				Long censusGroupId = this.getCensusGroupId();

				if (censusGroupId == null) {
					PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Trying to sync a multi-census patient but the census group is null - writing -1"));
					censusGroupId = -1l;
				}

				// A group id outside the int range, like a null one, is replaced by -1 after the
				// error is logged.
				Integer asInt = PrimitiveUtils.asIntOrNull(censusGroupId);

				if (asInt == null) {
					PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Trying to sync a multi-census patient but the census group is null or out of range"));
					asInt = -1;
				}

				oos.writeInt(asInt);

			} else {

				// In single-census mode a 0 stands in the group id slot, so the layout of the
				// record stays the same in both modes.
				oos.writeInt(0);
			}
        	
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Splits the name on commas and returns the trimmed second part; "Doe, Jane Q" gives "Jane Q",
     * and a name without a comma gives "".
     */
    @Override
    public final String getFirstAndMiddleName(Context context){
		return StringUtils.split(getName(context), ',').length > 1 ? 
				StringUtils.trim(StringUtils.split(getName(context), ',')[1]) 
				: "";
    }
    
    @Override
    public final String getLastName(Context context){
		// Returns the trimmed text before the first comma, so "Doe, Jane Q" gives "Doe".
		return StringUtils.split(getName(context), ',').length > 0 ? 
				StringUtils.trim(StringUtils.split(getName(context), ',')[0]) 
				: "";
    }
    
	@Override
	public final boolean equals(Object other) {
		
		if(!(other instanceof Patient)){
			return false;
		}
		
		Patient otherPatient = (Patient)other;
		
		return otherPatient.getId() == this.getId();
		
	}
	
    /**
     * Hashes only the id, which keeps hashCode consistent with the id-only equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

	public final ActivePatientInfo getActivePatientInfo() {
		return activePatient;
	}
	
	/**
	 * The contact's flag is true only for invite code 1, which getInviteStatus maps to PENDING.
	 */
	public Contact toContact(Context context) {
		return new Contact(id, getName(context), inviteStatus == 1);
	}

    public Contact toContact(Encryption encryption) {
        return new Contact(id, getName(encryption), inviteStatus == 1);
    }

	/**
	 * The boxed overload also treats null as having no server id; any id of 0 or below counts as
	 * local.
	 */
	public static boolean patientHasServerID(Long id){
		return null != id && id > 0;
	}

	public static boolean patientHasServerID(long id){
		return id > 0;
	}
	
}
