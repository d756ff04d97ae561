/*
 * Lets the user write a message, pick a request topic, and send it either to a support endpoint or
 * into a chat with a practice. onCreate reads the company id from the intent and, if the device is
 * online, loads topics. For the COMPANY_ID_PMD id they come from the server through a background
 * GET; for other ids they come from the local database. initializeUI then fills the topic spinner
 * with them. Topics with negative ids are clinical topics routed through PMDUtils to a practice
 * chat, and all others are posted as JSON by tryToSaveAndClose. The fields groups, activeGroupMap,
 * practicesWithActiveChatRouters and redirectedToClinicalSupportTopic are shared by loading, the
 * spinner listener, the completeness check and finish(), which may show a discard prompt instead
 * of closing.
 */
package com.fenrolio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.databinding.ContactPracticeOrSupportMessageScreenBinding;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.util.CollectionUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Expects an intent built by newIntent, so that getIntentHelper can read the company id and an
 * optional prefilled message from it.
 */
public final class SupportAndContactPracticeMessageScreen extends PMDActivity {
    private static class IntentHelperStub {
        long companyId;
        String message;
    }

    /**
     * Builds the intent for one company. The id decides which topic source onCreate uses: the
     * server list for COMPANY_ID_PMD, or database groups otherwise.
     */
    public static SupportAndContactPracticeMessageScreenIntentHelper newIntent(Context packageContext, long companyId) {
        return new SupportAndContactPracticeMessageScreenIntentHelper(packageContext).withCompanyId(companyId);
    }

    /**
     * Creates a new helper around the current intent on every call; nothing is cached in a field.
     */
    private SupportAndContactPracticeMessageScreenIntentHelper getIntentHelper() {
        return new SupportAndContactPracticeMessageScreenIntentHelper(getIntent());
    }
    
    /**
     * Used for both the connect and the read timeout of each HTTP call, so one request can wait up
     * to 10 seconds to connect and up to 10 more for data.
     */
    private final static int NUM_MILLISECS_TO_WAIT_FOR_SERVER_RESPONSE = 10000;
    /**
     * Shared serializer for the JSON body of the contact request.
     */
    private final static Gson GSON = new Gson();
    /**
     * Set once a clinical topic has been chosen and handed off. From then on
     * checkIfCompleteAndRunPrompts returns true, so a later finish() closes without the discard
     * prompt.
     */
    private boolean redirectedToClinicalSupportTopic = false;

    /**
     * Appended to Connection.getClientApiUrl(); the GET response is parsed into
     * UserSupportTopicsResult.
     */
    private final static String API_PMD_SUPPORT_TOPICS = "/user/pmdSupportTopics";

    /**
     * POST target for non-clinical requests; the body is a SupportOrContactPracticeRequest written
     * as JSON.
     */
    private final static String API_SUBMIT_SUPPORT_REQUEST = "/user/contactPractice";    

    /**
     * Compared against COMPANY_ID_PMD in several places to choose the topic source, the texts, the
     * image and the dialog wording.
     */
    private long practiceCompanyId;
    /**
     * Topic groups loaded in onCreate. The field is null until loaded, and an empty list means
     * there is nothing to choose. initializeUI works on a copy, and finish() and
     * checkIfCompleteAndRunPrompts test the size of this list.
     */
    private List<Group> groups;
    /**
     * Maps a practice messaging id to its active groups. It is filled only in the patient branch
     * of initializeUI and is passed to PMDUtils when a clinical topic is sent.
     */
    Map<Long, List<Group>> activeGroupMap;

    /**
     * Practices with at least one active group in activeGroupMap. When exactly one practice is
     * listed, the screen closes itself after a clinical hand-off from the spinner.
     */
    private final List<Contact> practicesWithActiveChatRouters = new ArrayList<>();

    /**
     * JSON body of the contact POST; Gson writes the public fields under the names groupId and
     * message.
     */
    public class SupportOrContactPracticeRequest {
        public long groupId;
        public String message;

        /**
         * groupId is unboxed into the primitive field, so a null id throws NullPointerException
         * here.
         */
        public SupportOrContactPracticeRequest(Long groupId, String message) {
            super();
            this.groupId = groupId;
            this.message = message;
        }
    }

    /**
     * Inflated in onCreate and cleared in onDestroy. The progress and send-button helpers skip
     * their work when it is null, so background callbacks that arrive after destruction change no
     * views.
     */
    ContactPracticeOrSupportMessageScreenBinding viewBinding;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first because the choice of topic source below depends on it.
        this.practiceCompanyId = getIntentHelper().getCompanyId();

