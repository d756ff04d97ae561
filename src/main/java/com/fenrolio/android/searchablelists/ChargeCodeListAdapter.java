/*
 * Shows one RecyclerView list built from seven inner adapters in a fixed order: subgroupings, a
 * member-charges header, member charges, an all-charges header, an "other" row, all charges, and a
 * search "other" row. bind must run before the list is shown, because it wraps each inner adapter
 * and registers it with the merge parent. After that, loadGrouping or loadSearchResults refills
 * the sections and empties the position caches. A shared selection set drives row colours, and
 * clicks from inner view holders pass through private handlers to one ChargeListClickListener.
 * Stable ids come from negative constants for fixed rows, mapped ids for groupings and raw ids for
 * charges.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.HashBiMap;
import com.fenrolio.android.R;
import com.fenrolio.android.data.ChargeCode;
import com.fenrolio.android.data.ChargeCodeGrouping;
import com.fenrolio.android.databinding.ListItemChargeGroupingBinding;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.SimpleHeaderAdapter;
import com.fenrolio.android.ui.ViewBindingHolder;
import com.fenrolio.android.ui.recyclerview.MergeRecyclerAdapter;
import com.fenrolio.android.ui.recyclerview.decorations.DividerItemDecoration;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.lazy.LazyColorResource;
import com.raizlabs.coreutils.functions.Provider;
import com.raizlabs.coreutils.view.ViewUtils;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.RecyclerViewAdapterConverter;
import com.raizlabs.universaladapter.converter.UniversalAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Displays a list of charge codes.  Shows charges from groupings at the top, followed by the other charges.
 */
class ChargeCodeListAdapter extends MergeRecyclerAdapter<com.fenrolio.android.ui.ViewHolder> {

    /**
     * Tag for the warnings logged when a view holder is clicked before any item has been bound to
     * it.
     */
    private static final String LOG_TAG = "ChargeCodeListAdapter";

    /**
     * Manages all adapters inside this adapter.
     */
    private AdapterMapper adapterMapper = new AdapterMapper();

    private IdMapper idMapper = new IdMapper();

    /**
     * Set of selected charges
     */
    private Set<ChargeCode> selectedCharges = new HashSet<>();

    /**
     * Cache of positions within charges list.
     */
    private Map<ChargeCode, Integer> chargePositionCache = new HashMap<>();

    /**
     * Cache of positions within all charges list.
     */
    private Map<ChargeCode, Integer> allChargesPositionCache = new HashMap<>();

    /**
     * Colours are resolved lazily from a Context when first needed; both "other" rows share them,
     * and so does setChargeTextColor.
     */
    private LazyColorResource textColorUnselected = new LazyColorResource(R.color.VisitLists_TextColor_Unselected);
    private LazyColorResource textColorSelected = new LazyColorResource(R.color.ListItem_TextColor_Selected);

    private ChargeCodeListGroupingAdapter groupingsAdapter;

    private SimpleHeaderAdapter chargesHeader;
    private ChargeCodeListChargeAdapter chargesAdapter;
    private SimpleHeaderAdapter allChargesHeader;
    private OtherListAdapter otherChargeAdapter;
    private ChargeCodeListChargeAdapter allChargesAdapter;
    private OtherListAdapter otherSearchAdapter;

    /**
     * Queried again on each loadGrouping call that shows all charges, so the list reflects
     * whatever the provider returns at that moment.
     */
    private final Provider<List<ChargeCode>> allChargesProvider;
    /**
     * The same object passed as otherState. onOtherAddButtonClicked always reports this one, even
     * when the add click came from the search row.
     */
    private final OtherTextState otherText;

    /**
     * When true, notifyItemChanged also looks for the charge in allChargesAdapter, not just in the
     * member charges.
     */
    private boolean showingAllCharges;
    private boolean showingSearchResults;
    private ChargeListClickListener clickListener;

    /**
     * Each callback receives this adapter, so the listener can call back into it, for example
     * toggleSelection followed by a row refresh.
     */
    public interface ChargeListClickListener {
        void onGroupingClicked(ChargeCodeGrouping grouping, ChargeCodeListAdapter adapter, ChargeCodeListGroupingAdapter.ViewHolder holder);
        void onChargeClicked(ChargeCode charge, ChargeCodeListAdapter adapter, ChargeCodeListChargeAdapter.ViewHolder holder);
        void onChargeAddButtonClicked(ChargeCode charge, ChargeCodeListAdapter adapter, ChargeCodeListChargeAdapter.ViewHolder holder);
        void onOtherClicked(OtherTextState text, ChargeCodeListAdapter adapter);
        void onOtherAddButtonClicked(OtherTextState text, ChargeCodeListAdapter adapter);
    }

