/*
 * Holds one visit and moves it between three forms: a binary stream read by createFromData, SQLite
 * rows written by insertOrUpdateRecords and read back by createFromCursor, and a sync payload
 * built by serializeForSync for the change classes. The message to the biller is kept only as
 * encrypted bytes and is decrypted lazily, then cached, by getMessageToBiller. A visit read from a
 * cursor has null diagnosis, charge and mapping fields. getBadges and
 * doesMarkPatientAsSeenBasedOnChargeCodes call populateExtrasForVisit on the visits helper when
 * charges are null before reading them. Status is a bit field tested by the isXForUser methods.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.primitives.ArrayLongList;
import org.apache.commons.collections.primitives.LongIterator;
import org.apache.commons.collections.primitives.LongList;
import org.apache.commons.collections.primitives.adapters.LongListList;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class Visit
extends DatabaseInsertable
implements Serializable, LocallyEditable {
	private static final long serialVersionUID = 1L;

	/**
	 * The flags are OR-ed into status. With status 6 (2|4), isSuggestionForUser is true for the
	 * creator and isRejectionForUser is false, because the suggestion bit overrides the rejection
	 * bit.
	 */
	public static final int STATUS_DRAFT = 0x1; // visit is a draft
	private static final int STATUS_NEEDS_ATTENTION = 0x2; // visit was rejected
	private static final int STATUS_IS_SUGGESTION = 0x4; // visit is a suggestion

	private final long id;
	private final long patientId;
	private final long date;
	private final long creatorId;
	private final long locationId;
	private final long referralId;
	private final String otherReferralNote;
	private final String otherDiagnosisNote;
	private final String otherProcedureNote;
	private final long assistedById;
	private final long status;
	private final String statusMessage;

	/**
	 * Plaintext cache filled on the first successful call to getMessageToBiller; it stays null
	 * while the note is undecrypted.
	 */
	private String visitNote = null;
	/**
	 * Null when encryption failed in createFromData. When non-null it is also the lock object in
	 * getMessageToBiller.
	 */
	private final byte[] visitNoteEncrypted;

	/**
	 * List order is meaningful: insertOrUpdateRecords stores it as the position column, starting
	 * at 1.
	 */
	private LongList diagnosisIds;
	private LongList chargeIds;
	/**
	 * Null means no badges, not an empty list; it is rebuilt only by recalculateBadges.
	 */
	private List<Character> badges;

	/**
	 * Keyed by charge id, and each list's order becomes the position column. A charge with no
	 * modifiers has no key, so lookups return null.
	 */
	private HashMap<Long, List<Long>> procedureToModifierMapping;
	private HashMap<Long, List<Long>> procedureToDiagnosisMapping;
	private final long messageCreationTimeOnServer;
    
    /**
     * Not written by insertOrUpdateRecords or serializeForSync, so attachments live only in memory
     * on this object.
     */
    private List<Attachment> attachments = new ArrayList<Attachment>();
    
    private Patient cachedPatient;

    private final long censusGroupId;

	/**
	 * Sets only the id; every other number is 0 and every reference null. That is enough for
	 * deleteRecords and for deleted or approved sync payloads, which read nothing but the id.
	 */
	public Visit(long id) {
		this(id, 0L, 0L, 0L, 0L, 0L, null, null, null,
		        0L, 0L, null, null, null, null, null, null, 0L, 0L);
	}

	public Visit(long id, long patientId, long date, long creatorId, long status) {
		this(id, patientId, date, creatorId, 0L, 0L, null, null, null,
		        0L, status, null, null, null, null, null, null, 0L, 0L);
	}

    /**
     * Copies every field except status, which becomes 0 and clears all three flags. The lists and
     * maps are passed by reference, so both visits share them, and changes to their contents show
     * in both.
     */
    public final Visit cloneWithApprovedStatus() {
        return new Visit(id, patientId, date, creatorId, locationId, referralId,
                otherReferralNote, otherDiagnosisNote, otherProcedureNote, assistedById,
                0, statusMessage, visitNoteEncrypted, diagnosisIds,
                chargeIds, procedureToModifierMapping, procedureToDiagnosisMapping,
                messageCreationTimeOnServer, censusGroupId);
    }
	
	/**
	 * Reads fields in a fixed order that must match the producer of the stream. Ids arrive as
	 * 32-bit ints widened to long, while date and server time are 64-bit. This layout differs from
	 * serializeForSync, which omits creatorId, status, statusMessage and the server time.
	 */
	public final static Visit createFromData(DataInputStream in, Encryption encryption)
	    throws IOException
	{
		long id, patientId, date, creatorId, locationId, referralId, assistedById, status;
		id = in.readInt();
		patientId = in.readInt();
		date = in.readLong();
		creatorId = in.readInt();
		locationId = in.readInt();
		referralId = in.readInt();
		String otherReferralNote = in.readUTF();
		byte[] noteBytes = null;
		byte[] visitNoteEncrypted = null;

		String noteString = in.readUTF();

		// The plaintext note is not kept. If encryption throws, the error is logged and
		// visitNoteEncrypted stays null, so the visit carries no note and is stored with an empty
		// blob.
		try {
			noteBytes = encryption.encrypt(noteString);
			visitNoteEncrypted = noteBytes;
		}
		catch (EncryptionException e) {
			PMDUtils.logError(e, "Could not encrypt visit note for patient "+patientId+" and visit id "+id);
		}
		
		// Count-prefixed list. A count of 0 yields an empty, non-null list.
		int diagLength = in.readInt();
		LongList diags = new ArrayLongList();
		for (int i=0; i < diagLength; i++) {
			diags.add(in.readInt());
		}
		String otherDiagnosisNote = in.readUTF();

		int chargesLength = in.readInt();
		LongList charges = new ArrayLongList();
		HashMap<Long, List<Long>> procedureToModifierMapping = new HashMap<Long, List<Long>>();
		HashMap<Long, List<Long>> procedureToDiagnosisMapping = new HashMap<Long, List<Long>>(); 
		// Each charge is encoded as its id, a modifier count and modifiers, then a
		// linked-diagnosis count and diagnoses. For example, charge 7 with modifiers 11 and 12 and
		// a diagnosis count of 0 gives charges [7] and modifier map {7:[11,12]}, with no key 7 in
		// the diagnosis map.
		for (int i=0; i < chargesLength; i++) {
			long chargeId = in.readInt();
			charges.add(chargeId);
			int modifiersForThisCharge = in.readInt();
			if (modifiersForThisCharge > 0) {
				List<Long> modifier = new ArrayList<Long>();
				for (int j=0; j < modifiersForThisCharge; j++) {
					long modifierId = in.readInt();
					modifier.add(modifierId);
				}
				procedureToModifierMapping.put(chargeId, modifier);
			}
			int linkedDiagnosesForThisCharge = in.readInt();
			if (linkedDiagnosesForThisCharge > 0) {
				List<Long> linkedDiagnosisList = new ArrayList<Long>();
				for (int j=0; j < linkedDiagnosesForThisCharge; j++) {
					long diagnosisId = in.readInt();
					linkedDiagnosisList.add(diagnosisId);
				}
				procedureToDiagnosisMapping.put(chargeId, linkedDiagnosisList);
			}
		}

		String otherProcedureNote = in.readUTF();
		assistedById = in.readInt();
		status = in.readInt();
		String statusMessage = in.readUTF();
        // Census group is read before the server time, but the constructor takes them in the
        // reverse order.
        long censusGroupId = in.readInt();
		long messageCreationTimeOnServer = in.readLong();
		
		return new Visit(
				id, patientId, date, creatorId, locationId,
				referralId, otherReferralNote, otherDiagnosisNote, otherProcedureNote, assistedById,
				status, statusMessage, visitNoteEncrypted,
				diags, charges, procedureToModifierMapping, procedureToDiagnosisMapping, messageCreationTimeOnServer, censusGroupId);
	}

	/**
	 * Stores every reference as given, with no copies, so callers still holding the lists or maps
	 * can change this visit's data.
	 */
	public Visit(
	        long id, long patientId, long date, long creatorId, long locationId,
			long referralId, String otherReferralNote, String otherDiagnosisNote, String otherProcedureNote,
			long assistingSupervisingId, long status, String statusMessage,
			byte[] visitNoteEncrypted,
			LongList diagnosisIds, LongList chargeIds,
			HashMap<Long, List<Long>> procedureToModifierMapping,
            HashMap<Long, List<Long>> procedureToDiagnosisMapping,
            long messageCreationTimeOnServer, long censusGroupId)
    {
		this.id = id;
		this.patientId = patientId;
		this.date = date;
		this.creatorId = creatorId;
		this.locationId = locationId;
		this.referralId = referralId;
		this.otherReferralNote = otherReferralNote;
		this.otherDiagnosisNote = otherDiagnosisNote;
		this.otherProcedureNote = otherProcedureNote;
		this.assistedById = assistingSupervisingId;
		this.status = status;
		this.statusMessage = statusMessage;

		this.visitNoteEncrypted = visitNoteEncrypted;
		this.diagnosisIds = diagnosisIds;
		this.chargeIds = chargeIds;
		this.procedureToModifierMapping = procedureToModifierMapping;
		this.procedureToDiagnosisMapping = procedureToDiagnosisMapping;
		this.messageCreationTimeOnServer = messageCreationTimeOnServer;
        this.censusGroupId = censusGroupId;
	}
	
	public final long getMessageCreationTimeOnServer() {
		return this.messageCreationTimeOnServer;
	}

	/**
	 * Always throws: a visit spans four tables, so its rows are written only through
	 * insertOrUpdateRecords.
	 */
	@Override
	public final void prepareInsertQuery(SQLiteStatement stmt) {
		throw new NotImplementedException(
				"prepareInsertQuery should never be called on Visit object - use insertOrUpdateRecords instead.");
	}

	@Override
	public final void prepareDeleteQuery(SQLiteStatement stmt) {
		throw new NotImplementedException(
				"prepareDeleteQuery should never be called on Visit object - use deleteRecords instead.");
	}

	/**
	 * Statements are looked up by their exact SQL text in the inserter's compiled maps. Any change
	 * to a string here must match the text the inserter compiled, or get returns null and the
	 * first bind throws NullPointerException.
	 */
	public final void insertOrUpdateRecords(BulkInserter inserter, boolean checkExisting, boolean updateRelated)
	    throws SQLException
	{
        // we absolutely need to avoid having duplicate records here,
        // so if the checkExisting flag is false,
        // we'll check for an existing visit and discard its records
		Map<String, SQLiteStatement> inserts = inserter.getCompiledInsertStatements();
        Map<String, SQLiteStatement> selects = inserter.getCompiledSelectStatements();
        Map<String, SQLiteStatement> deletes = inserter.getCompiledDeleteStatements();
        // The child inserts below are plain INSERTs. So when the caller skipped its own existence
        // check and related rows will be rewritten, all four tables' rows for this id are deleted
        // first. With updateRelated false, only the visits row is rewritten and the child rows
        // stay.
        if (!checkExisting) {
            SQLiteStatement existingStmt = selects.get("SELECT COUNT(*) FROM visits WHERE id = ?");
            existingStmt.bindLong(1, getId());
            long existing = existingStmt.simpleQueryForLong();
            if (existing > 0 && updateRelated) {
                    deleteRecords(deletes);
            }
        }

		// The 15 placeholders follow the column list, and the bind indexes below must stay in that
		// order.
		SQLiteStatement visitInsert =
			inserts.get("INSERT OR REPLACE INTO visits"+
			" (id, patientId, date, creatorId, locationId, referralId, otherReferralNote, note, " +
            "otherDiagnosisNote, otherProcedureNote, assistedById, status, statusMessage, " +
            "messageCreationTimeOnServer, censusGroupId) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		visitInsert.bindLong(1, id);
		visitInsert.bindLong(2, patientId);
		visitInsert.bindLong(3, date);
		visitInsert.bindLong(4, creatorId);
		visitInsert.bindLong(5, locationId);
		visitInsert.bindLong(6, referralId);

		// Android's bindString rejects null, so every nullable string passes through notNull
		// first.
		visitInsert.bindString(7, PMDUtils.notNull(otherReferralNote));

		// A missing encrypted note is stored as a zero-length blob rather than SQL NULL.
		byte[] bytesToBind = visitNoteEncrypted;
		if (bytesToBind == null) {
		    bytesToBind = new byte[0];
		}
		visitInsert.bindBlob(8, bytesToBind);

		visitInsert.bindString(9, PMDUtils.notNull(otherDiagnosisNote));
        visitInsert.bindString(10, PMDUtils.notNull(otherProcedureNote));

		visitInsert.bindLong(11, assistedById);
		visitInsert.bindLong(12, status);
		visitInsert.bindString(13, PMDUtils.notNull(statusMessage));
		visitInsert.bindLong(14, messageCreationTimeOnServer);
        visitInsert.bindLong(15, censusGroupId);
		
		visitInsert.executeInsert();

		// Without updateRelated, only the visit row is written and the existing child rows are
		// left untouched.
		if (!updateRelated) {
			return;
		}

		// at this point, we have an ID for the visit, so we can insert related rows

		if (diagnosisIds != null) {
			SQLiteStatement diagInsert =
				inserts.get("INSERT INTO visitsdiagnoses (visitId, diagnosisId, position) VALUES(?, ?, ?);");
			// Diagnosis positions start at 1 and follow the list's order.
			int diagnosisPosition = 1;
			LongIterator diagnosisIterator = diagnosisIds.iterator();
			while (diagnosisIterator.hasNext()) {
				long diagnosisId = diagnosisIterator.next();
				diagInsert.bindLong(1, getId());
				diagInsert.bindLong(2, diagnosisId);
				diagInsert.bindLong(3, diagnosisPosition++);
				diagInsert.executeInsert();
			}
		}
		if (chargeIds != null) {
			SQLiteStatement chargeInsert =
				inserts.get("INSERT INTO visitsprocedures (visitId, procedureId, position, " +
                        "diagnosis1, diagnosis2, diagnosis3, diagnosis4) VALUES(?, ?, ?, ?, ?, ?, ?);");
		    int procedurePosition = 1;
			LongIterator chargeIterator = chargeIds.iterator();
			while (chargeIterator.hasNext()) {
				long chargeId = chargeIterator.next();
				chargeInsert.bindLong(1, getId());
				chargeInsert.bindLong(2, chargeId);
				chargeInsert.bindLong(3, procedurePosition++);
				int numberOfLinkedDiagnosesBound = 0;
				// Columns diagnosis1 to diagnosis4 are bind indexes 4 to 7. A charge linked to
				// [21, 22] binds 21 at index 4 and 22 at index 5, then the loop below binds 0 at 6
				// and 7.
				int numberOfLinkedDiagnosesToBind = 4;
				// This charge is linked to zero or more diagnoses
				if (procedureToDiagnosisMapping != null && procedureToDiagnosisMapping.get(chargeId) != null) {
					List<Long> linkedDiagnoses = procedureToDiagnosisMapping.get(chargeId);
					for (long linkedDiagnosisId : linkedDiagnoses) {
						numberOfLinkedDiagnosesBound++;
						chargeInsert.bindLong(numberOfLinkedDiagnosesBound+3, linkedDiagnosisId);
					}
				}
				// The compiled statement keeps its bindings between executions, so unused slots
				// must be reset to 0. Otherwise they would keep the diagnoses of the previous
				// charge.
				for (int i=numberOfLinkedDiagnosesBound; i < numberOfLinkedDiagnosesToBind; i++) {
					chargeInsert.bindLong(i+4, 0); // no diagnosis linked for this space
				}
				chargeInsert.executeInsert();
				
				//bind modifiers for this charge, if any
				if (procedureToModifierMapping != null && procedureToModifierMapping.get(chargeId) != null) {
					SQLiteStatement modifierInsert =
						inserts.get("INSERT INTO visitproceduremodifiers (visitId, procedureId, modifierId, position) " +
								"VALUES(?, ?, ?, ?);");
					List<Long> modifiers = procedureToModifierMapping.get(chargeId);
					// Modifier positions restart at 1 for each charge.
					int position = 1;
					for (long modifierId : modifiers) {
						modifierInsert.bindLong(1, getId());
						modifierInsert.bindLong(2, chargeId);
						modifierInsert.bindLong(3, modifierId);
						modifierInsert.bindLong(4, position++);
						modifierInsert.executeInsert();
					}
				}
			}
		}
	}

	/**
	 * Removes the visit row and its diagnosis, procedure and modifier rows by id. It expects all
	 * four DELETE statements to be compiled in the map under exactly these texts.
	 */
	public final void deleteRecords(Map<String, SQLiteStatement> statements) {
		SQLiteStatement deleteVisit = statements.get("DELETE FROM visits WHERE id = ?");
		deleteVisit.bindLong(1, getId());
		deleteVisit.executeInsert();

		SQLiteStatement deleteVisitDiagnoses = statements.get("DELETE FROM visitsdiagnoses WHERE visitId = ?");
		deleteVisitDiagnoses.bindLong(1, getId());
		deleteVisitDiagnoses.executeInsert();

		SQLiteStatement deleteVisitCharges = statements.get("DELETE FROM visitsprocedures WHERE visitId = ?");
		deleteVisitCharges.bindLong(1, getId());
		deleteVisitCharges.executeInsert();

		SQLiteStatement deleteVisitModifiers = statements.get("DELETE FROM visitproceduremodifiers WHERE visitId = ?");
		deleteVisitModifiers.bindLong(1, getId());
		deleteVisitModifiers.executeInsert();
	}

    @Override
    public final long getId() {
        return id;
    }

	/**
	 * Column indexes 0 to 14 must follow the same order as the visits insert's column list. The
	 * note blob stays encrypted, and the diagnosis, charge and mapping fields are left null for
	 * later population.
	 */
	public final static Visit createFromCursor(Cursor cursor) {
		long id, patientId, date, creatorId, locationId, referralId, assistedById, status;
		id = cursor.getLong(0);
		patientId = cursor.getLong(1);
		date = cursor.getLong(2);
		creatorId = cursor.getLong(3);
		locationId = cursor.getLong(4);
		referralId = cursor.getLong(5);
		String otherReferralNote = cursor.getString(6);
		byte[] visitNoteBytes = cursor.getBlob(7);
		String otherDiagnosisNote = cursor.getString(8);

        String otherProcedureNote = cursor.getString(9);

		assistedById = cursor.getLong(10);

		status = cursor.getLong(11);
		String statusMessage = cursor.getString(12);
		long messageCreationTimeOnServer = cursor.getLong(13);
        // Read as int and widened to long by the constructor.
        int censusGroupId = cursor.getInt(14);
		
		return new Visit(
				id, patientId, date, creatorId, locationId,
				referralId, otherReferralNote, otherDiagnosisNote, otherProcedureNote, assistedById,
				status, statusMessage, visitNoteBytes, null, null, null, null, messageCreationTimeOnServer, censusGroupId);
	}

	public final long getPatientId() {
		return patientId;
	}

	public final long getDate() {
		return date;
	}
	/**
	 * Treats date as epoch milliseconds and takes the calendar day in the profile's time zone. For
	 * example, 23:30 UTC becomes the next day in a zone two hours ahead.
	 */
	public final LocalDate getLocalDate() {
		DateTime startDt = new DateTime(getDate(),
	            PMDUtils.getProfileTimeZone());
		return startDt.toLocalDate();
	}
	
	public final long getCreatorId() {
		return creatorId;
	}

	public final long getLocationId() {
		return locationId;
	}

	public final long getAssistingSupervisingId() {
		return assistedById;
	}

	public final long getReferringId() {
		return referralId;
	}

	/**
	 * Each call wraps, rather than copies, the same underlying list in a new adapter. Returns null
	 * when the ids are not loaded.
	 */
	public final LongListList getDiagnosisIds() {
		return diagnosisIds == null ? null : new LongListList(diagnosisIds);
	}
	
	public final void setDiagnosisIds(LongList diagnosisIds) {
		this.diagnosisIds = diagnosisIds;
	}

	public final LongListList getChargeIds() {
		return chargeIds == null ? null : new LongListList(chargeIds);
	}
	
	public final void setChargeIds(LongList chargeIds) {
		this.chargeIds = chargeIds;
	}

	/**
	 * Returns early, leaving badges as they were, when no charge code has any badge. Otherwise it
	 * rebuilds badges in charge order, skipping unknown codes and the blank badge ' ', and leaves
	 * badges null if no charge contributes one.
	 */
	public final void recalculateBadges(Context context) {
	    if (!DatabaseHelper.get().getCharges().hasAnyBadges()) {
	        return;
	    }
	    
		if (chargeIds == null) {
			badges = null;
			return;
		}
		badges = null;
		
		LongIterator chargeIterator = chargeIds.iterator();
		while (chargeIterator.hasNext()) {
			long chargeId = chargeIterator.next();
			ChargeCode chargeCode = DatabaseHelper.get().getCharges().getCode(chargeId, context);
			if (chargeCode == null)
				continue;

			char badge = chargeCode.getBadge();
			if (badge == ' ')
				continue;

			if (badges == null) {
				badges = new ArrayList<Character>(4);
			}
			badges.add(badge);
		}
	}

	/**
	 * Decrypts once and caches the result. Locking on the encrypted array makes concurrent callers
	 * wait rather than decrypt twice. If decryption fails, the error is logged, null is returned,
	 * and the next call tries again.
	 */
	public final String getMessageToBiller(Context context) {
		if (visitNoteEncrypted == null) {
			return visitNote; // may be null
		}
		else {
			synchronized (visitNoteEncrypted) {
				if (visitNote == null) {
					try {
						Encryption encryption = Encryption.get(context);
						visitNote = encryption.decrypt(visitNoteEncrypted);
					}
					catch (EncryptionException e) {
						PMDUtils.logError(e, "Could not decrypt Message to Biller for visit "+getId());
					}
				}
				
				return visitNote;
			}
		}
	}

    public final byte[] getVisitNoteEncrypted(){
        return visitNoteEncrypted;
    }

	public final String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * The draft flag alone is not enough; the visit must also have been created by userId.
	 */
	public final boolean isDraftForUser(long userId) {
		return (status & STATUS_DRAFT) == STATUS_DRAFT && getCreatorId() == userId;
	}

	public final boolean isSuggestionForUser(long userId) {
        return (status & STATUS_IS_SUGGESTION) == STATUS_IS_SUGGESTION && getCreatorId() == userId;
    }

	public final boolean isRejectionForUser(long userId) {
		// needsAttention corresponds to 'rejected' state
		return (status & STATUS_NEEDS_ATTENTION) == STATUS_NEEDS_ATTENTION
		    && getCreatorId() == userId && !isSuggestionForUser(userId);
	}

	/**
	 * The payload is the type code and id as ints. Deleted and approved changes stop there. Other
	 * changes go on with patient, date, location, referral, note, diagnoses, charges with their
	 * modifiers and links, procedure note, assistant and census group. Every id is narrowed to
	 * int. The biller message is written decrypted, so the payload carries plaintext.
	 */
	public final byte[] serializeForSync(int modificationTypeCode, Context context)
	    throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);
		
		dataOut.writeInt(modificationTypeCode);

		dataOut.writeInt((int)getId());
		// For a deletion (code 0x80), the result is 8 bytes: 4 for the code and 4 for the id.
		if (modificationTypeCode == VisitDeletedChange.modificationTypeCode ||
				modificationTypeCode == VisitApprovedChange.modificationTypeCode) {
			return out.toByteArray();
		}
		else {			
			dataOut.writeInt((int)getPatientId());
			dataOut.writeLong(getDate());
			dataOut.writeInt((int) locationId);
			dataOut.writeInt((int) referralId);
			dataOut.writeUTF(PMDUtils.notNull(otherReferralNote));
			dataOut.writeUTF(PMDUtils.notNull(getMessageToBiller(context)));
			
			// A list that was never loaded is written as count 0, the same as an empty one.
			if (diagnosisIds == null) {
				dataOut.writeInt(0);
			}
			else {
				int sz = diagnosisIds.size();
				dataOut.writeInt(sz);
				for (int i = 0; i < sz; i++) {
					dataOut.writeInt((int) diagnosisIds.get(i));
				}
			}
			dataOut.writeUTF(PMDUtils.notNull(otherDiagnosisNote));

			if (chargeIds == null) {
				dataOut.writeInt(0);
			}
			else {
				int chargesLength = chargeIds.size();
				dataOut.writeInt(chargesLength);
				// The per-charge encoding mirrors createFromData: id, modifier count and ids, then
				// linked-diagnosis count and ids. A missing entry is written as count 0.
				for (int i = 0; i < chargesLength; i++) {
					long chargeId = chargeIds.get(i);
					dataOut.writeInt((int) chargeId);
					
					//Write the modifiers for this charge, if any
					List<Long> modifiers = getModifiersForProcedure(chargeId);
					if (modifiers == null) {
						dataOut.writeInt(0);
					}
					else {
						dataOut.writeInt(modifiers.size());
						for (int j = 0; j < modifiers.size(); j++) {
							int modifierId = modifiers.get(j).intValue(); 
							dataOut.writeInt(modifierId); 
						}
					}
					
					//Write the diagnoses linked to this charge, if any
					List<Long> linkedDiagnoses = getLinkedDiagnosesForProcedure(chargeId);
					if (linkedDiagnoses == null) {
						dataOut.writeInt(0);
					}
					else {
						int numLinkedDiagnoses = linkedDiagnoses.size();
						dataOut.writeInt(numLinkedDiagnoses);
						for (int j=0; j < numLinkedDiagnoses; j++) {
							int diagnosisId = linkedDiagnoses.get(j).intValue(); 
							dataOut.writeInt(diagnosisId);
						}
					}
				}
			}
			dataOut.writeUTF(PMDUtils.notNull(otherProcedureNote));
			dataOut.writeInt((int) assistedById);
            dataOut.writeInt((int) censusGroupId);
			return out.toByteArray();
		}
	}

	/**
	 * A null map and a missing key both give null, which callers treat as "none".
	 */
	private final List<Long> getLinkedDiagnosesForProcedure(long procedureId) {
		if (procedureToDiagnosisMapping == null) {
			return null;
		} else {
			return procedureToDiagnosisMapping.get(procedureId);
		}
	}

	private final List<Long> getModifiersForProcedure(long procedureId) {
		if (procedureToModifierMapping == null) {
			return null;
		} else {
			return procedureToModifierMapping.get(procedureId);
		}
	}
	
	public HashMap<Long, List<Long>> getProcedureToModifierMapping() {
		return procedureToModifierMapping;
	}

	public void setProcedureToModifierMapping(
			HashMap<Long, List<Long>> procedureToModifierMapping) {
		this.procedureToModifierMapping = procedureToModifierMapping;
	}

	public HashMap<Long, List<Long>> getProcedureToDiagnosisMapping() {
		return procedureToDiagnosisMapping;
	}

	public void setProcedureToDiagnosisMapping(
			HashMap<Long, List<Long>> procedureToDiagnosisMapping) {
		this.procedureToDiagnosisMapping = procedureToDiagnosisMapping;
	}

	public final String getReferringNote() {
		return otherReferralNote;
	}

	public final String getDiagnosisNote() {
		return otherDiagnosisNote;
	}
	
	public final String getChargeNote() {
		return otherProcedureNote;
	}

	/**
	 * Returns the localized "none" text when there are no diagnoses. Otherwise each name is looked
	 * up with the other-diagnosis note, trimmed, and joined with ", " in list order.
	 */
	public final String getDiagnosisNamesString(Context context) {
		if (diagnosisIds == null || diagnosisIds.isEmpty()) {
			return context.getString(R.string.none);
		}
		else {
			List<String> codeNames = new ArrayList<String>(diagnosisIds.size());
			LongIterator diagnosisIterator = diagnosisIds.iterator();
			while (diagnosisIterator.hasNext()) {
				long diagnosisId = diagnosisIterator.next();
				String codeName = DatabaseHelper.get().getDiagnoses().getCodeName(diagnosisId, otherDiagnosisNote, context).trim();
				codeNames.add(codeName);
			}
			return StringUtils.join(codeNames, ", ");
		}
	}

	public final String getChargeNamesString(Context context) {
		return getChargeNamesString(context, ", ");
	}
	
	public final String getChargeNamesString(Context context, String separator) {
		if (chargeIds == null || chargeIds.isEmpty()) {
			return context.getString(R.string.none);
		}
		else {
			List<String> codeNames = new ArrayList<String>(chargeIds.size());
			LongIterator chargeIterator = chargeIds.iterator();
			while (chargeIterator.hasNext()) {
				long chargeId = chargeIterator.next();
				// StringUtils.trim returns null for a null name, and join renders that element as
				// empty text.
				String codeName = DatabaseHelper.get().getCharges().getCodeName(chargeId, otherProcedureNote, context);
				codeNames.add(StringUtils.trim(codeName));
			}
			return StringUtils.join(codeNames, separator);
		}
	}

	public final List<Attachment> getAttachments() {
		return attachments;
	}

    /**
     * Loads the related data on demand when charges are not yet loaded. The result can still be
     * null when no charge has a badge.
     */
    public final Collection<? extends Character> getBadges(Context context) {
        if (chargeIds == null) {
            DatabaseHelper.get().getVisits().populateExtrasForVisit(this, null, context);
        }
        return badges;
    }

    public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
	}

	/**
	 * Replaces the list instead of clearing it, so lists obtained earlier from getAttachments keep
	 * their old contents.
	 */
	public void emptyAttachments() {
		attachments = new ArrayList<Attachment>();
	}
	
	/**
	 * Returns true when there are no charges, or when any known charge code lacks the do-not-mark
	 * flag. With charges [5, 9], where only 5 has the flag, the result is true. It is false only
	 * when every charge is unknown or flagged.
	 */
	public boolean doesMarkPatientAsSeenBasedOnChargeCodes(Context context) {
	    if (chargeIds == null) {
            DatabaseHelper.get().getVisits().populateExtrasForVisit(this, null, context);
        }

	    
	    if (chargeIds == null || chargeIds.isEmpty()) {
	        return true;
        }
	    
	    LongIterator chargeIterator = chargeIds.iterator();
	    while (chargeIterator.hasNext()) {
	        long chargeId = chargeIterator.next();
	        ChargeCode code = DatabaseHelper.get().getCharges().getCode(chargeId, context);
	        
	        if (code != null && !code.isDoNotMarkPatientAsSeen()) {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Never filled by this class; it holds whatever setCachedPatient last stored.
	 */
	public final Patient getCachedPatient() {
		return cachedPatient;
	}

	public final void setCachedPatient(Patient cachedPatient) {
		this.cachedPatient = cachedPatient;
	}

    public final long getCensusGroup() {
        return censusGroupId;
    }
}
