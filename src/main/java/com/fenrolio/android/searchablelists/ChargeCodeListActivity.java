/*
 * Runs a searchable charge code picker in which the user walks a tree of charge groupings,
 * searches, toggles charges and a free-text "other" entry, and attaches modifiers and linked
 * diagnoses to a charge before returning everything as a result intent. The nested ViewModel holds
 * all selection state and loads the incoming intent only once. It keeps a stack of visited
 * groupings and publishes each move through an observable. The activity subscribes to that
 * observable and renders each change by switching between two lists with their own adapters.
 * Search results are split into matches inside the current grouping and all others. Modifier
 * editing opens a details screen for a result, and onActivityResult writes the answer back into
 * the view model maps.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.fenrolio.android.R;
import com.fenrolio.android.common.BaseSearchableListActivity;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.TrackedFirstGetter;
import com.fenrolio.android.data.ChargeCode;
import com.fenrolio.android.data.ChargeCodeGrouping;
import com.fenrolio.android.data.DataType;
import com.fenrolio.android.database.DatabaseInsertableProvider;
import com.fenrolio.android.database.ModifiersTableHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.SearchController;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

public class ChargeCodeListActivity extends BaseSearchableListActivity<ChargeCode> {
    /**
     * Request code for the charge details screen opened by chooseModifiers; onActivityResult
     * matches on it.
     */
    private static final int REQUEST_CODE_MODIFIERS = 1;
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "ChargeCodeListActivity");

    /**
     * Two adapters, bound to list 1 and list 2; getCurrentAdapter picks the visible one, and
     * grouping transitions alternate between them.
     */
    private ChargeCodeListAdapter adapter1;
    private ChargeCodeListAdapter adapter2;
    private ViewModel viewModel;

    //----------------------------------------------------------------------------------------------
    // Inner Classes
    //----------------------------------------------------------------------------------------------
    public static class ViewModel extends androidx.lifecycle.ViewModel {
        /**
         * Guards loadIntent so a view model that survives activity recreation keeps its edited
         * state instead of reloading the original intent.
         */
        private boolean hasLoadedIntent;

        //selected values
        public final LinkedHashSet<ChargeCode> selectionList = new LinkedHashSet<ChargeCode>();
        /**
         * Charge id to selected modifier ids, filled from the intent and updated in
         * onActivityResult under the details screen's parent item id.
         */
        public final HashMap<Long, List<Long>> modifiers = new HashMap<>();
        /**
         * Charge id to linked diagnosis ids, taken from the details screen's secondary selection.
         */
        public final HashMap<Long, List<Long>> linkedDiagnoses = new HashMap<>();
        /**
         * otherText is the committed "other" entry that appears in the result; searchOtherText
         * mirrors the live search query so the list can offer it as an "other" row.
         */
        public final OtherTextState otherText = new OtherTextState();
        public final OtherTextState searchOtherText = new OtherTextState();
        private Bundle customBundle;
        private List<Long> diagnosisIds;

        /**
         * Supplies every charge from the procedures database; it backs both adapters and the
         * search list.
         */
        public final DatabaseInsertableProvider<ChargeCode> allChargesFetcher = new DatabaseInsertableProvider<>(SyncFetchIntentService.DATABASE_PROCEDURES);

        /**
         * Set once the groupings manager first reports a non-null root; goToRoot does nothing
         * until then.
         */
        private ChargeCodeGrouping root; //may load later

        //groupings
        private final Stack<ChargeCodeGrouping> groupingSelectionStack = new Stack<>();
        private final InitializedObservable<ChargeCodeGroupingChange> currentGroupingObservable = new InitializedObservable<>();

        /**
         * Populates the state from the launch intent, resolves the selected charge ids
         * asynchronously and waits for the grouping root before showing the first grouping.
         */
        void loadIntent(ChargeCodeListActivityIntentHelper intent) {
            if (!hasLoadedIntent) {
                final List<Long> chargeIds = ListUtils.nonNull(intent.getChargeIdsAsList());

                //load modifiers and diagnoses
                modifiers.clear();
                modifiers.putAll(CollectionUtils.asNonNull(intent.getModifiers()));
                linkedDiagnoses.putAll(CollectionUtils.asNonNull(intent.getLinkedDiagnoses()));

                //load other
                otherText.setOtherText(intent.getOtherText());
                // The "other" entry counts as selected when the incoming id list contains
                // ChargeCode.ID_OTHER.
                otherText.setSelected(chargeIds.contains(ChargeCode.ID_OTHER));

                customBundle = intent.getCustomBundle();

                diagnosisIds = intent.getDiagnosisIdsAsList();
                hasLoadedIntent = true;

                // Every fetched list has its placeholder matches removed, so the "other" entry is
                // handled apart from the database rows.
                allChargesFetcher.setMapFunction(list -> {
                    ArrayList<ChargeCode> newList = new ArrayList<>((List<? extends ChargeCode>) list);
                    DatabaseInsertableListActivity.removePlaceholderMatches(newList, ChargeCode.OTHER_PLACEHOLDER);
                    return newList;
                });

                // In the callback the placeholder is put back at the position its id held in
                // chargeIds and null entries are dropped, so selectionList keeps the caller's
                // order because a LinkedHashSet preserves insertion order.
                allChargesFetcher.lookupIds(chargeIds, charges -> {
                    //put back placeholders at the correct locations
                    DatabaseInsertableListActivity.insertPlaceholderAtSelection(chargeIds, ChargeCode.OTHER_PLACEHOLDER, charges);
                    ListUtils.removeNulls(charges);

                    //add all
                    selectionList.addAll(charges);
                });


                // Waits until the groupings manager has a root, then stores it in root and makes
                // it the current grouping as a forward move.
                TrackedFirstGetter getter = new TrackedFirstGetter();
                getter.get(
                        Singletons.getChargeGroupingsManager().observeChanges(),
                        manager -> manager.getRoot() != null,   //continue until root is not null
                        manager -> setCurrentGrouping(root = manager.getRoot(), false));
            }
        }

        //------------------------------------------------------------------------------------------
        // grouping
        //------------------------------------------------------------------------------------------
        ChargeCodeGrouping getCurrentGrouping() {
            // The current grouping is read from the observable's last emitted change, not from the
            // stack; it is null before anything has been emitted.
            ChargeCodeGroupingChange currentChange = observeCurrentGrouping().getLast();
            return (currentChange != null) ? currentChange.grouping : null;
        }

        InitializedObservable<ChargeCodeGroupingChange> observeCurrentGrouping() {
            return currentGroupingObservable;
        }

        /**
         * Clearing first leaves the stack holding only the root after the push. The call does
         * nothing if the root is not loaded yet or is already current.
         */
        void goToRoot() {
            if (root != null && getCurrentGrouping() != root) {
                groupingSelectionStack.clear();
                setCurrentGrouping(root, true);
            }
        }

        /**
         * isBackwards reaches onGroupingChange, which hands it to switchToOtherList to choose the
         * transition direction.
         */
        void setCurrentGrouping(ChargeCodeGrouping grouping, boolean isBackwards) {
            groupingSelectionStack.push(grouping);
            currentGroupingObservable.onNext(new ChargeCodeGroupingChange(grouping, isBackwards));
        }

        /**
         * @return true if grouping popped, false if already at root
         */
        boolean popGrouping() {
            // The parent is popped as well because setCurrentGrouping pushes it again. Example:
            // stack [root, A, B] pops B and A, then pushes A to give [root, A] and emits A as a
            // backward move. At the root it returns false and the stack is left unchanged.
            ChargeCodeGrouping currentGrouping = (!groupingSelectionStack.isEmpty()) ? groupingSelectionStack.peek() : null;
            if (currentGrouping != null && !currentGrouping.isRoot()) {
                groupingSelectionStack.pop();  //pop current
                setCurrentGrouping(groupingSelectionStack.pop(), true);  //pop and set new current
                return true;
            }
            return false;
        }

        //------------------------------------------------------------------------------------------
        // tracking
        //------------------------------------------------------------------------------------------
        void updateOtherCharge() {
            // Keeps OTHER_PLACEHOLDER in selectionList exactly when the "other" entry is selected;
            // the contains check avoids moving or duplicating it.
            if (otherText.isSelected()) {
                //insert
                if (!selectionList.contains(ChargeCode.OTHER_PLACEHOLDER)) {
                    selectionList.add(ChargeCode.OTHER_PLACEHOLDER);
                }
            } else {
                //remove
                selectionList.remove(ChargeCode.OTHER_PLACEHOLDER);
            }
        }

        /**
         * Charge ids are written in selection order, including the placeholder's id, and the other
         * text is sent only while "other" is selected.
         */
        ChargeCodeListActivityIntentHelper createResultIntent(Context context) {
            ChargeCodeListActivityIntentHelper helper = new ChargeCodeListActivityIntentHelper(context);
            List<Long> chargeIds = new ArrayList<>(selectionList.size());
            for (ChargeCode chargeCode : selectionList) {
                chargeIds.add(chargeCode.getId());
            }

            return helper
                    .withChargeIds(chargeIds)
                    .withModifiers(modifiers)
                    .withLinkedDiagnoses(linkedDiagnoses)
                    .withOtherText(otherText.isSelected() ? otherText.getOtherText() : null)
                    .withCustomBundle(customBundle);


        }
    }

    private static class IntentHelperStub {
        long[] chargeIds;
        HashMap<Long, List<Long>> modifiers;
        HashMap<Long, List<Long>> linkedDiagnoses;
        long[] diagnosisIds;
        String otherText;
        Bundle customBundle;
    }

    /**
     * One grouping transition as emitted by the view model: the target grouping and whether the
     * move goes back up the tree.
     */
    private static class ChargeCodeGroupingChange {
        public final ChargeCodeGrouping grouping;
        public final boolean isBackwards;

        public ChargeCodeGroupingChange(ChargeCodeGrouping grouping, boolean isBackwards) {
            this.grouping = grouping;
            this.isBackwards = isBackwards;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //setup view model
        ChargeCodeListActivity.ViewModel viewModel = new ViewModelProvider(this).get(ViewModel.class);
        this.viewModel = viewModel;
        ChargeCodeListActivityIntentHelper intent = new ChargeCodeListActivityIntentHelper(getIntent());
        viewModel.loadIntent(intent);

        viewModel.allChargesFetcher.update(this);

        //setup adapters
        adapter1 = new ChargeCodeListAdapter(viewModel.allChargesFetcher, viewModel.otherText, viewModel.searchOtherText);
        adapter1.bind(getList1());

        adapter2 = new ChargeCodeListAdapter(viewModel.allChargesFetcher, viewModel.otherText, viewModel.searchOtherText);
        adapter2.bind(getList2());

        // Every grouping change, including the first root emission, is delivered to
        // onGroupingChange.
        addCreationSubscription(viewModel.observeCurrentGrouping()
            .subscribe(this::onGroupingChange)
        );

        //setup internal item click handling
        adapter1.setClickListener(listClickListener);
        adapter2.setClickListener(listClickListener);

        //setup our selected items to always be in sync with the view model
        adapter1.setSelectionSet(viewModel.selectionList);
        adapter2.setSelectionSet(viewModel.selectionList);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful details result overwrites both maps under the parent charge id; a cancelled
        // result leaves them unchanged.
        switch (requestCode) {
            case REQUEST_CODE_MODIFIERS: {
                if (resultCode == RESULT_OK) {
                    setDirty();
                    //modifier data should be loaded
                    ChargeDetailsIntentHelper helper = ListActivityFactory.parseModifiersResult(data);
                    viewModel.modifiers.put(helper.getParentItemId(), helper.getSelectedIdsAsList());
                    viewModel.linkedDiagnoses.put(helper.getParentItemId(), helper.getSecondarySelectedIdsAsList());
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Base Implementations
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean tryHandleBackPressed() {
        //special handling for grouping backwards
        return viewModel.popGrouping();
    }

    @Override
    protected void setDoneResult() {
        super.setDoneResult();
        // The result intent is built from the view model's current selections, modifiers and
        // linked diagnoses.
        setResult(RESULT_OK, viewModel.createResultIntent(this).getIntent());
    }

    @Override
    protected String getSearchHintText() {
        return getString(R.string.Visits_ChargeList_SearchHint);
    }

    @Override
    protected void showSearching() {
        super.showSearching();
        // Groupings are removed as soon as searching starts so only search results are listed.
        getCurrentAdapter().clearGroupings();
    }

    @Override
    protected void onSearchStateChanged(String queryText, boolean isSearching) {
        super.onSearchStateChanged(queryText, isSearching);

        //reset groupings
        if (isSearching && !StringUtils.isEmpty(queryText)) {
            //we are searching
            getCurrentAdapter().clearGroupings();
            viewModel.searchOtherText.setOtherText(StringUtils.isEmpty(queryText) ? null : queryText);
        } else {
            //we are in grouping mode, reload grouping
            boolean wasShowingSearch = getCurrentAdapter().isShowingSearchResults();
            reloadCurrentGrouping();
            viewModel.searchOtherText.setOtherText(null);
            if (wasShowingSearch) {
                scrollToTop();
            }
        }
    }

    @Override
    protected String stringify(ChargeCode item) {
        return item.toStringTrimmed();
    }

    @Override
    protected List<ChargeCode> getSearchList() {
        // Search runs over every charge the fetcher has provided, not only those in the current
        // grouping.
        return viewModel.allChargesFetcher.obtainProvided();
    }

    @Override
    protected SearchResultsProcessor<ChargeCode> createSearchResultProcessor() {
        return new SearchProcessor();
    }

    @Override
    protected boolean allowShowTitle() {
        //hide if no groupings
        ChargeCodeGrouping root = Singletons.getChargeGroupingsManager().getRoot();
        // The title shows only when a root exists and has subgroupings; a flat list hides it.
        return root != null && !ListUtils.isEmpty(root.getSubgroupings());
    }

    @Override
    protected DataType getListType() {
        return DataType.CHARGES;
    }

    private ChargeCodeListAdapter getCurrentAdapter() {
        return (isShowingList1()) ? adapter1 : adapter2;
    }

    private void onGroupingChange(ChargeCodeGroupingChange change) {
        // Runs on the UI thread and ignores changes that arrive after the view is gone. The first
        // load shows list 1 with no transition; later loads switch lists in the change's
        // direction. The current search is then rerun so its results are split again against the
        // new grouping.
        Threading.runOnUiThread(() -> {
            if (!hasView()) {
                return;
            }
            if (change != null) {
                //regular transition
                if (!loadedAnything) {
                    showList1Immediate();
                } else {
                    switchToOtherList(change.isBackwards);
                }
                loadGrouping(change.grouping);
                rerunCurrentSearch();
            }
        });

    }
    /**
     * Becomes true after the first grouping load and selects animated switching for later changes.
     */
    private boolean loadedAnything = false;
    private void loadGrouping(ChargeCodeGrouping group) {
        if (!hasView()) {
            return;
        }

        // The root is loaded with its flag set and titled with a fixed string; other groupings use
        // their own name as the title.
        getCurrentAdapter().loadGrouping(group, group.isRoot(), this);
        if (group.isRoot()) {
            //root
            setSearchableListTitle(R.string.Visits_ChargeList_Title_Root);
        } else {
            setSearchableListTitle(group.getName());
        }

        loadedAnything = true;
    }

    private void reloadCurrentGrouping() {
        ChargeCodeGrouping currentGrouping = viewModel.getCurrentGrouping();
        if (currentGrouping != null) {
            loadGrouping(currentGrouping);
        }
    }

    /**
     * processResults splits the results into fields, and postResults later shows them on the
     * current adapter.
     */
    private class SearchProcessor implements SearchResultsProcessor<ChargeCode> {
        SearchController.SearchResults<ChargeCode> results;
        ChargeCodeGrouping currentGrouping;
        List<ChargeCode> groupingResults;
        List<ChargeCode> otherResults;

        public void processResults(SearchController.SearchResults<ChargeCode> results) {
            this.results = results;

            // Sized for the case where every match goes to otherResults.
            int capacity = results.getContainsMatches().size() + results.getStartsWithMatches().size();

            this.otherResults = new ArrayList<>(capacity);

            //pull grouping stuff
            this.currentGrouping = viewModel.getCurrentGrouping();

            //see if we need to partition
            this.groupingResults = new LinkedList<>();

            // With no grouping or at the root, nothing is split off: starts-with matches come
            // first and contains matches follow.
            if (currentGrouping == null || currentGrouping.isRoot()) {
                //we're not looking at a grouping, all results are "other"
                otherResults.addAll(results.getStartsWithMatches());
                otherResults.addAll(results.getContainsMatches());
            } else {
                // Both passes keep starts-with matches ahead of contains matches within each list;
                // codes accepted by containsRecursive go to groupingResults.
                for (ChargeCode code : results.getStartsWithMatches()) {
                    if (currentGrouping.containsRecursive(code)) {
                        groupingResults.add(code);
                    } else {
                        otherResults.add(code);
                    }
                }
                for (ChargeCode code : results.getContainsMatches()) {
                    if (currentGrouping.containsRecursive(code)) {
                        groupingResults.add(code);
                    } else {
                        otherResults.add(code);
                    }
                }
            }
        }

        public void postResults() {
            //special handling for other
            viewModel.searchOtherText.setOtherText(results.getQuery());

            // With an empty query the grouping list is restored, but only if the adapter is still
            // showing search results.
            if (!StringUtils.isEmpty(results.getQuery())) {
                getCurrentAdapter().loadSearchResults(currentGrouping, groupingResults, otherResults, ChargeCodeListActivity.this);
            } else {
                if (getCurrentAdapter().isShowingSearchResults()) {
                    //reset grouping list
                    reloadCurrentGrouping();
                }
            }

            scrollToTop();
        }
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful) {

    }

    //----------------------------------------------------------------------------------------------
    // Helper methods specific to this class
    //----------------------------------------------------------------------------------------------
    private void chooseModifiers(long chargeId, String name, String fullName) {
        // Opens the details screen with the charge's current modifiers and linked diagnoses,
        // limits the diagnosis choices to the ids from the launch intent, and filters modifiers by
        // the current ones. The answer comes back through onActivityResult under
        // REQUEST_CODE_MODIFIERS.
        List<Long> oldModifiers = CollectionUtils.getListAsNonNull(viewModel.modifiers, chargeId);

        //select modifiers
        ListActivityFactory.newChargeDetailsIntent(this)
            .withParentItemId(chargeId)
            .withSelectedIds(oldModifiers)
            .withSecondarySelectedIds(CollectionUtils.getListAsNonNull(viewModel.linkedDiagnoses, chargeId))
            .withSecondaryFilterByIds(viewModel.diagnosisIds)
            .withFilterByIds(ModifiersTableHelper.getModifierFilterIds(this, oldModifiers))
            .withTextContentLabel(name)
            .withTextContentLongText(fullName)
            .forActivityResult()
            .start(getScreen(), REQUEST_CODE_MODIFIERS);
    }

    //----------------------------------------------------------------------------------------------
    // Listeners
    //----------------------------------------------------------------------------------------------
    private ChargeCodeListAdapter.ChargeListClickListener listClickListener = new ChargeCodeListAdapter.ChargeListClickListener() {
        @Override
        public void onGroupingClicked(ChargeCodeGrouping group, ChargeCodeListAdapter adapter, ChargeCodeListAdapter.ChargeCodeListGroupingAdapter.ViewHolder viewHolder) {
            // Clicking a grouping is a forward move and pushes it onto the stack.
            viewModel.setCurrentGrouping(group, false);
            hideSearchIfEmpty();
        }

        @Override
        public void onChargeClicked(ChargeCode charge, ChargeCodeListAdapter adapter, ChargeCodeListAdapter.ChargeCodeListChargeAdapter.ViewHolder viewHolder) {
            // Selection is toggled through adapter1 because the set is shared; adapter2 is
            // notified to redraw that charge. recordItemSelected runs only when toggleSelection
            // returns true.
            setDirty();
            //toggled in our selection list
            if (adapter1.toggleSelection(charge)) {
                recordItemSelected();
            }
            //tell adapters to update
            adapter2.notifyItemChanged(charge);

            if (isSearching()) {
                // While searching, the scroll position is saved first. A charge outside the
                // current grouping (by direct contains) resets to the root and ends the search;
                // otherwise only the query is cleared. The saved position is then restored.
                BaseSearchableListActivity.ScrollPosition position = saveScrollPosition(viewHolder);

                ChargeCodeGrouping currentGrouping = viewModel.getCurrentGrouping();
                //check if we need to go back to root on clear
                if (currentGrouping != null && !currentGrouping.contains(charge)) {
                    viewModel.goToRoot();
                    clearSearch();
                } else {
                    clearQuery();
                }
                position.restoreOrTop(ChargeCodeListActivity.this, getCurrentAdapter());
            }
        }

        @Override
        public void onChargeAddButtonClicked(ChargeCode charge, ChargeCodeListAdapter adapter, ChargeCodeListAdapter.ChargeCodeListChargeAdapter.ViewHolder viewHolder
        ) {
            // Edits modifiers for this charge; the charge's short and long names label the details
            // screen.
            chooseModifiers(charge.getId(), charge.getName(), charge.getLongName());
        }

        @Override
        public void onOtherClicked(OtherTextState otherTextState, ChargeCodeListAdapter adapter) {
            setDirty();
            //selection of other
            if (otherTextState == viewModel.searchOtherText) {
                //go to the "other" list when clicking other date for search, and add to that list
                recordItemSelected();
                viewModel.otherText.append(otherTextState.getOtherText());
                viewModel.otherText.setSelected(true);

                clearSearch();
                viewModel.goToRoot();
                scrollToTop();
            } else {
                otherTextState.toggleSelected();
                if (otherTextState.isSelected()) {
                    recordItemSelected();
                }
                hideSearchIfEmpty();
            }
            // Called after both branches so the placeholder in selectionList matches the new
            // selected state.
            viewModel.updateOtherCharge();
        }

        @Override
        public void onOtherAddButtonClicked(OtherTextState otherTextState, ChargeCodeListAdapter adapter) {
            // For the "other" entry the parent id is 1L, so its modifiers are stored under key 1L;
            // no long text is passed.
            chooseModifiers(1L, otherTextState.getOtherText(), null);
        }
    };

}
