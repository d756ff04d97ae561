/*
 * Drives the screen where a user creates, edits, views, approves or deletes one patient visit.
 * onCreate fills the visit fields from an existing Visit or from the launch extras, then
 * loadVisitDataAndUpdateUi looks up names and code lists on a database thread and applies them to
 * the views on the UI thread. Every user change goes through setDirtyAndRunEditsAndICD10Checks,
 * which reruns the VisitHelper edits and the ICD-10 check and refreshes the code lists, edit
 * questions and documents. Saving validates on the UI thread with isDataValid, then
 * saveVisitInDatabaseAndSync queues sync changes, writes local records, starts a sync and
 * broadcasts the change.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.ComponentUtils;
import com.fenrolio.android.common.ContentImportHandle;
import com.fenrolio.android.common.GenericDialogActivity;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.CensusGroup;
import com.fenrolio.android.data.ChargeCode;
import com.fenrolio.android.data.DiagnosisCode;
import com.fenrolio.android.data.Edit;
import com.fenrolio.android.data.EditTemplateOutput;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.LocalChange;
import com.fenrolio.android.data.Location;
import com.fenrolio.android.data.MappingType;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientCellPhoneUpdatedChange;
import com.fenrolio.android.data.PatientUpdatedChange;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.Referral;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.data.VisitApprovedChange;
import com.fenrolio.android.data.VisitCreatedChange;
import com.fenrolio.android.data.VisitDeletedChange;
import com.fenrolio.android.data.VisitUpdatedChange;
import com.fenrolio.android.data.WeightContext;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.ChargeCodeTableHelper;
import com.fenrolio.android.database.DatabaseAdapter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.database.ModifiersTableHelper;
import com.fenrolio.android.database.NoUniquesAvailableException;
import com.fenrolio.android.database.PatientsTableHelper;
import com.fenrolio.android.database.VisitAttachmentTuple;
import com.fenrolio.android.searchablelists.CensusGroupsListIntentHelper;
import com.fenrolio.android.searchablelists.ChargeCodeListActivityIntentHelper;
import com.fenrolio.android.searchablelists.ChargeDetailsIntentHelper;
import com.fenrolio.android.searchablelists.DiagnosesListIntentHelper;
import com.fenrolio.android.searchablelists.ListActivityFactory;
import com.fenrolio.android.searchablelists.ProvidersListIntentHelper;
import com.fenrolio.android.searchablelists.ReferralsListIntentHelper;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.DownloadQueueManager;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.ui.recyclerview.OnItemClickListener;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.visits.ChargeDiffCallback;
import com.fenrolio.android.visits.DiagnosisDiffCallback;
import com.fenrolio.android.visits.DiagnosisOrChargeAdapter;
import com.fenrolio.android.visits.DiagnosisOrChargeType;
import com.fenrolio.android.visits.VisitCreator;
import com.fenrolio.android.visits.VisitHelper;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.primitives.LongList;
import org.apache.commons.collections.primitives.adapters.ListLongList;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

/**
 * Inherits attachmentHandler, the attachment import and viewer helpers and syncNow from its
 * superclass chain. Dialogs use the platform's managed showDialog and onCreateDialog mechanism, so
 * each dialog is built once per id and then reused until removeDialog is called for that id.
 */
public final class VisitScreen extends PMDAttachmentUtils {

