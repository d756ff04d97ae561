/*
 * Presents a searchable list of contacts, groups, patients and practice contacts for choosing
 * message participants, and hands the picks back either as a result intent or by starting a
 * compose screen with them. onCreate reads mode flags and preselected patients from the launching
 * intent through the nested IntentHelper, and buildContactsAdapter subscribes to the contacts
 * cache, passing each update through updateContactsList before it is shown. Taps go through
 * itemClicked, which keeps group and patient selections in this class's own fields while other
 * contacts use the superclass selection. getResultIntent packs both into a ResultIntentHelper.
 * setResultAndFinish either returns that result or fills and starts a supplied new-message
 * follow-up, whose outcome onActivityResult wraps into the final result.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.common.observable.Subscriber;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.contacts.MessagesAddContactScreenResultIntentHelper;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.ContactType;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.data.UserPreferencesAccessor;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.ContactsTableHelper;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.PMDAlertDialog;
import com.fenrolio.android.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Group and patient selections live in this class rather than in the superclass, so
 * isItemSelected, itemClicked, clearSelection and getResultIntent must all change together when
 * selection rules change.
 */
public class MessagingParticipantSearchableListScreen extends SearchableListScreen {

    // REQUEST CODES
    private static final int RESULT_NEW_INVITATION = 123;
    /**
     * Request code for the compose screen started from setResultAndFinish; onActivityResult turns
     * its RESULT_OK into this screen's final result and clears the selection on any other code.
     */
    private static final int RESULT_SEND_MESSAGE = 223;

    /**
     * Ids of selected group contacts; being a set, the same group cannot be recorded twice.
     * getResultIntent copies it into the result on every call, even when it is empty.
     */
    private HashSet<Long> selectedGroupIds = new HashSet<>();
    /**
     * Selected patients, matched by patient id rather than contact id. Assigned in onCreate from
     * preparePatientContactsList, which returns an empty list for null input, so itemClicked,
     * clearSelection and inviteNewContactSelected can call size() and clear() on it.
     */
    private ArrayList<PatientContact> selectedPatientContacts;
    /**
     * Raw result intent from the add-contact screen, kept only when it held a valid invited
     * contact; getResultIntent nests its extras under the invite key.
     */
    private Intent invitedContactIntent;
    /**
     * Derived from the intent in onCreate and widened in updateContactsList, saved and restored
     * across recreation, and read through isMessagingWithOrAboutPatients.
     */
    private boolean isMAAP;
    /**
     * Also set to true by onContactInvited after a patient invite, which the launching intent
     * alone would not reflect; that is why it is saved in onSaveInstanceState.
     */
    private boolean isMWP;
    /**
     * Built lazily by getIntentHelper so all reads of launch extras go through one wrapper.
     */
    private MessagingParticipantSearchableListScreen.IntentHelper intentHelper;


    /**
     * Back cancels without a discard prompt; in multi-select mode tap-to-deselect is also enabled,
     * so tapping a selected group or patient removes it instead of finishing.
     */
    public static MessagingParticipantSearchableListScreen.IntentHelper newIntent(Context context, boolean isMultiSelect) {
        IntentHelper intent = new IntentHelper(context).withAllowBackCancel().withPromptDiscard(false);
        if (isMultiSelect) {
            intent = intent.withMultiSelect().withTapToDeselect();
        }
        return intent;
    }

    /**
     * Callers wrap the intent this screen returns to read selected groups, contacts and patients,
     * the invite result and the send-message result with its follow-up.
     */
    public static ResultIntentHelper parseMessagingResultIntent(Intent intent) {
        return new ResultIntentHelper(intent);
    }

    /**
     * Created on first use because getIntent() is only meaningful once the activity exists.
     */
    private IntentHelper getIntentHelper() {
        if (intentHelper == null) {
            intentHelper = new IntentHelper(getIntent());
        }
        return intentHelper;
    }

