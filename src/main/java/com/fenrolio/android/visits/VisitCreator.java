package com.fenrolio.android.visits;

import android.content.Context;
import android.database.SQLException;

import com.fenrolio.android.TemplateAndDocumentLayout;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.data.VisitCreatedChange;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.database.NoUniquesAvailableException;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.primitives.adapters.ListLongList;
import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

/** A class to make the visit creation logic easier to manage.
 *
 * <p>This class is responsible for putting together the
 * information for a Visit, validating it, and saving it.</p>
 *
 * <p>The following steps must be followed to normal operation:
 * </p>
 * <ol>
 * <li>Create with construct
 * <li>(optional) fill with last visit
 * <li>edit as needed
 * <li>commit
 * </ol>
 *
 */
public class VisitCreator {

	/** Immutable - the patient
	 * 		
	 * <p>This is a required argument to the constructor
	 * 		
	 */
	private long patientId;

	/** Immutable - the creator
	 *
	 * <p>This is a required argument to the constructor
	 * 		
	 */
	private long creatorId;
	
	/** The location
	 *
	 * <p>This is a required argument to the constructor
	 * 		
	 */
	private long locationId;

	/** Immutable - the census group
	 *
	 * <p>This is a required argument to the constructor
	 * 		
	 */
	private long censusGroupId;
	
	/** Mutable - the date of visit */
	private LocalDate visitDate;
	
	/** Mutable - the ID of the referral person, or zero */
	private long referralId;

	/** Mutable - the custom referral note */
	private String otherReferralNote;
	
	/** Mutable - the ID of the possible person who assisted, or zero */
	private long assistedById;
	
	/** Mutable - the diagnosis note and IDs */
	private Diagnoses diagnoses;
	
	/** Mutable - range of charge IDs.
	 *
	 * Null can represent an illegal state.
	 *
	 */
	private List<Long> chargeIds;
	
	/** Mutable - the custom charge note */
	private String otherChargeNote;

	/** Mutable - mapping from procedure code ID to modifier code IDs */
	private HashMap<Long, List<Long>> chargeModifiers;

	/**
	 * Mutable - mapping from charge ID to linked diagnosis IDs, or null. It is kept by reference
	 * and passed to the visit as is. fillWithLastVisit never sets it.
	 */
	private HashMap<Long, List<Long>> chargeToDiagnosesLinks;
	
	/** Mutable - visit status */
	private long status;
	
	/** Mutable - custom status message */
	private String statusMessage;
	
	/** Mutable/dirty - validation result of diagnoses */
	private Boolean diagnosesValid;
	
	/** Mutable/dirty - edit result */
	private VisitHelper.EditResult editResult;
	
	/** Mutable/dirty - validation result of overall creation */
	private ValidationResult validationResult;
	
	/** Mutable/dirty - validation of location */
	private Boolean locationAccessible;

	/** Mutable/dirty - check if patient cell phone is required and missing */
	private Boolean patientCellPhoneRequiredAndMissing;
	
	/** Mutable/encrypted
	 *
	 * These bytes will be called back out verbatim into the final visit.
	 *
	 */
	private byte[] visitNoteEncrypted;

	/** Mutable - the template answers not in db, or null */
	private TemplateAndDocumentLayout answersNotInDbYet;
	
	/** Construct with an immutable set of information.
	 *
	 * @param patientId the patient
	 * @param creatorId the creator
	 * @param locationId the location
	 * @param censusGroupId the census group ID
	 */
	public VisitCreator(
		long patientId,
		long creatorId,
		long locationId,
		long censusGroupId) {
		super();
		
		this.patientId = patientId;
		this.creatorId = creatorId;
		this.locationId = locationId;
		this.censusGroupId = censusGroupId;
		// The visit date defaults to today in the JVM default time zone, and the status starts at
		// 1 until withStatus changes it.
		visitDate = new LocalDate();
		status = 1L;
	}
		
	/** Get the patient ID */
	public long getPatientId() {
		return patientId;
	}
	
