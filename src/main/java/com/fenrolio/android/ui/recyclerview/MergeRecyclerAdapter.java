package com.fenrolio.android.ui.recyclerview;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.ui.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecycleAdapter which takes N independent adapters and merges them together into a single list.
 *
 * @param <VH> - ViewHolder implementation for this adapter
 *
 */
public class MergeRecyclerAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {


    /**
     * Replaced as a whole by clearAdapters; view-type numbering continues from the previous
     * set.
     */
    private SubAdapterManager subAdapterManager = new SubAdapterManager<>();

    /**
     * Add a new adapter to be merged
     *
     * @param adapter
     */
    public void addAdapter(RecyclerView.Adapter<? extends VH> adapter) {
        // Adapters are appended, and their order decides where their items appear in the merged
        // list.
        subAdapterManager.addAdapter(adapter);
    }

    /**
     * Clear all currently added adapters
     */
    public void clearAdapters() {
        // No change notification is sent here.
        SubAdapterManager oldManager = subAdapterManager;
        oldManager.unregisterObservers();
        subAdapterManager = new SubAdapterManager<>();
        subAdapterManager.viewTypeMap.nextViewType = oldManager.viewTypeMap.nextViewType;
    }

    @Override
    public long getItemId(int position) {
        return subAdapterManager.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return subAdapterManager.getItemViewType(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Outer view types are only known after getItemViewType has assigned them for some
        // position.
        MappedViewType<VH> mappedViewType = subAdapterManager.getMappedViewType(viewType);
        if(mappedViewType != null) {
            return mappedViewType.getAdapter().onCreateViewHolder(parent, mappedViewType.getInnerViewType());
        } else {
            // An unknown type is logged and null is returned; nothing is thrown.
            IllegalArgumentException iae = new IllegalArgumentException("Cannot find adapter for viewType of " + viewType);
            PMDUtils.logError(iae, iae.getMessage());
        }
        return null;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        MappedAdapterPosition mappedAdapterPosition = subAdapterManager.getAdapterPosition(position);
        if(mappedAdapterPosition != null) {
            mappedAdapterPosition.getAdapter().onBindViewHolder(holder, mappedAdapterPosition.getPosition());
        } else {
            IllegalArgumentException iae = new IllegalArgumentException("Cannot find mapped position for position of " + position);
            PMDUtils.logError(iae, iae.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return subAdapterManager.getItemCount();
    }

    /**
     * Returns null when the position is past the last item of every sub-adapter.
     */
    protected MappedAdapterPosition<VH> getMappedPosition(int position) {
        return subAdapterManager.getAdapterPosition(position);
    }

    /**
     * Offsets inner position for an adapter by counting all of the items up to the given outer position, then adding to that count. Used to change
     * notifications from a inner adapter into a notification for this merged recycler adapter.
     *
     * @param adapter
     * @param innerPosition
     * @return int
     */
    protected int getOuterPosition(RecyclerView.Adapter<? extends VH> adapter, int innerPosition) {
        // -1 when the adapter was never added or was dropped by clearAdapters.
        int adapterPosition = subAdapterManager.getPositionOfAdapter(adapter);
        if (adapterPosition != -1) {
            return subAdapterManager.getOuterPosition(adapterPosition, innerPosition);
        }
        return -1;
    }

    /**
     * Inner class to manage sub adapter addition and merging of outer/inner positions
     * @param <VH>
     */
    private class SubAdapterManager<VH extends RecyclerView.ViewHolder> {


        private ViewTypeMap<VH> viewTypeMap = new ViewTypeMap<>();

        private List<RecyclerView.Adapter<VH>> subAdapters = new ArrayList<>();

        private List<RecyclerView.AdapterDataObserver> observers = new ArrayList<>();

        private void unregisterObservers() {
            for(int i = 0; i < subAdapters.size(); i++) {
                subAdapters.get(i).unregisterAdapterDataObserver(observers.get(i));
            }
        }


        public SubAdapterManager() {

        }

        public void addAdapter(RecyclerView.Adapter<VH> adapter) {
            // The observer below keeps this index to translate its inner positions. Adapters are
            // only removed all at once, by replacing the manager, so the index stays valid for
            // this manager.
            final int adapterPosition = subAdapters.size();
            subAdapters.add(adapter);

            // Add observer for each subAdapter
            RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    // Inner positions are shifted by the item counts of all earlier adapters
                    // before being passed on.
                    notifyItemRangeChanged(getOuterPosition(adapterPosition, positionStart), itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(getOuterPosition(adapterPosition, positionStart), itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(getOuterPosition(adapterPosition, positionStart), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(getOuterPosition(adapterPosition, positionStart), itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // Moves are sent one item at a time. With 3 items in earlier adapters and
                    // itemCount 2 moving from 1 to 4, this sends 4→7 and then 5→8.
                    int fromOuter = getOuterPosition(adapterPosition, fromPosition);
                    int toOuter = getOuterPosition(adapterPosition, toPosition);
                    for(int i = 0; i < itemCount; i++) {
                        notifyItemMoved(fromOuter + i, toOuter + i);
                    }
                }
            };
            observers.add(observer);
            adapter.registerAdapterDataObserver(observer);
        }

        /**
         * Recomputed on every call by summing all sub-adapters.
         */
        public int getItemCount() {
            int totalCount = 0;
            for(RecyclerView.Adapter<VH> adapter : subAdapters) {
                totalCount += adapter.getItemCount();
            }
            return totalCount;
        }

        public long getItemId(int position) {
            long itemId = -1;
            // -1 for out-of-range positions, the same value as RecyclerView.NO_ID.
            if(position >= 0 && position < getItemCount()) {
                MappedAdapterPosition mappedAdapterPosition = getAdapterPosition(position);
                if(mappedAdapterPosition != null && mappedAdapterPosition.getAdapter() != null) {
                    itemId = mappedAdapterPosition.getAdapter().getItemId(mappedAdapterPosition.getPosition());
                }
            }
            return itemId;
        }

        public int getItemViewType(int position) {
            // 0 when the position maps to no adapter.
            int itemViewType = 0;
            MappedAdapterPosition<VH> mappedAdapterPosition = getAdapterPosition(position);
            if(mappedAdapterPosition != null) {
                itemViewType = viewTypeMap.getItemViewType(mappedAdapterPosition.adapter, mappedAdapterPosition.getPosition());
            }
            return itemViewType;
        }

        public MappedViewType<VH> getMappedViewType(int viewType) {
            RecyclerView.Adapter<VH> adapter = viewTypeMap.getAdapterForViewType(viewType);
            if(adapter != null) {
                int innerViewType = viewTypeMap.getAdapterViewType(viewType);
                return new MappedViewType<>(adapter, innerViewType);
            }
            return null;
        }

        /**
         * Takes a position in the merged list and subtracts each adapter's count in turn. With
         * counts 3 and 5, position 4 gives the second adapter at position 1. Empty adapters are
         * skipped, a position past the total gives null, and a negative position maps to the first
         * adapter as a negative position.
         */
        public MappedAdapterPosition<VH> getAdapterPosition(int innerPosition) {
            int baseCount = 0;
            for(RecyclerView.Adapter<VH> adapter : subAdapters) {
                int currentPosition = innerPosition - baseCount;
                if(currentPosition < adapter.getItemCount()) {
                    return new MappedAdapterPosition<>(adapter, currentPosition);
                }
                baseCount += adapter.getItemCount();
            }
            return null;
        }

        public int getPositionOfAdapter(RecyclerView.Adapter<VH> adapter) {
            return subAdapters.indexOf(adapter);
        }

        /**
         * Adds the counts of all earlier adapters. With counts 3 and 5, adapter 1 at inner
         * position 2 gives 3 + 2 = 5.
         */
        public int getOuterPosition(int adapterNumber, int innerPosition) {
            if(adapterNumber < 0 || adapterNumber > subAdapters.size()) {
                return -1; // Invalid sub adapter number
            }
            // An innerPosition equal to the adapter's count is accepted.
            if(innerPosition < 0 || innerPosition > subAdapters.get(adapterNumber).getItemCount()) {
                return -1; // Invalid inner position for specified adapter
            }
            for(int i = 0; i < adapterNumber; i++) {
                innerPosition += subAdapters.get(i).getItemCount();
            }
            return innerPosition;
        }

    }

    /**
     * Class that contains RecyleView.Adapter and view type that together represent a valid view holder type that can be shown in this merged
     * recycler adapter implementation
     *
     * @param <VH>
     */
    protected static class MappedViewType<VH extends RecyclerView.ViewHolder> {

        private RecyclerView.Adapter<VH> adapter;
        private int innerViewType;

        public MappedViewType(RecyclerView.Adapter<VH> adapter, int innerViewType) {
            this.adapter = adapter;
            this.innerViewType = innerViewType;
        }

        public RecyclerView.Adapter<VH> getAdapter() {
            return adapter;
        }

        public int getInnerViewType() {
            return innerViewType;
        }
    }

    /**
     * Class that contains RecycleView.Adapter and position within that adapter, in order to easily pass on the onBindViewHolder call to the correct
     * adapter when asked for a particular position.
     *
     * @param <VH>
     */
    public static class MappedAdapterPosition<VH extends RecyclerView.ViewHolder> {

        private RecyclerView.Adapter<VH> adapter;
        private int position;

        public MappedAdapterPosition(RecyclerView.Adapter<VH> adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        public RecyclerView.Adapter<VH> getAdapter() {
            return adapter;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Class that maps from outer view types to some inner adapter and inner view type. Since each sub adapter may implement different ViewHolders, this
     * class encodes the different view types into a single view type for the overall recyler view. It also then can decode this outer view type into the
     * respective adapter and inner view type which the adapter itself understands.
     */
    private static class ViewTypeMap<VH extends RecyclerView.ViewHolder> {

        // Mapping of view type -> (adapter, view type)
        private Map<RecyclerView.Adapter<VH>, SparseIntArray> adapterTypeBindings = new HashMap<>();
        private SparseArray<RecyclerView.Adapter<VH>> adaptersByOuterType = new SparseArray<>();
        private SparseIntArray outerTypeToInnerType = new SparseIntArray();
        private int nextViewType = 0;

        public ViewTypeMap() {

        }

        /**
         * Outer types are assigned on first sight, counting up from 0, with one per adapter and
         * inner-type pair. Adapter A using types 5 and 7 and adapter B using type 5 get 0, 1 and
         * 2, so equal inner types from different adapters never collide.
         */
        public int getItemViewType(RecyclerView.Adapter<VH> adapter, int innerPosition) {
            int innerViewType = adapter.getItemViewType(innerPosition);
            SparseIntArray viewTypeBinding = adapterTypeBindings.get(adapter);
            if(viewTypeBinding == null) {
                viewTypeBinding = new SparseIntArray();
                adapterTypeBindings.put(adapter, viewTypeBinding);
            }
            // -1 marks "not yet assigned". Assigned outer types start at 0, so they are never -1.
            int outerViewType = viewTypeBinding.get(innerViewType, -1);
            if(outerViewType == -1) {
                outerViewType = nextViewType++;
                viewTypeBinding.put(innerViewType, outerViewType);
                adaptersByOuterType.put(outerViewType, adapter);
                outerTypeToInnerType.put(outerViewType, innerViewType);
            }
            return outerViewType;
        }

        public RecyclerView.Adapter<VH> getAdapterForViewType(int viewType) {
            return adaptersByOuterType.get(viewType);
        }

        /**
         * -1 when the outer type was never assigned.
         */
        public int getAdapterViewType(int outerViewType) {
            return outerTypeToInnerType.get(outerViewType, -1);
        }

    }

}