    /**
     * Returns a fresh empty list for null or empty input; otherwise the given list is changed in
     * place and returned, with ArrayList.remove(Object) dropping the first null element it finds.
     */
    private ArrayList<PatientContact> preparePatientContactsList(ArrayList<PatientContact> patientList) {
        if (CollectionUtils.isNullOrEmpty(patientList)) {
            return new ArrayList<>();
        }
        // Remove a null entry from the list
        patientList.remove(null);
        return patientList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        LinearLayout inviteNewContactLayout = (LinearLayout) findViewById(R.id.invite_new_contact_layout);
        // Invite row is hidden for patient users or when the launcher asked to hide it; the null
        // checks let a layout without this row pass.
        if (inviteNewContactLayout != null && (RoleUtils.isPatient(getApplicationContext()) ||
                getIntentHelper().getHideInvite())) {
            inviteNewContactLayout.setVisibility(View.GONE);
        } else if (inviteNewContactLayout != null) {
            inviteNewContactLayout.setVisibility(View.VISIBLE);
        }

        // Prompt the user to scan contacts when entering this screen for the first time
        if (!RoleUtils.isPatient(getApplicationContext())) {
            // Only non-patient users can be sent to the scan-contacts screen, and the stored
            // preference limits this to the first visit.
            openScanContactsScreenIfNotScanned();
        }

        //ensures that done button is hidden if Searchable screen is in single select mode
        if (!isMultiSelect()){
            // Single select finishes on the first tap, so a done button would have nothing to
            // confirm.
            findViewById(R.id.list_button_done_container).setVisibility(View.GONE);
        }

        // Determine the messaging mode from the intent
        IntentHelper intentHelper1 = new IntentHelper(getIntent());
        // isMWP is true when at least one current patient id was passed; isMAAP when a non-empty
        // care team was passed or the MAAP flag was set. Example: care team [12] with no patient
        // ids gives isMAAP true and isMWP false.
        isMWP = !CollectionUtils.isNullOrEmpty(getIntentHelper().getCurrentPatientIds());
        isMAAP = !PMDUtils.isEmptyList(getIntentHelper().getCareTeam()) ||
                getIntentHelper().getIsMAAP();

        // Restore any preselected patient contacts passed in the intent
        selectedPatientContacts = preparePatientContactsList(intentHelper1.getSelectedPatientContacts());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This override adds only the two mode flags; they are stored because an invite can set
        // isMWP in a way the intent cannot reproduce.
        savedInstanceState.putBoolean("isMAAP", isMAAP);
        savedInstanceState.putBoolean("isMWP", isMWP);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so these saved values replace the ones onCreate derived from the
        // intent.
        isMAAP = savedInstanceState.getBoolean("isMAAP");
        isMWP = savedInstanceState.getBoolean("isMWP");
    }

    /**
     * True once the message is with or about a patient; combined with allowMultiplePatients it
     * decides whether another patient may be picked, and it also filters practice and patient
     * rows.
     */
    protected boolean isMessagingWithOrAboutPatients() {
        return isMAAP || isMWP;
    }

    /**
     * False unless the launcher called withAllowMultiplePatients.
     */
    protected boolean allowMultiplePatients() {
        return getIntentHelper().getAllowMultiplePatients();
    }

    @Override
    protected void inviteNewContactSelected() {
        // Opens the add-contact chooser prefilled with the current search text; its result returns
        // under RESULT_NEW_INVITATION.
        MessagesAddContactScreen.startWithChooser(this, RESULT_NEW_INVITATION, helper -> {
            helper.withNameSearch(getTextFilter());
            // patients are disabled for single patient selection
            if ((isMessagingWithOrAboutPatients() ||
                    selectedPatientContacts.size() > 0) && !allowMultiplePatients()) {
                helper.withDisablePatientsWithWarningResource(R.string.Messaging_NewMessage_Error_OnlyOnePatientAllowed);
            }
        });
    }

    @Override
    protected void onContactInvited(InvitedContact invitedContact){
        super.onContactInvited(invitedContact);
        // After a patient invite the screen counts as messaging with a patient, which tightens
        // later patient taps and list filtering.
        if (invitedContact.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT) {
            isMWP = true;
        }
    }

    @Override
    public boolean isItemSelected(DatabaseInsertable entity) {
        boolean isSelected;

        // Each kind is reported from the store itemClicked updates for it: groups from
        // selectedGroupIds, patients from selectedPatientContacts, everything else from the
        // superclass.
        if (entity instanceof Contact){
            Contact contact = (Contact)entity;

            // Determine if the group or patient list of contacts are selected
            if (contact.getIsGroup()) {
                isSelected = selectedGroupIds.contains(contact.getId());
            } else if (contact.isPatient()) {
                isSelected = isContactASelectedPatient(contact);
            } else {
                // get regular contact select
                isSelected = super.isItemSelected(entity);
            }
        }
        else {
            isSelected = super.isItemSelected(entity);
        }
        return isSelected;
    }