	/** Give a new visit date */
	public VisitCreator withVisitDate(LocalDate visitDate) {
		this.visitDate = visitDate;
		setDirty();
		return this;
	}

	/** Get the visit date */
	public LocalDate getVisitDate() {
		return visitDate;
	}

	/** Get the raw long value of the visit date */
	public long getVisitDateRaw() {
		// Epoch milliseconds at the start of the visit date in the profile time zone. This is the
		// value stored on the committed visit.
		return
			getVisitDate().toDateTimeAtStartOfDay(
				PMDUtils.getProfileTimeZone()).getMillis();
	}
	
	/** Get the creator ID */
	public long getCreatorId() {
		return creatorId;
	}
	
	/** Give a new location ID */
	public void withLocationId(long locationId) {
		this.locationId = locationId;
		setDirty();
	}
	
	/** Get the location ID */
	public long getLocationId() {
		return locationId;
	}
	
	/** Give a new referral ID */
	public VisitCreator withReferralId(long referralId) {
		this.referralId = referralId;
		setDirty();
		return this;
	}

	/** Get the referral ID */
	public long getReferralId() {
		return referralId;
	}
	
	/** Give a new "Other" referral note */
	public VisitCreator withOtherReferralNote(String otherReferralNote) {
		this.otherReferralNote = otherReferralNote;
		setDirty();
		return this;
	}

	/** Get the "Other" referral note */
	public String getOtherReferralNote() {
		return otherReferralNote;
	}
	
	/** Give a new "Assisted By" ID */
	public VisitCreator withAssistedById(long assistedById) {
		this.assistedById = assistedById;
		setDirty();
		return this;
	}

	/** Get the assisted by ID */
	public long getAssistedById() {
		return assistedById;
	}
	
	/** Give a new value for the diagnoses */
	public VisitCreator withDiagnoses(Diagnoses diagnoses) {
		this.diagnoses = diagnoses;
		setDirty();
		return this;
	}
	
	/** Get the value for the diagnoses */
	public Diagnoses getDiagnoses() {
		return diagnoses;
	}
	
	/** Replace the charges with a single charge ID */
	public VisitCreator withChargeId(long chargeId) {
		// Always a fresh list, so a null or earlier list is discarded.
		chargeIds = new ArrayList<Long>();
		chargeIds.add(chargeId);
		setDirty();
		return this;
	}
	
	/** Give a new value for the charges, or null if invalid */
	public VisitCreator withChargeIds(List<Long> chargeIds) {
		// The list is copied so later changes to the caller's list do not reach this creator
		// without clearing cached results. Null is kept as the invalid marker.
		if (chargeIds == null)
			this.chargeIds = null;
		else
			this.chargeIds = new ArrayList<Long>(chargeIds);
		setDirty();
		return this;
	}
	
	/** Add the given charge to the collection */
	public VisitCreator addChargeId(long chargeId) {
		// Adding to the null state starts a new list holding only this charge.
		if (chargeIds == null)
			chargeIds = new LinkedList<Long>();
		chargeIds.add(chargeId);
		setDirty();
		return this;
	}
	
	/** Get the list of charge IDs, or null */
	public List<Long> getChargeIds() {
		return chargeIds;
	}
	
	/** Give a new "Other" charge note */
	public VisitCreator withOtherChargeNote(String otherChargeNote) {
		this.otherChargeNote = otherChargeNote;
		setDirty();
		return this;
	}
	
	/** Get the value for the "Other" charge note */
	public String getOtherChargeNote() {
		return otherChargeNote;
	}
	
	/** Give new out-of-band charge modifiers */
	public VisitCreator withChargeModifiers(HashMap<Long, List<Long>> modifiers) {
		// Kept by reference, so later changes to the caller's map show up here without clearing
		// cached validation.
		chargeModifiers = modifiers;
		setDirty();
		return this;
	}
	
	/** Get the out-of-band charge modifiers */
	public HashMap<Long, List<Long>> getChargeModifiers() {
		return chargeModifiers;
	}
	
