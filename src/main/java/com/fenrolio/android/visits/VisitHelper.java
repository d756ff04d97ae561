package com.fenrolio.android.visits;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fenrolio.android.R;
import com.fenrolio.android.TemplateAndDocumentLayout;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.DiagnosisCode;
import com.fenrolio.android.data.Edit;
import com.fenrolio.android.data.EditTemplateOutput;
import com.fenrolio.android.data.EditValidationResult;
import com.fenrolio.android.data.Location;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Template;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.ListUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/** Helper class for a visit */
public class VisitHelper {
	
	private static final String LOG_TAG = "VisitHelper";
	
	/** Gets the previous visit.
	 *
	 * <p>This visit is potentially used for re-populating the visit note.</p>
	 *
	 */
	public static Visit getLastVisit(
			long patientId,
			Context context) {
		return DatabaseHelper.get()
				.getVisits()
				.getLastVisitForPatientWithExtras(
						patientId,
						context);
	}

	/** Gets the previous visit, without extras. */
	public static Visit getLastVisitWithoutExtras(
			long patientId,
			Context context) {
		return DatabaseHelper.get()
				.getVisits()
				.getLastVisitForPatientWithoutExtras(
						patientId,
						context);
	}
	
	/** Result of running the edits against a visit */
	public static class EditResult {
		
		/** List of all edits that want to make changes to a visit */
		List<Edit> triggeredQuestions =
			new LinkedList<Edit>();

		/** List of all edits that want to make changes to documents on a visit */
		List<Edit> triggeredTemplatesAndDocuments =
			new LinkedList<Edit>();
		
		/** User visible validation error, or null */
		String validationError;
		
		/** Where to show the error */
		int whereToShowErrorResourceId;
		
		/** Are there ANY edits at all to be run? */
		boolean hadEdits;

		/** Does the edits result in any pull forward outputs? */
		boolean hadPullForwardTemplates;

		/**
		 * Package-private, so only runEdits builds results.
		 */
		EditResult() { }

		public List<Edit> getTriggeredQuestions() {
			return triggeredQuestions;
		}

		public List<Edit> getTriggeredTemplatesAndDocuments() {
			return triggeredTemplatesAndDocuments;
		}

		public String getValidationError() {
			return validationError;
		}

		public int getWhereToShowErrorResourceId() {
			return whereToShowErrorResourceId;
		}

		public boolean hadEdits() {
			return hadEdits;
		}

		public boolean hadPullForwardTemplates() {
			return hadPullForwardTemplates;
		}
		
		/** Did the visit pass this set of edits? */
		boolean didPass;
		
		/** Did the visit pass this set of edits? */
		public boolean didPass() {
			return didPass;
		}
		
	}
	
	/** The maximum number of iterations for persistent edits */
	private static final int MAX_ITERATIONS = 25;
	