    /**
     * Matches by patient id, so patients preselected through the intent show as selected on their
     * rows; returns false for a null contact or an empty selection.
     */
    private boolean isContactASelectedPatient(Contact contact) {
        if (!CollectionUtils.isNullOrEmpty(selectedPatientContacts) && contact != null) {
            for (PatientContact pContact : selectedPatientContacts) {
                if (contact.getPatientId() == pContact.getPatientId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes only the first entry with the given patient id, then stops; ids of zero or below are
     * ignored.
     */
    private void deselectPatientContact(long patientId) {
        if (!CollectionUtils.isNullOrEmpty(selectedPatientContacts) && patientId > 0) {
            for (int index = 0; index < selectedPatientContacts.size(); index++) {
                if (patientId == selectedPatientContacts.get(index).getPatientId()) {
                    selectedPatientContacts.remove(index);
                    break;
                }
            }
        }
    }

    @Override
    public void itemClicked(DatabaseInsertable entity, View view) {

        // Handle contact items here
        if (entity instanceof Contact) {
            Contact contact = (Contact) entity;

            // Practice contacts never become selections: the tap hands off to
            // contactPracticeTapped and returns before the list is redrawn.
            if (contact.getContactType() == ContactType.CONTACT_PRACTICE) {
                contactPracticeTapped(this, contact);
                return;
            } else if (contact.getIsGroup()) {
                // check if this group is already selected and can be deselected
                if (selectedGroupIds.contains(contact.getId())) {
                    if (isTapToDeselect()) {
                        selectedGroupIds.remove(contact.getId());
                    } else {
                        // if not tap-to-deselect, then click-through this screen's selection
                        setResultAndFinish();
                    }
                } else {
                    // otherwise select it
                    selectedGroupIds.add(contact.getId());
                    //Single Select Mode
                    if (!isMultiSelect()){
                        setResultAndFinish();
                    }
                    onItemSelected(entity, view);
                }
            } else if (contact.isPatient()) {
                // If the tapped figure is already in the patient list, then we must be trying to deselect.
                // Otherwise perform normal selection behavior
                if (isContactASelectedPatient(contact)) {
                    if (isTapToDeselect()) {
                        deselectPatientContact(contact.getPatientId());
                    } else {
                        // if not tap-to-deselect, then click-through this screen's selection
                        setResultAndFinish();
                    }

                } else if (!isMessagingWithOrAboutPatients() && selectedPatientContacts.size() <= 0 ||
                        allowMultiplePatients()) {
                    // Create a new patient contact from the contact's name
                    PatientContact patient = new PatientContact(contact.getName().split(",")[0],
                            contact.getName().split(",")[1], null, contact.getPatientId(),
                            PatientInviteStatus.ACTIVE);
                    // A new patient may be added when no patient is involved yet, or at any time
                    // when multiple are allowed, since && binds before ||. The name is split on
                    // commas and the first two parts are used, so "Doe, Jane" yields "Doe" and "
                    // Jane".
                    selectedPatientContacts.add(patient);
                    //Single Select Mode
                    if (!isMultiSelect()){
                        setResultAndFinish();
                    }
                    onItemSelected(entity, view);
                } else {
                    // Otherwise the extra patient is refused with the one-patient message and the
                    // selection is left unchanged.
                    new PMDAlertDialog.Builder(this).setMessage(R.string.Messaging_NewMessage_Error_OnlyOnePatientAllowed).setPositiveButton(R.string.Action_OK, null).show();
                }
            } else {
                // Regular profiles use the superclass selection; the return skips the
                // invalidateViews call below.
                super.itemClicked(entity, view);
                return;
            }

            // update the list view items
            getListView().invalidateViews();
        }
        // Not a contact entity
        else {
            super.itemClicked(entity, view);
        }
    }

    @Override
    protected void clearSelection() {
        // Clears the superclass selection and both local stores, then redraws so checkboxes match;
        // onActivityResult also calls this when the compose screen does not return RESULT_OK.
        super.clearSelection();
        selectedPatientContacts.clear();
        selectedGroupIds.clear();
        getListView().invalidateViews();
    }

    @Override
    protected void contactPracticeTapped(Context context, Contact contact) {
        String messagingId = contact.getMessagingId();

        if (!StringUtils.isBlank(messagingId)) {
            // The messaging id is parsed as a numeric company id, and Long.parseLong throws
            // NumberFormatException on non-numeric text. A blank id makes the tap do nothing.
            long companyId = Long.parseLong(messagingId);
            List<Group> routers = DatabaseHelper.get().getGroups().getActiveContactPracticeGroupsForCompanyId(getApplicationContext(), companyId);

            // Check for routers; company ID 1 is messaged even without routers
            if (PMDUtils.isEmptyList(routers) && companyId != 1) {
                // With no active router groups, any company other than id 1 gets the no-routers
                // dialog instead of a message.
                PMDUtils.showNoRoutersDialog(context, contact.getName());
            } else {
                PMDUtils.sendMessageToPmdOrPractice(getActivity(), companyId);
                // Ends with RESULT_CANCELED, so the caller receives no participant selection once
                // the practice message flow has started.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_NEW_INVITATION:
                // Only a valid invited contact ends the screen; the whole result intent is kept
                // for getResultIntent, and the add-contact screen's result code is passed on
                // unchanged.
                if (data != null) {
                    MessagesAddContactScreenResultIntentHelper results = MessagesAddContactScreen.parseResult(data);
                    InvitedContact invitedContact = results.getInvitedContact();
                    if (invitedContact != null && invitedContact.isValid()) {
                        this.invitedContactIntent = data;
                        setResultAndFinish(resultCode);
                    }
                }
                break;
            case RESULT_SEND_MESSAGE:
                // If the send message operation was successful (final operation in this flow)
                if (resultCode == RESULT_OK) {
                    // Get the current result intent helper, add the send result, and finish
                    ResultIntentHelper currentIntent = new ResultIntentHelper(getResultIntent());
                    // The compose screen's result intent is nested under its own key, so callers
                    // can later reach its follow-up through getFollowUpIntent.
                    currentIntent.withSendMessageResult(data);
                    setResult(RESULT_OK, currentIntent.getIntent());
                    finish();
                } else {
                    // Otherwise clear the selection
                    clearSelection();
                }
                break;
        }
    }

    @Override
    protected Intent getResultIntent() {
        // Starts from the superclass result, which getPickHelper later reads back for the regular
        // picks, then always adds groups and adds invite extras and patient contacts when they
        // exist.
        Intent intent = super.getResultIntent();

        ResultIntentHelper resultHelper = new ResultIntentHelper(intent);
        resultHelper.withSelectedGroupIds(selectedGroupIds);
        if (invitedContactIntent != null) {
            resultHelper.withInviteResult(invitedContactIntent);
        }
        if (selectedPatientContacts != null) {
            resultHelper.withSelectedPatientContacts(selectedPatientContacts);
        }

        return resultHelper.getIntent();
    }

    @Override
    protected void setResultAndFinish(int resultCode) {

        // If this screen had the new message intent in its arguments, we'll handle the send
        // otherwise the standard result behavior applies
        ComposeSingleMessageScreenIntentHelper newMessageFollowUp = getIntentHelper().getNewMessageFollowUp();
        // On the follow-up path this screen does not finish here; it starts the compose screen and
        // waits for RESULT_SEND_MESSAGE in onActivityResult.
        if (newMessageFollowUp != null) {

            // Get the result intent we'd normally return and pull out the data
            ResultIntentHelper resultIntentHelper = new ResultIntentHelper(getResultIntent());

            // Set the groups and profiles list
            newMessageFollowUp.withGroupdIds(resultIntentHelper.getSelectedGroupIds());
            // Profile ids merge the multi-select list with the single selected id, as
            // getSelectedContactIds does.
            newMessageFollowUp.withProfileIds(resultIntentHelper.getSelectedContactIds());

            // Ensure the patient contacts list is correct
            ArrayList<PatientContact> patientIdsFinal = preparePatientContactsList(resultIntentHelper.getSelectedPatientContacts());
            // Each selected patient is reloaded from the database, so name, cell phone and invite
            // status come from the stored record; patients that cannot be found are dropped.
            if (!CollectionUtils.isNullOrEmpty(patientIdsFinal)) {

                // Retrieve the full patient object for each remaining patient
                ArrayList<PatientContact> parcelablePatientContactList = new ArrayList<>();
                for (PatientContact contact : patientIdsFinal) {

                    // If a patient object can be found, add them to the list
                    Patient patient = DatabaseHelper.get().getPatients().getPatient(
                            contact.getPatientId(),
                            getApplicationContext(), false);
                    if (patient != null) {
                        parcelablePatientContactList.add(new PatientContact(
                                        patient.getFirstAndMiddleName(getApplicationContext()),
                                        patient.getLastName(getApplicationContext()),
                                        patient.getCellPhone(),
                                        patient.getId(),
                                        patient.getInviteStatus())
                        );
                    }
                }

                // Set whenever the prepared list was non-empty, even if every lookup failed and
                // the rebuilt list is empty.
                newMessageFollowUp.withPatientContacts(parcelablePatientContactList);
            }

            // If we have a new invitation to process, add it
            InvitedContact rawInvitedContact = resultIntentHelper.getInvitedContact();
            // Wrapped in a one-element list because the compose helper accepts a list of
            // invitations.
            if (rawInvitedContact != null && rawInvitedContact.isValid()) {
                ArrayList<InvitedContact> invitedContactList = new ArrayList<>();
                invitedContactList.add(rawInvitedContact);
                newMessageFollowUp.withInvitedContacts(invitedContactList);
            }

            // Add the selected patient contacts
            ArrayList<PatientContact> patientContactList = resultIntentHelper.getSelectedPatientContacts();
            // Fallback used only when the prepared list came out empty; the raw list from the
            // result is passed if it has entries.
            if (CollectionUtils.isNullOrEmpty(patientIdsFinal) && !CollectionUtils.isNullOrEmpty(patientContactList)) {
                newMessageFollowUp.withPatientContacts(patientContactList);
            }

            // Start the send message screen with the pieces we've assembled
            newMessageFollowUp.forActivityResult().start(this, RESULT_SEND_MESSAGE);

        // Otherwise we'll do the standard result behavior
        } else {
            super.setResultAndFinish(resultCode);
        }
    }

    @Override
    protected MergeAdapter buildContactsAdapter() {
        final Context context = this;
        // The right-hand tap area opens detail screens instead of selecting: practices go to
        // contactPracticeTapped, groups to their participant list, patients to the patient screen
        // with visit actions limited, and others to contact details with messaging disabled.
        final PMDListAdapterForContacts adapter = new PMDListAdapterForContacts(getApplicationContext(), this, new LinkedList<Contact>()) {
            @Override
            protected void rightHandTapAreaForContactTapped(Contact contact) {
                if (contact == null) {
                    return;
                }

                if (contact.getContactType() == ContactType.CONTACT_PRACTICE) {
                    contactPracticeTapped(context, contact);
                } else if (contact.getIsGroup()) {
                    // The group's contact id is passed as the only group id, so the participants
                    // screen lists just that group's members.
                    MessagesParticipantsScreenIntentHelper intentHelper = MessagesParticipantsScreen.newIntent(getScreen())
                            .withIsContactList()
                            .withGroupIds(new long[]{contact.getId()});
                    intentHelper.startActivity(getScreen());
                } else if (contact.getContactType() == ContactType.PATIENT) {
                    Patient patient = DatabaseHelper.get().getPatients()
                            .getPatient(contact.getPatientId(), getApplicationContext(), true);
                    PatientScreen.newIntent(getScreen(), patient)
                        .withAllowCreateVisit(false)
                        .withIsFromVisit(false)
                        .withHideMoreVisitActions()
                        .startActivity(getScreen());
                } else {
                    ContactDetailsScreen.newIntent(context, contact)
                            .withDisableMessaging()
                            .startActivity(getScreen());
                }
            }
        };


        // Query all data updates and re-render adapter with new data as it's loaded
        addCreationSubscription(DatabaseHelper.get().getContacts().observeCache(this)
            .subscribe(new Subscriber<ContactsTableHelper.AsyncContactListResult>() {

                // State kept across updates of this subscription: whether a complete result has
                // arrived and whether the loading footer is attached.
                boolean hasLoadedAllData = false;
                boolean loadingAdded = false;

                @Override
                public void onNext(ContactsTableHelper.AsyncContactListResult result) {

                    // Once all data has been loaded, ignore any partial results
                    if (hasLoadedAllData && !result.hasAllData()) {
                        // After a complete result, later partial results are dropped so the list
                        // never falls back to partial data. Example: partial, partial, full,
                        // partial renders the first three and ignores the last.
                        return;
                    }

                    // Complete results are always processed, so later full refreshes still update
                    // the list.
                    boolean allData = result.hasAllData();

                    // Track that we've loaded all data
                    hasLoadedAllData = hasLoadedAllData || allData;
                    logger.info(String.format("Received update. allData=%s Profiles=%s Practices=%s, Patients=%s", allData, result.hasProfiles(), result.hasPractices(), result.hasPatients()));

                    // Filter out any profiles/groups we don't want to be messaging
                    List<Contact> allContacts = updateContactsList(result.getContacts());

                    // Now update the view with the results and show the "loading" footer until all data is loaded
                    adapter.underlyingDataChanged(allContacts, getTextFilter(), () -> {
                        // Runs as the adapter's completion callback: the footer is added once
                        // while data is partial and removed once full data arrives, with
                        // loadingAdded preventing a double add or remove.
                        if (allData) {
                            if (loadingAdded) {
                                getListView().removeFooterView(loadingView);
                                loadingAdded = false;
                            }
                        } else {
                            if (!loadingAdded) {
                                getListView().addFooterView(loadingView);
                                loadingAdded = true;
                            }
                        }
                    });
                }
            }));

        // Checkboxes appear only in multi-select mode, matching the done button hidden in onCreate
        // for single select.
        adapter.setShowCheckboxes(isMultiSelect());
        return adapter;
    }

    private List<Contact> updateContactsList(List<Contact> input) {
        // The trace spans the whole rebuild and is finished just before the filtered list is
        // returned.
        TimeTrace timeTrace = Singletons.getPerformanceMonitoring().startTrace("SearchableList", "UpdateContactList");

        // Get the existing contacts to filter out (remove)
        Set<Long> currentProfileIds = CollectionUtils.asSetNonNull(getIntentHelper().getCurrentProfileIdsAsList());
        // Missing extras become empty sets, so the contains checks below never see null.
        Set<Long> currentPatientIds = CollectionUtils.asSetNonNull(getIntentHelper().getCurrentPatientIds());
        Set<Long> currentGroupIds = CollectionUtils.asSetNonNull(getIntentHelper().getCurrentGroupIdsAsList());

        // Merge the messaging mode flags from the intent
        ArrayList<Long> careTeam = getIntentHelper().getCareTeam();
        // The flags only widen here: once true from onCreate, an invite or saved state, the intent
        // cannot reset them to false.
        isMWP = isMWP || getIntentHelper().getIsMWP();
        isMAAP = isMAAP || getIntentHelper().getIsMAAP();

        // Whether the message already contains an invite
        boolean containsInvite = getIntentHelper().getContainsInvite();

        // Practice contacts are only offered when starting a fresh message
        boolean filterOutPracticeContacts = !currentProfileIds.isEmpty() || !currentGroupIds.isEmpty() ||
                isMessagingWithOrAboutPatients() || getIntentHelper().getIsForward() || containsInvite;

        // Should we allow the addition of a new patient contact? Not if we're already messaging with/about one
        // and multiple patient selection is disabled
        boolean filterOutPatientContacts = (isMessagingWithOrAboutPatients() && !allowMultiplePatients()) ||
                !PMDUtils.canMessageWithPatients(getApplicationContext());

        // Ensure we don't throw NPEs
        if (careTeam == null) {
            // Practice rows are filtered when the message already has profiles, groups, a patient
            // or an invite, or is a forward; patient rows when a patient is involved and only one
            // is allowed, or when the user may not message patients.
            careTeam = new ArrayList<>();
        }

        // Iterate through the input (all contacts) and only take the ones we want to display
        logger.debug("Rebuilding list...");
        long start = System.currentTimeMillis();
        // Sized to the input because the output holds at most the input contacts plus the appended
        // groups.
        List<Contact> filtered = new ArrayList<>(input.size());
        for (Contact contact : input) {

            // Filter out any contacts we already have in our group
            if (currentProfileIds.contains(contact.getId()) || (contact.getContactType() == ContactType.PATIENT &&
                    currentPatientIds.contains(contact.getPatientId()))) {
                // Rows already in the conversation are dropped: profiles by contact id, patients
                // by patient id.
                continue;
            }

            // Filter out any newly added patients if messaging participants about a patient.
            if (contact.getContactType() == ContactType.PATIENT && filterOutPatientContacts) {
                // Keeps the one-patient rule from being broken through the list itself.
                continue;
            }

            // Filter out practice contacts when not allowed
            if (contact.getContactType() == ContactType.CONTACT_PRACTICE && filterOutPracticeContacts) {
                // Practice contacts are offered only when starting a fresh message.
                continue;
            }

            // Use the presence of a particular profile ID to flag if this is a care team member
            for (Long profileId : contact.getProfileIds()) {
                // A contact with any profile id in the care team is cloned before
                // setCareTeam(true), so the cached instance stays unmarked. Example: care team [7]
                // and profile ids [3, 7] give a clone flagged as care team.
                if (careTeam.contains(profileId)) {
                    Contact tempContact = contact.clone();
                    tempContact.setCareTeam(true);
                    contact = tempContact;
                    break;
                }
            }

            filtered.add(contact);
        }

        // Reports the elapsed filtering time.
        logger.debug("Rebuilt list with 0 care team changes in: " + (System.currentTimeMillis() - start) + " ms");

        // Add the messaging groups that aren't already included
        List<Group>  groups = DatabaseHelper.get().getGroups().getMessagingGroupsList(getApplicationContext());
        // Groups come from the database, not from the cache result; those already in the message
        // or marked deleted are skipped and the rest are converted to contacts.
        for (Group group : groups) {
            if (currentGroupIds.contains(group.getId()) || group.getDeleted()) {
                continue;
            }

            filtered.add(group.toContact());
        }

        // Sort the list when there is a care team or groups were added
        if (!careTeam.isEmpty() || !groups.isEmpty()) {
            // Sorting by Contact's natural order runs only when there is a care team or there are
            // messaging groups; otherwise the input order is kept.
            long insertionSortStart = System.currentTimeMillis();

            // Contact.compareTo() will handle the sorting for us
            Collections.sort(filtered);

            logger.debug("Sorted " + filtered.size() + " in " + (System.currentTimeMillis() - insertionSortStart) + " ms");
        }
        // Input and output sizes show how many rows the filters removed.
        logger.info("Updated list. Input: " + input.size() + " Output: " + filtered.size());


        // Ends the trace started at the top of this method.
        timeTrace.finish();
        return filtered;
    }

    /**
     * Checks if the user has previously been prompted to scan contacts. If not, opens the scan
     * contacts screen to prompt the user to scan.
     */
    private void openScanContactsScreenIfNotScanned() {
        // If we are told to skip prompting the user to scan, get out of here
        if (getIntentHelper().hasSkipFindContacts()) {
            // Launchers suppress the prompt with withSkipFindContacts(true).
            return;
        }

        // Preference reads and writes run off the main thread. The flag is set to true before its
        // old value is acted on, so later visits skip the prompt whether or not the user scans.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected final Boolean doInBackground(Void... unused) {
                // Retrieve the accessor preferences and check to see if we have scanned contacts or not
                UserPreferencesAccessor accessor = UserPreferencesManager.getAccessor(getApplicationContext());
                boolean haveScannedContacts = accessor.getHaveScannedContacts();

                // Mark as scanned in any case
                accessor.setHaveScannedContacts(true);
                return haveScannedContacts;
            }

            @Override
            protected final void onPostExecute(Boolean haveScannedContacts) {
                // If the user has not scanned their contacts, we'll prompt them to do so.
                if (!haveScannedContacts) {
                    // A second task reads and clears the just-finished-initial-sync flag, so that
                    // flag is consumed by this one prompt and passed to the scan screen.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected final Boolean doInBackground(Void... unused) {
                            // Check whether an initial sync just finished
                            boolean fromInitialSync = UserPreferencesManager.didJustFinishInitialSyncForScanContacts(getApplicationContext());

                            // Clear the flag for it so we don't erroneously use it later
                            UserPreferencesManager.clearJustFinishedInitSyncForScanContacts(getApplicationContext());

                            // Return true if this was due to an initial sync
                            return fromInitialSync;
                        }

                        @Override
                        protected final void onPostExecute(Boolean fromInitialSync) {
                            // Start the scan screen, passing whether an initial sync just finished
                            ScanContactsScreen.IntentHelper startScanScreen = ScanContactsScreen.newIntent(
                                    MessagingParticipantSearchableListScreen.this, fromInitialSync);
                            // The scan screen is started without a request code, so its outcome
                            // does not return to onActivityResult.
                            startScanScreen.startActivity(MessagingParticipantSearchableListScreen.this);
                        }
                    }.execute();
                }
            }
        }.execute();
    }

    /**
     * Wraps this screen's result intent; its keys are extras of that intent, and regular contact
     * picks are read back through the superclass parser in getPickHelper.
     */
    public static class ResultIntentHelper extends com.fenrolio.android.common.intenthelpers.IntentHelper<ResultIntentHelper> {

        static class Extras {
            static final String SEND_MESSAGE_RESULT = "sendMessageResult";
            static final String INVITE_RESULT = "inviteResult";
            static final String GROUP_IDS = "groupContactIds";
            static final String SELECTED_PATIENT_CONTACTS = "selectedPatientContacts";
        }

        private ResultIntentHelper(Intent intent) {
            super(intent);
        }

        public ResultIntentHelper withSelectedGroupIds(Collection<Long> groupIds) {
            // Copied into an ArrayList so it can be stored as a Serializable extra;
            // getSelectedGroupIds casts it back and yields null when the extra is absent.
            ArrayList<Long> longList = new ArrayList<>(groupIds);
            getIntent().putExtra(Extras.GROUP_IDS, longList);
            return this;
        }

        public List<Long> getSelectedGroupIds() {
            return (ArrayList<Long>)getIntent().getSerializableExtra(Extras.GROUP_IDS);
        }

        /**
         * Merges the multi-select list with the single pick, where a single id of 0 means none.
         * Example: list [4, 5] and single id 9 gives [4, 5, 9]; no list and id 0 gives null.
         */
        public ArrayList<Long> getSelectedContactIds() {
            ArrayList<Long> selectedIds = getPickHelper().getSelectedIds();
            if (getPickHelper().getSelectedId() != 0) {
                if (selectedIds == null) {
                    selectedIds = new ArrayList<>();
                }
                selectedIds.add(getPickHelper().getSelectedId());
            }
            return selectedIds;
        }

        protected ResultIntentHelper withSelectedPatientContacts(ArrayList<PatientContact> patientIds) {
            getIntent().putParcelableArrayListExtra(Extras.SELECTED_PATIENT_CONTACTS, patientIds);
            return this;
        }

        public ArrayList<PatientContact> getSelectedPatientContacts() {
            return getIntent().getParcelableArrayListExtra(Extras.SELECTED_PATIENT_CONTACTS);
        }

        /**
         * Returns the first stored patient contact, or null when the extra is missing or empty.
         */
        public PatientContact getOneSelectedPatientContact() {
            Collection patientContactList = getIntent().getParcelableArrayListExtra(Extras.SELECTED_PATIENT_CONTACTS);
            if (CollectionUtils.isNullOrEmpty(patientContactList)) {
                return null;
            }
            return (PatientContact)patientContactList.iterator().next();
        }

        /**
         * Stores only the extras bundle of the add-contact result; getInviteResult rebuilds an
         * intent from it so MessagesAddContactScreen.parseResult can read it.
         */
        private ResultIntentHelper withInviteResult(Intent inviteResultIntent){
            getIntent().putExtra(Extras.INVITE_RESULT, inviteResultIntent.getExtras());
            return this;
        }

        public MessagesAddContactScreenResultIntentHelper getInviteResult(){
            Bundle inviteResultExtras = getIntent().getBundleExtra(Extras.INVITE_RESULT);
            if (inviteResultExtras != null) {
                Intent inviteResultIntent = new Intent();
                inviteResultIntent.putExtras(inviteResultExtras);
                return MessagesAddContactScreen.parseResult(inviteResultIntent);
            }
            return null;
        }

        /**
         * The compose screen's entire result intent is nested as a Parcelable extra.
         */
        private ResultIntentHelper withSendMessageResult(Intent result) {
            getIntent().putExtra(Extras.SEND_MESSAGE_RESULT, result);
            return this;
        }

        public ComposeSingleMessageScreen.ResultIntentHelper getSendMessageResult() {
            Intent sendMessageIntent = getIntent().getParcelableExtra(Extras.SEND_MESSAGE_RESULT);
            if (sendMessageIntent != null) {
                return ComposeSingleMessageScreen.parseResult(sendMessageIntent);
            }
            return null;
        }

        /**
         * Null when no invite result was stored or it held no invited contact.
         */
        public InvitedContact getInvitedContact(){
            InvitedContact invitedContact = null;
            MessagesAddContactScreenResultIntentHelper inviteResult = getInviteResult();
            if (inviteResult != null) {
                invitedContact = inviteResult.getInvitedContact();
            }

            return invitedContact;
        }

        public SearchableListScreenResultIntentHelper getPickHelper() {
            SearchableListScreenResultIntentHelper result =
                    SearchableListScreen.parseResult(getIntent());
            return result;
        }

        /**
         * Retrieves the intent to pass to the screen after the send message screen is completed
         * @return The follow up intent associated with the send message, if applicable
         */
        public ActivityIntentHelper<?> getFollowUpIntent(){
            ActivityIntentHelper<?> followUpIntent = null;

            // Null when no send result was stored, as on the plain result path without a
            // follow-up.
            ComposeSingleMessageScreen.ResultIntentHelper sendMessageResult = getSendMessageResult();
            if (sendMessageResult != null) {
                followUpIntent = sendMessageResult.getFollowUpIntent();
            }

            return followUpIntent;
        }

        /**
         * Starts the follow-up from a Context; does nothing when there was no send result or no
         * follow-up.
         */
        public void handleFollowUpIntent(Context context) {
            ActivityIntentHelper<?> followUpIntent = getFollowUpIntent();
            if (followUpIntent != null) {
                followUpIntent.startActivity(context);
            }
        }

        /**
         * Same as the Context overload, but starts the follow-up from a fragment.
         */
        public void handleFollowUpIntent(PMDFragment fragment) {
          ActivityIntentHelper<?> followUpIntent = getFollowUpIntent();
          if (followUpIntent != null) {
              followUpIntent.startActivity(fragment);
          }
        }
    }

    /**
     * Launch-side extras for this screen, read back in onCreate, updateContactsList,
     * openScanContactsScreenIfNotScanned and setResultAndFinish; each boolean getter defaults to
     * false when its extra is missing.
     */
    public static class IntentHelper extends SearchableListScreen.IntentHelper<IntentHelper> {

        private static class Extras {

            private static final String NEW_MESSAGE_INTENT = "NewMessageIntent";
            private static final String SKIP_FIND_CONTACTS = "SkipFindContacts";
            private static final String PATIENT_CONTACTS = "PatientContacts";
            private static final String MWP = "isMWP";
            private static final String MAAP = "isMAAP";
            private static final String CURRENT_PATIENTS = "currentPatientIds";
            private static final String CARE_TEAM = "careTeam";
            private static final String ALLOW_MULTIPLE_PATIENTS = "allowMultiplePatients";
        }

        protected IntentHelper(Context context) {
            super(context, MessagingParticipantSearchableListScreen.class);
            withDataType(3);
        }

        protected IntentHelper(Intent intent) {
            super(intent);
        }

        /**
         * Stores the compose screen's intent; when present, setResultAndFinish fills it with the
         * selection and starts it instead of returning a result.
         */
        public IntentHelper withNewMessageFollowUp(ComposeSingleMessageScreenIntentHelper request) {
            getIntent().putExtra(Extras.NEW_MESSAGE_INTENT, request.getIntent());
            return this;
        }

        protected ComposeSingleMessageScreenIntentHelper getNewMessageFollowUp() {
            Intent intent = getIntent().getParcelableExtra(Extras.NEW_MESSAGE_INTENT);
            if (intent != null) {
                return new ComposeSingleMessageScreenIntentHelper(intent);
            }

            return null;
        }

        public IntentHelper withSkipFindContacts(boolean skip) {
            getIntent().putExtra(Extras.SKIP_FIND_CONTACTS, skip);
            return this;
        }

        protected boolean hasSkipFindContacts() {
            return getIntent().getBooleanExtra(Extras.SKIP_FIND_CONTACTS, false);
        }

        /**
         * Preselected patients, loaded into selectedPatientContacts in onCreate.
         */
        public IntentHelper withSelectedPatientContacts(ArrayList<PatientContact> selectedPatients){
            getIntent().putParcelableArrayListExtra(Extras.PATIENT_CONTACTS, selectedPatients);
            return this;
        }

        protected ArrayList<PatientContact> getSelectedPatientContacts(){
            return getIntent().getParcelableArrayListExtra(Extras.PATIENT_CONTACTS);
        }

        /**
         * Ids of patients already in the message; a non-empty list sets isMWP and hides those
         * patients from the list.
         */
        public ArrayList<Long> getCurrentPatientIds (){
            return (ArrayList<Long>) getIntent().getSerializableExtra(Extras.CURRENT_PATIENTS);
        }

        public IntentHelper withCurrentPatientIds(ArrayList<Long> currentPatientIds){
            getIntent().putExtra(Extras.CURRENT_PATIENTS, currentPatientIds);
            return this;
        }

        public boolean getIsMAAP(){
            return getIntent().getBooleanExtra(Extras.MAAP, false);
        }

        public IntentHelper withIsMAAP(boolean isMAAP){
            getIntent().putExtra(Extras.MAAP, isMAAP);
            return this;
        }

        public IntentHelper withIsMAAP(){
            return withIsMAAP(true);
        }

        public boolean getIsMWP(){
            return getIntent().getBooleanExtra(Extras.MWP, false);
        }

        public IntentHelper withIsMWP(boolean isMWP){
            getIntent().putExtra(Extras.MWP, isMWP);
            return this;
        }

        public IntentHelper withIsMWP(){
            return withIsMWP(true);
        }

        /**
         * Profile ids of the care team; a non-empty list sets isMAAP and flags matching contacts
         * as care team in updateContactsList.
         */
        public ArrayList<Long> getCareTeam(){
            return (ArrayList<Long>) getIntent().getSerializableExtra(Extras.CARE_TEAM);
        }

        public IntentHelper withCareTeam(ArrayList<Long> careTeam){
            getIntent().putExtra(Extras.CARE_TEAM, careTeam);
            return this;
        }

        public IntentHelper withAllowMultiplePatients() {
            getIntent().putExtra(Extras.ALLOW_MULTIPLE_PATIENTS, true);
            return this;
        }

        /**
         * Read through allowMultiplePatients, which lets more patients be selected even while a
         * patient is already involved.
         */
        public boolean getAllowMultiplePatients() {
            return getIntent().getBooleanExtra(Extras.ALLOW_MULTIPLE_PATIENTS, false);
        }
    }
}