    /**
     * Creates the inner adapters and sets their ids and click routing. None of them appear in a
     * RecyclerView until bind is called.
     */
    public ChargeCodeListAdapter(Provider<List<ChargeCode>> allChargesProvider, OtherTextState otherState, OtherTextState searchOtherState) {
        groupingsAdapter = new ChargeCodeListGroupingAdapter();
        chargesHeader = new SimpleHeaderAdapter();
        chargesAdapter = new ChargeCodeListChargeAdapter();
        allChargesHeader = new SimpleHeaderAdapter();
        otherChargeAdapter = new OtherListAdapter(otherState, textColorSelected, textColorUnselected);
        // Only the non-search "other" row shows an add button; the search row keeps its default.
        otherChargeAdapter.setShowAddButton(true);
        allChargesAdapter = new ChargeCodeListChargeAdapter();
        otherSearchAdapter = new OtherListAdapter(searchOtherState, textColorSelected, textColorUnselected);

        // Set item ids
        chargesHeader.setItemId(IdMapper.ID_CHARGES_HEADER);
        // The fixed ids -2 to -5 all lie above ID_GROUPINGS_START, so a grouping with id 0 or more
        // maps to -6 or lower and cannot share an id with them.
        allChargesHeader.setItemId(IdMapper.ID_ALL_CHARGES_HEADER);
        otherChargeAdapter.setItemId(IdMapper.ID_OTHER_CHARGE);
        otherSearchAdapter.setItemId(IdMapper.ID_OTHER_SEARCH);

        // Set up listeners
        otherChargeAdapter.setClickListener(new OtherListAdapter.OnClickListener() {
            @Override
            public void onCellClicked(OtherTextState otherTextState) {
                onOtherClicked(otherTextState);
            }

            @Override
            public void onAddClicked(OtherTextState otherTextState) {
                onOtherAddButtonClicked();
            }
        });
        // Cell clicks pass on the search row's own state, but add clicks go through
        // onOtherAddButtonClicked, which reports otherText instead.
        otherSearchAdapter.setClickListener(new OtherListAdapter.OnClickListener() {
            @Override
            public void onCellClicked(OtherTextState otherTextState) {
                onOtherClicked(otherTextState);
            }

            @Override
            public void onAddClicked(OtherTextState otherTextState) {
                onOtherAddButtonClicked();
            }
        });

        this.allChargesProvider = allChargesProvider;
        this.otherText = otherState;

        // Stable ids need getItemId to give each row a distinct, lasting id; the override below
        // supplies them for charges and groupings.
        this.setHasStableIds(true);
    }