        viewBinding = ContactPracticeOrSupportMessageScreenBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());
        // Keeps the send button in step with the text: every edit re-evaluates it, and blank text
        // disables it.
        viewBinding.requestMessageEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendEnabled(s);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Without a network nothing is loaded. The failure dialog closes the activity on OK or on
        // dismissal, and the return skips initializeUI so the spinner is never filled.
        if (!PMDUtils.isNetworkConnected(this)) {
            SupportAndContactPracticeMessageScreen.showSupportRequestConnectionFailureDialog(this, getString(R.string.pmd_support_on_no_internet_error_title), true);
            return;
        }

        // The COMPANY_ID_PMD company gets its topics from the server; every other company uses its
        // locally stored active groups.
        if (this.practiceCompanyId == PMDUtils.COMPANY_ID_PMD) {
            // Local task class: doInBackground runs off the UI thread, while onPreExecute,
            // onPostExecute and onCancelled run on it and may touch the activity's views.
            class PMDSupportTopicsWaitTask extends AsyncTask<Void, Void, UserSupportTopicsResult> {
                @Override
                protected final void onPreExecute() {
                    // Locks the editor and the send button while topics load.
                    startProgressIndicator();
                }

                @Override
                protected final UserSupportTopicsResult doInBackground(Void ... params) {
                    // Declared outside the try so that finally can disconnect it on every path.
                    HttpURLConnection dataConnection = null;
                    try {
                        final String clientApiRequestURL = Connection.getClientApiUrl() + API_PMD_SUPPORT_TOPICS;
                        dataConnection = PMDUtils.connectToHttpGet(clientApiRequestURL);
                        dataConnection.setConnectTimeout(NUM_MILLISECS_TO_WAIT_FOR_SERVER_RESPONSE);
                        dataConnection.setReadTimeout(NUM_MILLISECS_TO_WAIT_FOR_SERVER_RESPONSE);
                        PMDUtils.addAuthenticationHeaders(getApplicationContext(), dataConnection);
                        // The stored device id is sent as a decimal string header, in addition to
                        // the authentication headers.
                        dataConnection.setRequestProperty("fromDeviceId", Long.valueOf(
                                DatabaseHelper.get().getUserInfo().getUserInfo(getApplicationContext())
                                        .getDeviceId()).toString());

                        // A non-200 status cancels the task, so AsyncTask calls onCancelled
                        // instead of onPostExecute; that path shows the error dialog and closes
                        // the screen.
                        if (dataConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            cancel(true);
                            return null;
                        }
                        final InputStream responseStream = dataConnection.getInputStream();
                        final String responseString = PMDUtils.readInputStream(responseStream);
                        return PMDUtils.getJSONParser().fromJson(responseString, UserSupportTopicsResult.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PMDUtils.logError(e, "Could not construct JSON request for saving a new password");
                    } finally {
                        if (dataConnection != null) {
                            dataConnection.disconnect();
                        }
                    }
                    // Reached only after an exception. A result with null topics sends
                    // onPostExecute down its error branch.
                    return new UserSupportTopicsResult(null);
                }

                @Override
                protected final void onPostExecute(UserSupportTopicsResult result) {
                    stopProgressIndicator();
                    // A fresh list replaces groups on every completion. An empty result therefore
                    // leaves groups empty rather than null, which lets finish() close without the
                    // discard prompt.
                    groups = new ArrayList<Group>();
                    // A null result, null topics or zero topics all take the error path: the error
                    // dialog is shown and finish() is called while groups is still empty.
                    if (result == null || result.topics == null || result.topics.size() <= 0) {
                        this.cancel(true);
                        this.cleanUpTaskOnError();
                    } else {
                        // Each server topic becomes a Group with the topic's group id and text,
                        // kept in server order.
                        for (UserSupportTopic t : result.topics) {
                            groups.add(new Group(t.groupId, t.topic));
                        }
                    }
                    // Runs in both branches; only with topics does it produce a usable spinner.
                    initializeUI();
                }

                @Override
                protected final void onCancelled() {
                    cleanUpTaskOnError();
                }

                /**
                 * Shared by onCancelled and the empty-result path. It hides the loading view,
                 * shows DIALOG_MESSAGE_ERROR and calls finish().
                 */
                private void cleanUpTaskOnError() {
                    stopProgressIndicator();
                    showDialog(DIALOG_MESSAGE_ERROR);
                    SupportAndContactPracticeMessageScreen.this.finish();
                }
            }

            // Started after the text listener and binding above are set up, so they are in place
            // before any result arrives.
            PMDSupportTopicsWaitTask task = new PMDSupportTopicsWaitTask();
            task.execute();
        } else {
            // Other practices load their active contact groups from the database:
            this.groups = DatabaseHelper.get().getGroups().getActiveContactPracticeGroupsForCompanyId(getApplicationContext(), this.practiceCompanyId);
            // Database groups are available synchronously, so the UI is built immediately.
            initializeUI();
        }        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewBinding = null;
    }

    /**
     * Builds the list shown in the spinner and fills the header views. When there are several
     * topics, a prompt placeholder is appended last; the adapter hides it through getCount, and it
     * is selected first so that no real topic is chosen until the user picks one. Example: topics
     * [A, B] become [A, B, Prompt], the adapter reports 2 items, and the selection is set to index
     * 2.
     */
    private void initializeUI() {
        // Work on a copy, so the already loaded list is never modified:
        List<Group> itemsToDisplay;
        if (PMDUtils.isEmptyList(groups)) {
            itemsToDisplay = new ArrayList<Group>();
        } else {
            itemsToDisplay = new ArrayList<Group>(groups);
        }

        // If there is no data to display, and the practice is not PMD, show an alert and return:
        if (PMDUtils.isEmptyList(itemsToDisplay) && this.practiceCompanyId != PMDUtils.COMPANY_ID_PMD) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setMessage("Your practice " + getString(R.string.no_routers_for_practice))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            SupportAndContactPracticeMessageScreen.this.finish();
                        }
                    });
            // Both OK and any other dismissal close the screen. groups is empty here, so finish()
            // does not prompt.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SupportAndContactPracticeMessageScreen.this.finish();
                }
            });
            builder.show();
            return;
        }

        final TextView requestHeader = (TextView) findViewById(R.id.request_header);
        final TextView practiceNameView = (TextView) findViewById(R.id.contact_practice_name);
        final ImageView practiceImage = (ImageView) findViewById(R.id.practice_request_image);
        // The practice contact is looked up by the company id as a string; its name is shown only
        // for companies other than COMPANY_ID_PMD.
        final Contact practiceContact = DatabaseHelper.get().getContacts().
                getContact(String.valueOf(practiceCompanyId), getApplicationContext());
        String practiceName = null;

        if (practiceContact != null) {
            practiceName = practiceContact.getName();
        }
        
        if (this.practiceCompanyId == PMDUtils.COMPANY_ID_PMD) {
            // p M D    S U P P O R T
            //-------------------------------------------------------------------------------------------------------
            
            if (itemsToDisplay.size() > 1) {
                // The placeholder gets id 0 and stays last even after prependList, because
                // clinical topics are inserted at the front.
                itemsToDisplay.add(new Group(0, getString(R.string.pmd_support_type_default)));

                // Clinical topics are offered only to patients who have at least one practice with
                // active groups.
                if (RoleUtils.isPatient(getApplicationContext())) {
                    final List<Contact> practiceContacts = DatabaseHelper.get().getContacts().getPracticeContactsListSorted(getApplicationContext());
                    if (!CollectionUtils.isNullOrEmpty(practiceContacts)) {
                        this.activeGroupMap = DatabaseHelper.get().getGroups().getActiveContactPracticeGroups(getApplicationContext());

                        if (!CollectionUtils.isNullOrEmpty(activeGroupMap)) {
                            for (final Contact practiceContact_ : practiceContacts) {
                                // Messaging ids are parsed as long keys into activeGroupMap, so a
                                // non-numeric id makes Long.parseLong throw. Practices whose entry
                                // is missing or empty are skipped.
                                if (!CollectionUtils.isNullOrEmpty(activeGroupMap.get(Long.parseLong(practiceContact_.getMessagingId())))) {
                                    practicesWithActiveChatRouters.add(practiceContact_);
                                }
                            }

                            if (!practicesWithActiveChatRouters.isEmpty()) {
                                final String[] supportTopics = getApplicationContext().getResources().getStringArray(R.array.patient_clinical_support_topics);

                                if (supportTopics != null && supportTopics.length > 0) {
                                    // Example with three configured clinical topics and server
                                    // topics [A, B]: the list becomes [C1(-3), C2(-2), C3(-1), A,
                                    // B, Prompt(0)].
                                    prependList(itemsToDisplay, supportTopics);
                                }
                            }
                        }
                    }
                }
            }
            if (requestHeader != null) {
                requestHeader.setText("pMD Support");
            }
            if (practiceImage != null) {
                practiceImage.setImageResource(R.drawable.ic_pmd_purple_logo);
            }
        } else {
            
            // p R A C T I C E   A W A R E   S U P P O R T
            // ------------------------------------------------------------------------------
            
            if (itemsToDisplay.size() > 1) {
                // Same placeholder rule as above, without clinical topics.
                itemsToDisplay.add(new Group(0, getString(R.string.practice_support_type_default)));
            }
            if (requestHeader != null) {
                requestHeader.setText("Contact Practice");
            }

            if (practiceImage != null) {
                practiceImage.setImageResource(R.drawable.practice_hospital);
            }
            if (practiceNameView != null) {
            	if (practiceName != null) {
            		practiceNameView.setVisibility(View.VISIBLE);
            		practiceNameView.setText(practiceName);
            	}
            }

            // A message passed through the intent prefills the editor only for non-PMD companies.
            // setText fires the TextWatcher, so the send button turns on when that text is not
            // blank.
            final String requestMessage = this.getIntentHelper().getMessage();

            if (!StringUtils.isBlank(requestMessage)) {
                EditText requestMessageEditor = (EditText) findViewById(R.id.request_message_editor);
                if (requestMessageEditor != null) {
                    requestMessageEditor.setText(requestMessage);
                }
            }
        }
        
        final Spinner requestTypeSpinner = (Spinner) findViewById(R.id.request_type_spinner);
        if (requestTypeSpinner != null) {
            // turn it into a list which can be shown as dropdown in the spinner widget
            final ArrayAdapter<Group> adapter = new ArrayAdapter<Group>(this, R.layout.list_item_contact_practice, itemsToDisplay) {
                
                // hide the extra last item (the default prompt entry)
                @Override
                public int getCount() {
                    // Hides the last entry when there is more than one, so the placeholder never
                    // appears in the drop-down. A list of zero or one entry is shown whole.
                    return (itemsToDisplay.size() > 1)
                            ? itemsToDisplay.size() - 1
                            : itemsToDisplay.size();
                }
                
                @Override
                public final long getItemId(int position) {
                    // Uses the group id as the row id, and returns -1 when there is no item at the
                    // position.
                    Group item = getItem(position);
                    if (item == null) {
                        return -1;
                    }
                    return item.getId();
                }

                @Override
                public final boolean hasStableIds() {
                    // Row ids come from group ids, so the adapter reports them as stable.
                    return true;
                }

                /**
                 * {@link View} to be shown after selection of an entry.
                 */
                @Override
                public View getView(int position, View selectedEntryView, ViewGroup parent) {
                    // Reuses the recycled view when one is given, and otherwise inflates the same
                    // row layout used for the drop-down.
                    final TextView nonDropDownView;
                    if (selectedEntryView != null) {
                        nonDropDownView = (TextView) selectedEntryView;
                    } else {
                        final LayoutInflater nonDropDownViewLayoutInflater =
                                (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        nonDropDownView = (TextView) nonDropDownViewLayoutInflater.inflate(
                                R.layout.list_item_contact_practice, parent, false);
                    }

                    // Reads the spinner's current selection rather than getItem(position), so the
                    // closed spinner shows the selected name even when that is the hidden
                    // placeholder. The same text also becomes the prompt.
                    final Group selectedItem = (Group) requestTypeSpinner.getSelectedItem();
                    String entryString = selectedItem.getName();
                    if (selectedEntryView != null) {
                        nonDropDownView.setText(entryString);
                    } else {
                        nonDropDownView.setText(entryString);
                    }

                    // always make sure its black color
                    nonDropDownView.setTextColor(Color.BLACK);
                    requestTypeSpinner.setPrompt(entryString);
                    
                    return nonDropDownView;
                }
            };

            // Bound before the adapter is set. Its userSelect flag stays false until a touch, so
            // selection callbacks not caused by a touch do not open the keyboard.
            SupportSpinnerInteractionListener interactionListener = new SupportSpinnerInteractionListener();

            interactionListener.bind(requestTypeSpinner);
            
            // With several entries, the placeholder at the last index is selected.
            // checkIfCompleteAndRunPrompts treats this as no topic chosen, because that index
            // equals the adapter's count.
            if (itemsToDisplay.size() > 1) {
                adapter.setDropDownViewResource(R.layout.list_item_contact_practice);
                requestTypeSpinner.setAdapter(adapter);
                // 'select' the last item (the default prompt entry)
                requestTypeSpinner.setSelection(itemsToDisplay.size() - 1);
            } else {
                // With zero or one entry, the spinner is drawn without its background and locked,
                // so the only topic, if there is one, is used as is.
                requestTypeSpinner.setBackground(null);
                requestTypeSpinner.setSelection(1);
                // not allowing to change the selection anymore (by-clicking drop-down)
                requestTypeSpinner.setEnabled(false);
                requestTypeSpinner.setClickable(false);
                requestTypeSpinner.setAdapter(adapter);
                // use the single topic's name as prompt, or "Other" if there is none
                if (PMDUtils.isEmptyList(itemsToDisplay)) {
                    // With no topic at all, the locked spinner's prompt reads "Other".
                    requestTypeSpinner.setPrompt("Other");
                }
                else {
                    requestTypeSpinner.setPrompt(itemsToDisplay.get(0).getName());
                }
            }
        }

    }

    /**
     * Gives clinical topics ids running from -length up to -1 in array order, and inserts them
     * before the existing entries. Example: two topics get ids -2 and -1. onItemSelected and
     * tryToSaveAndClose use this negative range to tell clinical topics apart from server or
     * database groups.
     */
    private static final void prependList(List<Group> list, String[] actualTopics) {

        List<Group> prependList = new ArrayList<>() ;
        // make them start into negative
        long i = actualTopics.length * -1;
        // clinical topics get negative ids
        for (String topic : actualTopics) {
            prependList.add(new Group(i, topic));
            i++;
        }

        list.addAll(0, prependList);
    }

    /**
     * Ties the spinner to the message editor. A touch hides the keyboard while the list is open,
     * and a later non-clinical selection focuses the editor and shows the keyboard again. Its
     * fields are set when it is constructed in initializeUI, after setContentView, so findViewById
     * can find the editor.
     */
    private class SupportSpinnerInteractionListener {
        /**
         * Set when a touch is released, and cleared once the keyboard has been handled for that
         * touch.
         */
        private boolean userSelect = false;
        private View editor = findViewById(R.id.request_message_editor);
        private InputMethodManager inputMethodManager = getSystemService(InputMethodManager.class);

        public void bind(Spinner spinner) {
            spinner.setOnTouchListener((view, event) -> {
                // Returning false lets the spinner still handle the touch and open its drop-down.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    userSelect = true;
                }
                return false;
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final Group selectedItem = (Group) spinner.getSelectedItem();
                    // clinical topics have negative ids
                    if (selectedItem != null && selectedItem.getId() < 0) {

                        // Choosing a clinical topic sends at once with the current editor text,
                        // without using the submit button.
                        final EditText requestMessageEditor = (EditText) findViewById(R.id.request_message_editor);
                        if (requestMessageEditor != null) {
                            ImageView submitButton = (ImageView) findViewById(R.id.request_message_submit);
                            if (submitButton != null) {
                                submitButton.setEnabled(false);
                            }
                            // Marks the form as handled, so a later finish() closes without the
                            // discard prompt.
                            redirectedToClinicalSupportTopic = true;
                            final String payload = requestMessageEditor.getText().toString();

                            PMDUtils.sendMessageToPmdOrPracticeBasedOnNumberOfActiveChatRouters(practicesWithActiveChatRouters, SupportAndContactPracticeMessageScreen.this.activeGroupMap,
                                    SupportAndContactPracticeMessageScreen.this, payload, true);

                            // With any other practice count, the screen stays open after the call.
                            if (practicesWithActiveChatRouters.size() == 1) {
                                // Only auto-close if sending directly to one practice.
                                finish();
                            }
                        }
                    }
                    else {
                        // Any non-clinical selection, including the placeholder, focuses the
                        // editor, but only if the user touched the spinner.
                        openKeyboardFocusEditor();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    openKeyboardFocusEditor();
                 }
            });
        }

        /**
         * Acts once per touch: the flag is reset even when the editor view is missing.
         */
        private void openKeyboardFocusEditor() {
            if (userSelect) {
                if (editor != null) {
                    editor.requestFocus();
                    inputMethodManager.showSoftInput(editor, 0);
                }
                userSelect = false;
            }
        }
    }

    /**
     * Shared failure dialog, in which patients get the message without a support number. With
     * shouldFinishOnDismiss, the given activity is closed on OK and also on any other dismissal,
     * such as a back press or an outside tap, because the dialog is cancelable.
     */
    public static void showSupportRequestConnectionFailureDialog(final Activity activity,
            String titleStr, final boolean shouldFinishOnDismiss) {
        final boolean isPatient = RoleUtils.isPatient(activity);

        new AlertDialog.Builder(activity)
            .setTitle(titleStr)
            .setMessage(isPatient
                ? R.string.pmd_support_on_error_message_no_support_number
                : R.string.pmd_support_on_error_message_with_support_number)
            .setCancelable(true)
            .setPositiveButton(R.string.Action_OK, (dialog, which) -> {
                if (shouldFinishOnDismiss) {
                    activity.finish();
                }
            })
            .setOnDismissListener(dialog -> {
                if (shouldFinishOnDismiss) {
                    activity.finish();
                }
            })
            .show();
    }

    /**
     * Sends clicks on the submit view to tryToSaveAndClose; other view ids are ignored.
     */
    public final void onClick(View view) {
        switch (view.getId()) {
        case R.id.request_message_submit:
            tryToSaveAndClose();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Shows the submit-or-discard dialog when checkIfCompleteAndRunPrompts(false) returns
        // true, and otherwise leaves normally. Passing false means no validation dialogs appear
        // during this check.
        if (checkIfCompleteAndRunPrompts(false)) {
            showDialog(DIALOG_DISCARD_SUPPORT_REQUEST);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Locks the editor and button, validates, and then either hands a clinical topic to PMDUtils
     * or posts the request in the background. Every branch unlocks again through
     * stopProgressIndicator, either directly or in onPostExecute.
     */
    private void tryToSaveAndClose() {
        startProgressIndicator();

        // Passing true queues the missing-topic or missing-text dialog on the UI thread when
        // validation fails.
        final boolean enabled = checkIfCompleteAndRunPrompts(true);
        final Spinner requestTypeSpinner = (Spinner) findViewById(R.id.request_type_spinner);
        final EditText requestMessageEditor = (EditText) findViewById(R.id.request_message_editor);
        final Group selectedItem = (Group) requestTypeSpinner.getSelectedItem();
        if (enabled && requestTypeSpinner != null && requestMessageEditor != null && selectedItem != null) {

            ImageView submitButton = (ImageView) findViewById(R.id.request_message_submit);
            if (submitButton != null) {
                submitButton.setEnabled(false);
            }

            final String payload = requestMessageEditor.getText().toString();

            // Clinical topics, which have negative ids, skip the HTTP call. The UI is unlocked
            // first, and PMDUtils is called with false here, while the spinner listener passes
            // true.
            if (selectedItem.getId() < 0) {
                stopProgressIndicator();
                if (submitButton != null) {
                    submitButton.setEnabled(true);
                }

                PMDUtils.sendMessageToPmdOrPracticeBasedOnNumberOfActiveChatRouters(practicesWithActiveChatRouters,
                        activeGroupMap, SupportAndContactPracticeMessageScreen.this, payload, false);
                return;
            }

            class SupportRequestSubmitTask extends AsyncTask<Void, Void, Integer> {
                @Override
                protected final Integer doInBackground(Void ... params) {
                    HttpURLConnection dataConnection = null;
                    try {
                        final String clientApiRequestURL = Connection.getClientApiUrl() + API_SUBMIT_SUPPORT_REQUEST;
                        dataConnection = PMDUtils.connectToHttpPost(clientApiRequestURL);
                        dataConnection.setConnectTimeout(NUM_MILLISECS_TO_WAIT_FOR_SERVER_RESPONSE);
                        dataConnection.setReadTimeout(NUM_MILLISECS_TO_WAIT_FOR_SERVER_RESPONSE);
                        PMDUtils.addAuthenticationHeaders(getApplicationContext(), dataConnection);
                        dataConnection.setRequestProperty("fromDeviceId", Long.valueOf(
                                DatabaseHelper.get().getUserInfo().getUserInfo(getApplicationContext())
                                        .getDeviceId()).toString());
                        dataConnection.setRequestProperty("Content-Type", "application/json");

                        // Output must be enabled before getOutputStream; the JSON, for example
                        // {"groupId":12,"message":"Hi"}, is then written as UTF-8 bytes.
                        dataConnection.setDoOutput(true);

                        // Build submit saving request
                        final OutputStream requestPayload = dataConnection.getOutputStream();
                        requestPayload.write(GSON.toJson(new SupportOrContactPracticeRequest(selectedItem.getId(), payload)).getBytes("UTF-8"));

                        requestPayload.close();

                        // Reading the status code completes the exchange. Any status is returned,
                        // and onPostExecute judges it.
                        return dataConnection.getResponseCode();
                    } catch (Exception e) {
                        PMDUtils.logError(e, "Could not construct JSON request for sending support request");
                    }

                    // null means an exception occurred; onPostExecute treats it like a non-200
                    // status.
                    return null;
                }

                @Override
                protected final void onPostExecute(Integer result) {
                    stopProgressIndicator();
                    // Only HTTP 200 counts as sent. The error dialog's OK closes the screen
                    // without the discard prompt, and the success dialog's OK opens the messages
                    // view.
                    if (result != null && result == HttpURLConnection.HTTP_OK) {
                        showDialog(DIALOG_MESSAGE_SUBMITTED);
                    } else {
                        showDialog(DIALOG_MESSAGE_ERROR);
                    }
                    // stopProgressIndicator has already enabled the button only for non-blank
                    // text; this line enables it regardless of the text.
                    if (submitButton != null) {
                        submitButton.setEnabled(true);
                    }
                }
            }

            new SupportRequestSubmitTask().execute();
        } else {
            stopProgressIndicator();
        }
    }

    /**
     * Returns true after a clinical hand-off, or when a real topic is selected, the text is
     * non-empty and groups has at least one entry. It returns false when the placeholder is
     * selected or the text is empty. With checkImmediately, the matching dialog is posted through
     * runOnUiThread, so the caller gets the result before the dialog shows.
     */
    private boolean checkIfCompleteAndRunPrompts(boolean checkImmediately) {
        if (redirectedToClinicalSupportTopic) {
            return true;
        }

        final Spinner requestTypeSpinner = (Spinner) findViewById(R.id.request_type_spinner);
        // A selected position equal to getCount can only be the hidden last entry. Example: [A, B,
        // Prompt] gives a count of 2, and the placeholder sits at position 2.
        if (requestTypeSpinner != null && requestTypeSpinner.getAdapter() != null &&
                requestTypeSpinner.getSelectedItemPosition() == requestTypeSpinner.getAdapter()
                        .getCount()) {
            if (checkImmediately) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        showDialog(DIALOG_NO_SUPPORT_TYPE_SELECTED);
                    }
                });
            }
            return false;
        } else {
            final EditText requestMessageEditor = (EditText) findViewById(R.id.request_message_editor);
            if (requestMessageEditor != null &&
                    StringUtils.isEmpty(requestMessageEditor.getText().toString())) {
                if (checkImmediately) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            showDialog(DIALOG_NO_TEXT);
                        }
                    });
                }
                return false;
            }

            // With no loaded groups, the form never counts as complete.
            return !(groups == null || groups.size() == 0);
        }
    }

    @Override
    public final void finish() {
        // Every finish() call goes through this check, including those from dialogs, the spinner
        // listener and the load task. When groups has entries and the check returns false, the
        // discard dialog is shown instead of closing.
        final boolean hasData = this.checkIfCompleteAndRunPrompts(false);

        if (this.groups != null && this.groups.size() > 0 && !hasData) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    showDialog(DIALOG_DISCARD_SUPPORT_REQUEST);
                }
            });
        } else {
            super.finish();
        }
    }

    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> datatypesToDownload, boolean wasSuccessful) {
    }

    /**
     * Closes through the base class and skips the override's discard check. Dialog buttons that
     * have already decided to leave use it.
     */
    private final void finishWithoutDirtyPrompt() {
    	super.finish();
	}

    /**
     * Clears the stored conversation to restore and opens the messages view with clear-top; it
     * does not call finish itself.
     */
    private final void finishWithoutDirtyPromptAndGoToConversations() {
        PMDUtils.saveActivityState(getApplicationContext(), "restoreToConvoId", StringUtils.EMPTY);
        MainActivity.newIntent(this, NavLocation.MESSAGES).asClearTop().startActivity(this);
    }
    
	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to its dialog.
	 */
	private final static int DIALOG_DISCARD_SUPPORT_REQUEST = 1;
    private final static int DIALOG_NO_SUPPORT_TYPE_SELECTED = 2;
    private final static int DIALOG_NO_TEXT = 3;
    private final static int DIALOG_MESSAGE_SUBMITTED = 4;
    private final static int DIALOG_MESSAGE_ERROR = 5;
    
	/**
	 * Activity's managed-dialog mechanism calls this the first time showDialog is used with an id
	 * and reuses that dialog afterwards. Texts chosen here from practiceCompanyId and the user's
	 * role therefore stay fixed for the activity's lifetime.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            // Not cancelable, so leaving requires a button. OK closes without the discard prompt,
            // and non-patients also get a button that calls support.
            case DIALOG_MESSAGE_ERROR: {
                final boolean isPatient = RoleUtils.isPatient(this);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.pmd_support_on_error_title)
                    .setMessage(isPatient
                        ? R.string.pmd_support_on_error_message_no_support_number
                        : R.string.pmd_support_on_error_message_with_support_number)
                    .setCancelable(false)
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            finishWithoutDirtyPrompt();
                        }
                    });
                if (!isPatient) {
                    builder.setPositiveButton(getString(R.string.contact_call_pmd),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                PMDUtils.callSupport(getActivity());
                            }
                        });
                }
                return builder.create();
            }
            case DIALOG_MESSAGE_SUBMITTED: {
                String messageText, titleText;

                // The success title and message differ between the COMPANY_ID_PMD company and
                // practices.
                if (practiceCompanyId == PMDUtils.COMPANY_ID_PMD) {
                    messageText = getString(R.string.pmd_support_on_submit_message);
                    titleText = getString(R.string.pmd_support_on_submit_title);
                } else {
                    messageText = getString(R.string.contact_practice_on_submit_message);
                    titleText = getString(R.string.contact_practice_on_submit_title);
                }

                builder = new AlertDialog.Builder(this);
                builder.setTitle(titleText).setCancelable(false).setNeutralButton(
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                finishWithoutDirtyPromptAndGoToConversations();
                            }
                        }).setMessage(messageText);
                return builder.create();
            }
            // Offers to submit through tryToSaveAndClose, or to discard and close without
            // prompting again. Because the dialog is cancelable, a back press or outside tap only
            // hides it.
            case DIALOG_DISCARD_SUPPORT_REQUEST: {
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.pmd_support_discard_are_you_sure))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.label_submit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                tryToSaveAndClose();
                            }
                        })
                    .setNegativeButton(getString(R.string.pmd_support_discard),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                finishWithoutDirtyPrompt();
                            }
                        });
                return builder.create();
            }
            case DIALOG_NO_SUPPORT_TYPE_SELECTED: {
                builder = new AlertDialog.Builder(this);
                // Reuses the placeholder's text as the message asking the user to choose a topic.
                builder
                    .setMessage(getString((practiceCompanyId == PMDUtils.COMPANY_ID_PMD
                        ? R.string.pmd_support_type_default
                        : R.string.practice_support_type_default)))
                    .setCancelable(true)
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                return builder.create();
            }
            case DIALOG_NO_TEXT: {
                builder = new AlertDialog.Builder(this);
                builder
                    .setMessage(getString(R.string.pmd_support_empty_text))
                    .setCancelable(true)
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                return builder.create();
            }
        }
        // Ids not handled above go to the base class.
        return super.onCreateDialog(id);
    }
	
    /**
     * Disabling only dims the button and turns it off; the purple image set when enabling is left
     * in place.
     */
    private void setSendEnabled(boolean enabled) {
        if (viewBinding == null) {
            return;
        }

        final ImageView sendButton = viewBinding.requestMessageSubmit;

        if (enabled) {
            sendButton.setImageResource(R.drawable.send_button_purple);
            sendButton.setAlpha(1f);
            sendButton.setEnabled(true);
        } else {
            sendButton.setAlpha(0.5f);
            sendButton.setEnabled(false);
        }
    }

    private void updateSendEnabled(CharSequence text) {
        // Null or whitespace-only text counts as empty.
        final boolean textIsEmpty = (text == null) || StringUtils.isBlank(text.toString());
        setSendEnabled(!textIsEmpty);
    }

    /**
     * Shows the loading view and locks both the editor and the send button; after onDestroy this
     * does nothing.
     */
    private void startProgressIndicator() {
        if (viewBinding != null) {
            showView(R.id.loading);
            viewBinding.requestMessageEditor.setEnabled(false);
            viewBinding.requestMessageSubmit.setEnabled(false);
        }
    }

    /**
     * Unlocks the editor, but turns the send button back on only for non-blank text.
     */
    private void stopProgressIndicator() {
        if (viewBinding != null) {
            hideView(R.id.loading);
            viewBinding.requestMessageEditor.setEnabled(true);
            updateSendEnabled(viewBinding.requestMessageEditor.getText());
        }
    }
}
