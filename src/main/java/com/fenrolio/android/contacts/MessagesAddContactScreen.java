/*
 * Collects a new contact's name and phone number, and for a new patient also sex and date of
 * birth, then hands the result back to the caller as a result intent. The caller builds the start
 * intent through IntentHelper: it picks colleague or patient mode, can pass an existing
 * PatientContact whose names are locked, and can pass a name search used to prefill the fields.
 * onCreate reads preferences and the intent and then shapes the form. The user can fill fields
 * from the phone's address book after the READ_CONTACTS permission is granted. onInviteClick
 * validates the form, works out the invite type from the checked radio, sets RESULT_OK with either
 * an InvitedContact or an updated PatientContact, and finishes.
 */
package com.fenrolio.android.contacts;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.fenrolio.android.FixedDatePickerDialog;
import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.PatientInviteStatus;
import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.database.ContactCommunity;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.PhoneNumberFormatting;
import com.fenrolio.android.util.TaggedLogger;
import com.raizlabs.coreutils.functions.Delegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class MessagesAddContactScreen extends PMDActivity {

    private boolean isMWPOrMAAP;
    private boolean isPatient;
    private boolean isDobOptional;
    private boolean isFreeMessaging;
    /**
     * Invite type codes kept in inviteType and passed into InvitedContact; onInviteClick sets the
     * final value from the checked radio, or to INVITE_TYPE_PATIENT in patient mode.
     */
    static final int INVITE_TYPE_COMMUNITY = 100;
    static final int INVITE_TYPE_PRACTICE = 200;
    static final int INVITE_TYPE_PERSONAL = 300;
    public static final int INVITE_TYPE_PATIENT = 400;

    /**
     * Request code that onActivityResult matches to route the address book pick to
     * onContactChosen.
     */
    private final int CONTACT_PICKER_RESULT = 1;

    /**
     * Request code that onRequestPermissionsResult matches to resume the contact pick once
     * permission is granted.
     */
    private final int REQUEST_PERMISSION_READ_CONTACTS = 2;

    /**
     * Community sent with a community invite; onInviteClick sets it to 0 for every other invite
     * type.
     */
    private long inviteCommunityId = 200L;

    //in milliseconds
    private long dob;
    /**
     * Starts from the default-sex preference and is flipped by the gender button through
     * setMaleFemale.
     */
    boolean isMale;

    /**
     * Cleared when free messaging is on and there are no communities; setupContactType then keeps
     * the visibility section hidden for colleague invites.
     */
    private boolean isContactVisibilityShown = true;

    static final int DOB_DATE_PICKER_DIALOG_ID = 102;

    /**
     * Sorted in setUpInviteVisibilityOptions in the same order its radio buttons are added, so
     * onInviteClick can map radio index i (from 2 up) to entry i - 2.
     */
    private List<ContactCommunity> contactCommunities = new ArrayList<ContactCommunity>();

    /**
     * Non-null when editing an existing patient contact; that switches the form to locked names
     * and makes onInviteClick return an updated PatientContact instead of an InvitedContact.
     */
    private PatientContact patientContact;


    private IntentHelper intentHelper;
    private boolean canMessageWithPatients;

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "MessagesAddContactScreen");

    /**
     * starts the chooser screen for choosing between add colleague and add patient, or goes straight to
     * adding a colleague when the user can't message with patients.
     * @param activityForResult the activity to receive results
     * @param requestCode the request code originating this
     * @param deferToSetter the IntentHelper configuration delegate
     */
    public static void startWithChooser(FragmentActivity activityForResult, int requestCode, Delegate<IntentHelper> deferToSetter)
    {
        // The caller's delegate configures the helper before the branch, so its extras reach both
        // the direct launch and the bottom sheet.
        IntentHelper helper = new IntentHelper(activityForResult);
        deferToSetter.execute(helper);

        // Without patient messaging there is nothing to choose, so the screen opens straight in
        // colleague mode.
        if (!PMDUtils.canMessageWithPatients(activityForResult))
        {
            helper = helper.asInvitePatient(false);
            activityForResult.startActivityForResult(helper.getIntent(), requestCode);
            return;
        }

        PickContactTypeBottomSheetFragment fragment = PickContactTypeBottomSheetFragment.newInstance(requestCode, helper);
        fragment.show(activityForResult.getSupportFragmentManager(), "MessagesAddContact:PickContactType");
    }

    public static IntentHelper newIntent(Context from, boolean isInvitePatient)
    {
        return new IntentHelper(from).asInvitePatient(isInvitePatient);
    }

    public static MessagesAddContactScreenResultIntentHelper parseResult(Intent data)
    {
        return new MessagesAddContactScreenResultIntentHelper(data);
    }

    private boolean isInvitePatient()
    {
        return intentHelper != null && intentHelper.isInvitePatient();
    }

    @Override
    public final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.messages_add_contact);

        intentHelper = new IntentHelper(getIntent());

        // The flags read here are fixed for the life of the screen and decide which sections are
        // shown and which checks onInviteClick runs.
        isDobOptional = DatabaseHelper.get().getPreferences().getPreferences(getApplicationContext()).isDobOptional();
        isMale = !PMDUtils.createPatientDefaultSexFemale(getApplicationContext());
        isFreeMessaging = PMDUtils.isFreeSecureMessagingProductLine(getApplicationContext());
        canMessageWithPatients = PMDUtils.canMessageWithPatients(getApplicationContext());
        isPatient = RoleUtils.isPatient(getApplicationContext());

        // The unknown-date value marks that no date of birth has been picked; onInviteClick treats
        // any dob at or below it as missing.
        dob = PMDUtils.getUnknownDateMillis();
        boolean focusInitialized = false;
        EditText firstNameView = (EditText)findViewById(R.id.add_contact_first_name);
        EditText lastNameView = (EditText)findViewById(R.id.add_contact_last_name);
        EditText phoneView = (EditText)findViewById(R.id.add_contact_phone);

        TextView conversationTitleView = (TextView)findViewById(R.id.conversation_title_display);
        LinearLayout contactTypeVisibilitySection = (LinearLayout)findViewById(R.id.contact_type_visibility_section);
        RelativeLayout sexSelectionSection = (RelativeLayout)findViewById(R.id.add_contact_sex_section);
        RelativeLayout dobSelectionSection = (RelativeLayout)findViewById(R.id.add_contact_dob_section);
        Button sexSelectionButton = (Button)findViewById(R.id.patient_button_gender);
        TextView contactDetailsHeader = (TextView)findViewById(R.id.contact_details_header);

        if(phoneView != null) PhoneNumberFormatting.setFormatting(phoneView);

        if(conversationTitleView != null)
        {
            conversationTitleView.setText(intentHelper.isInvitePatient() ? R.string.messages_add_patient_title : R.string.messages_add_colleague_title);
        }

        patientContact = intentHelper.getPatientContact();
        final boolean isExistingPatientContact = patientContact != null;
        // Existing patient contact: names are shown but disabled, so only the phone can change,
        // and focus goes to the phone field.
        if(isExistingPatientContact)
        {
            if(contactTypeVisibilitySection != null) contactTypeVisibilitySection.setVisibility(View.GONE);
            if(lastNameView != null)
            {
                lastNameView.setText(patientContact.getLastName());
                lastNameView.setEnabled(false);
            }
            if(firstNameView != null)
            {
                firstNameView.setText(patientContact.getFirstName());
                firstNameView.setEnabled(false);
            }
            if(phoneView != null)
            {
                phoneView.setText(patientContact.getPhone());
                PMDUtils.setFocusToField(phoneView, getApplicationContext());
                focusInitialized = true;
            }
            if (sexSelectionSection != null) sexSelectionSection.setVisibility(View.GONE);
            if (dobSelectionSection != null) dobSelectionSection.setVisibility(View.GONE);
            if (contactDetailsHeader != null) contactDetailsHeader.setText(R.string.messages_add_patient_details);
        }
        else
        {
            setUpInviteVisibilityOptions();

            String namesSearched = intentHelper.getNameSearch();
            if(namesSearched == null)
            {
                namesSearched = "";
            }
            // StringUtils.split skips empty tokens, so "smith, jo" gives two parts, while ",jo"
            // gives only "jo", which then fills the last-name field.
            String[] names = StringUtils.split(namesSearched,',');

            String potentialFirstName = "";
            String potentialLastName = "";
            if(names.length > 0) {
                potentialFirstName = StringUtils.trim(names[0]);
            }
            if(names.length > 1)
            {
                potentialLastName = StringUtils.trim(names[1]);
            }
            if(firstNameView != null) {
                // The part after the comma goes into the first-name field and the part before it
                // into the last-name field, so "smith, jo" yields first name "Jo" and last name
                // "Smith", and focus falls through to the phone field.
                if(!StringUtils.isBlank(potentialLastName)) {
                    potentialLastName = StringUtils.capitalize(potentialLastName);
                    firstNameView.setText(potentialLastName);
                }
                else
                {
                    // Focus goes to the first field left empty: first name, then last name, then
                    // phone.
                    focusInitialized = true;
                    PMDUtils.setFocusToField(firstNameView, getApplicationContext());
                }
            }
            if(lastNameView != null) {
                if(!StringUtils.isBlank(potentialFirstName)) {
                    potentialFirstName = StringUtils.capitalize(potentialFirstName);
                    lastNameView.setText(potentialFirstName);
                }
                else if(!focusInitialized)
                {
                    focusInitialized = true;
                    PMDUtils.setFocusToField(lastNameView, getApplicationContext());
                }
            }
            if(!focusInitialized && phoneView != null)
            {
                focusInitialized = true;
                PMDUtils.setFocusToField(phoneView, getApplicationContext());
            }
            if(sexSelectionButton != null) sexSelectionButton.setText(isMale ? R.string.patient_male_button_descriptor : R.string.patient_female_button_descriptor);

            // Patients never see the contact visibility choice.
            if(isPatient) {
                if (contactTypeVisibilitySection != null)
                    contactTypeVisibilitySection.setVisibility(View.GONE);
            }
            if (sexSelectionSection != null && isFreeMessaging)
                sexSelectionSection.setVisibility(View.GONE);
            if (dobSelectionSection != null && isDobOptional) dobSelectionSection.setVisibility(View.GONE);

            // Applies colleague or patient layout last, so it can reveal or hide sections set
            // above.
            setupContactType(isInvitePatient());
        }

        // Fallback so some field always gets focus when the earlier branches set none.
        if(!focusInitialized && firstNameView != null)
        {
            PMDUtils.setFocusToField(firstNameView, getApplicationContext());
        }
    }

    /**
     * Loads the distinct contact communities and adds one radio button per community after the
     * layout's own buttons, modelled on the practice radio. With free messaging the practice radio
     * is hidden, and the whole section is hidden when there are no communities.
     */
    private void setUpInviteVisibilityOptions() {
        contactCommunities = DatabaseHelper.get().getContacts().getDistinctContactCommunities(getApplicationContext());
        LinearLayout contactTypeVisibilitySection = (LinearLayout)findViewById(R.id.contact_type_visibility_section);
        if (isFreeMessaging) {
            RadioButton practiceInviteRadio = (RadioButton) findViewById(R.id.radio_practice);
            if (practiceInviteRadio != null) practiceInviteRadio.setVisibility(View.GONE);
            if (contactCommunities.isEmpty()) {
                isContactVisibilityShown = false;
                if (contactTypeVisibilitySection != null) contactTypeVisibilitySection.setVisibility(View.GONE);
            }
        }
        if (!contactCommunities.isEmpty()) {
            RadioGroup radios = (RadioGroup) findViewById(R.id.add_contact_visibility);
            RadioButton practiceInviteRadio = (RadioButton) findViewById(R.id.radio_practice);
            // Sorting here fixes the order that onInviteClick relies on when it maps a radio index
            // back to a community.
            Collections.sort(contactCommunities);
            for (ContactCommunity contactCommunity : contactCommunities) {
                // Each pass overwrites these, so afterwards they hold the last sorted community;
                // onInviteClick replaces them when a radio is checked.
                inviteType = INVITE_TYPE_COMMUNITY;
                inviteCommunityId = contactCommunity.getCommunityId();
                RadioButton newRadioButton = new RadioButton(getApplicationContext());
                newRadioButton.setLayoutParams(practiceInviteRadio.getLayoutParams());
                newRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectContactVisibility(v);
                    }
                });


                // Copies the practice radio's right-hand drawable through its constant state so
                // each new button gets its own drawable instance with the same bounds.
                Drawable newButtonDrawable = practiceInviteRadio.getCompoundDrawables()[2];
                Drawable constantState = newButtonDrawable.getConstantState().newDrawable();
                constantState.setBounds(newButtonDrawable.getBounds());

                newRadioButton.setCompoundDrawables(null, null, constantState, null);
                // A button drawable of 0 leaves no standard radio circle, so the copied right-hand
                // drawable is the only marker.
                newRadioButton.setButtonDrawable(0);

                String radioItemText = "Your Practice + " + contactCommunity.getDisplayName(getApplicationContext()) + (contactCommunity.isEnterprise() ? " Enterprise" : " Care Community");

                newRadioButton.setText(radioItemText);
                newRadioButton.setTextColor(Color.BLACK);
                newRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                radios.addView(newRadioButton, radios.getChildCount());
            }
        }
        if (contactTypeVisibilitySection != null && isContactVisibilityShown) contactTypeVisibilitySection.setVisibility(View.VISIBLE);
    }

    @Override
    protected final Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch(id)
        {
            // Android builds a managed dialog once per id and reuses it, so the starting date is
            // taken from dob only the first time the picker is shown.
            case DOB_DATE_PICKER_DIALOG_ID:
            {
                LocalDate dobAsDate = Patient.getDob(dob);

                // With no known date of birth, the picker opens at the default patient date of
                // birth.
                if(dobAsDate == null)
                {
                    dobAsDate = PMDUtils.createPatientDefaultDob(this);
                }
                FixedDatePickerDialog dialog = new FixedDatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // DatePicker months start at 0 and LocalDate months at 1, so choosing
                        // March gives monthOfYear 2 and LocalDate month 3.
                        LocalDate localDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                        // Stored as the start of that day in the profile's time zone, in
                        // milliseconds.
                        DateTime dateTimeSelected = localDate.toDateTimeAtStartOfDay(PMDUtils.getProfileTimeZone());
                        dob = (dateTimeSelected.getMillis());
                        Button editable = (Button)findViewById(R.id.demo_bar_dob_editable);
                        TextView label = (TextView)findViewById(R.id.demo_bar_dob_label);

                        // dob is already saved at this point; only the label update is skipped
                        // when the views are absent.
                        if(editable == null || label == null) return;

                        String dobString = PMDUtils.getDobString(dob, false);
                        editable.setText(dobString);
                        editable.setVisibility(isDobOptional ? View.GONE : View.VISIBLE);
                    }
                }, dobAsDate);
                dialog.setTitle(R.string.patient_screen_dob_dialog_text);
                result = dialog;
            }

            break;
        }

        return result;
    }

    /**
     * Starts as a personal invite; setUpInviteVisibilityOptions and onInviteClick overwrite it.
     */
    private int inviteType = INVITE_TYPE_PERSONAL;

    /**
     * Switches between the colleague layout (visibility choice shown unless hidden or the user is
     * a patient; sex and date of birth hidden) and the patient layout (visibility hidden; sex and
     * date of birth shown unless turned off by their flags).
     */
    public final void setupContactType(boolean isInvitePatient)
    {
        RelativeLayout sexSelectionSection = (RelativeLayout)findViewById(R.id.add_contact_sex_section);
        RelativeLayout dobSelectionSection = (RelativeLayout)findViewById(R.id.add_contact_dob_section);
        TextView contactDetailsHeader = (TextView)findViewById(R.id.contact_details_header);


        if(!isInvitePatient) {
            if (isContactVisibilityShown && !isPatient) showView(R.id.contact_type_visibility_section);
            sexSelectionSection.setVisibility(View.GONE);
            dobSelectionSection.setVisibility(View.GONE);
            if (contactDetailsHeader != null) contactDetailsHeader.setText(R.string.messages_add_contact_details);
        }
        else
        {
            hideView(R.id.contact_type_visibility_section);
            if(sexSelectionSection != null && !isFreeMessaging) sexSelectionSection.setVisibility(View.VISIBLE);
            if(dobSelectionSection != null && !isDobOptional) dobSelectionSection.setVisibility(View.VISIBLE);
            if (contactDetailsHeader != null) contactDetailsHeader.setText(R.string.messages_add_patient_details);
        }
    }
    /**
     * Click handler for the visibility radios: the child whose id matches the clicked view turns
     * navy and all others turn black.
     */
    public final void onSelectContactVisibility(View v)
    {
        RadioGroup radios = (RadioGroup) findViewById(R.id.add_contact_visibility);
        for (int i=0; i<radios.getChildCount(); i++)
        {
            if (radios.getChildAt(i).getId() == v.getId())
            {
                ((RadioButton)radios.getChildAt(i)).setTextColor(getApplicationContext().getResources().getColor(R.color.Pmd_Main_Navy));
            }
            else
            {
                ((RadioButton)radios.getChildAt(i)).setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Stores the chosen sex and updates the toggle button's label to match.
     */
    private final void setMaleFemale(boolean isMale)
    {
        this.isMale = isMale;
        Button button = ((Button)findViewById(R.id.patient_button_gender));
        if(button != null)
        {
            button.setText(isMale ? R.string.patient_male_button_descriptor : R.string.patient_female_button_descriptor);
        }
    }

    /**
     * Click dispatch: the date-of-birth button opens the managed date picker and the gender button
     * flips between male and female.
     */
    public final void onClick(View view)
    {
        switch( view.getId() )
        {
            case R.id.demo_bar_dob_editable:
                showDialog(DOB_DATE_PICKER_DIALOG_ID);
                break;
            case R.id.patient_button_gender:
                setMaleFemale(!isMale);
                break;

        }
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> dataTypesWithNewChanges, boolean wasSuccessful)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picks change nothing.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    onContactChosen(data);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_PERMISSION_READ_CONTACTS:

                // If permission is denied, or the result array is empty, nothing happens and the
                // form stays as it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fireChooseContactIntent();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Opens the contact picker at once when READ_CONTACTS is held; otherwise it asks for the
     * permission, and onRequestPermissionsResult continues the pick.
     */
    public void onAddFromPhoneContactsClick(View v) {
        if (PMDUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            fireChooseContactIntent();
        }
        else {
            PMDUtils.requestPermission(getActivity(), Manifest.permission.READ_CONTACTS, REQUEST_PERMISSION_READ_CONTACTS);
        }
    }
    private void fireChooseContactIntent() {
        // Picking from the phone-number table returns the URI of a single phone row, which
        // onContactChosen queries.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    public final void onCancelButtonClick(View view)
    {
        finish();
    }

    /**
     * Fills the form from the picked phone row. The display name is split on spaces: the first
     * word goes to first name and the second to last name, so "Ana Maria Lopez" gives "Ana" and
     * "Maria" and drops the rest. Name fields that are disabled or would get a blank value are
     * left unchanged. Any error is logged and the form is kept, and the cursor is closed in every
     * case.
     */
    private void onContactChosen(Intent data) {
        Cursor cursor = null;
        try {
            String phoneNumber = null;
            String name = null;
            String firstName = null;
            String lastName = null;
            Uri uri = data.getData();
            cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            // "data1" is the phone number column of a phone data row.
            int phoneIndex = cursor.getColumnIndex("data1");
            int nameIndex = cursor.getColumnIndex("display_name");
            name = cursor.getString(nameIndex);
            String[] nameList = StringUtils.split(name, " ");
            firstName = nameList.length > 0 ? nameList[0] : "";
            EditText firstNameText = (EditText)findViewById(R.id.add_contact_first_name);
            if (firstNameText != null && firstNameText.isEnabled() && !StringUtils.isBlank(firstName)) firstNameText.setText(firstName);
            lastName = nameList.length > 1 ? nameList[1] : "";
            EditText lastNameText = (EditText)findViewById(R.id.add_contact_last_name);
            if (lastNameText != null && lastNameText.isEnabled() && !StringUtils.isBlank(lastName)) lastNameText.setText(lastName);
            phoneNumber = cursor.getString(phoneIndex);
            EditText phoneText = (EditText)findViewById(R.id.add_contact_phone);
            if (phoneText != null && !StringUtils.isBlank(phoneNumber)) phoneText.setText(phoneNumber);
        } catch (Exception e) {
            PMDUtils.logError(e, "Error trying to get Contact data from phone address book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void onInviteClick(View v)
    {
        String firstName = ((EditText)findViewById(R.id.add_contact_first_name)).getText().toString();
        String lastName = ((EditText)findViewById(R.id.add_contact_last_name)).getText().toString();
        String phone = ((EditText)findViewById(R.id.add_contact_phone)).getText().toString();

        Button dobStringButton = (Button) findViewById(R.id.demo_bar_dob_editable);
        RadioGroup radios = (RadioGroup) findViewById(R.id.add_contact_visibility);
        boolean isDobRequired = false;

        // Radio index mapping: 0 is a personal invite, 1 a practice invite, and 2 onward a
        // community invite for contactCommunities entry i - 2. An index past the list falls back
        // to personal. If no radio is checked, the earlier values stay.
        if (!isInvitePatient()) {
            for (int i=0; i<radios.getChildCount(); i++) {
                boolean isSelected = ((RadioButton) radios.getChildAt(i)).isChecked();
                if (isSelected) {
                    if (i==0) {
                        inviteType = INVITE_TYPE_PERSONAL;
                        inviteCommunityId = 0;
                        break;
                    }
                    else if (i==1) {
                        inviteType = INVITE_TYPE_PRACTICE;
                        inviteCommunityId = 0;
                        break;
                    }
                    else if (i>=2 && i - 2 < contactCommunities.size()) {
                        inviteType = INVITE_TYPE_COMMUNITY;
                        inviteCommunityId = contactCommunities.get(i - 2).getCommunityId();
                        break;
                    }
                    else {
                        inviteType = INVITE_TYPE_PERSONAL;
                        inviteCommunityId = 0;
                        break;
                    }
                }
            }
        }
        else {
                inviteType = INVITE_TYPE_PATIENT;
                inviteCommunityId = 0;
        }

        // Checks run in order and only the first failure is shown: a blank field, a name shorter
        // than 2 characters, fewer than 10 digits in the phone, then date-of-birth checks for
        // patient invites.
        if(StringUtils.isBlank(firstName) || StringUtils.isBlank(lastName) || StringUtils.isBlank(phone))
        {
            Toast.makeText(getApplicationContext(), R.string.messages_invite_complete_form, Toast.LENGTH_LONG).show();
        }
        else if(firstName.length() < 2 || lastName.length() < 2)
        {
            Toast.makeText(getApplicationContext(), R.string.messages_invite_name_length, Toast.LENGTH_LONG).show();
        }
        else if(!atLeastTenDigits(phone))
        {
            Toast.makeText(getApplicationContext(), R.string.messages_invite_complete_phone, Toast.LENGTH_LONG).show();
        }
        else if (inviteType == INVITE_TYPE_PATIENT || patientContact != null)
        {
            // only a brand new patient invite needs a date of birth
            if (inviteType == INVITE_TYPE_PATIENT && patientContact == null) isDobRequired = true;

            // A date of birth is only required for a new patient invite when the date-of-birth
            // preference is not optional; an unset dob then blocks the invite.
            if(dob <= PMDUtils.getUnknownDateMillis() && !isDobOptional && isDobRequired)
            {
                Toast.makeText(getApplicationContext(), R.string.patient_validation_missing_dob, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Rejects a date of birth later than now in the profile calendar, again only when
                // one is required.
                if(PMDUtils.getProfileCalendar(dob).isAfter(PMDUtils.getProfileCalendar()) && isDobRequired)
                {
                    Toast.makeText(getApplicationContext(), R.string.patient_validation_future_dob, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (patientContact == null)
                    {
                        InvitedContact content = new InvitedContact(phone, firstName, lastName, inviteType, inviteCommunityId, isMale, dob);
                        MessagesAddContactScreenResultIntentHelper result = new MessagesAddContactScreenResultIntentHelper().withInvitedContact(content);
                        setResult(RESULT_OK, result.getIntent());
                        finish();                    }
                    else {
                        // Keeps the existing patient id, takes the edited names and phone, and
                        // sets the status to INACTIVE.
                        PatientContact patientContactWithValues = new PatientContact(firstName, lastName, phone, patientContact.getPatientId(), PatientInviteStatus.INACTIVE);
                        MessagesAddContactScreenResultIntentHelper result = new MessagesAddContactScreenResultIntentHelper().withUpdatedPatientContact(patientContactWithValues);
                        setResult(RESULT_OK, result.getIntent());
                        finish();
                    }
                }
            }
        }
        else
        {
            // Colleague invites: inviteType and inviteCommunityId come from the radio mapping
            // above, and sex and dob are passed with whatever values they hold.
            InvitedContact content = new InvitedContact(phone, firstName, lastName, inviteType, inviteCommunityId, isMale, dob);
            MessagesAddContactScreenResultIntentHelper result = new MessagesAddContactScreenResultIntentHelper().withInvitedContact(content);
            setResult(RESULT_OK, result.getIntent());
            finish();
        }
    }

    /**
     * Counts only digit characters and ignores formatting, so "(555) 010-0000" has 10 digits and
     * passes.
     */
    private static boolean atLeastTenDigits(String phone)
    {
        int digits = 0;
        for(int i = 0; i < phone.length(); i++)
        {
            if(Character.isDigit(phone.charAt(i)))
            {
                digits++;
            }
        }
        return digits >= 10;
    }

    /**
     * Builds and reads the intent that opens this screen; each with/as method stores an extra and
     * returns the helper so calls can be chained.
     */
    public static class IntentHelper extends com.fenrolio.android.common.intenthelpers.IntentHelper<IntentHelper>
    {
        static class Extras
        {
            static final String AS_INVITE_PATIENT = "asInvitePatient";
            static final String PATIENT_CONTACT = "patientContact";
            static final String NAME_SEARCH = "nameSearch";
            static final String DISABLE_PATIENTS_RESOURCE = "disablePatientsRes";
        }

        IntentHelper(Context context)
        {
            super(context, MessagesAddContactScreen.class);
        }

        IntentHelper(Intent intent)
        {
            super(intent);
        }

        @Override
        public void startActivity(Context activityForResult)
        {
            super.startActivity(activityForResult);
        }

        @Override
        public ActivityForResultHelper forActivityResult() {
            return super.forActivityResult();
        }

        public IntentHelper asInvitePatient(boolean value)
        {
            getIntent().putExtra(Extras.AS_INVITE_PATIENT, value);
            return this;
        }

        public boolean isInvitePatient()
        {
            // Defaults to colleague mode when the extra is missing.
            return getIntent().getBooleanExtra(Extras.AS_INVITE_PATIENT, false);
        }

        public IntentHelper withPatientContact(PatientContact contact)
        {
            getIntent().putExtra(Extras.PATIENT_CONTACT, (Parcelable) contact);
            return this;
        }

        public PatientContact getPatientContact()
        {
            return getIntent().getParcelableExtra(Extras.PATIENT_CONTACT);
        }

        public IntentHelper withNameSearch(String query)
        {
            getIntent().putExtra(Extras.NAME_SEARCH, query);
            return this;
        }
        public String getNameSearch()
        {
            return getIntent().getStringExtra(Extras.NAME_SEARCH);
        }

        public IntentHelper withDisablePatientsWithWarningResource(@StringRes int value)
        {
            getIntent().putExtra(Extras.DISABLE_PATIENTS_RESOURCE, value);
            return this;
        }

        /**
         * Tells "not set" apart from a stored value, because getDisablePatientsWarningResource
         * returns 0 when the extra is absent.
         */
        public boolean hasDisablePatientsWarningResource()
        {
            return getIntent().hasExtra(Extras.DISABLE_PATIENTS_RESOURCE);
        }

        public int getDisablePatientsWarningResource()
        {
            return getIntent().getIntExtra(Extras.DISABLE_PATIENTS_RESOURCE, 0);
        }
    }

    private static class ResultIntentHelperStub
    {
        InvitedContact invitedContact;
        PatientContact updatedPatientContact;
    }
}