    /**
     * Removes any previously registered adapters first, then adds them again. The order of the
     * addAdapter calls is the order the sections appear on screen.
     */
    public void bind(RecyclerView rv) {
        adapterMapper.clearAdapters();
        adapterMapper.addAdapter(groupingsAdapter, rv);
        adapterMapper.addAdapter(chargesHeader, rv);
        adapterMapper.addAdapter(chargesAdapter, rv);
        adapterMapper.addAdapter(allChargesHeader, rv);
        adapterMapper.addAdapter(otherChargeAdapter, rv);
        adapterMapper.addAdapter(allChargesAdapter, rv);
        adapterMapper.addAdapter(otherSearchAdapter, rv);

        rv.setAdapter(this);
        // Dividers are drawn under every all-charges row and both "other" rows, and under every
        // member charge except the last; groupings and headers get none. For example, with three
        // member charges, inner positions 0 and 1 draw a divider and position 2 does not. A
        // position that cannot be mapped draws one.
        rv.addItemDecoration(new DividerItemDecoration(rv.getContext(), 1) {
            @Override
            protected boolean drawForPosition(int position) {
                AdapterMapper.MappedPosition pos = adapterMapper.getMappedPosition(position);
                if (pos != null) {
                    if (pos.universalAdapter == chargesAdapter) {
                        return pos.position < chargesAdapter.size() - 1;
                    }
                    else if (pos.universalAdapter != otherChargeAdapter && pos.universalAdapter != otherSearchAdapter && pos.universalAdapter != allChargesAdapter) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Section headers appear only when more than one of three sections (subgroupings, member
     * charges, all charges) is shown. For example, subgroupings plus member charges gives 1+1+0 =
     * 2 > 1, so headers are shown; member charges alone gives 1, so no header.
     */
    public void loadGrouping(ChargeCodeGrouping grouping, boolean showAllCharges, Context ctxt) {
        showingAllCharges = showAllCharges;
        // Cached outer positions become stale once the section contents change, so both caches are
        // emptied before reloading.
        chargePositionCache.clear();
        allChargesPositionCache.clear();

        List<ChargeCodeGrouping> subgroupings = getNonEmptySubgroupings(grouping);
        boolean showSubgroupings = !ListUtils.isEmpty(subgroupings);
        boolean showMemberCharges = !ListUtils.isEmpty(grouping.getMemberCharges());

        boolean showBlocks = (showSubgroupings ? 1 : 0) + (showMemberCharges ? 1 : 0) + (showAllCharges ? 1 : 0) > 1;

        // Loaded even when the list is empty, which removes grouping rows left over from an
        // earlier load.
        groupingsAdapter.loadItems(subgroupings);

        chargesHeader.clear();
        chargesAdapter.clear();
        if (showMemberCharges) {
            List<ChargeCode> charges = grouping.getMemberCharges();
            chargesAdapter.loadItems(charges);
            if (showBlocks) {
                chargesHeader.add(getHeaderForGrouping(grouping, ctxt));
            }
        }
        allChargesHeader.clear();
        allChargesAdapter.clear();
        if (showAllCharges) {
            allChargesAdapter.loadItems(getAllCharges());
            if (showBlocks) {
                allChargesHeader.add(ctxt.getString(R.string.Visits_ChargeList_AllChargesHeader));
            }
        }

        // The "other" row appears only together with the all-charges list, and the search "other"
        // row is hidden outside search results.
        otherChargeAdapter.setShow(showAllCharges);
        otherSearchAdapter.setShow(false);

        showingSearchResults = false;
    }

    /**
     * Treats search mode as showing all charges, so selection refreshes check both charge lists.
     * Unlike loadGrouping, the member header appears whenever there are member results, with no
     * check on how many sections are visible.
     */
    public void loadSearchResults(ChargeCodeGrouping grouping, List<ChargeCode> memberCharges, List<ChargeCode> otherCharges, Context ctxt) {
        showingAllCharges = true;
        chargePositionCache.clear();
        allChargesPositionCache.clear();

        // Null result lists are replaced here so the size checks and loadItems calls below always
        // get a list.
        List<ChargeCode> nonNullMemberCharges = ListUtils.nonNull(memberCharges);
        List<ChargeCode> nonNullOtherCharges = ListUtils.nonNull(otherCharges);

        groupingsAdapter.clear();

        chargesAdapter.loadItems(nonNullMemberCharges);
        chargesHeader.clear();
        if (nonNullMemberCharges.size() > 0) {
            chargesHeader.add(getHeaderForGrouping(grouping, ctxt));
        }

        allChargesAdapter.loadItems(nonNullOtherCharges);
        allChargesHeader.clear();
        // For a null or root grouping, the all-charges header appears only if the grouping has
        // non-empty subgroupings; a null grouping yields none, so it gets no header. Any other
        // grouping labels this section as other charges.
        if (grouping == null || grouping.isRoot()) {
            if (!ListUtils.isEmpty(getNonEmptySubgroupings(grouping))) {
                allChargesHeader.add(ctxt.getString(R.string.Visits_ChargeList_AllChargesHeader));
            }
        }
        else {
            allChargesHeader.add(ctxt.getString(R.string.Visits_ChargeList_OtherChargesHeader));
        }

        otherChargeAdapter.setShow(false);
        otherSearchAdapter.setShow(true);

        showingSearchResults = true;
    }

    public boolean isShowingSearchResults() {
        return showingSearchResults;
    }

    /**
     * Removing the grouping rows moves every later row up, so the cached charge positions are
     * dropped together with them.
     */
    public void clearGroupings() {
        chargePositionCache.clear();
        allChargesPositionCache.clear();
        groupingsAdapter.clear();
    }

    /**
     * Empties every charge and grouping section, but leaves the "other" rows' visibility and the
     * mode flags as they were.
     */
    public void clear() {
        chargePositionCache.clear();
        allChargesPositionCache.clear();
        groupingsAdapter.clear();
        chargesAdapter.clear();
        chargesHeader.clear();;
        allChargesAdapter.clear();
        allChargesHeader.clear();
    }

    public boolean isSelected(ChargeCode charge) {
        return selectedCharges.contains(charge);
    }

    /**
     * Keeps the caller's set itself rather than a copy, so toggleSelection changes that set. Rows
     * already on screen are not refreshed by this call.
     */
    public void setSelectionSet(Set<ChargeCode> charges) {
        selectedCharges = charges;
    }

    /**
     * Returns the new state: true if the charge is now selected. A null charge returns false and
     * changes nothing. A successful remove means the charge had been selected.
     */
    public boolean toggleSelection(ChargeCode charge) {
        if (charge == null) {
            return false;
        }

        boolean selected;
        if (selectedCharges.remove(charge)) {
            selected = false;
        }
        else {
            selectedCharges.add(charge);
            selected = true;
        }

        // Notify visible item to change
        notifyItemChanged(charge);

        return selected;
    }

    /**
     * Passes the charge as the change payload. A charge shown in both member and all-charges lists
     * has both rows refreshed, but the all-charges list is checked only while showingAllCharges is
     * true.
     */
    public void notifyItemChanged(ChargeCode charge) {
        if (charge == null) {
            return;
        }

        // See if currently in ChargeCodeListChargeAdapter
        int outerPosition = getOuterPosition(charge, chargesAdapter, chargePositionCache);
        if (outerPosition >= 0) {
            notifyItemChanged(outerPosition, charge);
        }

        if (showingAllCharges) {
            outerPosition = getOuterPosition(charge, allChargesAdapter, allChargesPositionCache);
            if (outerPosition >= 0) {
                notifyItemChanged(outerPosition, charge);
            }
        }
    }

    public void setClickListener(ChargeListClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The private handlers below do nothing when no listener is set.
     */
    private void onGroupingClicked(ChargeCodeGrouping grouping, ChargeCodeListGroupingAdapter.ViewHolder holder) {
        if (clickListener != null) {
            clickListener.onGroupingClicked(grouping, this, holder);
        }
    }

    private void onChargeClicked(ChargeCode charge, ChargeCodeListChargeAdapter.ViewHolder holder) {
        if (clickListener != null) {
            clickListener.onChargeClicked(charge, this, holder);
        }
    }

    private void onChargeAddButtonClicked(ChargeCode charge, ChargeCodeListChargeAdapter.ViewHolder holder) {
        if (clickListener != null) {
            clickListener.onChargeAddButtonClicked(charge, this, holder);
        }
    }

    private void onOtherClicked(OtherTextState text) {
        if (clickListener != null) {
            clickListener.onOtherClicked(text, this);
        }
    }

    /**
     * Always reports otherText, the constructor's otherState, whichever "other" row was clicked.
     */
    private void onOtherAddButtonClicked() {
        if (clickListener != null) {
            clickListener.onOtherAddButtonClicked(otherText, this);
        }
    }

    /**
     * Charge rows use the charge id as it is, and grouping rows use the mapped negative id, for
     * example grouping 10 becomes -6 - 10 = -16. Headers and "other" rows fall back to the merge
     * adapter's own lookup.
     */
    @Override
    public long getItemId(int position) {
        AdapterMapper.MappedPosition mappedPosition = adapterMapper.getMappedPosition(position);
        if (mappedPosition != null) {
            if (mappedPosition.universalAdapter == chargesAdapter || mappedPosition.universalAdapter == allChargesAdapter) {
                return mappedPosition.universalAdapter.getItemId(mappedPosition.position);
            }
            else if (mappedPosition.universalAdapter == groupingsAdapter) {
                return IdMapper.mapGroupingsId(mappedPosition.universalAdapter.getItemId(mappedPosition.position));
            }
        }

        return super.getItemId(position);
    }

    /**
     * Gets the position in the outer list of the given charge.  Uses the given cache to store the information, or to retrieve
     * if the position has already been calculated.
     *
     * @param charge The charge to find.
     * @param adapter The adapter containing the charge.
     * @param cache The cache to store the information.
     * @return The outer position of the charge.
     */
    private int getOuterPosition(ChargeCode charge, ChargeCodeListChargeAdapter adapter, Map<ChargeCode, Integer> cache) {
        // Cache entries last until the next load or clear. A charge that is not found is not
        // cached, so each later call searches the adapter again.
        if (cache.containsKey(charge)) {
            return cache.get(charge);
        }

        int index = adapter.indexOf(charge);
        if (index < 0) {
            return -1;
        }

        // Converts the inner index to a position in the whole list through the converted adapter
        // registered for this inner adapter.
        int outerPos = adapterMapper.getOuterPosition(adapter, index);
        cache.put(charge, outerPos);
        return outerPos;
    }

    private List<ChargeCode> getAllCharges() {
        return allChargesProvider.obtainProvided();
    }

    /**
     * Filters out the empty groupings from the given grouping.
     *
     * @param parent The grouping to filter.
     * @return List of non-empty subgroups.
     */
    private List<ChargeCodeGrouping> getNonEmptySubgroupings(ChargeCodeGrouping parent) {
        // Keeps a subgrouping if it has member charges or subgroupings of its own. Only its direct
        // lists are checked, so a subgrouping whose children are all empty is still kept. A null
        // parent gives an empty list.
        List<ChargeCodeGrouping> subgroups = parent != null
                ? ListUtils.filter(parent.getSubgroupings(), (x) -> {
                    return !ListUtils.isEmpty(x.getMemberCharges()) || !ListUtils.isEmpty(x.getSubgroupings());
                })
                : new LinkedList<>();

        return subgroups;
    }

    /**
     * Falls back to a placeholder string when the grouping is null or its name is empty.
     */
    private String getHeaderForGrouping(ChargeCodeGrouping grouping, Context ctxt) {
        String name = grouping != null ? grouping.getName() : "";
        if (TextUtils.isEmpty(name)) {
            name = ctxt.getString(R.string.Visits_ChargeList_ChargesHeaderPlaceholder);
        }
        return name;
    }

    private void setChargeTextColor(TextView view, boolean selected) {
        LazyColorResource colorResource = selected ? textColorSelected : textColorUnselected;
        view.setTextColor(colorResource.get(view.getContext()));
    }

    /**
     * Row ids come from the grouping id, or -1 for a null entry; the outer adapter then maps them
     * into its negative range.
     */
    class ChargeCodeListGroupingAdapter extends ListBasedAdapter<ChargeCodeGrouping, ChargeCodeListGroupingAdapter.ViewHolder> {

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            ChargeCodeGrouping grouping = get(position);
            return grouping != null ? grouping.getId() : -1;
        }

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(parent);
        }

        @Override
        protected void onBindViewHolder(ViewHolder holder, ChargeCodeGrouping item, int position) {
            holder.setName(item.getName());
            holder.grouping = item;

            // Spacers pad only the top of the first grouping row and the bottom of the last; a
            // single row gets both.
            holder.setTopSpacerVisible(position == 0);
            holder.setBottomSpacerVisible(position == size() - 1);
        }

        class ViewHolder extends ViewBindingHolder<ListItemChargeGroupingBinding> {

            ChargeCodeGrouping grouping;

            public ViewHolder(ViewGroup root) {
                super(ListItemChargeGroupingBinding.inflate(LayoutInflater.from(root.getContext()), root, false));

                // The listener is set once per holder and reads the grouping field at click time,
                // so a recycled holder reports the item it was last bound to.
                getRootView().setOnClickListener((view) -> {
                    if (grouping != null) {
                        onGroupingClicked(grouping, this);
                    }
                    else {
                        Singletons.getLogger().warning(LOG_TAG, "Clicked a Charge Code Grouping while not bound");
                    }
                });
            }

            public void setName(String name) {
                getBinding().listItemChargeGroupingText.setText(name);
            }

            public void setTopSpacerVisible(boolean visible) {
                ViewUtils.setVisibleOrGone(getBinding().listItemChargeGroupingSpacerTop, visible);
            }

            public void setBottomSpacerVisible(boolean visible) {
                ViewUtils.setVisibleOrGone(getBinding().listItemChargeGroupingSpacerBottom, visible);
            }
        }
    }

    /**
     * Row ids are charge ids, or -1 for a null entry; the outer adapter uses them unchanged as
     * stable ids.
     */
    class ChargeCodeListChargeAdapter extends ListBasedAdapter<ChargeCode, ChargeCodeListChargeAdapter.ViewHolder> {

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            ChargeCode charge = get(position);
            return charge != null ? charge.getId() : -1;
        }

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(parent);
        }

        @Override
        protected void onBindViewHolder(ViewHolder holder, ChargeCode item, int position) {
            holder.getNameView().setText(item.toStringTrimmed());
            boolean isSelected = isSelected(item);

            // Set text color
            setChargeTextColor(holder.getNameView(), isSelected);

            // Set visibility of add button
            ViewUtils.setVisibleOrInvisible(holder.getAddView(), isSelected);

            // Set after the views are updated, for the click handlers to read; until the first
            // bind it is null and clicks only log a warning.
            holder.charge = item;
        }

        class ViewHolder extends SearchableListItemViewHolder {

            private ChargeCode charge;

            public ViewHolder(ViewGroup root) {
                super(root);

                getRootView().setOnClickListener((view) -> {
                    if (charge != null) {
                        onChargeClicked(charge, this);
                    }
                    else {
                        Singletons.getLogger().warning(LOG_TAG, "Clicked a Charge Code while not bound");
                    }
                });

                getAddView().setOnClickListener((view) -> {
                    if (charge != null) {
                        onChargeAddButtonClicked(charge, this);
                    }
                    else {
                        Singletons.getLogger().warning(LOG_TAG, "Clicked a Charge Code add button while not bound");
                    }
                });
            }
        }
    }

    /**
     * Fixed ids for rows that have no backing entity, plus the start of the range that grouping
     * ids are mapped into.
     */
    private static class IdMapper {
        static final long ID_CHARGES_HEADER = -2;
        static final long ID_ALL_CHARGES_HEADER = -3;
        static final long ID_OTHER_CHARGE = -4;
        static final long ID_OTHER_SEARCH = -5;

        static final long ID_GROUPINGS_START = -6;

        /**
         * Counts downward from -6: id 0 maps to -6 and id 5 maps to -11, below the fixed ids -2 to
         * -5.
         */
        static long mapGroupingsId(long id) {
            return ID_GROUPINGS_START - id;
        }
    }

    /**
     * Handles mapping to and from UniversalAdapters that may be encapsulated inside other
     * adapters.
     */
    private class AdapterMapper {

        /**
         * Links each converted RecyclerView adapter to the inner adapter it wraps, so a merged
         * position can be traced back to its inner adapter, and an inner adapter forward to its
         * converted one.
         */
        private HashBiMap<RecyclerView.Adapter<? extends com.fenrolio.android.ui.ViewHolder>, UniversalAdapter<?, ? extends com.fenrolio.android.ui.ViewHolder>> map;

        AdapterMapper() {
            this.map = HashBiMap.create();
        }

        /**
         * Clears the merge parent's adapter list as well as this map, so the two stay in step.
         */
        void clearAdapters() {
            ChargeCodeListAdapter.this.clearAdapters();
            map.clear();
        }

        void addAdapter(UniversalAdapter<?, ? extends com.fenrolio.android.ui.ViewHolder> adapter, RecyclerView parent) {
            // The merge parent only accepts RecyclerView adapters, so each inner adapter is
            // wrapped and the wrapper is what gets registered.
            RecyclerViewAdapterConverter convertedAdapter = UniversalConverterFactory.create(adapter, parent);
            map.put(convertedAdapter, adapter);
            ChargeCodeListAdapter.this.addAdapter(convertedAdapter);
        }

        /**
         * Returns null when the merge parent cannot resolve the position. The inner adapter is
         * null if the adapter was not added through addAdapter.
         */
        MappedPosition getMappedPosition(int mergedPosition) {
            MergeRecyclerAdapter.MappedAdapterPosition position = ChargeCodeListAdapter.this.getMappedPosition(mergedPosition);
            if (position == null) {
                return null;
            }
            RecyclerView.Adapter adapter1 = position.getAdapter();
            UniversalAdapter adapter2 = map.get(adapter1);
            return new MappedPosition(adapter1, adapter2, position.getPosition());
        }

        int getOuterPosition(UniversalAdapter<?, ?> adapter, int innerPosition) {
            // Looks up the converted adapter through the inverse map, since the merge parent
            // counts positions by converted adapters.
            return ChargeCodeListAdapter.this.getOuterPosition((RecyclerView.Adapter) map.inverse().get(adapter), innerPosition);
        }

        /**
         * position is the index inside the inner adapter, not the position in the merged list.
         */
        class MappedPosition {
            final RecyclerView.Adapter<?> recyclerAdapter;
            final UniversalAdapter<?, ?> universalAdapter;
            final int position;

            MappedPosition(RecyclerView.Adapter<?> recyclerAdapter, UniversalAdapter<?, ?> universalAdapter, int position) {
                this.recyclerAdapter = recyclerAdapter;
                this.universalAdapter = universalAdapter;
                this.position = position;
            }
        }
    }
}