    private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "VisitScreen");

    /**
     * True when the launch intent carried a Visit. It makes the save queue an update instead of a
     * create, skips the location-access check on load, and keeps patient moves, deactivation and
     * cell-phone updates out of the save.
     */
    private boolean isUpdateExistingVisit;
    /**
     * Set from the existing visit for the current user; it only decides whether the feedback text
     * is shown in the alert red or in black.
     */
    private boolean isRejection;
    /**
     * True when an existing visit is not a draft for the current user. Read-only hides every
     * editing control, skips the edits and makes isDirty() return false, so leaving the screen
     * never prompts.
     */
    private boolean isReadOnly = false;
    /**
     * Zero for a new visit. Attachment broadcasts are matched against it, and it is passed to the
     * edits, the edit questions and the document layout.
     */
    private long existingVisitId;
    /**
     * Positive only when the visit is started from an appointment; such visits start with census
     * group 0 and never move or deactivate the patient on save.
     */
    private long fromAppointmentId;
    private String appointmentDescription;
    private DemographicsBar demographicsBar;
    private boolean promptEmptyCellPhone;
    private Patient patient;
    /**
     * Visit date parts. visitMonth is zero-based, as DatePicker uses it, so every LocalDate built
     * from these fields adds 1 to the month.
     */
    private int visitDay;
    private int visitMonth;
    private int visitYear;
    /**
     * The existing visit's creator, or the current user for a new visit; it is shown on read-only
     * screens and stored on the saved Visit.
     */
    private long providerId;
    private long locationId;
    private String locationName;
    private long referringId;
    private String referringName;
    private String otherReferringNote;
    /**
     * Ordered diagnosis ids, reorderable by dragging. It can be null until the launch extras or
     * the stored visit supply it, so every reader checks for null first.
     */
    private List<Long> diagnosisIds;
    private String otherDiagnosisNote;
    private List<Long> chargeIds;
    private String otherChargeNote;
    /**
     * Charge id to its modifier ids. Removing a charge removes its entry, and the charge detail
     * screen replaces one charge's entry at a time.
     */
    private HashMap<Long, List<Long>> modifierIds = new HashMap<>();
    /**
     * Charge id to the diagnosis ids linked to that charge. Each linked id should still be in
     * diagnosisIds; removeMissingLinkedDiagnoses prunes the lists after removals and again right
     * before saving.
     */
    private HashMap<Long, List<Long>> linkedDiagnosisIds = new HashMap<>();
    /**
     * Set by the approve button and by the delete confirmation; together they decide which local
     * changes the save queues. A failed save clears approveOnSave again.
     */
    private boolean approveOnSave;
    private boolean deleteOnSave;

    /**
     * Never both true: a mid-level user gets a supervising provider field, and other users get an
     * assisting field only when their group has mid-level providers.
     */
    private boolean hasAssisting;
    private boolean hasSupervising;
    /**
     * Profile id of the assisting or supervising provider; zero means none, and when
     * hasSupervising is set a zero fails validation.
     */
    private long assistingSupervisingId;
    private String assistingSupervisingName;
    /**
     * Set once the user answers the discharge-code question, so a repeated save does not ask it
     * again; deactivateOnSave holds the answer given.
     */
    private boolean choseWhetherToDeactivate;
    private boolean deactivateOnSave;
    /**
     * Message for the validation dialog. It is cleared when that dialog is built and at the start
     * of isDataValid, and a failed save with a blank message shows no dialog at all.
     */
    private String validationError;
    /**
     * View the screen scrolls to and focuses when an error is handled; handleValidationError
     * clears it after use so it is applied once.
     */
    private View validationErrorField;
    /**
     * Becomes true once the user confirms a future visit date, so later validation runs on this
     * screen skip that question.
     */
    private boolean okayWithFutureVisitDate = false;
    /**
     * Discharge date parts with a zero-based month, read only when the patient is deactivated on
     * save. The discharge date dialog overwrites them, and its skip button saves with whatever
     * they hold.
     */
    private int dischargeDateYear = 1881;
    private int dischargeDateMonth = 1;
    private int dischargeDateDay = 1;
    /**
     * Created once by buildAndDisplayDocuments and null before that. It owns the document
     * questions, their own dirty state, their saved state and their saving under the visit id.
     */
    private TemplateAndDocumentLayout templateAndDocumentLayout;
    private DiagnosisOrChargeAdapter diagnosisAdapter;
    private DiagnosisOrChargeAdapter chargeAdapter;
    private String feedback;
    private long censusGroupId;
    private String censusGroupName;
    /**
     * Index where a diagnosis picked from an edit question's answers is inserted. The diagnosis
     * list screen returns a new value, and an index beyond the list is reset to 0 before use.
     */
    private int positionToInsertDiagnoses = 0;
    /**
     * Raw dirty flag set by user changes, drags and restored state; isDirty() combines it with
     * read-only mode and the document layout's own flag.
     */
    private boolean isDirty;
    /**
     * True when the screen is recreated from a saved state that was dirty; then the stored visit's
     * codes, mappings and message do not overwrite the restored ones.
     */
    private boolean hasRestoredEdits;
    /**
     * Last result of VisitHelper.runEdits; null until the edits first run, which the two getters
     * below turn into empty lists.
     */
    private VisitHelper.EditResult editResult;
    /**
     * Attachments already stored for the existing visit, rebuilt from the database. Attachments
     * added on this screen live in attachmentHandler until the visit is saved.
     */
    private final ArrayList<Attachment> attachmentsList = new ArrayList<>();

    /**
     * Request codes for child activities. They overlap in value with the dialog ids below but are
     * separate namespaces; onActivityResult also handles the literal request codes 101, 8 and 13.
     */
    private static final int RESULT_CHOOSE_LOCATION = 1;
    private static final int RESULT_CHOOSE_REFERRING = 2;
    private static final int RESULT_CHOOSE_DIAGNOSES = 3;
    private static final int RESULT_CHOOSE_CHARGES = 4;
    private static final int RESULT_CHOOSE_ASSISTING = 5;
    private static final int RESULT_CHOOSE_DIAGNOSIS_SUGGESTION = 6;
    private static final int RESULT_CHOOSE_MODIFIERS_AND_LINK_DIAGNOSES = 7;
    /**
     * Ids of the managed dialogs built in onCreateDialog.
     */
    private static final int DATE_PICKER_DIALOG_ID = 1;
    private static final int DIALOG_CONFIRM_FUTURE_VISIT_DATE = 2;
    private static final int DIALOG_VALIDATION_ERROR = 3;
    private static final int DIALOG_DISCARD_VISIT = 4;
    private static final int DIALOG_DISCHARGE_CODE_DEACTIVATE_PATIENT = 5;
    private static final int DIALOG_DISCHARGE_DATE = 6;
    private static final int DELETE_VISIT_ARE_YOU_SURE_DIALOG_ID = 7;
    private static final int RESULT_CHOOSE_CENSUS_GROUP = 14;

    /**
     * Listeners handed to the demographics bar fragment for the clinical note and for unlocking
     * the demographics.
     */
    private View.OnClickListener clinicalNoteClickListener;
    private View.OnClickListener unlockDemographicsListener;
    private PerformanceMonitoring.Handle performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle("VisitScreen");

    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState. Code lists are saved as
     * comma-joined strings and the two maps as serializable HashMaps.
     */
    private static final String VISIT_STATE_VISIT_DATE_DAY = "savedStateVisitDateDay";
    private static final String VISIT_STATE_VISIT_DATE_MONTH = "savedStateVisitDateMonth";
    private static final String VISIT_STATE_VISIT_DATE_YEAR = "savedStateVisitDateYear";
    private static final String VISIT_STATE_VISIT_LOCATION = "savedStateVisitLocation";
    private static final String VISIT_STATE_VISIT_REFERRING = "savedStateVisitReferring";
    private static final String VISIT_STATE_OTHER_REFERRING_NOTE = "savedStateVisitOtherReferringNote";
    private static final String VISIT_STATE_OTHER_CHARGE_NOTE = "savedStateVisitOtherChargeNote";
    private static final String VISIT_STATE_OTHER_DIAGNOSIS_NOTE = "savedStateVisitOtherDiagnosisNote";
    private static final String VISIT_STATE_VISIT_ASSISTING_SUPERVISING = "savedStateVisitAssistingSupervising";
    private static final String VISIT_STATE_DIAGNOSES = "savedStateVisitDiagnoses";
    private static final String VISIT_STATE_CHARGES = "savedStateVisitCharges";
    private static final String VISIT_STATE_MODIFIER_IDS = "modifierIds";
    private static final String VISIT_STATE_LINKED_DIAGNOSIS_IDS = "linkedDiagnosisIds";
    private static final String VISIT_STATE_IS_DIRTY = "savedStateVisitIsDirty";
    private static final String VISIT_STATE_MESSAGE_TO_BILLER = "savedStateVisitMessageToBiller";

    // Reloads the patient or the documents when local data for this patient changes
    private final BroadcastReceiver localDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any broadcast that LocalDataChangeIntentHelper does not recognize as a local
            // data change.
            if (!LocalDataChangeIntentHelper.isMatchingIntent(intent)) {
                return;
            }
            LocalDataChangeIntentHelper helper = new LocalDataChangeIntentHelper(intent);
            boolean needsPatientReloadFromDb = helper.getNeedsPatientReloadFromDb();
            long changedPatientId = helper.getPatientId();
            // Reacts only to a change for this screen's patient; a patient id of 0 in the
            // broadcast targets no patient and is ignored.
            if (patient != null && changedPatientId > 0 && changedPatientId == patient.getId()) {
                if (needsPatientReloadFromDb) {
                    // Reads the patient on a background thread and applies it in onPostExecute on
                    // the UI thread.
                    new AsyncTask<Void, Void, Patient>() {

                        @Override
                        protected Patient doInBackground(Void... params) {
                            return DatabaseHelper.get().getPatients().getPatient(patient.getId(),
                                    VisitScreen.this.getApplicationContext(), false);
                        }

                        @Override
                        protected void onPostExecute(Patient reloadedPatient) {
                            // A null reload means the patient is no longer in the local database.
                            if (reloadedPatient == null) {
                                if (patient == null) {
                                    logger.debug("Reloaded null patient, and we have no existing patient, exiting");
                                    showPatientNotFoundWarning(VisitScreen.this.getScreen());
                                    VisitScreen.this.finish();
                                } else {
                                    logger.debug("Reloaded null patient, retaining existing patient. ID=" + patient.getId());
                                    new AlertDialog.Builder(VisitScreen.this.getScreen())
                                            .setTitle(R.string.Visits_PatientRemoved_Title)
                                            .setMessage(R.string.Visits_PatientRemoved_Message)
                                            .setPositiveButton(R.string.Action_OK, null)
                                            .setCancelable(false)
                                            .show();
                                }
                                return;
                            }
                            // The reloaded patient replaces the current one, then isDataValid
                            // reruns the edits, the ICD-10 check and the field checks so the
                            // alerts reflect the new patient data.
                            patient = reloadedPatient;
                            isDataValid();
                        }
                    }.execute();
                } else if (helper.hasQuestionDataChanged()) {
                    // Without a patient reload, changed question data only rebuilds the documents.
                    buildAndDisplayDocuments();
                }
            }
        }
    };

    // Refreshes the attachments of this visit when one of them finished downloading or uploading
    private final BroadcastReceiver attachmentProcessedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles download-processed broadcasts as well as upload-processed and upload-failed
            // ones; each carries the id of the visit the attachment belongs to.
            boolean isDownloadProcessed = DownloadQueueManager.isDownloadProcessedBroadcast(intent);
            boolean isUploadProcessed = UploadQueueManager.isUploadProcessedBroadcast(intent);
            if (isDownloadProcessed || isUploadProcessed) {
                long visitId = (isDownloadProcessed
                        ? DownloadQueueManager.parseDownloadProcessedBroadcast(intent)
                        : UploadQueueManager.parseUploadProcessedOrFailedBroadcast(intent)).getVisitId();
                // A new visit has existingVisitId 0 and visitId must be positive, so only the open
                // existing visit can match.
                if (visitId > 0 && existingVisitId == visitId) {
                    List<Long> attachmentIds = DatabaseHelper.get().getVisitAttachments()
                            .getByVisitId(VisitScreen.this.getApplicationContext(), existingVisitId);
                    // With no stored attachments the current list and tiles are left untouched.
                    if (!attachmentIds.isEmpty()) {
                        // Each attachment is read again so the tiles show its current status, then
                        // the row is redrawn from scratch.
                        attachmentsList.clear();
                        for (Long attachmentId : attachmentIds) {
                            Attachment a = DatabaseHelper.get().getAttachments()
                                    .getByLocalId(VisitScreen.this.getApplicationContext(), attachmentId);
                            attachmentsList.add(a);
                        }
                        ViewGroup visitAttachmentsContainer = (ViewGroup) findViewById(R.id.visit_attachments_container);
                        if (visitAttachmentsContainer == null) return;
                        visitAttachmentsContainer.removeAllViews();
                        addExistingAttachments(visitAttachmentsContainer, getIntentHelper().getExistingVisit());
                    }
                }
            }
        }
    };

    /**
     * Shows the warning through GenericDialogActivity rather than a dialog on an activity, so it
     * still appears when the caller finishes right after.
     */
    public static void showPatientNotFoundWarning(final Context context) {
        GenericDialogActivity.newIntent(context)
                .withTitle(context, R.string.Visits_PatientNotFound_Title)
                .withMessage(context, R.string.Visits_PatientNotFound_Message)
                .withPositiveButton(context, R.string.Action_OK)
                .asCancelable(false)
                .startActivity(context);
    }

    /**
     * Entry point for callers. The patient is required; onCreate closes the screen with a warning
     * when the extra is missing.
     */
    public static IntentHelper newIntent(Context context, Patient patient) {
        return new IntentHelper(context).withPatient(patient);
    }

    /**
     * @return The triggered questions/edits (shown in the edits section), or an empty list if
     *     the edits have not run yet. Never null.
     */
    private List<Edit> getTriggeredQuestions() {
        if (editResult != null) {
            return editResult.getTriggeredQuestions();
        }
        return new LinkedList<>();
    }

    /**
     * Templates and documents triggered by the last edits run, or an empty list before any run;
     * buildAndDisplayDocuments turns them into template ids.
     */
    private List<Edit> getTriggeredTemplatesAndDocuments() {
        if (editResult != null) {
            return editResult.getTriggeredTemplatesAndDocuments();
        }
        return new LinkedList<>();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Times the whole creation; the trace is finished at the end of the method.
        TimeTrace trace = performanceMonitoring.startTrace("OnCreate");

        super.onCreate(savedInstanceState);

        Singletons.getChargeGroupingsManager().prepAsync(this);

        // Each attachment added through the handler redraws the whole attachment row, both stored
        // and newly added tiles.
        attachmentHandler.setAttachmentAddedListener(newPair -> renderNewlyAddedAttachments(attachmentHandler.getAttachments()));

        setContentView(R.layout.visit);

        // A caller can ask for a dirty start, so leaving prompts even before the user changes
        // anything; neither restoring state nor the first edits run clears it.
        if (this.getIntentHelper().getInitAsDirty()) {
            isDirty = true;
        }

        patient = this.getIntentHelper().getPatient();

        // Nothing below works without a patient, so the screen warns through a separate dialog
        // activity and closes.
        if (patient == null) {
            logger.info("Aborting launch due to null patient");
            showPatientNotFoundWarning(this);
            finish();
            return;
        }

        Visit existingVisit = this.getIntentHelper().getExistingVisit();
        // Whether a Visit extra is present decides between editing an existing visit and creating
        // a new one.
        this.isUpdateExistingVisit = existingVisit != null;
        this.fromAppointmentId = this.getIntentHelper().getFromAppointmentId();
        this.appointmentDescription = this.getIntentHelper().getFromAppointmentDescription();
        this.promptEmptyCellPhone = this.getIntentHelper().getPromptEmptyCellPhone();
        // Id of the signed-in user, compared against the existing visit to decide read-only mode
        // and rejection.
        long currentUserId = DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());

        String messageToBiller = "";
        if (isUpdateExistingVisit) {
            // A visit that is not a draft for this user opens read-only.
            this.isReadOnly = !existingVisit.isDraftForUser(currentUserId);
            this.existingVisitId = existingVisit.getId();
            // The existing visit's code lists and mappings are not read here;
            // loadVisitDataAndUpdateUi loads them on the database thread.
            this.providerId = existingVisit.getCreatorId();
            this.feedback = existingVisit.getStatusMessage();
            this.isRejection = existingVisit.isRejectionForUser(currentUserId);
            LocalDate date = existingVisit.getLocalDate();
            this.visitMonth = date.getMonthOfYear() - 1; // Months are 0-based
            this.visitDay = date.getDayOfMonth();
            this.visitYear = date.getYear();
            this.locationId = existingVisit.getLocationId();
            this.referringId = existingVisit.getReferringId();
            this.otherReferringNote = existingVisit.getReferringNote();
            this.assistingSupervisingId = existingVisit.getAssistingSupervisingId();
            this.censusGroupId = existingVisit.getCensusGroup();
            this.otherDiagnosisNote = existingVisit.getDiagnosisNote();
            this.otherChargeNote = existingVisit.getChargeNote();
            messageToBiller = existingVisit.getMessageToBiller(getApplicationContext());
        } else {
            this.isReadOnly = false;
            // A new visit is always created by the current user.
            this.providerId = currentUserId;
            // getVisitDate falls back to today in the profile's calendar when no date extra was
            // passed.
            LocalDate visitDate = this.getIntentHelper().getVisitDate();
            this.visitMonth = visitDate.getMonthOfYear() - 1; // Months are 0-based
            this.visitDay = visitDate.getDayOfMonth();
            this.visitYear = visitDate.getYear();
            this.locationId = this.getIntentHelper().getLocationId();
            this.referringId = this.getIntentHelper().getReferringId();
            this.otherReferringNote = this.getIntentHelper().getReferringNote();
            this.diagnosisIds = this.getIntentHelper().getDiagnosisIds();
            this.otherDiagnosisNote = this.getIntentHelper().getDiagnosisNote();
            this.chargeIds = this.getIntentHelper().getChargeIds();
            this.modifierIds = this.getIntentHelper().getModifierIds();
            // Missing mapping extras become empty maps, so adapters and later put or remove calls
            // need no null checks.
            if (this.modifierIds == null) {
                this.modifierIds = new HashMap<Long, List<Long>>();
            }
            this.linkedDiagnosisIds = this.getIntentHelper().getLinkedDiagnosisIds();
            if (this.linkedDiagnosisIds == null) {
                this.linkedDiagnosisIds = new HashMap<Long, List<Long>>();
            }
            this.otherChargeNote = this.getIntentHelper().getChargeNote();
            messageToBiller = this.getIntentHelper().getMessageToBiller();

            // In multi-census mode an appointment visit starts with no census group, and any other
            // new visit with the currently selected group, or 0 when none is selected.
            if (PMDUtils.isMultiCensus(getApplicationContext())) {
                if (fromAppointmentId > 0) {
                    censusGroupId = 0;
                } else {
                    censusGroupId = Singletons.getCensusSettings().getSelectedCensusGroupIdOrZero();
                }
            }
        }

        // Alias used by the anonymous listener below to start the note screen from this activity.
        final VisitScreen visitScreen = this;

        clinicalNoteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (patient != null) {
                    ClinicalNoteScreen.newIntent(visitScreen)
                            .withPatientId(patient.getId())
                            .withInitialNote(demographicsBar.getClinicalNote())
                            .startActivity(visitScreen);
                }
            }
        };
        unlockDemographicsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored patient before opening PatientScreen, so it works on the
                // database record rather than the copy the screen was launched with; creating a
                // visit from there is turned off.
                new AsyncTask<Void, Void, Patient>() {

                    @Override
                    protected Patient doInBackground(Void... params) {
                        return DatabaseHelper.get().getPatients().getPatient(patient.getId(),
                                getApplicationContext(), false);
                    }

                    @Override
                    protected void onPostExecute(Patient lockedPatient) {
                        PatientScreen.newIntent(getScreen(), lockedPatient)
                                .withAllowCreateVisit(false)
                                .withIsFromVisit()
                                .startActivity(getScreen());
                    }

                }.execute();

            }
        };

        demographicsBar = new DemographicsBar();
        demographicsBar.setClinicalNoteClickListener(clinicalNoteClickListener);
        demographicsBar.setUnlockDemographicsListener(unlockDemographicsListener);

        // True only for a fresh visit; an existing visit never counts as new even when it is
        // editable.
        boolean isNewVisit = (!isUpdateExistingVisit && !isReadOnly);
        boolean isEmptyCellPhone = StringUtils.isBlank(patient.getCellPhone());
        Boolean requirePatientCellOnVisitScreen = UserPreferencesManager.getAccessor(getApplicationContext()).getRequirePatientCellOnVisitScreen();
        PMDUtils.logComment("isNewVisit: [" + isNewVisit + "], is empty patient cell? [" + isEmptyCellPhone + "], requirePatientCellOnVisitScreen: [" + requirePatientCellOnVisitScreen + "], patient cell: [" + patient.getCellPhone() + "]");

        // Positional arguments. The seventh asks the bar to show and require the cell phone: true
        // for a new visit whose patient has a blank cell phone while the preference is on, false
        // for any existing visit.
        Bundle args = DemographicsBar.createArguments(patient,
                null,
                false,
                PMDUtils.notNull(appointmentDescription),
                true,
                true,
                isNewVisit && isEmptyCellPhone && requirePatientCellOnVisitScreen,
                this.promptEmptyCellPhone
        );
        demographicsBar.setArguments(args);
        // Documents are created before the fragment commit and receive the saved state, so
        // restored document answers are in place before the edits read them.
        buildAndDisplayDocuments(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction demographicsFragmentTransaction = fragmentManager.beginTransaction();
        demographicsFragmentTransaction.replace(R.id.demographics_bar_container, demographicsBar, "demographics_bar");
        demographicsFragmentTransaction.commit();

        // A read-only visit loses the save button; an editable existing visit gets the approve and
        // delete row, plus the feedback message when there is one.
        if (this.isReadOnly) {

            View saveButton = findViewById(R.id.visit_save);
            if (saveButton != null) {
                saveButton.setVisibility(View.GONE);
            }
        } else {
            if (isUpdateExistingVisit) {

                final View rowForApprove = findViewById(R.id.visit_approve_or_delete_row);
                final View buttonApprove = findViewById(R.id.visit_approve_visit);
                final View buttonDelete = findViewById(R.id.visit_delete_visit);
                final TextView displayFeedback = (TextView) findViewById(R.id.visit_feedback_display);
                if (rowForApprove != null && buttonApprove != null
                        && buttonDelete != null && displayFeedback != null) {

                    rowForApprove.setVisibility(View.VISIBLE);
                    if (!StringUtils.isBlank(this.feedback)) {

                        displayFeedback.setText(feedback);
                        displayFeedback.setTextColor(isRejection ? ContextCompat.getColor(getApplicationContext(), R.color.nicered_opaque) : Color.BLACK);
                        displayFeedback.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        TextView screenTitle = (TextView) findViewById(R.id.visit_screen_title);
        if (screenTitle != null) {

            screenTitle.setText(getScreenTitleString());
        }
        ScrollView scrollView = (ScrollView) findViewById(R.id.visit_scroll_view);
        if (scrollView != null) {
            // Touching the scroll area hides the keyboard; returning false lets the scroll view
            // still handle the touch and scroll.
            scrollView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

        // Filled on the database thread with the existing visit's attachment ids and read later in
        // the UI step.
        ArrayList<Long> visitAttachmentIds = new ArrayList<>();

        // Puts initial focus on the demographics container, so none of the text fields below
        // starts focused.
        View focusTarget = findViewById(R.id.demographics_bar_container);
        focusTarget.setFocusable(true);
        focusTarget.setFocusableInTouchMode(true);
        focusTarget.requestFocus();

        // A recreated screen with edits gets the user's codes, mappings and message to the biller
        // back in onRestoreInstanceState, so the load below leaves them as they are.
        hasRestoredEdits = savedInstanceState != null && savedInstanceState.getBoolean(VISIT_STATE_IS_DIRTY);
        // Returns at once; the lookups finish on the database thread and the views are updated
        // afterwards on the UI thread.
        loadVisitDataAndUpdateUi(existingVisit, visitAttachmentIds, messageToBiller);

        // Local data changes are received on the application context. The attachment receiver is
        // registered twice, download events on the application context and upload events on this
        // activity.
        PMDUtils.registerReceiver(getApplicationContext(), localDataChangedReceiver, LocalDataChangeIntentHelper.intentFilter());
        IntentFilter interestingEvents = new IntentFilter();
        DownloadQueueManager.addDownloadProcessedToFilter(interestingEvents);
        PMDUtils.registerReceiver(getApplicationContext(), attachmentProcessedReceiver, interestingEvents);
        IntentFilter uploadIntent = new IntentFilter();
        UploadQueueManager.addUploadProcessedToFilter(uploadIntent);
        UploadQueueManager.addUploadFailedToFilter(uploadIntent);
        PMDUtils.registerReceiver(this, attachmentProcessedReceiver, uploadIntent);

        // Diagnosis list
        diagnosisAdapter = createAdapter(DiagnosisOrChargeType.DIAGNOSIS,
                diagnosisIds,
                R.id.visit_diagnosis_recyclerview,
                (position, v) -> {

                    // Tapping a diagnosis does nothing on a read-only visit.
                    if (isReadOnly) return;

                    Long itemId = diagnosisIds.get(position);
                    DiagnosisCode diagCode = DatabaseHelper.get().getDiagnoses().getCode(itemId, this);
                    // A code with no suggested replacements opens its detail screen. Otherwise the
                    // user picks one of its suggestions, and carrying the original id lets the
                    // result replace that code in place.
                    if (diagCode.getSuggestedCodes() == null
                            || diagCode.getSuggestedCodes().isEmpty()) {

                        DiagnosisOrChargeDetailScreen.newIntent(this, diagCode).startActivity(this);
                    } else {

                        ListActivityFactory.newDiagnosesIntent(this)
                                .withTitle(StringUtils.trim(diagCode.getName()))
                                .withAllowShowTitle()
                                .withSearchHintText(getResources().getString(R.string.Action_Search))
                                .withAlwaysSaveChanges()
                                .withOriginalId(itemId)
                                .withAllowOther(false)
                                .withMultiSelect(false)
                                .withFilterByIds(new ArrayList<>(diagCode.getSuggestedCodes()))
                                .forActivityResult()
                                .start(this, RESULT_CHOOSE_DIAGNOSIS_SUGGESTION);
                    }
                },
                (position, v) -> {

                    // Clear the other note when the "other" item is removed
                    if (diagnosisIds.get(position) == DiagnosisCode.ID_OTHER) otherDiagnosisNote = "";
                    // Links from charges to the removed diagnosis are pruned, then the edits rerun
                    // without rebuilding the diagnosis list but with the charge list, whose rows
                    // show the links; the adapter is told about the single removal directly.
                    diagnosisIds.remove(position);
                    VisitScreen.removeMissingLinkedDiagnoses(diagnosisIds, linkedDiagnosisIds);
                    setDirtyAndRunEditsAndICD10Checks(true, false, true);
                    diagnosisAdapter.notifyItemRemoved(position);
                },
                (position, v) -> showDiagnosisListScreen());

        // Charge list
        chargeAdapter = createAdapter(DiagnosisOrChargeType.CHARGE,
                chargeIds,
                R.id.visit_charge_recyclerview,
                (position, v) -> showChargeDetailScreen(chargeIds.get(position), 0),
                (position, v) -> {

                    // The position is resolved to an id first, because the modifiers map is keyed
                    // by charge id.
                    Long itemId = chargeIds.get(position);
                    // Clear the other note when the "other" item is removed
                    if (itemId == ChargeCode.ID_OTHER) otherChargeNote = "";
                    chargeIds.remove(position);
                    // The removed charge's modifiers are dropped along with it.
                    modifierIds.remove(itemId);
                    VisitScreen.removeMissingLinkedDiagnoses(diagnosisIds, linkedDiagnosisIds);
                    // With the list refresh flags false the charge list is not rebuilt, so
                    // populateEditsContainer is called directly to redraw the edit questions from
                    // the result the edits just computed.
                    setDirtyAndRunEditsAndICD10Checks(true, false /*refreshDiagnosisList*/, false /*refreshChargeList*/);
                    populateEditsContainer();
                    chargeAdapter.notifyItemRemoved(position);
                },
                (position, v) -> showChargeListScreen());

        trace.finish();
    }

    /**
     * Looks up display names, provider roles, the existing visit's codes, mappings and attachments
     * and the census group name on the database thread, then applies them to the views on the UI
     * thread. The UI step runs the edits, which hands the code lists to the adapters.
     */
    private void loadVisitDataAndUpdateUi(final Visit existingVisitFinal,
            final List<Long> attachmentsForThisVisitId,
            final String messToBilFinal) {

        TimeTrace trace = performanceMonitoring.startTrace("Load DB Data");

        Threading.runDatabaseWork(() -> {
            if (locationId > 0) {

                Location loc = DatabaseHelper.get().getLocations().getLocation(locationId, getApplicationContext());
                // A new visit drops a location the user can no longer access, leaving 0 so
                // validation asks for one; an existing visit keeps its stored location.
                if (!isUpdateExistingVisit && !VisitHelper.checkLocationAccessible(loc)) {

                    locationId = 0;
                } else {

                    locationName = DatabaseHelper.get().getLocations().getLocationName(locationId, getApplicationContext());
                }
            }
            if (referringId > 0) {

                referringName = DatabaseHelper.get().getReferrals().getReferralName(referringId, getApplicationContext());
            }
            if (assistingSupervisingId > 0) {

                assistingSupervisingName = DatabaseHelper.get().getProfiles().getProfileName(assistingSupervisingId, getApplicationContext());
            }
            long currentUserId = DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
            // Supervising is determined before assisting
            hasSupervising = DatabaseHelper.get().getProfiles().isUserAMidLevelProvider(currentUserId, getApplicationContext());
            // Only hasAssisting if not also hasSupervising
            hasAssisting = hasSupervising ? false : DatabaseHelper.get().getProfiles().hasMidLevelProvidersInGroup(getApplicationContext());

            // Default the supervising provider from the cache
            if (assistingSupervisingId <= 0 && hasSupervising) {
                setSupervisingUsingCache();
            }

            // For an existing visit the code lists and mappings are loaded here on the background
            // thread, unless a recreated screen restored the user's own. The adapters receive them
            // once the edits run in the UI step below.
            if (existingVisitFinal != null) {
                // Load the visit's codes and mappings if they are missing

                if (existingVisitFinal.getDiagnosisIds() == null || existingVisitFinal.getChargeIds() == null ||
                        existingVisitFinal.getProcedureToModifierMapping() == null) {

                    // Any missing list or mapping on the passed Visit triggers one database fill
                    // of all of its extras.
                    DatabaseAdapter da = DatabaseAdapter.get(getApplicationContext());
                    DatabaseHelper.get().getVisits().populateExtrasForVisit(existingVisitFinal,
                            da, getApplicationContext());
                }

                attachmentsForThisVisitId.addAll(DatabaseHelper.get().getVisitAttachments().getByVisitId(getApplicationContext(), existingVisitId));
                if (!hasRestoredEdits) {
                    diagnosisIds = existingVisitFinal.getDiagnosisIds();
                    chargeIds = existingVisitFinal.getChargeIds();
                    // A null mapping on the stored visit leaves the empty default maps in place.
                    if (existingVisitFinal.getProcedureToModifierMapping() != null) {
                        modifierIds = existingVisitFinal.getProcedureToModifierMapping();
                    }
                    if (existingVisitFinal.getProcedureToDiagnosisMapping() != null) {
                        linkedDiagnosisIds = existingVisitFinal.getProcedureToDiagnosisMapping();
                    }
                }
            }
            // Label used when there is no group, multi-census mode is off, or the id is no longer
            // among the census groups.
            String censusString = "No group";
            if (censusGroupId > 0 && PMDUtils.isMultiCensus(getApplicationContext())) {

                if (DatabaseHelper.get().getGroups().getCensusGroups(getApplicationContext()).get(censusGroupId) != null) {
                    censusString = ((Group) DatabaseHelper.get().getGroups().getCensusGroups(getApplicationContext()).get(censusGroupId)).getName();
                }
            }
            censusGroupName = censusString;

            Threading.runOnUiThread(() -> {
                updateVisitDateDisplay();

                Button visitLocationButton = (Button) findViewById(R.id.visit_button_visit_location);
                TextView visitLocationView = (TextView) findViewById(R.id.visit_view_visit_location);
                if (visitLocationButton != null && visitLocationView != null) {

                    visitLocationButton.setText(PMDUtils.notNull(locationName));
                    visitLocationButton.setVisibility(this.isReadOnly ? View.GONE : View.VISIBLE);
                    visitLocationView.setText(PMDUtils.notNull(locationName));
                    visitLocationView.setVisibility(this.isReadOnly ? View.VISIBLE : View.GONE);
                }

                Button visitReferringButton = (Button) findViewById(R.id.visit_button_visit_referring);
                TextView visitReferringView = (TextView) findViewById(R.id.visit_view_visit_referring);
                if (visitReferringButton != null && visitReferringView != null) {

                    // For the other referral the free-text note is shown instead of a referral
                    // name.
                    String displayReferring = (referringId == Referral.ID_OTHER) ? otherReferringNote : referringName;
                    visitReferringButton.setText(PMDUtils.notNull(displayReferring));
                    visitReferringButton.setVisibility(this.isReadOnly ? View.GONE : View.VISIBLE);
                    visitReferringView.setText(PMDUtils.notNull(displayReferring));
                    visitReferringView.setVisibility(this.isReadOnly ? View.VISIBLE : View.GONE);
                }
                // The row stays hidden when the user has neither an assisting nor a supervising
                // role.
                if (hasAssisting || hasSupervising) {

                    View visitAssistingRow = findViewById(R.id.visit_row_assisting);
                    TextView visitAssistingLabel = (TextView) findViewById(R.id.visit_label_assisting);
                    if (visitAssistingRow != null && visitAssistingLabel != null) {

                        // The supervising label is bold; isDataValid requires a supervising
                        // provider, while an assisting one is optional.
                        visitAssistingLabel.setTypeface(null, hasAssisting ? Typeface.NORMAL : Typeface.BOLD);
                        visitAssistingLabel.setText(hasAssisting ? R.string.visit_label_visit_assisting : R.string.visit_label_visit_supervising);
                        visitAssistingRow.setVisibility(View.VISIBLE);

                        Button visitAssistingButton = (Button) findViewById(R.id.visit_button_visit_assisting);
                        TextView visitAssistingView = (TextView) findViewById(R.id.visit_view_visit_assisting);
                        if (visitAssistingButton != null && visitAssistingView != null) {

                            visitAssistingButton.setText(PMDUtils.notNull(assistingSupervisingName));
                            visitAssistingButton.setVisibility(this.isReadOnly ? View.GONE : View.VISIBLE);
                            visitAssistingView.setText(PMDUtils.notNull(assistingSupervisingName));
                            visitAssistingView.setVisibility(this.isReadOnly ? View.VISIBLE : View.GONE);
                        }
                    }
                }

                // Passes isDirty() rather than false, so a dirty start or a restored dirty state
                // survives this first edits run; the run also refreshes both code lists.
                setDirtyAndRunEditsAndICD10Checks(isDirty());

                // Attachment rows are read here on the UI thread, after their ids were gathered in
                // the background.
                for (Long aId : attachmentsForThisVisitId) {

                    Attachment a = DatabaseHelper.get().getAttachments().getByLocalId(getApplicationContext(), aId);
                    attachmentsList.add(a);
                }

                ViewGroup visitAttachmentsContainer = (ViewGroup) findViewById(R.id.visit_attachments_container);
                // A missing attachments container ends the UI step here, so the census, provider
                // and message setup below is skipped.
                if (visitAttachmentsContainer == null) return;
                visitAttachmentsContainer.removeAllViews();

                addExistingAttachments(visitAttachmentsContainer, existingVisitFinal);

                Button visitCensusButton = (Button) findViewById(R.id.visit_button_census_group_name);
                TextView visitCensusView = (TextView) findViewById(R.id.visit_view_census_group_name);
                LinearLayout censusLayout = (LinearLayout) findViewById(R.id.visit_census_group);

                // The census group row shows only in multi-census mode; read-only shows the name
                // as text, an editable visit as a button that opens the group list.
                if (PMDUtils.isMultiCensus(getApplicationContext()) && visitCensusButton != null) {

                    censusLayout.setVisibility(View.VISIBLE);
                    visitCensusButton.setText(censusGroupName);
                    visitCensusView.setText(censusGroupName);
                    if (isReadOnly) {

                        visitCensusView.setVisibility(View.VISIBLE);
                        visitCensusButton.setVisibility(View.GONE);
                    } else {

                        visitCensusView.setVisibility(View.GONE);
                        visitCensusButton.setVisibility(View.VISIBLE);
                    }
                } else if (censusLayout != null) {

                    censusLayout.setVisibility(View.GONE);
                    visitCensusView.setVisibility(View.GONE);
                    visitCensusButton.setVisibility(View.GONE);
                }
                // A read-only visit hides adding attachments and shows the creating provider's
                // name.
                if (this.isReadOnly) {

                    View addAttachmentsView = findViewById(R.id.visit_add_attachments);
                    if (addAttachmentsView != null) {
                        addAttachmentsView.setVisibility(View.GONE);
                    }
                    View visitProviderRow = findViewById(R.id.visit_row_visit_provider);
                    TextView visitProviderView = (TextView) findViewById(R.id.visit_view_visit_provider);
                    if (visitProviderRow != null
                            && visitProviderView != null) {

                        visitProviderView.setText(PMDUtils.notNull(DatabaseHelper.get().getProfiles().getProfileName(providerId, getApplicationContext())));
                        visitProviderRow.setVisibility(View.VISIBLE);
                    }
                }

                final EditText messageToBillerEditText = (EditText) findViewById(R.id.visit_message_to_biller);

                if (messageToBillerEditText != null) {

                    if (this.isReadOnly) {

                        messageToBillerEditText.setVisibility(View.GONE);
                        TextView messageToBillerTextView = (TextView) findViewById(R.id.visit_message_to_biller_read_only);
                        if (messageToBillerTextView != null) {

                            // An empty message shows the string for none instead of blank text.
                            String displayText = StringUtils.isEmpty(messToBilFinal) ? getString(R.string.none) : messToBilFinal;
                            messageToBillerTextView.setText(displayText);
                            messageToBillerTextView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // Skipped when dirty state was restored, since onRestoreInstanceState
                        // already put the user's text in the field.
                        if (!StringUtils.isBlank(messToBilFinal) && !hasRestoredEdits) messageToBillerEditText.setText(messToBilFinal);
                        // The watcher is attached only after the stored or restored message has
                        // been set, so loading the text does not mark the visit dirty. Every later
                        // keystroke marks it dirty and reruns the edits and the ICD-10 check.
                        messageToBillerEditText.addTextChangedListener(new TextWatcher()
                        {
                            public void afterTextChanged(Editable s) { setDirtyAndRunEditsAndICD10Checks(true); }
                            public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
                            public void onTextChanged(CharSequence s,int start,int before,int count) {}
                        });
                    }
                }

                trace.finish();
            });
        });
    }

    /**
     * Builds one code list adapter over the given list and the shared maps and notes, and sets up
     * its DragListView for reordering inside the screen's scroll view. The three listeners handle
     * a row tap, a row removal and the add row.
     */
    private DiagnosisOrChargeAdapter createAdapter(DiagnosisOrChargeType type,
            List<Long> potentialDataList,
            int recyclerViewId,
            OnItemClickListener clickListener,
            OnItemClickListener removeListener,
            OnItemClickListener addListener) {

        DiagnosisOrChargeAdapter adapter = new DiagnosisOrChargeAdapter(type,
                isReadOnly,
                potentialDataList,
                otherDiagnosisNote,
                otherChargeNote,
                modifierIds,
                linkedDiagnosisIds,
                clickListener,
                removeListener,
                addListener,
                this);
        // Never scrolls, so the list lays out all of its rows and the outer ScrollView does the
        // scrolling.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        DragListView dragListView = findViewById(recyclerViewId);
        dragListView.setLayoutManager(layoutManager);

        // Disable the list's own scrolling so that the screen scrolls instead of the DragListView
        dragListView.setAdapter(adapter, false);
        dragListView.setScrollingEnabled(false);
        dragListView.setCanDragHorizontally(false);
        // Rows can be dragged only on an editable visit.
        dragListView.setCanDragVertically(!isReadOnly);
        dragListView.setCustomDragItem(new VisitScreen.DropShadowDragItem(this,
                R.layout.diagnosis_or_charge_item, type,
                LayoutInflater.from(this)));
        // Keeps a dragged row from being dropped below the last item.
        dragListView.setCanNotDragBelowBottomItem(true);
        // A row dropped in a new place reorders the visit's codes, an edit like any other.
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Dropping a row in its own place is no change. The flag is set without rerunning
                // the edits, so the new order is only picked up on save.
                if (fromPosition != toPosition) isDirty = true;
            }
        });
        return adapter;
    }

    /**
     * Fills the floating view of a dragged row with the row's visible content and gives it a
     * rounded white background and a shadow.
     */
    private static class DropShadowDragItem extends DragItem {

        private final Context context;
        private final DiagnosisOrChargeType type;
        private final LayoutInflater inflater;

        public DropShadowDragItem(Context context, int layoutId, DiagnosisOrChargeType type, LayoutInflater inflater) {
            super(context, layoutId);
            this.context = context;
            this.type = type;
            this.inflater = inflater;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The code's label is copied as is.
            TextView srcTV = clickedView.findViewById(R.id.diagnosis_or_charge_button);
            TextView dstTV = dragView.findViewById(R.id.diagnosis_or_charge_button);
            dstTV.setText(srcTV.getText());
            // Diagnosis rows carry a warning icon whose visibility is mirrored; charge rows carry
            // sub-lines, which are rebuilt one by one from the source row.
            if (type == DiagnosisOrChargeType.DIAGNOSIS) {
                ImageView srcIv = clickedView.findViewById(R.id.diagnosis_or_charge_warning_image);
                ImageView dstIv = dragView.findViewById(R.id.diagnosis_or_charge_warning_image);
                dstIv.setVisibility(srcIv.getVisibility());
            } else {
                ViewGroup srcVg = clickedView.findViewById(R.id.diagnosis_or_charge_sub_item_container);
                ViewGroup dstVg = dragView.findViewById(R.id.diagnosis_or_charge_sub_item_container);
                // Cleared first so sub-lines from an earlier bind do not pile up in the drag view.
                dstVg.removeAllViews();
                int nChildren = srcVg.getChildCount();
                for (int i = 0; i < nChildren; ++i) {
                    ViewGroup child = (ViewGroup) inflater.inflate(R.layout.diagnosis_or_charge_sub_item, dstVg, false);
                    TextView srcTextView = srcVg.getChildAt(i).findViewById(R.id.diagnosis_or_charge_sub_text);
                    TextView dstTextView = child.findViewById(R.id.diagnosis_or_charge_sub_text);
                    dstTextView.setText(srcTextView.getText());
                    dstVg.addView(child);
                }
            }
            dragView.setBackground(ContextCompat.getDrawable(context, R.drawable.white_bg_rounded_corners));
            // An elevation of 12, converted to pixels by PMDUtils.toPixels, gives the floating row
            // its shadow.
            dragView.setElevation(PMDUtils.toPixels(12, context));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the literal null when there is no patient, instead of reading its id.
        String pid = null == this.patient ? "null" : Long.toString(patient.getId());
        logger.debug(String.format("Resuming. PatientID=%s ExistingVisitID=%d", pid, existingVisitId));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations in onCreate, which a launch without a patient never reaches.
        // The attachment receiver is registered on both contexts.
        ComponentUtils.safeUnregister(getApplicationContext(), localDataChangedReceiver);
        ComponentUtils.safeUnregister(getApplicationContext(), attachmentProcessedReceiver);
        ComponentUtils.safeUnregister(this, attachmentProcessedReceiver);
        super.onDestroy();
    }

    /**
     * Re-queues a failed upload on a background thread: the attachment is marked pending, stored
     * again under a new local id, relinked to the visit and put on the upload queue.
     * addExistingAttachments calls it as soon as it renders a tile in upload error, not on a tap.
     */
    private void retryAttachment(final View imageView, final Attachment a, final Visit v) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // The status is saved on the old row before the old join row is removed.
                a.setStatus(AttachmentStatus.PENDING_UPLOAD);
                DatabaseHelper.get().getAttachments().getBulkInserter(getApplicationContext()).updateAttachmentByLocalId(a);
                VisitAttachmentTuple existingVisitAttachmentTuple =
                        VisitAttachmentTuple.createFromValues(v.getId(), a.getLocalId());
                DatabaseHelper.get().getVisitAttachments().getBulkInserter(getApplicationContext()).deleteSingleRecord(existingVisitAttachmentTuple);

                // Inserting the attachment again yields a new local id, which replaces the old one
                // on the object and is the id the new join row and the upload queue use.
                long rid = DatabaseHelper.get().getAttachments().getBulkInserter(getApplicationContext()).insertSingleRecord(a);
                a.setLocalId(rid);
                v.addAttachment(a);
                // update the join table
                VisitAttachmentTuple newAttachment = VisitAttachmentTuple.createFromValues(v.getId(), rid);
                DatabaseHelper.get().getVisitAttachments().getBulkInserter(getApplicationContext()).insertSingleRecord(newAttachment);
                UploadQueueManager.getInstance().addAttachmentToQueue(getApplicationContext(), a.getLocalId(), 0, v.getId(), 0);
                return null;
            }
        }.execute();
    }

    /**
     * Tapping retries a download. Without enough free space the validation dialog is shown;
     * otherwise the attachment is marked pending download, saved and queued for this visit.
     */
    private void addClickHandlerToRetryAttachmentDownload(final View imageView, final Attachment attachment) {

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The free-space check uses the attachment's recorded file size.
                if (!PMDUtils.hasEnoughSpaceForAttachment(getApplicationContext(), attachment.getFilesize())) {
                    showDialog(DIALOG_VALIDATION_ERROR);
                } else {
                    attachment.setStatus(AttachmentStatus.PENDING_DOWNLOAD);
                    DatabaseHelper.get().getAttachments().getBulkInserter(getApplicationContext()).updateAttachmentByLocalId(attachment);
                    DownloadQueueManager.getInstance().addVisitAttachmentToQueue(getApplicationContext(), attachment.getLocalId(), 0, existingVisitId, true);
                }
            }

        });
    }

    /**
     * Adds one tile per stored attachment of the visit. The status picks the image: upload error
     * shows a loading image and re-queues the upload at once, message deleted shows tap-to-retry,
     * any other unfinished status its status icon, and a finished upload or download a thumbnail
     * from the file.
     */
    private void addExistingAttachments(ViewGroup attachmentsContainer, final Visit v) {

        ExecutorService attachmentsExecutor = Executors.newSingleThreadExecutor();

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < attachmentsList.size(); i++) {

            final int currentIndex = i;
            final Attachment a = attachmentsList.get(currentIndex);
            // Inflated without a parent, so the tile has no layout params until it is added to the
            // container.
            View innerView = inflater.inflate(R.layout.horizontal_list_item_attachment, null);

            ImageView iv = innerView.findViewById(R.id.attachment_thumbnail_image);
            ImageView delete = innerView.findViewById(R.id.attachment_delete_icon);
            delete.setVisibility(View.GONE); // Existing attachments are not deleted from here

            if (AttachmentStatus.UPLOAD_ERROR.equals(a.getStatus())) {

                iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pa_loading));
                retryAttachment(iv, a, v);
            } else if (AttachmentStatus.MESSAGE_DELETED.equals(a.getStatus())) {

                iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pa_tap_to_retry));
                addClickHandlerToRetryAttachmentDownload(iv, a);
            } else if (!AttachmentStatus.UPLOAD_SUCCESSFUL.equals(a.getStatus())
                    && !AttachmentStatus.DOWNLOAD_SUCCESSFUL.equals(a.getStatus())) {

                iv.setImageDrawable(AppCompatResources.getDrawable(this, PatientAttachmentUtils.getNonLocalStatusIcon(a.getStatus())));
            } else {

                PMDAttachmentUtils.setThumbnailImageOnAttachment(false,
                        a.getFilepath(),
                        this,
                        iv,
                        R.drawable.pa_error_contact_pmd_grey_square,
                        R.drawable.pa_download,
                        PatientAttachmentUtils.ThumbnailFileExtension.fromFilePath(a.getFilepath(), false, false));
            }
            attachmentsContainer.addView(innerView);

            // Set the item height after it has been added to the container
            ViewGroup.LayoutParams lp = innerView.getLayoutParams();
            lp.height = PMDUtils.toPixels(100, this);
            innerView.setLayoutParams(lp);

            // Tapping opens the viewer with stored and new attachments; its result comes back with
            // request code 101, which redraws the row.
            iv.setOnClickListener(view -> {

                PmdAttachmentViewerScreen.newIntentNonPatientAttachments(getScreen(),
                        patient,
                        a.getFilename(),
                        attachmentsList,
                        new ArrayList<>(attachmentHandler.getAttachments()),
                        MappingType.VISIT,
                        null).startActivityForResult(this, 101);
            });
        }
    }

    /**
     * Saves every user-editable field, so onRestoreInstanceState can rebuild them after the
     * activity is recreated.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putInt(VISIT_STATE_VISIT_DATE_DAY, visitDay);
        savedInstanceState.putInt(VISIT_STATE_VISIT_DATE_MONTH, visitMonth);
        savedInstanceState.putInt(VISIT_STATE_VISIT_DATE_YEAR, visitYear);
        savedInstanceState.putLong(VISIT_STATE_VISIT_LOCATION, locationId);
        savedInstanceState.putLong(VISIT_STATE_VISIT_REFERRING, referringId);
        savedInstanceState.putString(VISIT_STATE_OTHER_REFERRING_NOTE, PMDUtils.notNull(otherReferringNote));
        savedInstanceState.putLong(VISIT_STATE_VISIT_ASSISTING_SUPERVISING, assistingSupervisingId);
        // A null list is saved as an empty string. Ids are comma-joined, so a list of 12, 7 and 40
        // is saved as 12,7,40 and split back by PMDUtils.splitAndParse.
        String diagnosisIdsStr = "";
        if (diagnosisIds != null) {
            diagnosisIdsStr = StringUtils.join(diagnosisIds, ',');
        }
        savedInstanceState.putString(VISIT_STATE_DIAGNOSES, diagnosisIdsStr);
        savedInstanceState.putString(VISIT_STATE_OTHER_DIAGNOSIS_NOTE, PMDUtils.notNull(otherDiagnosisNote));
        String chargeIdsStr = "";
        if (chargeIds != null) {
            chargeIdsStr = StringUtils.join(chargeIds, ',');
        }
        savedInstanceState.putString(VISIT_STATE_CHARGES, chargeIdsStr);
        savedInstanceState.putString(VISIT_STATE_OTHER_CHARGE_NOTE, PMDUtils.notNull(otherChargeNote));
        // The maps are HashMaps, so they go into the bundle as Serializable.
        savedInstanceState.putSerializable(VISIT_STATE_MODIFIER_IDS, this.modifierIds);
        savedInstanceState.putSerializable(VISIT_STATE_LINKED_DIAGNOSIS_IDS, this.linkedDiagnosisIds);

        EditText messageToBillerEditText = (EditText) findViewById(R.id.visit_message_to_biller);
        if (messageToBillerEditText != null) {
            savedInstanceState.putString(VISIT_STATE_MESSAGE_TO_BILLER, PMDUtils.notNull(messageToBillerEditText.getText().toString()));
        }
        // The raw flag is saved; onCreate reads it to set hasRestoredEdits before loading the
        // stored visit.
        savedInstanceState.putBoolean(VISIT_STATE_IS_DIRTY, isDirty);
        // The document layout adds its own answers to the same bundle.
        if (null != templateAndDocumentLayout)
            templateAndDocumentLayout.onSaveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fills in the supervising provider from the cached choice. The cache is used only if the
     * profile exists, is enabled, is not itself mid-level and has a name; otherwise the cached id
     * is cleared.
     */
    private void setSupervisingUsingCache() {
        // Repeats the callers' condition, so the method never overwrites a provider that is
        // already chosen.
        if (assistingSupervisingId <= 0 && hasSupervising) {
            long cachedSupervisingId =
                    Singletons.getVisitSettingsManager().getCachedSupervisingProviderProfileId();
            if (cachedSupervisingId > 0) {
                Profile supervisingProfile
                        = DatabaseHelper.get().getProfiles().getProfile(cachedSupervisingId,
                        getApplicationContext());
                if (supervisingProfile == null
                        || supervisingProfile.isDisabled()
                        || supervisingProfile.isMidLevel()
                        || StringUtils.isBlank(supervisingProfile.getName())) {
                    Singletons.getVisitSettingsManager().clearCachedSupervisingProviderProfileId();
                } else {
                    assistingSupervisingId = cachedSupervisingId;
                    assistingSupervisingName = supervisingProfile.getName();
                }
            }
        }
    }

    /**
     * Runs after onCreate on recreation and puts back the saved fields; the names are looked up
     * again on this thread from the restored ids.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        visitDay = savedInstanceState.getInt(VISIT_STATE_VISIT_DATE_DAY);
        visitMonth = savedInstanceState.getInt(VISIT_STATE_VISIT_DATE_MONTH);
        visitYear = savedInstanceState.getInt(VISIT_STATE_VISIT_DATE_YEAR);
        locationId = savedInstanceState.getLong(VISIT_STATE_VISIT_LOCATION);
        locationName = DatabaseHelper.get().getLocations().getLocationName(locationId, getApplicationContext());
        referringId = savedInstanceState.getLong(VISIT_STATE_VISIT_REFERRING);
        otherReferringNote = PMDUtils.notNull(savedInstanceState.getString(VISIT_STATE_OTHER_REFERRING_NOTE));
        // For the other referral the name shown is the free-text note.
        referringName =
                (referringId == Referral.ID_OTHER) ? otherReferringNote : DatabaseHelper.get().getReferrals().getReferralName(referringId, getApplicationContext());
        assistingSupervisingId = savedInstanceState.getLong(VISIT_STATE_VISIT_ASSISTING_SUPERVISING);
        assistingSupervisingName = DatabaseHelper.get().getProfiles().getProfileName(assistingSupervisingId, getApplicationContext());
        // Default the supervising provider from the cache
        if (assistingSupervisingId <= 0 && hasSupervising) {
            setSupervisingUsingCache();
        }

        diagnosisIds = PMDUtils.splitAndParse(savedInstanceState.getString(VISIT_STATE_DIAGNOSES));
        otherDiagnosisNote = PMDUtils.notNull(savedInstanceState.getString(VISIT_STATE_OTHER_DIAGNOSIS_NOTE));
        chargeIds = PMDUtils.splitAndParse(savedInstanceState.getString(VISIT_STATE_CHARGES));
        otherChargeNote = PMDUtils.notNull(savedInstanceState.getString(VISIT_STATE_OTHER_CHARGE_NOTE));
        // Unchecked cast of the saved map; a missing entry becomes an empty map.
        this.modifierIds = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable(VISIT_STATE_MODIFIER_IDS);
        if (this.modifierIds == null) {
            this.modifierIds = new HashMap<Long, List<Long>>();
        }
        this.linkedDiagnosisIds = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable(VISIT_STATE_LINKED_DIAGNOSIS_IDS);
        if (this.linkedDiagnosisIds == null) {
            this.linkedDiagnosisIds = new HashMap<Long, List<Long>>();
        }

        EditText messageToBillerEditText = (EditText) findViewById(R.id.visit_message_to_biller);
        if (messageToBillerEditText != null) {
            // The saved text replaces whatever the field holds; when the saved state was dirty,
            // the load step leaves it in place.
            messageToBillerEditText.setText(PMDUtils.notNull(savedInstanceState.getString(VISIT_STATE_MESSAGE_TO_BILLER)));
        }

        // Only ever sets the flag, so a dirty start requested by the intent is kept.
        if (savedInstanceState.getBoolean(VISIT_STATE_IS_DIRTY)) {
            isDirty = true;
        }
    }

    /**
     * Only charge lists affect the label. When any charge is a consult, the referred-by label gets
     * a leading asterisk and bold type; otherwise it is shown plain. Charges A and B, with B a
     * consult, give the starred bold label.
     */
    private void updateReferredByLabel(final DiagnosisOrChargeType type, final List<Long> codeIds) {
        if (type == DiagnosisOrChargeType.CHARGE) {
            TextView referredByLabel = (TextView) findViewById(R.id.visit_label_referred_by);
            if (referredByLabel != null) {
                boolean hasConsultCode = false;
                ChargeCodeTableHelper cdh = DatabaseHelper.get().getCharges();
                if (codeIds != null) {
                    // Stops at the first consult; codes missing from the database are skipped.
                    for (Long id : codeIds) {
                        ChargeCode code = cdh.getCode(id, VisitScreen.this);
                        if (code != null && code.isConsult()) {
                            hasConsultCode = true;
                            break;
                        }
                    }
                }
                String refStr = getResources().getString(R.string.visit_label_visit_referring);
                if (hasConsultCode) {
                    String boldedStr = String.format("*%s", refStr);
                    referredByLabel.setText(boldedStr);
                    referredByLabel.setTypeface(null, Typeface.BOLD);
                } else {
                    referredByLabel.setText(refStr);
                    referredByLabel.setTypeface(null, Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Rebuilds the list of edit questions the visit does not yet satisfy; on a read-only visit the
     * container is left as it is.
     */
    private void populateEditsContainer() {
        ViewGroup editsContainer = (ViewGroup) findViewById(R.id.visit_edits_container);
        if (editsContainer == null) return;
        if (!isReadOnly) {
            editsContainer.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) PMDUtils.getDisplayContext(getApplicationContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (Edit e : getTriggeredQuestions()) {
                // Each triggered edit is tested against this screen's patient, visit, codes and
                // document answers, and only unsatisfied edits get a question view.
                if (!e.getVisitSatisfaction(patient.getId(),
                        existingVisitId,
                        this.chargeIds,
                        this.diagnosisIds,
                        templateAndDocumentLayout,
                        getApplicationContext()).isValid()) {
                    View questionLayout = this.createViewForTriggeredQuestion(layoutInflater, e);
                    if (questionLayout != null) {
                        editsContainer.addView(questionLayout);
                    }
                }
            }
        }
    }

    /**
     * Refreshes one code list on the UI thread: redraws the edit questions and the referred-by
     * label, replaces diagnoses that have a single suggestion, drops codes that may not be copied,
     * then diffs the list into its adapter.
     */
    private void populateDiagnosisOrChargeListOnUiThread(final List<Long> data, final DiagnosisOrChargeType type) {
        TimeTrace trace = performanceMonitoring.startTrace("PopulateDxOrCptList");
        populateEditsContainer();
        updateReferredByLabel(type, data);
        // A null list stops after the questions and label, and the adapter keeps its previous
        // items.
        if (data == null) {
            trace.finish();
            return;
        }
        trace.putMetric("Item Count", data.size());

        if (!isReadOnly && type == DiagnosisOrChargeType.DIAGNOSIS) {
            // Codes with exactly one suggested replacement are collected first and replaced
            // afterwards, because replaceDiagnosis edits diagnosisIds, the list iterated here. For
            // code 5 whose only suggestion is 9, 5 becomes 9 at the same place, or is removed when
            // 9 is already listed.
            Map<Long, Long> questionableDiagnosesToAliases = new HashMap<Long, Long>();
            for (long id : data) {
                DiagnosisCode code = DatabaseHelper.get().getDiagnoses().getCode(id, getApplicationContext());
                if (code != null
                        && code.getSuggestedCodes().size() == 1) {
                    questionableDiagnosesToAliases.put(id, code.getSuggestedCodes().get(0));
                }
            }
            for (Long questionableId :
                    questionableDiagnosesToAliases.keySet()) {
                long aliasId = questionableDiagnosesToAliases.get(questionableId);
                replaceDiagnosis(questionableId, aliasId, false);
            }
        }

        // update list incase something was removed on import
        List<Long> toRemove = new ArrayList<Long>(data.size());
        for (long id : data) {
            if (!shouldAddCharge(id, type)) {
                // Showing the error again for further codes changes nothing.
                this.showErrorCouldNotCopyAllCodes(type);
                toRemove.add(id);
            }
        }
        for (long id : toRemove) {
            // The primitive long cannot narrow to an int index, so this calls remove(Object) and
            // removes the id by value.
            data.remove(id);
        }

        // Diagnoses diff with DiagnosisDiffCallback; the charge callback also receives the
        // modifier and link maps.
        if (type == DiagnosisOrChargeType.DIAGNOSIS) {
            updateAdapter(diagnosisAdapter, data, DiagnosisDiffCallback::new);
        } else {

            updateAdapter(chargeAdapter, data, (oldIds, newIds) ->
                    new ChargeDiffCallback(oldIds, newIds, modifierIds, linkedDiagnosisIds));
        }
        trace.finish();
    }

    /**
     * setItemIds returns the previous ids, empty on first use, so DiffUtil can compute the
     * changes. The maps and notes are pushed before dispatching, so rebound rows show the current
     * modifiers, links and other-notes.
     */
    private void updateAdapter(
            DiagnosisOrChargeAdapter adapter,
            List<Long> newData,
            DiffCallbackMaker diffCallbackMaker) {

        List<Long> oldData = adapter.setItemIds(newData);
        if (oldData == null) {
            oldData = new ArrayList<>();
        }
        adapter.setLinkedDiagnosisIds(linkedDiagnosisIds);
        adapter.setModifierIds(modifierIds);
        adapter.setOtherDiagnosisNote(otherDiagnosisNote);
        adapter.setOtherChargeNote(otherChargeNote);
        DiffUtil.Callback diagDiffCB = diffCallbackMaker.makeCallback(oldData, newData);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diagDiffCB);
        diffResult.dispatchUpdatesTo(adapter);
    }

    /**
     * Lets each list supply its own DiffUtil callback from the old and new id lists.
     */
    interface DiffCallbackMaker {

        DiffUtil.Callback makeCallback(List<Long> oldData, List<Long> newData);
    }

    /**
     * Adds one tappable row per answer code of an edit question. Codes that are missing, deleted
     * or named (not available) are skipped. A failed inflation, a missing view or an unknown type
     * stops adding rows.
     */
    private void addEditAnswerOptions(final LayoutInflater inflater,
            final View questionLayout,
            final List<Long> answerIdList,
            final DiagnosisOrChargeType editAnswerDiagnosisOrCharge) {

        ViewGroup answersContainer = (ViewGroup) questionLayout.findViewById(R.id.visit_edit_question_answers_container);
        if (answersContainer == null) {
            PMDUtils.logComment("Could not find answers container within question layout.");
            return;
        }
        for (final long id : answerIdList) {

            ViewGroup answerLayout = (ViewGroup) inflater.inflate(R.layout.visit_edit_question_answer, answersContainer, false);
            if (answerLayout == null) {
                PMDUtils.logComment("Could not inflate answer layout.");
                return;
            }
            TextView answerLabel = (TextView) answerLayout.findViewById(R.id.visit_edit_question_answer_label);
            if (answerLabel == null) {
                PMDUtils.logComment("Could not find answer label view within answer layout.");
                return;
            }
            if (editAnswerDiagnosisOrCharge == DiagnosisOrChargeType.CHARGE) {

                ChargeCode code = DatabaseHelper.get().getCharges().getCode(id, getApplicationContext());
                if (code == null
                        || "(not available)".equals(StringUtils.trim(code.getName()))
                        || code.isDeleted()) {
                    continue;
                }
                answerLabel.setText(StringUtils.trim(code.getName()));

                answerLayout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // Tapping a charge answer appends the charge when absent, marks the visit
                        // dirty, reruns the edits and refreshes the charge list.
                        if (!chargeIds.contains(id)) chargeIds.add(id);
                        setDirtyAndRunEditsAndICD10Checks(true);
                        populateDiagnosisOrChargeListOnUiThread(chargeIds, DiagnosisOrChargeType.CHARGE);
                    }
                });
            } else if (editAnswerDiagnosisOrCharge == DiagnosisOrChargeType.DIAGNOSIS) {

                DiagnosisCode code = DatabaseHelper.get().getDiagnoses().getCode(id, getApplicationContext());
                if (code == null
                        || "(not available)".equals(StringUtils.trim(code.getName()))
                        || code.isDeleted()) {
                    continue;
                }
                answerLabel.setText(StringUtils.trim(code.getName()));

                answerLayout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // Guards the insert: with positionToInsertDiagnoses at 4 and two
                        // diagnoses, add would throw, so the index resets to 0 and the code goes
                        // first.
                        if (positionToInsertDiagnoses > diagnosisIds.size()) {

                            positionToInsertDiagnoses = 0;
                        }
                        // A diagnosis already listed is not added again, though the edits still
                        // rerun.
                        if (!diagnosisIds.contains(id)) diagnosisIds.add(positionToInsertDiagnoses, id);
                        setDirtyAndRunEditsAndICD10Checks(true);
                    }
                });
            } else {
                // unknown answer type
                return;
            }

            answersContainer.addView(answerLayout);
        }
    }

    /**
     *  Create the View for a triggered question, with its answer options and a label that
     *  toggles the long description.
     */
    private View createViewForTriggeredQuestion(final LayoutInflater inflater, final Edit question) {

        final View questionLayout = inflater.inflate(R.layout.edit_question_layout, null, false);
        if (questionLayout == null) {
            PMDUtils.logComment("Could not inflate question layout.");
            return null;
        }

        List<Long> chargeIds = question.getOutputChargeIds();
        List<Long> diagnosisIds = question.getOutputDiagnosisIds();
        // Charge answers take precedence: a question with both output lists shows only its
        // charges, and one with neither shows no answers.
        if (chargeIds != null) {

            addEditAnswerOptions(inflater, questionLayout, chargeIds, DiagnosisOrChargeType.CHARGE);
        } else if (diagnosisIds != null) {

            addEditAnswerOptions(inflater, questionLayout, diagnosisIds, DiagnosisOrChargeType.DIAGNOSIS);
        }

        TextView questionLabel = (TextView) questionLayout.findViewById(R.id.visit_edit_question_label);
        if (questionLabel == null) {
            PMDUtils.logComment("Could not find question name label within question layout.");
            return null;
        }
        questionLabel.setText(question.getShortName());
        // Question names are shown in the alert red; tapping one toggles its long description.
        questionLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.nicered_opaque));
        questionLabel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                TextView longDescription = (TextView) questionLayout.findViewById(R.id.visit_edit_question_long_description);
                if (longDescription == null) {
                    PMDUtils.logComment("Could not find question long description label within question layout.");
                    return;
                }
                longDescription.setText(question.getLongDescription());
                longDescription.setVisibility(longDescription.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        questionLayout.setLayoutParams(lp);
        return questionLayout;
    }

    /**
     * Redraws the whole attachment row: first the stored attachments of the visit, then one
     * deletable tile per attachment added on this screen. With no new attachments only the stored
     * tiles remain.
     */
    private void renderNewlyAddedAttachments(List<AttachmentData> attachmentData) {

        ViewGroup newRow = findViewById(R.id.visit_attachments_container);
        if (newRow == null) return;

        newRow.removeAllViews();

        addExistingAttachments(newRow, this.getIntentHelper().getExistingVisit());

        TimeTrace trace = this.performanceMonitoring.startTrace("PopulateAttachments");

        List<AttachmentData> data = new ArrayList<>(attachmentData);

        if (data.isEmpty()) {
            trace.putAttribute("Empty Data", "true");
            trace.finish();
            return;
        } else {
            trace.putAttribute("Empty Data", "false");
        }

        trace.putMetric("AttachmentDataCount", data.size());

        // Approving requires the new attachments to be saved first
        if (this.isUpdateExistingVisit) {
            View approveButton = findViewById(R.id.visit_approve_visit);
            // INVISIBLE keeps the button's space in the row while approval is blocked.
            approveButton.setVisibility(View.INVISIBLE);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < data.size(); i++) {

            final int currentIndex = i;
            final AttachmentData attachment = data.get(currentIndex);
            View attachmentLayout = inflater.inflate(R.layout.horizontal_list_item_attachment, null);

            ImageView imageView = (ImageView) attachmentLayout.findViewById(R.id.attachment_thumbnail_image);
            ImageView deleteIcon = (ImageView) attachmentLayout.findViewById(R.id.attachment_delete_icon);
            deleteIcon.setVisibility(View.VISIBLE);
            // Deleting removes the attachment from the handler and its own tile only; the rest of
            // the row is not redrawn.
            deleteIcon.setOnClickListener(v -> {

                attachmentHandler.removeAttachment(attachment.getFilepath());
                newRow.removeView(attachmentLayout);
            });

            // The needs-upload flag goes to the thumbnail helper, together with the error and
            // download placeholder images.
            PMDAttachmentUtils.setThumbnailImageOnAttachment(attachment.getNeedsUpload(),
                    attachment.getFilepath(),
                    this,
                    imageView,
                    R.drawable.pa_error_contact_pmd_grey_square,
                    R.drawable.pa_download_grey_square,
                    PatientAttachmentUtils.ThumbnailFileExtension.fromFilePath(attachment.getFilepath(), false, false));

            newRow.addView(attachmentLayout);

            // Set the item height after it has been added to the container
            ViewGroup.LayoutParams lp = attachmentLayout.getLayoutParams();
            lp.height = PMDUtils.toPixels(100, this);
            attachmentLayout.setLayoutParams(lp);

            imageView.setOnClickListener(v -> {

                // The viewer gets the file name after the last slash, so a path ending in
                // dir/a.jpg passes a.jpg.
                PmdAttachmentViewerScreen.newIntentNonPatientAttachments(getScreen(),
                        patient,
                        StringUtils.substringAfterLast(attachment.getFilepath(), "/"),
                        attachmentsList,
                        new ArrayList<>(attachmentHandler.getAttachments()),
                        MappingType.VISIT,
                        null).startActivityForResult(this, 101);
            });
        }
        trace.finish();
    }

    /**
     * Checks to see if a diagnosis or CPT code with the specified ID should be included in
     * the list of codes being saved.
     * <p>
     * If the visit is currently read-only then all codes are included.  Otherwise, a code will
     * be included if the visit is an existing visit, or if the code's name is available
     * to this user.
     *
     * @param id       Identifier for the code being checked for inclusion.
     * @param dxOrChrg Indicates if this is a diagnosis code or a CPT code.
     * @return True if the code should be included and false otherwise.
     */
    private boolean shouldAddCharge(final long id, final DiagnosisOrChargeType dxOrChrg) {

        // On a read-only visit every code is kept. Otherwise the name lookup receives the matching
        // other-note, and only a new visit drops codes whose name comes back as (not available).
        if (!isReadOnly) {
            String name =
                    (dxOrChrg == DiagnosisOrChargeType.DIAGNOSIS ?
                            DatabaseHelper.get().getDiagnoses().getCodeName(id, otherDiagnosisNote, this) : DatabaseHelper.get().getCharges().getCodeName(id, otherChargeNote, this));

            if (!isUpdateExistingVisit
                    && "(not available)".equals(name)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only diagnosis and charge codes can report deletion; any other value, null included since
     * instanceof is false for null, counts as not deleted.
     */
    public static boolean isCodeDeleted(DatabaseInsertable code) {
        if (code instanceof DiagnosisCode) {
            return ((DiagnosisCode) code).isDeleted();
        }
        if (code instanceof ChargeCode) {
            return ((ChargeCode) code).isDeleted();
        }
        return false;
    }

    /**
     * Wraps the launch intent once and reuses that wrapper for every later read.
     */
    private IntentHelper getIntentHelper() {
        if (intentHelper == null) {
            intentHelper = new IntentHelper(getIntent());
        }
        return intentHelper;
    }

    private IntentHelper intentHelper;

    /**
     * Title for the mode: view for read-only, edit draft for an editable existing visit, new visit
     * otherwise; setSaveInProgress restores it after a failed save.
     */
    private final int getScreenTitleString() {

        if (this.isReadOnly) {

            return R.string.visit_view_visit;
        } else if (isUpdateExistingVisit) {

            return R.string.visit_edit_draft_visit;
        } else {

            return R.string.visit_title;
        }
    }

    /**
     * Makes the cannot-copy error visible under the diagnosis or the charge list.
     */
    private final void showErrorCouldNotCopyAllCodes(final DiagnosisOrChargeType dxOrChrg) {

        View errorView = findViewById(dxOrChrg == DiagnosisOrChargeType.DIAGNOSIS ? R.id.visit_error_cant_copy_diagnosis : R.id.visit_error_cant_copy_charge);
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches taps by view id; every action is ignored on a read-only visit.
     */
    public final void onClick(View v) {

        switch (v.getId()) {

            case R.id.visit_attachments_header:
            case R.id.visit_add_attachments:
                if (isReadOnly) return;
                // Lets the user take a picture or choose one, hides the keyboard, then imports the
                // content into attachmentHandler, whose added listener redraws the row.
                this.takePictureOrChooseFromCameraRoll(list -> {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            this.importAttachments(getContentImportHandles(list));
                        }
                );
                break;

            case R.id.visit_approve_visit:
                if (isReadOnly) return;
                // Approval is a save that also queues an approved change; a failed save clears the
                // flag again.
                this.approveOnSave = true;
                this.tryToSaveAndClose();
                break;

            case R.id.visit_button_visit_assisting:
                if (isReadOnly) return;
                ProvidersListIntentHelper providersIntentHelper;
                // Assisting picks from mid-level providers and supervising from high-level ones.
                // Deselecting is allowed and returns 0, which clears the provider.
                if (hasAssisting) {
                    providersIntentHelper = ListActivityFactory.newMidLevelProvidersIntent(this)
                            .withTitle(R.string.list_title_assisting);
                } else {
                    providersIntentHelper = ListActivityFactory.newHighLevelProvidersIntent(this)
                            .withTitle(R.string.list_title_supervising);
                }
                providersIntentHelper.withSelectedId(assistingSupervisingId)
                        .withAllowDeselect()
                        .forActivityResult()
                        .start(this, RESULT_CHOOSE_ASSISTING);
                break;

            case R.id.visit_button_visit_date:
                if (isReadOnly) return;
                this.showDialog(DATE_PICKER_DIALOG_ID);
                break;

            case R.id.visit_button_visit_location:
                if (isReadOnly) return;
                ListActivityFactory.newLocationsIntent(this)
                        .withSelectedId(locationId)
                        .forActivityResult()
                        .start(this, RESULT_CHOOSE_LOCATION);
                break;

            case R.id.visit_button_visit_referring:
                if (isReadOnly) return;
                ListActivityFactory.newReferralsIntent(this)
                        .withTitle(R.string.list_title_referring)
                        .withSelectedId(referringId)
                        .withOtherText(otherReferringNote)
                        .forActivityResult()
                        .start(this, RESULT_CHOOSE_REFERRING);
                break;

            case R.id.visit_save:
            case R.id.visit_save_container:
                if (isReadOnly) return;
                this.tryToSaveAndClose();
                break;

            case R.id.visit_diagnoses_header:
                if (isReadOnly) return;
                showDiagnosisListScreen();
                break;

            case R.id.visit_charges_header:
                if (isReadOnly) return;
                showChargeListScreen();
                break;

            case R.id.visit_delete_visit:
                if (isReadOnly) return;
                this.showDialog(DELETE_VISIT_ARE_YOU_SURE_DIALOG_ID);
                break;

            case R.id.visit_button_census_group_name:
                if (isReadOnly) return;
                showCensusGroupsListScreen();
                break;
        }
    }

    /**
     * Builds a uniquely named path in the app's external files directory; the File constructor
     * creates nothing on disk.
     */
    private File createImageFile() throws IOException {
        return new File(getApplicationContext().getExternalFilesDir(null),
                PMDUtils.getUniqueFilename(".jpg"));
    }

    private File createVideoFile(String extension) throws IOException {
        return new File(getApplicationContext().getExternalFilesDir(null),
                PMDUtils.getUniqueFilename(extension));
    }

    /**
     * Read-only never counts as dirty; otherwise the raw flag or unsaved document answers make the
     * visit dirty.
     */
    private final boolean isDirty() {

        if (this.isReadOnly)

            return false;

        else if (this.isDirty)

            return true;

        else if (templateAndDocumentLayout != null && templateAndDocumentLayout.isDirty())

            return true;

        return false;
    }

    /**
     * Overridden so every finish of a changed, editable visit asks first. The dialog is posted to
     * the UI thread, so callers on other threads can use it.
     */
    @Override
    public final void finish() {

        if (isDirty()) {

            runOnUiThread(new Runnable() {

                public void run() {

                    showDialog(DIALOG_DISCARD_VISIT);
                }
            });
        } else {

            finishWithoutDirtyPrompt();
        }
    }

    /**
     * Bypasses the prompt; used after a successful save and by the discard button.
     */
    private final void finishWithoutDirtyPrompt() {

        super.finish();
    }

    /**
     * Scrolls to and focuses the error field once, then shows the message. The dialog is removed
     * before it is shown, because managed dialogs are cached and only a rebuild picks up the
     * current message.
     */
    private final void handleValidationError() {

        if (validationErrorField != null) {

            ScrollView scrollView = (ScrollView) findViewById(R.id.visit_scroll_view);
            if (scrollView != null) {

                scrollView.scrollTo(validationErrorField.getLeft(), validationErrorField.getTop());
            }
            if (validationErrorField.isFocusable()) {
                validationErrorField.requestFocus();
            }
            validationErrorField = null;
        }

        // A blank message shows no dialog, which is how saves stopped by a question dialog end
        // quietly.
        if (!StringUtils.isBlank(validationError)) {

            this.removeDialog(DIALOG_VALIDATION_ERROR);
            this.showDialog(DIALOG_VALIDATION_ERROR);
        }
    }

    /**
     * Validation runs on the UI thread and the database save on a background thread; the result
     * either closes the screen or re-enables saving and shows the error.
     */
    private final void tryToSaveAndClose() {
        // A disabled save button marks a running save, so repeated taps are ignored.
        if (this.isSaveInProgress()) {
            return;
        }
        this.setSaveInProgress(true);
        final boolean ignoreValidation;
        EditText messageToBillerEditText;
        String messageToBillerStringTemp = null;
        final TimeTrace saveAndCloseTrace = performanceMonitoring.startTrace("SaveAndClose");
        // Deleting ignores the validation result, though isDataValid still runs and updates its
        // alerts. For a visit with no diagnoses, a delete proceeds while a normal save ends with
        // ignoreValidation true and nothing stored.
        ignoreValidation = !isDataValid() && !deleteOnSave;
        // The message is read here on the UI thread, since the background step does not touch
        // views.
        messageToBillerEditText = (EditText) findViewById(R.id.visit_message_to_biller);
        if (messageToBillerEditText != null) {
            messageToBillerStringTemp = messageToBillerEditText.getText().toString();
        }
        final String finalMessageToBillerText = messageToBillerStringTemp;

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                if (ignoreValidation) {
                    return false;
                } else {
                    // Database work must run off the main thread
                    return VisitScreen.this.saveVisitInDatabaseAndSync(finalMessageToBillerText);
                }
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                if (succeeded) {
                    // If the user supervised the visit during the current day and saved, save the
                    // selection for the next visit
                    if (assistingSupervisingId > 0 && hasSupervising) {
                        // The supervising choice is cached only when the visit date is today in
                        // the profile's calendar, for setSupervisingUsingCache to offer on the
                        // next visit.
                        LocalDate visitDate = new LocalDate(visitYear, visitMonth + 1, visitDay);
                        if (PMDUtils.isSameDay(visitDate, PMDUtils.getProfileCalendar())) {
                            Singletons.getVisitSettingsManager().cacheSupervisingProviderProfileId(assistingSupervisingId);
                        }
                    }
                    saveAndCloseTrace.putAttribute("Save Success", "True");
                    finishWithoutDirtyPrompt();
                } else {
                    saveAndCloseTrace.putAttribute("Save Success", "False");
                    // A failure re-enables saving and clears approveOnSave, so the next plain save
                    // does not approve.
                    VisitScreen.this.setSaveInProgress(false);
                    VisitScreen.this.approveOnSave = false;
                    VisitScreen.this.handleValidationError();
                }
                saveAndCloseTrace.finish();
            }
        }.execute();
    }

    /**
     * With no save view present, no save counts as running.
     */
    private final boolean isSaveInProgress() {
        final View saveView = findViewById(R.id.visit_save);
        if (null == saveView) return false;
        return !saveView.isEnabled();
    }

    /**
     * Toggles the save button and swaps the title between the saving text and the mode title.
     */
    private final void setSaveInProgress(boolean isInProgress) {
        final View saveButton = findViewById(R.id.visit_save);
        if (null != saveButton) {
            saveButton.setEnabled(!isInProgress);
        }
        final TextView screenTitle = (TextView) findViewById(R.id.visit_screen_title);
        if (null != screenTitle) {
            screenTitle.setText(isInProgress ? R.string.saving : getScreenTitleString());
        }
    }

    /**
     * True when any charge is in the database's list of discharge codes; false for a null charge
     * list.
     */
    private final boolean hasDischargeCptCode() {

        if (this.chargeIds == null) return false;
        List<Long> dischargeCodes = DatabaseHelper.get().getCharges().getListOfDischargeCodes(getApplicationContext());
        return CollectionUtils.containsAny(this.chargeIds, dischargeCodes);
    }

    /**
     * Remove IDs of selected (linked) diagnoses from the procedure map if they are no longer
     * in the diagnosisIds list.
     *
     * @param newDiagnosisIds The current list of diagnosis IDs.
     * @param procToDxMap     The procedure map where IDs of selected diagnoses must match IDs in the
     *                        newDiagnosisIds list.
     */
    public static void removeMissingLinkedDiagnoses(
            final List<Long> newDiagnosisIds,
            final Map<Long, List<Long>> procToDxMap) {
        // A set gives constant-time membership checks for each linked id.
        Set<Long> newDiagIdsSet = new HashSet<Long>(newDiagnosisIds);
        for (long chargeId : procToDxMap.keySet()) {
            List<Long> dxIds = procToDxMap.get(chargeId);
            if (dxIds != null) {
                // Walks backwards so removing index i leaves the unvisited lower indexes in place;
                // remove(int) removes by position. Links {c1: [4, 7]} with diagnoses [7] become
                // {c1: [7]}, and a charge keeps its key even when its list empties.
                for (int i = dxIds.size() - 1; i >= 0; --i) {
                    if (!newDiagIdsSet.contains(dxIds.get(i))) {
                        dxIds.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Runs on the background thread of tryToSaveAndClose and returns false with validationError
     * set on a failure, or with no message when it stopped to ask the discharge question. Steps
     * run in order: visit id, message encryption, patient changes, documents, attachments, sync
     * changes, visit records, sync and broadcast.
     */
    private final boolean saveVisitInDatabaseAndSync(String messageToBiller) {

        if (this.patient == null) return false;

        // Only a new visit for an active patient with a discharge charge asks about deactivation,
        // and only once: the answer sets choseWhetherToDeactivate and calls tryToSaveAndClose
        // again.
        if (!isUpdateExistingVisit && !choseWhetherToDeactivate && patient.isActive()
                && hasDischargeCptCode()) {
            this.runOnUiThread(new Runnable() {
                public void run() {

                    showDialog(DIALOG_DISCHARGE_CODE_DEACTIVATE_PATIENT);
                }
            });
            return false;
        }

        long visitId = 0;
        if (isUpdateExistingVisit) {

            visitId = this.existingVisitId;
        } else {

            try {

                // A new visit reserves the next id from the local counter; running out ends the
                // save with the bad-uniques message.
                visitId = DatabaseHelper.get().getUniqueIds().getAndIncrementNextVisitId(getApplicationContext());
            } catch (NoUniquesAvailableException ex) {

                PMDUtils.logError(ex, "Could not save visit because no unique IDs available.");
                validationError = this.getString(R.string.save_error_bad_uniques);
                return false;
            }
        }

        if (visitId <= 0) {

            PMDUtils.logComment("Could not save visit because it has an invalid ID: " + visitId);
            validationError = this.getString(R.string.save_error_bad_uniques);
            return false;
        }

        byte[] encryptedMessageToBiller = null;
        try {
            // The message is encrypted before any visit or patient data is written, so a failure
            // here stores none of it.
            encryptedMessageToBiller = Encryption.get(getApplicationContext()).encrypt(messageToBiller);
        } catch (EncryptionException ex) {
            PMDUtils.logError(ex, "Could not save visit because failed to encrypt the message to biller.");
            validationError = this.getString(R.string.save_error_encrypting_data);
            return false;
        }

        // Duplicate ids are collapsed before anything is stored.
        diagnosisIds = PMDUtils.cloneRemovingDuplicates(diagnosisIds);
        chargeIds = PMDUtils.cloneRemovingDuplicates(chargeIds);

        boolean dischargedPatient = false;
        boolean updatedPatient = false;
        boolean updatedLocation = false;
        long[] deactivatedCensusGroupIds = null;
        // Patient changes are based on the stored record, not on the copy the screen holds.
        Patient existingPatient =
                DatabaseHelper.get().getPatients().getPatient(this.patient.getId(), getApplicationContext(), false);

        // Moving or deactivating the patient applies only to new visits not started from an
        // appointment, and only when the patient is still stored.
        if (!isUpdateExistingVisit
                && fromAppointmentId == 0
                && existingPatient != null) {

            // Deactivation takes precedence over a move. In multi-census mode the selected census
            // group is recorded as deactivated and later reported in the broadcast.
            if (this.patient.isActive() && deactivateOnSave) {

                Map<Long, CensusGroup> patientCensusGroups = new HashMap<>();
                // deactivate current census selection in multi census mode
                if (PMDUtils.isMultiCensus(getApplicationContext())) {
                    Long currentlySelectedCensusGroupId = Singletons.getCensusSettings().getSelectedCensusGroupId();
                    if (currentlySelectedCensusGroupId != null) {
                        CensusGroup censusGroup =
                                new CensusGroup(currentlySelectedCensusGroupId,
                                        patient.getId(),
                                        patient.getRoundingProviderId());
                        patientCensusGroups.put(censusGroup.getId(), censusGroup);
                        deactivatedCensusGroupIds = new long[] {censusGroup.getId()};
                    }
                }
                // The month is zero-based as set by the date dialog, hence the +1; the date
                // becomes the start of that day in the profile's time zone.
                LocalDate dischargeDate = new LocalDate(dischargeDateYear, dischargeDateMonth + 1, dischargeDateDay);
                Patient deactivatedPatient = existingPatient.cloneWithActiveInfoOrDischargeDateInactive(this.patient.getActivePatientInfo(), dischargeDate.toDateTimeAtStartOfDay(PMDUtils.getProfileTimeZone()).getMillis());
                try {

                    // The change for sync is queued first; the local row is then written in a
                    // batch held under the database mutex, which the finally block always
                    // releases.
                    LocalChange deactivatePatientChange = new PatientUpdatedChange(deactivatedPatient, getApplicationContext(), LocalChange.LOCAL_CHANGE_TYPE_PATIENT_OTHER_UPDATED);
                    DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(deactivatePatientChange);
                } catch (IOException ex) {

                    PMDUtils.logError(ex, "Error trying to serialize deactivated patient for sync as the user is saving the visit form.");
                    validationError = this.getString(R.string.save_error_serializing_data);
                    return false;
                }
                PatientsTableHelper.Inserter patientInserter = DatabaseHelper.get().getPatients().getBulkInserter(getApplicationContext());
                patientInserter.beginBatchAfterGettingDatabaseMutex();
                try {
                    // Insert census groups
                    deactivatedPatient.insertOrUpdateCensusGroupsChanges(
                            patientInserter,
                            getApplicationContext(),
                            null,
                            patientCensusGroups);

                    dischargedPatient = true;
                    updatedPatient = true;
                } catch (SQLException ex) {

                    PMDUtils.logError(ex, "Error trying to store a patient deactivation in the local database.");
                    validationError = this.getString(R.string.save_error_storing_data);
                    return false;
                } finally {

                    patientInserter.endBatchBeforeReleasingDatabaseMutex();
                }
            } else if (existingPatient.isActive()) {
                // An active patient whose location differs from the visit's is moved there with an
                // empty room; a patient at location 3 saved with a visit at location 8 becomes a
                // copy at location 8.
                if (existingPatient.getLocationId() != this.locationId) {

                    Patient movedPatient = existingPatient.cloneWithNewLocationAndEmptyRoom(locationId);
                    try {

                        LocalChange movePatientChange = new PatientUpdatedChange(movedPatient, getApplicationContext(), LocalChange.LOCAL_CHANGE_TYPE_PATIENT_OTHER_UPDATED);
                        DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(movePatientChange);
                    } catch (IOException ex) {

                        PMDUtils.logError(ex, "Error trying to serialize moved patient for sync as the user is saving the visit form.");
                        validationError = this.getString(R.string.save_error_serializing_data);
                        return false;
                    }
                    PatientsTableHelper.Inserter patientInserter = DatabaseHelper.get().getPatients().getBulkInserter(getApplicationContext());
                    patientInserter.beginBatchAfterGettingDatabaseMutex();
                    try {

                        movedPatient.insertOrUpdateRecord(patientInserter, getApplicationContext(), false);
                        updatedPatient = true;
                        updatedLocation = true;
                    } catch (SQLException ex) {

                        PMDUtils.logError(ex, "Error trying to store a patient move in the local database.");
                        validationError = this.getString(R.string.save_error_storing_data);
                        return false;
                    } finally {

                        patientInserter.endBatchBeforeReleasingDatabaseMutex();
                    }
                }
            }
        }

        // When the bar shows a required cell phone on a new visit, the entered number is queued
        // for sync and written to the patient row.
        boolean isDisplayAndRequireCellPhone = this.demographicsBar.isDisplayAndRequireCellPhone();

        if (existingPatient != null && !isUpdateExistingVisit && isDisplayAndRequireCellPhone) {
            Patient updatedCellPhonePatient = existingPatient.cloneWithNewCellPhone(demographicsBar.getCellPhone());
            try {

                LocalChange updatePatientCellPhoneChange = new PatientCellPhoneUpdatedChange(updatedCellPhonePatient.getId(), updatedCellPhonePatient.getCellPhone());
                DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(updatePatientCellPhoneChange);
            } catch (IOException ex) {

                PMDUtils.logError(ex, "Error trying to serialize updated patient cell phone for sync as the user is saving the visit form.");
                validationError = this.getString(R.string.save_error_serializing_data);
                return false;
            }
            PatientsTableHelper.Inserter updatedCellPhoneBulkInserter = DatabaseHelper.get().getPatients().getBulkInserter(getApplicationContext());
            updatedCellPhoneBulkInserter.beginBatchAfterGettingDatabaseMutex();
            try {
                updatedCellPhonePatient.insertOrUpdateRecord(updatedCellPhoneBulkInserter, getApplicationContext(), false);
                updatedPatient = true;
            } catch (SQLException ex) {
                PMDUtils.logError(ex, "Error trying to update the patient cell phone in the local database.");
                validationError = this.getString(R.string.save_error_storing_data);
                return false;
            } finally {
                updatedCellPhoneBulkInserter.endBatchBeforeReleasingDatabaseMutex();
            }
        }

        if (templateAndDocumentLayout != null) {

            // Document answers are stored under the visit id before the visit itself.
            templateAndDocumentLayout.saveInDatabaseAndSync(visitId);
        }

        // Links are pruned once more, so the stored mapping only names diagnoses on the visit.
        VisitScreen.removeMissingLinkedDiagnoses(this.diagnosisIds, this.linkedDiagnosisIds);
        final boolean isDischarged = dischargedPatient;
        final boolean isUpdatedLocation = updatedLocation;
        final boolean isUpdatedPatient = updatedPatient;
        final long[] finalDeactivatedCensusGroupIds = deactivatedCensusGroupIds;
        // The lists are wrapped in ListLongList for the record; the argument after the assisting
        // provider is 0 when approving and 1 otherwise.
        final Visit visit = new Visit(visitId,
                patient.getId(),
                getVisitDateMillis(),
                providerId,
                locationId,
                referringId,
                otherReferringNote,
                otherDiagnosisNote,
                otherChargeNote,
                assistingSupervisingId,
                approveOnSave ? 0L : 1L,
                null,
                encryptedMessageToBiller,
                new ListLongList(diagnosisIds),
                new ListLongList(chargeIds),
                this.modifierIds,
                this.linkedDiagnosisIds,
                0,
                censusGroupId
        );

        // New attachments that still need uploading get a pending-upload row and a join row to the
        // visit; a delete skips all of them.
        for (AttachmentData attachment : attachmentHandler.getAttachments()) {

            if (deleteOnSave) break;
            if (!attachment.getNeedsUpload()) continue;
            Attachment real = new Attachment(attachment.getFilepath(),
                    new File(attachment.getFilepath()).getName(),
                    System.currentTimeMillis(),
                    AttachmentStatus.PENDING_UPLOAD
            );
            long rid = DatabaseHelper.get().getAttachments().getBulkInserter(getApplicationContext()).insertSingleRecord(real);
            real.setLocalId(rid);
            visit.addAttachment(real);
            // update the join table
            VisitAttachmentTuple newAttachment = VisitAttachmentTuple.createFromValues(visit.getId(), rid);
            DatabaseHelper.get().getVisitAttachments().getBulkInserter(getApplicationContext()).insertSingleRecord(newAttachment);
        }

        // A delete unlinks every stored attachment of the visit.
        if (deleteOnSave) {

            for (Attachment a : this.attachmentsList) {

                VisitAttachmentTuple visitAttachment = VisitAttachmentTuple.createFromValues(this.existingVisitId, a.getLocalId());
                DatabaseHelper.get().getVisitAttachments().getBulkInserter(getApplicationContext()).deleteSingleRecord(visitAttachment);
            }
        }

        // Each attachment of the Visit object is encrypted in place and queued for upload on the
        // thread pool, so it does not wait behind other AsyncTasks. A failure marks it
        // ENCRYPT_ERROR, which the tiles later show through its status icon.
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {

                for (Attachment a : visit.getAttachments()) {

                    try {

                        PMDUtils.encryptFileInPlace(getApplicationContext(), a.getFilepath());
                        UploadQueueManager.getInstance().addAttachmentToQueue(getApplicationContext(), a.getLocalId(), 0, visit.getId(), 0);
                    } catch (Exception ex) {

                        a.setStatus(AttachmentStatus.ENCRYPT_ERROR);
                        DatabaseHelper.get().getAttachments().getBulkInserter(getApplicationContext()).updateAttachmentByLocalId(a);
                        PMDUtils.logError(ex, "Failed to encrypt image");
                    }
                }
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try {

            List<LocalChange> changes = new ArrayList<LocalChange>();
            // Approving queues an update only when something changed, then the approval; otherwise
            // one delete, update or create change is queued. Approving an unchanged draft
            // therefore queues just the approval.
            if (approveOnSave) {

                if (isDirty()) changes.add(new VisitUpdatedChange(visit, getApplicationContext()));
                changes.add(new VisitApprovedChange(visit, getApplicationContext()));
            } else if (deleteOnSave) {
                changes.add(new VisitDeletedChange(visit, getApplicationContext()));
            } else if (isUpdateExistingVisit) {

                changes.add(new VisitUpdatedChange(visit, getApplicationContext()));
            } else {

                changes.add(new VisitCreatedChange(visit, getApplicationContext()));
            }

            for (LocalChange change : changes) {
                DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(change);
            }
        } catch (IOException e) {

            PMDUtils.logError(e, "Error trying to serialize visit for sync as the user is saving the visit form.");
            validationError = this.getString(R.string.save_error_serializing_data);
            return false;
        }

        BulkInserter<Visit> visitInserter = DatabaseHelper.get().getVisits().getBulkInserter(getApplicationContext());
        try {

            visitInserter.beginBatchAfterGettingDatabaseMutex();
            // A delete removes the records; otherwise they are inserted for a new visit or updated
            // for an existing one.
            if (deleteOnSave) {
                visit.deleteRecords(visitInserter.getCompiledDeleteStatements());
            } else {
                visit.insertOrUpdateRecords(visitInserter, !isUpdateExistingVisit, true);
            }

        } catch (SQLException ex) {

            PMDUtils.logError(ex, "Error trying to store or delete a user-created or user-updated visit in the local database.");
            validationError = this.getString(R.string.save_error_storing_data);
            return false;
        } finally {

            visitInserter.endBatchBeforeReleasingDatabaseMutex();
        }

        // Sync starts only after the local changes and records exist.
        syncNow();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Refreshes the visit cache and broadcasts off the UI thread; the flags tell
                // listeners whether the patient must be reloaded, was moved or discharged, and
                // which census groups were deactivated.
                DatabaseHelper.get().getVisits().refreshCache(getApplicationContext());

                new LocalDataChangeIntentHelper(existingPatient == null ? 0 : existingPatient.getId())
                        .withNeedsPatientReloadFromDb(isUpdatedPatient)
                        .withLocationOrRoundingOrOwningChange(isUpdatedLocation)
                        .withWasDischarge(isDischarged)
                        .withDeactivatedCensusGroups(finalDeactivatedCensusGroupIds)
                        .sendBroadcast(VisitScreen.this.getApplicationContext());
                return null;
            }
        }.execute();

        // Analytics
        if (!isUpdateExistingVisit) {

            // Only created visits are reported, with the source given in the launch intent.
            Singletons.getAnalyticsManager().getEvents().visitCreated(this.getIntentHelper().getSource(), visit)
                    .withShownFullVisitScreen(true)
                    .commit();
        }

        return true;
    }

    /**
     * The zero-based visitMonth plus 1 gives the calendar month LocalDate expects.
     */
    private final LocalDate getVisitDate() {

        return new LocalDate(visitYear, visitMonth + 1, visitDay);
    }

    /**
     * Start of the visit day in the profile's time zone, the form stored on the Visit.
     */
    private final long getVisitDateMillis() {

        return getVisitDate()
                .toDateTimeAtStartOfDay(PMDUtils.getProfileTimeZone())
                .getMillis();
    }

    /**
     * Runs edits and--if the edits fail validation--displays alerts about those edits.
     *
     * @param showDiagnosesEdits - if true then the diagnosis list is refreshed
     * @param showCptEdits       - if true then the CPT list is refreshed
     * @return True if the edits pass validation and false otherwise.
     */
    private final boolean runEditsAndDisplayAlerts(boolean showDiagnosesEdits, boolean showCptEdits) {

        // Refreshes the requested lists; each refresh also redraws the edit questions and the
        // referred-by label.
        Runnable populatePick = () -> {
            if (showDiagnosesEdits) populateDiagnosisOrChargeListOnUiThread(diagnosisIds, DiagnosisOrChargeType.DIAGNOSIS);
            if (showCptEdits) populateDiagnosisOrChargeListOnUiThread(chargeIds, DiagnosisOrChargeType.CHARGE);
        };

        if (isReadOnly) {
            // Edits are not run for a read-only visit
            Threading.runOnUiThread(populatePick);
            return true;
        }

        // The edits run on the calling thread, so editResult and validationError are current when
        // this returns; only the view updates are posted.
        boolean runEditsResult = runEdits();
        // Update the alert bar, the lists and the documents on the UI thread
        Threading.getUiHandler().post(() -> {
            setEditsAlertBarVisible(!runEditsResult);
            populatePick.run();
            buildAndDisplayDocuments();
        });
        return runEditsResult;
    }

    /**
     * Runs the edits on the current location, patient, referral, codes, date and document answers;
     * a failure records the message and the view to show it at.
     */
    private boolean runEdits() {

        editResult =
                VisitHelper.runEdits(locationId,
                        patient,
                        existingVisitId,
                        referringId,
                        diagnosisIds,
                        chargeIds,
                        getVisitDate(),
                        templateAndDocumentLayout,
                        true,
                        getApplicationContext());

        if (!editResult.didPass()) {

            validationError = editResult.getValidationError();
            validationErrorField = findViewById(editResult.getWhereToShowErrorResourceId());
        }

        return editResult.didPass();
    }

    /**
     * Runs the ICD-10 check in an AsyncTask and waits for it with get(); the alert bar is updated
     * in onPostExecute after the result is returned.
     */
    private final boolean checkICD10AndDisplayAlerts() {

        // Will only return false if Correct ICD-10 edit is invalid
        if (isReadOnly) return true;

        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return VisitHelper.checkDiagnosisCodesValid(VisitScreen.this.diagnosisIds, VisitScreen.this, true);
            }

            protected void onPostExecute(Boolean passICD10Edit) {
                VisitScreen.this.setICD10AlertBarVisible(!passICD10Edit);
            }

        };
        asyncTask.execute();
        try {
            return asyncTask.get().booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            PMDUtils.logError(e, "Could not check icd10");
            return true; // Avoid halting save
        }
    }

    private void buildAndDisplayDocuments() {

        buildAndDisplayDocuments(null);
    }

    /**
     * Creates the document layout once, handing it the saved state only at that time; later calls
     * pass null. A read-only visit builds no documents here.
     */
    private void buildAndDisplayDocuments(Bundle instanceState) {

        long patientId = patient != null ? patient.getId() : 0;
        if (null == this.templateAndDocumentLayout) {

            this.templateAndDocumentLayout = new TemplateAndDocumentLayout(this,
                    patientId,
                    this.existingVisitId,
                    isReadOnly,
                    (TableLayout) findViewById(R.id.documents_table),
                    instanceState) {

                // Starts document question screens from this activity, so their results reach this
                // activity's onActivityResult.
                protected void startActivityForResult(ActivityForResultHelper helper, int requestCode) {

                    helper.start(VisitScreen.this, requestCode);
                }

                @Override
                protected void dateOrTimeChosenAndAnswerSet() {

                    // any answers modified from a triggered template can affect triggered Edits
                    runEditsAndDisplayAlerts(true, true);
                }
            };
        }

        if (!isReadOnly) {

            // The edits and the document building run off the UI thread; setEditsAlertBarVisible
            // posts its own view update.
            Threading.runBackgroundWork(() -> {
                boolean passed = runEdits();
                setEditsAlertBarVisible(!passed);
                // Only the templates triggered by the edits just run are built, for the visit
                // screen weight context.
                templateAndDocumentLayout
                        .buildAndDisplayDocuments(
                                getTemplateIdsFromTriggeredEdits(getTriggeredTemplatesAndDocuments()),
                                WeightContext.VISIT_SCREEN);
            });
        }
    }

    /**
     * Maps each template an edit outputs to whether it is required; null edits are skipped. When
     * two edits output the same template the later one wins, so template 10 required by the first
     * and optional by the second ends up optional.
     */
    protected Map<Long, Boolean> getTemplateIdsFromTriggeredEdits(List<Edit> triggeredEdits) {

        Map<Long, Boolean> triggeredTemplates = new HashMap<>();
        if (triggeredEdits != null) {
            for (Edit edit : triggeredEdits) {
                if (edit == null) {
                    continue;
                }
                for (EditTemplateOutput template : edit.getOutputTemplates()) {
                    triggeredTemplates.put(template.getTemplateId(), template.isRequired());
                }
            }
        }
        return triggeredTemplates;
    }
    /**
     * Determine if the visit can be saved by running all validations.
     *
     * @return True if the visit can be saved and false otherwise. If it is false then an error
     *     message will be displayed to the user.
     */
    private final boolean isDataValid() {
        // Starts from a clean error state, so a message from an earlier run cannot leak into this
        // one.
        validationError = null;
        validationErrorField = null;

        // 1. reset state for warnings / errors
        this.demographicsBar.setValidationMissingCellPhone(false);

        // 2. edits checks
        boolean passedEditsCheck = runEditsAndDisplayAlerts(true /*showDiagnosesEdits*/, true /*showCptEdits*/);
        // Both checks run before either result is used, so both alert bars are updated even when
        // the edits fail.
        boolean passedICD10Check = checkICD10AndDisplayAlerts();

        // The checks then run in order and the first failure wins: edits, ICD-10 codes, visit
        // date, location, supervising provider, diagnoses, charges, attachments for approval, then
        // the demographics bar.
        if (!passedEditsCheck) {
            return false;
        }

        if (!passedICD10Check) {

            validationError = this.getString(R.string.icd_out_of_date);
            return false;
        }

        LocalDate now = PMDUtils.getProfileCalendar();
        LocalDate visitDate = getVisitDate();
        // A visit date more than five years back is rejected outright.
        if (PMDUtils.getYearsAgo(now, visitDate, 0) > 5) {

            validationError = getString(R.string.save_error_old_visit_date);
            validationErrorField = findViewById(R.id.visit_button_visit_date);
            return false;
        } else if (!okayWithFutureVisitDate && PMDUtils.getDaysInFuture(now, visitDate, 0) > 0) {

            // A future date asks for confirmation instead of failing with a message; proceeding
            // sets okayWithFutureVisitDate and saves again.
            runOnUiThread(new Runnable() {
                public void run() {

                    showDialog(DIALOG_CONFIRM_FUTURE_VISIT_DATE);
                }

            });
            // No message is set, so the failed save shows no error dialog over the question.
            return false;
        } else if (locationId <= 0) {

            validationError = this.getString(R.string.save_error_no_location);
            validationErrorField = findViewById(R.id.visit_button_visit_location);
            return false;
        } else if (hasSupervising && assistingSupervisingId <= 0) {

            validationError = this.getString(R.string.save_error_no_supervising);
            validationErrorField = findViewById(R.id.visit_button_visit_assisting);
            return false;
        } else if (diagnosisIds == null || diagnosisIds.isEmpty()) {

            validationError = getString(R.string.save_error_no_diagnoses);
            validationErrorField = findViewById(R.id.visit_diagnosis_recyclerview);
            return false;
        }
        for (long diagId : this.diagnosisIds) {

            // Codes missing from the database pass this check; only a stored code marked deleted
            // fails.
            DiagnosisCode code = DatabaseHelper.get().getDiagnoses().getCode(diagId, getApplicationContext());
            if (code != null && code.isDeleted()) {

                validationError = "Cannot save visit with deleted diagnosis code. Please remove.";
                validationErrorField = findViewById(R.id.visit_diagnosis_recyclerview);
                return false;
            }
        }
        if (chargeIds == null || chargeIds.isEmpty()) {

            validationError = getString(R.string.save_error_no_charges);
            validationErrorField = findViewById(R.id.visit_charge_recyclerview);
            return false;
        }
        for (long chargeId : this.chargeIds) {

            ChargeCode cc = DatabaseHelper.get().getCharges().getCode(chargeId, getApplicationContext());
            // isCodeDeleted treats a missing code as not deleted.
            if (isCodeDeleted(cc)) {

                validationError = "Cannot save visit with deleted cpt code. Please remove.";
                validationErrorField = findViewById(R.id.visit_charge_recyclerview);
                return false;
            }
        }

        // Approval needs every attachment stored and uploaded: unsaved new attachments, and any
        // stored one not uploaded successfully, both block it.
        if (approveOnSave) {
            if (attachmentHandler.getAttachments().size() > 0) {
                validationError = "Save the visit with the new attachments before approving.";
                validationErrorField = findViewById(R.id.visit_attachments_container);
                return false;
            }
            for (Attachment attachment : attachmentsList) {
                if (!AttachmentStatus.UPLOAD_SUCCESSFUL.equals(attachment.getStatus())) {
                    validationError = "One or more attachments failed to upload.";
                    validationErrorField = findViewById(R.id.visit_attachments_container);
                    return false;
                }
            }
        }

        if (this.demographicsBar != null && !this.demographicsBar.isDataValid()) {
            this.validationError = getString(this.demographicsBar.getErrorStringId());
            this.validationErrorField = this.demographicsBar.getErrorView();
            return false;
        }

        return true;
    }

    /**
     * The message is read now, before posting, so the text shown is the one from this run even if
     * validationError changes before the runnable runs.
     */
    private final void setEditsAlertBarVisible(boolean showAlert) {

        final TextView editErrorTV = (TextView) findViewById(R.id.visit_edits_error);
        if (editErrorTV != null) {

            final String valErr = this.validationError;
            runOnUiThread(new Runnable() {
                public void run() {

                    if (showAlert) {

                        editErrorTV.setText(valErr);
                        editErrorTV.setVisibility(View.VISIBLE);
                    } else {

                        editErrorTV.setVisibility(View.GONE);
                    }
                }

            });
        }
    }

    /**
     * Called from onPostExecute on the UI thread, so it touches the views directly.
     */
    private final void setICD10AlertBarVisible(boolean showAlert) {

        TextView icd10Error = (TextView) findViewById(R.id.icd10_edits_error);
        if (null != icd10Error) {

            if (showAlert) {

                icd10Error.setText(R.string.icd_out_of_date);
                icd10Error.setVisibility(View.VISIBLE);
            } else {

                icd10Error.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected final Dialog onCreateDialog(int id) {

        // Builds each managed dialog on its first show; the platform keeps it until removeDialog.
        switch (id) {

            case DATE_PICKER_DIALOG_ID:
                // Starts at the current visit date, whose zero-based month matches DatePicker; a
                // chosen date is shown, marks the visit dirty and reruns the edits.
                return new FixedDatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener()
                        {

                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                visitYear = year;
                                visitMonth = monthOfYear;
                                visitDay = dayOfMonth;
                                updateVisitDateDisplay();
                                setDirtyAndRunEditsAndICD10Checks(true);
                            }
                        },
                        visitYear,
                        visitMonth,
                        visitDay
                );

            case DIALOG_CONFIRM_FUTURE_VISIT_DATE:
                final AlertDialog.Builder futureVisitDateBuilder = new AlertDialog.Builder(this);
                futureVisitDateBuilder
                        .setMessage(this.getString(R.string.dialog_visit_future_date))
                        .setCancelable(true)
                        .setPositiveButton(this.getString(R.string.visit_future_date_proceed), new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, int id) {

                                // The confirmation holds for the rest of this screen's life, then
                                // the save is retried.
                                okayWithFutureVisitDate = true;
                                tryToSaveAndClose();
                            }
                        })
                        .setNegativeButton(this.getString(R.string.visit_future_date_change_it), new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, int id) {

                                // Choosing to change the date scrolls to and focuses the date
                                // button.
                                validationErrorField = findViewById(R.id.visit_button_visit_date);
                                handleValidationError();
                                dialog.cancel();
                            }
                        });
                return futureVisitDateBuilder.create();

            case DIALOG_VALIDATION_ERROR:
                // Building this dialog re-enables saving.
                this.setSaveInProgress(false);
                final AlertDialog.Builder validationErrorBuilder = new AlertDialog.Builder(this);

                validationErrorBuilder
                        .setMessage(validationError)
                        .setCancelable(true)
                        .setPositiveButton(
                                getString(R.string.ok),
                                (dialog, which) -> dialog.cancel()
                        );

                // When the bar failed on a missing cell phone, a neutral button lets the user mark
                // it as unobtainable and retries validation and the save.
                if (this.demographicsBar.isValidationMissingCellPhone()) {
                    validationErrorBuilder.setNeutralButton(getString(R.string.patient_validation_cell_phone_cannot_obtain),
                            (dialog, which) -> {
                                this.demographicsBar.setCannotObtainCellPhone(true);
                                if (this.isDataValid()) {
                                    this.tryToSaveAndClose();
                                }
                            });
                }

                // The message is cleared once it is in the dialog.
                validationError = null;
                return validationErrorBuilder.create();

            case DIALOG_DISCARD_VISIT:
                AlertDialog.Builder discardVisitBuilder = new AlertDialog.Builder(this);

                // The message and the discard label depend on whether an existing visit is being
                // edited; both are fixed when the dialog is first built.
                discardVisitBuilder
                        .setMessage(this.getString(this.isUpdateExistingVisit ? R.string.dialog_discard_are_you_sure : R.string.dialog_discard_visit_are_you_sure))
                        .setCancelable(true)
                        .setPositiveButton(
                                this.getString(R.string.discard_save),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(final DialogInterface dialog, int which) {

                                        // Saving from the discard prompt goes through full
                                        // validation.
                                        tryToSaveAndClose();
                                    }
                                })
                        .setNeutralButton(
                                this.getString(this.isUpdateExistingVisit ? R.string.discard_undo_changes : R.string.visit_discard_undo_visit),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(final DialogInterface dialog, int which) {

                                        // Discarding re-enables the save button, then closes
                                        // without a prompt.
                                        setSaveInProgress(false);
                                        finishWithoutDirtyPrompt();
                                    }
                                }
                        );
                return discardVisitBuilder.create();

            case DIALOG_DISCHARGE_CODE_DEACTIVATE_PATIENT:
                AlertDialog.Builder cptDischargeWarningBuilder = new AlertDialog.Builder(this);

                // Not cancelable, so the user must answer; either answer sets
                // choseWhetherToDeactivate, so the question is asked once.
                cptDischargeWarningBuilder
                        .setMessage(this.getString(R.string.dialog_visit_deactivate_patient_discharge_code))
                        .setCancelable(false)
                        .setPositiveButton(
                                this.getString(R.string.visit_deactivate_patient_yes),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(final DialogInterface dialog, int which) {
                                        choseWhetherToDeactivate = true;
                                        // Yes asks for the discharge date before saving.
                                        deactivateOnSave = true;
                                        showDialog(DIALOG_DISCHARGE_DATE);
                                    }
                                })
                        .setNegativeButton(
                                this.getString(R.string.visit_deactivate_patient_no),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(final DialogInterface dialog, int which) {

                                        choseWhetherToDeactivate = true;
                                        deactivateOnSave = false;
                                        tryToSaveAndClose();
                                    }
                                });
                return cptDischargeWarningBuilder.create();

            case DIALOG_DISCHARGE_DATE:
                // Starts at the visit date. Setting a date saves with it; the skip button saves
                // with the discharge fields as they are.
                DatePickerDialog pd = new FixedDatePickerDialog(
                        this,
                        new DatePickerDialog.OnDateSetListener()
                        {

                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                dischargeDateYear = year;
                                dischargeDateMonth = monthOfYear;
                                dischargeDateDay = dayOfMonth;
                                tryToSaveAndClose();
                            }
                        },
                        visitYear,
                        visitMonth,
                        visitDay
                );

                pd.setTitle(R.string.patient_screen_discharge_date_label_text);
                pd.setButton(
                        DatePickerDialog.BUTTON_NEGATIVE,
                        this.getString(R.string.button_skip),
                        new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, int which) {
                                tryToSaveAndClose();
                            }
                        }
                );
                return pd;

            case DELETE_VISIT_ARE_YOU_SURE_DIALOG_ID:
                AlertDialog.Builder denyBuilder = new AlertDialog.Builder(this);
                denyBuilder
                        .setMessage(this.getString(R.string.dialog_visit_delete_are_you_sure))
                        .setCancelable(true)
                        .setPositiveButton(this.getString(R.string.visit_delete_yes), new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, int id) {

                                // Deleting runs the normal save path, which skips the validation
                                // result and queues a deleted change.
                                deleteOnSave = true;
                                tryToSaveAndClose();
                            }
                        })
                        .setNegativeButton(this.getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, int id) {

                                setSaveInProgress(false);
                                dialog.cancel();
                            }
                        });
                return denyBuilder.create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_CHOOSE_LOCATION:
                if (resultCode == RESULT_OK) {
                    // Only a positive selection changes the location; cancelling or selecting
                    // nothing keeps it.
                    long selId = ListActivityFactory.parseLocationsResult(data).getFirstSelectionOrZero();
                    if (selId > 0) {
                        this.locationId = selId;
                        locationName = DatabaseHelper.get().getLocations().getLocationName(locationId, getApplicationContext());
                        if (!StringUtils.isBlank(locationName)) {
                            Button locBtn = findViewById(R.id.visit_button_visit_location);
                            if (locBtn != null) {
                                locBtn.setText(locationName);
                            }
                        }
                        setDirtyAndRunEditsAndICD10Checks(true);
                    }
                }
                break;
            case RESULT_CHOOSE_REFERRING:
                if (resultCode == RESULT_OK) {
                    ReferralsListIntentHelper helper = ListActivityFactory.parseReferralsResult(data);
                    long selId = helper.getFirstSelectionOrZero();
                    // Zero is accepted and clears the referral; the other referral keeps its
                    // free-text note and shows it as the name.
                    if (selId >= 0) {
                        boolean otherReferring = selId == Referral.ID_OTHER;
                        referringId = selId;
                        otherReferringNote = otherReferring ? helper.getOtherText() : "";
                        if (selId > 0) {
                            referringName =
                                    otherReferring ? otherReferringNote : DatabaseHelper.get().getReferrals().getReferralName(referringId, getApplicationContext());
                        } else {
                            referringName = "";
                        }
                        Button btn = findViewById(R.id.visit_button_visit_referring);
                        if (btn != null) {
                            btn.setText(referringName);
                        }
                        setDirtyAndRunEditsAndICD10Checks(true);
                    }
                }
                break;
            case RESULT_CHOOSE_ASSISTING:
                if (resultCode == RESULT_OK) {
                    ProvidersListIntentHelper helper = ListActivityFactory.parseProvidersIntent(data);
                    long selId = helper.getFirstSelectionOrZero();
                    // A deselection arrives as 0, which clears the provider and shows an empty
                    // name.
                    if (selId >= 0) {
                        // Empty string should simply be 0
                        assistingSupervisingId = selId;
                        assistingSupervisingName =
                                (selId > 0) ? DatabaseHelper.get().getProfiles().getProfileName(assistingSupervisingId, getApplicationContext()) : "";
                        Button btn = findViewById(R.id.visit_button_visit_assisting);
                        if (btn != null) {
                            btn.setText(assistingSupervisingName);
                        }
                        setDirtyAndRunEditsAndICD10Checks(true);
                    }
                }
                break;
            case RESULT_CHOOSE_DIAGNOSES:
                if (resultCode == RESULT_OK) {

                    DiagnosesListIntentHelper diagnosesIntentHelper =
                            ListActivityFactory.parseDiagnosesResult(data);
                    // The list screen returns the full ordered list, the other-note and a new
                    // insertion index; stale links are pruned by later removals or by the save.
                    this.diagnosisIds = diagnosesIntentHelper.getSelectedIdsAsList();
                    this.otherDiagnosisNote = diagnosesIntentHelper.getOtherText();
                    this.positionToInsertDiagnoses = diagnosesIntentHelper.getInsertionIndex();
                    this.setDirtyAndRunEditsAndICD10Checks(true);
                }
                break;
            case RESULT_CHOOSE_DIAGNOSIS_SUGGESTION:
                if (resultCode == RESULT_OK) {

                    DiagnosesListIntentHelper diagnosesIntentHelper =
                            ListActivityFactory.parseDiagnosesResult(data);
                    long originalId = diagnosesIntentHelper.getOriginalId();
                    long remappedId = diagnosesIntentHelper.getFirstSelectionOrZero();
                    // The edits rerun only if the original code was still listed and got replaced.
                    if (remappedId > 0 && replaceDiagnosis(originalId, remappedId, true)) {
                        this.setDirtyAndRunEditsAndICD10Checks(true);
                    }
                }
                break;
            // Redraws the row after the viewer may have deleted attachments, then falls through;
            // the requestCode check below keeps 101 from importing a camera result.
            case 101: {
                PMDAttachmentUtils.removeDeletedAndRefreshAttachmentsDisplay(data, attachmentHandler,
                        () -> renderNewlyAddedAttachments(attachmentHandler.getAttachments()));
            }
            // falls through
            case 8:
            case 13:
                if (resultCode != RESULT_CANCELED) {
                    if (requestCode == 8
                            || requestCode == 13) {
                        importCameraActivityAttachment(data);
                    }
                }
                break;
            case RESULT_CHOOSE_CHARGES:
                if (resultCode == RESULT_OK) {

                    ChargeCodeListActivityIntentHelper chargesIntentHelper =
                            ListActivityFactory.parseChargesResult(data);
                    // The charge screen returns the charges and both maps, replacing the old ones
                    // wholesale.
                    this.chargeIds = chargesIntentHelper.getChargeIdsAsList();
                    this.modifierIds = chargesIntentHelper.getModifiers();
                    this.linkedDiagnosisIds = chargesIntentHelper.getLinkedDiagnoses();
                    this.otherChargeNote = chargesIntentHelper.getOtherText();
                    this.setDirtyAndRunEditsAndICD10Checks(true);
                    this.populateDiagnosisOrChargeListOnUiThread(chargeIds, DiagnosisOrChargeType.CHARGE);
                }
                break;
            case TemplateAndDocumentLayout.RESULT_QUESTION_UPDATED:
                if (resultCode != RESULT_CANCELED && templateAndDocumentLayout != null) {
                    DocumentQuestionResultIntentHelper documentResult = TemplateAndDocumentLayout.parseResult(data);
                    // Only a changed answer is applied to its template question, after which the
                    // edits rerun.
                    if (documentResult.getIsDirty()) {

                        templateAndDocumentLayout.answerChanged(documentResult.getTemplateId(),
                                documentResult.getQuestionId(),
                                documentResult.getAnswer(),
                                documentResult.getColor());
                        runEditsAndDisplayAlerts(true, true);
                    }
                }
                break;
            case RESULT_CHOOSE_MODIFIERS_AND_LINK_DIAGNOSES:
                if (resultCode == RESULT_OK) {
                    ChargeDetailsIntentHelper chargeDetailsIntentHelper = ListActivityFactory.parseModifiersResult(data);
                    long chargeId = chargeDetailsIntentHelper.getParentItemId();
                    List<Long> modifiers = chargeDetailsIntentHelper.getSelectedIdsAsList();
                    List<Long> linkedDiagnoses = chargeDetailsIntentHelper.getSecondarySelectedIdsAsList();
                    // Only a positive charge id updates its entries, and a null list leaves that
                    // charge's old entry as it was.
                    if (chargeId > 0) {
                        if (modifiers != null) {
                            this.modifierIds.put(chargeId, modifiers);
                        }
                        if (linkedDiagnoses != null) {
                            this.linkedDiagnosisIds.put(chargeId, linkedDiagnoses);
                        }
                    }
                    setDirtyAndRunEditsAndICD10Checks(true);
                }
                break;
            case RESULT_CHOOSE_CENSUS_GROUP:
                if (resultCode == RESULT_OK) {

                    CensusGroupsListIntentHelper censusGroupsListIntentHelper =
                            ListActivityFactory.parseCensusGroupsResult(data);
                    long selectedId = censusGroupsListIntentHelper.getFirstSelectionOrZero();
                    // The group name is read from the census group map; a blank name leaves the
                    // button text unchanged.
                    if (selectedId > 0) {

                        this.censusGroupId = selectedId;
                        this.censusGroupName = ((Group) DatabaseHelper.get().getGroups().getCensusGroups(getApplicationContext()).get(censusGroupId)).getName();
                        if (!StringUtils.isBlank(this.censusGroupName)) {

                            Button censusButton = (Button) findViewById(R.id.visit_button_census_group_name);
                            if (censusButton != null) {

                                censusButton.setText(censusGroupName);
                            }
                        }
                        this.setDirtyAndRunEditsAndICD10Checks(true);
                    }
                }
        }
    }

    /**
     * Replaces the first occurrence of originalId with remappedId at the same position; if
     * remappedId is already listed the original is only removed, with an optional toast. Returns
     * true only when originalId was found. [4, 9, 2] with 9 replaced by 7 gives [4, 7, 2]; [4, 7,
     * 9] gives [4, 7].
     */
    private boolean replaceDiagnosis(long originalId, long remappedId, boolean showWarningIfRemoved) {
        boolean remappedIdExists = false;
        for (Long id : this.diagnosisIds) {
            if (id == remappedId) {
                remappedIdExists = true;
                break;
            }
        }
        for (int i = 0; i < this.diagnosisIds.size(); ++i) {
            if (this.diagnosisIds.get(i) == originalId) {
                this.diagnosisIds.remove(i);
                if (!remappedIdExists) {
                    this.diagnosisIds.add(i, remappedId);
                } else if (showWarningIfRemoved) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.icd_out_of_date_removed),
                            Toast.LENGTH_LONG
                    ).show();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Month, day and year without padding, with the month shifted from zero-based, so visitMonth 0
     * and visitDay 5 show as 1/5 followed by the year; an editable visit gets the button, a
     * read-only one the text.
     */
    private void updateVisitDateDisplay() {

        Button dateButton = (Button) findViewById(R.id.visit_button_visit_date);
        TextView dateView = (TextView) findViewById(R.id.visit_view_visit_date);
        if (dateButton != null && dateView != null) {
            String menuDisplay = "" + (visitMonth + 1) + "/" + visitDay + "/" + visitYear;
            dateButton.setText(menuDisplay);
            dateButton.setVisibility(this.isReadOnly ? View.GONE : View.VISIBLE);
            dateView.setText(menuDisplay);
            dateView.setVisibility(this.isReadOnly ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Patient downloads refresh the demographics bar and question downloads rebuild the documents;
     * other data types are ignored.
     */
    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful) {

        for (Integer d : dataTypes) {

            long downloadedType = d.intValue();
            if (downloadedType == SyncFetchIntentService.DATABASE_PATIENTS) {

                this.demographicsBar.initializeOnBackgroundThread();
            } else if (downloadedType == SyncFetchIntentService.DATABASE_QUESTIONS) {

                buildAndDisplayDocuments();
            }
        }
    }

    /**
     * Refreshes both code lists.
     */
    private final void setDirtyAndRunEditsAndICD10Checks(boolean isDirty) {
        setDirtyAndRunEditsAndICD10Checks(isDirty, true, true);
    }

    /**
     * Sets the dirty flag to the given value, so false can clear it, then runs the edits and the
     * ICD-10 check.
     */
    private final void setDirtyAndRunEditsAndICD10Checks(boolean isDirty, boolean refreshDiagnosisList, boolean refreshChargeList) {

        this.isDirty = isDirty;
        runEditsAndDisplayAlerts(refreshDiagnosisList, refreshChargeList);
        this.checkICD10AndDisplayAlerts();
    }

    @Override
    protected void showImageFullScreen(ContentImportHandle handle,
                                       Runnable onAttachmentOpened,
                                       Runnable onAttachmentClosed) {

        // Hides the keyboard before opening the full-screen image.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.showImageFullScreen(handle, onAttachmentOpened, onAttachmentClosed);
    }

    private void showDiagnosisListScreen() {
        // Opens the diagnosis picker with the current list, other-note and insertion index;
        // RESULT_CHOOSE_DIAGNOSES brings back the new list.
        ListActivityFactory.newDiagnosesIntent(this)
                .withSelectedIds(diagnosisIds)
                .withOtherText(this.otherDiagnosisNote)
                .withInsertionIndex(positionToInsertDiagnoses)
                .forActivityResult().start(this, RESULT_CHOOSE_DIAGNOSES);
    }

    private void showChargeListScreen() {
        // The charge picker also gets the visit's diagnoses and both maps, so its links and
        // modifiers start from the current state.
        ListActivityFactory.newChargesIntent(this)
                .withChargeIds(chargeIds)
                .withDiagnosisIds(diagnosisIds)
                .withLinkedDiagnoses(linkedDiagnosisIds)
                .withModifiers(modifierIds)
                .withOtherText(otherChargeNote)
                .forActivityResult()
                .start(this, RESULT_CHOOSE_CHARGES);
    }

    /**
     * Opens the detail screen for one charge with its modifiers and linked diagnoses, missing
     * entries as empty lists; the modifier choices are filtered through ModifiersTableHelper from
     * the current modifiers.
     */
    private void showChargeDetailScreen(long chargeId, int selectedTabIndex) {

        List<Long> modifiers = com.fenrolio.android.util.CollectionUtils.getListAsNonNull(modifierIds, chargeId);
        List<Long> diagnoses = com.fenrolio.android.util.CollectionUtils.getListAsNonNull(linkedDiagnosisIds, chargeId);
        ChargeCode cc = DatabaseHelper.get().getCharges().getCode(chargeId, this);
        ListActivityFactory.newChargeDetailsIntent(this)
                .withSegmentedButtonGroupDefaultIndex(selectedTabIndex)
                .withSelectedIds(modifiers)
                .withSecondarySelectedIds(diagnoses)
                .withSecondaryFilterByIds(diagnosisIds) // only the visit's diagnoses can be linked
                .withParentItemId(chargeId)
                .withTextContentLabel(cc.getName())
                .withTextContentLongText(cc.getLongName())
                .withFilterByIds(ModifiersTableHelper.getModifierFilterIds(this, modifiers))
                .forActivityResult()
                .start(this, RESULT_CHOOSE_MODIFIERS_AND_LINK_DIAGNOSES);
    }

    private void showCensusGroupsListScreen() {

        // The picker is limited to the stored census groups, with the current group preselected.
        CensusGroupsListIntentHelper intent = ListActivityFactory.newCensusGroupsIntent(this).withSelectedId(censusGroupId);
        List<Long> censusGroupsLongs = new ArrayList<>(DatabaseHelper.get().getGroups().getCensusGroups(getApplicationContext()).keySet());
        intent.withFilterByIds(censusGroupsLongs)
                .forActivityResult()
                .start(this, RESULT_CHOOSE_CENSUS_GROUP);
    }

    // The intent to load this screen
    public static class IntentHelper extends com.fenrolio.android.common.intenthelpers.IntentHelper {

        /**
         * Extra keys written and read by the helper methods below.
         */
        private static final class Extras {

            static final String INIT_DIRTY = "initDirty";
            static final String SOURCE = "source";
            static final String PATIENT = "patient";
            static final String EXISTING_VISIT = "existingVisit";
            static final String FROM_APPOINTMENT_ID = "fromAppointmentId";
            static final String FROM_APPOINTMENT_DESCRIPTION = "fromAppointmentDescription";
            static final String LOCATION_ID = "locationId";
            static final String VISIT_DATE = "visitDate";
            static final String REFERRING_ID = "referringId";
            static final String REFERRING_NOTE = "referringNote";
            static final String DIAGNOSIS_IDS = "diagnosisIds";
            static final String DIAGNOSIS_NOTE = "diagnosisNote";
            static final String CHARGE_IDS = "chargeIds";
            static final String MODIFIER_IDS = "modifierIds";
            static final String LINKED_DIAGNOSIS_IDS = "linkedDiagnosisIds";
            static final String CHARGE_NOTE = "chargeNote";
            static final String MESSAGE_TO_BILLER = "messageToBiller";
            static final String PROMPT_EMPTY_CELL_PHONE = "promptEmptyCellPhone";
        }

        /**
         * New intents start with the source standard, which the analytics event reports on save.
         */
        public IntentHelper(Context c) {
            super(c, VisitScreen.class);
            withSource("standard");
        }

        /**
         * Wraps the intent the screen was launched with, for reading.
         */
        IntentHelper(Intent i) {
            super(i);
        }

        @Override
        public void startActivity(Context c) {

            // Note: Intentionally a no-op override to set the override to public.
            super.startActivity(c);
        }

        /**
         * Copies a VisitCreator's location, date, referral, codes, notes and modifiers into the
         * extras. An encrypted message is decrypted here; a decryption failure is logged and the
         * message is left out.
         */
        public IntentHelper loadVisitCreator(VisitCreator visit, Context context) {

            this.withLocationId(visit.getLocationId());
            this.withVisitDate(visit.getVisitDateRaw());
            this.withReferringId(visit.getReferralId());
            this.withReferringNote(visit.getOtherReferralNote());
            this.withDiagnosisIds(visit.getDiagnoses().getDiagnosisIds());
            this.withDiagnosisNote(visit.getDiagnoses().getDiagnosisNote());
            this.withChargeIds(visit.getChargeIds());
            this.withChargeNote(visit.getOtherChargeNote());
            this.withModifierIds(visit.getChargeModifiers());
            this.withChargeNote(visit.getOtherChargeNote());
            byte[] encryptedMessage = visit.getVisitNoteEncrypted();
            if (null != encryptedMessage && encryptedMessage.length > 0) {
                try {
                    this.withMessageToBiller(Encryption.get(context).decrypt(encryptedMessage));
                } catch (EncryptionException ex) {
                    PMDUtils.logError(ex, "Could not decrypt Message to Biller for VisitScreen intent");
                }
            }

            return this;
        }

        public IntentHelper withInitAsDirty() {
            this.withInitAsDirty(true);
            return this;
        }

        public IntentHelper withInitAsDirty(boolean initAsDirty) {
            this.getIntent().putExtra(Extras.INIT_DIRTY, initAsDirty);
            return this;
        }

        /**
         * Defaults to false, a clean start.
         */
        public boolean getInitAsDirty() {
            return this.getIntent().getBooleanExtra(Extras.INIT_DIRTY, false);
        }

        public IntentHelper withSource(String source) {
            this.getIntent().putExtra(Extras.SOURCE, source);
            return this;
        }

        /**
         * An empty or missing source reads as standard.
         */
        public String getSource() {
            String source = this.getIntent().getStringExtra(Extras.SOURCE);
            if (!TextUtils.isEmpty(source)) {
                return source;
            }
            return "standard";
        }

        public IntentHelper withPatient(final Patient p) {
            this.getIntent().putExtra(Extras.PATIENT, p);
            return this;
        }

        /**
         * Null when no patient extra was put; onCreate closes the screen in that case.
         */
        public Patient getPatient() {
            return (Patient) this.getIntent().getSerializableExtra(Extras.PATIENT);
        }

        public IntentHelper withExistingVisit(final Visit v) {
            this.getIntent().putExtra(Extras.EXISTING_VISIT, v);
            return this;
        }

        /**
         * Null for a new visit, which is how onCreate tells creating from editing.
         */
        public Visit getExistingVisit() {
            return (Visit) this.getIntent().getSerializableExtra(Extras.EXISTING_VISIT);
        }

        public IntentHelper withFromAppointmentId(final long appointmentId) {
            this.getIntent().putExtra(Extras.FROM_APPOINTMENT_ID, appointmentId);
            return this;
        }

        /**
         * 0 when the visit does not come from an appointment.
         */
        public long getFromAppointmentId() {
            return this.getIntent().getLongExtra(Extras.FROM_APPOINTMENT_ID, 0);

        }

        public IntentHelper withFromAppointmentDescription(final String fromAppointmentDescription) {
            this.getIntent().putExtra(Extras.FROM_APPOINTMENT_DESCRIPTION, fromAppointmentDescription);
            return this;
        }

        public String getFromAppointmentDescription() {
            return this.getIntent().getStringExtra(Extras.FROM_APPOINTMENT_DESCRIPTION);
        }

        public IntentHelper withLocationId(final long l) {
            this.getIntent().putExtra(Extras.LOCATION_ID, l);
            return this;
        }

        public long getLocationId() {
            return this.getIntent().getLongExtra(Extras.LOCATION_ID, 0);
        }

        public IntentHelper withVisitDate(final long raw) {
            this.getIntent().putExtra(Extras.VISIT_DATE, raw);
            return this;
        }

        public long getVisitDateRaw() {
            return this.getIntent().getLongExtra(Extras.VISIT_DATE, 0);
        }

        /**
         * A raw value of 0 or less means no date was given and reads as today in the profile's
         * calendar.
         */
        public LocalDate getVisitDate() {
            long raw = getVisitDateRaw();
            if (raw > 0) {
                return PMDUtils.getProfileCalendar(raw);
            } else {
                return PMDUtils.getProfileCalendar();
            }
        }

        public IntentHelper withReferringId(final long r) {
            this.getIntent().putExtra(Extras.REFERRING_ID, r);
            return this;
        }

        public long getReferringId() {
            return this.getIntent().getLongExtra(Extras.REFERRING_ID, 0);
        }

        public IntentHelper withReferringNote(final String n) {

            this.getIntent().putExtra(Extras.REFERRING_NOTE, n);
            return this;
        }

        public String getReferringNote() {
            return this.getIntent().getStringExtra(Extras.REFERRING_NOTE);
        }

        public IntentHelper withDiagnosisIds(final LongList diagnoses) {

            // Both withDiagnosisIds overloads write under the same key, which getDiagnosisIds
            // reads.
            putExtra(Extras.DIAGNOSIS_IDS, diagnoses);
            return this;
        }

        public IntentHelper withDiagnosisIds(final List<Long> diagnoses) {

            putExtra(Extras.DIAGNOSIS_IDS, diagnoses, null);
            return this;
        }

        public List<Long> getDiagnosisIds() {

            return getListOfLongExtraOrLegacy(Extras.DIAGNOSIS_IDS, true);
        }

        public IntentHelper withDiagnosisNote(final String diagnosisNote) {
            this.getIntent().putExtra(Extras.DIAGNOSIS_NOTE, diagnosisNote);
            return this;
        }

        public String getDiagnosisNote() {
            return this.getIntent().getStringExtra(Extras.DIAGNOSIS_NOTE);
        }

        public IntentHelper withChargeIds(final LongList charges) {

            putExtra(Extras.CHARGE_IDS, charges);
            return this;
        }

        public IntentHelper withChargeIds(final List<Long> charges) {

            putExtra(Extras.CHARGE_IDS, charges, null);
            return this;
        }

        public List<Long> getChargeIds() {

            return getListOfLongExtraOrLegacy(Extras.CHARGE_IDS, true);
        }

        public IntentHelper withModifierIds(final HashMap<Long, List<Long>> modifiers) {
            this.getIntent().putExtra(Extras.MODIFIER_IDS, modifiers);
            return this;
        }

        /**
         * Null when the extra is absent; onCreate replaces null with an empty map.
         */
        public HashMap<Long, List<Long>> getModifierIds() {

            return (HashMap<Long, List<Long>>) this.getIntent().getSerializableExtra(Extras.MODIFIER_IDS);
        }

        /**
         * This hashmap contains a list of diagnosis ids for each existing (in this.chargeIds)
         * charge id.
         * @param linkDiagnoses a map of linkedDiagnoses to put into the intent.
         * @return The IntentHelper to use for chaining.
         */
        public IntentHelper withLinkedDiagnosisIds(final HashMap<Long, List<Long>> linkDiagnoses) {
            this.getIntent().putExtra(Extras.LINKED_DIAGNOSIS_IDS, linkDiagnoses);
            return this;
        }

        public HashMap<Long, List<Long>> getLinkedDiagnosisIds() {

            return (HashMap<Long, List<Long>>) this.getIntent().getSerializableExtra(Extras.LINKED_DIAGNOSIS_IDS);
        }

        public IntentHelper withChargeNote(final String chargeNote) {
            this.getIntent().putExtra(Extras.CHARGE_NOTE, chargeNote);
            return this;
        }

        public String getChargeNote() {
            return this.getIntent().getStringExtra(Extras.CHARGE_NOTE);
        }

        public IntentHelper withPromptEmptyCellPhone(boolean promptEmptyCellPhone) {
            this.getIntent().putExtra(Extras.PROMPT_EMPTY_CELL_PHONE, promptEmptyCellPhone);
            return this;
        }

        public boolean getPromptEmptyCellPhone() {
            // Defaults to true, so the demographics bar prompts for an empty cell phone unless
            // told otherwise.
            return this.getIntent().getBooleanExtra(Extras.PROMPT_EMPTY_CELL_PHONE, true);
        }

        public IntentHelper withMessageToBiller(final String messageToBiller) {
            this.getIntent().putExtra(Extras.MESSAGE_TO_BILLER, messageToBiller);
            return this;
        }

        public String getMessageToBiller() {
            return this.getIntent().getStringExtra(Extras.MESSAGE_TO_BILLER);
        }
    }
}
