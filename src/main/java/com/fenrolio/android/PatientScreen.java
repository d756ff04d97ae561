package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.analytics.CallingEvents;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.data.CarePerson;
import com.fenrolio.android.data.CareTeamUpdatedChange;
import com.fenrolio.android.data.CensusGroup;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.EditValidationResult;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.LocalChange;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.data.PatientCellPhoneUpdatedChange;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.data.PatientUpdatedChange;
import com.fenrolio.android.data.Referral;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.database.MessagesTableHelper;
import com.fenrolio.android.database.NoUniquesAvailableException;
import com.fenrolio.android.database.PatientsTableHelper;
import com.fenrolio.android.database.QueryResultHandler;
import com.fenrolio.android.invites.ResendInviteRequest;
import com.fenrolio.android.searchablelists.ListActivityFactory;
import com.fenrolio.android.searchablelists.LocationsListIntentHelper;
import com.fenrolio.android.searchablelists.ProvidersListIntentHelper;
import com.fenrolio.android.searchablelists.ReferralsListIntentHelper;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.ui.recyclerview.PatientAttachmentsAdapter;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.EncryptionUtils;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.activity.CallActivity;
import com.fenrolio.android.visits.VisitCreator;
import com.raizlabs.coreutils.view.ViewUtils;
import com.raizlabs.universaladapter.converter.ItemClickedListener;
import com.raizlabs.universaladapter.converter.UniversalAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.primitives.adapters.LongListList;
import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

/**
 * PatientScreen
 *
 * An activity that shows a patient's demographic information, and allows the user to choose the
 * location, PCP, and owning providers for the patient using buttons/dialog boxes.
 *
 * <p><strong>Using pMD Activity Intent Helpers:</strong>
 * This Activity can be triggered through an activity intent helper. To start this activity using
 * an activity intent helper:</p>
 * <pre>
 *     PatientScreen.newIntent(context)
 *         .withPatient(patient)
 *         // ...Your other IntentHelper parameters here...
 *         .startActivity(context);
 * </pre>
 *
 *
 * <p><strong>Reading pMD Returned Results:</strong>
 * This Activity posts an activity result of RESULT_OK and a returned intent.
 * Some values may be available to read in this returned intent using result intent helpers. To read
 * the result data You can read values from the activity result using the following:
 * </p>
 * <pre>
 * &#064;Override
 * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 *
 *     if (requestCode == YOUR_REQUEST_CODE &amp;&amp; resultCode == RESULT_OK) {
 *         PatientScreenResultIntentHelper typedResult = PatientScreen.parseResult(data);
 *         // ...Use typedResult methods to access returned values here...
 *     }
 * }
 * </pre>
 *
 */
public final class PatientScreen extends PMDAttachmentUtils implements ConversationListEventListener {

	private static final boolean PROMPT_FOR_ADMIT_AND_DISCHARGE_DATES_ON_ACTIVATION_CHANGE = false;
	
	// Indices for the dialogs
	private static final int DIALOG_PROMPT_COPY_MESSAGE_TO_BILLER = 1;
	/**
	 * IDs passed to showDialog and switched on in onCreateDialog. Each must differ from the
	 * others, because the activity creates and caches one dialog per ID.
	 */
	private static final int ADMIT_DATE_PICKER_DIALOG_ID = 2;
    private static final int DISCHARGE_DATE_PICKER_DIALOG_ID = 3;
    private static final int DIALOG_DISCARD_PATIENT_CHANGES = 4;
    private static final int DIALOG_VALIDATION_ERROR = 5;
    private static final int DOB_DATE_PICKER_DIALOG_ID = 6;
    private static final int PROMPT_TO_UNLOCK_DEMOGRAPHICS = 7;
    private static final int DIALOG_DO_YOU_WANT_TO_CREATE_ANOTHER_DRAFT = 8;
    private static final int DIALOG_DUPE_CHECKER_CHOOSE_OTHER = 9;
    private static final int DIALOG_MORE_COMMANDS = 10;

    // Indices for onActivityForResult
    private static final int RESULT_CHOOSE_ROUNDING = 1;
    /**
     * Request codes given to the picker and helper screens and matched as case labels in
     * onActivityResult. They must stay distinct from each other, from the literal camera codes 8
     * and 13, and from TemplateAndDocumentLayout.RESULT_QUESTION_UPDATED, or the switch there will
     * not compile.
     */
    private static final int RESULT_CHOOSE_LOCATION = 2;
    private static final int RESULT_CHOOSE_PCP = 3;
    private static final int RESULT_CHOOSE_OWNING = 4;
    private static final int RESULT_CHOOSE_CARE_COORDINATOR = 5;
    private static final int RESULT_SEND_MESSAGE = 10;
    private static final int RESULT_NEW_PATIENT_INVITATION = 20;
    private static final int RESULT_CHOOSE_CENSUS_GROUP = 30;
    private static final int REQUEST_CODE_ATTACHMENTS_LISTVIEW = 31;

    // Keys for the saved instance state
    private static final String PATIENT_STATE_ADMIT_DATE_DAY = "savedStatePatientAdmitDay";
    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back. Each
     * field must use the same key in both methods. Only ids are stored, and the display names are
     * looked up again on restore.
     */
    private static final String PATIENT_STATE_ADMIT_DATE_MONTH = "savedStatePatientAdmitMonth";
    private static final String PATIENT_STATE_ADMIT_DATE_YEAR = "savedStatePatientAdmitYear";
    private static final String PATIENT_STATE_CARE_COORDINATOR = "savedStatePatientCareCoordinator";
    private static final String PATIENT_STATE_CARE_COORDINATOR_OTHER_NOTE = "savedStatePatientCareCoordinatorNote";
    private static final String PATIENT_STATE_DISCHARGE_DATE_DAY = "savedStatePatientDischargeDay";
    private static final String PATIENT_STATE_DISCHARGE_DATE_MONTH = "savedStatePatientDischargeMonth";
    private static final String PATIENT_STATE_DISCHARGE_DATE_YEAR = "savedStatePatientDischargeYear";
    private static final String PATIENT_STATE_IS_DEMOGRAPHICS_BAR_DIRTY = "savedStatePatientIsDemographicsBarDirty";
    private static final String PATIENT_STATE_IS_MRN_OR_SSN_DIRTY = "savedStatePatientIsMrnOrSsnDirty";
    private static final String PATIENT_STATE_IS_OTHER_FIELD_DIRTY = "savedStatePatientIsOtherFieldDirty";
    private static final String PATIENT_STATE_IS_PATIENT_ACTIVE = "savedStatePatientIsActive";
    private static final String PATIENT_STATE_LOCATION = "savedStatePatientLocation";
    private static final String PATIENT_STATE_MRN = "savedStatePatientMRN";
    private static final String PATIENT_STATE_OWNING = "savedStatePatientOwning";
    private static final String PATIENT_STATE_PCP = "savedStatePatientPCP";
    private static final String PATIENT_STATE_PCP_OTHER_NOTE = "savedStatePatientPCPNote";
    private static final String PATIENT_STATE_ROOM = "savedStatePatientRoom";
    private static final String PATIENT_STATE_ROUNDING = "savedStatePatientRounding";
    private static final String PATIENT_STATE_SSN = "savedStatePatientSSN";

	/**
	 * Handle for the performance traces this screen starts: OnCreate, Names From DB,
	 * RenderAttachments, ConversationList and SaveAndClose.
	 */
	private PerformanceMonitoring.Handle performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle(PatientScreen.class.getSimpleName());

    /**
     * Ids of the chosen picker entries, where 0 or less means nothing is chosen. The matching name
     * fields are looked up from the database by id and shown on the picker buttons. pcpId and
     * carePersonId may equal Referral.ID_OTHER, and then the free-text note fields hold what the
     * user typed and serve as the displayed name.
     */
    private long roundingProviderId;
    private String roundingProviderName;
    private long locationId;
    private String locationName;
    private long pcpId;
    private String pcpName;
    private String otherPcpNote;
    private long owningProviderId;
    private String owningProviderName;
    /**
     * Decrypted note from the patient's last visit, offered in the copy-to-biller dialog. It is
     * set to null when the user declines, so goToCreateVisitScreen passes an empty string instead.
     */
    private String visitMessageToBiller;
    private long carePersonId;
    private String carePersonName;
    private String otherCarePersonNote;

    /**
     * The active state as edited on this screen. It may differ from patient.isActive() until the
     * patient is saved, and it decides which buttons and sections hideShowActiveFields shows.
     */
    private boolean isPatientActive;
    /**
     * Set once a new patient's location prompt has been shown. A later call to
     * populateVariablesFromCachedPatientOrIntent, such as the one from the discard dialog, then
     * does not open the location picker again.
     */
    private boolean askedForLocation;
	
	/**
	 * Date values, used to display text in the discharge and admit buttons
	 */
    private int admitDateDay;
    /**
     * Months are 0 to 11, as DatePicker uses them, and getAdmitDate and getDischargeDate add 1 for
     * Joda. A year equal to the year of PMDUtils.getUnknownDate() means the date is unknown, and
     * the button then shows blank.
     */
    private int admitDateMonth;
    private int admitDateYear;
    private int dischargeDateDay;
    private int dischargeDateMonth;
    private int dischargeDateYear;

    private boolean isFromVisit;
    /**
     * The screen's own dirty flag. isDirty() also checks the demographics bar and the document
     * layout, so this field alone does not tell whether there are unsaved edits.
     */
    private boolean isDirty;

    /**
     * Action to run once a save succeeds. It is kept in a field so the validation dialog's "cannot
     * obtain cell phone" button can retry the same action after the user answers.
     */
    private Runnable runAfterSavedSuccessfully;
    /**
     * Action that the discard dialog runs after either saving or undoing. finish() sets it to
     * finishWithoutDirtyPrompt.
     */
    private Runnable runAfterDiscardDialog;
    /**
     * Set by isDataValid or savePatientInDatabaseAndSync when a save fails. handleValidationError
     * scrolls to and focuses the field and then clears it, and the validation dialog shows the
     * message and then clears it.
     */
    private View validationErrorField;
    private String validationError;

    /**
     * Census group memberships keyed by group id. censusGroups is the current edited set.
     * originalCensusGroups is the copy loaded from the database and is compared with it at save.
     * deactivatedFromCensusGroups collects groups the patient was removed from while editing. All
     * three stay null until loaded or first needed.
     */
    private HashMap<Long, CensusGroup> deactivatedFromCensusGroups;
    private HashMap<Long, CensusGroup> censusGroups;
    private HashMap<Long, CensusGroup> originalCensusGroups;

    // Variables for the visit screen "next" button
    private boolean allowCreateVisit;
    /**
     * Visit defaults copied from the last visit by goToCreateVisitScreenBasedOnLastVisit and
     * handed to VisitScreen by goToCreateVisitScreen. visitReferringId also joins the ids that
     * getCareTeamIds returns.
     */
    private long visitLocationId;
    private long visitReferringId;
    private String visitReferringNote;
    private LongListList visitDiagnosisIds;
    private String visitDiagnosisNote;
    private LongListList visitChargeIds;
    private String visitChargeNote;
    private HashMap<Long, List<Long>> visitModiferIds;

	/**
	 * Preference flags read once in onCreate. They decide whether MRN is required and bold, and
	 * whether the SSN, MRN and rounding rows are shown and checked.
	 */
	private boolean isMrnRequired;
	private boolean isSsnHidden; // false if the ssn IS displayed
	private boolean isMrnHidden; // false if the mrn IS displayed
	private boolean isRoundingHidden; // false if the rounding IS displayed
	
    boolean hasSupervising;
    /**
     * Which kinds of edits have happened since the last clean state. updatedMrnOrSsn selects the
     * identifier-updated change flag at save and updatedOtherField the other-updated flag.
     * setDirty(false, ...) clears both.
     */
    private boolean updatedMrnOrSsn;
    private boolean updatedOtherField;
    /**
     * Role of the app version for this user, compared with RoleUtils constants to hide or disable
     * controls for nurse/staff and PCP roles.
     */
    private long roleVersionOfApp;

    /**
     * Document questions for the patient, created on the first call to buildAndDisplayDocuments.
     * Its dirty state and validation are part of isDirty and isDataValid.
     */
    private TemplateAndDocumentLayout templateAndDocumentLayout;

    /**
     * Fragment holding the name, gender, DOB, clinical note and cell phone. The
     * unlock-demographics dialog replaces it with a new, editable instance.
     */
    private DemographicsBar demographicsBar;
	
    /**
     * Conversations about this patient. The adapter field is assigned once loading finishes and is
     * used by conversationDeleteArchiveTapped.
     */
    private ConversationListView conversationList;
    private ConversationAdapter conversationAdapter;

    /**
     * Background looper thread and the handler bound to it, given to VisitsAdapter to load visit
     * ICDs and CPTs. onDestroy quits the thread.
     */
    private Worker visitIcdsAndCptsWorker;
    private VisitICDAndCPTLoaderHandler visitIcdsAndCptsHandler;

    /**
     * Null while a new patient is being created. After a successful save it is replaced by the
     * encrypted patient just written, so later actions can use its id.
     */
    private Patient patient;
    /**
     * Permission flags read in onCreate. canMessageWithPatients is updated again when preferences
     * arrive from sync.
     */
    private boolean canStaffEditMobileCensus;
    private boolean canMessageWithPatients;
    private boolean isFreeMessagingProductLine;
    private boolean hideMoreVisitActions;

    /**
     * Kept in fields so the replacement bar built by the unlock dialog gets the same listeners as
     * the first one.
     */
    private View.OnClickListener clinicalNoteClickListener;
    private View.OnClickListener unlockDemographicsListener;
    /**
     * Set when Deactivate is tapped, so that a later successful save logs the patient-deactivated
     * analytics event.
     */
    private boolean logPatientDeactivation;

    /**
     * A queue of pending patient attachment updates.
     */
    private Queue<PatientAttachmentUtils.PatientAttachmentUpdate> attachmentActionsQueue;

    /**
     * An adapter for a horizontal list of attachment images.
     */
    private PatientAttachmentsAdapter patientAttachmentsAdapter;

    /**
     * A repository to handle data fetching for patient attachments.
     */
    private PatientAttachmentsRepository patientAttachmentsRepository;

    /**
     * Receiver for attachment worker updates, unregistered in onDestroy, and the WorkManager id of
     * the metadata fetch, cancelled in onDestroy if the screen goes away first.
     */
    private BroadcastReceiver attachmentWorkerUpdatedReceiver;
    private UUID patientAttachmentMetadataFetchWorkId;

    /**
     * Creates a new {@link IntentHelper} for creating a new
     * {@link PatientScreen} activity.
     * @param context Context to use to create the intent.
     * @return A new IntentHelper for creating a new
     *          PatientScreen activity.
     */
    public static PatientScreenIntentHelper newIntent(Context context, Patient patient) {
        // Same as newIntent(context) but with the patient set. onCreate finishes at once when the
        // patient is null and the intent is not marked as a create.
        return new PatientScreenIntentHelper(context)
                .withPatient(patient);
    }

    /**
     * Creates a new {@link IntentHelper} for creating a new
     * {@link PatientScreen} activity.
     * @param context Context to use to create the intent.
     * @return A new IntentHelper for creating a new
     *          PatientScreen activity.
     */
    public static PatientScreenIntentHelper newIntent(Context context) {
        return new PatientScreenIntentHelper(context);
    }