	/** Run ALL edits given visit parameters. */
	public static EditResult runEdits(
			
			// mutables and parents
			long locationId,
			Patient patient,
			long visitId,
			
			// other stuff
			long referralId,
			List<Long> diagnosisIds,
			List<Long> chargeIds,
			LocalDate visitDate,
			
			TemplateAndDocumentLayout pageIfShown,
				
			// if we are running pull forward
			boolean trulyPrepopulateAnswers,
			
			Context context) {
		
		// A null patient is only reported. The run continues and the final satisfaction check is
		// skipped, so the result can still pass.
		if (patient == null)
			PMDUtils.logErrorOnProdButCrashDebug(
				new IllegalArgumentException(
					"Trying to run edits for a null patient"));
		
		List<Edit> edits =
				DatabaseHelper
				.get()
				.getEdits()
				.getList(context);
		
		// With no edits at all, the visit passes with hadEdits false and empty lists.
		if (ListUtils.isEmpty(edits)) {
			EditResult editResult = new EditResult();
			editResult.didPass = true;
			editResult.hadEdits = false;
			return editResult;
		}
		
		Map templateMap =
			PMDUtils.convertCollectionToMap(
				DatabaseHelper
					.get()
					.getTemplates()
					.getList(context),
				Template.getFunctionToGetId());

		EditResult editResult = null;
		
		Set<Edit> triggeredEdits = new HashSet<Edit>();
		// executing the edits multiple times to 
		// fulfill the persistence requirements
		int numIterations = 0;
		// Every pass re-runs all edits, because answers pre-populated in one pass can trigger
		// other edits in the next. The result and the triggered set are rebuilt each pass, so only
		// the last pass counts.
		do {
			// remove trace of previous iteration
			triggeredEdits.clear();
			
			boolean iterate = false;
			
			// set up edit result, reset maybe
			editResult = new EditResult();
			editResult.hadEdits = true;
			editResult.didPass = true;
			
			// loop and test
			for (Edit edit: edits) {
				
				// check for out of date relative to the visit date
				if (edit.getDateFrom() != 0L) {
					// A date of 0 means no bound. Both bounds are inclusive, so an edit whose
					// start or end date equals the visit date still runs.
					if (PMDUtils.getProfileCalendar(edit.getDateFrom()).isAfter(visitDate)) {
						continue;
					}
				}

				if (edit.getDateTo() != 0L) {
					if (PMDUtils.getProfileCalendar(edit.getDateTo()).isBefore(visitDate)) {
						continue;
					}
				}
				
				if (!edit.isTriggeredByVisit(
					locationId,
					patient,
					visitId,
					referralId,
					diagnosisIds,
					chargeIds,
					visitDate,
					pageIfShown,
					context))
					continue;
				
				// if we got here, we triggered
				triggeredEdits.add(edit);
				
				// check for question
				List<Long>outputChargeIds =
					edit.getOutputChargeIds();
				
				// An edit with both charge and diagnosis outputs is added to triggeredQuestions
				// twice.
				if (outputChargeIds != null &&
					!outputChargeIds.isEmpty()) {
					
					editResult
						.triggeredQuestions
						.add(edit);
				}
					
				// check for diagnoses
				List<Long> outputDiagnosisIds =
					edit.getOutputDiagnosisIds();
				
				if (outputDiagnosisIds != null &&
					!outputDiagnosisIds.isEmpty()) {

					editResult
						.triggeredQuestions
						.add(edit);
				}
				
				// check for templates
				List<EditTemplateOutput> outputTemplateAndDocuments =
					edit.getOutputTemplates();
				
				if (outputTemplateAndDocuments != null &&
					!outputTemplateAndDocuments.isEmpty()) {
					
					editResult
						.triggeredTemplatesAndDocuments
						.add(edit);

					// once a pull forward template was found, only keep
					// looking when truly pre-populating
					if (!editResult.hadPullForwardTemplates ||
						trulyPrepopulateAnswers) {
					
						// loop over outputs and check for changes
						for (EditTemplateOutput output: outputTemplateAndDocuments) {
							
							Template template =
								(Template) templateMap.get(output.getTemplateId());
							
							// if any of them are pull-forward, set the
							// boolean
							if ((template != null) &&
								(template.getTemplateData().isPullForward)) {
								editResult.hadPullForwardTemplates = true;
							}
							
							if ((template != null) &&
								(pageIfShown != null) &&
								trulyPrepopulateAnswers) {
								
								// this may change the answers in the layout
								if (pageIfShown.prepopulateAnswers(template).madeChanges()) {
									Singletons.getLogger().verbose(
										LOG_TAG,
										"Changes indicated by " +
											"template ID: " +
											template.getId());
									// Any change to the layout's answers forces another pass.
									iterate = true;
								}
							}
						}
					}
				}
			}
			
			// check for bail out
			numIterations++;
			// The count rises before this check, so at most 25 passes run. The last pass's result
			// is used even if answers were still changing.
			if (numIterations >= MAX_ITERATIONS) {
				
				String message =
					"Edits seem to have been stuck " +
						"in a loop - aborting after " + 
						numIterations + " iterations";
				
				PMDUtils.logWarningOnProdButCrashDebug(
					new Exception(message),
					message);
				break;
			}
			
			if (!iterate)
				break;
			
		} while (true);
		
		// validate the visit against the triggered edits; the first failure wins
		if (patient != null) {
			// Triggered edits come from a HashSet, so when several fail, the warning reported does
			// not follow the order of the edit list.
			for (Edit triggeredEdit : triggeredEdits) {

				EditValidationResult validationResult =
					triggeredEdit.getVisitSatisfaction(
						patient.getId(),
						visitId,
						chargeIds,
						diagnosisIds,
						pageIfShown,
						trulyPrepopulateAnswers,
						context);

				if (!validationResult.isValid()) {
					editResult.validationError = validationResult.getWarningLabel();
					editResult.whereToShowErrorResourceId = validationResult.getWhereToShowError();
					editResult.didPass = false;
					break;
				}
			}
		}
		
		return editResult;
	}
	
