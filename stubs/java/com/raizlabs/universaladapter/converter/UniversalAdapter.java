// Stand-in for Raizlabs UniversalAdapter's converter.UniversalAdapter (library not served by any
// registry); holds only what this project uses.
package com.raizlabs.universaladapter.converter;

import android.view.ViewGroup;

import com.raizlabs.universaladapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that is independent of the kind of view showing it. {@link UniversalConverterFactory}
 * binds it to a RecyclerView, a ListView or a plain ViewGroup; the converters create and bind the
 * rows through {@link #onCreateViewHolder} and {@link #onBindViewHolder} and redraw them when this
 * adapter reports a change.
 *
 * @param <Item>   the type of the items
 * @param <Holder> the view holder type for one row
 */
public abstract class UniversalAdapter<Item, Holder extends ViewHolder> {

    /**
     * Receives this adapter's change notifications; implemented by the converters.
     */
    interface DataObserver {
        void onChanged();

        void onItemRangeChanged(int positionStart, int itemCount);
    }

    private final List<DataObserver> observers = new ArrayList<>();
    private ItemClickedListener<Item, Holder> itemClickedListener;
    private ItemLongClickedListener<Item, Holder> itemLongClickedListener;

    public abstract int getCount();

    public abstract Item get(int position);

    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Defaults to the position; adapters with stable ids return the item's own id.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * @return the view type of the row at the position, from 0 to getItemViewTypeCount() - 1.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    /**
     * Releases what the adapter holds once it is no longer shown. Nothing to release here.
     */
    public void cleanup() {
    }

    public void setItemClickedListener(ItemClickedListener<Item, Holder> listener) {
        this.itemClickedListener = listener;
    }

    /**
     * Redraws every row of every bound view.
     */
    public void notifyDataSetChanged() {
        for (DataObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }

    /**
     * Rebinds the rows from positionStart to positionStart + itemCount - 1.
     */
    public void onItemRangeChanged(int positionStart, int itemCount) {
        for (DataObserver observer : new ArrayList<>(observers)) {
            observer.onItemRangeChanged(positionStart, itemCount);
        }
    }

    protected abstract Holder onCreateViewHolder(ViewGroup parent, int itemType);

    protected abstract void onBindViewHolder(Holder holder, Item item, int position);

    // Used by the converters in this package

    Holder createViewHolder(ViewGroup parent, int itemType) {
        return onCreateViewHolder(parent, itemType);
    }

    void bindViewHolder(Holder holder, int position) {
        onBindViewHolder(holder, get(position), position);
    }

    void addObserver(DataObserver observer) {
        observers.add(observer);
    }

    void removeObserver(DataObserver observer) {
        observers.remove(observer);
    }

    void setItemLongClickedListener(ItemLongClickedListener<Item, Holder> listener) {
        this.itemLongClickedListener = listener;
    }

    void dispatchItemClicked(Holder holder, int position) {
        if (itemClickedListener != null) {
            itemClickedListener.onItemClicked(this, get(position), holder, position);
        }
    }

    boolean dispatchItemLongClicked(Holder holder, int position) {
        if (itemLongClickedListener != null) {
            return itemLongClickedListener.onItemLongClicked(this, get(position), holder, position);
        }
        return false;
    }
}
