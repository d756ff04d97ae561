package com.fenrolio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Appointment;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.VisitsTableHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.raizlabs.universaladapter.converter.ItemClickedListener;
import com.raizlabs.universaladapter.converter.UniversalAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;

/**
 * Shows the details of an appointment together with the visits created for it.
 */
public final class AppointmentDetailsScreen
	extends PMDActivity
{
	// region members
	/** The appointment being shown. */
	private Appointment appointment;

	/** If we came from a visit, go back to that visit when done. */
	private boolean isFromVisit;

	/**
	 * Added as a fragment only when the appointment has a patient.
	 */
	private DemographicsBar demographicsBar;

	/** Background worker for loading visit ICDs and CPTs. */
	private Worker visitIcdsAndCptsWorker;

	/**
	 * Runs on the worker's looper, so ICD and CPT loading for the visit rows stays off the main
	 * thread. It is handed to the VisitsAdapter.
	 */
	private VisitICDAndCPTLoaderHandler visitIcdsAndCptsHandler;

	/** Description of the appointment.  NULL when not yet determined or there is no description. */
	private String appointmentDescription;

	private String appointmentLocationName;

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DO_YOU_WANT_TO_CREATE_ANOTHER_DRAFT = 1;

	private View.OnClickListener clinicalNoteClickListener;

	private View.OnClickListener goToPatientScreenListener;

	/** The adapter that has the list of visits in it. */
	private VisitsAdapter visitsAdapter;

	/**
	 * Reacts only to local-data-change broadcasts for this appointment's patient. Appointments
	 * with no patient (id 0 or less) never match, so meetings ignore every broadcast.
	 */
	private final BroadcastReceiver localDataChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			if (!LocalDataChangeIntentHelper.isMatchingIntent(intent)) {
				return;
			}

			final LocalDataChangeIntentHelper helper = new LocalDataChangeIntentHelper(intent);
			final long patientId = helper.getPatientId();
			if (patientId > 0
				&& patientId == appointment.getPatientId())
			{
				// A clinical note change only swaps the cached patient for a copy carrying the new
				// note; the visit list is not reloaded in that case. Any other change for this
				// patient reloads the visits.
				if (helper.hasClinicalNoteChanged()) {
					appointment.resetCachedPatient(
						appointment.getPatient(getApplicationContext())
							.cloneWithNewClinicalNote(context, helper.getClinicalNoteChangedText()));
				}
				else { // Just refresh the visits.
					initializeVisitHxList();
				}
			}
		}
	};
	// endregion

	// region creator
	/**
	 * Create intent helper for this screen.
	 */
	public static AppointmentDetailsScreenIntentHelper newIntent (final Context callingContext, final Appointment appointment)
	{
		return new AppointmentDetailsScreenIntentHelper(callingContext).withAppointment(appointment);
	}
	// endregion

	// region Lifecycle



	@Override
	protected void onResume()
	{
		super.onResume();
		// Builds both ids null-safely because the appointment extra may be missing.
		String appointmentIdText = appointment == null ? "null" : Long.toString(appointment.getId());
		String patientIdText = appointment != null ? Long.toString(appointment.getPatientId()) : "null";
		Singletons.getLogger().debug(
				"AppointmentDetailsScreen",
				String.format("Resuming. AppointmentID=%s PatientId=%s", appointmentIdText, patientIdText));

	}

	/**
	 * Unregister the local data change receiver.
	 */
	@Override
	protected final void onDestroy()
	{
		super.onDestroy();
		// The receiver is only registered when an appointment was passed in.
		if (appointment != null) {
			getApplicationContext().unregisterReceiver(localDataChangedReceiver);
			visitIcdsAndCptsWorker.getLooper().quit();
		}
	}

	/**
	 * When Created, set appointment to data from INTENT.
	 * Set text fields. <br>
	 * Set click listeners (the ones that do not depend on DB data). <br>
	 * Add demographics bar. <br>
	 * Set up touch handler for auto dismissal of keyboard. <br>
	 * Load location, description and visits in the background.
	 */
	@Override
	public final void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointment_details);

		appointment = (Appointment) getIntent().getSerializableExtra("appointment");
		isFromVisit = getIntent().getBooleanExtra("isFromVisit", false);
		// A missing appointment ends the screen before the receiver is registered. That is why
		// onDestroy unregisters only when the appointment is non-null.
		if (appointment == null) {
			PMDUtils.logComment("Could not go to AppointmentDetailsScreen because null appointment was passed to it.");
			finish();
			return;
		}

		// Background worker for loading visit ICDs and CPTs.
		visitIcdsAndCptsWorker = new Worker("pMD visit ICDs and CPTs worker");
		visitIcdsAndCptsHandler = new VisitICDAndCPTLoaderHandler(visitIcdsAndCptsWorker.getLooper(), this);

		// If there is no patient, show that this is not a patient appointment.
		TextView titleTextView = (TextView) findViewById(R.id.appointment_screen_title);
		if (titleTextView != null) {
			// A patient id of 0 or less marks a meeting rather than a patient appointment. The
			// same test hides the bottom bar, the demographics bar and the visit list below.
			titleTextView.setText(appointment.getPatientId() > 0 ? R.string.appointment_title : R.string.meeting_title);
		}

		// If we came from the visit screen, then the button should say return to visit.
		if (isFromVisit) {
			MaterialButton createVisitButton = (MaterialButton) findViewById(R.id.appointment_create_visit);
			if (createVisitButton != null) {
				// Here the button only finishes this screen (see onClick), so its create-visit
				// icon is removed.
				createVisitButton.setText(R.string.patient_label_return_to_visit);
				createVisitButton.setIcon(null);
			}
		}

		// Without a patient there is nothing to create a visit for, so hide the bottom control bar.
		if (appointment.getPatientId() <= 0) {
			final View loutBottomBar = findViewById(R.id.bottom_control_bar);
			if (loutBottomBar != null) {
				loutBottomBar.setVisibility(View.GONE);
			}
		}

		/** Launches clinical note screen for this appointment. */
		clinicalNoteClickListener = new View.OnClickListener()
		{
			@Override
			public final void onClick(final View v)
			{
				final Context context = v.getContext();
				ClinicalNoteScreenIntentHelper helper =
					ClinicalNoteScreen.newIntent(context)
						.withInitialNote(demographicsBar.getClinicalNote());
				if (appointment.getPatientId() > 0) {
					helper.withPatientId(appointment.getPatientId());
				}
				helper.startActivity(context);
			}
		};

		/** when a user clicks on demographics: go to the patient screen */
		goToPatientScreenListener = new View.OnClickListener()
		{
			@Override
			public final void onClick(final View v)
			{
				// Get the patient for this ID and then go to the patient screen for it.
				final AsyncTask<Void, Void, Patient> patientLoader = new AsyncTask<Void, Void, Patient>()
				{
					@Override
					protected final Patient doInBackground(final Void... params)
					{
						// The patient is read off the main thread before the patient screen is
						// opened from onPostExecute.
						return DatabaseHelper.get().getPatients().getPatient(appointment.getPatientId(),
							getApplicationContext(), false);
					}

					@Override
					protected final void onPostExecute(final Patient result)
					{
						PatientScreen.newIntent(getScreen(), result)
							.withAllowCreateVisit(true)
							.withIsFromVisit(false)
							.startActivity(getScreen());
					}
				};

				patientLoader.execute();
			}
		};

		demographicsBar = new DemographicsBar();
		if (appointment.getPatientId() > 0) {
			demographicsBar.setClinicalNoteClickListener(clinicalNoteClickListener);
			demographicsBar.setUnlockDemographicsListener(goToPatientScreenListener);
			// Arguments must be set before the fragment is committed.
			Bundle demographicsArguments = DemographicsBar.createArguments(
				appointment.getPatient(getApplicationContext()), null,
				false, null, false,
				true, false, false);
			demographicsBar.setArguments(demographicsArguments);
			final FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
			fragTrans.replace(R.id.demographics_bar_container, demographicsBar, "demographics_bar");
			fragTrans.commit();
		}

		// Make sure we do not show a placeholder for demographics if no patient.
		View demographicsBarContainer = findViewById(R.id.demographics_bar_container);
		if (demographicsBarContainer != null) {
			demographicsBarContainer.setVisibility(appointment.getPatientId() > 0 ? View.VISIBLE : View.GONE);
		}

		// If the user touches the scroll view, then auto-hide the system keyboard.
		final View scroller = findViewById(R.id.patient_scroll_view);
		if (scroller != null) {
			scroller.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public final boolean onTouch(final View v, final MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					// Returning false leaves the touch unconsumed, so the scroll view still
					// scrolls.
					return false;
				}
			});
		}

		// Location name and description are read from the database in the background and stored in
		// fields. onPostExecute then reads those fields on the main thread. A location id of 0 or
		// less skips the lookup, leaving the name null and the location view hidden.
		final AsyncTask<Void, Void, Void> loadExtras = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected final Void doInBackground(final Void... params)
			{
				if (appointment.getLocationId() > 0) {
					appointmentLocationName = StringUtils.trim(DatabaseHelper.get().getLocations().getLocationName(
						appointment.getLocationId(),
						getApplicationContext()));
				}
				appointmentDescription = appointment.getDescription(getApplicationContext());
				return null;
			}

			@Override
			protected final void onPostExecute (final Void result)
			{
				final TextView tvTimeView = (TextView) findViewById(R.id.appointment_time);
				final TextView tvDateView = (TextView) findViewById(R.id.appointment_date);
				if (tvTimeView != null
					&& tvDateView != null)
				{
					tvTimeView.setText(PMDUtils.getShortTimeStringNoDate(appointment.getStartTimeRaw()));
					tvDateView.setText(PMDUtils.convertDateString(
						PMDUtils.getProfileCalendar(appointment.getStartTimeRaw()),
						DateTimeFormat.forPattern("EEE MMM d, yyyy")));
				}

				// Blank or null values leave the view in its layout visibility.
				if (!StringUtils.isBlank(appointmentLocationName)) {
					final TextView loutLocation = (TextView) findViewById(R.id.appointment_location);
					if (loutLocation != null) {
						loutLocation.setText(appointmentLocationName);
						loutLocation.setVisibility(View.VISIBLE);
					}
				}

				if (!StringUtils.isBlank(appointmentDescription)) {
					final TextView loutAppointmentDescription = (TextView) findViewById(R.id.appointment_description);
					if (loutAppointmentDescription != null) {
						loutAppointmentDescription.setText(StringUtils.trim(appointmentDescription));
						loutAppointmentDescription.setVisibility(View.VISIBLE);
					}
				}

				// The visit list is loaded only after the extras, so it is first shown after date,
				// location and description are filled in.
				initializeVisitHxList();
			}
		};
		loadExtras.execute();

		// Registered last, and only reached with a non-null appointment, matching the check in
		// onDestroy.
		PMDUtils.registerReceiver(getApplicationContext(), localDataChangedReceiver, LocalDataChangeIntentHelper.intentFilter());
	}
	// endregion

	// region Visits

	/**
	 * This data was sync'd, so update GUI data elements that will need to reflect these changes.
	 * @param dataTypes [INPUT] - Things that were changed.
	 * @param onlyNewerRecords [INPUT] - If TRUE, the rows affected were only those that were newer on the server.
	 */
	@Override
	public final void handleDownloadedChangesToDatatype (final List<Integer> dataTypes, final boolean wasSuccessful)
	{
		// Each matching entry starts its own reload, so a list holding the value twice loads the
		// visits twice.
		for (Integer dataType : dataTypes) {
			// If visits changed, refresh the visit list.
			if (dataType == SyncFetchIntentService.DATABASE_VISITS) {
				initializeVisitHxList();
			}
		}
	}

	/**
	 * Initialize the visits history list based on currently saved visits data for this patient.
	 * Present them using a UniversalAdapter.
	 */
	private void initializeVisitHxList()
	{
		// May run several times: from onCreate, from the broadcast receiver and after a sync. The
		// adapter is created on the first non-empty result only; later results only replace its
		// data.
		final AsyncTask<Void, Void, List<Visit>> findVisits = new AsyncTask<Void, Void, List<Visit>>()
		{
			/** Load the visits for this appointment. */
			@Override
			protected final List<Visit> doInBackground(final Void... unused)
			{
				// Meetings have no visits. Returning null hides the list and its label.
				if (appointment.getPatientId() <= 0) { // sanity check - do not crash.
					return null;
				}

				List<Visit> visits = DatabaseHelper.get().getVisits().getVisitsForAppointment(getApplicationContext(),
					appointment.getPatientId(),
					appointment.getLocationId(),
					appointment.getStartTimeRaw());
				DatabaseHelper.get().getVisits().populateExtrasForVisits(visits, null, getApplicationContext());

				return visits;
			}

			@Override
			protected final void onPostExecute (final List<Visit> visits)
			{
				final ViewGroup loutVisits = (ViewGroup) findViewById(R.id.appointment_visit_hx_list);
				final View lblVisitHistoryLabel = findViewById(R.id.appointment_label_visit);
				if (loutVisits == null
					|| lblVisitHistoryLabel == null)
				{
					return;
				}

				// Hide the visit list when there are no visits.
				if (visits == null
					|| visits.isEmpty())
				{
					loutVisits.setVisibility(View.GONE);
					lblVisitHistoryLabel.setVisibility(View.GONE);
				}
				else {
					// Adapt the visits list if this is first pass, otherwise just change the data.
					if (visitsAdapter == null) {
						// The current user id and the patient are fixed when the adapter is built;
						// later reloads reuse them.
						final long currentUserId = DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
						visitsAdapter = new VisitsAdapter(visits,
							currentUserId,
							appointment.getPatient(getApplicationContext()),
							visitIcdsAndCptsHandler, true, true);

						lblVisitHistoryLabel.setVisibility(View.VISIBLE);
						loutVisits.setVisibility(View.VISIBLE);

						UniversalConverterFactory.create(visitsAdapter, loutVisits)
							.setItemClickedListener(new ItemClickedListener<Visit, VisitsAdapter.ViewHolder>()
						{
							@Override
							public void onItemClicked (final UniversalAdapter<Visit, VisitsAdapter.ViewHolder> visitUniversalAdapter,
								final Visit visit, final VisitsAdapter.ViewHolder viewHolder, final int i)
							{
								if (viewHolder == null || visit == null) {
									return;
								}
								final Context context = viewHolder.getContext();
								// Clicking a visit will take you to that visit.
								VisitScreen.newIntent(context,
									appointment.getPatient(context))
									.withExistingVisit(visit)
									.withFromAppointmentId(appointment.getId())
									.withFromAppointmentDescription(appointment.getDescription(context))
									.startActivity(context);
							}
						});
					}
					else { // Just update the data used by the adapter
						visitsAdapter.underlyingDataChanged(visits);
					}
				}
			}
		};

		findVisits.execute();
	}
	// endregion

	// region navigation

	public final void onClick(final View view)
	{
		switch (view.getId()) {
			case R.id.appointment_create_visit:
				// When opened from a visit, finishing returns to that visit instead of creating
				// one.
				if (isFromVisit) {
					finish();
				}
				else {
					createVisitButtonPressedSoPromptToCreateAnotherDraft();
				}
				break;
			case R.id.appointment_done_button:
			case R.id.appointment_done_button_container:
				finish();
				break;
		}
	}

	/**
	 * This will check for a visit draft for this appointment.
	 * This works on async task.  If visit already exists, prompt user if they want another one.
	 * If not, just go create new visit.
	 */
	private void createVisitButtonPressedSoPromptToCreateAnotherDraft()
	{
		// Looks for an existing draft by the current user among this appointment's visits. A match
		// asks before creating another draft; otherwise a new visit is created directly.
		if (appointment.getPatientId() <= 0) { // sanity check - do not crash.
			return;
		}

		final AsyncTask<Void, Void, Visit> findVisits = new AsyncTask<Void, Void, Visit>()
		{
			/** Find the current user's draft visit for this appointment */
			@Override
			protected final Visit doInBackground (final Void... unused)
			{
				List<Visit> visits = DatabaseHelper.get().getVisits().getVisitsForAppointment(getApplicationContext(),
					appointment.getPatientId(),
					appointment.getLocationId(),
					appointment.getStartTimeRaw());

				if (visits == null || visits.isEmpty()) {
					return null;
				}
				else {
					final long myUserId = DatabaseHelper.get().getUniqueIds()
						.getUserId(getApplicationContext());

					return VisitsTableHelper.findDraftVisitForUserInCollection(myUserId, visits);
				}
			}

			@Override
			protected final void onPostExecute (final Visit visit)
			{
				if (visit != null) { // Already exists.  Confirm if they really want to create another one.
					showDialog(DIALOG_DO_YOU_WANT_TO_CREATE_ANOTHER_DRAFT);
				}
				else { // Does not exist.  Just go create it.
					goToCreateVisitScreen();
				}
			}
		};

		findVisits.execute();
	}

	/** Go to the create visit screen. */
	private void goToCreateVisitScreen()
	{
		// Picks defaults for the new visit in this order: the appointment first, then the
		// patient's last visit, then the patient's PCP.
		if (appointment.getPatientId() <= 0) { // sanity check - do not crash.
			return;
		}

		final AsyncTask<Void, Void, Visit> findOldVisit = new AsyncTask<Void, Void, Visit>()
		{
			/** Find the last visit for a patient. Its referring, diagnosis and charge info is used when the appointment has none. */
			@Override
			protected final Visit doInBackground (final Void... unused)
			{
				// The last visit is loaded with its extras because its diagnosis, charge and
				// referring ids are copied below.
				return DatabaseHelper.get().getVisits().getLastVisitForPatientWithExtras(appointment.getPatientId(), getApplicationContext());
			}

			@Override
			protected final void onPostExecute (final Visit oldVisit)
			{
				Patient patient = appointment.getPatient(getApplicationContext());

				if (patient == null) {
					return;
				}

				// default referring info comes from the patient's PCP
				long referringId = patient.getPcpId();
				// A referring note is kept only when the referring id is 1. For example, a PCP id
				// of 1 carries the PCP note, and any other id carries none.
				String referringNote = referringId == 1L ? patient.getPcpNote() : null;

				// If we have an old visit, then use its referring provider instead.
				if (oldVisit != null) {
					referringId = oldVisit.getReferringId();
				}

				// get the referring note from the old visit if there is one
				if (oldVisit == null) {
					referringNote = referringId == 1L ? patient.getPcpNote() : null;
				}
				else {
					// With an old visit, both the referring id and its note come from that visit.
					// Its note is kept only when its referring id is 1.
					referringNote = oldVisit.getReferringId() == 1L ? oldVisit.getReferringNote() : null;
				}
				VisitScreen.IntentHelper intent = VisitScreen.newIntent(AppointmentDetailsScreen.this,
					appointment.getPatient(AppointmentDetailsScreen.this))
					.withFromAppointmentId(appointment.getId())
					.withFromAppointmentDescription(appointment.getDescription(AppointmentDetailsScreen.this))
					.withLocationId(appointment.getLocationId())
					.withVisitDate(appointment.getStartTimeRaw())
					.withReferringId(referringId)
					.withReferringNote(referringNote);

				// just set diagnosis to that from appointment if it exists, else take it from the last visit, with its note only if it was "other".  Same for charges, unless cpt clear is set.
				if (!appointment.getDiagnoses().isEmpty()) {
					// Appointment diagnoses are passed as a new ArrayList and take precedence over
					// the last visit's.
					intent.withDiagnosisIds(new ArrayList<Long>(appointment.getDiagnoses()));
					intent.withDiagnosisNote(appointment.getDiagnosisNote());
				}
				else {
					intent.withDiagnosisIds(oldVisit == null ? null : oldVisit.getDiagnosisIds());
					// The last visit's diagnosis note is copied only when its diagnosis ids
					// include 1.
					intent.withDiagnosisNote(oldVisit == null || oldVisit.getDiagnosisIds() == null || !oldVisit.getDiagnosisIds().contains(1L) ? null : oldVisit.getDiagnosisNote());
				}
				if (!appointment.getCharges().isEmpty()) {
					intent.withChargeIds(new ArrayList<Long>(appointment.getCharges()));
					intent.withChargeNote(appointment.getChargeNote());
				}
				else {
					boolean isCptClear = DatabaseHelper.get().getPreferences().getPreferences(getApplicationContext()).isCptClear();
					// With the CPT-clear preference set, no charges or charge note are carried
					// over from the last visit. Without it, the charge note is copied only when
					// the charge ids include 1.
					intent.withChargeIds(oldVisit == null || isCptClear ? null : oldVisit.getChargeIds());
					intent.withChargeNote(oldVisit == null || isCptClear || oldVisit.getChargeIds() == null || !oldVisit.getChargeIds().contains(1L) ? null : oldVisit.getChargeNote());
				}

				intent.startActivity(AppointmentDetailsScreen.this);
			}
		};

		// This screen is finished without waiting for the lookup. The visit screen is started
		// later from onPostExecute.
		findOldVisit.execute();

		// close this screen right away
		finish();
	}

	@Override
	protected final Dialog onCreateDialog (final int id)
	{
		if (id == DIALOG_DO_YOU_WANT_TO_CREATE_ANOTHER_DRAFT) {
			final Activity screen = AppointmentDetailsScreen.this;
			// The dialog builder is made in an AsyncTask, but get() below waits for it, so the
			// dialog is still returned synchronously.
			final AsyncTask<Void, Void, AlertDialog.Builder> findOldVisit = new AsyncTask<Void, Void, AlertDialog.Builder>()
			{
				@Override
				protected AlertDialog.Builder doInBackground (final Void... unused)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(screen);
					builder.setMessage(getString(R.string.dialog_create_another_draft_for_appointment_are_you_sure))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.create_another_draft_yes), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick (final DialogInterface dialog, final int id)
							{
								// Creating another draft also finishes this screen (see
								// goToCreateVisitScreen).
								AppointmentDetailsScreen.this.goToCreateVisitScreen();
							}
						})
						.setNeutralButton(getString(R.string.edit_existing_draft), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								// The visits are queried again when the button is clicked. If the
								// user's draft is gone by then, the click does nothing.
								final long myUserId = DatabaseHelper.get().getUniqueIds()
									.getUserId(getApplicationContext());

								List<Visit> visits = DatabaseHelper.get().getVisits().getVisitsForAppointment(getApplicationContext(),
									appointment.getPatientId(),
									appointment.getLocationId(),
									appointment.getStartTimeRaw());

								if (visits == null || visits.isEmpty()) {
									return;
								}

								Visit existingDraftVisit = VisitsTableHelper.findDraftVisitForUserInCollection(myUserId, visits);
								if (existingDraftVisit == null) return;

								Activity screen = getScreen();
								VisitScreen.newIntent(screen, appointment.getPatient(screen))
									.withFromAppointmentId(appointment.getId())
									.withFromAppointmentDescription(appointment.getDescription(screen))
									.withExistingVisit(existingDraftVisit)
									.startActivity(screen);
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(final DialogInterface dialog, final int id)
							{
								dialog.cancel();
							}
						});
					return builder;
				}
			};
			findOldVisit.execute();
			// build the dialog
			try {
				return findOldVisit.get().create();
			}
			catch (Exception e) {
				// On failure the error is logged and the id falls through to the superclass.
				PMDUtils.logError(e, "Could not run AsyncTask in the background to get visit for appointment " + appointment.getId());
			}
		}
		return super.onCreateDialog(id);
	}
	// endregion

	/**
	 * Values carried by the intent for this screen.
	 */
	private static class IntentHelperStub
	{
		Appointment appointment;
		boolean isFromVisit;
	}
}