	/** Check if these diagnosis codes are OK for a visit to use.
	 *
	 * <p>A deleted code is invalid if it has more than one
	 * suggested replacement, or if deleted codes are not allowed.</p>
	 *
	 */
	public static boolean
	checkDiagnosisCodesValid(
		List<Long> diagnosisIds,
		Context context,
		boolean allowDeletedCodes) {
		
		// A null or empty list is valid.
		if (ListUtils.isEmpty(diagnosisIds))
			return true;
		
		for (long codeId: diagnosisIds) {
			
			DiagnosisCode code =
				DatabaseHelper.get()
					.getDiagnoses()
					.getCode(
						codeId,
						context);
			
			// An ID with no stored code is skipped, not treated as invalid.
			if (code == null)
				continue;
			
			if (code.isDeleted()) {
				// More than one suggested replacement makes a deleted code invalid even when
				// deleted codes are allowed.
				if (code.getSuggestedCodes().size() > 1)
					return false;
				if (!allowDeletedCodes)
					return false;
			}
		}
		
		return true;
	}
	
	/** Get if the location ID is OK to be saved with a visit */
	public static boolean checkLocationAccessible(
		Long locationId,
		Context context) {
		
		// IDs of zero or below fail without a database lookup. The boxed ID must not be null,
		// since unboxing it would throw.
		if (locationId <= 0)
			return false;
		
		return
			checkLocationAccessible(
				DatabaseHelper.get()
					.getLocations()
					.getLocation(
						locationId.longValue(),
						context));
	}
	
	/** Get if the location is OK to be saved with a visit */
	public static boolean checkLocationAccessible(
		Location location) {
		
		return ((location != null) && !location.isDeleted());
	}
	
	/** Duplicate visit user feedback dialog interface */
	public static interface DuplicateVisitDialogListener {
		void onCreateAnother(DialogInterface dialog);
		void onViewExisting(DialogInterface dialog);
		void onCancel(DialogInterface dialog);
	}
	
	/** Create the dialog for a duplicate visit */
	public static AlertDialog.Builder
	createDuplicateVisitDialog(
		Context context,
		final DuplicateVisitDialogListener listener) {

		// Only the negative button calls onCancel. Dismissing with back or an outside touch closes
		// the dialog without calling the listener.
		return new AlertDialog
			.Builder(context)
			.setMessage(
				R.string.dialog_create_another_draft_are_you_sure)
			.setCancelable(true)
			.setPositiveButton(
				R.string.create_another_draft_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						listener.onCreateAnother(dialog);
					}
				})
			.setNeutralButton(
				R.string.edit_existing_draft,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						listener.onViewExisting(dialog);
					}
				})
			.setNegativeButton(
				R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						listener.onCancel(dialog);
					}
				})
			.setCancelable(true);
	}
	
}
