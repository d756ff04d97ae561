package com.fenrolio.android.ui.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a caller-owned list, one row per element. The list is kept by
 * reference, so the owner may change it in place and then send the matching notify call.
 * Subclasses create holders and bind one item at a time.
 */
public abstract class SimpleListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> list;

    protected SimpleListAdapter(List<T> list) {
        this.list = list;
    }

    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Delegates to getItemId(T) for the item at this position, so subclasses with stable ids only
     * map an item to its id.
     */
    @Override
    public long getItemId(int position) {
        return getItemId(getItem(position));
    }

    /**
     * NO_ID unless overridden.
     */
    protected long getItemId(T item) {
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, getItem(position), position);
    }

    protected abstract void onBindViewHolder(VH holder, T item, int position);
}
