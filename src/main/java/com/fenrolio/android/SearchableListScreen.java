/*
 * An Android list screen that lets the user pick one or several records of the data type named in
 * its launching intent, narrow them with a search box, and send the choice back to the caller in a
 * result intent. onCreate reads its options through the nested IntentHelper, restores any saved
 * selection, wires the search box, click and scroll listeners, and calls populateList.
 * populateList builds an adapter on a background thread and binds it on the UI thread. Each tap
 * goes through itemClicked, which updates selectedId, or currentChoices and position, and may
 * finish through setResultAndFinish and getResultIntent. Sub-item choices come back from a nested
 * instance of this screen through onActivityResult.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.Referral;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SearchableListScreen extends PMDListActivity implements ScreenWithFilterableList {

    /**
     * Inflated in onCreate; the item click listener ignores taps on this exact view.
     */
    protected View loadingView;
    /**
     * Set true at the start of every buildAdapter call and cleared under the lock. A build that
     * finds it already cleared returns null, and bindAdapter then keeps whatever adapter is
     * already bound.
     */
    protected boolean needToUpdate = false;
    /**
     * Request code for the nested modifier picker opened from the procedures adapter.
     * onActivityResult matches on it.
     */
    protected static final int RESULT_CHOOSE_SUB_ITEMS = 140;
    protected static final String TAG = "SearchableList";
    protected TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), TAG);

    /**
     * isDirty is set by any tap and is read only by onBackPressed to decide whether to ask before
     * discarding.
     */
    private boolean hasOther, isMultiSelect, tapToDeselect, isDirty;
    private String otherText, baseTitle;
    /**
     * selectedId holds the single-select choice, with 0 meaning none. originalId and parentItemId
     * are copied from the intent and returned unchanged in the result.
     */
    private long selectedId, originalId, parentItemId;
    /**
     * Ordered multi-select choices. New ids are inserted at position, so the order reflects where
     * the user inserted them, not list order.
     */
    private ArrayList<Long> currentChoices;
    /**
     * Maps a parent item id to the sub-item ids chosen for it in the nested picker. It is returned
     * whole in every result.
     */
    private HashMap<Long, List<Long>> currentSubChoices;
    private MergeAdapter listAdapter;
    private long dataType;
    /**
     * Index in currentChoices where the next multi-select choice goes. It rises after each insert
     * and falls, never below 0, after each deselect.
     */
    int position;
    private ListView listView;
    /**
     * Static, so adapter builds from every instance of this screen run one at a time, not just
     * builds within one instance.
     */
    private static final Object populateListLock = new Object();

    //Set of item ids we should only see in the list. Used to limit SearchableListScreen to
    //a limited set of data
    private Set<Long> itemIdsToFilterBy;

    /**
     * Created lazily by getIntentHelper from the launching intent, so every option read in
     * onCreate comes from that same wrapper.
     */
    private IntentHelper intentHelper;

    /**
     * Starts a builder aimed at this class with the data type already set. For the contacts type
     * an error is reported first, but the builder is still returned.
     */
    public static IntentHelper<IntentHelper> newIntent(Context packageContext, int dataType) {
        if(dataType == SyncFetchIntentService.DATABASE_CONTACTS) {
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Use MessagingParticipant SearchableListScreen for Contacts instead"));
        }

        return new IntentHelper<>(packageContext).withDataType(dataType);
    }

    /**
     * Same as the public factory, but lets a subclass aim the intent at its own activity class.
     */
    protected static IntentHelper<IntentHelper> newIntent(Context packageContext, Class<?> destinationClass, int dataType) {
        if(dataType == SyncFetchIntentService.DATABASE_CONTACTS) {
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Use MessagingParticipant SearchableListScreen for Contacts instead"));
        }
        return new IntentHelper<>(packageContext, destinationClass).withDataType(dataType);
    }

    /**
     * Wraps a returned intent so the caller can read the selection this screen placed in it.
     */
    public static SearchableListScreenResultIntentHelper parseResult(Intent resultIntent) {
        return new SearchableListScreenResultIntentHelper(resultIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.searchable_list);
        loadingView = LayoutInflater.from(this)
                .inflate(R.layout.list_item_loading, null);

        // A missing extra reads as 0, so a launch without a data type takes the finish branch
        // below.
        dataType = getIntentHelper().getDataType();

        if (dataType <= 0) {
            PMDUtils.logComment("Cannot create searchable list screen for invalid data type: " +
                    dataType);
            // Finishes without setResult, so the caller receives the platform default
            // RESULT_CANCELED and no data.
            super.finish();
            return;
        }

        isMultiSelect = getIntentHelper().getMultiSelect();

        // Assignment inside the condition: otherText is read from the intent only when the list
        // has an Other entry.
        if ((hasOther = getIntentHelper().getHasOther())) {
            otherText = getIntentHelper().getOtherText();
        }

        baseTitle = getIntentHelper().getBaseTitle(this);
        position = getIntentHelper().getPositionToInsertAt();
        originalId = getIntentHelper().getOriginalId();
        tapToDeselect = getIntentHelper().getTapToDeselect();
        parentItemId = getIntentHelper().getParentItemId();

        final String idsToFilterBy = getIntentHelper().getIdsToFilterBy();
        // A blank string leaves the set null, which buildAdapter treats as no filtering.
        if (!StringUtils.isBlank(idsToFilterBy)) {
            itemIdsToFilterBy = PMDUtils.splitAndParseAsSet(idsToFilterBy);
        }

        // Saved state is checked first. Intent starting values are used only where the saved value
        // is 0 or null.
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getLong("selectedId", 0L);
            currentChoices = (ArrayList<Long>) savedInstanceState.get("currentChoices");
            currentSubChoices = (HashMap<Long, List<Long>>) savedInstanceState.get("currentSubChoices");
        }

        // A saved 0 cannot be told apart from no selection, so it also falls back to the intent's
        // starting id.
        if (selectedId == 0) {
            selectedId = getIntentHelper().getStartingId();
        }

        if (currentChoices == null) {
            currentChoices = getIntentHelper().getStartingIds();

            // Without this fallback, the contains, add and remove calls in itemClicked would have
            // no list to work on.
            if (currentChoices == null) {
                currentChoices = new ArrayList<>();
            }
        }

        if (currentSubChoices == null) {
            HashMap<Long, List<Long>> startingSubIds = getIntentHelper().getStartingSubIds();
            if (startingSubIds != null) {
                currentSubChoices = startingSubIds;
            } else {
                currentSubChoices = new HashMap<>();
            }
        }

        listView = getListView();

        // Everything up to the end of this block needs the list view, so no listeners are attached
        // if the layout has none.
        if (listView != null) {
            final EditText searchBox = PMDActivity.getSearchBar(this);
            if (searchBox != null) {
                // The title doubles as the search hint, so the screen shows what is being picked
                // even when the box is empty.
                searchBox.setHint(baseTitle);

                PMDUtils.setFocusToField(searchBox, getApplicationContext());

                // Every edit re-filters the bound adapter with the whole current text, not just
                // the changed range.
                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                        //No code needed.
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The adapter type picks the filtering call. For the contacts adapter the
                        // invite label also echoes the query, so typing Ann shows the invite
                        // string followed by 'Ann'. A blank query shows the bare string.
                        if (listAdapter != null && listAdapter instanceof PMDListAdapter) {
                            ((PMDListAdapter) listAdapter).underlyingDataChanged(null, s.toString());
                        } else if (listAdapter != null && listAdapter instanceof PMDListAdapterForContacts) {
                            ((PMDListAdapterForContacts) listAdapter).underlyingDataChanged(s.toString());

                            TextView inviteText = findViewById(R.id.invite_new_contact_text);
                            if (inviteText != null) {
                                if (!StringUtils.isBlank(s.toString())) {
                                    inviteText.setText(getString(R.string.invite_new_contact) + " '" + s.toString() + "'");
                                } else {
                                    inviteText.setText(getString(R.string.invite_new_contact));
                                }
                            }
                        }

                        // Jumps back to the first row after each edit, so the best match isn't
                        // left scrolled out of view.
                        getListView().setSelection(0);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        //No code needed.
                    }
                });
            }

            // The list's built-in type-to-filter is turned off because filtering is driven only by
            // the search box watcher above.
            listView.setTextFilterEnabled(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position,
                                              long id) {
                    if (loadingView != null && loadingView.equals(view)) {
                        //Don't do anything if we've clicked on the loading view.
                        return;
                    }

                    // The row's data object is handed to itemClicked, which maps a null item to id
                    // 0.
                    final DatabaseInsertable item = (DatabaseInsertable) listView
                            .getItemAtPosition(position);

                    itemClicked(item, view);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public final void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Only a finger drag hides the keyboard. Fling and idle states leave it as it
                    // is.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        //Hide the keyboard once the user starts scrolling
                        hideKeyboard();
                    }
                }

                @Override
                public final void onScroll(AbsListView view, int firstVisibleItem,
                                           int visibleItemCount, int totalItemCount) {
                    //No code needed.
                }
            });
        }

        // Looked up again outside the list view check. The IME search action only hides the
        // keyboard and consumes the event; any other action falls through to default handling.
        final EditText searchBox = PMDActivity.getSearchBar(this);
        if (searchBox != null) {
            searchBox.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }

                return false;
            });
        }

        // Starts the asynchronous load. The list stays empty until the UI-thread bind in
        // populateList runs.
        populateList();
    }

    /**
     * Handles a tap. In multi-select it toggles membership in currentChoices. Id 1 with a
     * non-blank filter always takes the add path, so the typed text is added to the Other text
     * even if 1 is already chosen. In single-select it sets selectedId and either finishes or
     * redraws. Tapping the referral Other entry opens a name dialog instead.
     */
    public void itemClicked(final DatabaseInsertable item, View view) {
        isDirty = true;

        long itemId = item == null ? 0L : item.getId();

        if (isMultiSelect) {
            // An already-chosen item counts as a repeat tap, except id 1 while the filter holds
            // text.
            if (currentChoices.contains(itemId) && (itemId != 1L ||
                    StringUtils.isBlank(getTextFilter()))) {
                if (tapToDeselect) {
                    // If they tapped an item which is already selected we deselect it only if
                    // they set the intent helper to make this behavior allowed
                    currentChoices.remove(itemId);

                    // The insert point moves back one whichever item was removed, then is clamped
                    // at 0.
                    --position;
                    if (position < 0) {
                        position = 0;
                    }
                    getListView().invalidateViews();
                } else {
                    // User tapped on a field which is already selected and they can't
                    // deselect it via tapping so we instead treat this as a 'done'
                    setResultAndFinish();
                }
            } else {
                if (!currentChoices.contains(itemId)) {
                    // ArrayList.add throws when the index is past the size. Example: with choices
                    // [5, 7] and position 4, position resets to 0, so 9 is inserted first giving
                    // [9, 5, 7], and position becomes 1. With position 2, 9 goes last and position
                    // becomes 3.
                    if (position > currentChoices.size()) {
                        position = 0;
                    }

                    // This is our insert ID
                    currentChoices.add(position++, itemId);
                }

                if (itemId == 1L) {
                    addFilterToOtherText();
                }

                // With no filter only a redraw is needed. Otherwise onItemSelected clears the
                // search so the next item can be looked up.
                if (StringUtils.isBlank(getTextFilter())) {
                    getListView().invalidateViews();
                } else {
                    //Reset the view for the next item.
                    onItemSelected(item, view);
                }
            }
        } else {
            //Single select case
            if (itemId == Referral.ID_OTHER && dataType == SyncFetchIntentService.DATABASE_REFERRALS) {

                // Set before the dialog opens, so the OK button's result already carries the Other
                // id.
                selectedId = itemId;

                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View dialogLayout = inflater.inflate(R.layout.dialog_other_referral,
                        (ViewGroup) findViewById(R.id.dialog_other_referral_layout_root));

                // The typed filter is read as "last, first". For example, "Smith, Jane" pre-fills
                // Smith and Jane, and text with no comma fills only the last name.
                final String[] lastNameFirstName = StringUtils
                        .split(getTextFilter(), ',');

                // Add any values they had typed to text fields
                final TextView lastName = dialogLayout.findViewById(
                        R.id.dialog_other_referral_last_name);
                if (lastNameFirstName.length > 0 && !StringUtils.isBlank(lastNameFirstName[0]) &&
                        lastName != null) {
                    lastName.setText(StringUtils.trim(lastNameFirstName[0]));
                }

                final TextView firstName = dialogLayout.findViewById(
                        R.id.dialog_other_referral_first_name);
                if (lastNameFirstName.length > 1 && !StringUtils.isBlank(lastNameFirstName[1]) &&
                        firstName != null) {
                    firstName.setText(StringUtils.trim(lastNameFirstName[1]));
                }

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setView(dialogLayout).setTitle(baseTitle).setCancelable(true)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // If they hit ok, add the other text and return the
                                        // result.
                                        final String lastNameStr = lastName.getText().toString();
                                        final String firstNameStr = firstName.getText().toString();

                                        // Rebuilds the name as "last, first". In single-select
                                        // this replaces any earlier Other text.
                                        addToOtherText(lastNameStr + ", " + firstNameStr);

                                        setResultAndFinish();

                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling closes only the dialog. The screen stays open
                                        // with selectedId already set to the Other id.
                                        dialog.cancel();
                                    }
                                });

                final AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            } else {
                // With tap-to-deselect, tapping the current choice clears it. Without it, any tap
                // returns the result at once.
                if (tapToDeselect && itemId == selectedId) {
                    // User selected the item which is already selected, and the screen is 
                    // configured to allow tapping to deselect items, so we clear the selection 
                    selectedId = 0L;

                    getListView().invalidateViews();
                } else {
                    selectedId = itemId;
                    if (tapToDeselect) {
                        getListView().invalidateViews();
                    } else {
                        setResultAndFinish();
                    }
                }
            }
        }
    }

    /**
     * Clears only the single-select choice; currentChoices is left untouched.
     */
    protected void clearSelection() {
        selectedId = 0L;
    }

    /**
     * Tells a PMDListAdapter which item was chosen before the search text is cleared. Clearing the
     * text fires the watcher, which re-filters the list with an empty query.
     */
    protected void onItemSelected(final DatabaseInsertable item, View view) {
        if (listAdapter instanceof PMDListAdapter) {
            long itemId = item == null ? 0L : item.getId();
            ((PMDListAdapter) listAdapter).setChangingFilterBecauseUserChoseAnItem(itemId, view);
        }

        // After selecting an item we clear whatever text the user had entered so that they
        // can start searching for a new item
        setTextFilter("");
    }

    /**
     * Single-select screens, or ones built with withAllowBackCancel, cancel on back. If anything
     * was tapped and the discard prompt isn't turned off, the user confirms first. Otherwise back
     * acts as Done and returns the choices with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        // The back button default behavior is to cancel the dialog. We actually want it to mimic
        // the behavior of the user pressing 'done' unless the developer asks us otherwise.
        if (!isMultiSelect || getIntentHelper().getAllowBackCancel()) {
            if (isDirty && getIntentHelper().getPromptDiscard()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.SearchableListScreen_Discard_Title)
                        .setMessage(R.string.SearchableListScreen_Discard_Message)
                        .setPositiveButton(R.string.Action_Discard,
                                (dialog, which) -> {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                })
                        .setNegativeButton(R.string.Action_Cancel, null)
                        .show();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            setResultAndFinish();
        }
    }

    /**
     * Non-OK results are checked for an invited contact from either contact screen's result format
     * before returning. OK results are matched by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            if(data != null) {
                InvitedContact invitedContact = MessagesAddContactScreen.parseResult(data).getInvitedContact();
                if(invitedContact == null) {
                    invitedContact = MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data).getInvitedContact();
                }
                if(invitedContact != null) {
                    onContactInvited(invitedContact);
                }
            }
            return;
        }

        switch (requestCode) {

            case RESULT_CHOOSE_SUB_ITEMS:

                // The local parentItemId read below hides the field and comes from the nested
                // picker's result.
                Bundle extras = data.getExtras();

                long parentItemId = extras.getLong("parentItemId", 0);
                ArrayList<Long> itemIds = (ArrayList<Long>) extras.get("selectedIds");

                // Only a positive parent with a non-empty list is stored. An empty or missing list
                // leaves any earlier entry for that parent as it was.
                if (parentItemId > 0 && itemIds != null && !itemIds.isEmpty()) {
                    currentSubChoices.put(parentItemId, itemIds);
                }
                break;
            default:
                break;
        }
    }

    protected void setResultAndFinish() {
        setResultAndFinish(RESULT_OK);
    }

    /**
     * The result is set before finishing so the caller receives it. The keyboard is hidden first
     * so it doesn't stay over the returning screen.
     */
    protected void setResultAndFinish(int resultCode) {
        // Prepare data intent for sending it back.
        setResult(resultCode, getResultIntent());
        hideKeyboard();
        super.finish();
    }

    /**
     * Sub choices, Other text, original id, parent id and the launching extras are always
     * returned. Multi-select adds the ordered list and insert position; single-select adds only
     * selectedId.
     */
    protected Intent getResultIntent() {
        SearchableListScreenResultIntentHelper returnData =
                new SearchableListScreenResultIntentHelper()
                        .withSelectedSubIds(currentSubChoices)
                        .withOtherText(getOtherText())
                        .withOriginalId(originalId)
                        .withParentItemId(parentItemId)
                        .withOriginalIntentExtras(getIntent().getExtras());


        if (isMultiSelect) {
            returnData.withSelectedIds(currentChoices).withPositionToInsertAt(position);
        } else {
            returnData.withSelectedId(selectedId);
        }
        return returnData.getIntent();
    }

    /**
     * The default onKeyDown method is overridden to let the SEARCH key toggle the search bar.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware search key toggles the search bar and is consumed; other keys keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            toggleSearch();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both done views return the current choices with RESULT_OK, back follows the same rules as
     * the back key, and the three invite views share one hook.
     */
    public final void onClick(View v) {
        switch (v.getId()) {

            case R.id.list_button_done:
            case R.id.list_button_done_container:
                setResultAndFinish();
                break;
            case R.id.list_button_back:
                onBackPressed();
                break;

            case R.id.invite_new_contact_layout:
            case R.id.invite_new_contact_plus_button:
            case R.id.invite_new_contact_text:
                inviteNewContactSelected();
                break;

            default:
                break;

        }
    }

    /**
     * This can be overridden by child classes to react to a contact invite being selected.
     * Does nothing if not overridden
     */
    protected void inviteNewContactSelected(){
    }

    /**
     * This can be overridden by child classes to react to a contact being invited.
     * Does nothing if not overridden
     */
    protected void onContactInvited(InvitedContact invitedContact){
    }

    /**
     * Casts to Contact and ignores a null item before passing it to the Contact overload.
     */
    protected void contactPracticeTapped(Context context, DatabaseInsertable item) {
        Contact contact = (Contact) item;
        if (contact == null) {
            return;
        }
        contactPracticeTapped(context, contact);
    }

    /**
     * Can be overridden by child classes to provide special functionality for contact/practice
     * selection
     */
    protected void contactPracticeTapped(Context context, Contact contact) {

    }

    /**
     * Uses the list view's window token, so it relies on listView having been set in onCreate.
     */
    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }

    /**
     * The adapter is built on a background thread and bound on the UI thread. A null build result
     * keeps the current adapter in listAdapter and skips binding.
     */
    private final void populateList() {
        logger.debug("Populate list");
        Threading.runBackgroundWork(() -> {
            final MergeAdapter builtAdapter = buildAdapter();
            Threading.runOnUiThread(() -> {
                if (builtAdapter != null) {
                    listAdapter = builtAdapter;
                }
                bindAdapter(builtAdapter);
            });
        });
    }

    /**
     * This builds the adapter for the data type specified in the intent and returns the new adapter
     */
    private MergeAdapter buildAdapter() {
        // Set outside the lock, so a build that was waiting for the lock can find this request
        // already taken by another build and return null.
        needToUpdate = true;

        if (dataType == SyncFetchIntentService.DATABASE_CONTACTS) {
            logger.debug("Building contacts");
        }

        synchronized (populateListLock) {
            if (!needToUpdate) {
                return null;
            }

            needToUpdate = false;

            // Contacts are delegated to buildContactsAdapter. It returns null here, so the base
            // screen binds nothing for that type.
            if (dataType == SyncFetchIntentService.DATABASE_CONTACTS) {
                return buildContactsAdapter();
            }

            // Times only the database fetch, not the filtering or adapter construction.
            TimeTrace perfTrace = Singletons.getPerformanceMonitoring().startTrace(TAG, "ListFetch");
            List<DatabaseInsertable> allItems = DatabaseHelper.get().getList(dataType,
                    getApplicationContext());
            perfTrace.finish();

            // If this activity is limited to a subset of the data, filter the list of items
            // in memory so we only show items it cares about
            List<DatabaseInsertable> items = allItems;
            // A null or empty set keeps every item. Example: with set {3, 8} and fetched ids 1, 3
            // and 8, only 3 and 8 are kept, in fetch order.
            if (itemIdsToFilterBy != null && !itemIdsToFilterBy.isEmpty()) {
                items = new ArrayList<>();
                for (DatabaseInsertable item : allItems) {
                    if (itemIdsToFilterBy.contains(item.getId())) {
                        items.add(item);
                    }
                }
            }

            // Reorders the filtered list in place, so the ids given to withBringToTop come first.
            bringIndicatedItemsToTop(items);

            // Procedures get a charge adapter whose right-hand tap opens a multi-select modifier
            // picker. The picker is pre-filled from currentSubChoices for that parent and tagged
            // with the parent id, so onActivityResult can store its answer under the same key.
            if (dataType == SyncFetchIntentService.DATABASE_PROCEDURES) {
                return new PMDListAdapterForCharge(Threading.getUiHandler(), getApplicationContext(),
                        items, this, hasOther) {
                    @Override
                    protected void rightHandTapAreaTapped(final long parentItemId, String
                            shortCode) {
                        List<Long> startingIds = currentSubChoices.get(parentItemId);
                        if (startingIds == null) {
                            startingIds = new ArrayList<>();
                        }
                        SearchableListScreen.newIntent(getScreen(), SyncFetchIntentService.DATABASE_MODIFIERS)
                                .withBaseTitle(R.string.list_title_modifiers)
                                .withMultiSelect()
                                .withTapToDeselect()
                                .withStartingIds(startingIds)
                                .withParentItemId(parentItemId)
                                .forActivityResult()
                                .start(getScreen(), RESULT_CHOOSE_SUB_ITEMS);
                    }
                };
            } else if (dataType == SyncFetchIntentService.DATABASE_DIAGNOSES) {
                // Diagnoses get an adapter whose right-hand tap opens a detail screen for the code
                // and description. Only Other entries also pass along the current Other text.
                return new PMDListAdapterForDiagnosis(Threading.getUiHandler(), getApplicationContext(),
                        items, this, hasOther) {
                    @Override
                    protected void rightHandTapAreaForDiagnosisTapped(String
                                                                              diagnosisCode,
                                                                      String diagnosisDescription,
                                                                      boolean isOther) {
                        // For 'other', the other text is passed along to the detail screen
                        if (isOther) {
                            DiagnosisOrChargeDetailScreen.newIntent(getScreen()).withShortName
                                    (diagnosisCode).withLongName(diagnosisDescription)
                                    .withOtherText(otherText).startActivity(getScreen());
                        } else {
                            DiagnosisOrChargeDetailScreen.newIntent(getScreen()).withShortName
                                    (diagnosisCode).withLongName(diagnosisDescription)
                                    .startActivity(getScreen());
                        }
                    }
                };
            } else {
                // Every other data type uses the plain adapter with the filtered, reordered items.
                return new PMDListAdapter(Threading.getUiHandler(), getApplicationContext(), items, this,
                        hasOther);
            }
        }
    }

    /**
     * Runs on the background thread while the static lock is held. A subclass returns its contacts
     * adapter here.
     */
    protected MergeAdapter buildContactsAdapter() {
        return null;
    }

    /**
     * This is responsible for the graphical portion of populating the list in a way that's
     * acceptable to the UI thread.
     */
    private void bindAdapter(MergeAdapter listAdapter) {
        // Reapplies the current search text so a rebuilt list honours a query typed before the
        // rebuild finished.
        if (listAdapter == null) {
            return;
        }

        setListAdapter(listAdapter);

        Singletons.getLogger().info(TAG, "Set list adapter with "
                + listAdapter.getCount() + " items");

        if (listAdapter instanceof PMDListAdapter) {
            ((PMDListAdapter) listAdapter).underlyingDataChanged(null, getTextFilter());
        }
    }

    /**
     * The wrapper is cached, so repeated option reads all go to the same launching intent.
     */
    private IntentHelper getIntentHelper() {
        if (intentHelper == null) {
            intentHelper = new IntentHelper(getIntent());
        }
        return intentHelper;
    }

    protected boolean isTapToDeselect() {
        return tapToDeselect;
    }

    /**
     * Adapters call this per row. Multi-select checks membership in the ordered list;
     * single-select compares with selectedId.
     */
    @Override
    public boolean isItemSelected(DatabaseInsertable item) {
        long itemId = item.getId();

        if (isMultiSelect) {
            return currentChoices.contains(itemId);
        } else {
            return selectedId == itemId;
        }
    }

    @Override
    public boolean isMultiSelect() {
        return isMultiSelect;
    }

    /**
     * Rebuilds the list when a sync reports a change to this screen's data type. The long is cast
     * to int because the list holds Integers, and contains would never match a Long.
     */
    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> updatedDatatypes,
                                                        boolean wasSuccessful) {
        if (dataType != SyncFetchIntentService.DATABASE_CONTACTS &&
                updatedDatatypes.contains((int) this.dataType)) {
            populateList();
        }
    }

    /**
     * Null filter text becomes a string before it is standardized, so a missing filter falls into
     * the blank check below.
     */
    private final void addFilterToOtherText() {
        addToOtherText(PMDUtils.standardizeSearchString(PMDUtils.notNull(getTextFilter())));
    }

    /**
     * Adds the specified string into the "Other" text.
     *
     * @param newPart The new text to be added to the Other.
     */
    private final void addToOtherText(String newPart) {
        // Blank parts are dropped. In multi-select, parts join with "; ", so "foo" then "bar"
        // gives "foo; bar". Single-select always replaces the text.
        if (StringUtils.isBlank(newPart)) {
            return;
        }

        if (isMultiSelect && !StringUtils.isBlank(otherText)) {
            otherText += "; " + newPart;
        } else {
            otherText = newPart;
        }
    }

    public final String getOtherText() {
        return otherText;
    }

    public final long getDataType() {
        return dataType;
    }

    /**
     * Keys match those read in onCreate and onRestoreInstanceState. selectedId is boxed to a Long
     * on the way in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("selectedId", selectedId);
        outState.putSerializable("currentChoices", currentChoices);
        outState.putSerializable("currentSubChoices", currentSubChoices);

        super.onSaveInstanceState(outState);
    }

    /**
     * The platform calls this after onCreate, so it overwrites the values onCreate set. Null lists
     * become empty so later calls on them work.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        selectedId = savedInstanceState.getLong("selectedId", 0L);

        currentChoices = (ArrayList<Long>) savedInstanceState.get("currentChoices");
        if (currentChoices == null) {
            currentChoices = new ArrayList<>();
        }

        currentSubChoices = (HashMap<Long, List<Long>>) savedInstanceState.get("currentSubChoices");
        if (currentSubChoices == null) {
            currentSubChoices = new HashMap<>();
        }

        currentSubChoices = (HashMap<Long, List<Long>>) savedInstanceState.get("currentSubChoices");
        if (currentSubChoices == null) {
            currentSubChoices = new HashMap<>();
        }
    }

    /**
     * Reads the ids from the launching intent and reorders the given list in place.
     */
    private void bringIndicatedItemsToTop(List<DatabaseInsertable> allItems) {
        final List<Long> bringToTop = getIntentHelper().getBringToTop();
        PMDUtils.bringInsertablesToTopById(allItems, bringToTop);
    }

    private static class IntentHelperStub {
        long originalId;
        long parentItemId;

        String idsToFilterBy;

        String otherText;
        ArrayList<Long> startingIds;

        HashMap<Long, List<Long>> startingSubIds;

        long startingId;

        boolean allowBackCancel;
        boolean hideInvite;
        boolean tapToDeselect;

        boolean isForward;

        // This flag is true if the list we will display contains "Other".
        boolean hasOther;

        // The flag is true if this list will allows multiple selection or single selection.
        boolean multiSelect;

        // The position to be inserted in the currentChoices. If the position is greater than the
        // size of the current choices, we insert at the start.
        int positionToInsertAt;

        long[] currentProfileIds;
        long[] currentGroupIds;
        boolean containsInvite;
    }

    private static class ResultIntentHelperStub {
        ArrayList<Long> selectedIds;

        HashMap<Long, List<Long>> selectedSubIds;

        String otherText;
        long originalId;
        long parentItemId;
        Bundle originalIntentExtras;
        long selectedId;

        // This flag is true if it is a MAAP vs MAAT.
        boolean isMAAP;

        int positionToInsertAt;

        boolean containsInvite;
    }

    /**
     * Builder over an intent. Setters store options as extras and return T, so chained calls keep
     * a subclass's type. Built from a launching intent, it reads the same extras back.
     */
    public static class IntentHelper<T extends IntentHelper> extends
            BaseSearchableListScreenIntentHelper<T> {

        /**
         * Keys for the options this class stores itself. Other options go through the base helper.
         */
        private static final class Extras {
            static final String DATA_TYPE = "dataType";
            static final String BASE_TITLE = "baseTitle";
            static final String BASE_TITLE_RES = "baseTitleRes";
            static final String BRING_TO_TOP = "bringToTop";

            static final String PROMPT_DISCARD = "promptDiscard";
        }

        // This is the only public constructor.
        public IntentHelper(Context context) {
            // Aims the intent at SearchableListScreen itself.
            super(context, SearchableListScreen.class);
        }

        protected IntentHelper(Context packageContext, Class<?> destinationClass) {
            super(packageContext, destinationClass);
        }

        /**
         * Wraps an existing intent for reading options, as getIntentHelper does.
         */
        IntentHelper(Intent intent) {
            super(intent);
        }

        public T withDataType(int dataType) {
            getIntent().putExtra(Extras.DATA_TYPE, dataType);
            return (T) this;
        }

        public int getDataType() {
            // 0 when absent, which onCreate rejects as an invalid data type.
            return getIntent().getIntExtra(Extras.DATA_TYPE, 0);
        }

        /**
         * The base setter takes an ArrayList. Any other list type is copied into one, and null is
         * passed through by the cast.
         */
        public T withStartingIds(List<Long> startingIds) {
            if (startingIds instanceof ArrayList || startingIds == null) {
                // We can just cast over
                super.withStartingIds((ArrayList<Long>) startingIds);
            } else {
                // Copy the data into an array list
                super.withStartingIds(new ArrayList<>(startingIds));
            }
            return (T) this;
        }

        @Override
        public T withHasOther() {
            super.withHasOther(true);
            return (T) this;
        }

        @Override
        public T withMultiSelect() {
            super.withMultiSelect(true);
            return (T) this;
        }

        @Override
        public T withTapToDeselect() {
            super.withTapToDeselect(true);
            return (T) this;
        }

        /**
         * Each title setter removes the other form, so the last call wins.
         */
        public T withBaseTitle(String baseTitle) {
            getIntent().removeExtra(Extras.BASE_TITLE_RES);
            getIntent().putExtra(Extras.BASE_TITLE, baseTitle);
            return (T) this;
        }

        public T withBaseTitle(int baseTitleRes) {
            getIntent().removeExtra(Extras.BASE_TITLE);
            getIntent().putExtra(Extras.BASE_TITLE_RES, baseTitleRes);
            return (T) this;
        }

        /**
         * A resource id takes priority when present. With neither form set, this returns null.
         */
        public String getBaseTitle(Context context) {
            // A title given as a string resource needs a context to be resolved
            if (getIntent().hasExtra(Extras.BASE_TITLE_RES)) {
                return context.getString(getIntent().getIntExtra(Extras.BASE_TITLE_RES, 0));
            } else {
                return getIntent().getStringExtra(Extras.BASE_TITLE);
            }
        }

        public T withAllowBackCancel() {
            super.withAllowBackCancel(true);
            return (T) this;
        }

        public T withPromptDiscard(boolean promptDiscard) {
            getIntent().putExtra(Extras.PROMPT_DISCARD, promptDiscard);
            return (T) this;
        }

        public boolean getPromptDiscard() {
            // Defaults to true, so the discard prompt is shown unless the caller turns it off.
            return getIntent().getBooleanExtra(Extras.PROMPT_DISCARD, true);
        }

        /**
         * Wraps the single id in a one-element list.
         */
        public IntentHelper withBringToTop(long bringToTopId) {
            final List<Long> bringToTop = new ArrayList<>(1);
            bringToTop.add(bringToTopId);

            return withBringToTop(bringToTop);
        }

        /**
         * Returns the raw IntentHelper, so later chained calls lose the subclass type T.
         */
        public IntentHelper withBringToTop(List<Long> bringToTop) {
            putExtra(Extras.BRING_TO_TOP, bringToTop, null);
            return this;
        }

        public List<Long> getBringToTop() {
            return getListOfLongExtra(Extras.BRING_TO_TOP);
        }

    }
}
