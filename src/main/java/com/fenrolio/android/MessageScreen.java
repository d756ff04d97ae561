/*
 * Shows one conversation as a scrolling message list above a compose bar, and keeps both in step
 * with the local database. onCreate and onNewIntent read the conversation id, local message id and
 * highlight id from the intent. getMessages resolves the Conversation into the convo field, and
 * populateList loads, formats and date-stamps the messages on a database thread before creating or
 * updating MessagesAdapter on the main thread under one of the ScrollPositionBehavior modes. Three
 * broadcast receivers, registered on the application context in onCreate and unregistered in
 * onDestroy, rerun populateList when attachments finish processing, messages reload or groups
 * reload. Attachment thumbnails are decoded on a separate Worker looper by
 * MessageLoadAttachmentsHandler and posted back to the UI thread, while typing and attachment
 * changes save or delete a draft through the inherited draft methods.
 */
package com.fenrolio.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrolio.android.analytics.CallingEvents;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.async.LoadPatientTask;
import com.fenrolio.android.common.ContentUriImportHandle;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.ReopenConvoTask;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.AwayMessage;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.ConversationParticipant;
import com.fenrolio.android.data.ConversationParticipants;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.GroupMember;
import com.fenrolio.android.data.LocalChange;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.PMDMessageUpdatedChange;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.GroupsTableHelper;
import com.fenrolio.android.database.MessagesTableHelper;
import com.fenrolio.android.messaging.ComposeStateController;
import com.fenrolio.android.messaging.MessagesComposeViewHolder;
import com.fenrolio.android.messaging.ShareInviteMessageActivity;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.AttachmentProcessedIntentHelper;
import com.fenrolio.android.sync.DownloadQueueManager;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.ui.ScrollingListView;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.PMDAsyncTask;
import com.fenrolio.android.util.PMDSimpleAsyncTask;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.activity.CallActivity;
import com.raizlabs.universaladapter.converter.UniversalConverter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements ComposeStateController.ViewDelegate, so the compose controller built in onCreate
 * calls back here to send text or audio, report text changes, ask for permissions and signal that
 * recording has started.
 */
