/*
 * Shows a patient's demographics bar (name, date of birth and age, sex, MRN, clinical note and
 * appointment description) as a Fragment, and turns it into editable name, DOB, sex and optional
 * cell phone fields when a new patient is being created or the demographics are unlocked. The host
 * builds the arguments with createArguments; onCreateView copies them into fields, registers for
 * local data change broadcasts and starts initializeOnBackgroundThread. That task reads role flags
 * and a fresh copy of the patient off the main thread, then fills the views. In editable mode the
 * getters read the widgets and the dob and isMale fields rather than the patient. User edits set a
 * dirty flag, which stops broadcasts from reloading over them; hosts call isDataValid and then
 * getErrorView and getErrorStringId to report the first failure.
 */
package com.fenrolio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.UnexpectedlyNullException;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.ui.utils.PMDUiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Control to display the patient's demographics bar. You can get info about the basic elements of the patient's
 * demos from it.
 * <p>
 * Some of the state is read out of the UI elements rather than out of the Patient object. There are methods exposed
 * to get the state in those cases. You should use them rather than getting it from the Patient.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class DemographicsBar extends Fragment {
    /**
     * Prepare arguments to view demographics bar
     *
     * @param patient                                     The patient whose demos are being displayed. Null indicates
     *                                                    that you are creating a new patient in creation flow. To get the
     *                                                    patient's demos from the {@link DemographicsBar} object, use
     *                                                    getPatientName etc.
     * @param patientFullName                             The patient's full name, suitable for display on the demographics bar
     *                                                    while its data is loading
     * @param patientDemosAreEditable                     True if demographics may be edited otherwise false. Note that if patient
     *                                                    is null, this is assumed to be true; in that case, patientFullName may
     *                                                    optionally be null as well.
     * @param appointmentDescription                      Description of the patient's appointment
     * @param displayClinicalNoteAppointmentDescriptionSeparately True if clinical note and appointment description should be
     *                                                    displayed on separate rows
     * @param editable                                    If true and demographics are not editable, a button to edit the
     *                                                    demographics will be displayed.
     */
    public static Bundle createArguments(Patient patient, String patientFullName, boolean patientDemosAreEditable,
                                         String appointmentDescription, boolean displayClinicalNoteAppointmentDescriptionSeparately,
                                         boolean editable, boolean displayAndRequireCellPhone, boolean promptOnEmptyCellPhone) {
        // Each value is stored under a fixed key that the matching param reader below must use. A
        // null patient is stored as null and read back as null, which onCreateView treats as the
        // new patient creation flow.
        final Bundle args = new Bundle();
        args.putSerializable("patient", patient);
        args.putString("patientFullName", patientFullName);
        args.putBoolean("patientDemosAreEditable", patientDemosAreEditable);
        args.putString("appointmentDescription", PMDUtils.notNull(appointmentDescription));
        args.putBoolean("displayClinicalNoteAppointmentDescriptionSeparately", displayClinicalNoteAppointmentDescriptionSeparately);
        args.putBoolean("editable", editable);
        args.putBoolean("displayAndRequireCellPhone", displayAndRequireCellPhone);
        args.putBoolean("promptOnEmptyCellPhone", promptOnEmptyCellPhone);

        return args;
    }

    /**
     * Get patient data from argument bundle
     */
    private static Patient paramPatient(Bundle args) {
        // The cast is to Patient; an absent key or a stored null both give null here.
        return (Patient) args.getSerializable("patient");
    }

    /**
     * Get appointment description from argument bundle
     */
    private static String paramAppointmentDescription(Bundle args) {
        return args.getString("appointmentDescription");
    }

    /**
     * Get patient full name from argument bundle
     */
    private static String paramPatientFullName(Bundle args) {
        return args.getString("patientFullName");
    }

    /**
     * Get patient demos editable flag from argument bundle
     */
    private static boolean paramPatientDemosAreEditable(Bundle args) {
        // Defaults to false when the key is absent; onCreateView overrides this to true whenever
        // the patient is null.
        return args.getBoolean("patientDemosAreEditable", false);
    }

    /**
     * Get clinical note/appointment description display property from argument bundle
     */
    public static boolean paramDisplayClinicalNoteAndApptDescription(Bundle args) {
        return args.getBoolean("displayClinicalNoteAppointmentDescriptionSeparately", false);
    }

    /**
     * Get editable property from argument bundle
     */
    public static boolean paramEditable(Bundle args) {
        return args.getBoolean("editable", false);
    }

    // When true, the cell phone row is shown with formatting watchers and isDataValid checks the
    // number; defaults to false.
    private static boolean paramDisplayAndRequireCellPhone(Bundle args) {
        return args.getBoolean("displayAndRequireCellPhone", false);
    }

    // Unlike the other flags this defaults to true, so a bundle without the key still makes an
    // empty cell phone fail validation.
    private static boolean paramPromptOnEmptyCellPhone(Bundle args) {
        return args.getBoolean("promptOnEmptyCellPhone", true);
    }

    /**
     * Cached patient (will be null in patient creation scenario)
     */
    private Patient cachedPatient;
    // Read from the arguments and bound into the collapsible appointment description view every
    // time the clinical note is refreshed.
    private String appointmentDescription;
    // Set in onAttach and then overwritten in onCreateView from the container; it is null when no
    // container is passed, in which case the arguments are never read and no receiver is
    // registered.
    private Context context;
    // Supplied by the host. The clinical note listener is re-applied on every note refresh, but
    // the unlock listener is only attached when the background initialization finishes, so it must
    // be set before that.
    private View.OnClickListener clinicalNoteListener, unlockDemographicsListener;

    /*
     * Demographic data.
     */
    private long dob;
    // The note as last stored by setClinicalNoteAndAppointmentDescription, before newlines are
    // flattened for display.
    private String clinicalNote;
    // Mirrors the gender button; getPatientIsMale reads it only when name and DOB are editable.
    private boolean isMale;
    // 'editable' allows showing the edit button and unlock listeners, while isNameAndDobEditable
    // says whether the fields are open for editing right now; the second is fixed in onCreateView.
    private boolean editable;
    private boolean isNameAndDobEditable;
    private boolean displayClinicalNoteAndAppointmentDescriptionSeparately;
    private boolean displayAndRequireCellPhone;
    // Set by the host; when true, an empty cell phone no longer fails validation.
    private boolean cannotObtainCellPhone;
    // Set true only when isDataValid fails on an empty cell phone, and reset each time validation
    // reaches the cell phone check.
    private boolean validationMissingCellPhone;
    private boolean promptOnEmptyCellPhone;
    // These three permission values and roleVersionOfApp are written in the background step of
    // initializeOnBackgroundThread and read by the UI code after it.
    private boolean canViewPatientNote;
    // Guards adding the name field text watchers and enter key handlers.
    // initializeOnBackgroundThread can run many times (broadcast reloads, restores), and without
    // this each run would stack another set of watchers.
    private boolean initializedPatientFields;
    // True once the user has changed something. It makes the broadcast receiver keep edits, and
    // isDataValid runs its checks only when it is set or the cell phone is required.
    private boolean isDirty;
    // Name from the arguments; shown while loading and used as the name source when no patient is
    // loaded.
    private String fullName;
    private boolean canStaffEditMobileCensus;
    // Compared with 2L together with canStaffEditMobileCensus; that combination blocks unlocking
    // and shows the no clinical note text instead of the create prompt.
    private long roleVersionOfApp;
    // errorView and errorStringId are written only when isDataValid returns false and are never
    // cleared, so read them only after a false result.
    private View errorView;
    private int errorStringId;
    // These three flags are set just before the code calls setText on a name field, so that
    // field's watcher skips marking the demographics dirty; each watcher then clears its own flag.
    private boolean isSettingLastNameProgrammatically;
    private boolean isSettingFirstNameProgrammatically;
    private boolean isSettingMiddleNameProgrammatically;
    // Root of the inflated layout; nearly every method looks up views through it.
    private View contents;
    // Read from preferences in onCreateView; lets a missing DOB pass validation and switches the
    // DOB label text and weight.
    private boolean isDobOptional;
    // Expanded/collapsed state of the appointment description, read and written through lambdas
    // passed to bindCollapsibleTextView, so it survives every re-bind.
    private boolean appointmentDescriptionToggleMaxLines;

    // Inflates the layout and hooks keyboard hiding; only when a container context exists does it
    // read arguments, register the receiver and start loading. The inflated view is returned even
    // when nothing else ran.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup destination, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contents = inflater.inflate(R.layout.demographics_bar, destination, false);
        // Replaces the context saved in onAttach, which keeps registration here and unregistration
        // in onDestroyView under the same non-null test.
        context = destination == null ? null : destination.getContext(); // don't crash if no destination passed in

        if (contents == null) {
            PMDUtils.logComment("Bad news for the DemographicsBar! onCreateView(...) was called but we could not inflate the demographics_bar layout to create contents. This will probably crash.");
        }

        //don't show the keyboard when touching the demographics bar
        if (contents != null) {
            View demo_bar_patient_name = contents.findViewById(R.id.demo_bar_patient_name);
            View demo_bar_dob_age = contents.findViewById(R.id.demo_bar_dob_age);
            View demo_bar_mrn = contents.findViewById(R.id.demo_bar_mrn);
            View demo_bar_clinical_note_button = contents.findViewById(R.id.demo_bar_clinical_note_button);

            // The keyboard hiding listener is attached only if all four views were found.
            if (demo_bar_patient_name != null && demo_bar_dob_age != null && demo_bar_mrn != null && demo_bar_clinical_note_button != null) {

                // Hides the soft keyboard on press-down and returns false, so the touch still
                // reaches the view's own click handling.
                View.OnTouchListener dontShowKeyboardListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        return false;
                    }
                };

                demo_bar_patient_name.setOnTouchListener(dontShowKeyboardListener);
                demo_bar_dob_age.setOnTouchListener(dontShowKeyboardListener);
                demo_bar_mrn.setOnTouchListener(dontShowKeyboardListener);
                demo_bar_clinical_note_button.setOnTouchListener(dontShowKeyboardListener);
            }
        }


        if (this.context != null) {
            PMDUtils.registerReceiver(this.context, this.localDataChangedReceiver,
                    LocalDataChangeIntentHelper.intentFilter());

            // The arguments bundle is expected to be present; every param reader dereferences it.
            Bundle args = getArguments();
            cachedPatient = paramPatient(args);
            appointmentDescription = paramAppointmentDescription(args);
            fullName = paramPatientFullName(args);
            displayClinicalNoteAndAppointmentDescriptionSeparately = paramDisplayClinicalNoteAndApptDescription(args);
            editable = paramEditable(args);
            // A null patient means creation, so the fields are forced editable whatever the flag
            // says.
            isNameAndDobEditable = (cachedPatient == null) || paramPatientDemosAreEditable(args);
            displayAndRequireCellPhone = paramDisplayAndRequireCellPhone(args);
            promptOnEmptyCellPhone = paramPromptOnEmptyCellPhone(args);

            if (cachedPatient == null) {
                // Starting dirty makes isDataValid run its full checks and makes broadcasts update
                // only the note instead of reloading over the entry.
                setDirty(true); // A new patient starts out dirty
            }

            isDobOptional = DatabaseHelper.get().getPreferences().getPreferences(this.context).isDobOptional();

            // Runs after every argument field is set, because both the pre-execute and
            // post-execute steps read them.
            initializeOnBackgroundThread();
        }

        return contents;
    }

    // Unregisters under the same non-null context test used for registration in onCreateView.
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.context != null) {
            this.context.unregisterReceiver(this.localDataChangedReceiver);
        }
    }

    /**
     * Updates the demographics bar when local data changes and the patient needs to be reloaded.
     */
    private final BroadcastReceiver localDataChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!LocalDataChangeIntentHelper.isMatchingIntent(intent)) {
                return; // Not the broadcast for us.
            }

            LocalDataChangeIntentHelper helper = new LocalDataChangeIntentHelper(intent);

            if (!helper.getNeedsPatientReloadFromDb()) {
                return; // Not a broadcast to update the visible patients.
            }

            // With unsaved edits, only a changed clinical note is applied, trimmed and made
            // non-null; name, DOB and sex keep the user's values. Without edits the whole bar is
            // rebuilt from the database.
            if (isDirty()) { // Means there are edits (isDirty) and we don't override them.
                // Only update the clinical note if it has changed.
                if (helper.hasClinicalNoteChanged()) {
                    String clinicalNote = helper.getClinicalNoteChangedText();
                    setClinicalNoteAndAppointmentDescription(PMDUtils.notNull(StringUtils.trim(clinicalNote)));
                }
            } else {
                // Reload the data from the local db for the visible demographics bar.
                initializeOnBackgroundThread();
            }
        }

    };

    /**
     * Checks that the number has exactly 10 digits once non-numeric characters are stripped.
     *
     * @param number the phone number as entered
     * @return true if phone number is valid
     */
    private static boolean isValidPhoneNumber(String number) {
        // Digits only must number exactly 10. For example "(555) 123-4567" strips to "5551234567",
        // 10 digits, so it is true; "+1 555 123 4567" strips to 11 digits, so it is false.
        String formattedNumber = PMDUtils.stripNonNumericChars(number);
        return StringUtils.isNotBlank(formattedNumber) && formattedNumber.length() == 10;
    }

    /**
     * We need to do time-consuming things like get the display name when creating our view. We kick it all off here,
     * but most of it is deferred to a background task so the UI can actually be created. This helps keep
     * the UI from blocking for long periods of time on a slow handset.
     */
    public void initializeOnBackgroundThread() {
        // Runs in three phases: pre-execute on the main thread shows the known name at once, the
        // background phase loads permissions and the stored patient, and post-execute fills every
        // view. It can run repeatedly, and the state it sets is recomputed each time.
        new AsyncTask<Void, Void, Patient>() {
            @Override
            protected void onPreExecute() {
                // Shows the argument name straight away, uppercased, and hidden when the editable
                // fields will be used instead.
                TextView nameField = contents.findViewById(R.id.demo_bar_patient_name);

                if (nameField != null && !StringUtils.isBlank(fullName)) {
                    nameField.setText(StringUtils.upperCase(fullName));
                    nameField.setVisibility(isNameAndDobEditable ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            protected Patient doInBackground(Void... params) {
                roleVersionOfApp = RoleUtils.getRoleVersionOfApp(context);
                canViewPatientNote = PMDUtils.canViewPatientNote(context);
                canStaffEditMobileCensus = PMDUtils.canStaffEditMobileCensus(context);

                // Re-reads the patient by id so the bar shows the database copy rather than the
                // serialized argument copy; cachedPatient itself is not replaced.
                return cachedPatient == null ? null : DatabaseHelper.get().getPatients().getPatient(cachedPatient.getId(), context, false);
            }

            @Override
            protected void onPostExecute(Patient patient) {
                // The view may be gone by now; keep it from crashing.
                if (contents == null) {
                    return;
                }

                TextView nameField = contents.findViewById(R.id.demo_bar_patient_name);
                final EditText lastNameField = contents.findViewById(R.id.demo_bar_patient_last_name_editable);
                final EditText firstNameField = contents.findViewById(R.id.demo_bar_patient_first_name_editable);
                final EditText middleNameField = contents.findViewById(R.id.demo_bar_patient_middle_name_editable);
                final View cellPhoneSpacer = contents.findViewById(R.id.demo_bar_cell_phone_spacer);
                final View cellPhoneRow = contents.findViewById(R.id.patient_cell_phone_row);

                if (displayAndRequireCellPhone) {
                    cellPhoneSpacer.setVisibility(View.VISIBLE);
                    cellPhoneRow.setVisibility(View.VISIBLE);

                    final EditText cellPhoneField = contents.findViewById(R.id.demo_bar_cell_phone_editable);
                    // The formatting watcher inserts punctuation as the user types; the second
                    // watcher sees the formatted text, which is why isValidPhoneNumber strips
                    // non-digits first.
                    cellPhoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                    cellPhoneField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Only a completed 10-digit number marks the demographics dirty, then
                            // hides the keyboard and drops focus so entry ends there.
                            if (isValidPhoneNumber(s.toString())) {
                                setDirty(true);
                                PMDUiUtils.dismissKeyboard(context, cellPhoneField);
                                cellPhoneField.clearFocus();
                            }
                        }
                    });
                } else {
                    cellPhoneSpacer.setVisibility(View.GONE);
                    cellPhoneRow.setVisibility(View.GONE);
                }

                if (nameField != null && lastNameField != null && firstNameField != null && middleNameField != null) {
                    // Uses the reloaded patient's name, or the argument name when there is no
                    // patient; that can be null in the creation flow.
                    String patientName = patient == null ? fullName : patient.getName(context);

                    nameField.setText(StringUtils.upperCase(patientName));
                    nameField.setVisibility(isNameAndDobEditable ? View.GONE : View.VISIBLE);

                    // Let them edit the demographics if allowed. The name field is used both for display and to let them edit.
                    Button editButton = contents.findViewById(R.id.demo_bar_edit_button);
                    // Unlocking is offered only when the host allows editing, the fields are
                    // locked, and the role check does not block it; the same test guards the
                    // demographics box below.
                    if (editable && !isNameAndDobEditable && (roleVersionOfApp != 2L || canStaffEditMobileCensus)) {
                        nameField.setOnClickListener(unlockDemographicsListener);
                        editButton.setOnClickListener(unlockDemographicsListener);
                    }

                    // The name is parsed as "LAST, FIRST MIDDLE". For "Doe, Jane Ann" the comma
                    // split gives "Doe" and " Jane Ann", and splitting that on spaces skips empty
                    // tokens, giving first "Jane" and middle "Ann". Extra tokens are dropped, and
                    // a name with no comma leaves first and middle empty.
                    String[] names = patientName == null ? new String[0] : StringUtils.split(patientName, ',');
                    String lastName = (names.length > 0) ? StringUtils.trim(names[0]) : "";
                    lastNameField.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);

                    // Only add the listeners the first time the fields are initialized
                    if (!initializedPatientFields) {
                        lastNameField.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Only user typing marks the demographics dirty; the flag is
                                // cleared afterwards either way, so the next change counts.
                                if (!isSettingLastNameProgrammatically) {
                                    setDirty(true); // Only changes not made by this code mark the demos dirty
                                }
                                isSettingLastNameProgrammatically = false;

                                // The duplicate search runs only for new patients, pairing the new
                                // last name with whatever first name is currently entered.
                                if (cachedPatient == null) {
                                    runDupeCheckerInBackgroundForFirstAndLastName(firstNameField.getText().toString(), s.toString());
                                }
                            }
                        });

                        //Move cursor from the last name to the first name field
                        PMDUtils.addEnterKeyHandling(lastNameField, EditorInfo.IME_ACTION_DONE, new Runnable() {
                            @Override
                            public void run() {
                                firstNameField.requestFocus();
                                firstNameField.setSelection(firstNameField.getText().length());
                            }
                        });
                    }

                    // The flag must be set before setText, because setText fires the watcher
                    // synchronously.
                    isSettingLastNameProgrammatically = true;
                    lastNameField.setText(lastName);

                    String[] firstAndMiddleNames = (names.length > 1) ? StringUtils.split(names[1], ' ') : new String[0];
                    String firstName = (firstAndMiddleNames.length > 0) ? StringUtils.trim(firstAndMiddleNames[0]) : "";
                    firstNameField.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);

                    // Only add the listeners the first time the fields are initialized
                    if (!initializedPatientFields) {
                        firstNameField.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (!isSettingFirstNameProgrammatically) {
                                    setDirty(true); // Only changes not made by this code mark the demos dirty
                                }
                                isSettingFirstNameProgrammatically = false;

                                if (cachedPatient == null) {
                                    runDupeCheckerInBackgroundForFirstAndLastName(s.toString(), lastNameField.getText().toString());
                                }
                            }
                        });

                        PMDUtils.addEnterKeyHandling(firstNameField, EditorInfo.IME_ACTION_DONE, new Runnable() {
                            @Override
                            public void run() {
                                middleNameField.requestFocus();
                                middleNameField.setSelection(middleNameField.getText().length());
                            }
                        });
                    }

                    isSettingFirstNameProgrammatically = true;
                    firstNameField.setText(firstName);

                    String middleName = (firstAndMiddleNames.length > 1) ? StringUtils.trim(firstAndMiddleNames[1]) : "";
                    middleNameField.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);

                    // Only add the listeners the first time the fields are initialized
                    if (!initializedPatientFields) {
                        middleNameField.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (!isSettingMiddleNameProgrammatically) {
                                    setDirty(true); // Only changes not made by this code mark the demos dirty
                                }
                                isSettingMiddleNameProgrammatically = false;
                            }
                        });

                        // Enter on the middle name is consumed without moving focus.
                        PMDUtils.addEnterKeyHandling(middleNameField, EditorInfo.IME_ACTION_DONE, new Runnable() {
                            @Override
                            public void run() {
                                // don't move to any other field
                            }
                        });
                    }

                    isSettingMiddleNameProgrammatically = true;
                    middleNameField.setText(middleName);

                    // For a new patient, focuses the first name if one was prefilled, otherwise
                    // the last name, and asks for the soft keyboard.
                    if (isNameAndDobEditable && cachedPatient == null) {
                        EditText toFocus = StringUtils.length(firstName) > 0 ? firstNameField : lastNameField;
                        if (toFocus != null) {
                            toFocus.requestFocus();
                            toFocus.setSelection(toFocus.getText().length());

                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(toFocus, 0);
                                }
                            }
                        }
                    }

                    // Set only when all four name views exist, so the watchers are added on the
                    // first run that finds them.
                    initializedPatientFields = true;
                }

                // A new patient gets an empty note, which shows the create or no-note placeholder
                // text.
                setClinicalNoteAndAppointmentDescription(patient == null ? "" : patient.getClinicalNote(context));
                // A new patient starts at the unknown date value, which isDataValid treats as
                // missing.
                setDob(patient == null ? PMDUtils.getUnknownDateMillis() : patient.getDobRaw());

                TextView mrnField = contents.findViewById(R.id.demo_bar_mrn);
                // Shows the MRN prefixed by its short label only when the patient has a non-blank
                // MRN; otherwise the view is hidden.
                if (patient != null && !StringUtils.isBlank(patient.getMrn())) {
                    mrnField.setVisibility(View.VISIBLE);
                    mrnField.setText(context.getString(R.string.label_medical_record_number_short) + patient.getMrn());
                } else {
                    mrnField.setVisibility(View.GONE);
                }

                View demographicsBox = contents.findViewById(R.id.demo_bar_patient_demographics);
                if (demographicsBox != null) {
                    // The read-only summary box and the editable rows are mutually exclusive,
                    // switched by isNameAndDobEditable.
                    demographicsBox.setVisibility(isNameAndDobEditable ? View.GONE : View.VISIBLE);

                    // Let them edit the demographics if allowed
                    if (editable && !isNameAndDobEditable && (roleVersionOfApp != 2L || canStaffEditMobileCensus)) {
                        demographicsBox.setOnClickListener(unlockDemographicsListener);
                    }
                }

                View editButtonContainer = contents.findViewById(R.id.demo_bar_edit_button_container);
                if (editButtonContainer != null) {
                    // The edit button is shown whenever editing is allowed and the fields are
                    // locked, even though the unlock listener was attached only when the role
                    // check passed.
                    editButtonContainer.setVisibility((editable && !isNameAndDobEditable) ? View.VISIBLE : View.GONE);
                }

                //enable/disable the labels
                View patient_male_female_row = contents.findViewById(R.id.patient_male_female_row);
                View patient_dob_row = contents.findViewById(R.id.patient_dob_row);
                View patient_last_name_row = contents.findViewById(R.id.patient_last_name_row);
                View patient_first_name_row = contents.findViewById(R.id.patient_first_name_row);
                View patient_middle_name_row = contents.findViewById(R.id.patient_middle_name_row);
                // Each editable row is shown only in editable mode, and only if all five rows were
                // found.
                if (patient_male_female_row != null && patient_dob_row != null &&
                        patient_last_name_row != null && patient_first_name_row != null &&
                        patient_middle_name_row != null) {
                    patient_male_female_row.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);
                    patient_dob_row.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);
                    patient_last_name_row.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);
                    patient_first_name_row.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);
                    patient_middle_name_row.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);
                }

                // A new patient's sex comes from the default-female preference; an existing
                // patient's comes from the database.
                boolean isMale = patient == null ? !PMDUtils.createPatientDefaultSexFemale(context) : patient.isMale();
                setMaleFemale(isMale);

                PMDUtils.logComment("Finished initializing demo bar at " + System.currentTimeMillis());
            }
        }.execute();
    }

    /**
     * Get patient name.
     *
     * @return The name.
     */
    public String getPatientName() {
        if (isNameAndDobEditable) {
            EditText lastNameField = contents.findViewById(R.id.demo_bar_patient_last_name_editable);
            EditText firstNameField = contents.findViewById(R.id.demo_bar_patient_first_name_editable);
            EditText middleNameField = contents.findViewById(R.id.demo_bar_patient_middle_name_editable);

            String lastName = lastNameField.getText().toString();
            String firstName = firstNameField.getText().toString();
            String middleName = middleNameField.getText().toString();

            StringBuilder sb = new StringBuilder(StringUtils.isBlank(lastName) ? "???" : lastName)
                    .append(", ")
                    .append(StringUtils.isBlank(firstName) ? "???" : firstName);

            if (!StringUtils.isBlank(StringUtils.trim(middleName))) {
                sb.append(' ');
                sb.append(middleName);
            }

            return sb.toString();
        } else {
            return cachedPatient.getName(context);
        }
    }

    /**
     * Get male/female
     */
    public boolean getPatientIsMale() {
        // Editable mode reads the value toggled on the gender button; locked mode reads the cached
        // patient.
        if (isNameAndDobEditable) {
            return isMale;
        } else {
            return cachedPatient.isMale();
        }
    }

    /**
     * Get date of birth (long)
     */
    public long getPatientDob() {
        // Editable mode returns the millis from setDob or setDobAndDirty; locked mode returns the
        // cached patient's raw DOB.
        if (isNameAndDobEditable) {
            return dob;
        } else {
            return cachedPatient.getDobRaw();
        }
    }

    // Returns the stored note text, not the newline-flattened display text.
    public String getClinicalNote() {
        return this.clinicalNote;
    }

    /**
     * Setting male/female information
     *
     * @param isMale true if male, false otherwise.
     */
    private void setMaleFemale(boolean isMale) {
        // The field is updated even when the button is missing, so getPatientIsMale stays correct.
        this.isMale = isMale;

        Button maleFemale = contents.findViewById(R.id.patient_button_gender);
        if (maleFemale != null) {
            maleFemale.setText(isMale ? R.string.patient_male_button_descriptor : R.string.patient_female_button_descriptor);
        }
    }

    /**
     * @param dob, a long DOB
     */
    private void setDob(long dob) {
        // Updating internal data
        this.dob = dob;

        TextView dobAgeField = contents.findViewById(R.id.demo_bar_dob_age);
        Button dobField = contents.findViewById(R.id.demo_bar_dob_editable);
        TextView dobLabel = contents.findViewById(R.id.demo_bar_dob_label);

        if (dobAgeField != null && dobField != null && dobLabel != null) {
            boolean isPatientMale = getPatientIsMale();
            // The age text also depends on sex, so it is built from getPatientIsMale at this
            // moment.
            String req = PMDUtils.getDobAndAgeString(this.dob, isPatientMale);
            String dobAge = req;
            dobAgeField.setText(dobAge);
            dobAgeField.setVisibility(isNameAndDobEditable ? View.GONE : View.VISIBLE);

            dobField.setText(PMDUtils.getDobString(this.dob, cachedPatient != null));
            dobField.setVisibility(isNameAndDobEditable ? View.VISIBLE : View.GONE);

            // The label text and bold weight show whether the DOB is required.
            dobLabel.setText(isDobOptional ? R.string.patient_dob_label_text_optional : R.string.patient_dob_label_text);
            dobLabel.setTypeface(null, isDobOptional ? Typeface.NORMAL : Typeface.BOLD);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Because we use this more than once, you can use it to set the clinical note.
     *
     * @param clinicalNote The string to set.
     */
    private void setClinicalNoteAndAppointmentDescription(String clinicalNote) {
        String noteToDisplay;
        this.clinicalNote = clinicalNote;
        TextView clinicalNoteButton = contents.findViewById(R.id.demo_bar_clinical_note_button);
        TextView appointmentDescriptionButton = contents.findViewById(R.id.demo_bar_appointment_description_button);
        ImageButton appointmentDescriptionButtonExpand = contents.findViewById(R.id.demo_bar_appointment_description_button_expand);

        // The maximum number of lines enabled in resources
        int maxLines = appointmentDescriptionButton.getMaxLines();

        ViewGroup appointmentDescriptionButtonWrapper = contents.findViewById(R.id.demo_bar_appointment_description_button_wrapper);

        // Without the separate-rows option, the appointment description row is always hidden.
        if (!displayClinicalNoteAndAppointmentDescriptionSeparately) {
            appointmentDescriptionButtonWrapper.setVisibility(View.GONE);
        }

        if (clinicalNoteButton != null) {
            if (!canViewPatientNote || PMDUtils.isFreeSecureMessagingProductLine(context)) {
                clinicalNoteButton.setVisibility(View.GONE);
                appointmentDescriptionButton.setVisibility(View.GONE);
                View clinicalNoteLayout = contents.findViewById(R.id.demo_bar_clinical_note_button_wrapper);
                if (clinicalNoteLayout != null) {
                    clinicalNoteLayout.setVisibility(View.GONE);
                }

                if (appointmentDescriptionButtonWrapper != null) {
                    appointmentDescriptionButtonWrapper.setVisibility(View.GONE);
                }

                View spacer = contents.findViewById(R.id.demo_bar_clinical_note_button_spacer);
                if (spacer != null) {
                    spacer.setVisibility(View.GONE);
                }
            } else {

                if (context != null) {
                    PMDUiUtils.bindCollapsibleTextView(
                            appointmentDescription,
                            appointmentDescriptionButtonWrapper,
                            appointmentDescriptionButton,
                            maxLines,
                            appointmentDescriptionButtonExpand,
                            context.getResources(),
                            () -> appointmentDescriptionToggleMaxLines,
                            maxLinesToggle -> appointmentDescriptionToggleMaxLines = maxLinesToggle
                    );
                } else {
                    PMDUtils.logError(new UnexpectedlyNullException("context is null"));
                }

                // A blank note shows a placeholder: the no-note text when the role check blocks
                // editing, otherwise the create-note prompt.
                if (StringUtils.isBlank(this.clinicalNote)) {
                    if (roleVersionOfApp == 2L && !canStaffEditMobileCensus) {
                        noteToDisplay = context != null ? context.getString(R.string.no_clinical_note) : null;
                    } else {
                        noteToDisplay = context != null ? context.getString(R.string.demo_bar_create_clinical_note) : null;
                    }
                } else {
                    // Newlines become spaces and the ends are trimmed, so "Fall risk\nNPO" shows
                    // as "Fall risk NPO" on the button.
                    String clinicalNoteNewLineReplaced = StringUtils.replaceChars(this.clinicalNote, '\n', ' ');
                    noteToDisplay = StringUtils.trim(clinicalNoteNewLineReplaced);
                }

                clinicalNoteButton.setText(noteToDisplay == null ? "" : noteToDisplay);

                // Set click handler on the button.
                clinicalNoteButton.setOnClickListener(clinicalNoteListener);
            }
        }
    }

    /**
     * Set the click listener used to handle clinical note button clicks
     */
    public void setClinicalNoteClickListener(View.OnClickListener listener) {
        clinicalNoteListener = listener;
    }

    /**
     * Set the click listener used to handle clicking on objects to unlock the demographics.
     */
    public void setUnlockDemographicsListener(View.OnClickListener listener) {
        unlockDemographicsListener = listener;
    }

    /**
     * This will tell you if you are dirty
     */
    public boolean isDirty() {
        return isDirty;
    }

    /**
     * This will turn your dirty bit on and off.
     */
    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    // Points the bar at the given patient, starts an asynchronous reload and clears dirty at once.
    // The reload fills the fields through setText with the programmatic flags set, so those fills
    // do not set dirty again.
    public void restoreFromPatientAndUnsetDirty(Patient patient) {
        cachedPatient = patient;
        initializeOnBackgroundThread(); // Causes demos to be re-loaded from the cached patient
        setDirty(false);
    }

    /*
     * Dupe Checker Section
     */

    /**
     * This kicks off an async task to see if we should display a dupe check. We currently use it for creating brand new
     * patients. It runs any time a name field gets done changing.
     *
     * @param firstName The first name currently entered.
     * @param lastName  The last name currently entered.
     */
    private void runDupeCheckerInBackgroundForFirstAndLastName(final String firstName, final String lastName) {
        // Searches for existing patients whose names match the first and last names entered and
        // lists them in the duplicate checker area.
        new AsyncTask<Void, Void, List<Patient>>() {

            @Override
            protected List<Patient> doInBackground(Void... params) {
                // Both names must be non-blank before searching; otherwise the empty list hides
                // the duplicate label.
                if (StringUtils.isBlank(lastName) || StringUtils.isBlank(firstName)) {
                    return new ArrayList<>();
                }

                return DatabaseHelper.get().getPatients().getAllPatientsMatchingSearch(lastName, firstName, context);
            }

            @Override
            protected void onPostExecute(List<Patient> patients) {
                ViewGroup dupeCheckerLabel = contents.findViewById(R.id.demo_bar_dupe_checker);
                ViewGroup dupeCheckerContainer = contents.findViewById(R.id.demo_bar_dupe_checker_container);

                if (patients != null && !patients.isEmpty()) {
                    dupeCheckerLabel.setVisibility(View.GONE);
                    // Old entries are removed before adding, so the list shows only the latest
                    // search.
                    dupeCheckerContainer.removeAllViews();

                    for (Patient patient : patients) {
                        TextView dupeCheckTextView = new TextView(context);
                        dupeCheckTextView.setText(StringUtils.upperCase(patient.getName(context)));
                        dupeCheckTextView.setSingleLine();
                        dupeCheckTextView.setEllipsize(TextUtils.TruncateAt.END);
                        // One single-line, end-ellipsized, uppercased row is added per match; the
                        // padding is in pixels.
                        dupeCheckTextView.setPadding(8, 0, 0, 0);

                        dupeCheckerContainer.addView(dupeCheckTextView);
                    }

                    dupeCheckerLabel.setVisibility(View.VISIBLE);
                } else {
                    dupeCheckerLabel.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Handle onClick events for male/female
     */
    public void onClick(int buttonId) {
        // Manually toggle the gender
        if (buttonId == R.id.patient_button_gender) {
            setMaleFemale(!getPatientIsMale());
            setDirty(true); // Flag changed demos
        }
    }

    // Joda LocalDate takes a 1-based month (1 to 12) and throws on an invalid date. For example
    // (1990, 3, 15) becomes midnight on March 15, 1990 in the profile time zone.
    public void setDobAndDirty(int year, int monthOfYear, int dayOfMonth) {
        DateTime sourceDateTime = new LocalDate(year, monthOfYear, dayOfMonth).toDateTimeAtStartOfDay(PMDUtils.getProfileTimeZone());
        setDob(sourceDateTime.getMillis());
        setDirty(true);
    }

    public boolean isDisplayAndRequireCellPhone() {
        return displayAndRequireCellPhone;
    }

    public void setCannotObtainCellPhone(boolean cannotObtainCellPhone) {
        this.cannotObtainCellPhone = cannotObtainCellPhone;
    }

    public boolean isCannotObtainCellPhone() {
        return cannotObtainCellPhone;
    }

    public boolean isValidationMissingCellPhone() {
        return validationMissingCellPhone;
    }

    public void setValidationMissingCellPhone(boolean validationMissingCellPhone) {
        this.validationMissingCellPhone = validationMissingCellPhone;
    }

    public boolean isDataValid() {
        // Returns true without checks when the cell phone isn't required and either the fields are
        // locked or nothing was edited.
        if ((!displayAndRequireCellPhone && !isNameAndDobEditable) || (!displayAndRequireCellPhone && !isDirty)) {
            return true;
        }

        EditText lastNameField = contents.findViewById(R.id.demo_bar_patient_last_name_editable);

        String lastNameString = lastNameField.getText().toString();
        // Checks run in the order last name, first name, DOB, cell phone; the first failure
        // records its view and message and returns false. isEmpty means whitespace-only text
        // counts as present.
        if (StringUtils.isEmpty(lastNameString)) {
            errorView = lastNameField;
            errorStringId = R.string.patient_validation_incomplete_name;
            return false;
        }

        EditText firstNameField = contents.findViewById(R.id.demo_bar_patient_first_name_editable);

        String firstNameString = firstNameField.getText().toString();
        if (StringUtils.isEmpty(firstNameString)) {
            errorView = firstNameField;
            errorStringId = R.string.patient_validation_incomplete_name;
            return false;
        }

        Button dobField = contents.findViewById(R.id.demo_bar_dob_editable);

        // A DOB at or below the unknown date value counts as missing and fails only when a DOB is
        // required.
        if (dob <= PMDUtils.getUnknownDateMillis()) {
            if (!isDobOptional) {
                errorView = dobField;
                errorStringId = R.string.patient_validation_missing_dob;
                return false;
            }
        } else {
            // A known DOB later than the current date in the profile calendar fails as a future
            // date.
            if (PMDUtils.getProfileCalendar(dob).isAfter(PMDUtils.getProfileCalendar())) {
                errorView = dobField;
                errorStringId = R.string.patient_validation_future_dob;
                return false;
            }
        }

        // reset before checking the cell phone
        validationMissingCellPhone = false;

        if (displayAndRequireCellPhone) {
            EditText cellPhoneField = contents.findViewById(R.id.demo_bar_cell_phone_editable);
            String cellPhoneString = cellPhoneField.getText().toString();

            // An empty phone fails only when prompting is on and the host hasn't marked it
            // unobtainable; it also sets validationMissingCellPhone so the host can tell this case
            // apart.
            if (promptOnEmptyCellPhone && !cannotObtainCellPhone && StringUtils.isBlank(cellPhoneString)) {
                validationMissingCellPhone = true;
                errorView = cellPhoneField;
                errorStringId = R.string.patient_validation_missing_cell_phone;
                return false;
            }

            // A non-empty number must strip to exactly 10 digits. "555-1234" strips to 7 digits
            // and fails with the format message, while an empty field that passed the check above
            // is accepted.
            String formattedNumber = PMDUtils.stripNonNumericChars(cellPhoneString);

            if (StringUtils.isNotBlank(formattedNumber)) {
                if (formattedNumber.length() != 10) {
                    errorView = cellPhoneField;
                    errorStringId = R.string.patient_validation_cell_phone_format;
                    return false;
                } else if (!isValidPhoneNumber(cellPhoneString)) {
                    errorView = cellPhoneField;
                    errorStringId = R.string.patient_validation_cell_phone_invalid;
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isNameAndDobEditable() {
        return isNameAndDobEditable;
    }

    public View getErrorView() {
        return errorView;
    }

    public int getErrorStringId() {
        return errorStringId;
    }

    // These getters read the field text directly in either mode; in locked mode the fields hold
    // the values parsed from the loaded name.
    public String getLastName() {
        return ((EditText) this.contents.findViewById(R.id.demo_bar_patient_last_name_editable)).getText().toString();
    }

    public String getFirstName() {
        return ((EditText) this.contents.findViewById(R.id.demo_bar_patient_first_name_editable)).getText().toString();
    }

    // Returns the formatted text as displayed, punctuation included.
    public String getCellPhone() {
        return ((EditText) this.contents.findViewById(R.id.demo_bar_cell_phone_editable)).getText().toString();
    }
}