	public VisitCreator withChargeToDiagnosisLinks(HashMap<Long, List<Long>> links) {
		chargeToDiagnosesLinks = links;
		setDirty();
		return this;
	}
	
	public HashMap<Long, List<Long>> getChargeToDiagnosesLinks() {
		return chargeToDiagnosesLinks;
	}

	/** Give a new value for the status */
	public VisitCreator withStatus(long status) {
		this.status = status;
		setDirty();
		return this;
	}
	
	/** Get the value for the status */
	public long getStatus() {
		return status;
	}
	
	/** Give a new status message */
	public VisitCreator withStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
		setDirty();
		return this;
	}
	
	/** Get the value for the status message */
	public String getStatusMessage() {
		return statusMessage;
	}
	
	/** Give the encrypted visit note */
	public VisitCreator withVisitNoteEncrypted(byte[] visitNoteEncrypted) {
		this.visitNoteEncrypted = visitNoteEncrypted;
		setDirty();
		return this;
	}
	
	/** Get the encrypted visit note */
	public byte[] getVisitNoteEncrypted() {
		return visitNoteEncrypted;
	}
	
	/** Get the decrypted visit note, or null if it cannot be decrypted */
	public String getVisitNoteDecrypted(Context context) {
		try {
			// Any EncryptionException is logged and turned into a null result, so callers must
			// handle null.
			return Encryption.get(context).decrypt(visitNoteEncrypted);
		} catch (EncryptionException e) {
			PMDUtils.logError(
				e,
				"Could not decrypt Message to Biller for VisitCreator");
		}
		return null;
	}
	
	/** Get the census group ID */
	public long getCensusGroupId() {
		return censusGroupId;
	}
	
	/** Give a template layout whose answers are not saved in the database yet.
	 *
	 * <p>Its answers are used by the edits and saved on commit.</p>
	 *
	 */
	public VisitCreator withAnswersNotInDbYet(TemplateAndDocumentLayout answersNotInDbYet) {
		// Does not call setDirty, so validateEdits can install a layout here without discarding
		// results already cached by validate().
		this.answersNotInDbYet = answersNotInDbYet;
		return this;
	}
	
	/** Get the answers not in the DB yet or null */
	public TemplateAndDocumentLayout getAnswersNotInDbYet() {
		return answersNotInDbYet;
	}
	
	/** Execute this after changing data to invalidate stored validation results */
	private void setDirty() {
		// patientCellPhoneRequiredAndMissing is not cleared because it is recomputed on every
		// call.
		diagnosesValid = null;
		editResult = null;
		validationResult = null;
		locationAccessible = null;
	}
	
	/** Fill this visit with mutables from the last visit.
	 *
	 * <p>Uses VisitHelper.</p>
	 *
	 */
	public VisitCreator fillWithLastVisit(Context context) {
		// get last visit
		Visit lastVisit = VisitHelper.getLastVisit(patientId, context);
		
		// put the mutables in
		if (lastVisit != null) {
			
			// A referral ID of zero or below on the last visit leaves the current referral as it
			// is.
			if (lastVisit.getReferringId() > 0)
				withReferralId(lastVisit.getReferringId());
			
			// The referral note is carried over only when the last referral ID is 1. Otherwise it
			// is cleared.
			if (lastVisit.getReferringId() == 1L)
				withOtherReferralNote(lastVisit.getReferringNote());
			else
				withOtherReferralNote(null);
			
			// Diagnoses come from the last visit. Without a last visit, an empty Diagnoses is set
			// only if none exists yet, so hasDiagnoses() and validate() always have a value to
			// read.
			withDiagnoses(
				new Diagnoses(lastVisit));
		}
		else
		if (diagnoses == null)
			withDiagnoses(
				new Diagnoses(null, null));
		
		// charges
		if (!DatabaseHelper.get()
			.getPreferences()
			.getPreferences(context)
			.isCptClear()) {
			
			// Charges are touched only when the CPT clear preference is off. With it on, the
			// charges already on this creator are kept.
			if (lastVisit != null) {
				withChargeIds(
					lastVisit.getChargeIds());
				withOtherChargeNote(
					lastVisit.getChargeNote());
				withChargeModifiers(
					lastVisit.getProcedureToModifierMapping());
			}
			else {
				// With no last visit, the charges go back to null, the invalid state, until one is
				// set or added.
				withChargeIds(null);
				withOtherChargeNote(null);
				withChargeModifiers(null);
			}
		}
		
		// The visit note is always replaced, and becomes null when there is no last visit.
		withVisitNoteEncrypted(
			lastVisit != null ? lastVisit.getVisitNoteEncrypted() : null);
		
		setDirty();
		return this;
	}
	
	/**
	 * Fills a missing location (ID zero or below) only when there is exactly one candidate. Two or
	 * more candidates leave it unset.
	 */
	public VisitCreator backfillLocation(Context context) {

		// "backfilling"

		// if none was specified, try loading one from the database
		if (getLocationId() <= 0) {
			// First choice: the database list, used only if it has exactly one entry.
			List list = DatabaseHelper.get().getList(1L, context);
			if ((list != null) && (list.size() == 1))
				withLocationId(((DatabaseInsertable) list.get(0)).getId());
		}

		// if still none, use the only selected census location
		if (getLocationId() <= 0) {
			Set<Long> locationIds =
				Singletons.getCensusSettings().getSelectedLocationIds();
			
			// Second choice: the single selected census location. An empty or multi-location
			// selection changes nothing.
			if (locationIds.size() == 1)
				withLocationId(CollectionUtils.getFirst(locationIds));
		}

		return this;
	}

	/** Get if this is visit has diagnoses
	 *
	 */
	public boolean hasDiagnoses() {
		// Requires diagnoses to be set first, by withDiagnoses or fillWithLastVisit. With a null
		// field this throws NullPointerException.
		return !diagnoses.isEmpty();
	}
	
	/** Check that none of the diagnosis codes have been retired
	 *
	 * <p>Deleted codes are not allowed here, so any deleted
	 * code makes the diagnoses invalid.</p>
	 *
	 */
	public boolean validateDiagnoses(Context context) {
		// Null means not computed since the last change.
		if (diagnosesValid == null)
			diagnosesValid =
				VisitHelper.checkDiagnosisCodesValid(
					diagnoses.getDiagnosisIds(),
					context,
					false);
		
		return diagnosesValid;
	}
	
	/** Get if the location still exists and has not been deleted */
	public boolean validateLocation(Context context) {
		if (locationAccessible == null)
			locationAccessible =
				VisitHelper.checkLocationAccessible(locationId, context);
		
		return locationAccessible;
	}

	/** Is fail validation (true) if the setting is on, but the patient cell phone is blank */
	public boolean validatePatientCellPhoneRequiredAndMissing(Context context, Patient patient) {
		// Not cached: this is evaluated on every call and also stored in the field. The patient's
		// cell phone is read only when the preference is on, and then the patient must not be
		// null.
		return (
			patientCellPhoneRequiredAndMissing =
			UserPreferencesManager.getAccessor(context)
				.getRequirePatientCellOnVisitScreen() &&
			StringUtils.isBlank(
				patient.getCellPhone()));
	}
	
	/** Run the edits for this visit, caching the result until the next change */
	public VisitHelper.EditResult validateEdits(Patient patient, boolean runPopulate, Context context) {
		if (editResult == null) {
			
			// Only when populating and no layout was given, build one on the application context
			// whose startActivityForResult does nothing. This keeps the edits from opening
			// screens. The layout is kept, so later runs reuse it.
			if (runPopulate && getAnswersNotInDbYet() == null) {
				// layout that ignores requests to start activities
				withAnswersNotInDbYet(
					new TemplateAndDocumentLayout(
							context.getApplicationContext(),
							getPatientId(),
							0L,
							false,
							null,
							null) {
 
						@Override
						protected void
						startActivityForResult(
							ActivityForResultHelper activityForResultHelper,
							int resultCode) {
						}
					});

			}
			
			// The visit ID is 0 because an ID is assigned only in commit().
			editResult =
				VisitHelper.runEdits(
					getLocationId(),
					patient,
					0L,
					getReferralId(),
					getDiagnoses().getDiagnosisIds(),
					getChargeIds(),
					visitDate,
					getAnswersNotInDbYet(),
					runPopulate,
					context);
		}
		return editResult;
	}
		
	/** Validate this visit, caching the result until the next change. */
	public ValidationResult validate(Patient patient, boolean runPopulate, Context context) {
		
		// Each part reuses its own cached result, so an earlier validateEdits call is not
		// repeated. Only the cell phone check runs again.
		if (validationResult == null)
			validationResult = new ValidationResult(
					hasDiagnoses(),
					validateDiagnoses(context),
					validateEdits(patient, runPopulate, context),
					validateLocation(context),
					validatePatientCellPhoneRequiredAndMissing(context, patient));
		
		return validationResult;
	}

	/**
	 * Save the visit locally and start a sync. Requires a prior call to validate().
	 *
	 * <p>With "dirtyOnly == true" only the changed template answers are saved,
	 * otherwise all of them.</p>
	 *
	 */
	public CommitResult commit(
		String logDescription, 
		Context context, 
		boolean dirtyOnly
	) {
		
		// Only requires that validate() ran since the last change; whether it succeeded is left to
		// the caller. Without it, nothing is saved and wasNotValidated() is true.
		if (validationResult == null) {
			return new CommitResult(null, null, null);
		}
		
		try {
			
			// The ID is taken first because the template answers and both stored records are keyed
			// by it. Running out of IDs goes to the NoUniquesAvailableException handler with no
			// visit.
			long id = DatabaseHelper
				.get()
				.getUniqueIds()
				.getAndIncrementNextVisitId(context);
			
			// now store until sync
			Visit visit = new Visit(
				id,
				getPatientId(),
				getVisitDateRaw(),
				getCreatorId(),
				getLocationId(),
				getReferralId(),
				getOtherReferralNote(),
				getDiagnoses().getDiagnosisNote(),
				getOtherChargeNote(),
				getAssistedById(),
				getStatus(),
				getStatusMessage(),
				getVisitNoteEncrypted(),
				new ListLongList(
					getDiagnoses().getDiagnosisIds()),
				new ListLongList(getChargeIds()),
				getChargeModifiers(),
				getChargeToDiagnosesLinks(),
				0L,
				getCensusGroupId());
			
			// Template answers are saved under the new ID before the visit rows are written.
			if (getAnswersNotInDbYet() != null) {
				if (dirtyOnly) {
					getAnswersNotInDbYet().saveDirtyQuestionsInDatabaseAndSync(
						id);
				}
				else {
					getAnswersNotInDbYet().saveInDatabaseAndSync(
						id);
				}
			}
			
			// The created-visit change record is written before the visit row. If serializing
			// fails, the visit row is never inserted.
			try {
				DatabaseHelper.get()
					.getLocalChanges()
					.getBulkInserter(context)
					.insertSingleRecord(
						new VisitCreatedChange(
							visit,
							context));
			}
			catch (IOException e) {
				PMDUtils.logError(
					e,
					"Error trying to serialize visit for: " + 
					logDescription);
				return new CommitResult(visit, validationResult, e);
			}
			
			BulkInserter<Visit>
			bulkInserter = DatabaseHelper
				.get()
				.getVisits()
				.getBulkInserter(context);
			
			// Ending the batch in finally releases the database mutex even when the insert throws.
			try {
				bulkInserter.beginBatchAfterGettingDatabaseMutex();
				visit.insertOrUpdateRecords(
					bulkInserter,
					true,
					true);
			}
			catch (SQLException e) {
				PMDUtils.logError(
					e,
					"Error trying to store a visit in " + 
					"the local database for: " + 
					logDescription);
				return new CommitResult(visit, validationResult, e);
			}
			finally {
				bulkInserter.endBatchBeforeReleasingDatabaseMutex();
			}
			
			SyncActions.syncNow(context);
			
			// The cache is refreshed before the broadcast so receivers reading visits see the new
			// one.
			DatabaseHelper
				.get()
				.getVisits()
				.refreshCache(context);
			
			new LocalDataChangeIntentHelper(
				getPatientId())
				.sendBroadcast(context);

			return new CommitResult(visit, validationResult, null);
		}
		catch (NoUniquesAvailableException e) {
			PMDUtils.logError(
				e,
				"Could not save visit because no unique IDs available for: " + 
				logDescription);
			return new CommitResult(null, validationResult, e);
		}
	}
	
	/** An overall validation result */
	public static class ValidationResult {
		
		/** Does this visit has any diagnoses at all */
		private final boolean hasDiagnoses;
		
		/** Are these diagnoses still valid */
		private final boolean diagnosesValid;
		
		/** Do edits permit the saving of the visit */
		private final VisitHelper.EditResult editResult;
		
		/** Is the location available to be saved on a visit */
		private final boolean locationAccessible;
		
		/** Is the patient cell phone required and blank on the patient */
		private final boolean patientCellPhoneRequiredAndMissing;
		
		public ValidationResult(
			boolean hasDiagnoses,
			boolean diagnosesValid,
			VisitHelper.EditResult editResult,
			boolean locationAccessible,
			boolean patientCellPhoneRequiredAndMissing) {
			
			this.hasDiagnoses = hasDiagnoses;
			this.diagnosesValid = diagnosesValid;
			this.editResult = editResult;
			this.locationAccessible = locationAccessible;
			this.patientCellPhoneRequiredAndMissing = patientCellPhoneRequiredAndMissing;
		}
		
		/**
		 * editResult is never null here because runEdits always returns a result.
		 */
		public boolean isSuccess() {
			return
				hasDiagnoses &&
				diagnosesValid &&
				editResult.didPass() &&
				locationAccessible &&
				!patientCellPhoneRequiredAndMissing;
		}
		
		public boolean hasDiagnoses() {
			return hasDiagnoses;
		}
		
		public boolean areDiagnosesValid() {
			return diagnosesValid;
		}

		public boolean isLocationAccessible() {
			return locationAccessible;
		}

		public boolean isPatientCellPhoneRequiredAndMissing() { return patientCellPhoneRequiredAndMissing; }

		public VisitHelper.EditResult getEditResult() {
			return editResult;
		}
	}
	
	/** Commit result -- can contain the visit that
	 * would have been commited if successful or not */
	public static class CommitResult {
		
		/** The visit, or null if no visit ID could be assigned */
		private final Visit visit;
		
		/** The validation result if the commit was attempted */
		private final ValidationResult validationResult;

		/** The exception if this commit generated one */
		private final Exception commitException;
		
		public CommitResult(
			Visit visit,
			ValidationResult validationResult,
			Exception commitException) {
			
			this.visit = visit;
			this.validationResult = validationResult;
			this.commitException = commitException;
		}
		
		public Visit getVisit() {
			return visit;
		}
		
		/**
		 * A failure after the ID was taken still returns the visit, so a non-null getVisit() does
		 * not mean it was saved.
		 */
		public boolean isSuccess() {
			return
				(validationResult != null) &&
				(commitException == null);
		}
		
		/** Get the validation results if the commit was
		 * attempted.  Use "wasNotValidated()" to check if
		 * this is not valid and the client should attempt
		 * to validate.
		 */
		public ValidationResult getValidationResult() {
			return validationResult;
		}
		
		/** Returns false if the validation result can be retrieved */
		public boolean wasNotValidated() {
			return (validationResult == null);
		}
		
		/** Get the exception if the commit failed, or null */
		public Exception getCommitException() {
			return commitException;
		}
	}
}
