/*
 * Presents a searchable list of database records of one data type, with an optional second list,
 * and lets the user pick one or several records plus an optional free-text "other" entry. The
 * chosen ids go back in a copy of the launching intent. Launch options are read lazily from the
 * intent and copied once into a ViewModel, which owns the two ordered selection sets, the "other"
 * text state and the two data providers, so all of them outlive configuration changes. Provider
 * emissions flow into MergedListAdapter instances, each stacking an "other" selection row, the
 * record rows and an "other" search row. Row clicks update the active selection set and then
 * either rebind rows or finish the screen, after which setDoneResult writes the ids, insertion
 * indexes and other text into the result.
 */
package com.fenrolio.android.searchablelists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.components.Lazy;
import com.fenrolio.android.DiagnosisOrChargeDetailScreen;
import com.fenrolio.android.DiagnosisOrChargeDetailScreenIntentHelper;
import com.fenrolio.android.R;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.BaseSearchableListActivity;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.DataType;
import com.fenrolio.android.data.DiagnosisCode;
import com.fenrolio.android.data.Referral;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.DatabaseInsertableProvider;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.ui.PMDAlertDialog;
import com.fenrolio.android.ui.recyclerview.MergeRecyclerAdapter;
import com.fenrolio.android.ui.recyclerview.decorations.DividerItemDecoration;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.SearchController;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.util.lazy.LazyColorResource;
import com.raizlabs.coreutils.view.ViewUtils;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DatabaseInsertableListActivity extends BaseSearchableListActivity<DatabaseInsertable> {

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "DatabaseInsertableListActivity");

    /**
     * Adapter for the primary list; it shares the ViewModel's OtherTextState, so the "other" row
     * shows and edits the same state that is returned.
     */
    private MergedListAdapter listAdapter;
    /**
     * Adapter for the secondary list; it gets its own OtherTextState and never shows add buttons.
     */
    private MergedListAdapter secondaryListAdapter;

    // Shared with the nested adapters; LazyColorResource resolves its colors at bind time rather than in onCreate.
    private LazyColorResource textColorUnselected = new LazyColorResource(R.color.VisitLists_TextColor_Unselected);
    private LazyColorResource textColorSelected = new LazyColorResource(R.color.ListItem_TextColor_Selected);

    private AddButtonHandler addButtonHandler;
    // Created lazily, since the intent isn't available yet when the activity is constructed.
    private Lazy<DatabaseInsertableListIntentHelper> intentHelper;

    /**
     * Maps a data type's database id to the placeholder record that stands for the free-text
     * "other" choice. Only diagnoses and referrals have one, so allowOther for any other type is
     * reported through logWarningOnProdButCrashDebug.
     */
    private static HashMap<Integer, DatabaseInsertable> otherPlaceholders = new HashMap<>();

    static {
        otherPlaceholders.put(DataType.DIAGNOSES.getDbType(), DiagnosisCode.OTHER_PLACEHOLDER);
        otherPlaceholders.put(DataType.REFERRALS.getDbType(), Referral.OTHER_PLACEHOLDER);
    }

    /**
     * Only deferred helpers are set up here, so nothing reads the intent before onCreate.
     */
    public DatabaseInsertableListActivity() {
        super();
        intentHelper = new Lazy<>(() -> new DatabaseInsertableListIntentHelper(getIntent()));
        addButtonHandler = new AddButtonHandler();
    }

    /**
     * Both flags are read from the launching intent through the lazy helper on each call.
     */
    private boolean isMultiSelect() {
        return intentHelper.get().getMultiSelect();
    }

    private boolean allowDeselect() {
        return intentHelper.get().getAllowDeselect();
    }

    private DatabaseInsertableListActivity.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel must exist before the adapters, since the primary adapter is built around
        // its otherTextState. loadIntent skips any state that an earlier activity instance already
        // loaded into the same ViewModel.
        viewModel = new ViewModelProvider(this).get(DatabaseInsertableListActivity.ViewModel.class);
        viewModel.loadIntent(intentHelper.get());

        listAdapter = new MergedListAdapter(viewModel.otherTextState);
        listAdapter.bind(getList1());

        showList1Immediate();

        // Add buttons appear only for data types that AddButtonHandler has an action for, and it
        // registers only diagnoses.
        listAdapter.setShowAddButton(addButtonHandler.handlesDataType(viewModel.dataType));
        // Each emission is handed to the UI thread. While a query is active, the search is rerun
        // against the new data instead of replacing the results with the full list. The
        // clear-selection bar is refreshed in both cases.
        addCreationSubscription(viewModel.dataProvider.observeData().subscribe(items -> Threading.runOnUiThread(() -> {
            if (isSearching()) {
                rerunCurrentSearch();
            } else {
                // A null value can be passed in here.
                if (items != null) {
                    listAdapter.showAllItems(items);
                }
            }
            updateClearSelectionBar();
        })));
        // Requests a refresh of the primary data; the data it produces is handled by the
        // subscription above.
        viewModel.dataProvider.updateAsync(this);

        // The secondary adapter is created even without a secondary provider, but then nothing
        // ever feeds it items.
        secondaryListAdapter = new MergedListAdapter(new OtherTextState());
        secondaryListAdapter.bind(getSecondaryList());
        secondaryListAdapter.setShowAddButton(false);
        // The provider is null when the intent named no secondary type, or when loadIntent
        // suppressed the list because its id filter was empty.
        if (viewModel.secondaryDataProvider != null) {
            addCreationSubscription(viewModel.secondaryDataProvider.observeData().subscribe(items -> Threading.runOnUiThread(() -> {
                // A null value can be passed in here.
                if (items != null) {
                    if (items.size() > 0) {
                        DatabaseInsertable firstItem = items.get(0);
                    }
                    secondaryListAdapter.showAllItems(items);
                }
            })));
            viewModel.secondaryDataProvider.updateAsync(this);
        }

        // The title is applied only when non-empty, leaving the base activity's default otherwise.
        // The label below is trimmed; the long text is not.
        String title = intentHelper.get().getTitle(this);
        if (!TextUtils.isEmpty(title)) {
            setSearchableListTitle(title);
        }

        if (!TextUtils.isEmpty(viewModel.textContentLabel)) {
            setScrollableTextContentLabel(viewModel.textContentLabel.trim());
        }

        if (!TextUtils.isEmpty(viewModel.textContentLongText)) {
            setScrollableTextContentLongText(viewModel.textContentLongText);
        }
    }

    /**
     * Returns the adapter for whichever content the base activity reports as showing, checking
     * primary first, and null when neither is showing.
     */
    @Nullable
    private MergedListAdapter getActiveListAdapter() {
        if (isPrimaryContentShowing()) {
            return listAdapter;
        } else if (isSecondaryContentShowing()) {
            return secondaryListAdapter;
        } else {
            return null;
        }
    }

    /**
     * Mirrors getActiveListAdapter, so clicks and row binding both work on the selection set that
     * matches the visible list.
     */
    @Nullable
    private SelectionSet getActiveSelectionSet() {
        if (isPrimaryContentShowing()) {
            return viewModel.selectionSet;
        } else if (isSecondaryContentShowing()) {
            return viewModel.secondarySelectionSet;
        } else {
            return null;
        }
    }

    @Override
    protected String stringify(DatabaseInsertable data) {
        return data.toStringTrimmed();
    }

    @Override
    protected String getSearchHintText() {
        // A hint from the intent wins. Without one, the hint is formatted from the title, with
        // PMDUtils.notNull guarding against a missing title.
        String searchHint = intentHelper.get().getSearchHintText();
        if (searchHint == null) {
            searchHint = getString(R.string.list_format_search_hint, PMDUtils.notNull(intentHelper.get().getTitle(this)));
        }
        return searchHint;
    }

    @Override
    protected List<DatabaseInsertable> getSearchList() {
        // Search runs only over the primary provider's current data; the secondary list is never
        // searched.
        return viewModel.dataProvider.obtainProvided();
    }

    @Override
    protected SearchResultsProcessor<DatabaseInsertable> createSearchResultProcessor() {
        // processResults stores the results and builds resultList; postResults then reads both
        // fields. postResults therefore depends on processResults having run first.
        return new SearchResultsProcessor<DatabaseInsertable>() {
            private List<DatabaseInsertable> resultList;
            SearchController.SearchResults<DatabaseInsertable> results;

            @Override
            public void processResults(SearchController.SearchResults<DatabaseInsertable> searchResults) {
                // Kept so that postResults can read the query later.
                results = searchResults;

                // Consolidate: starts-with matches first, then contains matches
                resultList = new ArrayList<>(results.getStartsWithMatches().size() + results.getContainsMatches().size());
                resultList.addAll(results.getStartsWithMatches());
                resultList.addAll(results.getContainsMatches());
            }

            @Override
            public void postResults() {
                // Search results always go to the primary adapter, which also labels its "other"
                // search row with the query text.
                listAdapter.showSearchResults(results.getQuery(), resultList);
                scrollToTop();
            }
        };
    }

    @Override
    protected void onSearchStateChanged(String text, boolean isSearching) {
        super.onSearchStateChanged(text, isSearching);

        // Leaving search, or clearing the query to empty, restores the full primary list;
        // ListUtils.nonNull turns a missing provider result into an empty list.
        if (!isSearching || StringUtils.isEmpty(text)) {
            List<DatabaseInsertable> data = ListUtils.nonNull(viewModel.dataProvider.obtainProvided());
            listAdapter.showAllItems(data);
        }
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful) {
        // Only the providers whose data type appears in the downloaded batch are refreshed.
        if (dataTypes.contains(viewModel.dataType)) {
            viewModel.dataProvider.updateAsync(this);
        }
        // A secondaryDataType of 0 means loadIntent never created a secondary provider. This check
        // keeps the refresh from reaching a null provider.
        if (viewModel.secondaryDataType != 0 && dataTypes.contains(viewModel.secondaryDataType)) {
            viewModel.secondaryDataProvider.updateAsync(this);
        }
    }

    /**
     * An ordered, duplicate-free collection of selected records with a movable insertion point. A
     * new record goes in at insertionIndex, which then advances, so several adds keep their
     * relative order at that spot. A negative index appends at the end.
     */
    private static class SelectionSet implements Collection<DatabaseInsertable> {
        private List<DatabaseInsertable> items;
        /**
         * Where the next added record is placed. It is clamped to the size on each add and moved
         * back by removeAt.
         */
        private int insertionIndex;

        public SelectionSet() {
            items = new ArrayList<>(10);
        }

        public void setInsertionIndex(int index) {
            insertionIndex = index;
        }

        public int getInsertionIndex() {
            return insertionIndex;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public boolean contains(Object o) {
            return items.contains(o);
        }

        @Override
        public Iterator<DatabaseInsertable> iterator() {
            // Technically this exposes backing list, but it's safe as long as users of this API don't do that
            return items.iterator();
        }

        @Override
        public Object[] toArray() {
            return items.toArray();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return items.toArray(array);
        }

        /**
         * Returns false and changes nothing for a duplicate. For example, with [A, B, C] and
         * insertionIndex 1, adding D gives [A, D, B, C] with index 2, and then adding E gives [A,
         * D, E, B, C] with index 3.
         */
        @Override
        public boolean add(DatabaseInsertable databaseInsertable) {
            boolean alreadyExists = contains(databaseInsertable);
            boolean success = false;
            if (!alreadyExists) {
                // Clamping keeps List.add from throwing when the index points past the end, as
                // after removals. For example, index 5 on a two-item list becomes 2, which is an
                // append.
                if (insertionIndex > size()) {
                    insertionIndex = size();
                }
                if (insertionIndex >= 0) {
                    items.add(insertionIndex++, databaseInsertable);
                } else {
                    items.add(databaseInsertable);
                }
                success = true;
            }
            return success;
        }

        /**
         * Removes every entry equal to the argument, not just the first, and reports whether any
         * was removed. A null argument returns false without scanning.
         */
        @Override
        public boolean remove(Object o) {
            // Modifying ArrayList, carefully
            if (o == null) {
                return false;
            }

            boolean anyRemoved = false;
            // Start at end, since we're possibly removing multiple
            for (int i = size() - 1; i >= 0; i--) {
                if (o.equals(get(i))) {
                    removeAt(i);
                    anyRemoved = true;
                }
            }

            return anyRemoved;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            return items.containsAll(collection);
        }

        @Override
        public boolean addAll(Collection<? extends DatabaseInsertable> collection) {
            // Each item goes through add, so duplicates are skipped and the insertion index
            // advances once per new item. Returns true when at least one item was new; a null
            // collection adds nothing.
            boolean anyAdded = false;
            if (collection != null) {
                for (DatabaseInsertable item : collection) {
                    anyAdded |= add(item);
                }
            }

            return anyAdded;
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            // Delegates to remove for each element, so every copy of each listed item is dropped
            // and the insertion index shifts with each removal.
            boolean anyRemoved = false;
            if (collection != null) {
                for (Object item : collection) {
                    anyRemoved |= remove(item);
                }
            }

            return anyRemoved;
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            // Walks backwards as remove does, so removing at i leaves the positions still to visit
            // unchanged. Returns whether anything was dropped; a null collection keeps everything.
            boolean anyRemoved = false;
            if (collection != null) {
                // Modifying ArrayList, carefully
                for (int i = size() - 1; i >= 0; i--) {
                    if (!collection.contains(get(i))) {
                        removeAt(i);
                        anyRemoved = true;
                    }
                }
            }

            return anyRemoved;
        }

        /**
         * Resets the insertion point to the front, so the next adds build the list from index 0.
         */
        @Override
        public void clear() {
            items.clear();
            insertionIndex = 0;
        }

        private DatabaseInsertable get(int i) {
            return items.get(i);
        }

        /**
         * Every positional removal goes through here. The insertion index moves back by one when
         * the removed position is at or before it; for example, removing position 0 with index 2
         * leaves index 1.
         */
        private void removeAt(int i) {
            items.remove(i);
            insertionIndex -= (i <= insertionIndex ? 1 : 0);
        }
    }

    /**
     * Holds the screen's selections, the "other" state, the limits and the providers. Because it
     * is obtained through ViewModelProvider, it survives configuration changes and a recreated
     * activity keeps the user's picks.
     */
    public static class ViewModel extends androidx.lifecycle.ViewModel {
        public final SelectionSet selectionSet;
        public final SelectionSet secondarySelectionSet;
        public OtherTextState otherTextState;
        /**
         * A value of 0 or below means no limit, since onInsertableClicked checks the limit only
         * when it is positive.
         */
        private int maxAllowedSelectable;
        private String textContentLabel;
        private String textContentLongText;
        private String maxAllowedExceededErrorText;
        /**
         * Set once the limit dialog has been shown, so the dialog appears at most once for the
         * ViewModel's lifetime.
         */
        private boolean hasDisplayedMaxAllowedExceededDialog;
        private boolean allowOther;

        public int dataType;
        public DatabaseInsertableProvider<DatabaseInsertable> dataProvider;
        public int secondaryDataType;
        public DatabaseInsertableProvider<DatabaseInsertable> secondaryDataProvider;

        public ViewModel() {
            selectionSet = new SelectionSet();
            secondarySelectionSet = new SelectionSet();
            otherTextState = new OtherTextState();
        }

        /**
         * Reads only the parts that are not loaded yet. The primary block runs while dataProvider
         * is null, and the secondary block runs while secondaryDataProvider is null. A recreated
         * activity therefore reuses the existing selections instead of reloading them from the
         * intent.
         */
        void loadIntent(DatabaseInsertableListIntentHelper intentHelper) {
            if (dataProvider == null) {
                dataType = intentHelper.getDataType();
                allowOther = intentHelper.getAllowOther();
                // The placeholder is looked up only when the intent allows "other". A missing
                // placeholder with allowOther set is reported just below.
                DatabaseInsertable otherDataItem = allowOther ? otherPlaceholders.get(dataType) : null;
                if (allowOther && otherDataItem == null) {
                    PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("can't find \"other\" placeholder, but allowOther was set"));
                }

                dataProvider = new DatabaseInsertableProvider<DatabaseInsertable>(dataType);
                // The map function filters, strips the placeholder record and reorders each load
                // of the primary data; see DataMapFunction.
                dataProvider.setMapFunction(new DataMapFunction(intentHelper.getDataType(), intentHelper.getBringToTop(), intentHelper.getFilterByIdsAsList(), intentHelper.getAllowOther()));
                List<Long> selectedIds = ListUtils.nonNull(intentHelper.getSelectedIdsAsList());
                // Resolves the preselected ids to records. The placeholder is spliced in at the
                // position its id held in selectedIds, then nulls are stripped. The records are
                // added starting from insertion index 0, which keeps their order, and only
                // afterwards is the caller's insertion index applied.
                dataProvider.lookupIds(selectedIds, data -> {
                    if (otherDataItem != null) {
                        insertPlaceholderAtSelection(selectedIds, otherDataItem, data);
                    }
                    ListUtils.removeNulls(data);
                    selectionSet.addAll(data);
                    selectionSet.setInsertionIndex(intentHelper.getInsertionIndex());
                });

                otherTextState.setOtherText(intentHelper.getOtherText());
                // "Other" starts selected only when a placeholder exists for the type and its id
                // is among the preselected ids.
                otherTextState.setSelected(otherDataItem != null && selectedIds.contains(otherDataItem.getId()));

                textContentLabel = intentHelper.getTextContentLabel();
                textContentLongText = intentHelper.getTextContentLongText();
                maxAllowedSelectable = intentHelper.getMaxAllowedSelectable();
                maxAllowedExceededErrorText = intentHelper.getMaxAllowedExceededErrorText();
            }

            if (secondaryDataProvider == null) {
                int secondaryType = intentHelper.getSecondaryDataType();
                if (secondaryType != 0) {
                    List<Long> filterIds = intentHelper.getSecondaryFilterByIdsAsList();
                    // A filter that is present but empty would otherwise show every record,
                    // because DataMapFunction ignores empty filters. With the suppress flag set,
                    // the method returns before secondaryDataType is set, so no secondary
                    // provider, subscription or refresh is created.
                    if (filterIds != null && filterIds.isEmpty() && intentHelper.getSuppressSecondaryListIfFilterByIdsEmpty()) {
                        return;
                    }
                    secondaryDataType = secondaryType;
                    secondaryDataProvider = new DatabaseInsertableProvider<DatabaseInsertable>(secondaryType);
                    // The secondary list is never reordered and never has an "other" placeholder
                    // stripped.
                    secondaryDataProvider.setMapFunction(new DataMapFunction(intentHelper.getSecondaryDataType(), null, filterIds, false));
                    List<Long> secondarySelectedIds = ListUtils.nonNull(intentHelper.getSecondarySelectedIdsAsList());
                    secondaryDataProvider.lookupIds(secondarySelectedIds, data -> {
                        ListUtils.removeNulls(data);
                        secondarySelectionSet.addAll(data);
                        secondarySelectionSet.setInsertionIndex(intentHelper.getSecondaryInsertionIndex());
                    });
                }
            }
        }

        /**
         * Brings the placeholder's membership in the primary selection in line with
         * otherTextState: it is added when selected and missing, and removed otherwise. Types
         * without a placeholder are reported instead.
         */
        void updateOtherItem() {
            DatabaseInsertable otherItem = otherPlaceholders.get(dataType);
            if (otherItem != null) {
                if (otherTextState.isSelected()) {
                    // Make sure it's added into the selection
                    if (!selectionSet.contains(otherItem)) {
                        selectionSet.add(otherItem);
                    }
                } else {
                    selectionSet.remove(otherItem);
                }
            } else {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Don't know how to handle \"other\" item for data type: " + dataType));
            }
        }

        boolean allowOther() {
            return allowOther;
        }

        /**
         * Mapping applied to each provider load. It keeps only the filtered ids when a filter
         * exists, drops any record with the placeholder's id because the "other" choice has its
         * own row, and then moves the bringToTop ids to the front.
         */
        private static class DataMapFunction implements Function<List<? extends DatabaseInsertable>, List<DatabaseInsertable>> {
            private List<Long> bringToTop;
            private Set<Long> idFilter;
            private DatabaseInsertable otherPlaceholder = null;
            private DataType dataType;

            public DataMapFunction(int dataType, List<Long> bringToTop, List<Long> idFilter, boolean allowOther) {
                this.dataType = DataType.fromDbType(dataType);
                this.bringToTop = bringToTop;
                // A null or empty id list leaves idFilter null, which means no filtering at all
                // rather than an empty result.
                if (!ListUtils.isEmpty(idFilter)) {
                    this.idFilter = new HashSet<>(idFilter);
                }
                if (allowOther) {
                    this.otherPlaceholder = otherPlaceholders.get(dataType);
                }
            }

            @Override
            public List<DatabaseInsertable> apply(List<? extends DatabaseInsertable> databaseInsertables) {
                // The trace measures this mapping for the data type and is finished just before
                // returning.
                TimeTrace timeTrace = Singletons.getPerformanceMonitoring().startTrace("ListActivityFilter", DataType.getAnalyticsLabelOrUnknown(dataType));

                List<DatabaseInsertable> list;
                // The filtered path skips nulls and the placeholder's id in one pass. The
                // unfiltered path copies the input and then removes placeholder matches.
                if (idFilter != null) {
                    list = new ArrayList<>(idFilter.size());
                    for (DatabaseInsertable insertable : databaseInsertables) {
                        if (insertable != null && idFilter.contains(insertable.getId())) {
                            if (otherPlaceholder == null || otherPlaceholder.getId() != insertable.getId()) {
                                list.add(insertable);
                            }
                        }
                    }
                } else {
                    list = new ArrayList<>(databaseInsertables);
                    removePlaceholderMatches(list, otherPlaceholder);
                }

                // Reordering runs after filtering, so ids in bringToTop that were filtered out
                // have nothing to move.
                PMDUtils.bringInsertablesToTopById(list, bringToTop);
                timeTrace.finish();
                return list;
            }
        }
    }

    /**
     * Ids come out in selection-set order, which reflects the insertion index, so the result keeps
     * where new picks were placed.
     */
    private static ArrayList<Long> toSelectedIds(SelectionSet selectionSet) {
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (DatabaseInsertable item : selectionSet) {
            selectedIds.add(item.getId());
        }
        return selectedIds;
    }

    /**
     * Copies the launching intent so its other extras travel back. Then the selected ids, the
     * insertion indexes and the other text of both lists are overwritten on the copy.
     */
    @Override
    protected void setDoneResult() {
        ArrayList<Long> selectedIds = toSelectedIds(viewModel.selectionSet);
        ArrayList<Long> secondarySelectedIds = toSelectedIds(viewModel.secondarySelectionSet);

        Intent selectedIntent = new Intent(intentHelper.get().getIntent());
        DatabaseInsertableListIntentHelper intentHelper = new DatabaseInsertableListIntentHelper(selectedIntent);
        intentHelper.withSelectedIds(selectedIds);
        intentHelper.withSecondarySelectedIds(secondarySelectedIds);
        intentHelper.withInsertionIndex(viewModel.selectionSet.getInsertionIndex());
        intentHelper.withSecondaryInsertionIndex(viewModel.secondarySelectionSet.getInsertionIndex());

        // The other text is returned only while "other" is selected; otherwise it is set to null
        // so earlier text does not come back.
        if (viewModel.otherTextState.isSelected()) {
            intentHelper.withOtherText(viewModel.otherTextState.getOtherText());
        } else {
            intentHelper.withOtherText(null);
        }

        setResult(Activity.RESULT_OK, intentHelper.getIntent());
    }

    /**
     * This override and the three after it pass launch options straight from the intent to the
     * base activity.
     */
    @Override
    protected boolean alwaysSaveChanges() {
        return intentHelper.get().getAlwaysSaveChanges();
    }

    @Override
    protected boolean allowShowTitle() {
        return intentHelper.get().getAllowShowTitle();
    }

    @Override
    protected boolean allowShowSegmentedButtonGroup() {
        return intentHelper.get().getAllowShowSegmentedButtonGroup();
    }

    @Override
    protected int getSegmentedButtonGroupDefaultIndex() {
        return intentHelper.get().getSegmentedButtonGroupDefaultIndex();
    }

    @Override
    protected DataType getListType() {
        // Derived from the ViewModel, so it matches the type the primary provider was built with.
        return DataType.fromDbType(viewModel.dataType);
    }

    protected boolean isSelected(DatabaseInsertable item) {
        //This is the main place where selections will be shown.  Selection state is managed
        //in onInsertableClicked, and will be served up from this list.
        return getActiveSelectionSet().contains(item);
    }

    @Override
    protected void onClearSelectionBarClicked() {
        super.onClearSelectionBarClicked();
        // Only the primary selection set is cleared before finishWithResult is called.
        viewModel.selectionSet.clear();
        finishWithResult();
    }

    // Call updateClearSelectionBar to make sure state remains up to date when you make changes from other methods
    private void updateClearSelectionBar() {
        // Only show it when multi-select is off
        if (isMultiSelect()) {
            hideClearSelectionBar();
        } else {
            //Show it if there is at least one selection
            if (!allowDeselect() || viewModel.selectionSet.isEmpty()) {
                // The bar shows only in single-select mode, when deselecting is allowed and the
                // primary selection is non-empty. The secondary selection is not considered.
                hideClearSelectionBar();
            } else {
                showClearSelectionBar();
            }
        }
    }

    /**
     * Click handler for record rows in whichever list is showing. It marks the screen dirty before
     * changing anything.
     */
    private void onInsertableClicked(DatabaseInsertable item, DatabaseInsertableListAdapter.ViewHolder holder) {
        setDirty();

        Collection<DatabaseInsertable> selectionSet = getActiveSelectionSet();
        MergedListAdapter adapter = getActiveListAdapter();
        if (isMultiSelect()) {
            // remove doubles as the toggle. A true result means the item was selected and is now
            // deselected, so only a false result leads to an add.
            if (!selectionSet.remove(item)) {
                // At the limit the add is refused. For example, with a limit of 3 and three items
                // selected, a fourth click leaves the set unchanged and shows the error dialog
                // once, if error text was given.
                if (viewModel.maxAllowedSelectable > 0 && selectionSet.size() == viewModel.maxAllowedSelectable) {
                    if (!TextUtils.isEmpty(viewModel.maxAllowedExceededErrorText) && !viewModel.hasDisplayedMaxAllowedExceededDialog) {
                        viewModel.hasDisplayedMaxAllowedExceededDialog = true;
                        new PMDAlertDialog.Builder(this)
                                .setMessage(viewModel.maxAllowedExceededErrorText)
                                .setPositiveButton(R.string.Action_OK, null)
                                .show();
                    }
                } else {
                    selectionSet.add(item);
                    recordItemSelected();
                }
            }
            // Rebinds only the clicked row, which recolors its text and shows or hides its add
            // button.
            adapter.notifyItemChanged(holder.getAdapterPosition());

            if (isSearching()) {
                // A pick made during a search clears the query. The scroll position is captured
                // from the holder first, then restored once the full list is back, or the list
                // goes to the top.
                ScrollPosition pos = saveScrollPosition(holder);
                clearSearch();
                pos.restoreOrTop(this, adapter);
            }
        } else {
            // In single-select, tapping the current selection deselects it only when that is
            // allowed. Any other tap replaces the whole selection with this item and finishes.
            if (allowDeselect() && selectionSet.remove(item)) {
                // No longer selected
                adapter.notifyItemChanged(holder.getAdapterPosition(), item);
                updateClearSelectionBar();
            } else {
                recordItemSelected();
                selectionSet.clear();
                selectionSet.add(item);
                finishWithResult();
            }
        }
    }

    private void onInsertableAddClicked(DatabaseInsertable item) {
        addButtonHandler.onClicked(viewModel.dataType, item, this);
    }

    /**
     * Handles the "other" row shown during search, whose state holds the typed query.
     */
    protected void onOtherSearchTextClicked(OtherTextState otherTextState) {
        setDirty();

        if (isMultiSelect()) {
            // Multi-select appends the query to the existing other text; single-select replaces
            // it.
            viewModel.otherTextState.append(otherTextState.getOtherText());
        } else {
            viewModel.otherTextState.setOtherText(otherTextState.getOtherText());
        }
        //Always select if clicked
        viewModel.otherTextState.setSelected(true);
        recordItemSelected();
        // Multi-select stays open with the search cleared. Single-select first clears the primary
        // selection, so the placeholder added by updateOtherItem becomes the only pick, and then
        // finishes.
        if (isMultiSelect()) {
            viewModel.updateOtherItem();
            clearSearch();
            scrollToTop();
            updateClearSelectionBar();
        } else {
            viewModel.selectionSet.clear();
            viewModel.updateOtherItem();
            finishWithResult();
        }
    }

    /**
     * Handles the "other" row shown with the full list.
     */
    private void onOtherItemClicked(OtherTextState item) {
        setDirty();

        //When multi-selecting, toggle selection state, when not, just always select
        if (isMultiSelect()) {
            viewModel.otherTextState.toggleSelected();
            viewModel.updateOtherItem();
            updateClearSelectionBar();
        } else {
            // Single-select mirrors onInsertableClicked: deselect when allowed and already
            // selected; otherwise select, clear other picks and finish.
            if (allowDeselect() && viewModel.otherTextState.isSelected()) {
                viewModel.otherTextState.setSelected(false);
                viewModel.updateOtherItem();
                updateClearSelectionBar();
            } else {
                viewModel.otherTextState.setSelected(true);
                // Clearing before updateOtherItem leaves the placeholder as the sole selection.
                viewModel.selectionSet.clear();
                viewModel.updateOtherItem();
                finishWithResult();
            }
        }

        // Recorded as a selection only when the click left "other" selected, so toggling it off in
        // multi-select is not recorded.
        if (viewModel.otherTextState.isSelected()) {
            recordItemSelected();
        }
    }

    /**
     * The add button on the "other" row acts on the placeholder record for the current data type.
     */
    private void onOtherItemAddClicked(OtherTextState state) {
        addButtonHandler.onOtherClicked(viewModel.dataType, this);
    }

    /**
     * Stacks three sections into one RecyclerView adapter, in bind order: the "other" selection
     * row, the record rows, then the "other" search row. showAllItems and showSearchResults switch
     * which of the two "other" rows is visible.
     */
    private class MergedListAdapter extends MergeRecyclerAdapter<SearchableListItemViewHolder> {

        private final OtherListAdapter otherSelectionAdapter;
        private final DatabaseInsertableListAdapter insertableAdapter;
        private final OtherListAdapter otherSearchAdapter;
        private OtherTextState otherSearchText;

        /**
         * Stable item ids for the two "other" rows; the record adapter uses each record's getId,
         * and -1 for null rows.
         */
        private static final long ID_OTHER_SELECTION = -2;
        private static final long ID_OTHER_SEARCH = -3;

        /**
         * selectionOtherState drives the upper "other" row. The search row gets a private state
         * that showSearchResults fills with the query.
         */
        public MergedListAdapter(OtherTextState selectionOtherState) {
            insertableAdapter = new DatabaseInsertableListAdapter();
            otherSelectionAdapter = new OtherListAdapter(selectionOtherState, textColorSelected, textColorUnselected);
            otherSelectionAdapter.setItemId(ID_OTHER_SELECTION);
            otherSelectionAdapter.setClickListener(new OtherListAdapter.OnClickListener() {
                @Override
                public void onCellClicked(OtherTextState item) {
                    onOtherItemClicked(item);
                }

                @Override
                public void onAddClicked(OtherTextState item) {
                    onOtherItemAddClicked(item);
                }
            });
            otherSearchText = new OtherTextState();
            otherSearchAdapter = new OtherListAdapter(otherSearchText, textColorSelected, textColorUnselected);
            otherSearchAdapter.setItemId(ID_OTHER_SEARCH);
            otherSearchAdapter.setClickListener(new OtherListAdapter.OnClickListener() {
                @Override
                public void onCellClicked(OtherTextState item) {
                    onOtherSearchTextClicked(item);
                }

                @Override
                public void onAddClicked(OtherTextState item) {

                }
            });

            // Each child adapter supplies the ids for its own rows.
            setHasStableIds(true);
        }

        /**
         * The order of the addAdapter calls fixes the on-screen order of the sections. Then this
         * adapter and a vertical divider decoration are attached; binding the same view again
         * would add a second decoration.
         */
        public void bind(RecyclerView recyclerView) {
            addAdapter(UniversalConverterFactory.create(otherSelectionAdapter, recyclerView));
            addAdapter(UniversalConverterFactory.create(insertableAdapter, recyclerView));
            addAdapter(UniversalConverterFactory.create(otherSearchAdapter, recyclerView));
            recyclerView.setAdapter(this);

            // Show dividers
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), RecyclerView.VERTICAL));
        }

        /**
         * The search row never gets an add button.
         */
        public void setShowAddButton(boolean showAddButton) {
            insertableAdapter.setShowAddButton(showAddButton);
            otherSelectionAdapter.setShowAddButton(showAddButton);
        }

        boolean allowOther() {
            return viewModel.allowOther();
        }

        /**
         * Full-list mode: the selection "other" row shows when the ViewModel allows "other", the
         * search row is hidden, and a null list loads as empty.
         */
        void showAllItems(List<DatabaseInsertable> items) {
            items = ListUtils.nonNull(items);

            otherSelectionAdapter.setShow(allowOther());
            otherSearchAdapter.setShow(false);

            insertableAdapter.loadItems(items);
        }

        /**
         * Search mode swaps the "other" rows: the search row, labelled with the query, appears
         * when "other" is allowed, and the selection row is hidden.
         */
        void showSearchResults(String query, List<DatabaseInsertable> results) {
            otherSearchText.setOtherText(query);

            otherSearchAdapter.setShow(allowOther());

            otherSelectionAdapter.setShow(false);
            insertableAdapter.loadItems(results);
        }
    }

    /**
     * Binds record rows. Selection state and colors are read from the activity at bind time, so a
     * rebind after a click shows the new selection.
     */
    private class DatabaseInsertableListAdapter extends ListBasedAdapter<DatabaseInsertable, DatabaseInsertableListAdapter.ViewHolder> {

        private boolean showAddButton;

        private class ViewHolder extends SearchableListItemViewHolder {
            public DatabaseInsertable insertable;

            public ViewHolder(ViewGroup parent) {
                super(parent);
            }
        }

        public void setShowAddButton(boolean showAddButton) {
            this.showAddButton = showAddButton;
        }

        /**
         * Stable ids are the record ids; a null entry gets -1.
         */
        @Override
        public long getItemId(int position) {
            DatabaseInsertable item = get(position);
            return item != null ? item.getId() : -1;
        }

        @Override
        protected DatabaseInsertableListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final DatabaseInsertableListAdapter.ViewHolder holder = new DatabaseInsertableListAdapter.ViewHolder(parent);
            // Listeners are set once per holder and read holder.insertable at click time, so a
            // recycled holder reports whichever record was bound to it last.
            holder.getRootView().setOnClickListener(view -> onInsertableClicked(holder.insertable, holder));
            holder.getAddView().setOnClickListener(view -> onInsertableAddClicked(holder.insertable));
            return holder;
        }

        @Override
        protected void onBindViewHolder(DatabaseInsertableListAdapter.ViewHolder holder, DatabaseInsertable item, int position) {
            holder.insertable = item;
            // Selection is checked against the active list's set, so the same record can look
            // selected in one list and unselected in the other.
            final boolean isSelected = isSelected(item);
            final LazyColorResource colorResource = isSelected ? textColorSelected : textColorUnselected;
            holder.getNameView().setText(stringify(item));
            holder.getNameView().setTextColor(colorResource.get(holder.getContext()));

            // The add button appears only on selected rows, and only when add buttons are enabled.
            ViewUtils.setVisibleOrInvisible(holder.getAddView(), showAddButton && isSelected);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    private static class IntentHelperStub {
        boolean alwaysSaveChanges;
        boolean multiSelect;
        boolean allowDeselect;
        long[] selectedIds;
        long[] secondarySelectedIds;
        boolean allowShowTitle;
        boolean allowShowSegmentedButtonGroup;
        int segmentedButtonGroupDefaultIndex;
        boolean allowOther;
        String otherText;
        String textContentLabel;
        String textContentLongText;
        boolean suppressSecondaryListIfFilterByIdsEmpty;
        long[] secondaryFilterByIds;
        long[] filterByIds;
        String maxAllowedExceededErrorText;
        int maxAllowedSelectable;
        int insertionIndex;
        int secondaryInsertionIndex;
        String searchHintText;
        HashMap<Long, List<Long>> selectedSubIds;
        Bundle customBundle;
    }

    /**
     * Inserts the placeholder at the index its id has in selectedIds and does nothing when the id
     * is absent. For example, selectedIds [5, P, 9] with records [r5, r9] gives [r5, P, r9]. The
     * list must hold at least that many entries, or add throws.
     */
    static <T extends DatabaseInsertable> void insertPlaceholderAtSelection(List<Long> selectedIds, T placeholder, List<T> list) {
        int insertionIndex = selectedIds.indexOf(placeholder.getId());
        if (insertionIndex >= 0) {
            list.add(insertionIndex, placeholder);
        }
    }

    /**
     * Removes every entry whose id equals the placeholder's id; a null placeholder leaves the list
     * untouched.
     */
    static <T extends DatabaseInsertable> void removePlaceholderMatches(List<T> list, T placeholder) {
        if (placeholder != null) {
            CollectionUtils.removeIf(list, item -> (item.getId() == placeholder.getId()));
        }
    }

    /**
     * One add-button behaviour per data type, given the clicked record and a context.
     */
    private interface AddButtonAction {
        public void handleClicked(DatabaseInsertable item, Context context);
    }

    /**
     * Registry of add-button actions keyed by data type. handlesDataType decides whether add
     * buttons are shown, and onClicked dispatches clicks and reports types that have no action.
     */
    private class AddButtonHandler {
        private HashMap<Integer, AddButtonAction> actions;

        AddButtonHandler() {
            actions = new HashMap<>();
            // Diagnoses open the detail screen for the clicked code; the cast assumes records of
            // this type are DiagnosisCode instances.
            actions.put(SyncFetchIntentService.DATABASE_DIAGNOSES, (item, context) -> {
                DiagnosisOrChargeDetailScreenIntentHelper helper = DiagnosisOrChargeDetailScreen.newIntent(context, (DiagnosisCode) item);
                if (item.getId() == DiagnosisCode.ID_OTHER) {
                    // If "Other" is selected, add the other text to pre-populate.
                    helper.withOtherText(viewModel.otherTextState.getOtherText());
                }
                // The screen is started from this activity, not from the context argument.
                helper.startActivity(DatabaseInsertableListActivity.this);
            });
        }

        public boolean handlesDataType(int dataType) {
            return actions.containsKey(dataType);
        }

        public void onClicked(int dataType, DatabaseInsertable item, Context context) {
            AddButtonAction action = actions.get(dataType);
            if (action != null) {
                action.handleClicked(item, context);
            } else {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Don't know how to handle add button clicks for data type: " + dataType));
            }
        }

        /**
         * Routes the "other" row's add button through onClicked with the type's placeholder
         * record; types without a placeholder are reported instead.
         */
        public void onOtherClicked(int dataType, Context context) {
            DatabaseInsertable otherItem = otherPlaceholders.get(dataType);
            if (otherItem != null) {
                onClicked(dataType, otherItem, context);
            } else {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Don't know how to handle other add button clicks for data type: " + dataType));
            }
        }
    }
}
