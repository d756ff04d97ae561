/*
 * Runs the screen where the user writes a new message to chosen participants: contact profiles,
 * groups, invited contacts, or a single patient contact, optionally about a patient. onCreate
 * fills the participant lists, compose text and attachments from the saved bundle or, failing
 * that, from the intent extras. Those lists are shared state: the action bar title, the away
 * message, the participants JSON and each saved draft are rebuilt from them. Text edits,
 * attachment changes, participant results and back presses all save a draft under one conversation
 * id, which is made negative and local when none was given. Sends come back through the
 * ComposeStateController delegate into tryToSaveAndClose, and the save hooks then set a result
 * carrying a follow-up MessageScreen intent and finish the activity.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenrolio.android.common.ContentUriImportHandle;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.common.intenthelpers.IntentHelper;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.PMDMessageUpdatedChange;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.database.ConversationParticipantJson;
import com.fenrolio.android.database.ConversationParticipantsJsonV2;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.messaging.ComposeStateController;
import com.fenrolio.android.messaging.MessagesComposeViewHolder;
import com.fenrolio.android.messaging.ShareInviteMessageActivity;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Acts as the view delegate for its own ComposeStateController, which reports text changes and
 * send actions back through the overrides near the end of the class.
 */
public final class ComposeSingleMessageScreen
    extends PMDMessagingRelatedActivity
    implements ComposeStateController.ViewDelegate {

    /**
     * Zero means no conversation yet. setConversationIdIfNotSet replaces zero with a negative
     * local id the first time a draft is saved or a message is sent, and all later drafts and the
     * final send reuse it.
     */
    private long conversationId;
    /**
     * Intent extra key for shared content URIs. onCreate removes it after importing them, so a
     * later onCreate that reads the same intent does not import the files again.
     */
    private static final String EXTRA_ATTACHMENT_URIS = "attachmentUris";

    private static final int DIALOG_DISCARD_MESSAGE = 1;
    private static final int DIALOG_ABOUT_PATIENT = 4;
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(),
                                                                "ComposeSingleMessageScreen");
    /**
     * Request code for permission prompts raised by the compose controller;
     * onRequestPermissionsResult only checks the grant results, not this code.
     */
    private static final int REQUEST_CODE_VIEW_DELEGATE = 112;

    private ComposeStateController composeStateController;
    private MessagesComposeViewHolder composeViewHolder;
    private List<Long> profileIds;
    private List<Long> groupIds;
    private ArrayList<InvitedContact> invitedContacts;
    private String aboutPatientName;
    private String aboutPatientDOB;
    private String aboutPatientSex;
    private ArrayList<Long> forwardAttachmentLocalIds;
    private ArrayList<Long> careTeam;
    private String displayName;
    private String forwardText;
    /**
     * Boxed so that "no patient" can be null. onSaveInstanceState writes it only when it is
     * non-null, and onCreate reads it back only when the key exists, so a missing id does not come
     * back as 0.
     */
    private Long patientId;
    /**
     * Set from the intent flag or from a positive patient id, and forwarded to the participants
     * and search screens.
     */
    private boolean isMAAP;
    /**
     * True while a draft save is in progress, so onMessageWasSaved ignores that save. The send
     * paths clear it before saving so a real send finishes the screen.
     */
    private boolean isDraft = false;

    /**
     * At most one patient contact is kept; only the first of any list handed over is used. When it
     * is set, newParticipantsJson lists only this contact and ignores the profile, invitee and
     * group lists.
     */
    private PatientContact patientContact;

    /**
     * Returns an empty builder; callers chain the with... setters to fill in participants and
     * content.
     */
    public static ComposeSingleMessageScreenIntentHelper newIntent(Context context) {
        return new ComposeSingleMessageScreenIntentHelper(context);
    }

    /**
     * Reopens a saved message as a draft. It copies the conversation id, participants, attachment
     * local ids, patient data and body text, so onCreate rebuilds the same compose state.
     */
    public static ComposeSingleMessageScreenIntentHelper newIntent(Context context,
                                                                   PMDMessage message) {
        return newIntent(context)
            .withIsDraft(true)
            .withConversationId(message.getConversationId())
            .withProfileIds(message.getProfileIds())
            .withInvitedContacts((ArrayList<InvitedContact>) message.getInvitedContacts())
            .withForwardAttachmentLocalIds(message.getAttachmentLocalIds())
            .withAboutPatientId(message.getAboutPatient())
            .withPatientContacts(new ArrayList<>(message.getPatientContacts()))
            .withMessage(message.getBody(context, false).text)
            .withGroupdIds(message.getGroupIds());
    }

    /**
     * Wraps the result intent this screen returns, so callers can read the MWP flag and the
     * follow-up intent.
     */
    public static ResultIntentHelper parseResult(Intent intent) {
        return new ResultIntentHelper(intent);
    }

    /**
     * These arguments can come from either the putLongArray and putSerializableList from
     * the invocations in the primary activities of the app, or from the saved instance
     * bundle. Like other activities, we avoid presuming the existence of state data to
     * allow for the app to have been killed and restarted in the background.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_single_compose);
        composeViewHolder = new MessagesComposeViewHolder(this);

        // A new helper over getIntent(); it is read again below for the conversation id and the
        // share or message text, whichever path restored the state.
        ComposeSingleMessageScreenIntentHelper helper = getIntentHelper();

        // All lists start empty so the bundle path and the intent path can append to them, and
        // later loops never see null.
        profileIds = new ArrayList<>();
        groupIds = new ArrayList<>();
        invitedContacts = new ArrayList<>();
        forwardAttachmentLocalIds = new ArrayList<>();
        careTeam = new ArrayList<>();

        // Set only when the bundle holds non-empty profile ids, invited contacts, forward
        // attachment ids, a patient contact or a care team; group ids alone do not set it.
        // onSaveInstanceState always stores the invitedContacts list, even when empty, so any
        // bundle it wrote sets this flag and skips the intent extras.
        boolean incomingStateInitialized = false;
        // Initialize this screen either through the intent or through our
        // savedInstanceState, depending on whether there's saved state.
        if (savedInstanceState != null) {
            // Bundles hold primitive long arrays, so each id is boxed back into the list one at a
            // time.
            long[] profileIdsForUnmarshalling = savedInstanceState.getLongArray("profileIds");
            if ((profileIdsForUnmarshalling != null) && (profileIdsForUnmarshalling.length > 0)) {
                incomingStateInitialized = true;

                for (int i = 0; i < profileIdsForUnmarshalling.length; i++) {
                    profileIds.add(profileIdsForUnmarshalling[i]);
                }
            }

            long[] groupIdsForUnmarshalling = savedInstanceState.getLongArray("groupIds");
            if ((groupIdsForUnmarshalling != null) && (groupIdsForUnmarshalling.length > 0)) {
                for (int i = 0; i < groupIdsForUnmarshalling.length; i++) {
                    groupIds.add(groupIdsForUnmarshalling[i]);
                }
            }

            invitedContacts = (ArrayList<InvitedContact>) savedInstanceState.getSerializable(
                "invitedContacts");
            if (null == invitedContacts) {
                invitedContacts = new ArrayList<>();
            } else {
                incomingStateInitialized = true;
            }

            forwardAttachmentLocalIds = (ArrayList<Long>) savedInstanceState.getSerializable(
                "forwardAttachmentLocalIds");
            if (null == forwardAttachmentLocalIds) {
                forwardAttachmentLocalIds = new ArrayList<>();
            } else {
                incomingStateInitialized = true;
            }

            // Under this key onSaveInstanceState stores the current compose text, not the original
            // forward text, so typed text is put back into the box further down.
            forwardText = PMDUtils.notNull(savedInstanceState.getString("forwardMessage"));

            patientContact = (PatientContact) savedInstanceState
                .getSerializable("patientContact");
            if (null != patientContact) {
                incomingStateInitialized = true;
            }

            careTeam = (ArrayList<Long>) savedInstanceState.getSerializable("careTeam");
            if (null == careTeam) {
                careTeam = new ArrayList<>();
            } else {
                incomingStateInitialized = true;
            }

            isMAAP = savedInstanceState.getBoolean("isMAAP");

            // getLong returns 0 when the key is absent, and the check after the about-patient
            // block then falls back to the intent's conversation id.
            conversationId = savedInstanceState.getLong("conversationId");

            if (savedInstanceState.containsKey("patientId")) {
                patientId = savedInstanceState.getLong("patientId");
            }

            // Saved attachment data is re-added through addAttachmentSilent instead of being
            // imported again from content URIs.
            List<PMDAttachmentUtils.AttachmentData> attachments = savedInstanceState.getParcelableArrayList("attachments");

            for (PMDAttachmentUtils.AttachmentData att : attachments) {
                attachmentHandler.addAttachmentSilent(att);
            }
        }

        // savedInstance did not have all of the information stored in the app. Let's
        // pull our values from the incoming intent
        if (!incomingStateInitialized && (getIntent().getExtras() != null)) {
            List<Long> participantIds = helper.getProfileIdsAsList();
            if (participantIds != null) {
                profileIds.addAll(participantIds);
            }

            List<Long> groupdIds = helper.getGroupdIdsAsList();
            if (null != groupdIds) {
                groupIds.addAll(groupdIds);
            }

            ArrayList<InvitedContact> invitees = helper.getInvitedContacts();
            if (null != invitees) {
                invitedContacts.addAll(invitees);
            }
            // Replaces the list rather than appending, with an empty list when the extra is
            // absent.
            forwardAttachmentLocalIds = helper.getForwardAttachmentLocalIds();
            if (null == forwardAttachmentLocalIds) {
                forwardAttachmentLocalIds = new ArrayList<>();
            }

            forwardText = PMDUtils.notNull(helper.getForwardMessage());

            patientId = helper.getAboutPatientId();
            aboutPatientName = helper.getAboutPatientName();
            aboutPatientDOB = helper.getAboutPatientDOB();
            aboutPatientSex = helper.getAboutPatientSex();

            // Only the first patient contact is used; an empty or missing list leaves the field
            // null.
            ArrayList<PatientContact> patientContacts = helper.getPatientContacts();
            if (CollectionUtils.isNotEmpty(patientContacts)) {
                patientContact = patientContacts.get(0);
            }

            careTeam = helper.getCareTeam();
            if (null == careTeam) {
                careTeam = new ArrayList<>();
            }

            // The intent flag and a positive patient id each turn this on: with patient id 42 and
            // the flag false, isMAAP is still true.
            isMAAP = helper.getIsMAAP() || (patientId > 0);

            // Each shared URI is imported as an attachment. The extra is then removed so the same
            // files are not imported twice.
            ArrayList<Uri> attachmentUris = helper.getAttachmentUris();
            if (!ListUtils.isEmpty(attachmentUris)) {
                for (Uri uri : attachmentUris) {
                    importAttachment(new ContentUriImportHandle(uri));
                }
                getIntent().removeExtra(EXTRA_ATTACHMENT_URIS);
            }
        }

        final TextView aboutPatient = (TextView) findViewById(
                        R.id.message_about_patient_name);
        LinearLayout aboutPatientHolder = ((LinearLayout) findViewById(
                        R.id.messages_about_patient_holder));

        // the only time a patient is specified is for an about patient compose
        if (Patient.patientHasServerID(patientId)) {
            aboutPatient.setVisibility(View.VISIBLE);
            aboutPatientHolder.setVisibility(View.VISIBLE);
            // Loads the patient from the database off the main thread and updates the label in
            // onPostExecute on the UI thread. An unknown patient falls back to the name passed in
            // the intent, and an empty stored name leaves the label unchanged.
            new AsyncTask<Void, Void, Patient>() {
                @Override
                protected final Patient doInBackground(final Void... params) {
                    return DatabaseHelper.get().getPatients().getPatient(patientId,
                            getApplicationContext(),
                            false);
                }
                @Override
                protected final void onPostExecute(final Patient result) {
                    if (result != null) {
                        String pName = result.getName(getApplicationContext());
                        if (!pName.equals("")) {
                            aboutPatient.setText(PMDUtils.getRegardingPatientText(pName));
                        }
                    } else {
                        aboutPatient.setText(
                                PMDUtils.getRegardingPatientText(aboutPatientName));
                    }
                }
            }.execute();
        } else {
            aboutPatient.setVisibility(View.GONE);
            aboutPatientHolder.setVisibility(View.GONE);
        }

        setActionBarTitle();

        // A conversation id restored from the bundle wins; the intent's id is used only when the
        // bundle gave none.
        if (conversationId == 0) {
            conversationId = helper.getConversationId();
        }

        // Text priority: restored or forwarded text first, then the share text, then the plain
        // message text. Only the first non-empty one is placed in the box.
        if (!TextUtils.isEmpty(forwardText)) {
            composeViewHolder.composeBox.setText(forwardText);
        } else if (!TextUtils.isEmpty(helper.getShareMessage())) {
            composeViewHolder.composeBox.setText(helper.getShareMessage());
        } else if (!TextUtils.isEmpty(helper.getMessage())) {
            composeViewHolder.composeBox.setText(helper.getMessage());
        }

        // Each forwarded attachment is looked up by its local id and added with a file Uri built
        // from its stored path. The intent's draft flag is passed along with it.
        for (Long localId : forwardAttachmentLocalIds) {
            Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(
                        getApplicationContext(),
                        localId);

            addForwardedAttachment(attachment.getFilepath(),
                                   attachment.getFilesize(),
                                   Uri.fromFile(new File(attachment.getFilepath())),
                                   localId,
                                   helper.getIsDraft());
        }
        // Runs before composeStateController exists, which is why refreshAttachmentsDisplay checks
        // the controller for null.
        refreshAttachmentsDisplay();
        // Saves a draft right away, so a screen opened with prefilled text, participants or
        // attachments is recorded at once.
        saveOrDeleteDraft("onCreate()");

        // Posted to the UI handler so focus and the caret move to the end of the text after the
        // current layout pass, not while the view is still being set up.
        Threading.getUiHandler().post(() -> {
            composeViewHolder.composeBox.requestFocus();
            composeViewHolder.composeBox
                .setSelection(composeViewHolder.composeBox.getText().length());
        });
        // Created only after the text and attachments are in place, then told the view exists.
        composeStateController = new ComposeStateController(composeViewHolder, this);
        composeStateController.onViewCreated();

        // After the user picks or takes photos, the soft keyboard is hidden and the chosen files
        // are imported as attachments.
        composeViewHolder.photoButton.setOnClickListener(
            v -> takePictureOrChooseFromCameraRoll(
                files -> {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams
                                                     .SOFT_INPUT_STATE_HIDDEN);
                    importAttachments(getContentImportHandles(files));
                }));

        buildAndSetAwayMessage();
    }

    /**
     * Builds the participants JSON, converts it to the display form through the messages table,
     * and hands it to MessageScreen's shared helper. That helper fills the away text and clock
     * icon; tapping them opens the participants screen.
     */
    private void buildAndSetAwayMessage() {
        TextView awayTextView = (TextView) findViewById(R.id.messages_away_message);
        ImageView awayImageView = (ImageView) findViewById(R.id.messages_away_clock);

        final ConversationParticipantsJsonV2 newDto = newParticipantsJson();

        MessageScreen.buildAndSetAwayMessageHelper(DatabaseHelper.get()
                                                       .getMessages()
                                                       .parseConversationParticipantsDisplayJSON(newDto),
                                                   false,
                                                   true,
                                                   awayTextView,
                                                   awayImageView,
                                                   v -> displayParticipants(),
                                                   this);
    }

    /**
     * Any attachment added or removed updates the draft so it matches the attachment list.
     */
    @Override
    protected void attachmentAdded() {
        saveOrDeleteDraft("attachmentAdded");
    }

    @Override
    protected void attachmentRemoved() {
        saveOrDeleteDraft("attachmentRemoved");
    }

    /**
     * Takes the current compose text, makes sure a conversation id exists and marks the save as a
     * draft. The inherited overload receives a callback that saves the text, with a freshly built
     * participants JSON and the current lists, as a draft under that id. The reason string is
     * passed on with it.
     */
    private void saveOrDeleteDraft(String reason) {
        String message = composeViewHolder.composeBox.getText().toString();
        setConversationIdIfNotSet();
        isDraft = true;
        saveOrDeleteDraft(message,
                          conversationId,
                          null,
                          () -> {
                              final ConversationParticipantsJsonV2 newDto = newParticipantsJson();
                              saveMessage(message,
                                          conversationId,
                                          0,
                                          PMDUtils.getJSONParser().toJson(newDto),
                                          profileIds,
                                          invitedContacts,
                                          groupIds,
                                          patientId,
                                          patientContact,
                                          true);
                          },
                          reason);
    }

    /**
     * Removes the draft stored under the current conversation id, passing the reason along.
     */
    private void deleteDraft(String reason) {
        deleteDraft(conversationId,
                    null,
                    reason);
    }

    /**
     * Lets the compose controller react to the screen stopping.
     */
    @Override
    protected void onStop() {
        super.onStop();
        composeStateController.onViewStopped();
    }

    /**
     * See if we can save a message
     *
     * @return true if a message was saved, false otherwise
     */
    private boolean tryToSaveAndClose() {
        isDraft = false;
        if (composeViewHolder == null) {
            PMDUtils.logComment("No View Holder in Compose Single Message screen.");
        }
        String messageText = PMDUtils.notNull(composeViewHolder.composeBox.getText()).trim();

        return tryToSaveAndClose(messageText);
    }

    /**
     * With a patient contact set, the JSON lists only that contact. Otherwise it lists each
     * profile, read from the contacts table, then each invitee marked pending, then each group,
     * whose id also goes into the group id list. Example: profiles [3], one invitee and group [7]
     * give three participants and groupIds [7]. Every profile and group id is looked up in the
     * database on the calling thread.
     */
    private ConversationParticipantsJsonV2 newParticipantsJson() {
        final ConversationParticipantsJsonV2 newDto = new ConversationParticipantsJsonV2();
        if (patientContact != null) {
            newDto.getParticipants().add(new ConversationParticipantJson(
                    patientContact.getFullName(),
                    patientContact.isPending(),
                    false, false, "", 0L));
        } else {
            for (long profileId : profileIds) {
                Contact contact = DatabaseHelper.get().getContacts().getContact(
                    profileId,
                    getApplicationContext());
                newDto.getParticipants().add(
                        new ConversationParticipantJson(contact.getName(),
                                                        contact.isPendingInvite(),
                                                        contact.isProvider(), false,
                                                        contact.getMessagingId(),
                                                        0L));
            }

            for (InvitedContact contact : invitedContacts) {
                newDto.getParticipants().add(
                        new ConversationParticipantJson(contact.getFullName(),
                                                        true, false, false, "", 0L));
            }

            for (long groupId : groupIds) {
                Group group = DatabaseHelper.get().getGroups().getGroup(
                    groupId,
                    getApplicationContext());
                newDto.getParticipants().add(new ConversationParticipantJson(
                        group.getName(), false, false, false, "", groupId));
                newDto.getGroupIds().add(groupId);
            }
        }
        return newDto;
    }

    /**
     * See if we can save a message
     *
     * @return true if a message was saved, false otherwise
     */
    private boolean tryToSaveAndClose(String messageText) {
        // need to turn this off here or else onTextChanged will save a draft
        // after it is sent
        composeStateController.turnOffTextWatcher();

        if (messageText.isEmpty() && getAttachmentCount() == 0) {
            return false;
        }

        // disable send button to make sure people don't double send
        if (composeViewHolder != null) {
            composeViewHolder.sendButton.setEnabled(false);
        }

        final ConversationParticipantsJsonV2 newDto = newParticipantsJson();
        // Ensures the sent message uses the same conversation id as the drafts saved before it.
        setConversationIdIfNotSet();

        // The final argument false marks this as a real message, unlike the draft callback in
        // saveOrDeleteDraft.
        boolean isValid = saveMessage(messageText,
                                  conversationId,
                                  0,
                                  PMDUtils.getJSONParser().toJson(newDto),
                                  profileIds,
                                  invitedContacts,
                                  groupIds,
                                  patientId,
                                  patientContact,
                                  false);
        if (!isValid && composeViewHolder != null) {
            // if we failed to send, re-enable the button
            composeViewHolder.sendButton.setEnabled(true);
        }
        return isValid;
    }

    /**
     * Draft saves also arrive here. Only a real send, with isDraft false, sets the result and
     * closes the screen.
     */
    @Override
    protected void onMessageWasSaved(PMDMessage newMessage) {
        if (!isDraft) {
            ResultIntentHelper resultIntentHelper = makeIntentHelperToNavigateToMessageScreen(newMessage);
            setResult(RESULT_OK, resultIntentHelper.getIntent());
            closeDialog();
        }
    }

    @Override
    protected void refreshAttachmentsDisplay() {
        super.refreshAttachmentsDisplay();
        if (null != composeStateController) {
            composeStateController.onAttachmentsChanged();
        }
    }

    /**
     * While the controller holds an audio recording, the inherited attachment handling is told to
     * ignore attachments.
     */
    @Override
    protected boolean shouldIgnoreAttachments() {
        return null != composeStateController
                && composeStateController.hasAudioRecording();
    }

    /**
     * Once the message is queued for upload the draft is no longer needed. The text watcher is
     * turned off first so removing the draft does not trigger a new draft save.
     */
    @Override
    protected void messageAddedToUploadQueue(PMDMessage newMessage) {
        composeStateController.turnOffTextWatcher();
        deleteDraft("messageAddedToUploadQueue");
    }

    /**
     * Opens the share-invite screen for the current invitees, using the same SMS content and
     * prompt strings that the follow-up intent carries.
     */
    private void shareInviteForInvitedContacts() {
        startActivity(ShareInviteMessageActivity.newIntent(
            this,
            this.invitedContacts,
            R.string.messages_add_contact_sms_content,
            R.string.Invites_InvitePrompt_AddContact).getIntent());
    }

    /**
     * The result is flagged MWP when the saved message has patient contacts or any invited contact
     * of the patient invite type. The follow-up MessageScreen intent targets the message's
     * conversation and local id; its last argument is true when forward text exists. When the
     * screen's invitee list is non-empty, the follow-up also asks MessageScreen to send a share
     * invite with those invitees as maps.
     */
    private ResultIntentHelper makeIntentHelperToNavigateToMessageScreen(PMDMessage newMessage) {
        boolean isMWP = !PMDUtils.isEmptyList(newMessage.getPatientContacts());

        if (newMessage.getInvitedContacts() != null) {
            for (InvitedContact contact : newMessage.getInvitedContacts()) {
                if (contact.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT) {
                    isMWP = true;
                    break;
                }
            }
        }
        ResultIntentHelper resultIntentHelper = new ResultIntentHelper();
        resultIntentHelper.withIsMWP(isMWP);

        MessageScreenIntentHelper followUpIntent =
            MessageScreen.newIntent(this,
                                    newMessage.getGroupConvoOrRegularConvoIdString(),
                                    newMessage.getLocalMessageID(),
                                    StringUtils.isNotBlank(forwardText));
        if (!ListUtils.isEmpty(invitedContacts)) {
            followUpIntent.withSendFollowUpShareInviteMessage(true);
            followUpIntent.withInvitedContacts(PMDUtils.toListOfMaps(invitedContacts));
            followUpIntent.withShareMessageSmsContent(R.string.messages_add_contact_sms_content);
            followUpIntent.withShareMessageAddContactText(R.string.Invites_InvitePrompt_AddContact);
        }
        resultIntentHelper.withFollowUpIntent(followUpIntent);
        return resultIntentHelper;
    }

    /**
     * Order matters: the text watcher goes off first so deleting the draft does not create a new
     * one. Then the message is stored, a local update change is queued, a sync starts, and the
     * conversation cache is refreshed before the result is set and the screen finishes. A database
     * or serialization error is only logged, and the screen stays open.
     */
    @Override
    protected void saveInDatabaseAndSync(PMDMessage newMessage,
                                         int action,
                                         Context ctx) {
        try {
            composeStateController.turnOffTextWatcher();

            deleteDraft("saveInDatabaseAndSync(newMessage: " + newMessage.getId() + ", action: " + action + ")");
            saveInDatabase(newMessage, ctx);
            PMDMessageUpdatedChange updateChange = new PMDMessageUpdatedChange(newMessage,
                                                                    getApplicationContext(),
                                                                    1024);
            DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext())
                .insertSingleRecord(updateChange);

            syncNow();

            DatabaseHelper.get().getMessages().refreshCache(getApplicationContext(),
                                                             newMessage.getGroupConvoOrRegularConvoIdString());

            final ResultIntentHelper resultIntentHelper =
                makeIntentHelperToNavigateToMessageScreen(newMessage);
            setResult(RESULT_OK, resultIntentHelper.getIntent());
            finish();
        } catch (SQLException e) {
            PMDUtils.logError(e, "Error trying to store a message in the local " +
                "database from Compose Single Message.");
        } catch (IOException e) {
            PMDUtils.logError(e, "Error trying to serialize message for sync in " +
                "Compose Single Message.");
        }
    }

    /**
     * Opens the participants screen in compose mode with request code 11, which onActivityResult
     * handles by replacing the participant lists. A missing patient contact is sent as an empty
     * list.
     */
    private final void displayParticipants() {
        MessagesParticipantsScreen.newIntent(this)
                                  .withIsCompose(true)
                                  .withProfileIds(profileIds)
                                  .withGroupIds(groupIds)
                                  .withInvitedContacts(invitedContacts)
                                  .withPatientContacts(patientContact == null
                                                   ? new ArrayList<>()
                                                   : new ArrayList<>(Arrays.asList(patientContact)))
                                  .withCareTeam(careTeam)
                                  .withIsMAAP(isMAAP)
                                  .forActivityResult()
                                  .start(this, 11);
    }

    // Menu Handler
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.actionBarOptionParticipants) {
            buildAndSetAwayMessage();
            displayParticipants();
        } else if (itemId == R.id.action_add_participant) {
            showDialog(R.id.action_add_participant);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Menu Creator
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.composemessagemenu, menu);
        return true;
    }

    /**
     * Dialog ids 1 and 4 build alert dialogs. In the default branch the participants id builds a
     * display-only name list, and the add-participant id starts the search screen instead of
     * building a dialog.
     */
    @Override
    protected final Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
        case DIALOG_DISCARD_MESSAGE:
            // Create the dialog builder, but don't show it yet.
            builder = new AlertDialog.Builder(this);
            // The discard button closes the screen without saving; the Stay button only dismisses
            // the dialog.
            builder.setMessage(R.string.message_compose_leave_screen).setCancelable(true)
                   .setPositiveButton(getString(R.string.discard_undo_changes),
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public final void onClick(final DialogInterface dialog,
                                                                    final int which) {
                                              closeDialog();
                                          }
                                      })
                   .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(final DialogInterface dialog,
                                                 final int id) {
                           // They don't want to leave the screen
                       }
                   });
            AlertDialog alert = builder.create();
            dialog = alert;
            break;
        case DIALOG_ABOUT_PATIENT:
            builder = new AlertDialog.Builder(this);
            // Built from the name, date of birth and sex taken from the intent, not from the
            // database patient loaded in onCreate.
            StringBuilder message = new StringBuilder();
            message.append(aboutPatientName);
            message.append("\nDOB: ").append(aboutPatientDOB);
            message.append("\nSex: ").append(aboutPatientSex);
            builder.setMessage(message.toString()).setCancelable(true);
            AlertDialog alert1 = builder.create();
            dialog = alert1;
            break;
        default:
            if (id == R.id.actionBarOptionParticipants) {
                // One entry per profile id, in order, with each name null-guarded and trimmed.
                String[] nameList = new String[profileIds.size()];

                for (int i = 0; i < profileIds.size(); i++) {
                    Contact contact = DatabaseHelper.get().getContacts().getContact(
                        profileIds.get(i),
                        getApplicationContext());
                    String name = PMDUtils.notNull(contact.getName());
                    String cleanName = name;
                    cleanName = cleanName.trim();
                    nameList[i] = cleanName;
                }

                // isEnabled returns false for every row, so the list is only shown and its rows
                // cannot be picked.
                ArrayAdapter<String> arr = new ArrayAdapter<String>(this,
                                                                    android.R.layout.select_dialog_item,
                                                                    nameList) {
                    @Override
                    public boolean isEnabled(int position) {
                        return false;
                    }
                };

                AlertDialog.Builder listDialogBuilder = new AlertDialog.Builder(this);
                listDialogBuilder.setTitle("Participants").setAdapter(arr,
                                                                      new DialogInterface.OnClickListener() {
                                                                          @Override
                                                                          public void onClick(
                                                                              DialogInterface dialog,
                                                                              int which) {
                                                                              // The list is for display only
                                                                          }

                                                                      });
                AlertDialog alert2 = listDialogBuilder.create();
                dialog = alert2;
            } else if (id == R.id.action_add_participant) {
                // The search screen takes primitive arrays, so the boxed id lists are copied into
                // them.
                long[] ids = new long[profileIds.size()];
                for (int i = 0; i < profileIds.size(); i++) {
                    ids[i] = profileIds.get(i);
                }

                long[] groupIdsArr = new long[groupIds.size()];
                for (int i = 0; i < groupIds.size(); i++) {
                    groupIdsArr[i] = groupIds.get(i);
                }

                ArrayList<Long> patients = new ArrayList<>();
                if (patientContact != null) {
                    patients.add(patientContact.getPatientId());
                }

                // containInvite is set whenever any invitee exists; isMWPConversation only when
                // one of them has the patient invite type. Example: a single patient-type invitee
                // sets both.
                boolean containInvite = false;
                boolean isMWPConversation = false;
                if (!PMDUtils.isEmptyList(invitedContacts)) {
                    for (InvitedContact contact : invitedContacts) {
                        if (contact.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT) {
                            isMWPConversation = true;
                            break;
                        }
                    }
                    containInvite = true;
                }

                // Starts the search screen with request code 10. The dialog stays null, so
                // showDialog shows nothing, and with nothing cached it calls this branch again on
                // the next tap.
                MessagingParticipantSearchableListScreen.newIntent(this, true)
                    .withCurrentGroupIds(groupIdsArr)
                    .withCurrentProfileIds(ids)
                    .withCurrentPatientIds(patients)
                    .withSelectedPatientContacts(new ArrayList<>(Arrays.asList(patientContact)))
                    .withBaseTitle(R.string.list_title_participant_list)
                    .withCareTeam(careTeam)
                    .withIsMAAP(isMAAP)
                    .withIsMWP(isMWPConversation)
                    .withContainsInvite(containInvite)
                    .withSkipFindContacts(getIntentHelper().getSkipFindContacts())
                    .forActivityResult()
                    .start(this, 10);
            }
            break;
        }
        return dialog;
    }

    /**
     * This is the method that is called when the activity is being destroyed by the
     * Android OS as a result naturally of a dismissal, or as an action to remove used up
     * resources while the app is in the background.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // We instantiate this in onCreate, so we should null this out
        // as we may leak the activity after this
        composeViewHolder = null;

        if (null != composeStateController) {
            composeStateController.cleanup();
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 11 is the participants screen started by displayParticipants; code 10 is the search
        // screen started from onCreateDialog.
        switch (requestCode) {
        case 11:
            // The participants screen returns the full participant set, so each list is replaced
            // rather than merged. A null profile or group list keeps the current one, and a null
            // invitee list becomes empty.
            MessagesParticipantsScreenResultIntentHelper helper = MessagesParticipantsScreen.parseResult(data);
            List<Long> profileIdReturned = helper.getProfileIdsAsList();
            if (profileIdReturned != null) {
                profileIds = new ArrayList<>(profileIdReturned);
            }
            List<Long> groupdIdsReturned = helper.getGroupIdsAsList();
            if (groupdIdsReturned != null) {
                groupIds = new ArrayList<>(groupdIdsReturned);
            }

            invitedContacts = helper.getInvitedContacts();
            if (null == invitedContacts) {
                invitedContacts = new ArrayList<>();
            }

            // The patient contact is replaced only when the result has one; an empty result keeps
            // the current contact.
            ArrayList<PatientContact> patients = helper.getPatientContacts();
            if (CollectionUtils.isNotEmpty(patients)) {
                patientContact = patients.get(0);
            }

            // Title and away message are rebuilt from the new lists before the draft is saved with
            // them.
            setActionBarTitle();
            buildAndSetAwayMessage();

            saveOrDeleteDraft("onActivityResult(RESULT_PARTICIPANTS)");
            break;

        case 10:
            // Picks from the search screen are appended to the current lists. An invited contact
            // is kept only when it is present and reports itself valid.
            if (data != null) {
                MessagingParticipantSearchableListScreen.ResultIntentHelper resultHelper =
                    MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data);
                patientContact = resultHelper.getOneSelectedPatientContact();
                groupIds.addAll(resultHelper.getSelectedGroupIds());
                profileIds.addAll(resultHelper.getSelectedContactIds());
                InvitedContact contact = resultHelper.getInvitedContact();
                if ((null != contact) && contact.isValid()) {
                    invitedContacts.add(contact);
                }

                buildAndSetAwayMessage();
                setActionBarTitle();
                saveOrDeleteDraft("onActivityResult(RESULT_FORWARD_MESSAGE)");
            }
            // Focus returns to the compose box even when the search screen returned no data.
            if (null != composeViewHolder) {
                composeViewHolder.composeBox.requestFocus();
            }

            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets the title from the participant lists, then searches the window for views showing that
     * exact text. The first match gets end ellipsizing and a click listener that opens the
     * participants screen; when nothing matches, the title stays as plain text.
     */
    private void setActionBarTitle() {
        displayName = getDisplayStringFromParticipantsAndInvitees(profileIds,
                                                                  invitedContacts,
                                                                  patientContact,
                                                                  groupIds,
                                                                  getApplicationContext());

        getSupportActionBar().setTitle(displayName);

        CharSequence titleText = getSupportActionBar().getTitle();
        ArrayList<View> outViews = new ArrayList<View>();
        getWindow().getDecorView().findViewsWithText(outViews,
                                                     titleText,
                                                     View.FIND_VIEWS_WITH_TEXT);
        if (outViews.size() > 0) {
            TextView tv = (TextView) outViews.get(0);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayParticipants();
                }
            });
        }
    }

    /**
     * Exactly one name shows that name trimmed. With groups, the count is the non-group names plus
     * each group's member count. Otherwise it is the name count. Example: names ["Ann", "Team"]
     * with group 7 of four members give 2 - 1 + 4 = "5 Participants"; no names give "0
     * Participants".
     */
    private static final String getDisplayStringFromParticipantsAndInvitees(
        List<Long> profileIdList,
        List<InvitedContact> inviteeList,
        PatientContact patientContact,
        List<Long> groupIds,
        Context ctx) {
        // Pull the names for the profiles and groups, as well as the names of the
        // invited participants and the patient contact
        List<String> names =
            getNamesFromProfilesAndInvitedContacts(profileIdList,
                                                   inviteeList,
                                                   patientContact,
                                                   groupIds,
                                                   ctx);

        String displayString = "";

        if (names.size() == 1) {
            Iterator<String> iter = names.iterator();
            displayString += fixNameForDisplay(iter.next());
        } else if (groupIds != null && groupIds.size() > 0) {
            int displayCount = names.size() - groupIds.size();
            for (int i = 0; i < groupIds.size(); i++) {
                displayCount += DatabaseHelper.get().getGroups()
                    .getGroupMembersForGroup(groupIds.get(i), ctx).size();
            }
            displayString = displayCount + " Participants";
        } else {
            displayString = names.size() + " Participants";
        }

        return displayString;
    }

    /**
     * Null-guarded and trimmed so a single name shows without surrounding spaces.
     */
    private static String fixNameForDisplay(String in) {
        return PMDUtils.notNull(in).trim();
    }

    /**
     * @param ids         the profile ids to resolve into human-readable names
     * @param inviteeList the invited contacts whose full names are added
     * @return a {@link List} of {@link String} objects: the non-blank names of the
     * profiles and groups, followed by the names of the invited contacts and the
     * patient contact
     */
    private static List<String> getNamesFromProfilesAndInvitedContacts(
        List<Long> ids,
        List<InvitedContact> inviteeList,
        PatientContact patientContact,
        List<Long> groupIds,
        Context ctx) {
        List<String> names = new ArrayList<String>();

        for (Long id : ids) {
            String name = DatabaseHelper.get().getContacts().getContact(id, ctx).getName();

            if (!StringUtils.isBlank(name)) {
                names.add(name);
            }
        }

        for (Long groupId : groupIds) {
            String name = DatabaseHelper.get().getGroups().getGroupOrRouter(groupId, ctx).getName();

            if (!StringUtils.isBlank(name)) {
                names.add(name);
            }
        }

        for (InvitedContact contact : inviteeList) {
            names.add(contact.getFullName());
        }

        if (patientContact != null) {
            names.add(patientContact.getFullName());

        }

        return names;
    }

    /**
     * Close the dialog, using whatever method is appropriate for the
     * activity containing the dialog.
     */
    private void closeDialog() {
        finish();
    }

    /**
     * The compose text is saved under forwardMessage so onCreate puts it back in the box. Patient
     * id and patient contact are written only when set, and the attachment list is saved so
     * onCreate can re-add it without importing again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Save the id array into the bundle for later restarts
        long[] idArrBundle = new long[profileIds.size()];
        for (int i = 0; i < profileIds.size(); i++) {
            idArrBundle[i] = profileIds.get(i);
        }
        long[] groupIdArrBundle = new long[groupIds.size()];
        for (int i = 0; i < groupIds.size(); i++) {
            groupIdArrBundle[i] = groupIds.get(i);
        }
        savedState.putLongArray("profileIds", idArrBundle);
        savedState.putLongArray("groupIds", groupIdArrBundle);
        savedState.putSerializable("invitedContacts", invitedContacts);
        savedState.putString("forwardMessage", composeViewHolder.composeBox.getText()
                                                                            .toString());
        savedState.putLong("conversationId", conversationId);
        if (null != patientId) {
            savedState.putLong("patientId", patientId);
        }
        savedState.putParcelableArrayList("attachments", attachmentHandler.getAttachments());

        if (null != patientContact) {
            savedState.putSerializable("patientContact", patientContact);
        }

        super.onSaveInstanceState(savedState);
    }

    /**
     * Restores the participants, the compose text and the patient contact from the
     * saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            long[] profileIdsForUnmarshalling = savedInstanceState.getLongArray(
                "profileIds");
            if ((profileIdsForUnmarshalling != null)
                    && (profileIdsForUnmarshalling.length > 0)) {
                profileIds = new ArrayList<>();
                for (int i = 0; i < profileIdsForUnmarshalling.length; i++) {
                    profileIds.add(profileIdsForUnmarshalling[i]);
                }
            }

            long[] groupIdsForUnmarshalling = savedInstanceState.getLongArray("groupIds");
            if ((groupIdsForUnmarshalling != null)
                    && (groupIdsForUnmarshalling.length > 0)) {
                groupIds = new ArrayList<>();
                for (int i = 0; i < groupIdsForUnmarshalling.length; i++) {
                    groupIds.add(groupIdsForUnmarshalling[i]);
                }
            }

            invitedContacts = (ArrayList<InvitedContact>) savedInstanceState.getSerializable(
                "invitedContacts");
            if (null == invitedContacts) {
                invitedContacts = new ArrayList<>();
            }
            buildAndSetAwayMessage();
            setActionBarTitle();

            forwardText = PMDUtils.notNull(savedInstanceState.getString("forwardMessage"));

            // Assigned after the title is built, but onCreate already restored this contact from
            // the same bundle, so the title reflects it.
            patientContact = (PatientContact) savedInstanceState.getSerializable(
                "patientContact");
        }
    }

    /**
     * Public, but returns the inherited count unchanged.
     */
    @Override
    public int getAttachmentCount() {
        return super.getAttachmentCount();
    }

    /**
     * Nothing to do when recording starts; the send and draft logic works from the controller's
     * later calls.
     */
    @Override
    public void onRecordingStarted() {
    }

    /**
     * Clears the draft flag so the save that follows counts as a real send and closes the screen.
     */
    @Override
    public boolean sendTextMessage(String text) {
        isDraft = false;
        return tryToSaveAndClose(text);
    }

    /**
     * Nothing to do; the actual sending arrives through sendTextMessage or sendAudioMessage.
     */
    @Override
    public void onSendPressed() {
    }

    /**
     * Clears the draft flag so that, after a successful save, onMessageWasSaved sets the result
     * and finishes.
     */
    @Override
    public boolean sendAudioMessage(File audioFile) {
        isDraft = false;
        // The audio file is attached first so the attachment count is non-zero and the empty-text
        // check does not reject the send.
        addAttachment(audioFile.getAbsolutePath(), Uri.fromFile(audioFile));

        return tryToSaveAndClose();
    }

    /**
     * Called before each draft save and each send. The id is set once and then reused: a clock of
     * 5000 ms gives -5000.
     */
    private void setConversationIdIfNotSet() {
        if (conversationId == 0) {
            // locally created conversation ids are negative
            conversationId = -System.currentTimeMillis();
        }
    }

    /**
     * No downloaded change affects this screen, so the callback does nothing.
     */
    @Override
    public final void handleDownloadedChangesToDatatype(final List<Integer> dataTypes,
                                                        final boolean wasSuccessful) {
    }

    /**
     * Every text change saves the draft, so the stored draft follows the compose box.
     */
    @Override
    public void onTextChanged(String initialText) {
        saveOrDeleteDraft("onTextChanged");
    }

    /**
     * The draft is saved before leaving. The result is RESULT_OK with no data, so a caller reading
     * this result through parseResult gets a null follow-up intent and MWP false.
     */
    @Override
    public void onBackPressed() {
        saveOrDeleteDraft("onBackPressed");
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean hasPermission(String permission) {
        return PMDUtils.hasPermission(this, permission);
    }

    @Override
    public void requestPermissions(String[] permissions) {
        // Uses REQUEST_CODE_VIEW_DELEGATE for the request, but the result handler below does not
        // check the code.
        ActivityCompat.requestPermissions(this,
                                          permissions,
                                          REQUEST_CODE_VIEW_DELEGATE);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied permission shows a short toast; granted results need no action here.
        if (!PMDUtils.areAllPermissionsGranted(grantResults)) {
            Toast.makeText(this, R.string.PermissionDenied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The setters are private, so only this screen can build a result; callers only read the MWP
     * flag and the follow-up intent.
     */
    public static class ResultIntentHelper
        extends IntentHelper<ResultIntentHelper> {

        private static class Extras {
            static final String IS_MWP = "isMWP";
            static final String FOLLOW_UP_INTENT = "followUpIntent";
        }

        private ResultIntentHelper(Intent intent) {
            super(intent);
        }

        private ResultIntentHelper() {
            super(new Intent());
        }

        private ResultIntentHelper withIsMWP(boolean isMWP) {
            getIntent().putExtra(Extras.IS_MWP, isMWP);

            return this;
        }

        public boolean isMWP() {
            // A result without the extra, such as the one set on back press, reads as false.
            return getIntent().getBooleanExtra(Extras.IS_MWP, false);
        }

        private ResultIntentHelper withFollowUpIntent(ActivityIntentHelper<?> followUpIntent) {
            // The follow-up helper's Intent is stored as a parcelable extra inside the result
            // intent.
            getIntent().putExtra(Extras.FOLLOW_UP_INTENT, followUpIntent.getIntent());

            return this;
        }

        /**
         * Returns null when the result carries no follow-up intent; otherwise it wraps the stored
         * Intent in a new helper.
         */
        public ActivityIntentHelper<?> getFollowUpIntent() {
            Intent i = getIntent().getParcelableExtra(Extras.FOLLOW_UP_INTENT);

            if (null != i) {
                return new ActivityIntentHelper<>(i);
            } else {
                return null;
            }
        }


    }

    /**
     * Each call wraps the activity's current intent, so an extra removed from getIntent() is no
     * longer seen by later helpers.
     */
    private ComposeSingleMessageScreenIntentHelper getIntentHelper() {
        return new ComposeSingleMessageScreenIntentHelper(getIntent());
    }

    /**
     * Its fields mirror, by name and type, the values onCreate and newIntent read or set through
     * ComposeSingleMessageScreenIntentHelper, from participant ids and attachments to the
     * about-patient details and flags.
     */
    private static class IntentHelperStub {
        long[] profileIds;
        long[] groupdIds;
        ArrayList<InvitedContact> invitedContacts;
        ArrayList<Long> forwardAttachmentLocalIds;
        ArrayList<Uri> attachmentUris;
        String message;
        String shareMessage;

        long aboutPatientId;
        String aboutPatientName;
        String aboutPatientDOB;
        String aboutPatientSex;
        String forwardMessage;

        ArrayList<PatientContact> patientContacts;
        ArrayList<Long> careTeam;

        long conversationId;

        boolean isMAAP;

        boolean skipFindContacts;
        boolean isDraft;
    }
}