    /**
     * Create a new singleton {@link ResultIntentHelper} to retrieve returned data from this
     * activity's result intent.
     * @param resultIntent Intent to parse data from.
     * @return A new singleton ResultIntentHelper to retrieve returned data
     *      from this activity's result intent.
     */
    public static PatientScreenResultIntentHelper parseResult(Intent resultIntent) {
        return new PatientScreenResultIntentHelper(resultIntent);
    }

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Times all of onCreate; the trace is finished on its last line.
        TimeTrace onCreateTrace = performanceMonitoring.startTrace("OnCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient);

        // The messaging-only version hides the visit, MRN, care team, document and save controls.
        // Each view is null-checked because the layout need not contain every one.
        isFreeMessagingProductLine = RoleUtils.isMessagingOnlyVersionOfApp(getApplicationContext());
        if(isFreeMessagingProductLine) {
            List<View> viewsToHide = new ArrayList<>();
            viewsToHide.add(findViewById(R.id.bottom_control_bar));
            viewsToHide.add(findViewById(R.id.patient_screen_mrn_section));
            viewsToHide.add(findViewById(R.id.patient_screen_care_team_section));
            viewsToHide.add(findViewById(R.id.documents_table));
            viewsToHide.add(findViewById(R.id.patient_section_header_visit_hx));
            viewsToHide.add(findViewById(R.id.patient_visit_hx_placeholder));
            viewsToHide.add(findViewById(R.id.patient_visit_hx_list));
            viewsToHide.add(findViewById(R.id.patient_visit_hx_too_many_visits));
            viewsToHide.add(findViewById(R.id.patient_save));

            for(View v: viewsToHide) {
                if(v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }

        // The worker and its handler must exist before initializeVisitHxListAndCreateVisitButton
        // builds a VisitsAdapter with the handler.
        visitIcdsAndCptsWorker =  new Worker("pMD visit ICDs and CPTs worker");
        visitIcdsAndCptsHandler = new VisitICDAndCPTLoaderHandler(visitIcdsAndCptsWorker.getLooper(), this);

        // All launch options come from the intent extras through the helper. patient is null when
        // a new patient is being created.
        PatientScreenIntentHelper intentHelper = new PatientScreenIntentHelper(getIntent());
        patient = intentHelper.getPatient();
        allowCreateVisit = intentHelper.getAllowCreateVisit();
        boolean isCreate = intentHelper.getIsCreate();
        isFromVisit = intentHelper.getIsFromVisit();
        patientAttachmentsRepository = new PatientAttachmentsRepository();

        hideMoreVisitActions = intentHelper.getHideMoreVisitActions();
        Button moreButtons = findViewById(R.id.patient_inactive_more_commands);

        if (hideMoreVisitActions) {
            if(moreButtons != null) {
                moreButtons.setVisibility(View.GONE);
            }
        }

        // With neither a patient nor a create request there is nothing to show. finish() goes
        // through the dirty check, but nothing is dirty yet and the demographics bar and documents
        // do not exist, so the screen closes without a prompt.
        if (patient == null && ! isCreate) {
            PMDUtils.logComment("Could not go to PatientScreen because null patient was passed to it.");
            finish();
            return;
        }
        
        // A patient that does not exist yet has no conversations or calls, so the chat group is
        // hidden.
        if (isCreate) {
        	View chatsGroup = findViewById(R.id.patient_chatsGroup);
        	if (chatsGroup != null) {
        		chatsGroup.setVisibility(View.GONE);
        	}
        }
        
        // Sets carePersonId early so the background name lookup below can resolve the care
        // coordinator name. populateVariablesFromCachedPatientOrIntent sets it again for an
        // existing patient.
        if (patient != null) {
        	CarePerson carePerson = DatabaseHelper.get().getCareTeam().getCareTeamForPatient(patient.getId(), getApplicationContext());
        	if (carePerson != null) {
        		carePersonId = carePerson.getProfileID();
        	}
        }
        
        // Preferences are read before populateVariablesFromCachedPatientOrIntent and before the
        // background task that uses these flags to show or hide rows.
        isMrnRequired = DatabaseHelper.get().getPreferences().getPreferences(getApplicationContext()).isMrnMandatory();
        isSsnHidden = DatabaseHelper.get().getPreferences().getPreferences(getApplicationContext()).isSsnHidden();
        isMrnHidden = DatabaseHelper.get().getPreferences().getPreferences(getApplicationContext()).isMrnHidden();
        isRoundingHidden = DatabaseHelper.get().getPreferences().getPreferences(getApplicationContext()).isHideRounding();
        roleVersionOfApp = RoleUtils.getRoleVersionOfApp(getApplicationContext());
        canStaffEditMobileCensus = PMDUtils.canStaffEditMobileCensus(getApplicationContext());
        canMessageWithPatients = PMDUtils.canMessageWithPatients(getApplicationContext());

        // Must run after roleVersionOfApp is read: for a new patient a nurse/staff user gets no
        // default rounding provider, and anyone else gets their own user id. For a new patient
        // with no location it may also open the location picker.
        populateVariablesFromCachedPatientOrIntent();
		showHideFieldsForNursePcpVersion();
		
		updateChatViews();

        // Opens the clinical note editor with the bar's current note and the role and census-edit
        // flags. The patient id is attached only once the patient has been saved.
        clinicalNoteClickListener = v -> {
            final Context context = v.getContext();
            ClinicalNoteScreenIntentHelper clinicalNoteScreenIntentHelper = ClinicalNoteScreen.newIntent(context)
                    .withInitialNote(demographicsBar.getClinicalNote())
                    .withIsNurseVersion(roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF)
                    .withCanStaffEditCensus(canStaffEditMobileCensus);
            if (patient != null) {
                clinicalNoteScreenIntentHelper.withPatientId(patient.getId());
            }
            clinicalNoteScreenIntentHelper.startActivity(context);
        };

        // Asks first and swaps in an editable demographics bar only if the user confirms, as set
        // up in onCreateDialog.
        unlockDemographicsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(PROMPT_TO_UNLOCK_DEMOGRAPHICS);
            }
        };

        // This activity receives conversation taps and delete/archive requests through the
        // ConversationListEventListener methods at the end of the class.
        conversationList = findViewById(R.id.patient_conversation_list);
        conversationList.setEventListener(this);
        conversationList.setLongClickable(true);

        // The bar's click listeners are left unset in the messaging-only version, so the clinical
        // note and unlock actions are not offered there.
        demographicsBar = new DemographicsBar();

        if(!isFreeMessagingProductLine) {
            demographicsBar.setClinicalNoteClickListener(clinicalNoteClickListener);
            demographicsBar.setUnlockDemographicsListener(unlockDemographicsListener);
        }

        // Cell phone entry is shown and required only when creating a patient, the preference asks
        // for it, and no phone is stored. For example, a create with the preference on gives true,
        // while an existing patient with a stored phone gives false.
        boolean displayAndRequireCellPhone = patient == null || StringUtils.isBlank(patient.getCellPhone());
        Boolean promptForCellPhoneEnabled = UserPreferencesManager.getAccessor(getApplicationContext())
                .getRequirePatientCellOnVisitScreen();

        displayAndRequireCellPhone = isCreate && promptForCellPhoneEnabled && displayAndRequireCellPhone;

        // Arguments must be set before the fragment is committed below. The unlock dialog builds
        // its bar with different positional flags.
        Bundle bundle = DemographicsBar.createArguments(patient, getPatientFullNameFromCacheOrIntent(), false, null, false, true,
                displayAndRequireCellPhone, !demographicsBar.isCannotObtainCellPhone());
        demographicsBar.setArguments(bundle);

        // A new patient's bar goes in the scrollable container and an existing patient's in the
        // fixed top container. The other container is hidden.
        int idOfContainer = patient == null ? R.id.demographics_bar_scrollable_container : R.id.demographics_bar_container;
        int idOfOtherContainer = patient == null ? R.id.demographics_bar_container : R.id.demographics_bar_scrollable_container;

		/* Create the fragment if it does not yet exist. */
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment the container already holds, such as one restored
        // after the activity was recreated, so only this new bar is attached.
        fragmentTransaction.replace(idOfContainer, demographicsBar, "demographics_bar");
        fragmentTransaction.commit();

        View mainContainer = findViewById(idOfContainer);
        if (mainContainer != null) {
        	mainContainer.setVisibility(View.VISIBLE);
        }
        View otherContainer = findViewById(idOfOtherContainer);
        if (otherContainer != null) {
        	otherContainer.setVisibility(View.GONE);
        }

        // Change the text of the "create visit" button to "return to visit"
        // if the activity does not allow going to create visit (e.g. from visit screen)
        if (allowCreateVisit == false) {
        	// Without visit creation the main button returns to the caller instead. finish() is
        	// reached through createVisitActiveOrInactive because allowCreateVisit is false.
        	MaterialButton createVisitButton = findViewById(R.id.patient_create_visit);
            Button moreCommandsButton = findViewById(R.id.patient_inactive_more_commands);
        	if (createVisitButton != null && moreCommandsButton != null) {
        		if (isFromVisit) {
        			createVisitButton.setText(R.string.patient_label_return_to_visit);
                    moreCommandsButton.setVisibility(View.GONE);
        		}
        		else
        		{
        			createVisitButton.setText(R.string.patient_label_return_to_conversation);
        		}
        		// The icon belongs to the create-visit wording, so it is removed along with that
        		// text.
        		createVisitButton.setIcon(null); // make sure the button only has text
        	}
        }

        // Hide keyboard when background is tapped
        final View scrollLayout = findViewById(R.id.patient_scroll_view);
        // Returns false so the scroll view still handles the touch and scrolls; the listener only
        // closes the keyboard on the first touch.
        if (scrollLayout != null) {
    		scrollLayout.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                    }
	                return false;
	            }
    		});
        }
        
        /* Give the top demographics bar the initial focus so no text field receives it */
        final View mainDemographicsBar = findViewById(R.id.demographics_bar_container);
        // Putting focus on the bar container keeps any edit text from taking focus and opening the
        // keyboard when the screen opens.
        mainDemographicsBar.setFocusable(true);
        mainDemographicsBar.setFocusableInTouchMode(true);
        mainDemographicsBar.requestFocus();

        // Loads picker names and census groups off the main thread, then fills the buttons and
        // attaches the field listeners in onPostExecute.
        final TimeTrace databaseNames = performanceMonitoring.startTrace("Names From DB");
        new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voidParams) {
                // Ids of 0 or less skip the lookup and leave the name null, so the button shows no
                // text.
                if (roundingProviderId > 0) {
                    roundingProviderName = DatabaseHelper.get().getProfiles().getProfileName(roundingProviderId, getApplicationContext());
                }
                if (locationId > 0) {
                	// Get the location name if possible
                	locationName = DatabaseHelper.get().getLocations().getLocationName(locationId, getApplicationContext());
                }
                if (pcpId > 0) {
                	pcpName = DatabaseHelper.get().getReferrals().getReferralName(pcpId, getApplicationContext());
                }
                if (owningProviderId > 0) {
                	owningProviderName = DatabaseHelper.get().getProfiles().getProfileName(owningProviderId, getApplicationContext());
                }
                if (carePersonId > 0) {
                	carePersonName = DatabaseHelper.get().getReferrals().getReferralName(carePersonId, getApplicationContext());
                }

                // Loaded only once per screen. The clone gives originalCensusGroups its own map,
                // so later puts and removes on censusGroups leave the snapshot used by the
                // save-time comparison unchanged.
                if (censusGroups == null && patient != null) {
                    censusGroups = DatabaseHelper.get().getCensusGroups().getCensusGroupsForPatient(getApplicationContext(), patient.getId());
                    originalCensusGroups = (HashMap<Long, CensusGroup>)censusGroups.clone();
                }

				return null;
			}
			
			@Override
        	protected void onPostExecute(Void arg) {
                // True when the stored patient is active but the screen state says inactive. It is
                // passed as hideShowActiveFields' isJustDeactivated, with no animation, so the
                // discharge date area shows.
                boolean isActivation = (patient != null && patient.isActive() && !isPatientActive);
				hideShowActiveFields(isActivation, false);

                /*********************************************************************
    	 			 		          ROUNDING
    	 			*********************************************************************/

                Button roundingButton = PatientScreen.this.findViewById(R.id.patient_button_rounding);
                // The rounding row follows the preference even when the button exists.
                if(roundingButton != null) {
                    roundingButton.setText(roundingProviderName);
    				findViewById(R.id.patient_screen_rounding_row).setVisibility(isRoundingHidden ? View.GONE : View.VISIBLE);
                }

        	    /*********************************************************************
         			 			 	LOCATION
        			*********************************************************************/

                Button locationButton = PatientScreen.this.findViewById(R.id.patient_button_location);
                if(locationButton != null) {
                    locationButton.setText(locationName);
                }

        	     // Add a special input type (cap ALL characters) to the room field
                final EditText roomEditText = PatientScreen.this.findViewById(R.id.patient_screen_room_edit_text_value);
                // Forces upper-case letters and no suggestions in the room field through a custom
                // key listener that reports that input type.
                if(roomEditText != null) {
                	roomEditText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.CHARACTERS, false) {
                		public int getInputType() {
                			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                			       InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                		}
                	});
                    
                    // Replace enter key with _done_ key for this field
                    PMDUtils.addEnterKeyHandling(roomEditText, EditorInfo.IME_ACTION_DONE, () -> {
                    });
                    
                    // Add a listener to catch when the user changes the room, then mark as dirty
                    roomEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The watcher is attached after
                            // populateVariablesFromCachedPatientOrIntent has already set the room
                            // text in onCreate, so the first load does not mark the screen dirty.
                            setDirty(true, false);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            //unused method
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            //unused method
                        }
                    });

                }

                // Populate the conversation view
                populateConversationList();

        	     /*********************************************************************
     			 			          ADMIT DATE
    				*********************************************************************/
                Button admitDateButton = PatientScreen.this.findViewById(R.id.patient_button_admit_date);

                // Update the date if already stored in the database
                updateDateDisplay(admitDateButton, admitDateYear, admitDateMonth, admitDateDay);

        	     /*********************************************************************
     			 				      DISCHARGE DATE
    					 *********************************************************************/
                Button dischargeDateButton = PatientScreen.this.findViewById(R.id.patient_button_discharge_date);

                // Update the date if already stored in the database
                updateDateDisplay(dischargeDateButton, dischargeDateYear, dischargeDateMonth, dischargeDateDay);

                /*********************************************************************
                                               MRN
                *********************************************************************/

                EditText mrnEditText = PatientScreen.this.findViewById(R.id.patient_screen_mrn_edit_text_value);
                TextView mrnTextView = PatientScreen.this.findViewById(R.id.patient_screen_mrn_label);
                View mrnRow = PatientScreen.this.findViewById(R.id.patient_screen_mrn_row);

                if(mrnEditText != null && mrnTextView != null) {
                    // The MRN row follows the hide preference, and isDataValid checks the MRN only
                    // while the row is shown.
                    mrnRow.setVisibility(isMrnHidden ? View.GONE : View.VISIBLE);
                    PMDUtils.addEnterKeyHandling(mrnEditText, EditorInfo.IME_ACTION_DONE, () -> {
                    });
                    
                    mrnEditText.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            // The second argument true records an identifier edit, so the save
                            // adds the identifier-updated change flag.
                            setDirty(true, true);
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // unused method
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // unused method
                        }
                    });
                    
        			// Marks the label as required in text and bold when the MRN preference demands
        			// a value.
        			mrnTextView.setText(isMrnRequired ? R.string.patient_screen_mrn_label_text_required : R.string.patient_screen_mrn_label_text);
        			mrnTextView.setTypeface(null, isMrnRequired ? Typeface.BOLD : Typeface.NORMAL);
                }

                /*********************************************************************
      					                   SSN
      				*********************************************************************/

    			EditText ssnEditText = PatientScreen.this.findViewById(R.id.patient_screen_ssn_edit_text_value);
    			View ssnRow = PatientScreen.this.findViewById(R.id.patient_screen_ssn_row);

                if(ssnEditText != null && ssnRow != null) {
    				// The SSN row follows the hide preference. An SSN typed here is still
    				// validated by getSsnValue at save.
    				ssnRow.setVisibility(isSsnHidden ? View.GONE : View.VISIBLE);
    				ssnEditText.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            // Counts as an identifier change, like the MRN.
                            setDirty(true, true);
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // unused method
                        }
                        
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // unused method
                        }
    				});
    			}

                /*********************************************************************
	     			 				        PCP
				*********************************************************************/
                Button pcpButton = PatientScreen.this.findViewById(R.id.patient_button_pcp);
                if(pcpButton != null) {
                    // For the "other" choice the stored free text is shown instead of a looked-up
                    // name.
                    if(pcpId == Referral.ID_OTHER) { // "other" was chosen
                        pcpButton.setText(otherPcpNote);
                    } else {
                        pcpButton.setText(pcpName);
                    }
                }

                /*********************************************************************
           		 				      Owning Provider
           		*********************************************************************/
                Button owningButton = PatientScreen.this.findViewById(R.id.patient_button_owning);
                if(owningButton != null) {
                    owningButton.setText(owningProviderName);
                }

                /*********************************************************************
      					             CARE COORDINATOR
      				*********************************************************************/
                Button careCoordinatorButton = PatientScreen.this.findViewById(R.id.patient_screen_care_coordinator_button);
                if(careCoordinatorButton != null) {
                	// Same "other" rule as the PCP: the free-text note is shown.
                	if(carePersonId == Referral.ID_OTHER) { // "other" was chosen
                		careCoordinatorButton.setText(otherCarePersonNote);
        			} else {
        				careCoordinatorButton.setText(carePersonName);
        			}
                }

                // Both depend on data loaded above: the census group names and the visit history
                // loaded by its own task.
                updateCensusManagementList();
                initializeVisitHxListAndCreateVisitButton();

                // A new patient is saved first, since the message needs patient.getId(). With
                // useSpinner true, the saving state is cleared before the participant list opens.
                findViewById(R.id.patient_maapButton).setOnClickListener( clickedView -> {
                    saveIfNeededThenRun(new Runnable() {

                        @Override
                        public void run() {
                        PatientScreen activity = PatientScreen.this;
                        // The compose intent is built now and handed to the participant list as
                        // its follow-up. The list's result comes back as RESULT_SEND_MESSAGE.
                        ComposeSingleMessageScreenIntentHelper composeSingleMessageScreenIntentHelper = ComposeSingleMessageScreen.newIntent(activity)
                            .withAboutPatientId(patient.getId())
                            .withCareTeam(getCareTeamIds());

                        MessagingParticipantSearchableListScreen.newIntent(activity, false)
                                .withBaseTitle(R.string.list_title_participant_list)
                                .withCareTeam(getCareTeamIds())
                                .withIsMAAP()
                                .withNewMessageFollowUp(composeSingleMessageScreenIntentHelper)
                                .forActivityResult()
                                .start(activity, RESULT_SEND_MESSAGE);
                        }
                    }, true);

                });
                // The names trace ends only once every section has been filled.
                databaseNames.finish();
        	}
		}.execute();

		// Passes the saved state so document answers survive a recreation; later rebuilds pass
		// null.
		buildAndDisplayDocuments(savedInstanceState);
		
        // Registered on the application context, so they must be removed through
        // unregisterLocalDataChangedReceiver, which runs after a save and in onDestroy.
        PMDUtils.registerReceiver(getApplicationContext(), localDataChangedReceiver, LocalDataChangeIntentHelper.intentFilter());
        PMDUtils.registerReceiver(getApplicationContext(), messagesChangedReceiver, MessagesTableHelper.getMessagesReloadedIntentFilter());

        // A photo or file added here becomes a pending update that is queued and processed at
        // once, and the attachments label is shown. The queue is assigned a few lines below,
        // before onCreate returns.
        attachmentHandler.setAttachmentAddedListener((photoTaken)-> {
            PatientAttachmentUtils.PatientAttachmentUpdate pendingUpdate = PatientAttachmentUtils.handleNewAttachment(this, photoTaken, patient, patientAttachmentsRepository);
            attachmentActionsQueue.offer(pendingUpdate);
            PatientAttachmentUtils.processNextPatientAttachmentUpdate(this, patientAttachmentsRepository, attachmentActionsQueue, patientAttachmentsAdapter, patient, null);
            TextView attachmentsListView = findViewById(R.id.patient_attachments_list_view);
            attachmentsListView.setVisibility(View.VISIBLE);
        });
        // Starts the first attachment load. For a new patient it renders an empty list right away.
        fetchAttachmentIdsAndLoad();

        // Holds at most 10 pending updates. offer on a full queue returns false and the update is
        // not queued.
        attachmentActionsQueue = new ArrayBlockingQueue<>(10);
        // An update is handled when it belongs to the patient shown here, or when no patient is
        // saved yet and the attachment carries patient id -1. For example, patient 42 with update
        // patientId 42 is processed, while update patientId 7 returns early.
        attachmentWorkerUpdatedReceiver = PatientAttachmentUtils.createAndRegisterWorkerUpdatedReceiver(this, patientAttachmentsRepository, ((pendingUpdate)-> {
            // Updates for attachments not yet tied to a saved patient carry a temporary patient id of -1
            if (!(patient == null && pendingUpdate.patientAttachment != null && pendingUpdate.patientAttachment.patientId.longValue() == -1L)) {
                if (patient == null || pendingUpdate == null || patient.getId() != pendingUpdate.patientId) {
                    return;
                }
            }
            attachmentActionsQueue.offer(pendingUpdate);
            PatientAttachmentUtils.processNextPatientAttachmentUpdate(this, patientAttachmentsRepository, attachmentActionsQueue, patientAttachmentsAdapter, patient, (pendingUpdateToProcess)-> {
                // Only metadata-fetch updates change the loader and the "some missing" text. The
                // loader shows while the fetch runs, and a failed fetch shows the text.
                if (pendingUpdateToProcess.isMetadataFetch) {
                    View loader = findViewById(R.id.progress_loader);
                    TextView someAttachmentsMissingView = findViewById(R.id.patient_attachments_some_missing_text);

                    if (pendingUpdateToProcess.isMetadataFetchInProgress) {
                        loader.setVisibility(View.VISIBLE);
                    } else {
                        loader.setVisibility(View.GONE);
                        if (pendingUpdateToProcess.isMetadataFetchSuccessful) {
                            someAttachmentsMissingView.setVisibility(View.GONE);
                        } else {
                            someAttachmentsMissingView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // After each update the label is shown only when the adapter holds at least one
            // attachment.
            TextView attachmentsListView = findViewById(R.id.patient_attachments_list_view);
            if (patientAttachmentsAdapter != null) {
                if (patientAttachmentsAdapter.getItemCount() == 0) {
                    attachmentsListView.setVisibility(View.GONE);
                } else {
                    attachmentsListView.setVisibility(View.VISIBLE);
                }
            }
        }));
        onCreateTrace.finish();
    }

    /**
     * For a saved patient, shows the loader when online or the "some attachments missing" text
     * when offline. Local attachments are still loaded in the background either way, and the
     * result is rendered on the main thread.
     */
    private void fetchAttachmentIdsAndLoad() {
        boolean someAttachmentsMissing = false;
        View loader = findViewById(R.id.progress_loader);
        TextView someAttachmentsMissingView = findViewById(R.id.patient_attachments_some_missing_text);

        if (patient != null) {
            if (!PMDUtils.isNetworkConnected(this)) {
                someAttachmentsMissing = true;
                loader.setVisibility(View.GONE);
                someAttachmentsMissingView.setVisibility(View.VISIBLE);
            } else {
                loader.setVisibility(View.VISIBLE);
                someAttachmentsMissingView.setVisibility(View.GONE);
            }
        } else {
            // A new patient's attachments live only in the repository's untethered list, so an
            // empty list is rendered and no fetch is queued.
            renderAttachments(new ArrayList<>(), false);
            loader.setVisibility(View.GONE);
            someAttachmentsMissingView.setVisibility(View.GONE);
        }
        // if there's no patient, then their attachments are "untethered" and will be
        // dealt with later. no failing required.
        if (patient != null) {
            final boolean isOffline = someAttachmentsMissing;
            ExecutorService ex = Executors.newSingleThreadExecutor();
            Handler uiHandler = new Handler(Looper.getMainLooper());

            // The repository read runs on the executor. Rendering and queuing the metadata fetch
            // are posted back to the main thread, and the work id is kept so onDestroy can cancel
            // the fetch.
            ex.execute(()-> {
                List<PatientAttachment> patientAttachments = patientAttachmentsRepository.getPatientAttachments(this, patient);
                uiHandler.post(()-> {
                    renderAttachments(patientAttachments, isOffline);
                    patientAttachmentMetadataFetchWorkId = PatientAttachmentUtils.queueMetadataFetch(this, patient);
                });
            });
        }
    }

    /**
     * Rebuilds the horizontal attachment list with a new adapter on every call, and records in the
     * trace whether the list was empty and how many items it had.
     */
    private void renderAttachments(List<PatientAttachment> patientAttachments, boolean someAttachmentsMissing) {
        TimeTrace renderAttachmentsTrace = performanceMonitoring.startTrace("RenderAttachments");
        TextView attachmentsListView = findViewById(R.id.patient_attachments_list_view);

        if (patientAttachments.isEmpty()) {
            attachmentsListView.setVisibility(View.GONE);
            renderAttachmentsTrace.putAttribute("Empty Data", "true");
        } else {
            attachmentsListView.setVisibility(View.VISIBLE);
            renderAttachmentsTrace.putAttribute("Empty Data", "false");
            renderAttachmentsTrace.putMetric("AttachmentDataCount", patientAttachments.size());
        }

        // A new patient's attachments are passed to the list screen, and its result comes back as
        // REQUEST_CODE_ATTACHMENTS_LISTVIEW. A saved patient's list screen reads them itself, so
        // no result is needed.
        attachmentsListView.setOnClickListener((thisAttachmentsTextView)-> {
            if (patient == null) {
                PatientAttachmentsListViewScreen.newIntent(getScreen(), patient, patientAttachmentsRepository.untetheredAttachments)
                        .startActivityForResult(getScreen(), REQUEST_CODE_ATTACHMENTS_LISTVIEW);
            } else {
                PatientAttachmentsListViewScreen.newIntent(getScreen(), patient)
                        .startActivity(getScreen());
            }
        });

        // The executor and main-thread handler are handed to the adapter for its own background
        // work.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());

        RecyclerView patientAttachmentsRecyclerView = findViewById(R.id.patient_attachments_listview_recycler_view);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(PatientScreen.this);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        patientAttachmentsRecyclerView.setLayoutManager(horizontalLayoutManager);
        patientAttachmentsAdapter = new PatientAttachmentsAdapter(PatientScreen.this, patientAttachments, R.layout.horizontal_list_item_attachment, R.layout.attachment_tag_mini_fixed_height_and_width, false,true, ex, uiHandler);
        patientAttachmentsRecyclerView.setAdapter(patientAttachmentsAdapter);
        // A tap passes the adapter's current list and position, so the viewer opens on the tapped
        // attachment.
        patientAttachmentsAdapter.setOnItemClickListener((position, view)-> {
            PatientAttachmentUtils.handleAttachmentClick(PatientScreen.this, patientAttachmentsAdapter.getAttachmentsList().get(position), patient, patientAttachmentsRepository, position, patientAttachmentsAdapter.getAttachmentsList(), false);
        });
        patientAttachmentsAdapter.setDeleteIconClickListener((position, view)-> {
            // After a delete the adapter is reloaded from the repository and redrawn (an untethered
            // attachment is gone from it at once).
            PatientAttachmentUtils.deleteMenuHandler(PatientScreen.this, patientAttachmentsAdapter.getAttachmentsList().get(position), patient, patientAttachmentsRepository, ()-> {
            patientAttachmentsAdapter.setAttachmentsList(patientAttachmentsRepository.getPatientAttachments(PatientScreen.this, patient));
            patientAttachmentsAdapter.notifyDataSetChanged();
            });
        });
        renderAttachmentsTrace.finish();
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		
		// Logs the literal text null when no patient has been saved yet.
		String patientId = "null";
		if (patient != null) {
			patientId = Long.toString(patient.getId());
		}
		
		Singletons.getLogger().debug("PatientScreen", "Resuming. PatientID=" + patientId);
	}
    
    /**
     * Collects the ids of possible care team members, zeros included; the rounding provider is
     * left out when rounding is hidden. For example, with rounding hidden, pcpId 12 and the rest
     * 0, the result is [0, 12, 0, 0]. visitReferringId stays 0 unless a visit was prepared from
     * the last visit.
     */
    private ArrayList<Long> getCareTeamIds() {
    	
    	Long[] possibleCareTeamMembers;
    	
    	if (isRoundingHidden) {
    		possibleCareTeamMembers = new Long[] { visitReferringId, pcpId, owningProviderId, carePersonId };
    	}
    	else {
    		possibleCareTeamMembers = new Long[] { roundingProviderId, visitReferringId, pcpId, owningProviderId, carePersonId };
    	}
    	
    	List<Long> possibleCareTeamMembersList = Arrays.asList(possibleCareTeamMembers);
    	ArrayList<Long> listOfCareTeamMembers = new ArrayList<Long>(possibleCareTeamMembersList);

    	return listOfCareTeamMembers;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the ICD/CPT worker thread, removes the receivers, and cancels the metadata fetch
        // if one was queued.
        visitIcdsAndCptsWorker.quit();
        unregisterLocalDataChangedReceiver();
        unregisterReceiver(attachmentWorkerUpdatedReceiver);
        if (patientAttachmentMetadataFetchWorkId != null) {
            WorkManager.getInstance(PatientScreen.this).cancelWorkById(patientAttachmentMetadataFetchWorkId);
            PMDUtils.logComment("cancelled patient attachment metadata fetch for work id: " + patientAttachmentMetadataFetchWorkId);
        }
    }
    
	/**
	 * The fields are set to null after unregistering, so calling this again after a save and then
	 * in onDestroy skips receivers already removed. Unregistering twice would throw
	 * IllegalArgumentException.
	 */
	private void unregisterLocalDataChangedReceiver() {
		if (localDataChangedReceiver != null) {
			getApplicationContext().unregisterReceiver(localDataChangedReceiver);
			localDataChangedReceiver = null;
		}
        if (messagesChangedReceiver != null) {
            getApplicationContext().unregisterReceiver(messagesChangedReceiver);
            messagesChangedReceiver = null;
        }
	}
	
    @Override
    public final void onSaveInstanceState(Bundle outState) {

        // Saves ids and raw field text; names are looked up again in onRestoreInstanceState.
        outState.putBoolean(PATIENT_STATE_IS_PATIENT_ACTIVE, isPatientActive);

        // Save pickers data
        outState.putLong(PATIENT_STATE_ROUNDING, roundingProviderId);
        outState.putLong(PATIENT_STATE_LOCATION, locationId);
        EditText roomEditText = PatientScreen.this.findViewById(R.id.patient_screen_room_edit_text_value);
        if (roomEditText != null) {
        	outState.putString(PATIENT_STATE_ROOM, PMDUtils.notNull(roomEditText.getText().toString()));
        }
        outState.putInt(PATIENT_STATE_ADMIT_DATE_DAY, admitDateDay);
        outState.putInt(PATIENT_STATE_ADMIT_DATE_MONTH, admitDateMonth);
        outState.putInt(PATIENT_STATE_ADMIT_DATE_YEAR, admitDateYear);
        outState.putInt(PATIENT_STATE_DISCHARGE_DATE_DAY, dischargeDateDay);
        outState.putInt(PATIENT_STATE_DISCHARGE_DATE_MONTH, dischargeDateMonth);
        outState.putInt(PATIENT_STATE_DISCHARGE_DATE_YEAR, dischargeDateYear);
        EditText mrnEditText = PatientScreen.this.findViewById(R.id.patient_screen_mrn_edit_text_value);
		if (mrnEditText != null) {
			outState.putString(PATIENT_STATE_MRN, PMDUtils.notNull(mrnEditText.getText().toString()));
		}
        // The SSN is saved as the number parsed by getSsnValue, so a malformed entry is saved as
        // -1.
        outState.putInt(PATIENT_STATE_SSN, getSsnValue());
        outState.putLong(PATIENT_STATE_PCP, pcpId);
        outState.putString(PATIENT_STATE_PCP_OTHER_NOTE, otherPcpNote);
        outState.putLong(PATIENT_STATE_CARE_COORDINATOR, carePersonId);
        outState.putString(PATIENT_STATE_CARE_COORDINATOR_OTHER_NOTE, otherCarePersonNote);
        outState.putLong(PATIENT_STATE_OWNING, owningProviderId);

        outState.putBoolean(PATIENT_STATE_IS_MRN_OR_SSN_DIRTY, updatedMrnOrSsn);
        outState.putBoolean(PATIENT_STATE_IS_OTHER_FIELD_DIRTY, updatedOtherField);
        // The bar's dirty flag is saved separately, because restoring it needs the bar's setDirty.
        outState.putBoolean(PATIENT_STATE_IS_DEMOGRAPHICS_BAR_DIRTY, demographicsBar.isDirty());
        if (templateAndDocumentLayout != null) {
        	// The document layout writes its own entries into the same bundle.
        	templateAndDocumentLayout.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
 
        // Restore pickers data
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these values replace what
        // populateVariablesFromCachedPatientOrIntent loaded. The names are looked up on the main
        // thread.
        isPatientActive = savedInstanceState.getBoolean(PATIENT_STATE_IS_PATIENT_ACTIVE);

        roundingProviderId = savedInstanceState.getLong(PATIENT_STATE_ROUNDING);
        roundingProviderName = DatabaseHelper.get().getProfiles().getProfileName(roundingProviderId, getApplicationContext());
        
        locationId = savedInstanceState.getLong(PATIENT_STATE_LOCATION);
        locationName = DatabaseHelper.get().getLocations().getLocationName(locationId, getApplicationContext());

        EditText roomEditText = PatientScreen.this.findViewById(R.id.patient_screen_room_edit_text_value);
        if(roomEditText != null) {
            roomEditText.setText(PMDUtils.notNull(savedInstanceState.getString(PATIENT_STATE_ROOM)));
        }
        admitDateDay = savedInstanceState.getInt(PATIENT_STATE_ADMIT_DATE_DAY);
        admitDateMonth = savedInstanceState.getInt(PATIENT_STATE_ADMIT_DATE_MONTH);
        admitDateYear = savedInstanceState.getInt(PATIENT_STATE_ADMIT_DATE_YEAR);
        dischargeDateDay = savedInstanceState.getInt(PATIENT_STATE_DISCHARGE_DATE_DAY);
        dischargeDateMonth = savedInstanceState.getInt(PATIENT_STATE_DISCHARGE_DATE_MONTH);
        dischargeDateYear = savedInstanceState.getInt(PATIENT_STATE_DISCHARGE_DATE_YEAR);


        // notNull turns a missing string into a usable value before it is put in the field.
        String mrn = PMDUtils.notNull(savedInstanceState.getString(PATIENT_STATE_MRN));
        
        EditText mrnEditText = PatientScreen.this.findViewById(R.id.patient_screen_mrn_edit_text_value);
		if (mrnEditText != null) {
			mrnEditText.setText(mrn);
		}
		
        // The SSN is restored from its number form and shown again through formatSSN.
        int ssn = savedInstanceState.getInt(PATIENT_STATE_SSN);
        EditText ssnEditText = PatientScreen.this.findViewById(R.id.patient_screen_ssn_edit_text_value);
		if (ssnEditText != null) {
			ssnEditText.setText(PMDUtils.notNull(PMDUtils.formatSSN(ssn)));
		}

        pcpId = savedInstanceState.getLong(PATIENT_STATE_PCP);
        otherPcpNote = PMDUtils.notNull(savedInstanceState.getString(PATIENT_STATE_PCP_OTHER_NOTE));
        // An "other" PCP takes the saved note as its name, a real id is looked up, and an id of 0
        // or less gives an empty name.
        if (pcpId > 0) {
        	pcpName = (pcpId == Referral.ID_OTHER ? otherPcpNote : DatabaseHelper.get().getReferrals().getReferralName(pcpId, getApplicationContext()));
        }
        else {
        	pcpName = "";
        }

        carePersonId = savedInstanceState.getLong(PATIENT_STATE_CARE_COORDINATOR);
        otherCarePersonNote = PMDUtils.notNull(savedInstanceState.getString(PATIENT_STATE_CARE_COORDINATOR_OTHER_NOTE));
        if(carePersonId > 0) {
        	carePersonName = (carePersonId == Referral.ID_OTHER ? otherCarePersonNote : DatabaseHelper.get().getReferrals().getReferralName(carePersonId, getApplicationContext()));
        }
        else {
        	carePersonName = "";
        }

        owningProviderId = savedInstanceState.getLong(PATIENT_STATE_OWNING);
        owningProviderName = DatabaseHelper.get().getProfiles().getProfileName(owningProviderId, getApplicationContext());

        // The dirty flags are replayed through setDirty. Because setDirty(true, ...) never clears
        // the other flag, both identifier and other-field flags can end up set.
        if (savedInstanceState.getBoolean(PATIENT_STATE_IS_MRN_OR_SSN_DIRTY)) {
        	setDirty(true, true);
        }
        
        if (savedInstanceState.getBoolean(PATIENT_STATE_IS_OTHER_FIELD_DIRTY)) {
        	setDirty(true, false);
        }
        
        if(savedInstanceState.getBoolean(PATIENT_STATE_IS_DEMOGRAPHICS_BAR_DIRTY)) {
            demographicsBar.setDirty(true);
        }
    }

    /**
     * Builds the "Active on:" text from the patient's census group ids. Each id is looked up among
     * the census groups, unknown ids show a placeholder and are logged, and names are sorted. For
     * example, groups named B and A give "Active on:" followed by A and then B on indented lines.
     * When censusGroups is null the view is left as it is.
     */
    private void updateCensusManagementList() {
    	List<String> censusGroupNamesToDisplay = new ArrayList<>();
    	if (censusGroups != null) {
    		for (long censusGroupId : censusGroups.keySet()) {
        		// The census group map is fetched again for every id in the loop.
        		Group censusGroup = DatabaseHelper.get().getGroups().getCensusGroups(getApplicationContext()).get(censusGroupId);
        		if (censusGroup == null) {
        			censusGroupNamesToDisplay.add("(Unknown census group)");
        			PMDUtils.logError(new NullPointerException(), "Get census group returned null for ID " + Long.toString(censusGroupId));
        		}
        		else {
        			censusGroupNamesToDisplay.add(censusGroup.getName());
        		}
        	}
        	Collections.sort(censusGroupNamesToDisplay);
	        
        	TextView censusManagementList = PatientScreen.this.findViewById(R.id.patient_section_move_to_census_activation_text);
	    	if (censusManagementList != null) {
                if (censusGroupNamesToDisplay.isEmpty()) {
                    censusManagementList.setVisibility(View.GONE);
                } else {
                    censusManagementList.setVisibility(View.VISIBLE);
                    censusManagementList.setText(censusGroupNamesToDisplay.isEmpty() ? "" : "Active on: \n   " + StringUtils.join(censusGroupNamesToDisplay, "\n   "));
                }
	        }
    	}
    }
    
	/**
	 * Nurse/staff and PCP roles get no visit history. Other roles load visits on a background
	 * task, newest first, with extras and attachments, and bind them to the list. Sync and
	 * local-change broadcasts call this again to reload.
	 */
	private void initializeVisitHxListAndCreateVisitButton() {
		if (roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF
				|| roleVersionOfApp == RoleUtils.ROLE_PCP) {
			// Hide the label and button
			View sectionHeaderVisitHistory = findViewById(R.id.patient_section_header_visit_hx);
			if (sectionHeaderVisitHistory != null) {
				sectionHeaderVisitHistory.setVisibility(View.GONE);
			}
			TextView visitHistoryPlaceholder = findViewById(R.id.patient_visit_hx_placeholder);
			if (visitHistoryPlaceholder != null) {
				visitHistoryPlaceholder.setVisibility(View.GONE);
			}
		}
		else 
		{
			/* Populate the visit history list and also decide whether to show "load more" or not */
	    	new AsyncTask<Void, Void, VisitsAdapter>() {
				@Override
				protected VisitsAdapter doInBackground(Void... params) {
					// A patient not yet saved has no visits; the null adapter makes onPostExecute
					// hide the section.
					if (patient == null)
					{
						return null;
					}

					final List<Visit> visitHistory = new ArrayList<>();
					final Map<Long, Visit> visitsThatNeedExtras = new HashMap<>();
					List<Patient> singleElementList = new ArrayList<>(1);
					singleElementList.add(patient);

					// Each visit from the cursor goes into both the list used for display and the
					// map by id used to fetch extras.
					QueryResultHandler<Void> resultHandler = new QueryResultHandler<Void>() {
						
						@Override
						public void handleResult(Cursor cursor) {
							while (cursor.moveToNext()) {
								Visit visit = Visit.createFromCursor(cursor);
								visitHistory.add(visit);
								visitsThatNeedExtras.put(visit.getId(), visit);
							}
						}
					};
					DatabaseHelper.get().getVisits().getVisitsForPatientsUnordered(singleElementList, resultHandler, getApplicationContext());
					
					// This sort by DATE NOT DATE CREATED
		    	    Collections.sort(visitHistory, new Comparator<Visit>() {
						@Override
						public int compare(Visit lhs, Visit rhs) {
							if (lhs != null && rhs != null) {
								/* Compare the dates backwards on purpose - we want GREATER first */
								return Long.valueOf(rhs.getDate()).compareTo(Long.valueOf(lhs.getDate()));
							}
							return 0;
						}
					}
	    	    );

	    	    // The map holds the same Visit objects as the list, so the extras filled here
	    	    // appear in the sorted list.
	    	    DatabaseHelper.get().getVisits().populateExtrasForVisits(visitsThatNeedExtras, null, getApplicationContext());

	    	    // Each visit's attachments are cleared and reloaded from the visit-attachment
	    	    // mapping by local id.
	    	    for (Visit visit : visitHistory) {
	    	    	List<Long> attachmentIds = DatabaseHelper.get().getVisitAttachments().getByVisitId(getApplicationContext(), visit.getId());
	    			visit.emptyAttachments();
	    	    	for (Long attachmentId : attachmentIds) {
		            	visit.addAttachment(DatabaseHelper.get().getAttachments().getByLocalId(getApplicationContext(), attachmentId));
	    	    	}
	    	    }
				
	    		// Create an adapter - this also figures out the "oversized" flag.
				long userId = DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
	    		// The adapter receives the worker handler so it can load ICDs and CPTs off the
	    		// main thread.
	    		return new VisitsAdapter(visitHistory, userId, patient, visitIcdsAndCptsHandler, true, true);
			}
			
			@Override
			protected void onPostExecute(VisitsAdapter visitsAdapter) {
				TextView visitHistoryPlaceholder = findViewById(R.id.patient_visit_hx_placeholder);
				if (visitsAdapter == null)
				{
					// Hide the label and button
					View sectionHeaderVisitHistory = findViewById(R.id.patient_section_header_visit_hx);
					if (sectionHeaderVisitHistory != null) {
						sectionHeaderVisitHistory.setVisibility(View.GONE);
					}
					if (visitHistoryPlaceholder != null) {
						visitHistoryPlaceholder.setVisibility(View.GONE);
					}
				}
					
					
				else {
					ViewGroup visitHx = findViewById(R.id.patient_visit_hx_list);
				
					// Show the "no visits" placeholder when there is no visit history
					if (!isFreeMessagingProductLine && visitsAdapter.getCount() == 0)
					{
						if (visitHistoryPlaceholder != null) {
							visitHistoryPlaceholder.setText(R.string.no_visits_found);
							visitHistoryPlaceholder.setVisibility(View.VISIBLE);
						}
						if (visitHx != null) {
							visitHx.setVisibility(View.GONE);
						}
					}
					else
					{
						if (visitHx != null) {
							visitHx.setVisibility(View.VISIBLE);
	
							// Binds the adapter to the plain ViewGroup. Tapping a row opens that
							// visit in VisitScreen.
							UniversalConverterFactory.create(visitsAdapter, visitHx).setItemClickedListener(new ItemClickedListener<Visit, VisitsAdapter.ViewHolder>() {
								@Override
								public void onItemClicked(UniversalAdapter<Visit, VisitsAdapter.ViewHolder> adapter, Visit data, VisitsAdapter.ViewHolder holder, int position) {
									if (data != null && holder != null) {
										// View visit in visit screen
										VisitScreen.newIntent(getScreen(), patient)
												.withExistingVisit(data)
												.startActivity(getScreen());
									}
								}
							});
						
							if (visitHistoryPlaceholder != null) {
								visitHistoryPlaceholder.setVisibility(View.GONE);
							}
						}
					}
	
					// Show or hide the "too many visits to display" text
					ViewUtils.setVisibleOrGone(findViewById(R.id.patient_visit_hx_too_many_visits), visitsAdapter.isOversized());
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * For a saved patient, gathers conversation keys from the non-group, group and, when allowed,
	 * patient-messaging queries into one set, which removes duplicates. It refreshes the message
	 * cache for those keys, then loads and sorts the conversations in the background.
	 */
	private void populateConversationList() {

        if(patient != null) {
            final TimeTrace conversationTrace = performanceMonitoring.startTrace("ConversationList");

            new AsyncTask<Void, Void, ConversationAdapter>() {

                @Override
                protected ConversationAdapter doInBackground(Void... voidParams) {
                    final Set<String> conversationKeys = new HashSet<>();

                    conversationKeys.addAll(DatabaseHelper.get().getMessages().getDistinctNonGroupConversationKeysFromPatientId(getApplicationContext(), patient.getId()));
                    conversationKeys.addAll(DatabaseHelper.get().getMessages().getDistinctGroupConversationKeysFromPatientId(getApplicationContext(), patient.getId()));

                    if (canMessageWithPatients) {
                        conversationKeys.addAll(DatabaseHelper.get().getMessages().getDistinctConversationIdsWithPatient(getApplicationContext(), patient.getId()));
                    }

                    if (!conversationKeys.isEmpty()) {
                        // The cache is refreshed only when there is at least one key.
                        DatabaseHelper.get().getMessages().refreshCache(getApplicationContext(), conversationKeys, 50L, false);
                    }

                    conversationTrace.putMetric("Conversation Count", conversationKeys.size());

                    return loadAndSortConversations(conversationKeys);
                }

                @Override
                protected void onPostExecute(ConversationAdapter conversationAdapter) {
                    // Kept in the field because conversationDeleteArchiveTapped needs the adapter
                    // to update the list.
                    PatientScreen.this.conversationAdapter = conversationAdapter;

                    final int conversationAdapterCount = conversationAdapter.getItemCount();
                    if(conversationAdapterCount == 0) {
                        conversationList.setVisibility(View.GONE);
                    } else {
                        conversationAdapter.setShowWithPatientHeaders(false);
                        conversationList.setAdapter(conversationAdapter);
                        conversationList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

                        // The list height is 100dp for a single conversation and 150dp for two or
                        // more, converted to pixels.
                        final int sizeOfItemInDP = (conversationAdapterCount == 1 ? 100 : 150);
                        ViewGroup.LayoutParams layoutParams = conversationList.getLayoutParams();
                        layoutParams.height = toPixels(sizeOfItemInDP);
                    }

                    conversationList.addOnItemTouchListener(new ConversationOnItemTouchListener());
                    conversationTrace.finish();
                }
            }.execute();
        }
	}

    /**
     * Looks up each key, skips keys with no conversation, and updates the oldest-conversation
     * metadata for each one found. If sorting throws, a toast is shown, the error is logged, and
     * the unsorted list is still used.
     */
    private ConversationAdapter loadAndSortConversations(Set<String> conversationKeys) {
        List<Conversation> conversations = new ArrayList<>();

        for(String key: conversationKeys) {
            Conversation conversation = DatabaseHelper.get().getMessages().getConversation(key, getApplicationContext());
            if(conversation != null) {
                conversations.add(conversation);
                DatabaseHelper.get().getMessages().updateOldestConversationMetadata(
                        conversation.isMessageWithPatient(), conversation.getLatestMessageId(),
                        conversation.getLatestMessageTime());
            }
        }

        try {
            Collections.sort(conversations, Conversation.getComparator());
        } catch (Exception e) {
            Threading.runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                    "Something went wrong sorting conversations", Toast.LENGTH_SHORT).show());
            PMDUtils.logErrorOnProdButCrashDebug(e, "Cannot sort conversations");
        }
        return new ConversationAdapter(conversations);
    }

    /**
     * Sets the action buttons and sections from isPatientActive and the role. Create Visit shows
     * only for an active patient when the role can add visits. More Commands shows only for an
     * inactive patient, not for nurse/PCP roles, and not when more visit actions are hidden.
     * Activate and Deactivate are hidden for staff who cannot edit the census, and Deactivate also
     * needs a saved patient. With prompt true the active-info area slides in or out; otherwise it
     * is set at once.
     */
    private void hideShowActiveFields(boolean isJustDeactivated, boolean prompt) {

        Button activateButton = PatientScreen.this.findViewById(R.id.patient_activate);
        Button deactivateButton = PatientScreen.this.findViewById(R.id.patient_deactivate);
        Button createVisitButton = PatientScreen.this.findViewById(R.id.patient_create_visit);
        Button moreButtonsButton = PatientScreen.this.findViewById(R.id.patient_inactive_more_commands);

        // visibility of the create visit button depends on role version
        if(!RoleUtils.canRoleAddVisits(roleVersionOfApp)) {
            if(createVisitButton != null) {
                createVisitButton.setVisibility(View.GONE);
            }
        } else if(createVisitButton != null
                && moreButtonsButton != null
                && activateButton != null
                && deactivateButton != null) {
            // The active-based branch runs only when all four buttons exist in the layout.
            createVisitButton.setVisibility(isPatientActive ? View.VISIBLE : View.GONE);
        }

        // visibility of the more visit actions button depends on role version
        if (roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF || roleVersionOfApp == RoleUtils.ROLE_PCP) {
            if(moreButtonsButton != null) {
                moreButtonsButton.setVisibility(View.GONE);
            }
        } else if (createVisitButton != null
                && moreButtonsButton != null
                && activateButton != null
                && deactivateButton != null) {
            moreButtonsButton.setVisibility(isPatientActive || hideMoreVisitActions ? View.GONE : View.VISIBLE);
        }

        if (roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF && !canStaffEditMobileCensus) {
            if (activateButton != null) {
                activateButton.setVisibility(View.GONE);
            }
            if (deactivateButton != null) {
                deactivateButton.setVisibility(View.GONE);
            }
        } else if (createVisitButton != null
                && moreButtonsButton != null
                && activateButton != null
                && deactivateButton != null) {
            // Exactly one of Activate and Deactivate shows for a saved patient. A new patient is
            // active and so shows neither.
            activateButton.setVisibility(isPatientActive ? View.GONE :
                    (View.VISIBLE));
            deactivateButton.setVisibility(isPatientActive && patient != null ? View.VISIBLE : View.GONE);
	    }

        ViewGroup activeCensusManagement = PatientScreen.this.findViewById(R.id.patient_section_move_to_census);
        // Census management shows only on a multi-census account for a saved patient, and only if
        // the user can reach more than one census group or may manage all of them.
        if(!isFreeMessagingProductLine && PMDUtils.isMultiCensus(getApplicationContext()) && patient != null
                && (DatabaseHelper.get().getGroups().getAccessibleCensusGroups(getApplicationContext()).size() > 1 || PMDUtils.canUserManageAllCensuses(getApplicationContext()))) {
            activeCensusManagement.setVisibility(View.VISIBLE);
        } else {
            activeCensusManagement.setVisibility(View.GONE);
        }

        final ViewGroup activeInfoArea = PatientScreen.this.findViewById(R.id.patient_section_active_info);
        final ViewGroup dischargeDateArea = PatientScreen.this.findViewById(R.id.patient_section_discharge_date);

        // The messaging-only version never shows the active info or discharge date areas.
        if (activeInfoArea != null && dischargeDateArea != null && isFreeMessagingProductLine) {
            activeInfoArea.setVisibility(View.GONE);
            dischargeDateArea.setVisibility(View.GONE);

        } else if (activeInfoArea != null && dischargeDateArea != null) {


        // Becoming active while the active-info area is hidden slides it in, then fades out the
        // discharge date if it is visible.
        if(isPatientActive && activeInfoArea.getVisibility() != View.VISIBLE) {
            if(prompt) {

                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is closed first so it does not cover the animated area.
                imm.hideSoftInputFromWindow(activeInfoArea.getWindowToken(), 0);

                PMDUtils.slideInFromRight(getApplicationContext(), activeInfoArea, new Runnable()   {

                    @Override
                    public void run() {
                        if (dischargeDateArea.getVisibility() == View.VISIBLE) {
                            PMDUtils.fadeOut(getApplicationContext(), dischargeDateArea);
                        }
                    }
                });
            } else {
                activeInfoArea.setVisibility(View.VISIBLE);
                dischargeDateArea.setVisibility(View.GONE);
            }
        }

        // Becoming inactive hides the active-info area. The discharge date appears only when
        // isJustDeactivated is true, after the slide when animated.
        if(activeInfoArea.getVisibility() == View.VISIBLE && !isPatientActive) {
            if(prompt) {

                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activeInfoArea.getWindowToken(), 0);

                PMDUtils.slideOutFromLeft(getApplicationContext(), activeInfoArea, new Runnable() {

                    @Override
                    public void run() {
                        if(isJustDeactivated && dischargeDateArea.getVisibility() != View.VISIBLE) {
                            PMDUtils.fadeIn(getApplicationContext(), dischargeDateArea);
                        }
                    }
                });

            } else {
                activeInfoArea.setVisibility(View.GONE);
                if(isJustDeactivated) {
                    dischargeDateArea.setVisibility(View.VISIBLE);
                }
            }
        }
    }
        
    }
    
    /**
     * Before a save there is no Patient object, so the name comes from the intent.
     */
    private String getPatientFullNameFromCacheOrIntent() {
    	if (patient == null) {
    		return new PatientScreenIntentHelper(getIntent()).getPatientFullName();
    	}
    	else {
    		return patient.getName(getApplicationContext());
    	}
    }
    
    /**
     * Resets every picker and field, either to new-patient defaults or to the stored patient's
     * values, and then refreshes the chat views. A new patient starts active and dirty, so leaving
     * without saving asks first. An existing patient starts clean, with the discharge date always
     * unknown. The discard dialog's undo button calls this too, to drop edits.
     */
    private void populateVariablesFromCachedPatientOrIntent() {

        String room = "";
		int ssn = 0;
        String mrn = "";

        String cellPhone = "";

		if (patient == null) { // We haven't saved any patient data yet
            isPatientActive = true;

			if (roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF) {
		        // The user is a nurse.
		        // Nurses do not have picker data by default
				roundingProviderId = 0;
			}
			else {
		        // The signed-in user becomes the default rounding provider for everyone except
		        // nurse/staff.
		        roundingProviderId = DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
			}
	        	        
	        // The location is taken from the intent only when exactly one id is listed. For
	        // example, "5" sets locationId to 5, while "5,7" or a blank value leaves it unchanged.
	        String[] locationIds = StringUtils.split(new PatientScreenIntentHelper(getIntent()).getPatientLocationIds(), ",");
	        if(!StringUtils.isBlank(new PatientScreenIntentHelper(getIntent()).getPatientLocationIds())
					&& locationIds.length == 1) {
				locationId = Long.parseLong(locationIds[0]);
			}

	        LocalDate admitDate = PMDUtils.getUnknownDate();
	        admitDateYear = admitDate.getYear();
	        // Joda months run 1 to 12 and the stored fields 0 to 11, so one is subtracted.
	        admitDateMonth = admitDate.getMonthOfYear() - 1;
	        admitDateDay = admitDate.getDayOfMonth();
	        
	        // Default discharge date to "Unknown"
	        LocalDate dischargeDate = PMDUtils.getUnknownDate();
	        dischargeDateYear = dischargeDate.getYear();
	        dischargeDateMonth = dischargeDate.getMonthOfYear() - 1;
	        dischargeDateDay = dischargeDate.getDayOfMonth();

	        pcpId = 0;
	        otherPcpNote = null;

	        carePersonId = 0;
	        otherCarePersonNote = null;

	        owningProviderId = 0;
	        setDirty(true, true); // default rounding data causes dirty state
	        // Asks for a location only once per screen. It picks the only location automatically
	        // when there is exactly one.
	        if (locationId <= 0 && !askedForLocation) {
	        	askedForLocation = true;
	        	chooseLocationOrAutoPopulate();
	        }
		} else { 	// Use previously saved patient data
            isPatientActive = patient.isActive();
            roundingProviderId = patient.getRoundingProviderId();
            locationId = patient.getLocationId();
			room = patient.getRoom();
			mrn = patient.getMrn();
			ssn = patient.getSSN(getApplicationContext());

            // Populate admit date
            LocalDate admitDate = (patient.getAdmitDate() == null ? PMDUtils.getUnknownDate() : patient.getAdmitDate());
            admitDateYear = admitDate.getYear();
            admitDateMonth = admitDate.getMonthOfYear() - 1;
            admitDateDay = admitDate.getDayOfMonth();

            // Populate discharge date
            LocalDate dischargeDate = PMDUtils.getUnknownDate();
            dischargeDateYear = dischargeDate.getYear();
            dischargeDateMonth = dischargeDate.getMonthOfYear() - 1;
            dischargeDateDay = dischargeDate.getDayOfMonth();

			pcpId = patient.getPcpId();
			otherPcpNote = patient.getPcpNote();

			owningProviderId = patient.getOwningProviderId();
            // Clearing dirty also clears the demographics bar and documents, if they exist yet.
            setDirty(false, false);

            // During onCreate this runs before the bar is created, so it is skipped then; on a
            // discard reset it restores the bar's fields.
            if(demographicsBar != null) {
                demographicsBar.restoreFromPatientAndUnsetDirty(patient);
            }

            CarePerson carePerson = DatabaseHelper.get().getCareTeam().getCareTeamForPatient(patient.getId(), getApplicationContext());
            if (carePerson != null) {
            	carePersonId = carePerson.getProfileID();
		        if (carePersonId > 0) {
		        	
		        	// For the "other" choice the care person's stored name is both the displayed
		        	// name and the free-text note.
		        	if (carePersonId == Referral.ID_OTHER) { // other
		        		carePersonName = otherCarePersonNote = carePerson.getName();
		        	}
		        	else {
		        		carePersonName = DatabaseHelper.get().getReferrals().getReferralName(carePersonId, getApplicationContext());
		        	}
		        }
		        else {
		        	carePersonName = "";
		        }
            }

			cellPhone = patient.getCellPhone();
		}

		// Writes the values into the edit texts and the cell phone button. Empty strings and SSN 0
		// are the new-patient defaults.
		EditText roomEditText = PatientScreen.this.findViewById(R.id.patient_screen_room_edit_text_value);
		if (roomEditText != null) {
			roomEditText.setText(room);
		}

		EditText mrnEditText = PatientScreen.this.findViewById(R.id.patient_screen_mrn_edit_text_value);
		if (mrnEditText != null) {
			mrnEditText.setText(mrn);
		}

		EditText ssnEditText = PatientScreen.this.findViewById(R.id.patient_screen_ssn_edit_text_value);
		if (ssnEditText != null) {
			ssnEditText.setText(PMDUtils.formatSSN(ssn));
		}

		Button cellPhoneButton = findViewById(R.id.contact_patient_cell_phone);
		if (cellPhoneButton != null) {
			cellPhoneButton.setText(cellPhone);
		}

		updateChatViews();

    }

    /**
     * Sets the chat, call and invite controls from the patient's invite status, the messaging
     * permission and the calling preference. For example, an ACTIVE invite shows messaging, voice
     * and video (when calling is enabled) and the cell phone row. A PENDING invite shows video,
     * the pending text and the resend button. INACTIVE, or no saved patient, shows the add button.
     * Click listeners are set again on every call.
     */
    private void updateChatViews() {
		//Views
		View chatsGroup = findViewById(R.id.patient_chatsGroup);
		View chatButtons = chatsGroup.findViewById(R.id.patient_chatButtons);
		View maapButtonContainer = chatButtons.findViewById(R.id.patient_maapButton_container);
		View videoCallButton = chatButtons.findViewById(R.id.patient_videoCallButton);
		View voiceCallButton = chatButtons.findViewById(R.id.patient_voiceCallButton);
		View mwpButton = chatButtons.findViewById(R.id.patient_mwpButton);
		View addToPmd = chatButtons.findViewById(R.id.patient_addToPmd);
		View chatButtonsSpacer = chatButtons.findViewById(R.id.patient_chatButtonsSpacer);
		View invitePendingText = chatButtons.findViewById(R.id.patient_invitePending);
		View resendInviteButton = chatButtons.findViewById(R.id.patient_resendInviteButton);
		View cellPhoneRow = chatsGroup.findViewById(R.id.patient_cellPhoneRow);

		//State
		boolean invitationDisabled = patient != null && PatientInviteStatus.DISABLED.equals(patient.getInviteStatus());
		boolean invitationPending = patient != null && PatientInviteStatus.PENDING.equals(patient.getInviteStatus());
		boolean invitationAccepted = patient != null && PatientInviteStatus.ACTIVE.equals(patient.getInviteStatus());

		//Visibility booleans
		boolean showMwp = patient != null && invitationAccepted && canMessageWithPatients && !invitationDisabled && !invitationPending;
		boolean showVoipCall = showMwp && UserPreferencesManager.voiceAndVideoCallingEnabled(this);
		boolean showVideoCall = patient != null && (invitationAccepted || invitationPending) && canMessageWithPatients && !invitationDisabled && UserPreferencesManager.voiceAndVideoCallingEnabled(this);
		boolean showInvitePending = invitationPending && canMessageWithPatients;
		boolean showAddToPmd = canMessageWithPatients && (patient == null || PatientInviteStatus.INACTIVE.equals(patient.getInviteStatus()));
		boolean showCellPhoneRow = patient != null && !invitationDisabled && canMessageWithPatients;

		//View visibility logic
		ViewUtils.setViewsVisibleOrGone(true, maapButtonContainer);
		ViewUtils.setViewsVisibleOrGone(showMwp, mwpButton);
		ViewUtils.setViewsVisibleOrGone(showVoipCall, voiceCallButton);
		ViewUtils.setViewsVisibleOrGone(showVideoCall, videoCallButton);
		ViewUtils.setViewsVisibleOrGone(showInvitePending, chatButtonsSpacer, invitePendingText, resendInviteButton);
		ViewUtils.setViewsVisibleOrGone(showAddToPmd, addToPmd);
		ViewUtils.setViewsVisibleOrGone(showCellPhoneRow, cellPhoneRow);

		//UI behavior
		videoCallButton.setOnClickListener( clickedView -> callPatient(true) );
		voiceCallButton.setOnClickListener( clickedView ->  callPatient(false) );
		mwpButton.setOnClickListener(clickedView -> {
			if(patient != null) {
				openComposeScreenForWithPatient();
			}
		} );
		// Adding the patient as a contact needs a stored patient, so a new one is saved first.
		addToPmd.setOnClickListener(clickedView -> saveIfNeededThenRun(() -> openAddContactScreenForWithPatient()));
		resendInviteButton.setOnClickListener(clickedView -> resendInvite() );
	}

    /**
     * Default form: no saving state is shown between the save and the action.
     */
    private void saveIfNeededThenRun(Runnable runAfterTask) {
        saveIfNeededThenRun(runAfterTask, false);
    }

    /**
     * A new patient is saved first and the action runs only if the save succeeds. An existing
     * patient runs the action at once, without saving pending edits. With useSpinner true, the
     * saving state is cleared just before the action runs.
     */
    private void saveIfNeededThenRun(Runnable runAfterTask, boolean useSpinner) {
        if (patient == null) {
            runAfterSavedSuccessfully = () -> {
                if (useSpinner) {
                    setSaveInProgress(false);
                }
                runAfterTask.run();
            };
            tryToSaveAndPerformAction(runAfterSavedSuccessfully);
        } else {
            runAfterTask.run();
        }
    }

    /**
     * Sends the resend request and shows the result in a dialog on the main thread, naming the
     * patient on success or showing an error otherwise.
     */
    private void resendInvite() {
		if(patient != null) {
			addCreationSubscription(new ResendInviteRequest(patient.getId(), this)
					.resendInvite()
					.subscribe(result -> {
						Threading.runOnUiThread(() -> {
							AlertDialog.Builder resultDialog = new AlertDialog.Builder(this)
									.setPositiveButton(R.string.Action_OK, null);
							if(result.status == ResendInviteRequest.ResultStatus.SUCCESS) {
								resultDialog.setMessage(
										getString(
												R.string.PatientDetails_ResendInvite_Message_Success,
												patient.getFirstAndMiddleName(this),
												patient.getLastName(this)));
							} else {
								resultDialog.setMessage(R.string.PatientDetails_ResendInvite_Message_Error);
							}
							resultDialog.show();
						});
					}));
		}
	}


    /**
     * Starts a message to the patient as a contact. An empty contact list is passed when
     * getPatientContact returns null.
     */
    private void openComposeScreenForWithPatient() {
		ComposeSingleMessageScreenIntentHelper newMessageIntent =  ComposeSingleMessageScreen.newIntent(this)
				.withPatientContacts(getPatientContact() == null ? new ArrayList<>()
						: new ArrayList<>(Arrays.asList(getPatientContact())));
		newMessageIntent.startActivity(this);
	}

    /**
     * The returned contact comes back as RESULT_NEW_PATIENT_INVITATION, where compose is opened
     * and the invite marked pending.
     */
    private void openAddContactScreenForWithPatient() {

        MessagesAddContactScreen.newIntent(this, true)
                .withPatientContact(getPatientContact())
                .forActivityResult()
                .start(this, RESULT_NEW_PATIENT_INVITATION);
    }

    /**
     * After any needed save, starts the call service in the foreground and the call screen, then
     * records the call with this screen as its source.
     */
    private void callPatient(boolean isVideo) {
        if (patient != null) {
            saveIfNeededThenRun(() -> {
                CallService.newPlacePatientCallIntent(this, patient.getId(), patient.getName(this))
                        .asVideo(isVideo)
                        .startForegroundService(this);
                CallActivity.newIntent(this).startActivity(this);
                Singletons.getAnalyticsManager().getEvents().calling().placedCall(isVideo, CallingEvents.Source.PATIENT_SCREEN);
            });

        }
    }

	/**
	 * Builds the contact from the saved patient, so it needs a non-null patient.
	 */
	private PatientContact getPatientContact() {
		return new PatientContact(patient.getFirstAndMiddleName(getApplicationContext()),
				patient.getLastName(getApplicationContext()),
				patient.getCellPhone(),
				patient.getId(),
				patient.getInviteStatus());
	}

	private Long getSelectedCensusGroupId() {
		return Singletons.getCensusSettings().getSelectedCensusGroupId();
	}
	
	/**
	 * Dispatches by the clicked view's id. Staff who cannot edit the census are read-only: only
	 * the save controls respond, closing the screen through finish(), which still asks first if
	 * anything is dirty.
	 */
	public final void onClick(View v) {

        // pMD for Nurses does not allow firing of click events
        if (roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF && !canStaffEditMobileCensus) {
            switch (v.getId()) {
                case R.id.patient_save:
                case R.id.patient_save_container:
                    finish();
                    break;
                default:
                    break;
                }
            return;
        }

		switch (v.getId()) {
            case R.id.patient_inactive_more_commands:
                showDialog(DIALOG_MORE_COMMANDS);
            break;
            case R.id.demo_bar_dob_editable:
                showDialog(DOB_DATE_PICKER_DIALOG_ID);
                break;
            case R.id.patient_button_gender:
                demographicsBar.onClick(v.getId()); // the button is just a shell to display the icon
                break;
            case R.id.demo_bar_dupe_checker:
                showDialog(DIALOG_DUPE_CHECKER_CHOOSE_OTHER);
                break;
            case R.id.patient_button_rounding:
                // Multi-census accounts limit the provider list to members of the selected census
                // group. A missing selected group throws, since the list could not be filtered.
                ProvidersListIntentHelper providersListIntentHelper = ListActivityFactory.newAllProvidersIntent(this)
                        .withTitle(R.string.list_title_rounding_provider)
                        .withSelectedId(roundingProviderId);
                if(PMDUtils.isMultiCensus(getApplicationContext())) {
                    Long selectedCensusGroupId = getSelectedCensusGroupId();
                    if (selectedCensusGroupId == null) {
                        throw new IllegalStateException("Trying to edit rounding provider on a multi-census patient with no selected census group");
                    }
                    providersListIntentHelper.withFilterToGroupMembers(DatabaseHelper.get().getGroups().getGroupMembersForGroup(selectedCensusGroupId, getApplicationContext()));
                }
                providersListIntentHelper.forActivityResult()
                            .start(this, RESULT_CHOOSE_ROUNDING);
                break;
            case R.id.patient_add_attachments:
                // The keyboard is kept hidden while the chosen files are imported.
                takePictureOrChooseFromCameraRoll(activityResult -> {
                    // Keep the keyboard hidden while importing the attachments
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    importAttachments(getContentImportHandles(activityResult));
                });
                break;
        case R.id.patient_button_location:
            // Tapping the button always shows the list, unlike the automatic choice used for new
            // patients, with the current location preselected.
            chooseLocationOrAutoPopulate(true, locationId);
            break;
        case R.id.patient_button_pcp:
            // Passes the current "other" note so the list can show and edit it. The result is
            // handled as RESULT_CHOOSE_PCP.
            ListActivityFactory.newReferralsIntent(this)
                    .withTitle(R.string.list_title_pcp)
                    .withOtherText(otherPcpNote)
                    .withSelectedId(pcpId)
                    .forActivityResult()
                    .start(this, RESULT_CHOOSE_PCP);
            break;
        case R.id.patient_screen_care_coordinator_button:
        	ReferralsListIntentHelper referralsListIntentHelper = ListActivityFactory.newReferralsIntent(this)
            .withTitle(R.string.list_title_care_coordinator)
            .withOtherText(otherCarePersonNote)
            .withSelectedId(carePersonId);
        	
        	referralsListIntentHelper.forActivityResult()
            .start(this, RESULT_CHOOSE_CARE_COORDINATOR);
        	break;
        case R.id.patient_button_owning:
            // Deselecting is allowed, so the result may be 0, which clears the owning provider.
            ListActivityFactory.newAllProvidersIntent(this)
                .withTitle(R.string.list_title_owning_provider)
                    .withSelectedId(owningProviderId)
                .withAllowDeselect()
                .forActivityResult()
                .start(this, RESULT_CHOOSE_OWNING);
        	break;
        case R.id.patient_button_admit_date:
        	showDialog(ADMIT_DATE_PICKER_DIALOG_ID);
            break;
        case R.id.patient_button_discharge_date:
        	showDialog(DISCHARGE_DATE_PICKER_DIALOG_ID);
            break;
        case R.id.patient_create_visit:
        	createVisitActiveOrInactive();
            break;
		case R.id.patient_activate:
            // Activation resets the rounding provider to the signed-in user, or to 0 for
            // nurse/staff. Off the main thread it picks the location when exactly one census
            // location is selected, and 0 otherwise.
            isPatientActive = true;
            setRoundingProviderId(roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF ? 0 : DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext()));
		    new AsyncTask<Void, Void, Long>() {

                @Override
                protected Long doInBackground(Void... voids) {
                    final Set<Long> locationIds = Singletons.getCensusSettings().getSelectedLocationIds();
                    return locationIds.size() == 1 ? CollectionUtils.getFirst(locationIds) : Long.valueOf(0L);
                }

                @Override
                protected void onPostExecute(Long autoPopulatedLocationId) {
                    // The location is replaced, even with 0, and the picker opens below when no
                    // location is left.
                    setLocationId(autoPopulatedLocationId);

                    hideShowActiveFields(false, true);
                    setDirty(true, false);

                    if (locationId <= 0) {
                        chooseLocationOrAutoPopulate();
                    }

                    // On multi-census accounts the selected group is added with the signed-in user
                    // as profile and taken off the deactivated list, so the save writes it as an
                    // addition.
                    if(PMDUtils.isMultiCensus(getApplicationContext())) {
                        Long selectedCensusGroupId = getSelectedCensusGroupId();
                        if (censusGroups != null) {
                            if (selectedCensusGroupId == null) {
                                throw new IllegalStateException("Activating a multi-census patient with no selected census group");
                            }
                            censusGroups.put(selectedCensusGroupId, new CensusGroup(selectedCensusGroupId, patient.getId(), DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext())));
                        }
                        if (deactivatedFromCensusGroups != null && deactivatedFromCensusGroups.containsKey(selectedCensusGroupId)) {
                            if (selectedCensusGroupId == null) {
                                throw new IllegalStateException("Activating a multi-census patient with no selected census group");
                            }
                            deactivatedFromCensusGroups.remove(selectedCensusGroupId);
                        }
                        updateCensusManagementList();
                    }
                }
            }.execute();
        	break;
		case R.id.patient_deactivate:
            // Marks the patient inactive and animates the discharge date in. On multi-census
            // accounts it also removes the selected group and records it as deactivated, with the
            // current rounding provider.
            isPatientActive = false;
            logPatientDeactivation = true;
		    hideShowActiveFields(true, true);
            setDirty(true, false);

            if(PMDUtils.isMultiCensus(getApplicationContext())) {
                Long selectedCensusGroupId = getSelectedCensusGroupId();

                if(censusGroups != null) {
                    if (selectedCensusGroupId == null) {
                        throw new IllegalStateException("Deactivating a multi-census patient with no selected census group");
                    }
                    censusGroups.remove(selectedCensusGroupId);
                }

                if(deactivatedFromCensusGroups == null) {
                    if (selectedCensusGroupId == null) {
                        throw new IllegalStateException("Deactivating a multi-census patient with no selected census group");
                    }
                    deactivatedFromCensusGroups = new HashMap<>();
                }
                deactivatedFromCensusGroups.put(selectedCensusGroupId, new CensusGroup(selectedCensusGroupId, patient.getId(), roundingProviderId));
                updateCensusManagementList();
            }

        	break;
        case R.id.patient_save:
        case R.id.patient_save_container:
            // After a successful save the screen closes without the dirty prompt, since nothing is
            // left unsaved.
            runAfterSavedSuccessfully = () -> finishWithoutDirtyPrompt(null);
            tryToSaveAndPerformAction(runAfterSavedSuccessfully);
        	break;
        case R.id.patient_button_move_to_census:
            // Makes sure the deactivated map exists and census groups are loaded before the census
            // group screen opens, because its result handler reads both maps.
            if (PMDUtils.isMultiCensus(getApplicationContext())) {
                List<Long> censusGroupIdsForCensusGroupSelector = new ArrayList<>();
                Collection<Group> accessibleCensusGroups = DatabaseHelper.get().getGroups().getAccessibleCensusGroups(getApplicationContext()).values();
                Long selectedCensusGroupId = getSelectedCensusGroupId();
                if (selectedCensusGroupId == null) {
                    PMDUtils.logError(new IllegalStateException("Trying move census for a multi-census patient with no selected census group"));
                }
                for (Group censusGroup : accessibleCensusGroups) {
                    if (censusGroup.getId() != selectedCensusGroupId) {
                        censusGroupIdsForCensusGroupSelector.add(censusGroup.getId());
                    }
                }

                if(deactivatedFromCensusGroups == null) {
                    deactivatedFromCensusGroups = new HashMap<>();
                }

                if(censusGroups == null && patient != null) {
                    censusGroups = DatabaseHelper.get().getCensusGroups().getCensusGroupsForPatient(getApplicationContext(), patient.getId());
                    originalCensusGroups = censusGroups;
                }
                PatientCensusGroupsScreen.newIntent(this, patient.getId())
                        .withRoundingProviderId(roundingProviderId)
                        .withCensusGroups(censusGroups)
                        .withLocationId(locationId)
                        .withIsRoundingHidden(isRoundingHidden)
                        .forActivityResult()
                        .start(this, RESULT_CHOOSE_CENSUS_GROUP);
            }
        break;
        }
    }

    /**
     * With visit creation allowed, saves first and then looks at the last visit. A draft by this
     * user dated today leads to the "create another draft" dialog; otherwise a new visit is
     * prepared from the last one. Without visit creation this returns to the caller through
     * finish().
     */
    private void createVisitActiveOrInactive() {
    	if (allowCreateVisit) {

            // check if most recent visit is a draft, ask if they want to create another draft
            runAfterSavedSuccessfully = ()-> new AsyncTask<Void, Void, Visit>() {

		        @Override
		        protected Visit doInBackground(Void... params) {
		            return DatabaseHelper.get().getVisits().getLastVisitForPatientWithExtras(patient.getId(), getApplicationContext());
		        }

		        @Override
		        protected void onPostExecute(Visit lastVisit) {
		            long userId = DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());

		            if (lastVisit != null 
							&& lastVisit.isDraftForUser(userId) 
							&& PMDUtils.isSameDay(PMDUtils.getProfileCalendar(), PMDUtils.getProfileCalendar(lastVisit.getDate())))
		            {
		                showDialog(DIALOG_DO_YOU_WANT_TO_CREATE_ANOTHER_DRAFT);
		            } else {
		                goToCreateVisitScreenBasedOnLastVisit();
		            }
		        }
            }.execute();
            // The Runnable built above starts its AsyncTask only when the save succeeds.
            tryToSaveAndPerformAction(runAfterSavedSuccessfully);
    	} else {
    		finish();
    	}
    }
    
    /**
     * Only a patient never saved has untethered attachments to drop.
     */
    private void discardUntetheredAttachments() {
        if (patient == null) {
            patientAttachmentsRepository.discardUntetheredPatientAttachments();
        }
    }
    
    /**
     * Every finish, including the back button and the Return buttons, goes through the dirty
     * check. finishWithoutDirtyPrompt is the path that skips it.
     */
    @Override
    public void finish() {
        promptToDiscardChangesIfDirty(()-> {
            PMDUtils.logComment("discarding patient changes");
            finishWithoutDirtyPrompt(null);
        });
    }
    
    /**
     * With unsaved edits, keeps the given action and shows the discard dialog on the main thread,
     * which runs the action after a save or an undo. Otherwise the action runs at once.
     */
    private void promptToDiscardChangesIfDirty(Runnable runAfterDiscardDialog) {
        if (isDirty()) {
            this.runAfterDiscardDialog = runAfterDiscardDialog;
            runOnUiThread(new Runnable() {
            
                @Override
                public void run() {
                    showDialog(DIALOG_DISCARD_PATIENT_CHANGES);
            }
            
            });
        } else {
            runAfterDiscardDialog.run();
        }
    }
    /**
     * Returns RESULT_OK with a new census filter only when one is given, as the duplicate-checker
     * dialog does with "Last, First". It calls super.finish() directly, so the dirty prompt is
     * skipped.
     */
    private void finishWithoutDirtyPrompt(String newCensusFilter) {
        if (newCensusFilter != null) {
            Intent intent = new PatientScreenResultIntentHelper().withNewCensusFilter(newCensusFilter).getIntent();
            setResult(RESULT_OK, intent);
        }
        super.finish();
        return;
    }
    
    
    /**
     * Scrolls to the failed field and focuses it, then clears the field reference. The error
     * dialog shows only if the screen is not finishing and the message is not blank.
     */
    private void handleValidationError() {
        if (validationErrorField != null) {
            ScrollView scrollView = findViewById(R.id.patient_scroll_view);
            if (scrollView != null) {
                Point point = PMDUiUtils.getRelativePosition(validationErrorField, scrollView);
                if (point != null) {
                    scrollView.scrollTo(point.x, point.y);
                }
            }
            if (validationErrorField.isFocusable()) {
                validationErrorField.requestFocus();
            }
            validationErrorField = null;
        }

        if (!isFinishing() && !StringUtils.isBlank(validationError)) {
            // Otherwise, only if the error is not blank show the error dialog
            removeDialog(DIALOG_VALIDATION_ERROR);
            showDialog(DIALOG_VALIDATION_ERROR);
        }
    }
    
    /**
     * Returns at once while another save runs, using the disabled save button as the flag. It
     * saves off the main thread. On success it clears the dirty state and runs the action, leaving
     * the saving state to the action. On failure it restores the buttons and shows the error.
     */
    private void tryToSaveAndPerformAction(final Runnable runAfterSavedSuccessfully) {
        if(isSaveInProgress()) {
            return;
        }

        ProgressBar progress = findViewById(R.id.progressBar);
        progress.setVisibility(View.VISIBLE);
        setSaveInProgress(true);
        final TimeTrace saveAndClose = performanceMonitoring.startTrace("SaveAndClose");

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voidParams) {
                return savePatientInDatabaseAndSync();
            }
            @Override
            protected void onPostExecute(Boolean savedPatientSuccessfullyInDatabase) {
                ProgressBar progress = findViewById(R.id.progressBar);
                progress.setVisibility(View.INVISIBLE);
                if (savedPatientSuccessfullyInDatabase) {
                    setDirty(false, false);
                    if (runAfterSavedSuccessfully != null) {
                        runAfterSavedSuccessfully.run();
                    }
                } else {
                    setSaveInProgress(false);
                    handleValidationError();
                    saveAndClose.finish();
                }
            }
        }.execute();
    }

    /**
     * A layout without a save button never counts as saving.
     */
    private boolean isSaveInProgress() {
        View save = findViewById(R.id.patient_save);
        if(save == null) {
            return false;
        } else {
            return !save.isEnabled();
        }
    }

    /**
     * Disables save and create-visit together and shows "saving" in the title while a save runs.
     */
    private void setSaveInProgress(boolean isSaveInProgress) {
        View save = findViewById(R.id.patient_save);
        View create = findViewById(R.id.patient_create_visit);

        if(save != null && create != null) {
            save.setEnabled(!isSaveInProgress);
            create.setEnabled(!isSaveInProgress);
        }

        TextView title = findViewById(R.id.patient_screen_title);
        if(title != null) {
            title.setText(isSaveInProgress ? R.string.saving : R.string.patient_title);
        }
    }

    /**
     * Runs on a background thread. It stops at the first validation failure, and returns true
     * without writing when nothing is dirty. Otherwise it encrypts and stores the patient, census
     * group changes, local change records and the care team, then triggers a sync and a broadcast
     * and attaches any untethered attachments. Each failure sets validationError and returns
     * false.
     */
    private boolean savePatientInDatabaseAndSync() {
        if (!isDataValid()) {
            return false;
        }
        if (!isDirty()) {
            return true;
        }

    	String patientName = demographicsBar.getPatientName();
    	boolean gender = demographicsBar.getPatientIsMale();
    	long dob = demographicsBar.getPatientDob();
		EditText roomEditText = PatientScreen.this.findViewById(R.id.patient_screen_room_edit_text_value);
		String room = roomEditText == null ? "" : roomEditText.getText().toString();

    	// Clears the room when the patient stops being active everywhere. On multi-census accounts
    	// that means at most one stored group and now inactive; on single-census accounts it means
    	// going from active to inactive.
    	if(patient != null) {
    		// Clear the room when the patient is no longer active anywhere
    		if(PMDUtils.isMultiCensus(getApplicationContext())) {
    		    if(DatabaseHelper.get().getCensusGroups().getCountOfPatientCensusGroups(getApplicationContext(), patient.getId()) <= 1 && !isPatientActive){
    		        room = "";
                }
    		} else if(patient.isActive() && !isPatientActive) {
	    	    room = "";
	    	}
    	}
    	
    	// Validation already rejected -1, so this is either 0 or a nine-digit number.
    	String ssn = String.valueOf(getSsnValue());    	
    	EditText mrnEditText = PatientScreen.this.findViewById(R.id.patient_screen_mrn_edit_text_value);
    	String mrn = mrnEditText == null ? "" : mrnEditText.getText().toString();

        boolean displayAndRequireCellPhone = demographicsBar.isDisplayAndRequireCellPhone();
        String cellPhone = "";
        // A required phone comes from the bar; otherwise an existing patient keeps its stored
        // phone and a new one gets an empty string.
        if (displayAndRequireCellPhone) {
            cellPhone = demographicsBar.getCellPhone();
        }
        else if (patient != null) {
            cellPhone = patient.getCellPhone();
        }

    	// A new patient starts with an inactive invite.
    	int inviteStatus = (patient == null ? PatientInviteStatus.INACTIVE : patient.getInviteStatus()).getOrdinal();

        String clinicalNote = demographicsBar.getClinicalNote();

    	long uniqueId;
    	// A new patient takes the next id from the unique id store; running out stops the save
    	// with a message.
    	if (patient == null) {

    		try {
    			uniqueId = DatabaseHelper.get().getUniqueIds().getAndIncrementNextPatientId(getApplicationContext());
    		} catch (NoUniquesAvailableException noUniquesAvailableException) {
    			PMDUtils.logError(noUniquesAvailableException, "Could not save patient because no unique IDs available.");
				validationError = getString(R.string.save_error_bad_uniques);
    			return false;
			}
        	
    	} else {
    		uniqueId = patient.getId();
    	}
    	
    	// An id of 0 or less can come from the store or from the patient and is rejected.
    	if (uniqueId <= 0) {
			PMDUtils.logComment("Could not save patient because it has an invalid ID: " + uniqueId);
            validationError = getString(R.string.save_error_bad_uniques);
			return false;
		}
    	
    	// Census groups that were added or whose rounding provider changed
    	Map<Long, CensusGroup> activeCensusGroupsAddedOrChangedFilteredForInserting = new HashMap<>();

        // Keeps groups that are new, or whose profile (rounding provider) changed, compared with
        // the original snapshot. For example, original {1: profile 5} and current {1: profile 7,
        // 2: profile 5} put both groups in.
        if(PMDUtils.isMultiCensus(getApplicationContext())) {
            if(censusGroups != null && originalCensusGroups != null) {
                for (Long newCensusGroupId : censusGroups.keySet()) {
                    CensusGroup newCensusGroup = censusGroups.get(newCensusGroupId);
                    if (!originalCensusGroups.containsKey(newCensusGroupId)) {
                        activeCensusGroupsAddedOrChangedFilteredForInserting.put(newCensusGroupId, censusGroups.get(newCensusGroupId));
                    } else {
                        CensusGroup originalCensusGroup = originalCensusGroups.get(newCensusGroupId);
                        if(newCensusGroup.getProfileId() != originalCensusGroup.getProfileId()) {
                            activeCensusGroupsAddedOrChangedFilteredForInserting.put(newCensusGroupId, censusGroups.get(newCensusGroupId));
                        }
                    }
                }
            }

            // A new active patient goes into the selected census group
            if (isPatientActive && patient == null) {
                Long selectedCensusGroupId = getSelectedCensusGroupId();
                if (selectedCensusGroupId == null) {
                    throw new IllegalStateException("Trying to save a multi-census patient with no selected census group");
                }
                activeCensusGroupsAddedOrChangedFilteredForInserting.put(selectedCensusGroupId, new CensusGroup(selectedCensusGroupId, uniqueId, roundingProviderId));
            }
        }

        Patient encryptedPatient;
        try {
            // All fields go into one encrypted Patient, which is both stored and sent in the
            // change records.
            encryptedPatient = EncryptionUtils.encryptedPatient(Encryption.get(getApplicationContext()), uniqueId, patientName, clinicalNote, ssn, mrn, isPatientActive, dob,
                    gender, pcpId, otherPcpNote, owningProviderId, cellPhone, inviteStatus, roundingProviderId, getAdmitDate(), getDischargeDate(), room, locationId, null);
        } catch (EncryptionException encryptionException) {
            PMDUtils.logError(encryptionException, "Could not encrypt data to create a patient to save in the database from the PatientScreen");
            validationError = getString(R.string.save_error_encrypting_data);
            return false;
        }

        // Do these before updating
        boolean locationOrRoundingOrOwningChanged = (patient == null || locationId != patient.getLocationId() || roundingProviderId != patient.getRoundingProviderId() || owningProviderId != patient.getOwningProviderId());
        // True when the saved result is inactive and the earlier state was not inactive. For
        // example, an active patient saved as inactive gives true, an already inactive patient
        // gives false, and a new patient saved inactive gives true.
        boolean wasDischarge = !(patient != null && !patient.isActive()) && !encryptedPatient.isActive();
        int changedFlags;
        
        // Identifier changes and patient creation set the identifier flag. Other edits, creation
        // or a dirty bar set the other-updated flag. A new patient also gets the created flag,
        // plus note-updated when it has a clinical note.
        if (updatedMrnOrSsn || patient == null) {
        	changedFlags = LocalChange.LOCAL_CHANGE_TYPE_PATIENT_IDENTIFIER_UPDATED; // MRN or SSN changed
        } else {
        	changedFlags = 0;
        }
        
        if (updatedOtherField || patient == null || demographicsBar.isDirty()) {
        	changedFlags |= LocalChange.LOCAL_CHANGE_TYPE_PATIENT_OTHER_UPDATED; // other fields changed
        }
        if (patient == null) {
        	changedFlags |= LocalChange.LOCAL_CHANGE_TYPE_PATIENT_CREATED; // created
        	if (!StringUtils.isEmpty(clinicalNote)) {
        		changedFlags |= LocalChange.LOCAL_CHANGE_TYPE_PATIENT_NOTE_UPDATED; // created with a clinical note
        	}
        }

        // Persist all pieces of the patient to the database in a transaction.
        PatientsTableHelper.Inserter patientsTableInserter = DatabaseHelper.get().getPatients().getBulkInserter(getApplicationContext());
        // The batch holds the database mutex, and the finally block releases it even when the
        // insert throws.
        patientsTableInserter.beginBatchAfterGettingDatabaseMutex();
        try {
            encryptedPatient.insertOrUpdateCensusGroupsChanges(patientsTableInserter, getApplicationContext(), activeCensusGroupsAddedOrChangedFilteredForInserting, deactivatedFromCensusGroups);
        } catch (SQLException sqlException) {
            PMDUtils.logError(sqlException, "Error trying to store a patient update in the local database.");
            validationError = getString(R.string.save_error_storing_data);
            return false;
        } finally {
            patientsTableInserter.endBatchBeforeReleasingDatabaseMutex();
        }

        // The first changed census group (if any) goes with the main patient change
        Patient patientToStoreToChanges = null;
        if (!activeCensusGroupsAddedOrChangedFilteredForInserting.isEmpty()) {
            Map.Entry<Long, CensusGroup> entry = activeCensusGroupsAddedOrChangedFilteredForInserting.entrySet().iterator().next();
            patientToStoreToChanges = encryptedPatient.cloneWithNewCensusGroupForActivationOrDeactivation((entry.getValue()), true);
            // Remove from the map so the next call to cloneWithNewCensusGroupForActivationOrDeactivation occurs with the next item in the set
            activeCensusGroupsAddedOrChangedFilteredForInserting.remove(entry.getKey());
        } else if (deactivatedFromCensusGroups != null && !deactivatedFromCensusGroups.isEmpty()) {
            Map.Entry<Long, CensusGroup> entry = deactivatedFromCensusGroups.entrySet().iterator().next();
            patientToStoreToChanges = encryptedPatient.cloneWithNewCensusGroupForActivationOrDeactivation((entry.getValue()), false);
            // Remove from the map so the next call to cloneWithNewCensusGroupForActivationOrDeactivation occurs with the next item in the set
            deactivatedFromCensusGroups.remove(entry.getKey());
        } else {
            patientToStoreToChanges = encryptedPatient;
        }

        try {
            PatientUpdatedChange patientUpdatedChange = new PatientUpdatedChange(patientToStoreToChanges, getApplicationContext(), changedFlags);
            DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(patientUpdatedChange);

            // A phone entered on this screen gets its own change record as well.
            if (displayAndRequireCellPhone) {
                PatientCellPhoneUpdatedChange phoneChange = new PatientCellPhoneUpdatedChange(patientToStoreToChanges.getId(), cellPhone);
                DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(phoneChange);
            }
        }
        catch (IOException ioException) {
            PMDUtils.logError(ioException, "Error trying to serialize created/updated patient for sync as the user is saving the patient form.");
            validationError = getString(R.string.save_error_serializing_data);
            return false;
        }

        // Care team sync failures are only logged; the save goes on.
        CarePerson carePerson = CarePerson.createFromValues(uniqueId, carePersonId, 1, otherCarePersonNote);
        try {
            CareTeamUpdatedChange careTeamUpdatedChange = new CareTeamUpdatedChange(carePerson, getApplicationContext());
            DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(careTeamUpdatedChange);
        } catch (IOException e) {
            PMDUtils.logError(e, "Error trying to serialize care coordinator for sync");
        }

        if(PMDUtils.isMultiCensus(getApplicationContext())) {
            // The census group cache is refreshed after the groups were written in the batch
            // above.
            DatabaseHelper.get().getCensusGroups().refreshCache(getApplicationContext());
        }

        try {
			// The local care team row is replaced by deleting and then inserting.
			DatabaseHelper.get().getCareTeam().getBulkInserter(getApplicationContext()).deleteSingleRecord(carePerson);
            DatabaseHelper.get().getCareTeam().insertCarePerson(carePerson, getApplicationContext());
            if (logPatientDeactivation) {
                Singletons.getAnalyticsManager().getEvents().census().patientDeactivatedFromPatientDetails();
            }
		} catch (SQLException sqlException) {
			PMDUtils.logError(sqlException, "Error trying to store a care coordinator update in the local database.");
            validationError = getString(R.string.save_error_storing_data);
			return false;
		}

        // From here on this screen gets no local-data or message broadcasts, including the one
        // this save sends below. The saved encrypted patient then becomes the screen's patient.
        unregisterLocalDataChangedReceiver();
        patient = encryptedPatient;

        // The deactivated group ids are copied into a long array for the broadcast.
        long[] deactivatedCensusGroups = null;
        if(deactivatedFromCensusGroups != null) {
            List<Long> deactivatedCensusGroupsList = new ArrayList<>(deactivatedFromCensusGroups.keySet());
            deactivatedCensusGroups = new long[deactivatedCensusGroupsList.size()];

            for(int x = 0; x < deactivatedCensusGroups.length; x++) {
                deactivatedCensusGroups[x] = deactivatedCensusGroupsList.get(x);
            }
        }

        // The broadcast tells listeners which patient to reload and what kind of change it was.
        // didCreatePatient is true when the flags include CREATED.
        final LocalDataChangeIntentHelper updateDataHelper = new LocalDataChangeIntentHelper(uniqueId)
                .withNeedsPatientReloadFromDb(true)
                .withLocationOrRoundingOrOwningChange(locationOrRoundingOrOwningChanged)
                .withWasDischarge(wasDischarge)
                .withDeactivatedCensusGroups(deactivatedCensusGroups)
                .withDidCreatePatient((changedFlags & LocalChange.LOCAL_CHANGE_TYPE_PATIENT_CREATED) == LocalChange.LOCAL_CHANGE_TYPE_PATIENT_CREATED);

        // Document answers are saved under the patient id with visit id 0.
        if (templateAndDocumentLayout != null) {
        	templateAndDocumentLayout.saveInDatabaseAndSync(uniqueId, 0); // no visit
        }

        // Each remaining added or changed group gets its own other-updated change record. If one
        // fails to serialize, the records already stored are still synced and broadcast before the
        // method returns false.
        if(PMDUtils.isMultiCensus(getApplicationContext())) {
            List<Long> filteredKeys = new ArrayList<>(activeCensusGroupsAddedOrChangedFilteredForInserting.keySet());

            for(int x = 0; x < filteredKeys.size(); x++) {
                Patient patientToSync = patient.cloneWithNewCensusGroupForActivationOrDeactivation((activeCensusGroupsAddedOrChangedFilteredForInserting.get(filteredKeys.get(x))), true);
                try {
                    PatientUpdatedChange patientUpdatedChange = new PatientUpdatedChange(patientToSync, getApplicationContext(), LocalChange.LOCAL_CHANGE_TYPE_PATIENT_OTHER_UPDATED);
                    DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(patientUpdatedChange);
                } catch (IOException e) {
                    PMDUtils.logError(e, "Error trying to serialize created/updated patient for sync as the user is saving the patient form.");
                    validationError = getString(R.string.save_error_serializing_data);
                    SyncActions.syncNow(getApplicationContext());
                    updateDataHelper.sendBroadcast(getApplicationContext());
                    return false;
                }
            }
        }

        // Deactivated groups are sent the same way. The first one was removed above only when no
        // active group took the main change.
        if (PMDUtils.isMultiCensus(getApplicationContext()) && deactivatedFromCensusGroups != null) {
            List<Long> deactivatedCensusGroupIds = new ArrayList<>(deactivatedFromCensusGroups.keySet());

            for(int x = 0; x < deactivatedCensusGroupIds.size(); x++) {
                Patient patientToSync = patient.cloneWithNewCensusGroupForActivationOrDeactivation((deactivatedFromCensusGroups.get(deactivatedCensusGroupIds.get(x))), false);
                try {
                    PatientUpdatedChange patientUpdatedForDeactivation = new PatientUpdatedChange(patientToSync, getApplicationContext(), LocalChange.LOCAL_CHANGE_TYPE_PATIENT_OTHER_UPDATED);
                    DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(patientUpdatedForDeactivation);
                } catch (IOException e) {
                    PMDUtils.logError(e, "Error trying to serialize created/updated patient for sync as the user is saving the patient form.");
                    validationError = getString(R.string.save_error_serializing_data);
                    SyncActions.syncNow(getApplicationContext());
                    updateDataHelper.sendBroadcast(getApplicationContext());
                    return false;
                }
            }
        }

        SyncActions.syncNow(getApplicationContext());
        updateDataHelper.sendBroadcast(getApplicationContext());


        // Attachments added before the patient existed get the new id, are stored, and are then
        // cleared from the untethered list. Every attachment of the patient is then queued for
        // upload.
        if (patientAttachmentsRepository.untetheredAttachments.size() > 0) {
            for (PatientAttachment untetheredAttachment : patientAttachmentsRepository.untetheredAttachments) {
                untetheredAttachment.patientId = uniqueId;
                untetheredAttachment.mappingId = uniqueId;
                patientAttachmentsRepository.addPatientAttachment(this, patient, untetheredAttachment);
            }
            patientAttachmentsRepository.untetheredAttachments.clear();
            for (PatientAttachment attachment: patientAttachmentsRepository.getPatientAttachments(this, patient)) {
                PatientAttachmentUtils.queueAttachmentUpload(this, attachment, patient, patientAttachmentsRepository, true);
            }
        }
        return true;
    }
        
    /**
     * Strips dashes and spaces and accepts a blank value as 0 or exactly nine digits; anything
     * else gives -1. For example, "123-45-6789" becomes 123456789, blank gives 0, and "12345" or
     * nine non-digits give -1. Nine digits always fit in an int.
     */
    private int getSsnValue() {
    	EditText ssnEditText = PatientScreen.this.findViewById(R.id.patient_screen_ssn_edit_text_value);

        // Being "blank" is acceptable for SSN, so trim to handle this
        String ssnRawString = ssnEditText == null || StringUtils.isBlank(ssnEditText.getText().toString()) ? "0" : ssnEditText.getText().toString();

        String ssnTrimmedString = StringUtils.trim(StringUtils.remove(ssnRawString, '-'));

        try {
			if (ssnTrimmedString.length() == 9 || "0".equals(ssnTrimmedString)) {
				return Integer.valueOf(ssnTrimmedString);
			}

			throw new NumberFormatException("Cleaned up SSN is nonzero and is not the right length. (Length=" + ssnTrimmedString.length() + ")");
		}
		catch (NumberFormatException e) {
			PMDUtils.logComment("Invalid ssn entered by user - Length= " + ssnRawString.length());
			return -1;
		}
    }
    
    /**
     * Only the year is compared with the unknown-date marker.
     */
    private boolean hasAdmitDate() {
    	return admitDateYear != PMDUtils.getUnknownDate().getYear();
    }
    
    private boolean hasDischargeDate() {
    	return dischargeDateYear != PMDUtils.getUnknownDate().getYear();
    }
    
	/**
	 * Adds 1 because the fields hold 0-based months and Joda expects 1 to 12; month 0 becomes
	 * January.
	 */
	private LocalDate getAdmitDate() {
		return new LocalDate(admitDateYear, admitDateMonth + 1, admitDateDay);
	}
	
	private LocalDate getDischargeDate() {
		return new LocalDate(dischargeDateYear, dischargeDateMonth + 1, dischargeDateDay);
	}
    
	/**
	 * Opens VisitScreen for the patient with the defaults copied from the last visit. It asks
	 * about an empty cell phone unless the user said it cannot be obtained.
	 */
	private void goToCreateVisitScreen() {
		VisitScreen.newIntent(this, patient)
				.withLocationId(visitLocationId)
				.withReferringId(visitReferringId)
				.withReferringNote(visitReferringNote)
				.withDiagnosisIds(visitDiagnosisIds)
				.withDiagnosisNote(visitDiagnosisNote)
				.withChargeIds(visitChargeIds)
				.withModifierIds(visitModiferIds)
				.withChargeNote(visitChargeNote)
				.withPromptEmptyCellPhone(!demographicsBar.isCannotObtainCellPhone())
				.withMessageToBiller(PMDUtils.notNull(visitMessageToBiller))
				.startActivity(this);
	}
	
	/**
	 * Fills a VisitCreator from the patient's last visit and fills in the location, then copies
	 * its values into the visit fields. With no biller message it opens the visit screen and
	 * closes this one; otherwise it asks whether to copy the message first.
	 */
	private void goToCreateVisitScreenBasedOnLastVisit() {
		VisitCreator visitCreator = new VisitCreator(patient.getId(), DatabaseHelper.get().getUniqueIds().getUserId(this), locationId, 0);
		visitCreator.fillWithLastVisit(PatientScreen.this);
		visitCreator.backfillLocation(PatientScreen.this);

    	visitLocationId = visitCreator.getLocationId();
    	visitReferringId = visitCreator.getReferralId();
    	visitReferringNote = visitCreator.getOtherReferralNote();
    	visitChargeIds = ListUtils.toLongListList(visitCreator.getChargeIds());
    	visitChargeNote = visitCreator.getOtherChargeNote();
    	visitModiferIds = visitCreator.getChargeModifiers();
    	
    	visitDiagnosisIds = ListUtils.toLongListList(visitCreator.getDiagnoses().getDiagnosisIds());
    	visitDiagnosisNote = visitCreator.getDiagnoses().getDiagnosisNote();

        visitMessageToBiller = visitCreator.getVisitNoteDecrypted(this);
    	if (StringUtils.isBlank(visitMessageToBiller)) {
            goToCreateVisitScreen();
	    	finish();
    	}
    	else {
    		showDialog(DIALOG_PROMPT_COPY_MESSAGE_TO_BILLER);
    	}

	}
	
	/**
	 * Checks in a fixed order and stops at the first failure, which sets the message and the field
	 * to scroll to: rounding, location, SSN, MRN, documents, then the demographics bar. The bar's
	 * missing-cell-phone marker is reset first so that only a failure in this run sets it.
	 */
	private boolean isDataValid() {
        // Hide this before validation, only show it if validation fails on it
        demographicsBar.setValidationMissingCellPhone(false);

	    // An active patient needs a rounding provider unless the rounding row is hidden.
	    if (isPatientActive && !isRoundingHidden && roundingProviderId <= 0) {
	    	validationError = "You must choose a rounding provider.";
            validationErrorField = findViewById(R.id.patient_button_rounding);
	    	return false;
	    }

	    // A location is required except for a saved patient being kept inactive. For example, an
	    // inactive existing patient with no location passes, while a new patient with no location
	    // fails.
	    if (!(! isPatientActive && patient != null) && locationId <= 0) {
	    	validationError = getString(R.string.save_error_no_location);
	    	validationErrorField = findViewById(R.id.patient_button_location);
	    	return false;
	    }

	    if (getSsnValue() <= -1) {
	    	validationError = getString(R.string.patient_error_ssn_format);
	    	validationErrorField = findViewById(R.id.patient_screen_ssn_edit_text_value);
	        return false;
	    }

	    // The MRN is checked only when it is both required and shown.
	    if (isMrnRequired && ! isMrnHidden) {
		    	
		    	EditText mrnEditText = PatientScreen.this.findViewById(R.id.patient_screen_mrn_edit_text_value);
		    	String mrnValue = mrnEditText == null ? "" : mrnEditText.getText().toString();
		    	
		    	if (StringUtils.isBlank(mrnValue)) {
		    		validationError = getString(R.string.patient_error_mrn_required);
		    		validationErrorField = findViewById(R.id.patient_screen_mrn_edit_text_value);
		            return false;
		    	}
	    }

	    // The first invalid document question supplies the message, and its answer row is the
	    // scroll target when there is one.
	    if (templateAndDocumentLayout != null) {
    		EditValidationResult result = templateAndDocumentLayout.areDisplayedQuestionsSaveable(this);
    		if ( ! result.isValid()) {
    			validationError = result.getWarningLabel();
    			validationErrorField = null;
					QuestionContainer invalidQuestion = result.getInvalidQuestion();
					if(invalidQuestion != null) {
						validationErrorField = invalidQuestion.getAnswerRow();
					}
    			return false;
    		}
    	}

	    if (demographicsBar != null && !demographicsBar.isDataValid()) {
            validationError = getString(demographicsBar.getErrorStringId());
            validationErrorField = demographicsBar.getErrorView();
            return false;
        }

	    return true;
	}

	/*
	 * Decides whether the user has been editing and NOT saved.
	 */
	private boolean isDirty() {
		return isDirty || (demographicsBar != null && demographicsBar.isDirty()) || (templateAndDocumentLayout != null && templateAndDocumentLayout.isDirty());
	}
	
	/**
	 * Setting dirty records whether the edit was to an identifier or to another field, and never
	 * clears the other flag. Clearing resets both flags and also clears the bar and document
	 * layout.
	 */
	private void setDirty(boolean isDirty, boolean updatedMrnOrSsn) {
        this.isDirty = isDirty;
		if (isDirty) {
			if (updatedMrnOrSsn) {
				this.updatedMrnOrSsn = true;
			} else {
				this.updatedOtherField = true;
			}
		} else {
                if (demographicsBar != null) {
                demographicsBar.setDirty(false);
                }
			if (templateAndDocumentLayout != null) {
				templateAndDocumentLayout.setDirty(false);
			}
			this.updatedMrnOrSsn = false;
			updatedOtherField = false;
		}
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        // Called once per id; the activity reuses the returned dialog until removeDialog is
        // called, so state read while building it is fixed at first creation.
        switch (id) {
        // Both buttons open the visit screen and close this one; declining first sets the message
        // to null so it is not carried over.
        case DIALOG_PROMPT_COPY_MESSAGE_TO_BILLER: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_copy_message_to_biller))
            .setMessage(visitMessageToBiller)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.copy_the_message),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	goToCreateVisitScreen();
                    finish();
                }
            })
            .setNegativeButton(getString(R.string.dont_copy_the_message),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	visitMessageToBiller = null;
                	goToCreateVisitScreen();
                    finish();
                }
            });
            return builder.create();
        }
    	case ADMIT_DATE_PICKER_DIALOG_ID:
            /*
             * Default to the admit date if known, otherwise today in the profile's calendar.
             */
        	int year = Math.max(1900, hasAdmitDate() ? admitDateYear : PMDUtils.getProfileCalendar().getYear());
        	int month = hasAdmitDate() ? admitDateMonth : PMDUtils.getProfileCalendar().getMonthOfYear() - 1; // date months 0 - 11, joda months 1 - 12
        	int day = hasAdmitDate() ? admitDateDay : PMDUtils.getProfileCalendar().getDayOfMonth();

            DatePickerDialog dateDialog = new FixedDatePickerDialog(this,
                      new DatePickerDialog.OnDateSetListener() {
						@Override
						public final void onDateSet(DatePicker view, int yearSelected,
								int monthOfYear, int dayOfMonth) {
							admitDateYear = yearSelected;
                    		admitDateMonth = monthOfYear;
                    		admitDateDay = dayOfMonth;
                    		setDirty(true, false);
                    		// A future date is kept but warned about with a toast.
                    		if (new LocalDate(yearSelected, monthOfYear+1, dayOfMonth).isAfter(PMDUtils.getProfileCalendar())) {
                                Toast.makeText(getApplicationContext(), getString(R.string.patient_admit_date_in_the_future), Toast.LENGTH_LONG).show();
                    		}
                    		Button admitButton = findViewById(R.id.patient_button_admit_date);
                    		updateDateDisplay(admitButton, admitDateYear, admitDateMonth, admitDateDay);
						}
                      },
                      year, month, day);
            dateDialog.setTitle(R.string.patient_screen_admit_date_label_text);
			return dateDialog;
    	case DISCHARGE_DATE_PICKER_DIALOG_ID:
            /*
             * Default to the discharge date if known, otherwise today in the profile's calendar.
             */
            year = Math.max(1900, hasDischargeDate() ? dischargeDateYear : PMDUtils.getProfileCalendar().getYear());
            month = hasDischargeDate() ? dischargeDateMonth : PMDUtils.getProfileCalendar().getMonthOfYear() - 1; // date months 0 - 11, joda months 1 - 12
            day = hasDischargeDate() ? dischargeDateDay : PMDUtils.getProfileCalendar().getDayOfMonth();
            
            // Same rules as the admit picker, writing the discharge fields.
            dateDialog = new FixedDatePickerDialog(this,
                                                new DatePickerDialog.OnDateSetListener() {
                                                                    public final void onDateSet(DatePicker view, int yearSelected,
                                                                            int monthOfYear, int dayOfMonth) {
                                                                    	dischargeDateYear = yearSelected;
                                                                    	dischargeDateMonth = monthOfYear;
                                                                    	dischargeDateDay = dayOfMonth;
                                                                                setDirty(true, false);
                                                                                if (new LocalDate(yearSelected, monthOfYear+1, dayOfMonth).isAfter(PMDUtils.getProfileCalendar())) {
                                                                        			Toast.makeText(getApplicationContext(), getString(R.string.patient_discharge_date_in_the_future), Toast.LENGTH_LONG).show();
                                                                        		}
                                                                                Button dischargeButton = findViewById(R.id.patient_button_discharge_date);
                                                                                updateDateDisplay(dischargeButton, dischargeDateYear,
                                                                                        dischargeDateMonth, dischargeDateDay);
                                                                            }
                                                                        },
                                                                year, month, day);
            dateDialog.setTitle(R.string.patient_screen_discharge_date_label_text);
			return dateDialog;
    	case DOB_DATE_PICKER_DIALOG_ID:

			// Starts from the bar's DOB, or from the default DOB when none is set.
			LocalDate dob = Patient.getDob(this.demographicsBar.getPatientDob());
			if (dob == null) {
	            dob = PMDUtils.createPatientDefaultDob(this);
            }

    		DatePickerDialog dobDatePickerDialog = new FixedDatePickerDialog(this,
                                                new DatePickerDialog.OnDateSetListener() {
                                                                    public final void onDateSet(DatePicker view, int yearSelected,
                                                                            int monthOfYear, int dayOfMonth) {
                                                                    	// The picker's 0-based month is converted to 1 to 12
                                                                    	// for the bar.
                                                                    	demographicsBar.setDobAndDirty(yearSelected, monthOfYear+1, dayOfMonth);
                                                                    }
                                                                },
                                                dob);
		    dobDatePickerDialog.setTitle(R.string.patient_screen_dob_dialog_text);
			return dobDatePickerDialog;  
     
        // The positive button saves and, on success, clears dirty and runs the pending action. The
        // neutral button drops untethered attachments, reloads the fields and runs the action
        // without saving. Its label is chosen from whether a patient exists when the dialog is
        // first built.
        case DIALOG_DISCARD_PATIENT_CHANGES: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_discard_are_you_sure))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.discard_save),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                runAfterSavedSuccessfully = ()-> {
                                    setDirty(false, false);
                                    runAfterDiscardDialog.run();
                                };
                                tryToSaveAndPerformAction(runAfterSavedSuccessfully);
                            }
                    }).setNeutralButton(getString((patient == null ? R.string.discard_undo_patient : R.string.discard_undo_changes)),
                           new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setSaveInProgress(false);
                                discardUntetheredAttachments();
                                populateVariablesFromCachedPatientOrIntent(); // resets the screen to non-dirty state
                                runAfterDiscardDialog.run();
                            }
                    });
          return builder.create();
        }
        
        // Rebuilt on each show because handleValidationError removes the cached one first. The
        // saving state is cleared so the user can try again.
        case DIALOG_VALIDATION_ERROR: {

            setSaveInProgress(false);

            // Setup the actual dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(validationError)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), (dialog, which)-> dialog.cancel());

            // Offer to save without a cell phone when that is what failed validation
            if(demographicsBar.isValidationMissingCellPhone()) {
                builder.setNeutralButton(getString(R.string.patient_validation_cell_phone_cannot_obtain), (dialog, which)-> {
                        demographicsBar.setCannotObtainCellPhone(true);
                        if(isDataValid()) {
                            tryToSaveAndPerformAction(runAfterSavedSuccessfully);
                        }
                    });
            }

            // Reset the validation error code for prompts
            validationError = null;
            return builder.create();
        }
        // The last visit is read and the builder made in an AsyncTask, and get() waits here for
        // it. If that fails, the error is logged and the break passes the id to the superclass.
        case DIALOG_DO_YOU_WANT_TO_CREATE_ANOTHER_DRAFT:
        	AsyncTask<Void, Void, AlertDialog.Builder> builderTask = new AsyncTask<Void, Void, AlertDialog.Builder>() {

        		@Override
        		protected AlertDialog.Builder doInBackground(Void... params) {
        			final Visit finalLastVisit = DatabaseHelper.get().getVisits().getLastVisitForPatientWithExtras(patient.getId(), getApplicationContext());
        			AlertDialog.Builder alertbuilder = new AlertDialog.Builder(PatientScreen.this);
        			alertbuilder.setMessage(getString(R.string.dialog_create_another_draft_are_you_sure))
        	 		       .setCancelable(true)
        	 		       .setPositiveButton(getString(R.string.create_another_draft_yes),
        	 		    		   new DialogInterface.OnClickListener() {
                                   // Yes prepares another new visit from the last one. Edit opens
                                   // the existing draft. Cancel only closes the dialog. Edit and
                                   // Cancel also clear the saving state left by the save.
                                   public final void onClick(DialogInterface dialog, int id) {
                                       goToCreateVisitScreenBasedOnLastVisit();
                                   }
        	 		    	   })
        	 		    	   .setNeutralButton(getString(R.string.edit_existing_draft),
                                       new DialogInterface.OnClickListener() {
                                           public final void onClick(DialogInterface dialog, int id) {
                                               setSaveInProgress(false);
                                               VisitScreen.newIntent(getScreen(), patient)
                                                       .withExistingVisit(finalLastVisit)
                                                       .startActivity(getScreen());
                                           }
                                       })
        				   .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        					   					public final void onClick(DialogInterface dialog, int id) {
        					   						setSaveInProgress(false);
        					   						dialog.cancel();
        					   					}
                                   });
        			return alertbuilder;
        		}


        	}.execute();

			try {
	        	AlertDialog.Builder builderContents = builderTask.get();
	        	return builderContents.create();
			} catch (Exception e) {
				PMDUtils.logError(e, "Could not run AsyncTask in the background to get last visit for patient " + patient.getId());
			}
			break;
        // Yes closes this screen with "Last, First" from the bar as the new census filter,
        // skipping the dirty prompt.
        case DIALOG_DUPE_CHECKER_CHOOSE_OTHER:
        		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
    			alertbuilder.setMessage(getString(R.string.dialog_go_to_duplicate_instead_of_create))
    	 		       .setCancelable(true)
    	 		       .setPositiveButton(getString(R.string.duplicate_go_yes),
    	 		    		   new DialogInterface.OnClickListener() {
                               public final void onClick(DialogInterface dialog, int id) {
                            	   String lastName = demographicsBar.getLastName();
                            	   String firstName = demographicsBar.getFirstName();
                            	   finishWithoutDirtyPrompt(lastName + ", " + firstName);
                               }
    	 		    	   })
    				   .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    					   					public final void onClick(DialogInterface dialog, int id) {
    					   						dialog.cancel();
                               }
    			});
    			return alertbuilder.create();
        // Offers creating a visit for the inactive patient, or returning to the visit when visit
        // creation is not allowed.
        case DIALOG_MORE_COMMANDS:
            AlertDialog.Builder moreCommandsBuilder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.dialog_more_actions_title);

            if (allowCreateVisit) {
                moreCommandsBuilder.setPositiveButton(getString(R.string.patient_label_create_visit_inactive),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                createVisitActiveOrInactive();
                        }
                });
            } else {
                moreCommandsBuilder.setPositiveButton(getString(R.string.patient_label_return_to_visit),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
            }


            return moreCommandsBuilder.create();
        case PROMPT_TO_UNLOCK_DEMOGRAPHICS:
            AlertDialog.Builder unlockBuilder = new AlertDialog.Builder(this)
                    .setMessage(R.string.patient_unlock_demographics_prompt)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.demographics_prompt_unlock), new DialogInterface.OnClickListener() {
                        // Unlocking hides the fixed container and removes the current bar. A new
                        // bar with editable arguments is then put in the scrollable container, and
                        // it gets the same click listeners.
                        public final void onClick(DialogInterface dialog, int id) {

                            View demographicsBarContainer = findViewById(R.id.demographics_bar_container);
                            if(demographicsBarContainer != null) {
                                demographicsBarContainer.setVisibility(View.GONE);
                            }

                            if(demographicsBar != null) {
                                FragmentTransaction fragmentRemoval = getSupportFragmentManager().beginTransaction();
                                fragmentRemoval.remove(demographicsBar);
                                fragmentRemoval.commit();
                            }

                            demographicsBar = new DemographicsBar();
                            demographicsBar.setClinicalNoteClickListener(clinicalNoteClickListener);
                            demographicsBar.setUnlockDemographicsListener(unlockDemographicsListener);
                            
                            Bundle barArguments = DemographicsBar.createArguments(patient, getPatientFullNameFromCacheOrIntent(), true, null, false, true, false,  false);
                            demographicsBar.setArguments(barArguments);

                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.demographics_bar_scrollable_container, demographicsBar, "demographics_bar");
                            fragmentTransaction.commit();

                            View demographicsBarScrollableContainer = findViewById(R.id.demographics_bar_scrollable_container);
                            if (demographicsBarScrollableContainer != null) {
                                demographicsBarScrollableContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            return unlockBuilder.create();

        default:
            break;
        }
        // Ids not handled above are left to the superclass.
        return super.onCreateDialog(id);
    }

    private void chooseLocationOrAutoPopulate() {
    	chooseLocationOrAutoPopulate(false, null);
    }
    
	/**
	 * When not forced and there is exactly one location, it is chosen at once; otherwise the
	 * location list opens, preselecting the given id when one is passed.
	 */
	private void chooseLocationOrAutoPopulate(boolean forceToScreen, Long selectedLocationId) {

		List<DatabaseInsertable> locationsList = DatabaseHelper.get().getList(1L, getApplicationContext()); // locations list
		if (!forceToScreen && locationsList != null && locationsList.size() == 1) {
			onLocationChosen(locationsList.get(0).getId());
		}
		else 
		{
            final LocationsListIntentHelper locationListIntentHelper = ListActivityFactory.newLocationsIntent(this);
            if (selectedLocationId != null) {
                locationListIntentHelper.withSelectedId(selectedLocationId);
            }
            locationListIntentHelper.forActivityResult().start(this, RESULT_CHOOSE_LOCATION);
        }
	}
	
	/**
	 * Selections of 0 or less are ignored, leaving the current location and dirty state unchanged.
	 */
	private void onLocationChosen(long locationIdChosen) {
        if(locationIdChosen > 0) {
            setLocationId(locationIdChosen);
            setDirty(true, false);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result never changes anything here.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch(requestCode) {
            case 8:
            case 13:
                // camera attachment results
                importCameraActivityAttachment(data);
            break;
            case RESULT_CHOOSE_ROUNDING:
                ProvidersListIntentHelper providersList = ListActivityFactory.parseProvidersIntent(data);
                // An empty selection (0) leaves the rounding provider as it was.
                long roundingProviderSelected = providersList.getFirstSelectionOrZero();
                if(roundingProviderSelected > 0) {
                    setRoundingProviderId(roundingProviderSelected);

                    // The census group entry is replaced with the new provider, so the save-time
                    // comparison sees a changed profile and writes it.
                    if (PMDUtils.isMultiCensus(getApplicationContext()) && censusGroups != null) {
                        Long selectedCensusGroupId = getSelectedCensusGroupId();
                        if (selectedCensusGroupId == null) {
                            PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Handling CHOOSE_ROUNDING result on multi-census patient with no selected census group"));
                        } else {
                            // Replace the census group entry with the new rounding provider
                            censusGroups.remove(selectedCensusGroupId);
                            censusGroups.put(selectedCensusGroupId, new CensusGroup(selectedCensusGroupId, patient.getId(), roundingProviderSelected));
                        }
                    }

                    setDirty(true, false);
                }
            break;
            case RESULT_CHOOSE_LOCATION:
                long locationIdChosen = ListActivityFactory.parseLocationsResult(data)
                        .getFirstSelectionOrZero();
                onLocationChosen(locationIdChosen);
        break;
        case RESULT_CHOOSE_PCP:
            ReferralsListIntentHelper referralsList = ListActivityFactory.parseReferralsResult(data);
            long pcpIdChosen = referralsList.getFirstSelectionOrZero();
            // 0 is accepted and clears the PCP. For example, choosing "other" with the text "Dr X"
            // stores ID_OTHER with that note and shows the note, while 0 shows an empty name.
            if (pcpIdChosen >= 0) {

                boolean pcpChosenIsOther = pcpIdChosen == Referral.ID_OTHER;
                pcpId = pcpIdChosen;
                otherPcpNote = pcpChosenIsOther ? referralsList.getOtherText() : "";

                if(pcpId > 0) {
                    pcpName = pcpChosenIsOther ? otherPcpNote :
                            DatabaseHelper.get().getReferrals().getReferralName(pcpId, getApplicationContext());
                } else {
                    pcpName = "";
                }

                Button pcp = PatientScreen.this.findViewById(R.id.patient_button_pcp);
                if (pcp != null) {
                    pcp.setText(pcpName);
                }

                setDirty(true, false);

            }
            break;
        case RESULT_CHOOSE_OWNING:
            ProvidersListIntentHelper owningProviderList = ListActivityFactory.parseProvidersIntent(data);
            long owningProviderIdChosen = owningProviderList.getFirstSelectionOrZero();
            // 0 clears the owning provider and its name.
            if (owningProviderIdChosen >= 0) {
                owningProviderId = owningProviderIdChosen;
                owningProviderName = (owningProviderId > 0 ?
                		DatabaseHelper.get().getProfiles().getProfileName(owningProviderId, getApplicationContext()) : "");

                Button owningProvider = PatientScreen.this.findViewById(R.id.patient_button_owning);
                if (owningProvider != null) {
                	owningProvider.setText(owningProviderName);
                }

                setDirty(true, false);
            }
            break;
        case RESULT_CHOOSE_CARE_COORDINATOR:
             ReferralsListIntentHelper referralsListIntentHelper = ListActivityFactory.parseReferralsResult(data);
             long careCoordinatorIdChosen = referralsListIntentHelper.getFirstSelectionOrZero();
             // Same rules as the PCP: 0 clears, and "other" keeps the typed note as the name.
             if (careCoordinatorIdChosen >= 0) {
                 boolean isOther = careCoordinatorIdChosen == Referral.ID_OTHER;
                 carePersonId = careCoordinatorIdChosen;
                 otherCarePersonNote = (isOther ? referralsListIntentHelper.getOtherText() : "");
                 if(carePersonId > 0) {
                     carePersonName = (isOther ? otherCarePersonNote :
                             DatabaseHelper.get().getReferrals().getReferralName(carePersonId, getApplicationContext()));
                 } else {
                     carePersonName = "";
                 }
                 Button careCoordinator = PatientScreen.this.findViewById(R.id.patient_screen_care_coordinator_button);
                 if (careCoordinator != null) {
                	 careCoordinator.setText(carePersonName);
                 }

                 setDirty(true, false);
             }
        break;
        case RESULT_SEND_MESSAGE:
            // Lets the participant list's result start the compose follow-up built when the
            // message button was tapped.
            MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data)
                    .handleFollowUpIntent(this);
        case RESULT_NEW_PATIENT_INVITATION:
            // After the contact is added, opens a message to it. With a phone present, the invite
            // is marked pending in memory. The screen closes if nothing is unsaved.
            if (data != null) {
                PatientContact updatedPatientContact = MessagesAddContactScreen.parseResult(data).getUpdatedPatientContact();
                if(updatedPatientContact != null) {
                    ComposeSingleMessageScreenIntentHelper newMessageIntent = ComposeSingleMessageScreen.newIntent(PatientScreen.this)
                            .withPatientContacts(
                                (updatedPatientContact == null ? new ArrayList<>() :
                                    new ArrayList<>(Arrays.asList(updatedPatientContact))));

                    newMessageIntent.startActivity(PatientScreen.this);
                    if (!StringUtils.isBlank(updatedPatientContact.getPhone())) {
                        updateInMemoryInviteInfo(updatedPatientContact.getPhone(), PatientInviteStatus.PENDING);
                    }
                    if (!isDirty()) {
                        finish();
                    }
                }
            }
            break;
        case RESULT_CHOOSE_CENSUS_GROUP:
            // Groups in the original snapshot but missing from the result move to the deactivated
            // map, and groups in the result are taken off it. For example, original {1, 2}, result
            // {2, 3} and selected group 1 put group 1 in the deactivated map and make the patient
            // inactive. It relies on both maps having been set before the census screen opened.
            PatientCensusGroupsScreenResultHelper resultHelper = PatientCensusGroupsScreen.parseResult(data);
            HashMap<Long, CensusGroup> resultCensusGroups = resultHelper.getCensusGroups();
            if(resultCensusGroups != null) {
                for(Long originalCensusGroupId : originalCensusGroups.keySet()) {
                    if(!resultCensusGroups.containsKey(originalCensusGroupId)) {
                        Long censusGroupId = originalCensusGroupId;
                        if(censusGroups.get(censusGroupId) != null) {
                            deactivatedFromCensusGroups.put(censusGroupId, censusGroups.get(censusGroupId));
                        }
                    }
                }
                for (Long activeCensusGroupId : resultCensusGroups.keySet()) {
                    if (deactivatedFromCensusGroups.containsKey(activeCensusGroupId)) {
                        deactivatedFromCensusGroups.remove(activeCensusGroupId);
                    }
                }
                this.censusGroups = resultCensusGroups;

                Long selectedCensusGroupId = getSelectedCensusGroupId();
                if (selectedCensusGroupId == null) {
                    throw new IllegalStateException("Handling CHOOSE_CENSUS_GROUP result with no selected census group");
                }
                // Active means still belonging to the currently selected census group.
                isPatientActive = this.censusGroups.containsKey(selectedCensusGroupId);

                hideShowActiveFields(patient != null && patient.isActive() && !isPatientActive, false);
                updateCensusManagementList();
                setDirty(true, false);
            }
            // A rounding provider or location returned from the census screen replaces the current
            // one only when positive.
            if(resultHelper.getRoundingProviderId() > 0) {
                setRoundingProviderId(resultHelper.getRoundingProviderId());
                setDirty(true, false);
            }
            if(resultHelper.getLocationId() > 0) {
                setLocationId(resultHelper.getLocationId());
                setDirty(true, false);
            }
           break;
           case TemplateAndDocumentLayout.RESULT_QUESTION_UPDATED: {
                // document question result
                if (templateAndDocumentLayout == null) {
                    return;
                }

                // Focus is cleared so the focused field does not keep stale input over the new
                // answer.
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    focusView.clearFocus();
                }

                DocumentQuestionResultIntentHelper result
                    = TemplateAndDocumentLayout.parseResult(data);

                // Only an answer marked dirty is applied to the layout.
                if (result.getIsDirty()) {
                    long templateId = result.getTemplateId();
                    long questionId = result.getQuestionId();
                    String value = result.getAnswer();
                    String color = result.getColor();
                    templateAndDocumentLayout.answerChanged(templateId,
                        questionId, value, color);
                }
            }
            break;
            case REQUEST_CODE_ATTACHMENTS_LISTVIEW: {
                // Only an OK result carries the edited list of untethered attachments, which
                // replaces the repository's list and is rendered again.
                if (resultCode != RESULT_OK) return;
                ArrayList<PatientAttachment> listOfAttachments = (ArrayList<PatientAttachment>) data.getSerializableExtra("untetheredAttachments");
                if (listOfAttachments != null) {
                    patientAttachmentsRepository.untetheredAttachments = listOfAttachments;
                    renderAttachments(patientAttachmentsRepository.untetheredAttachments, false);
                }
            }
        }
    }

    /**
     * Looks up the name and updates the button in one step, so the id, name and text stay in step.
     */
    private void setLocationId(long locationId) {
        this.locationId = locationId;
        locationName = DatabaseHelper.get().getLocations().getLocationName(locationId, getApplicationContext());

        Button location = PatientScreen.this.findViewById(R.id.patient_button_location);
        if (location != null) {
        	location.setText(locationName);
        }
    }
    
    /**
     * Same pattern as setLocationId, for the rounding provider.
     */
    private void setRoundingProviderId(long roundingProviderId) {
        this.roundingProviderId = roundingProviderId;
        roundingProviderName = DatabaseHelper.get().getProfiles().getProfileName(roundingProviderId, getApplicationContext());

        Button roundingProvider = PatientScreen.this.findViewById(R.id.patient_button_rounding);
        if (roundingProvider != null) {
        	roundingProvider.setText(roundingProviderName);
        }
    }
    
    /**
     * Shows month/day/year with a 1-based month, so month 0 and day 5 read as "1/5/" and then the
     * year. The unknown-date year shows blank.
     */
    private void updateDateDisplay(Button button, int year, int month, int day) {
        if (button != null) {
        	if (PMDUtils.getUnknownDate().getYear() == year) {
        		button.setText("");
        	}
        	else {
	       		 StringBuilder dateBuilder = new StringBuilder();
	
	       		 dateBuilder.append(month+1).append('/').append(day).append('/').append(year);
	       		 button.setText(dateBuilder);
        	}
       	}
    }
    
    /**
     * Refreshes the parts affected by each downloaded data type. Visits reload the history,
     * questions rebuild the documents, and preferences refresh the chat views and conversations
     * when the messaging permission changed. Patients reload this patient's invite info.
     */
    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> downloadedDataTypes, boolean wasSuccessful) {
    	for (int dataType : downloadedDataTypes) {
            if (dataType == SyncFetchIntentService.DATABASE_VISITS) { // visits
            	initializeVisitHxListAndCreateVisitButton();
            } else if (dataType == SyncFetchIntentService.DATABASE_QUESTIONS) { // metadata
                buildAndDisplayDocuments();
            } else if (dataType == SyncFetchIntentService.DATABASE_PREFERENCES) { // role features
                final boolean newCanMessageWithPatients = PMDUtils.canMessageWithPatients(getApplicationContext());
                if (newCanMessageWithPatients != canMessageWithPatients) {
                    canMessageWithPatients = newCanMessageWithPatients;
                    updateChatViews();
                    populateConversationList();
                }
            } else if (dataType == SyncFetchIntentService.DATABASE_PATIENTS && canMessageWithPatients && patient != null) { // patients
                new AsyncTask<Void, Void, Patient>() {

                    @Override
                    protected Patient doInBackground(Void... voids) {
                        return DatabaseHelper.get().getPatients().getPatient(patient.getId(), getApplicationContext(), false);
                    }

                    @Override
                    protected void onPostExecute(Patient patientWithUpdatedInviteyStatus) {
                        if (patientWithUpdatedInviteyStatus != null) {
                            updateInMemoryInviteInfo(patientWithUpdatedInviteyStatus.getCellPhone(), patientWithUpdatedInviteyStatus.getInviteStatus());
                        }
                    }
                }.execute();
            }

    	}
    }

    /**
     * Needs a saved patient. Updates the phone button and the chat views only when the value
     * actually changed.
     */
    private void updateInMemoryInviteInfo(String cellPhone, PatientInviteStatus inviteStatus) {

            if (!StringUtils.equals(cellPhone, patient.getCellPhone())) {
                patient.setCellPhone(cellPhone);
                Button phoneButton = PatientScreen.this.findViewById(R.id.contact_patient_cell_phone);
                if (phoneButton != null) {
                    phoneButton.setText(PMDUtils.notNull(patient.getCellPhone())); // can handle null phones
                }
            }

            if (!patient.getInviteStatus().equals(inviteStatus)) {
                patient.setInviteStatus(inviteStatus);
                updateChatViews();
            }
    }

    
    /**
     * Handles only broadcasts for this patient. A clinical note change updates the in-memory
     * patient, question data rebuilds the documents, and anything else reloads the visit history.
     */
    private BroadcastReceiver localDataChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	if ( ! LocalDataChangeIntentHelper.isMatchingIntent(intent)) {
        		return;
        	}
			final LocalDataChangeIntentHelper intentHelper = new LocalDataChangeIntentHelper(intent); 
            long patientIdHint = intentHelper.getPatientId();
            if(patient != null && patientIdHint > 0 && patientIdHint == patient.getId()) 
            {
                if (intentHelper.hasClinicalNoteChanged()) {
                    patient = patient.cloneWithNewClinicalNote(context, intentHelper.getClinicalNoteChangedText());
                } else if(new LocalDataChangeIntentHelper(intent).hasQuestionDataChanged()) {
                    buildAndDisplayDocuments();
                } else {
                    initializeVisitHxListAndCreateVisitButton();
                }
            }
        }
    };

    /**
     * Reloads the conversations whenever messages are reloaded; other intents are ignored.
     */
    private BroadcastReceiver messagesChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!MessagesTableHelper.isMessagesReloadedBroadcast(intent)) {
                return;
            }

            populateConversationList();
        }
    };

	private void buildAndDisplayDocuments() {
		buildAndDisplayDocuments(null);
	}
	
	/**
	 * The layout is created only on the first call, with the patient id at that time (0 when new).
	 * It is read-only for staff who cannot edit the census. Later calls only rebuild the displayed
	 * documents, and the saved state is used only at creation.
	 */
	private void buildAndDisplayDocuments(Bundle savedInstanceState) {
        long patientId = patient != null ? patient.getId() : 0;
        
		if (templateAndDocumentLayout == null) {
			templateAndDocumentLayout = new TemplateAndDocumentLayout(this, patientId, 0, // visit ID
                (roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF && !canStaffEditMobileCensus),
                    (TableLayout)findViewById(R.id.documents_table),
                    savedInstanceState) {
                @Override
                protected void startActivityForResult(ActivityForResultHelper intentHelper, int requestCode) {
                    // Document question screens are started from this activity, so their results
                    // arrive in onActivityResult as RESULT_QUESTION_UPDATED.
                    intentHelper.start(getScreen(), requestCode);
                }
            };
		}
    	templateAndDocumentLayout.buildAndDisplayDocuments(null, null);
	}

    @Override
    public void loadMore() {
        //unused method
    }

    @Override
    public void conversationTapped(String conversationKey, Conversation conversation, int adapterIndex) {
        // Opens the tapped conversation at its latest message.
        this.openMessageScreen(conversationKey, conversation.getLatestMessageLocalId(), true);
    }

    @Override
    public void conversationDeleteArchiveTapped(String conversationKey, Conversation conversation,
                                             int adapterIndex, View view) {
        // The delete or archive is applied through the current adapter and then written to the
        // database for sync.
        ConversationListView.performDeleteOrArchive(conversationAdapter, conversation,
                adapterIndex, view, this,
                ()->saveMessageDeleteInDatabaseAndSync(conversationKey, "PatientScreen"));
    }

	/**
	 * Staff who cannot edit the census get a Done button and disabled fields and pickers. Everyone
	 * else gets Save and editable controls.
	 */
	private void showHideFieldsForNursePcpVersion() {
        boolean isEnableStatus = (roleVersionOfApp != RoleUtils.ROLE_NURSE_OR_STAFF || canStaffEditMobileCensus);
        
		Button makeActive = (Button) findViewById(R.id.patient_save);
		if (makeActive != null) {
			if (roleVersionOfApp == RoleUtils.ROLE_NURSE_OR_STAFF && !canStaffEditMobileCensus) {
				makeActive.setText(R.string.app_label_done);
			} else {
				makeActive.setText(R.string.label_save);
			}
		}
		EditText room = (EditText) findViewById(R.id.patient_screen_room_edit_text_value);
        if (room != null) {
        	room.setEnabled(isEnableStatus);
        }
        EditText mrn = (EditText) findViewById(R.id.patient_screen_mrn_edit_text_value);
        if (mrn != null) {
        	mrn.setEnabled(isEnableStatus);
        }
        EditText ssn = (EditText) findViewById(R.id.patient_screen_ssn_edit_text_value);
        if (ssn != null) {
        	ssn.setEnabled(isEnableStatus);
        }
        
		Button round = (Button) findViewById(R.id.patient_button_rounding);
        if (round != null) {
        	round.setEnabled(isEnableStatus);
        }
		Button loc = (Button) findViewById(R.id.patient_button_location);
        if (loc != null) {
        	loc.setEnabled(isEnableStatus);
        }
		Button careCoordinator = (Button) findViewById(R.id.patient_screen_care_coordinator_button);
        if (careCoordinator != null) {
        	careCoordinator.setEnabled(isEnableStatus);
        }
		Button pcp = (Button) findViewById(R.id.patient_button_pcp);
        if (pcp != null) {
        	pcp.setEnabled(isEnableStatus);
        }
		Button owning = (Button) findViewById(R.id.patient_button_owning);
        if (owning != null) {
        	owning.setEnabled(isEnableStatus);
        }
		Button admitDate = (Button) findViewById(R.id.patient_button_admit_date);
        if (admitDate != null) {
        	admitDate.setEnabled(isEnableStatus);
        }
		Button dischargeDate = (Button) findViewById(R.id.patient_button_discharge_date);
        if (dischargeDate != null) {
        	dischargeDate.setEnabled(isEnableStatus);
        }
	}

    private static class ResultIntentHelperStub {
        String newCensusFilter;
    }

    private static class IntentHelperStub {
        boolean allowCreateVisit;
        boolean hideMoreVisitActions;
        boolean isCreate;
        boolean isFromVisit;
        Patient patient;
        String patientFullName;
        String patientLocationIds;
    }
}