public final class MessageScreen extends PMDMessagingRelatedActivity
        implements ComposeStateController.ViewDelegate {
    /**
     * Dialog id handled by onCreateDialog as a one-button alert about free space. Unlike the other
     * dialog ids it is public.
     */
    public static final int DIALOG_NO_SPACE_ON_DEVICE = 3;
    private static final String LOG_TAG = "MessageScreen";
    /**
     * Header bubble cap. With five other participants, the first two bubbles show initials and the
     * third shows "+ 3". With exactly three, the third bubble shows that person's initials instead
     * of a count.
     */
    private static final int MAX_BUBBLES = 3;
    private static final String EXTRA_ATTACHMENT_URIS = "attachmentUris";
    private static final int DIALOG_DISCARD_MESSAGE = 1;
    private static final int DIALOG_SHOW_MESSAGE_OPTIONS = 2;
    private static final int DIALOG_ABOUT_PATIENT = 4;
    private static final int DIALOG_WITH_PATIENT = 5;
    private static final int MAX_NEWEST_MESSAGE_JUMP = 3;
    /**
     * Request code sent with every permission request the compose controller makes.
     * onRequestPermissionsResult has no case for it, so after the shared denial toast nothing else
     * happens for these requests.
     */
    private static final int REQUEST_CODE_VIEW_DELEGATE = 112;
    /**
     * Static, so it is shared by every instance of this screen: set true in onStart and false in
     * onStop.
     */
    public static boolean active = false;
    /**
     * Body text of the message last long-pressed, captured in handleLongClick for the copy and
     * forward options; reset to empty when a launched activity returns cancelled.
     */
    private String currentlySelectedText = "";
    /**
     * Message last long-pressed; the options dialog uses it for the archive rule, forwarding and
     * deletion.
     */
    private PMDMessage currentlySelectedMessage = null;
    private Conversation convo;
    private ComposeStateController composeStateController;
    private MessagesComposeViewHolder composeViewHolder;
    /**
     * Tagged handle used to time the OnCreate, PopulateList, FormatMessages and OnNewIntent
     * traces.
     */
    private PerformanceMonitoring.Handle performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle(LOG_TAG);
    /**
     * Conversation id string from the intent. When the screen is opened through a local message,
     * getMessages replaces it with that conversation's group-or-regular id string.
     * updateComposeBarView parses everything after its first character as a long.
     */
    private String convoId;
    /**
     * Local id of a message, normally an unsaved draft. While it is set, getMessages finds the
     * conversation through this message instead of through convoId.
     */
    private Long localMessageId;
    /**
     * Server message id to scroll to and mark. populateList loads older history until this id is
     * present. Typing, tapping that message, a long press or unread audio playback clears it.
     */
    private Long messageIdToHighlight;
    private NewMessagesChipHelper messagesChipHelper;
    /**
     * Passed to refreshCache by the attachment receiver; when null, that refresh uses 50.
     */
    private Long messageLimit; // will be null unless more history has been loaded in the conversation
    /**
     * Background looper thread for attachment decoding; quit in onDestroy.
     */
    private Worker messageLoadAttachmentsWorker;

    /**
     * Read from the intent in onCreate and read again from the "fromPatientScreen" extra in
     * updateComposeAndActionBar. When true, the about-patient bar is shown without its details
     * icon or click action.
     */
    private boolean fromPatientScreen;

    /**
     * Builds the launch helper with both ids. The forward flag is only added when isForward is
     * true, so callers get a plain intent otherwise.
     */
    public static MessageScreenIntentHelper newIntent(Context context, String convoId, Long localMessageId, boolean isForward) {
        MessageScreenIntentHelper messageScreenIntentHelper = new MessageScreenIntentHelper(context)
                .withMessageLocalId(localMessageId)
                .withConvoId(convoId);
        if (isForward) {
            messageScreenIntentHelper.withIsForward();
        }
        return messageScreenIntentHelper;
    }


    /**
     * Wraps getIntent() on every call, so after onNewIntent calls setIntent the helper reads the
     * new extras.
     */
    private MessageScreenIntentHelper getIntentHelper() {
        return new MessageScreenIntentHelper(getIntent());
    }

    /**
     * Does nothing unless the conversation is with a patient who has a server id; otherwise it
     * loads that patient through showWithPatientInfo.
     */
    private View.OnClickListener goToPatientDetailsScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (convo != null && convo.isMessageWithPatientThatHasServerID()) {
                showWithPatientInfo(convo.getWithPatientId());
            }
        }
    };

    /**
     * Shared click target for the title, the bubble header and the away banner; it opens the
     * participants screen for the current convoId.
     */
    private View.OnClickListener goToParticipantsScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayParticipants(convoId, MessageScreen.this);
        }
    };
    /**
     * Set on the camera button by updateComposeBarView. After a photo is taken or picked, it hides
     * the soft keyboard and imports every returned file as a content import handle.
     */
    private View.OnClickListener photoOnclickListener = view -> takePictureOrChooseFromCameraRoll((files) -> {
        // hide the app's keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        importAttachments(getContentImportHandles(files));
    });

    /**
     * Subscribe to attachment processed to update things as they are ready
     */
    private final BroadcastReceiver attachmentProcessedReceiver = new BroadcastReceiver() {
        // Upload broadcasts are checked before download broadcasts. Any other intent is ignored,
        // so the shared filter can safely carry both actions.
        @Override
        public final void onReceive(Context context,
                                    Intent intent) {
            AttachmentProcessedIntentHelper helper;
            if (UploadQueueManager.isUploadProcessedBroadcast(intent)) {
                helper = UploadQueueManager.parseUploadProcessedOrFailedBroadcast(intent);
            } else if (DownloadQueueManager.isDownloadProcessedBroadcast(intent)) {
                helper = DownloadQueueManager.parseDownloadProcessedBroadcast(intent);
            } else {
                // Not an attachment broadcast
                return;
            }

            // Verify that this is from the current conversation
            long v;
            // A convo id that is not numeric becomes 0 instead of throwing, and is then compared
            // against the current conversation as 0.
            try {
                v = Long.parseLong(helper.getConvoId());
            } catch (NumberFormatException e) {
                v = 0;
            }
            // Only broadcasts for the open conversation refresh anything. The cache refresh uses
            // the extended limit when pull-to-refresh set one, otherwise 50, and the list keeps
            // its scroll position.
            if (convo != null && v == convo.getId()) {
                DatabaseHelper.get().getMessages().refreshCache(context,
                        new HashSet<String>(Arrays.asList(convo.getGroupConvoOrRegularConvoIdString())),
                        messageLimit != null ? messageLimit.longValue() : 50,
                        false);
                // If the messages have been reloaded, we need to reload the messages in our list
                // as well
                populateList(ScrollPositionBehavior.KEEP_SCROLL_POSITION, "from attachmentProcessedReceiver");
            }
        }
    };

    /**
     * Subscribe to message reloads to refresh this conversation
     */
    private final BroadcastReceiver localDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Other broadcasts on this filter are ignored; only a messages-reloaded broadcast
            // triggers a reload here.
            if (MessagesTableHelper.isMessagesReloadedBroadcast(intent)) {
                if (localMessageId != null) {
                    // in this situation, we've loaded this screen via an unsaved draft message that hasn't
                    // been through the normal message processing. So there will be no additional data coming
                    // in about this convo. So we need to make sure that we reload messages for it.
                    getMessages("from localDataChangedReceiver");
                    if (!StringUtils.contains(convoId, "-")) {
                        // We've had to recreate a convo from the cached response, so nullify the draft message
                        // and the messages adapter so that we can pick up the message as well as messages from
                        // another user
                        localMessageId = null;
                        // With the adapter nulled, the next populateList builds a fresh adapter
                        // through createMessageAdapter instead of updating the old one.
                        messagesAdapter = null;
                    }
                }
                populateList(ScrollPositionBehavior.KEEP_SCROLL_POSITION, "from localDataChangedReceiver");
            }
        }
    };
    private final BroadcastReceiver groupsChangedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Group changes can alter the joined and left names, the header and the away banner,
            // so the list and the banner are both rebuilt.
            if (GroupsTableHelper.isGroupsReloadedBroadcast(intent)) {
                populateList(ScrollPositionBehavior.KEEP_SCROLL_POSITION, "from groupsChangedReceiver");
                buildAndSetAwayMessage();
            }
        }
    };
    /**
     * Order matters: the compose views must exist before the controller, getMessages must set
     * convo before populateList, and the attachment worker must exist before any adapter is
     * created, because the adapter receives its handler.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        TimeTrace onCreateTrace = performanceMonitoring.startTrace("OnCreate");
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);  // with the compat library enabled, need this early in this method
        setContentView(R.layout.messages_layout);
        composeViewHolder = new MessagesComposeViewHolder(this);
        // the compose box is displayed by default. Even if we don't have a conversation and are going to the
        // contact search screen, that will pop up after this.
        composeViewHolder.showPhotoButton();
        MessageScreenIntentHelper messageScreenIntentHelper = getIntentHelper();
        // Static session flag, so the Bluetooth prompt appears at most once per process, whichever
        // conversation is opened first.
        if (!PMDUtils.hasBeenPromptedInSessionForBluetoothPermission)
        {
            PMDUtils.hasBeenPromptedInSessionForBluetoothPermission = true;
            // 902: bluetooth permission request
            PMDUtils.checkAndPromptForBluetoothPermission(this, 902, true, true);
        }
        composeStateController = new ComposeStateController(composeViewHolder, this);

        // All four values come from the launch intent. onNewIntent re-reads them, except
        // fromPatientScreen.
        convoId = messageScreenIntentHelper.getConvoId();
        localMessageId = messageScreenIntentHelper.getMessageLocalId();
        messageIdToHighlight = messageScreenIntentHelper.getMessageIdToHighlight();
        fromPatientScreen = messageScreenIntentHelper.getFromPatientScreen();


        Singletons.getLogger().info(LOG_TAG, "Loading conversation, convoId: [" + convoId + "], localMessageId: [" + localMessageId + "]");
        messagesChipHelper = new NewMessagesChipHelper();
        // Read marking is skipped when the screen opens without a conversation id, for example
        // through a local message only.
        if (StringUtils.isNotBlank(convoId)) {
            markAllMessagesInConversationAsRead(convoId);
        }
        // Called for its side effect of setting convo and possibly convoId; the returned list is
        // discarded here.
        getMessages("from onCreate");
        messageLoadAttachmentsWorker = new Worker("Northwind load message attachments worker");
        // The handler is bound to the worker's looper, so handleMessage runs off the main thread.
        messageLoadAttachmentsHandler = new MessageLoadAttachmentsHandler(messageLoadAttachmentsWorker.getLooper(), this);
        // Without a conversation, the list, header and away banner are left unbuilt; only the
        // compose area and receivers are set up.
        if (convo != null) {
            getListView();
            populateList(messageIdToHighlight != null ? ScrollPositionBehavior.SCROLL_TO_MESSAGE : ScrollPositionBehavior.KEEP_SCROLL_POSITION, "from onCreate");
            buildAndSetAwayMessage();
        }

        PMDUiUtils.forceMenubar(this);
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // back button on left

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Clears attachments before loadDraft and checkIntentAttachments add theirs, so a relaunch
        // starts clean.
        clearAttachments();

        IntentFilter filter = new IntentFilter();
        UploadQueueManager.addUploadProcessedToFilter(filter);
        DownloadQueueManager.addDownloadProcessedToFilter(filter);
        // Registered on the application context, which is why onDestroy unregisters from the same
        // context.
        PMDUtils.registerReceiver(getApplicationContext(), attachmentProcessedReceiver, filter);
        PMDUtils.registerReceiver(getApplicationContext(), localDataChangedReceiver, MessagesTableHelper.getMessagesReloadedIntentFilter());
        PMDUtils.registerReceiver(getApplicationContext(), groupsChangedReceiver, GroupsTableHelper.getGroupsReloadedBroadcastIntentFilter());

        composeStateController.onViewCreated();

        // A saved draft takes priority: its attachments are loaded into the handler and its text
        // fills the box. Intent text is used only when there is no draft and the box is still
        // empty.
        PMDMessage loadedDraft = loadDraft();
        if (loadedDraft != null) {
            String body = loadedDraft.getBody(this, false).text;
            refreshAttachmentsDisplay();
            composeViewHolder.setComposeBoxTextQuietly(body);
        } else if (TextUtils.isEmpty(composeViewHolder.composeBox.getText())) {
            composeViewHolder.setComposeBoxTextQuietly(messageScreenIntentHelper.getMessageText());
        }
        // Runs after the draft is loaded, so shared URIs from the intent are added on top of any
        // draft attachments.
        checkIntentAttachments();
        composeViewHolder.composeBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The first edit while a message is highlighted removes the highlight once; later
                // edits find it null and skip the redraw.
                if (messagesAdapter != null && messagesAdapter.messageIdToHighlight != null) {
                    messagesAdapter.messageIdToHighlight = null;
                    messagesAdapter.notifyDataSetChanged();
                }
            }
        });

        // Attachments kept in the saved instance state are restored after the draft and intent
        // ones, and the display is refreshed only if something was restored.
        if (restoreAttachments(savedInstanceState)) {
            refreshAttachmentsDisplay();
        }

        startInviteActivity(messageScreenIntentHelper);
        onCreateTrace.finish();
    }

    @Override
    protected void refreshAttachmentsDisplay() {
        super.refreshAttachmentsDisplay();
        if (composeStateController != null) {
            composeStateController.onAttachmentsChanged();
        }
    }

    @Override
    protected boolean shouldIgnoreAttachments() {
        return composeStateController != null && composeStateController.hasAudioRecording();
    }

    @Override
    protected void messageAddedToUploadQueue(PMDMessage message) {
        // Called once a message is queued for upload: the controller's text watcher is turned off,
        // then the conversation's draft is deleted.
        composeStateController.turnOffTextWatcher();
        deleteDraft("messageAddedToUploadQueue");
    }

    private void checkIntentAttachments() {
        // Null or empty URI lists do nothing; each URI is imported separately through a content
        // import handle.
        ArrayList<Uri> attachmentUris = getIntentHelper().getAttachmentUris();
        if (!ListUtils.isEmpty(attachmentUris)) {
            for (Uri uri : attachmentUris) {
                importAttachment(new ContentUriImportHandle(uri));
            }
        }
    }

    /**
     * Leaves the views untouched when either view is missing or the user cannot access the
     * conversation. An empty message hides both views; otherwise the text and click listener are
     * set, and the listener is not cleared when hiding.
     */
    public static void setAwayMessageHelper(
            String message,
            boolean canAccess,
            TextView away_message,
            ImageView away_clock,
            View.OnClickListener onClickListener) {

        if (away_message == null || away_clock == null || !canAccess) {
            return;
        }

        if (StringUtils.isEmpty(message)) {
            away_message.setVisibility(View.GONE);
            away_clock.setVisibility(View.GONE);
        } else {
            away_message.setVisibility(View.VISIBLE);
            away_clock.setVisibility(View.VISIBLE);

            away_message.setText(message);
            away_message.setOnClickListener(onClickListener);
        }
    }

    /**
     * Builds the away banner text. With more than one person in total and two or more away, it
     * shows initials, e.g. "AB, CD are Away". With exactly one away it shows "Name: message", and
     * with none away the banner stays hidden. With a single participant or a single group member,
     * only that person is checked.
     */
    public static void buildAndSetAwayMessageHelper(
            ConversationParticipants conversationParticipants,
            boolean withoutMe,
            boolean canAccess,
            TextView away_message,
            ImageView away_clock,
            View.OnClickListener onClickListener, Context context) {

        if (conversationParticipants == null) {
            return;
        }

        Collection<ConversationParticipant> participants;
        // withoutMe selects the participant list that excludes the current user; the in-class
        // caller passes true.
        if (withoutMe) {
            participants = conversationParticipants.getImmutableParticipantsWithoutMe(context);
        } else {
            participants = conversationParticipants.getParticipants();
        }

        List<GroupMember> allGroupMembers = new ArrayList<GroupMember>();

        // Members are collected per group into a list, so someone in two of the conversation's
        // groups is checked and counted twice.
        for (long groupId : conversationParticipants.getGroupIds()) {
            allGroupMembers.addAll(DatabaseHelper.get().getGroups().getGroupMembersForGroup(groupId, context));
        }

        StringBuilder msgString = new StringBuilder();
        List<String> nameList = new ArrayList<String>();
        int awayCount = 0;
        String firstAwayMessage = "";
        String message;

        // Hides the banner first, so a stale message disappears when nobody is away any more.
        setAwayMessageHelper("", canAccess, away_message, away_clock, onClickListener);

        // Participants plus group members are counted together. For example, one direct
        // participant and a one-member group give 2, which takes this multi-person branch.
        if (participants.size() + allGroupMembers.size() > 1) {

            for (ConversationParticipant cp : participants) {

                AwayMessage away;
                away = DatabaseHelper.get().getAwayMessages().getAwayMessage(cp.getMessagingId(), context);

                if (away != null && !away.getAwayMessage().isEmpty()) {
                    nameList.add(cp.getInitials());
                    String participantName = cp.getName();
                    message = away.getAwayMessage();
                    // Every match overwrites this, so after both loops it holds the last away
                    // person found. It is shown only when exactly one person is away, where first
                    // and last are the same.
                    firstAwayMessage = participantName + ": " + message;
                    ++awayCount;
                }
            }

            for (GroupMember gm : allGroupMembers) {


                AwayMessage away;
                away = DatabaseHelper.get().getAwayMessages().getAwayMessage(gm.getMessagingId(), context);

                if (away != null && !away.getAwayMessage().isEmpty()) {
                    nameList.add(gm.getInitials());
                    String participantName = gm.getName();
                    message = away.getAwayMessage();
                    firstAwayMessage = participantName + ": " + message;
                    ++awayCount;
                }
            }

            // check if count is > 1, if so build it, if not just take the message of the 1 person that is away!
            if (awayCount > 1) {
                msgString.append(StringUtils.join(nameList, ", "));
                msgString.append(" are Away");
                setAwayMessageHelper(msgString.toString(), canAccess, away_message, away_clock, onClickListener);
            } else {
                msgString.append(firstAwayMessage);
                setAwayMessageHelper(firstAwayMessage, canAccess, away_message, away_clock, onClickListener);
            }


        } else if (!participants.isEmpty()) {

            AwayMessage away;
            // Only the first participant is looked up, and the same first element is read again
            // below for the name.
            away = DatabaseHelper.get().getAwayMessages().getAwayMessage(participants.iterator().next().getMessagingId(), context);

            if (away != null && !StringUtils.isEmpty(away.getAwayMessage())) {
                message = away.getAwayMessage();

                ConversationParticipant singleParticipant = participants.iterator().next();
                String participantName = singleParticipant.getName();

                message = participantName + ": " + message;
                setAwayMessageHelper(message, canAccess, away_message, away_clock, onClickListener);
            }
        } else if (!allGroupMembers.isEmpty()) {

            AwayMessage away;
            away = DatabaseHelper.get().getAwayMessages().getAwayMessage(allGroupMembers.get(0).getMessagingId(), context);

            if (away != null && !StringUtils.isEmpty(away.getAwayMessage())) {
                message = away.getAwayMessage();
                String participantName = allGroupMembers.get(0).getName();

                message = participantName + ": " + message;
                setAwayMessageHelper(message, canAccess, away_message, away_clock, onClickListener);
            }
        }

    }

    /**
     * Dereferences convo. Both callers in onCreate and onNewIntent check it first; the groups
     * receiver does not.
     */
    private void buildAndSetAwayMessage() {
        buildAndSetAwayMessageHelper(
                convo.getConversationParticipants(),
                true,
                convo.canAccessConversation(),
                (TextView) MessageScreen.this.findViewById(R.id.messages_away_message),
                (ImageView) MessageScreen.this.findViewById(R.id.messages_away_clock),
                goToParticipantsScreen,
                this);
    }

    @Override
    protected final void onDestroy() {
        // Receivers are unregistered from the application context they were registered on.
        // Quitting the worker stops the attachment decoding thread, and the controller and adapter
        // release their own resources.
        super.onDestroy();

        if (attachmentProcessedReceiver != null) {
            getApplicationContext().unregisterReceiver(attachmentProcessedReceiver);
        }
        if (localDataChangedReceiver != null) {
            getApplicationContext().unregisterReceiver(localDataChangedReceiver);
        }
        if (groupsChangedReceiver != null) {
            getApplicationContext().unregisterReceiver(groupsChangedReceiver);
        }

        if (messageLoadAttachmentsWorker != null) {
            messageLoadAttachmentsWorker.quit();
        }
        if (composeStateController != null) {
            composeStateController.cleanup();
        }
        if (messagesAdapter != null) {
            messagesAdapter.cleanup();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Static flag read outside this instance; it reflects the most recent start or stop of any
        // instance.
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        // Stopping also stops list audio playback, so it does not continue when the screen is not
        // visible.
        composeStateController.onViewStopped();
        if (messagesAdapter != null) {
            messagesAdapter.pauseAllPlayback();
        }
    }

    @Override
    public int getAttachmentCount() {
        return super.getAttachmentCount();
    }

    /**
     * Called by compose controller.
     */
    @Override
    public void onRecordingStarted() {
        // Starting a recording pauses any message audio playing in the list; before the first list
        // load the adapter is null and this does nothing.
        if (messagesAdapter != null) {
            messagesAdapter.pauseAllPlayback();
        }
    }

    @Override
    public boolean sendTextMessage(String text) {
        composeStateController.turnOffTextWatcher();
        if (convo == null) {
            // Error state - if we have no conversation, this is probably a bug, as you
            // should have chosen a recipient before getting here
            final String msg = "Trying to send message when we don't have a loaded conversation? ID = " + convoId;
            PMDUtils.logWarning(new IllegalStateException(msg), msg);
            Toast.makeText(this, R.string.Messages_FailedToSend, Toast.LENGTH_SHORT).show();
            return false;
        }
        deleteDraft("sendTextMessage");
        return saveMessage(text, convo.getId(), convo.getGroupConversationId(), convo.getConversationParticipantsDisplayJSON(), false);
    }

    @Override
    public boolean sendAudioMessage(File file) {
        // The recording becomes an ordinary attachment and is sent as a message with null text.
        addAttachment(file.getAbsolutePath(), Uri.fromFile(file));
        return sendTextMessage(null);
    }

    @Override
    public void onSendPressed() {
        // Pressing send with no conversation id closes the screen after clearing the restore keys.
        if (StringUtils.isEmpty(convoId)) {
            clearRestoreStateAndCloseDialog();
        }
    }

    @Override
    public void onTextChanged(String charSequence) {
        // Every text change reaches the draft logic, so the stored draft follows the compose box.
        saveOrDeleteDraft("onTextChanged");
    }

    private void saveOrDeleteDraft(String calledFrom) {
        // Copied to a local final so the deferred save lambda uses the same conversation as the
        // body snapshot, even if the field changes later.
        final Conversation convo = this.convo;
        if (convo != null) {
            final String draftBody = composeViewHolder.composeBox.getText().toString();
            // The inherited overload decides whether to save or delete. The supplied lambda saves
            // with the draft flag true against this conversation's id, group id and participant
            // JSON.
            saveOrDeleteDraft(draftBody, convo.getId(), convo,
                    () -> saveMessage(draftBody, convo.getId(), convo.getGroupConversationId(),
                            convo.getConversationParticipantsDisplayJSON(), true), calledFrom);
        }
    }

    private void deleteDraft(String calledFrom) {
        // Requires convo to be non-null, because its id and the object are passed straight
        // through.
        deleteDraft(convo.getId(), convo, calledFrom);
    }

    @Override
    public boolean hasPermission(String permission) {
        return PMDUtils.hasPermission(this, permission);
    }

    @Override
    public void requestPermissions(String[] permissions) {
        // All requests from the controller share one request code, so their results are not told
        // apart.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_VIEW_DELEGATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as with an interrupted request, is ignored entirely.
        if (grantResults.length == 0) {
            return;
        }

        // Any denied permission shows the same toast, whatever the request code.
        if (!PMDUtils.areAllPermissionsGranted(grantResults))
        {
            Toast.makeText(this, R.string.PermissionDenied, Toast.LENGTH_SHORT).show();
        }

        switch (requestCode) {
            case 902: // bluetooth permission request
                // The asked flag is saved whether or not permission was granted. The headset state
                // is refreshed only when the first result is a grant.
                PMDUtils.saveActivityState(MessageScreen.this, "pMD_sharedpref_bluetooth_permission_asked",
                        Boolean.valueOf(true));
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    composeStateController.refreshBluetoothHeadstateState();
                break;
            default:
        }
    }

    private PMDMessage loadDraft() {
        // Reads the conversation fresh from the database. It walks the messages from the end of
        // the list backwards, so the last draft in list order wins, and that draft's attachments
        // replace everything the handler held.
        Conversation conversation = DatabaseHelper.get().getMessages().getConversation(convoId, getApplicationContext());
        if (conversation != null) {
            ArrayList<PMDMessage> messages = conversation.getMessages(true);
            for (int i = messages.size() - 1; i >= 0; i--) {
                PMDMessage message = messages.get(i);
                if (message.isDraft()) {
                    attachmentHandler.clearAttachments();
                    for (Attachment attachment : message.getAttachments()) {
                        attachmentHandler.addAttachmentSilent(new PMDAttachmentUtils.AttachmentData(attachment.getFilepath(),
                                attachment.getFilesize(), Uri.fromFile(new File(attachment.getFilepath())), true, attachment.getLocalId()));
                    }
                    return message;
                }
            }
        }
        return null;
    }

    @Override
    protected void attachmentAdded() {
        saveOrDeleteDraft("attachmentAdded");
    }

    @Override
    protected void attachmentRemoved() {
        saveOrDeleteDraft("attachmentRemoved");
    }

    private final List<PMDMessage> getMessages(String callingMethod) {
        // previousConvo is kept only to log when a conversation that was loaded disappears.
        Conversation previousConvo = convo;
        // If the local message is gone, convo is left as it was. If the message exists but its
        // conversation does not, convo becomes null.
        if (localMessageId != null) {
            PMDMessage message = DatabaseHelper.get().getMessages().getByLocalId(this, localMessageId);
            if (message != null) {
                convo = DatabaseHelper.get().getMessages().getConversation(message.getGroupConvoOrRegularConvoIdString(), getApplicationContext());
                if (convo != null) {
                    convoId = convo.getGroupConvoOrRegularConvoIdString();
                }
            }

        } else {
            convo = DatabaseHelper.get().getMessages().getConversation(convoId, getApplicationContext());
        }

        // A null conversation gives an empty list, not null; the warning is logged only when one
        // had been loaded before.
        if (convo == null) {
            if (previousConvo != null) {
                final String msg = "Lost a conversation while trying to get messages. ID = " + convoId;
                Singletons.getLogger().warning(LOG_TAG, msg, new Exception(msg));
            }
            return new ArrayList<>();
        }

        return convo.getMessages();
    }

    private void setMessageLimit(Long messageLimit) {
        this.messageLimit = messageLimit;
    }

    // populate the list with messages.
    private void populateList(final ScrollPositionBehavior whatToDoAboutScrolling, final String debugSource) {
        if (convo == null) {
            // We should never be here with a null conversation - this indicates a bug in the logic above
            return;
        }
        // The trace spans both threads: started here and finished in onPostExecute. The database
        // reads, history loading and formatting run in doInBackground; adapter work runs in
        // onPostExecute on the main thread.
        final TimeTrace prepareMessagesTrace = performanceMonitoring.startTrace("PopulateList");
        // Do rest of work on background thread to avoid hiccups on main thread
        new PMDAsyncTask<Void, List<PMDMessage>>(Threading.WorkType.DATABASE) {
            @Override
            protected List<PMDMessage> doInBackground(Void v) {
                List<PMDMessage> messages = getMessages("from populateList("+debugSource+") - 0");
                // Example: loaded ids 500 to 549 and highlight 420. Since 500 > 420, more history
                // is requested with messages.size() + 1 and the list is reloaded. This repeats
                // until the earliest id is at or below 420, or until a reload returns the same
                // count, meaning no older history is left.
                if (messageIdToHighlight != null && !messages.isEmpty()) {
                    boolean neverLoadedMessageIdToHighlight = false;
                    int numMessages = messages.size();
                    long earliestMessageId = messages.get(0).getId(); // messages get sorted in chronological ascending order (so higher message IDs come later than lower ones)
                    Singletons.getLogger().info(LOG_TAG, "in MessageScreen.populateList, convoId: " + convoId + ", messageIdToHighlight: " + messageIdToHighlight + ", numMessages: " + numMessages + ", earliest loaded message ID: " + earliestMessageId);
                    while (earliestMessageId > messageIdToHighlight && !neverLoadedMessageIdToHighlight) {
                        Singletons.getLogger().info(LOG_TAG, "in MessageScreen.populateList, convoId: " + convoId + ", messageIdToHighlight: " + messageIdToHighlight + ", numMessages: " + numMessages + ", earliest loaded message ID: " + earliestMessageId + ", proceeding to load more messages");
                        Long newMessageLimit = DatabaseHelper.get().getMessages().loadMoreMessagesFromConversation(convoId, messages.size() + 1, getApplicationContext());
                        if (newMessageLimit != null) {
                            // Recording the new limit lets later cache refreshes from the
                            // attachment receiver keep the extended history.
                            setMessageLimit(newMessageLimit);
                        }
                        messages = getMessages("from populateList("+debugSource+") - 1");
                        // An unchanged count ends the loop; without this check a highlight id
                        // older than all stored history would loop forever.
                        if (numMessages == messages.size()) {
                            neverLoadedMessageIdToHighlight = true;
                            Singletons.getLogger().info(LOG_TAG, "in MessageScreen.populateList, convoId: " + convoId + ", messageIdToHighlight: " + messageIdToHighlight + ", no more messages to load. Earliest loaded message ID: " + earliestMessageId +
                                    (earliestMessageId > messageIdToHighlight ? ". messageIdToHighlight WAS NOT loaded. " : ". messageIdToHighlight SHOULD now be loaded."));
                        } else {
                            numMessages = messages.size();
                            earliestMessageId = messages.get(0).getId();
                            Singletons.getLogger().info(LOG_TAG, "in MessageScreen.populateList, convoId: " + convoId + ", messageIdToHighlight: " + messageIdToHighlight + ", more messages loaded, new messagesSize(): " + numMessages + ", new earliest loaded message ID: " + earliestMessageId);
                        }
                    }
                    if (!neverLoadedMessageIdToHighlight) {
                        Singletons.getLogger().info(LOG_TAG, "in MessageScreen.populateList, convoId: " + convoId + ", messageIdToHighlight: " + messageIdToHighlight + ", done loading more messages, new messagesSize(): " + numMessages + ", new earliest loaded message ID: " + earliestMessageId + ". The messageIdToHighlight SHOULD now be loaded.");
                    }
                }
                // The metric records the count after any history extension but before date headers
                // are added.
                prepareMessagesTrace.putMetric("Message Count", messages.size());
                // Formatting runs before headers are inserted, so header entries never get block
                // or join flags. formatMessagesForDisplay sorts at its end, and headers are then
                // placed into that sorted order.
                formatMessagesForDisplay(messages);
                insertDateHeaders(messages);
                return messages;
            }

            @Override
            protected void onPostExecute(List<PMDMessage> messages) {
                super.onPostExecute(messages);
                // The action bar and compose bar are refreshed on each load, because access and
                // closed state can change with new messages.
                updateComposeAndActionBar();
                // First load: the adapter is created here. For SCROLL_TO_MESSAGE, rows are scanned
                // from the bottom for the highlight id and the list is moved to the first match
                // found.
                if (messagesAdapter == null) {
                    createMessageAdapter(messages);
                    if (whatToDoAboutScrolling == ScrollPositionBehavior.SCROLL_TO_MESSAGE && messageIdToHighlight != null) {
                        // scroll to the message to highlight
                        for (int i = messagesAdapter.getCount() - 1; i >= 0; i--) {
                            PMDMessage message = messagesAdapter.get(i);
                            if (messageIdToHighlight == message.getId()) {
                                messageListView.setSelection(i);
                                break;
                            }
                        }
                    }
                } else {
                    ScrollingListView.ScrollPosition oldPos;
                    switch (whatToDoAboutScrolling) {
                        case KEEP_SCROLL_POSITION:
                            // Anchors on the message at the last visible row and the row just
                            // above it, then finds both again by id after the data changes, since
                            // inserted rows shift their indices.
                            oldPos = messageListView.getLastVisibleScrollPosition();
                            if (oldPos != null) {
                                PMDMessage targetTop = null;
                                PMDMessage targetNextDown = null;
                                try {
                                    // An empty adapter or a stale index throws here; the anchors
                                    // then stay null and the position search below skips them.
                                    targetTop = messagesAdapter.get(oldPos.getIndex());
                                    if (oldPos.getIndex() > 0) {
                                        targetNextDown = messagesAdapter.get(oldPos.getIndex() - 1);
                                    }
                                } catch (Exception e) {
                                    // if adapter can't get a message, the adapter may be empty
                                }
                                int oldCount = getListView().getCount();
                                // update the adapter
                                messagesAdapter.underlyingDataChanged(convo, messages);
                                int newTopPositionIndex = -1;
                                int newIndexToOverlayLoadedTimeOn = -1;
                                for (int i = messagesAdapter.getCount() - 1; i >= 0; i--) {
                                    PMDMessage message = messagesAdapter.get(i);
                                    if (message == null) {
                                        continue;
                                    }
                                    if (targetTop != null && message.getId() == targetTop.getId()) {
                                        newTopPositionIndex = i;
                                    }
                                    if (targetNextDown != null && message.getId() == targetNextDown.getId()) {
                                        newIndexToOverlayLoadedTimeOn = i;
                                    }
                                    // && binds tighter than ||. The scan stops once the top anchor
                                    // is found (or there is none) and there is no row above it, or
                                    // as soon as the row above is found. Because the scan runs
                                    // upward, that row is reached after the top anchor.
                                    if ((targetTop == null || newTopPositionIndex != -1) && targetNextDown == null || newIndexToOverlayLoadedTimeOn != -1) {
                                        break;
                                    }
                                }
                                // Near the bottom means the last visible row was within 3 rows of
                                // the old end. Example: oldCount 40 with index 37 or higher.
                                boolean wasNearBottom = oldPos.getIndex() >= oldCount - 3;
                                // True when the anchor is now further from the end than before,
                                // meaning rows were added below it. Example: old 40 rows, index 37
                                // (3 from the end); new 43 rows with the anchor at 37 gives 6, so
                                // 3 < 6 and, being near the bottom, the list jumps to the bottom.
                                boolean isBelowNearBottom = oldCount - oldPos.getIndex() < messagesAdapter.getCount() - newTopPositionIndex;
                                if (wasNearBottom && isBelowNearBottom) {
                                    messageListView.scrollToBottom(messages.size() - 1);
                                } else {
                                    if (newTopPositionIndex != -1) {
                                        messageListView.scrollTo(newTopPositionIndex, oldPos.getOffset());
                                    }

                                    // When new rows arrived below a reader who was not near the
                                    // bottom, every unread non-header message in the list is
                                    // counted and the chip shows that count.
                                    if (isBelowNearBottom) {
                                        int count = 0;
                                        for (PMDMessage m : messages) {
                                            if (StringUtils.isBlank(m.dateHeader) && !m.isRead()) {
                                                count++;
                                            }
                                        }
                                        if (count > 0) {
                                            messagesChipHelper.show(count);
                                        }
                                    }
                                }
                            }
                            break;
                        // Older history is added at the top, so the visible row moves down by the
                        // growth. Example: 60 rows become 110, so index 5 becomes 55 and the same
                        // message stays in view. Date headers count in both sizes.
                        case SET_SCROLL_POSITION_TO_ACCOUNT_FOR_EXTENDED_HISTORY:
                            oldPos = messageListView.getLastVisibleScrollPosition();
                            int oldCount = getListView().getCount();
                            int delta = messages.size() - oldCount;
                            messagesAdapter.underlyingDataChanged(convo, messages);
                            if (oldPos != null && delta > 0) {
                                oldPos.setIndex(oldPos.getIndex() + delta);
                                messageListView.scrollTo(oldPos);
                            }
                            break;
                        case FORCE_SCROLL_TO_BOTTOM:
                            // Used after a message is saved, so the sender always sees their
                            // newest message.
                            messagesAdapter.underlyingDataChanged(convo, messages);
                            messageListView.scrollToBottom(messages.size() - 1);
                            break;
                    }
                }
                // Reads convo again on the main thread; when its message list is empty the screen
                // closes instead of showing an empty list.
                if (convo != null && !convo.getMessages().isEmpty()) {
                    refreshAttachmentsDisplay();
                } else {
                    // If we've deleted a draft, there will be no messages in this conversation. In that
                    // case, close the screen.
                    clearRestoreStateAndCloseDialog();
                }
                prepareMessagesTrace.finish();
            }
        }.execute();
    }

    /**
     * Inserts date header entries into the message list: one before the earliest message, and one
     * before each message that is from "yesterday" relative to the message before it or more than
     * one day after it.
     */
    private void insertDateHeaders(List<PMDMessage> messages) {
        if (messages.isEmpty()) {
            return;
        }

        // date insert #1: push the first day message to the top of the list.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM dd, yyyy");
        // The first message's date is both the first header and the anchor for comparisons.
        LocalDateTime lastMessageDate = new LocalDateTime(messages.get(0).getCreateTime());
        // Header rows are PMDMessage objects made from the formatted date string; populateList's
        // unread counting skips them through their non-blank dateHeader.
        messages.add(0, new PMDMessage(PMDUtils.convertDateString(lastMessageDate, formatter)));

        // date insert #2: step through the message list,
        // look for daily event intervals and yesterday/today event intervals.

        int size = messages.size();
        // we begin at 2 because #1 was pushed to the top, the 0th index, and it becomes the anchor for this step below
        for (int i = 2; i < size; ++i) {
            LocalDateTime currentMessageDate = new LocalDateTime(messages.get(i).getCreateTime());
            boolean isForcedHeader = PMDUtils.isYesterday(lastMessageDate, currentMessageDate);
            int daysBetweenMessages = Days.daysBetween(lastMessageDate.toLocalDate(), currentMessageDate.toLocalDate()).getDays();
            // Days.daysBetween counts calendar dates here, so messages on adjacent dates give 1.
            // The isYesterday check is what catches that case.
            if (isForcedHeader || daysBetweenMessages > 1) {
                // insert the header in front of the current message
                messages.add(i, new PMDMessage(PMDUtils.convertDateString(currentMessageDate, formatter)));
                // size must grow with each insert, or the last messages would be skipped.
                size++;
                lastMessageDate = currentMessageDate;
                // we added a date header, this moves current message down. to compensate, we increase index.
                i++;
            } else {
                lastMessageDate = currentMessageDate;
            }
        }
    }

    /**
     * Sets the block flags, the joined and left name lists, the last-from-me flag and the
     * conversation's access flag. These are computed on the list order as received, then the list
     * is sorted by PMDMessage's natural order at the end.
     */
    private void formatMessagesForDisplay(List<PMDMessage> messages) {

        TimeTrace formatMessagesTrace = performanceMonitoring.startTrace("FormatMessages");
        int size = messages.size();
        formatMessagesTrace.putMetric("MessageCount", size);
        PMDMessage lastMessageFromMe = null;

        HashSet<String> previousMessageMessagingIds = new HashSet<String>();
        for (int i = 0; i < size; ++i) {
            PMDMessage message = messages.get(i);
            ArrayList<String> leftInits = new ArrayList<String>();
            ArrayList<String> joinedInits = new ArrayList<String>();
            HashSet<String> messagingIds = new HashSet<String>();
            if (i == 0) {
                // The first message starts a block and seeds the previous-participant set from its
                // own participants, so nobody counts as joined on it.
                message.getDisplayInfo().isFirstMessageOfCurrentBlock = true;
                for (final ConversationParticipant cp : message.getParticipants().getParticipants()) {
                    previousMessageMessagingIds.add(cp.getMessagingId());
                }
            } else {
                // Two consecutive messages from me stay in one block. Otherwise messages are
                // grouped by equal fromUniqueId, which must be non-null on the earlier message.
                if (messages.get(i - 1).isFromMe() && message.isFromMe()) {
                    message.getDisplayInfo().isFirstMessageOfCurrentBlock = false;
                } else {
                    final String prevUniqueId = messages.get(i - 1).fromUniqueId;
                    message.getDisplayInfo().isFirstMessageOfCurrentBlock = !prevUniqueId.equals(message.fromUniqueId);
                }
            }
            // Only the last message checks current group membership. Members of non-deleted groups
            // not in the previous set are listed as joined. Group-member participants no longer in
            // any such group, whose group record still exists, are listed as left.
            if (i == size - 1) {
                message.getDisplayInfo().isLastMessageOfCurrentBlock = true;
                message.getDisplayInfo().isLastMessageInConversation = true;
                for (final long groupId : message.getParticipants().getGroupIds()) {
                    Group convoGroup = DatabaseHelper.get().getGroups().getGroupOrRouter(groupId, getApplicationContext());
                    if (convoGroup != null && !convoGroup.getDeleted()) {
                        for (GroupMember groupMember : DatabaseHelper.get().getGroups().getGroupMembersForGroup(groupId, getApplicationContext())) {
                            messagingIds.add(groupMember.getMessagingId());
                            if (!previousMessageMessagingIds.contains(groupMember.getMessagingId())) {
                                joinedInits.add(groupMember.getName());
                            }
                        }
                    }
                }

                for (ConversationParticipant cp : messages.get(i).getParticipants().getGroupMembers()) {
                    if (!messagingIds.contains(cp.getMessagingId()) && DatabaseHelper.get().getGroups().getGroupOrRouter(cp.getGroupId(), getApplicationContext()) != null) {
                        leftInits.add(cp.getName());
                    }
                }
                final boolean isOpen = isGroupConversationOpen(messagingIds, message.getParticipants().getImmutableParticipants());
                // Access is granted for non-group conversations (group id 0 or less), when the
                // group check passes, or when the user has the patient role.
                convo.setCanAccessGroupConversation(message.getGroupConversationId() <= 0 || isOpen || RoleUtils.isPatient(getApplicationContext()));
            } else {
                // Mirrors the first-of-block rule, looking at the next message instead of the
                // previous one.
                if (messages.get(i + 1).isFromMe() && message.isFromMe()) {
                    message.getDisplayInfo().isLastMessageOfCurrentBlock = false;
                } else {
                    final String nextUniqueId = messages.get(i + 1).fromUniqueId;
                    message.getDisplayInfo().isLastMessageOfCurrentBlock = !nextUniqueId.equals(message.fromUniqueId);
                }
                // True when the next message belongs to a different conversation id. Only then are
                // join and leave names worked out, by comparing this message's participants with
                // the next one's.
                boolean sms = message.getConversationId() != messages.get(i + 1).getConversationId();
                for (ConversationParticipant cp : messages.get(i + 1).getParticipants().getParticipants()) {
                    messagingIds.add(cp.getMessagingId());
                    if (sms && !previousMessageMessagingIds.contains(cp.getMessagingId())) {
                        joinedInits.add(cp.getName());
                    }
                }
                if (sms) {
                    for (ConversationParticipant cp : messages.get(i).getParticipants().getParticipants()) {
                        if (!messagingIds.contains(cp.getMessagingId())) {
                            leftInits.add(cp.getName());
                        }
                    }
                }
                // The next message's participant ids become the previous set for the following
                // iteration.
                previousMessageMessagingIds = messagingIds;
            }
            // Messages with id 0 or less are pending uploads and never become the last-from-me
            // message.
            if (message.isFromMe() && message.getId() > 0) {
                lastMessageFromMe = message;

            }
            message.getDisplayInfo().joinedInits = joinedInits;
            message.getDisplayInfo().leftInits = leftInits;


        }

        // mark our last message in this conversation
        if (lastMessageFromMe != null) {
            lastMessageFromMe.getDisplayInfo().isLastMessageFromMeInConversation = true;
        }
        Collections.sort(messages);
        formatMessagesTrace.finish();
    }

    private boolean isGroupConversationOpen(HashSet<String> messagingIds, List<ConversationParticipant> participants) {
        if (messagingIds.contains(getMessagingId())) {
            return true;
        }
        for (ConversationParticipant cp : participants) {
            if (getMessagingId().equals(cp.getMessagingId())) {
                return messagingIds.isEmpty() && participants.size() == 1 ? false : true;
            }
        }
        return false;
    }

    private static void addChildBubbleView(Conversation conversation, LayoutInflater inflater, int index, boolean overflow,
                                           int remainingParticipants, ConversationParticipant participant, ViewGroup parent,
                                           boolean isFromGroup) {
        // Inflated without attaching; the view is added to the parent at the end with index -1.
        View v = inflater.inflate(R.layout.messages_header_participant_bubble_layout, parent, false);
        TextView tv = (TextView) v.findViewById(R.id.message_header_initials_bubble);
        // Overflow bubbles show a count such as "+ 3", unless at most one person remains and a
        // participant is given, in which case that person's initials are shown.
        if (overflow) {
            if (remainingParticipants <= 1 && participant != null) {
                tv.setText(participant.getInitials());
                if (conversation.isMessagingIdOfPatient(participant.getMessagingId())) {
                    tv.setBackgroundResource(R.drawable.messages_header_circle_for_initials_patient);
                }
            } else {
                tv.setText(String.format("+ %d", remainingParticipants));
            }
        } else {
            // Group bubbles show an image instead of initials. Patient participants get the
            // patient circle background in both branches.
            if (isFromGroup) {
                ImageView iv = (ImageView) v.findViewById(R.id.messages_header_circle_image);
                iv.setVisibility(View.VISIBLE);
            } else {
                tv.setText(participant.getInitials());
                if (conversation.isMessagingIdOfPatient(participant.getMessagingId())) {
                    tv.setBackgroundResource(R.drawable.messages_header_circle_for_initials_patient);
                }
            }
        }
        parent.addView(v, -1);
    }

    private static ViewGroup createParticipantBubbles(Conversation convo, ConversationParticipants conversationParticipants, AppCompatActivity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        try {
            // Clearing the previous custom view first keeps an old header from showing during the
            // rebuild.
            activity.getSupportActionBar().setCustomView(null);
        } catch (NullPointerException e) {
            // some Android versions have problems with nulling out custom views
            // there's nothing we can do about it, so just suppress for now
        }
        ViewGroup parentContainer = (ViewGroup) inflater.inflate(R.layout.messages_header_participants_container, null, false);
        ViewGroup vg = (ViewGroup) parentContainer.getParent();
        if (vg != null) {
            vg.removeView(parentContainer);
        }

        GroupsTableHelper gdb = DatabaseHelper.get().getGroups();
        // The total covers other direct participants plus every member of every group. It is
        // reduced as bubbles are placed, so the overflow bubble shows how many remain.
        int totalBubbles = conversationParticipants.getImmutableParticipantsWithoutMe(activity).size();
        for (long groupId : conversationParticipants.getGroupIds()) {
            totalBubbles += gdb.getGroupMembersForGroup(groupId, activity).size();
        }

        int bubblesSeen = 0;
        boolean maxBubblesExceeded = false;
        for (ConversationParticipant participant : conversationParticipants.getImmutableParticipantsWithoutMe(activity)) {
            // the last bubble shows the overflow count
            if (bubblesSeen >= MAX_BUBBLES - 1) {
                maxBubblesExceeded = true;
            }
            addChildBubbleView(convo, inflater, bubblesSeen, maxBubblesExceeded, totalBubbles, participant, parentContainer, false);
            if (maxBubblesExceeded) {
                break;
            }
            totalBubbles--;
            bubblesSeen++;
        }

        // Group bubbles are added only if direct participants did not already fill the cap. Each
        // placed group subtracts its member count from the remaining total.
        if (!maxBubblesExceeded) {
            for (long groupId : convo.getConversationParticipants().getGroupIds()) {
                if (bubblesSeen >= MAX_BUBBLES - 1) {
                    maxBubblesExceeded = true;
                }
                addChildBubbleView(convo, inflater, bubblesSeen, maxBubblesExceeded, totalBubbles, null, parentContainer, true);
                if (maxBubblesExceeded) {
                    break;
                }
                totalBubbles -= gdb.getGroupMembersForGroup(groupId, activity).size();
                bubblesSeen++;
            }
        }

        // Moves each bubble toward the centre by a quarter of its width per step. Example: 3
        // bubbles of width 40 give centre 1 and step 10, so the shifts are +10, 0 and -10, making
        // the outer bubbles overlap the middle one.
        float originRelativeToCenter = (float) (parentContainer.getChildCount() - 1) / 2f;
        for (int i = 0; i < parentContainer.getChildCount(); i++) {
            View view = parentContainer.getChildAt(i);
            float overlap = view.getLayoutParams().width * 0.25f;
            float overlapDiffFromPivot = ((originRelativeToCenter - i) * overlap);
            view.setTranslationX(view.getTranslationX() + overlapDiffFromPivot);
        }
        return parentContainer;
    }

    private void updateComposeAndActionBar() {
        // Also guards updateComposeBarView, which dereferences convo.
        if (convo == null) {
            return;
        }

        updateComposeBarView();
        invalidateOptionsMenu();

        // try to set the painting for the top bar of this conversation
        buildConversationParticipantsBar(convo, true, goToParticipantsScreen, this);

        LinearLayout aboutPatientButton = (LinearLayout) findViewById(R.id.messages_about_patient_holder);
        TextView aboutPatientLabel = (TextView) findViewById(R.id.message_about_patient_name);
        ImageView aboutPatientDetailsIButton = (ImageView) findViewById(R.id.message_about_patient_icon);
        // Both patient bars are reset to hidden, with no click action, on every call, so only the
        // branch below that applies shows one.
        aboutPatientButton.setVisibility(View.GONE);
        aboutPatientButton.setOnClickListener(null);
        aboutPatientDetailsIButton.setVisibility(View.GONE);

        LinearLayout demographicsHolder = (LinearLayout) findViewById(R.id.messages_with_patient_holder);
        ImageView demographicsIButton = (ImageView) findViewById(R.id.message_with_patient_icon);
        demographicsHolder.setVisibility(View.GONE);
        demographicsHolder.setOnClickListener(null);
        demographicsIButton.setVisibility(View.GONE);
        // A conversation with a patient who has a server id shows the with-patient bar. Otherwise
        // an about-patient id above 0 shows the regarding bar, and a patient-role user with
        // neither gets the practice disclaimer.
        if (convo.isMessageWithPatientThatHasServerID()) {
            displayWithPatientInfoBar(convo.getWithPatientId());
        } else {
            long aboutPatientId = convo.getAboutPatient();
            aboutPatientLabel.setText(PMDUtils.getRegardingPatientText(convo.getAboutPatientName().toString()));
            fromPatientScreen = getIntent().getBooleanExtra("fromPatientScreen", false);
            if (aboutPatientId > 0) {
                aboutPatientButton.setVisibility(View.VISIBLE);
                if (!fromPatientScreen) {
                    aboutPatientDetailsIButton.setVisibility(View.VISIBLE);
                    // The click loads the patient asynchronously. If the record is found, the
                    // patient screen opens; if not, DIALOG_ABOUT_PATIENT shows the name, date of
                    // birth and sex stored on the conversation.
                    aboutPatientButton.setOnClickListener(v ->
                            new LoadPatientTask(getApplicationContext(), convo.getAboutPatient()) {
                                @Override
                                protected void onPatientLoaded(Patient patient) {
                                    if (patient != null) {
                                        PatientScreen.newIntent(MessageScreen.this, patient)
                                                .withAllowCreateVisit()
                                                .withIsFromVisit()
                                                .withHideMoreVisitActions()
                                                .startActivity(MessageScreen.this);

                                    } else {
                                        MessageScreen.this.showDialog(DIALOG_ABOUT_PATIENT);
                                    }
                                }
                            }.execute());
                }
            } else if (RoleUtils.isPatient(getApplicationContext())) {
                displayPracticeDisclaimerInfoBar();
            }
        }
        // Added this hack in here because at this point the adapter potentially has had time to populate this id in the action bar. This might not work in the future if any changes to the framework occur
        View yourActionBar = findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
        if (yourActionBar != null) {
            yourActionBar.setOnClickListener(goToParticipantsScreen);
        } else if (!shouldDisplayChatBubbles() && getSupportActionBar() != null){ //if we are not displaying chat bubbles a click off of the title should let you go into the participants
            CharSequence title = getSupportActionBar().getTitle(); //grab the title
            ArrayList<View> outViews = new ArrayList<View>();
            // Finds every view whose text matches the title and uses the first one; the title gets
            // end ellipsizing and the participants click.
            getWindow().getDecorView().findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT); //find all
            if (outViews.size() > 0) {
                TextView tv = (TextView) outViews.get(0); //grab the first one because it will be the title of the acton bar.
                tv.setEllipsize(TextUtils.TruncateAt.END); //this will truncate the title
                tv.setOnClickListener(goToParticipantsScreen);
            }
        }
    }

    private void displayWithPatientInfoBar(long withPatientId) {
        // The holder is hidden until the patient loads, so an outdated name is not shown in the
        // meantime.
        View demographicsHolder = findViewById(R.id.messages_with_patient_holder);
        TextView patientNameLabel = (TextView) findViewById(R.id.message_with_patient_name);
        ImageView withPatientDetailsIButton = (ImageView) findViewById(R.id.message_with_patient_icon);

        if (demographicsHolder != null) {
            demographicsHolder.setVisibility(View.GONE);
        }

        new LoadPatientTask(getApplicationContext(), withPatientId) {
            @Override
            protected void onPatientLoaded(Patient patient) {
                String name = null;
                // The loaded patient's name is preferred. The conversation's stored name is used
                // only when the patient record is null, not when it exists with a blank name.
                if (patient != null) {
                    if (!StringUtils.isBlank(patient.getName(MessageScreen.this))) {
                        name = patient.getName(MessageScreen.this);
                    }
                } else if (convo != null && !StringUtils.isBlank(convo.getWithPatientName())) {
                    name = convo.getWithPatientName();
                }

                if (!StringUtils.isBlank(name)) {
                    if (patientNameLabel != null) {
                        patientNameLabel.setText(PMDUtils.getWithPatientText(name));
                        patientNameLabel.setVisibility(View.VISIBLE);
                        patientNameLabel.setOnClickListener(goToPatientDetailsScreen);
                    }
                    if (withPatientDetailsIButton != null) {
                        withPatientDetailsIButton.setVisibility(View.VISIBLE);
                        withPatientDetailsIButton.setOnClickListener(goToPatientDetailsScreen);
                    }
                    if (demographicsHolder != null) {
                        demographicsHolder.setVisibility(View.VISIBLE);
                        demographicsHolder.setOnClickListener(goToPatientDetailsScreen);
                    }
                } else {
                    if (patientNameLabel != null) {
                        patientNameLabel.setVisibility(View.GONE);
                    }
                    if (withPatientDetailsIButton != null) {
                        withPatientDetailsIButton.setVisibility(View.GONE);
                    }
                    if (demographicsHolder != null) {
                        demographicsHolder.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();
    }

    private void displayPracticeDisclaimerInfoBar() {
        final View container = findViewById(R.id.patient_disclaimer_container);
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        final TextView disclaimer = (TextView) findViewById(R.id.patient_disclaimer);
        if (disclaimer != null) {
            disclaimer.setVisibility(View.GONE);
        }
        // Both views stay hidden unless the background lookup returns a non-blank disclaimer. The
        // first participant with a disclaimer in their away record wins.
        new PMDAsyncTask<Void, String>(Threading.WorkType.DATABASE) {
            @Override
            protected String doInBackground(Void v) {
                for (ConversationParticipant participant : convo.getConversationParticipants().getParticipants()) {
                    AwayMessage awayMessage = DatabaseHelper.get().getAwayMessages().getAwayMessage(participant.getMessagingId(), getApplicationContext());
                    if (awayMessage != null && !StringUtils.isBlank(awayMessage.getPatientDisclaimer())) {
                        return awayMessage.getPatientDisclaimer();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String patientDisclaimer) {
                if (container != null && disclaimer != null && !StringUtils.isBlank(patientDisclaimer)) {
                    disclaimer.setText(patientDisclaimer);
                    container.setVisibility(View.VISIBLE);
                    disclaimer.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Null until the first populateList finishes on the main thread; the messages-reloaded
     * receiver resets it to force a rebuild.
     */
    private MessagesAdapter messagesAdapter;

    private void handleMessageClicked(PMDMessage toggledMessage) {
        // Tapping any unread message marks the whole conversation read, not just that message.
        if (toggledMessage != null && !toggledMessage.isRead()) {
            Singletons.getLogger().verbose(LOG_TAG, "Clicked unread message");
            markAllMessagesInConversationAsRead(convoId);
        }
        if (toggledMessage != null && messageIdToHighlight != null && toggledMessage.getId() == messageIdToHighlight) {
            nullOutAndNotifyMessageIdToHighlight();
        }
    }

    private void handleMessageBodyShowMoreClicked(PMDMessage toggledMessage) {
        if (toggledMessage != null) {
            startActivity(MessageShowMoreScreen.newIntent(this, toggledMessage.getLocalMessageID()));
        }
    }

    private void createMessageAdapter(List<PMDMessage> messages) {
        // The anonymous subclass sends the adapter's dialog requests to this activity's managed
        // dialogs, so onCreateDialog handles them.
        messagesAdapter = new MessagesAdapter(getActivity(), this.convo, messages, messageLoadAttachmentsHandler, messageIdToHighlight) {
            @Override
            protected void showDialog(int dialogId) {
                MessageScreen.this.showDialog(dialogId);
            }
        };
        // Playing audio on an unread message counts as reading it: the conversation is marked read
        // and the highlight is cleared.
        messagesAdapter.setListener(new MessagesAdapter.Listener() {
            @Override
            public void onAudioPlaybackStarted(PMDMessage toggledMessage) {
                if (toggledMessage != null && !toggledMessage.isRead()) {
                    markAllMessagesInConversationAsRead(convoId);
                    nullOutAndNotifyMessageIdToHighlight();
                }
            }
        });
        // Row clicks and message-body clicks share one handler, as do row and body long presses.
        // Each looks the message up by position through the list view.
        UniversalConverter converter = UniversalConverterFactory.create(messagesAdapter, getListView());
        converter.setItemClickedListener((adapter, item, holder, position) -> handleMessageClicked((PMDMessage) getListView().getItemAtPosition(position)));
        messagesAdapter.setMessageBodyOnClickListener((adapter, item, holder, position) -> handleMessageClicked((PMDMessage) getListView().getItemAtPosition(position)));
        messagesAdapter.setMessageBodyOnLongClickListener((adapter, item, holder, position) -> {
            handleLongClick(position);
            return true;
        });
        messagesAdapter.setMessageBodyShowMoreOnClickListener((adapter, item, holder, position) -> handleMessageBodyShowMoreClicked((PMDMessage) getListView().getItemAtPosition(position)));
        converter.setItemLongClickedListener((adapter, item, holder, position) -> {
            handleLongClick(position);
            return true;
        });
    }

    private void handleLongClick(int position) {
        PMDMessage toggledMessage = (PMDMessage) getListView().getItemAtPosition(position);
        // A long press marks unread messages read, clears the highlight, records the message and
        // its text for the options, and opens the message options dialog.
        if (toggledMessage != null) {
            if (!toggledMessage.isRead()) {
                Singletons.getLogger().verbose(LOG_TAG, "Long clicked unread message");
                markAllMessagesInConversationAsRead(convoId);
            }
            nullOutAndNotifyMessageIdToHighlight();
            currentlySelectedText = toggledMessage.getBody(getApplicationContext(), false).text;
            currentlySelectedMessage = toggledMessage;
            showDialog(DIALOG_SHOW_MESSAGE_OPTIONS);
        }
    }

    private void nullOutAndNotifyMessageIdToHighlight() {
        messageIdToHighlight = null;
        // Requires the adapter to exist; the adapter holds its own copy of the highlight id, so
        // both are cleared before the redraw.
        messagesAdapter.messageIdToHighlight = null;
        messagesAdapter.notifyDataSetChanged();
    }

    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> changedDataTypes, boolean wasSuccessful) {
        // Only message changes reload the list. Away data changes refresh the disclaimer, and only
        // for patient-role users.
        if (changedDataTypes.contains(SyncFetchIntentService.DATABASE_MESSAGES)) {
            populateList(ScrollPositionBehavior.KEEP_SCROLL_POSITION, "from handleDownloadedChangesToDatatype");
        }
        if (changedDataTypes.contains(SyncFetchIntentService.DATABASE_AWAY) && RoleUtils.isPatient(getApplicationContext())) {
            displayPracticeDisclaimerInfoBar();
        }
    }

    private MessageLoadAttachmentsHandler messageLoadAttachmentsHandler;

    /**
     * Static, holding the activity explicitly. It runs on the worker looper, so each message
     * carries one attachment row's data package and decoding stays off the main thread.
     */
    public static final class MessageLoadAttachmentsHandler extends Handler {

        private final MessageScreen activity;

        public MessageLoadAttachmentsHandler(Looper looper, MessageScreen activity) {
            super(looper);
            this.activity = activity;
        }

        @Override
        public final void handleMessage(Message inputMessage) {
            DataPackageAttachment dataPackage = (DataPackageAttachment) inputMessage.obj;

            // Rows scrolled off screen since the request was posted are skipped.
            if (!dataPackage.isStillOnScreen()) {
               return;
            }

            Pair<Bitmap, String> result = dataPackage.getFromCache();

            // not cached yet; load it unless it is still waiting to be downloaded
            if (result == null && !dataPackage.getAttachmentStatus().equals(AttachmentStatus.PENDING_DOWNLOAD))
            {
                try {

                    // GIFs are decrypted whole into the export directory under their own file name
                    // and passed on as a path with no bitmap; this result is not written to the
                    // cache.
                    if (dataPackage.getFilepath().endsWith(".gif"))
                    {
                        File desiredPath = PMDUtils.decryptToDirectory(activity.getApplicationContext(), dataPackage.getFilepath(), activity.getExportDirectory(), StringUtils.substringAfterLast(dataPackage.getFilepath(), "/"));
                        result = new Pair<>(null, desiredPath.getAbsolutePath());
                    }
                    else {
                        result = readThumbnail(activity.getApplicationContext(), dataPackage.getFilepath());
                        dataPackage.updateCache(result);
                    }

                } catch (Exception e) {
                    Bitmap resultBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pa_encryption_error_rectangle);
                    result = new Pair<>(resultBitmap, null);
                    dataPackage.setAttachmentStatus(AttachmentStatus.DECRYPT_ERROR);
                    // pass the result to the UI thread
                    activity.runOnUiThread(new AttachmentFieldUpdater(dataPackage, result, false));
                    PMDUtils.logError(e, "Could not load/decrypt bitmap for attachment: " + dataPackage.getFilepath());
                    return;
                }
            }

            // A pending download with nothing cached leaves result null, so the row gets no
            // update.
            if (result != null) {
                // The database lookup only decides the video flag; a missing attachment record is
                // treated as not a video.
                Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(activity.getApplicationContext(), dataPackage.getLocalAttachmentId());

                if (attachment != null) {
                    boolean isVideo = PMDAttachmentUtils.isVideoFile(attachment.getFilepath());
                    activity.runOnUiThread(new AttachmentFieldUpdater(dataPackage, result, isVideo));
                }
                else
                {
                    activity.runOnUiThread(new AttachmentFieldUpdater(dataPackage, result, false));
                }
            }
        }

        private Pair<Bitmap, String> readThumbnail(Context applicationContext,
                                                   String filepath)
                throws IOException {
            // Decodes from a temporary decrypted copy. RGB_565 uses two bytes per pixel, half of
            // ARGB_8888.
            File decryptedThumbnail = PMDUtils.getTempDecryptedThumbnail(applicationContext, filepath, true);
            FileInputStream stream;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                stream = new FileInputStream(decryptedThumbnail);
                try {
                    FileDescriptor fd = stream.getFD();
                    return new Pair<>(
                            BitmapFactory.decodeFileDescriptor(fd, null, opts),
                            decryptedThumbnail.getAbsolutePath());
                } finally {
                    // The stream is closed before the temporary file is deleted in the outer
                    // finally, and the file is deleted whether decoding succeeded or not.
                    stream.close();
                }
            } finally {
                if (decryptedThumbnail != null) {
                    decryptedThumbnail.delete();
                }
            }
        }
    }

    private ScrollingListView messageListView;

    /**
     * Lazy: the first call finds the view and attaches the scroll and pull-to-refresh listeners
     * exactly once; later calls just return it.
     */
    public final ListView getListView() {
        if (messageListView == null) {
            this.messageListView = (ScrollingListView) findViewById(R.id.messages_list);
            this.messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public final void onScrollStateChanged(AbsListView absListView, int scrollstate) {
                }

                @Override
                public final void onScroll(AbsListView absListView, int firstVisible, int numberVisible, int totalItems) {
                    // firstVisible + numberVisible is one past the last visible index; the chip
                    // helper compares it to the adapter's count.
                    messagesChipHelper.checkSelfHide(firstVisible + numberVisible);
                }
            });
            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.messages_refresh_layout);
            // Load more history on pull to refresh
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                // Guards against a second refresh starting while one is running, because every
                // pull would request more history.
                boolean loading = false;

                @Override
                public void onRefresh() {
                    if (loading || messageListView == null) {
                        return;
                    }
                    loading = true;
                    final int currentCount = messageListView.getCount();
                    new PMDSimpleAsyncTask(Threading.WorkType.DATABASE) {
                        @Override
                        protected void doInBackground() {
                            // currentCount includes date header rows, so the request is a little
                            // larger than the number of real messages shown.
                            Long visibleLimit = DatabaseHelper.get().getMessages().loadMoreMessagesFromConversation(convoId, currentCount + 1, getApplicationContext());
                            setMessageLimit(visibleLimit);
                            // populateList starts its own task, so this task's onPostExecute can
                            // stop the spinner before the list has updated.
                            populateList(ScrollPositionBehavior.SET_SCROLL_POSITION_TO_ACCOUNT_FOR_EXTENDED_HISTORY, "from getListView");
                        }

                        @Override
                        protected void onPostExecute() {
                            refreshLayout.setRefreshing(false);
                            loading = false;
                        }
                    }.execute();

                }
            });
        }
        return this.messageListView;
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DISCARD_MESSAGE:
                AlertDialog.Builder discardBuilder = new AlertDialog.Builder(this);
                discardBuilder.setMessage(R.string.message_compose_leave_screen)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.discard_undo_changes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id) {
                                        clearRestoreStateAndCloseDialog();
                                    }
                                })
                        .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog = discardBuilder.create();
                break;
            // Opens the participants screen as a side effect and returns a null dialog.
            case R.id.actionBarOptionParticipants:
                displayParticipants(convoId, this);
                break;
            case DIALOG_SHOW_MESSAGE_OPTIONS:
                // For a message about or with a patient, the third option is relabelled "Archive".
                // Choosing it still calls the same delete path.
                String[] optionsArray = getResources().getStringArray(R.array.message_options);
                if (currentlySelectedMessage != null && (currentlySelectedMessage.getAboutPatient() > 0 || currentlySelectedMessage.getWithPatient() > 0)) {
                    optionsArray[2] = "Archive";
                }
                final ArrayAdapter<String> optionsArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, optionsArray) {
                    @Override
                    public boolean isEnabled(int position) {
                        if (position == 2) {
                            // Disable archive option, if there is no valid currently selected message or if the selected
                            // message is still in the upload queue (ID value <= 0 indicates the message is still in the
                            // upload queue, so we can't archive it yet)
                            return currentlySelectedMessage != null && currentlySelectedMessage.getId() > 0;
                        }
                        return true;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Greys out the row whose isEnabled is false, so a pending message's third
                        // option looks disabled as well as being unclickable.
                        View rowView = super.getView(position, convertView, parent);
                        rowView.setEnabled(isEnabled(position));
                        return rowView;
                    }
                };
                AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(this);
                optionsBuilder.setTitle("Message options")
                        .setCancelable(true)
                        .setAdapter(optionsArrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Forwarding first sets the raw text, then replaces it with the
                                // formatted forward text built from the sender name and body,
                                // together with the attachment ids. The recipient search opens for
                                // result code 10, which onActivityResult handles.
                                if (which == 0) { // forward this message
                                    boolean isPatient = currentlySelectedMessage != null && (currentlySelectedMessage.getWithPatient() > 0 || currentlySelectedMessage.getAboutPatient() > 0);
                                    MessageScreen messageScreen = MessageScreen.this;
                                    ComposeSingleMessageScreenIntentHelper composeScreenHelper = ComposeSingleMessageScreen.newIntent(messageScreen);
                                    // set up the composeScreen to continue composing this forwarded message
                                    composeScreenHelper.withForwardMessage(currentlySelectedText);
                                    if (currentlySelectedMessage != null) {
                                        composeScreenHelper.withForwardAttachmentLocalIds(currentlySelectedMessage.getAttachmentLocalIds());
                                        String selectedText = currentlySelectedText != null ? currentlySelectedText : "";
                                        composeScreenHelper.withForwardMessage(getString(R.string.Messages_ForwardFormat,
                                                currentlySelectedMessage.fromName, selectedText).trim());
                                    }
                                    // the chooseRecipientScreenIntentHelper helps us pass the above to the new recipient screen
                                    MessagingParticipantSearchableListScreen.newIntent(messageScreen, false)
                                            .withBaseTitle(R.string.list_title_participant_list).withIsMAAP(isPatient).withIsForward()
                                            .withNewMessageFollowUp(composeScreenHelper)
                                            .forActivityResult()
                                            .start(messageScreen, 10);
                                } else if (which == 1) { //copy this message
                                    // Copies the body captured at long press as a plain text clip.
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("simple text", currentlySelectedText);
                                    clipboard.setPrimaryClip(clip);
                                } else if (which == 2) { // delete this message
                                    deleteCurrentMessageId(MessageScreen.this);
                                }
                            }
                        });
                dialog = optionsBuilder.create();
                break;
            case DIALOG_ABOUT_PATIENT:
                AlertDialog.Builder aboutPatientBuilder = new AlertDialog.Builder(this);
                // Fallback used when the patient record cannot be loaded; it shows the details
                // stored on the conversation.
                aboutPatientBuilder.setMessage(convo.getAboutPatientName() + "\nDOB: "
                        + convo.getAboutPatientDOB() + "\nSex: " + convo.getAboutPatientSex())
                        .setCancelable(true);
                dialog = aboutPatientBuilder.create();
                break;
            case DIALOG_WITH_PATIENT:
                AlertDialog.Builder withPatientBuilder = new AlertDialog.Builder(this);
                withPatientBuilder.setMessage(convo.getWithPatientName() + "\nDOB: "
                        + convo.getWithPatientDOB() + "\nSex: " + convo.getWithPatientSex())
                        .setCancelable(true);
                dialog = withPatientBuilder.create();
                break;
            case DIALOG_NO_SPACE_ON_DEVICE:
                AlertDialog.Builder spaceBuilder = new AlertDialog.Builder(this);
                spaceBuilder.setMessage(R.string.message_attachment_free_space)
                        .setCancelable(true)
                        .setNeutralButton("OK", (dialog1, id12) -> { });
                dialog = spaceBuilder.create();
                break;
        }
        return dialog;
    }

    public static void displayParticipants(String convoId, final AppCompatActivity activity) {
        MessagesParticipantsScreen.newIntent(activity)
                .withConvoId(convoId)
                .startActivity(activity);
    }

    private void deleteCurrentMessageId(final Context context) {
        // The delete runs on the database thread. Afterwards the screen closes if the conversation
        // has no messages left; otherwise the list reloads in place.
        new PMDSimpleAsyncTask(Threading.WorkType.DATABASE) {
            @Override
            protected void doInBackground() {
                if (currentlySelectedMessage != null) {
                    // 3: delete action
                    saveInDatabaseAndSync(currentlySelectedMessage, ACTION_DELETE, context);
                    DatabaseHelper.get().getMessages().refreshCache(getApplicationContext(), convo.getGroupConvoOrRegularConvoIdString());
                }
            }

            @Override
            protected void onPostExecute() {
                if (convo != null && convo.getMessages().isEmpty()) {
                    clearRestoreStateAndCloseDialog();
                } else {
                    populateList(ScrollPositionBehavior.KEEP_SCROLL_POSITION, "from deleteCurrentMessageId");
                }
            }
        }.execute();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of any launched screen clears the selected text and skips all other
        // handling.
        if (resultCode == RESULT_CANCELED) {
            // Allow the user to come back to this screen since they backed out of choosing a recipient
            currentlySelectedText = "";
            return;
        }
        if (requestCode == 8) {
            // handled by the second super call below
        } else if (requestCode == 10) {
            // the user has clicked a recipient from
            // the MessagingParticipantSearchableList screen
            // which POSSIBLY could have forwarded a previous message to them

            ActivityIntentHelper continuationIntent = MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data).getFollowUpIntent();
            // If the chosen recipient leads to a forward, the new conversation screen is started
            // and this one stays open. Otherwise this screen closes and the search screen's
            // follow-up intent is run.
            if (continuationIntent != null) {
                MessageScreenIntentHelper messageScreenIntentHelper = new MessageScreenIntentHelper(continuationIntent.getIntent());
                if (messageScreenIntentHelper.getIsForward()) {
                    messageScreenIntentHelper.startActivity(this);
                    return;
                }
            }
            clearRestoreStateAndCloseDialog();
            MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data).handleFollowUpIntent(this);
            return;
        } else if (requestCode != 13 && requestCode != 101) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startInviteActivity(MessageScreenIntentHelper messageScreenIntentHelper) {
        // Launched only when the intent asks for a follow-up share invite, passing the invited
        // contacts and two text values from the intent.
        if (messageScreenIntentHelper.getSendFollowUpShareInviteMessage()) {
            ShareInviteMessageActivity.newIntent(this,
                    PMDUtils.toListOfInvitedContacts(messageScreenIntentHelper.getInvitedContacts())
                    , messageScreenIntentHelper.getShareMessageSmsContent()
                    , messageScreenIntentHelper.getShareMessageAddContactText())
                    .startActivity(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        TimeTrace onNewIntentTrace = performanceMonitoring.startTrace("OnNewIntent");
        super.onNewIntent(intent);
        // setIntent must come before getIntentHelper, which reads getIntent(), or the old extras
        // would be used.
        setIntent(intent);

        MessageScreenIntentHelper messageScreenIntentHelper = getIntentHelper();

        convoId = messageScreenIntentHelper.getConvoId();
        localMessageId = messageScreenIntentHelper.getMessageLocalId();
        Singletons.getLogger().info(LOG_TAG, "Loading new intent for convoId: [" + convoId + "], localMessageId: [" + localMessageId + "]");

        // Captured before getMessages can change state; intent attachments are imported below only
        // when the screen was not opened through a local message.
        boolean hadMessageId = localMessageId != null;
        messageIdToHighlight = messageScreenIntentHelper.getMessageIdToHighlight();

        // Attachments from the previous conversation are dropped before the new draft is loaded.
        attachmentHandler.clearAttachments();
        getMessages("from onNewIntent");

        // With no local message and no usable conversation, the screen closes instead of showing
        // an empty list.
        if (localMessageId == null && (StringUtils.isEmpty(convoId) || convo == null)) {
            // there is no conversation to show; close the screen
            clearRestoreStateAndCloseDialog();
            finish();
            return;
        }

        // Uses the in-layout title holder (false) here; onResume later rebuilds the action bar
        // version through updateComposeAndActionBar.
        buildConversationParticipantsBar(convo, false, goToParticipantsScreen, this);
        populateList(ScrollPositionBehavior.KEEP_SCROLL_POSITION, "from onNewIntent");
        DatabaseHelper.get().getMessages().refreshCache(this, convoId);
        PMDMessage loadedDraft = loadDraft();
        if (loadedDraft != null) {
            String body = loadedDraft.getBody(this, false).text;
            composeViewHolder.setComposeBoxTextQuietly(body);
        } else {
            composeViewHolder.setComposeBoxTextQuietly(messageScreenIntentHelper.getMessageText());
            if (!hadMessageId) {
                checkIntentAttachments();
            }
        }

        if (messageScreenIntentHelper.getSendFollowUpShareInviteMessage()) {
            ShareInviteMessageActivity.newIntent(this,
                    PMDUtils.toListOfInvitedContacts(messageScreenIntentHelper.getInvitedContacts())
                    , messageScreenIntentHelper.getShareMessageSmsContent()
                    , messageScreenIntentHelper.getShareMessageAddContactText())
                    .startActivity(this);
        }

        if(convo != null) {
            buildAndSetAwayMessage();
        }
        onNewIntentTrace.finish();
    }

    private boolean shouldDisplayChatBubbles() {
        if (convo == null) {
            return false;
        }
        ConversationParticipants participants = convo.getConversationParticipants();
        // A null participants object leads to null groups, and the static check then returns
        // false.
        Collection<Group> groups = participants != null ? DatabaseHelper.get().getGroups().getGroupsAndRouters(participants.getGroupIds(), this.getApplicationContext()).values() : null;
        return shouldDisplayChatBubbles(convo, groups, participants, this);
    }

    private static boolean shouldDisplayChatBubbles(Conversation conversation, Collection<Group> groups, ConversationParticipants participants, AppCompatActivity activity) {
        // Bubbles are shown when other direct participants plus groups exceed one. Example: one
        // other person plus one group gives 2, so bubbles are shown; one other person alone gives
        // 1, so a text title is used.
        return conversation != null && groups != null && participants != null
                && participants.getImmutableParticipantsWithoutMe(activity).size() + groups.size() > 1;
    }

    /**
     * Requires a non-null conversation. It picks a text title or bubbles, and puts them in the
     * action bar or the layout's title holder depending on useActionBar.
     */
    public static void buildConversationParticipantsBar(final Conversation conversation, boolean useActionBar, View.OnClickListener onClickListener, final AppCompatActivity activity) {
        // set the painting for the top bar of this conversation
        ConversationParticipants participants = conversation.getConversationParticipants();
        if (participants != null) {
            Collection<Group> groups = DatabaseHelper.get().getGroups().getGroupsAndRouters(participants.getGroupIds(), activity).values();
            if (!shouldDisplayChatBubbles(conversation, groups, participants, activity)) {
                Spannable convoParticipantsDisplay = null;
                if (groups.size() == 1 && groups.contains(null)) { //(no group and one router)
                    convoParticipantsDisplay = new SpannableString("Group");
                } else {
                    convoParticipantsDisplay = conversation.getConversationParticipantsDisplayFullNames();
                }
                if (useActionBar) {
                    activity.getSupportActionBar().setTitle(convoParticipantsDisplay.toString());
                } else {
                    TextView titleName = (TextView) activity.findViewById(R.id.messages_title_name);
                    if (titleName != null) {
                        titleName.setText(convoParticipantsDisplay.toString());
                    }
                }
                // A text title turns off the custom view, so bubbles from an earlier call are no
                // longer shown.
                activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
                activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            } else {
                if (useActionBar) {
                    ViewGroup container = createParticipantBubbles(conversation, participants, activity);

                    if (container != null) {
                        container.setOnClickListener(onClickListener);
                    }
                    activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
                    activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
                    ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    activity.getSupportActionBar().setCustomView(container, layoutParams);
                    // Clear out previously cached convo name from the action bar
                    activity.getSupportActionBar().setTitle("");
                } else {
                    ViewGroup conversationBubbleContainer = (ViewGroup) activity.findViewById(R.id.messages_title_holder);
                    if (conversationBubbleContainer != null) {
                        // Old bubbles are removed before the new container is added, so repeated
                        // calls do not stack headers.
                        conversationBubbleContainer.removeAllViews();
                        ViewGroup container = createParticipantBubbles(conversation, participants, activity);
                        if (container != null) {
                            container.setOnClickListener(onClickListener);
                        }
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        conversationBubbleContainer.addView(container, layoutParams);
                    }
                }
            }
        }

        // when not using the action bar, make the title holder clickable as well
        if (!useActionBar) {
            ViewGroup actionBar = (ViewGroup) activity.findViewById(R.id.messages_title_holder);
            if (actionBar != null) {
                actionBar.setOnClickListener(onClickListener);
            }
        }
    }


    public static void handleOnCreateOptionsMenu(Menu menu, Conversation convo, AppCompatActivity activity) {
        activity.getMenuInflater().inflate(R.menu.conversationdetailsmenu, menu);
        if (convo != null) {
            // Assumes the inflated menu contains all three items; with a null conversation the
            // menu stays as inflated.
            menu.findItem(R.id.pending_participant_warning).setVisible(convo.hasPendingParticipants());

            boolean voiceAndVideoCallingEnabledForMessageScreen =
                UserPreferencesManager.voiceAndVideoCallingEnabled(activity) &&
                   (convo.getWithPatientId() > 0 || convo.isAnyoneOnMyContactList(activity));

            // Hide video and voice call icons if either:
            // - flag is not set to show
            // - conversation is not MAAP and is not with anyone on your contact list
            menu.findItem(R.id.video_call_icon).setVisible(voiceAndVideoCallingEnabledForMessageScreen);
            menu.findItem(R.id.voice_call_icon).setVisible(voiceAndVideoCallingEnabledForMessageScreen);
        }
    }

    public static void handleVideoOrVoiceMenuClick(MenuItem item, Conversation convo, AppCompatActivity activity) {
       // The setting is checked again at click time. Video versus voice depends only on which icon
       // was tapped.
       if (convo != null && UserPreferencesManager.voiceAndVideoCallingEnabled(activity)) {
           boolean isVideo = (item.getItemId() == R.id.video_call_icon);
           // The call service starts in the foreground before the call activity opens, and the
           // placed call is then recorded with the conversation as its source.
           CallService.newPlaceCallIntent(activity, convo)
                   .asVideo(isVideo)
                   .startForegroundService(activity);

           CallActivity.newIntent(activity)
                   .startActivity(activity);

           Singletons.getAnalyticsManager().getEvents().calling().placedCall(isVideo,
                   CallingEvents.Source.CONVERSATION);
       }
    }

    public static void handlePendingParticipantWarning(AppCompatActivity activity) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);
        // Static and stateless: it shows an OK-only warning and needs only an activity.
        alertDlg.setTitle(R.string.pending_participants_dialog_title)
                .setMessage("One or more participants in this conversation have not signed up for Northwind yet.")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.warning)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Always returns true, so the menu is shown even before a conversation has loaded.
        handleOnCreateOptionsMenu(menu, this.convo, this);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handle "back" button (top row left)
            case android.R.id.home:
                // Handle the back button
                clearRestoreStateAndCloseDialog();
                markAllMessagesReadIfVisible();
                finish();
                return true;

            case R.id.actionBarOptionParticipants:
                displayParticipants(convoId, this);
                return true;

            case R.id.pending_participant_warning:
                handlePendingParticipantWarning(this);
                return true;
            case R.id.video_call_icon:
            case R.id.voice_call_icon:
                handleVideoOrVoiceMenuClick(item, convo, this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected final void showWithPatientInfo(long patientId) {
        new LoadPatientTask(getApplicationContext(), patientId) {
            @Override
            protected void onPatientLoaded(Patient patient) {
                // If the patient loads, the patient screen opens with visit creation and
                // from-visit flags off. Otherwise the with-patient dialog shows the details stored
                // on the conversation.
                if (patient != null) {
                    PatientScreen.newIntent(MessageScreen.this, patient)
                            .withAllowCreateVisit(false)
                            .withIsFromVisit(false)
                            .withHideMoreVisitActions()
                            .startActivity(MessageScreen.this);
                } else {
                    MessageScreen.this.showDialog(DIALOG_WITH_PATIENT);
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // Messages are marked read and the draft is saved or deleted before the restore keys are
        // cleared and the screen closes.
        markAllMessagesReadIfVisible();
        saveOrDeleteDraft("onBackPressed");
        PMDUtils.saveActivityState(this, "afterLoginRestoreToConvoId", "");
        PMDUtils.saveActivityState(this, "restoreToConvoId", "");
        super.onBackPressed();
    }

    private void markAllMessagesReadIfVisible() {
        // only when the new messages chip is not visible
        View viewVisible = findViewById(R.id.messages_newMessagesChip);
        // Marks read only when the new-messages chip exists and is not visible, meaning no unseen
        // messages are waiting below. A missing chip view marks nothing.
        if (viewVisible != null && viewVisible.getVisibility() != View.VISIBLE) {
            markAllMessagesInConversationAsRead(convoId);
        }
    }

    private void updateComposeBarView() {
        View inputBar = findViewById(R.id.messages_compose_bar);
        View reopenBar = findViewById(R.id.messages_reopen_bar);
        TextView reopenText = (TextView) findViewById(R.id.messages_reopen_button);

        // The compose bar is hidden with no id, a closed conversation, no access, or an id whose
        // text after its first character parses to 0 or less. A non-numeric remainder throws here.
        // convo is non-null because the only caller checks it.
        if (StringUtils.isEmpty(convoId) || convo.isClosed() || !convo.canAccessConversation() || Long.parseLong(convoId.substring(1)) <= 0) {
            if (inputBar != null) {
                findViewById(R.id.messages_compose_bar).setVisibility(View.GONE);
            }
            // A closed conversation with a patient offers a restart bar. Other closed
            // conversations get a contact bar whose label depends on the patient role, and open
            // but blocked ones get no bar.
            if (reopenBar != null && reopenText != null && convo != null && convo.isClosed() && convo.isMessageWithPatient()) {
                reopenBar.setVisibility(View.VISIBLE);
                reopenText.setText("Re-Start This Conversation");
                setReopenOnClickListener(reopenBar, true);
                return;
            }
            if (reopenBar != null && convo != null && convo.isClosed()) {
                reopenBar.setVisibility(View.VISIBLE);
                if (RoleUtils.isPatient(getApplicationContext())) {
                    reopenText.setText("Contact My Practice");
                } else {
                    reopenText.setText("Contact Northwind");
                }
                setReopenOnClickListener(reopenBar, false);
            }
        } else {
            if (inputBar != null) {
                // The camera button's listener is set again on every refresh; it is harmless
                // because it replaces the previous one.
                inputBar.setVisibility(View.VISIBLE);
                ImageButton cameraButton = (ImageButton) findViewById(R.id.messages_compose_photo_button);
                if (cameraButton != null) {
                    cameraButton.setOnClickListener(photoOnclickListener);
                }
            }
            if (reopenBar != null) {
                reopenBar.setVisibility(View.GONE);
            }
        }
    }

    private void setReopenOnClickListener(View reopenBar, final boolean restart) {
        reopenBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restart - hide the reopen bar
                if (restart) {
                    view.setVisibility(View.GONE);
                }
                Map<Long, List<Group>> practiceContactsList = DatabaseHelper.get().getGroups().getActiveContactPracticeGroups(getApplicationContext());
                List<Contact> activePracticeContactsList = DatabaseHelper.get().getContacts().getPracticeContactsListSorted(getApplicationContext());
                new ReopenConvoTask(getApplicationContext(), MessageScreen.this, getActivity(), restart, convo, activePracticeContactsList, practiceContactsList).execute();
            }
        });
    }

    @Override
    protected void saveInDatabaseAndSync(PMDMessage message, int action, Context context) {
        try {
            int changedDataType;
            // Compose saves the message. Delete removes the draft, marks the message deleted and
            // deletes its attachment files. Any other action throws, which the catch below logs,
            // so no change record is written.
            if (ACTION_COMPOSE == action) {
                saveInDatabase(message, context);
                changedDataType = LocalChange.MESSAGE_COMPOSED;
            } else if (ACTION_DELETE == action) {
                deleteDraft("saveInDatabaseAndSync(message: "+message.getId()+", action: "+action+")");
                DatabaseHelper.get().getMessages().getBulkInserter(getApplicationContext()).updateMessageMarkAsDeleted(message.getId());
                if (message.getAttachments() != null) {
                    for (Attachment attachment : message.getAttachments()) {
                        attachment.deleteFilesAndUpdateState(getApplicationContext());
                    }
                }
                changedDataType = LocalChange.MESSAGE_DELETED;
            } else {
                throw new IOException("Should not call saveInDatabaseAndSync() with ACTION_READ or other unknown action.");
            }
            // Each change is queued as a local change record before syncNow, so it is sent later
            // if the immediate sync does not go through.
            PMDMessageUpdatedChange change = new PMDMessageUpdatedChange(message, getApplicationContext(), changedDataType);
            DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(change);
            syncNow(); //let's see if it can make it now
        } catch (IOException e1) {
            PMDUtils.logError(e1, "Error trying to serialize message for sync after marking as read.");
        }
    }

    @Override
    protected void onMessageWasSaved(PMDMessage messageDraft) {
        // A saved message always scrolls the list to the bottom.
        populateList(ScrollPositionBehavior.FORCE_SCROLL_TO_BOTTOM, "from onMessageWasSaved");
    }

    private static class MessageScreenStub {
        Long messageIdToHighlight;
        String convoId;
        Long messageLocalId;
        ArrayList<Map<String, String>> invitedContacts;
        ArrayList<Uri> attachmentUris;
        int shareMessageSmsContent;
        int shareMessageAddContactText;
        String messageText;
        boolean fromPatientScreen;
        boolean isForward;
        boolean sendFollowUpShareInviteMessage;
    }

    private void clearRestoreStateAndCloseDialog() {
        // clear out the saved restore state
        PMDUtils.saveActivityState(this, "afterLoginRestoreToConvoId", "");
        PMDUtils.saveActivityState(this, "restoreToConvoId", "");
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Singletons.getLogger().debug(LOG_TAG, "Resuming. ConvoID=" + (convoId == null ? "null" : convoId));
        // Refreshes the bars on each resume, since closed state, access and participants may have
        // changed while the screen was away.
        updateComposeAndActionBar();
        if (composeStateController != null) {
            composeStateController.refreshBluetoothHeadstateState();
        }
    }

    @Override
    public void finish() {
        boolean messageExists = false, attachmentsExist = false;
        MessageScreenIntentHelper messageScreenIntentHelper = getIntentHelper();

        // Only the original intent's extras count, not attachments or text added later in the
        // compose box.
        if (!ListUtils.isEmpty(messageScreenIntentHelper.getAttachmentUris())) {
            attachmentsExist = true;
        }

        if (!TextUtils.isEmpty(messageScreenIntentHelper.getMessageText())) {
            messageExists = true;
        }

        // as the task root, finishAndRemoveTask also removes the task from recents
        if (isTaskRoot() && (messageExists || attachmentsExist)) {
            finishAndRemoveTask();
        }
        super.finish();
    }

    /**
     * KEEP keeps the reader's place, FORCE jumps to the newest, SET shifts the position after
     * older history is added on top, and SCROLL_TO_MESSAGE applies only on the first adapter
     * build.
     */
    enum ScrollPositionBehavior {KEEP_SCROLL_POSITION, FORCE_SCROLL_TO_BOTTOM, SET_SCROLL_POSITION_TO_ACCOUNT_FOR_EXTENDED_HISTORY, SCROLL_TO_MESSAGE}

    /**
     * Slides a new-messages chip up from below the control bar. The offset is measured once after
     * the first layout, and the animating flag keeps show, hide and self-hide from overlapping.
     */
    private class NewMessagesChipHelper {

        private View controlBar;
        private View newMessagesChip;
        private TextView newMessagesText;
        private int offset;
        private boolean animating;
        private ObjectAnimator currentAnimation;

        public NewMessagesChipHelper() {
            controlBar = findViewById(R.id.bottom_control_bar);
            newMessagesText = (TextView) findViewById(R.id.messages_newMessagesText);
            newMessagesChip = findViewById(R.id.messages_newMessagesChip);
            controlBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int[] controlBarXY = new int[2];
                    controlBar.getLocationOnScreen(controlBarXY);
                    int[] newMessagesChipXY = new int[2];
                    newMessagesChip.getLocationOnScreen(newMessagesChipXY);
                    // Example: control bar at y 1800 and chip at y 1700 give an offset of 150,
                    // pushing the chip below the bar's top edge out of sight until show animates
                    // it to 0. The listener then removes itself so this runs only once.
                    offset = (int) (1.5f * (controlBarXY[1] - newMessagesChipXY[1]));
                    newMessagesChip.setTranslationY(getOffset());
                    controlBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });
        }

        private int getOffset() {
            return offset;
        }

        public void show(int numberOfUnreadMessages) {
            newMessagesText.setText(getResources().getQuantityString(R.plurals.Messages_NewMessages, numberOfUnreadMessages, numberOfUnreadMessages));
            newMessagesChip.setVisibility(View.VISIBLE);
            // Only a chip that is parked offset and not already moving is animated. A chip already
            // in place just gets its text updated.
            if (!animating && newMessagesChip.getTranslationY() != 0.0f) {
                if (currentAnimation != null) {
                    currentAnimation.cancel();
                }
                animating = true;
                ObjectAnimator slideUp = ObjectAnimator.ofFloat(newMessagesChip, "translationY", getOffset(), 0);
                slideUp.setInterpolator(new AccelerateDecelerateInterpolator());
                slideUp.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }
                });
                currentAnimation = slideUp;
                currentAnimation.start();
            }
            // Tapping the chip hides it and jumps to the last adapter row.
            newMessagesChip.setOnClickListener((view) -> {
                hide();
                messageListView.scrollToBottom(messagesAdapter.getCount() - 1);
            });
        }

        public void hide() {
            // The flag is set before animating, so checkSelfHide and show skip this chip until the
            // slide-down ends and hides it.
            animating = true;
            newMessagesChip.setOnClickListener(null);
            newMessagesChip.setTranslationY(0.0f);
            ObjectAnimator slideDown = ObjectAnimator.ofFloat(newMessagesChip, "translationY", 0, getOffset());
            slideDown.setInterpolator(new AccelerateDecelerateInterpolator());
            slideDown.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    newMessagesChip.setVisibility(View.GONE);
                    animating = false;
                }
            });
            currentAnimation = slideDown;
            currentAnimation.start();
        }

        public void checkSelfHide(int bottomVisibleIndex) {
            if (!animating && newMessagesChip.getVisibility() == View.VISIBLE) {
                // Hides only when the bottom row is on screen and the last visible position shows
                // more than three quarters of its row height. Example: a 200 px row needs an
                // offset above 150.
                if (bottomVisibleIndex >= messagesAdapter.getCount() - 1) {
                    // The bottom of the list is visible. Confirm that your eyeballs have traversed this message. If they have not the list will be scrolled to bottom and we'll self hide then.
                    // It's hard to have insurance that the last message has been seen so we now can reasonably assume that it was if there was enough room in the scroll to get to the bottom of the current list.
                    ScrollingListView.ScrollPosition scrollPos = messageListView.getLastVisibleScrollPosition();
                    if (scrollPos.getIndex() >= messagesAdapter.getCount() - 1 && scrollPos.getOffset() > (scrollPos.getView().getHeight() * 0.75f)) {
                        // Requiring your finger to end more than 3/4 the way down. This will mostly deal with the case when the new message chip will be clicked to get to the new messages.
                        hide();
                    }
                }
            }
        }
    }

}
