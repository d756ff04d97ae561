// Stand-in for Raizlabs UniversalAdapter's plain ViewGroup converter (library not served by any
// registry); holds only what this project uses.
package com.raizlabs.universaladapter.converter;

import android.view.View;
import android.view.ViewGroup;

import com.raizlabs.universaladapter.ViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a {@link UniversalAdapter} in a plain ViewGroup (e.g. a LinearLayout) by adding one child
 * per item. A change of the adapter rebuilds the children; a range change rebinds those rows.
 * Binding another adapter to the same ViewGroup detaches the previous one, so only the latest
 * adapter fills it.
 */
public class ViewGroupAdapterConverter<Item, Holder extends ViewHolder> implements UniversalConverter<Item, Holder> {

    /**
     * The converter currently filling each ViewGroup. Both are held weakly, as each converter
     * refers to its ViewGroup.
     */
    private static final Map<ViewGroup, WeakReference<ViewGroupAdapterConverter<?, ?>>> BOUND_CONVERTERS = new WeakHashMap<>();

    private final UniversalAdapter<Item, Holder> universalAdapter;
    private final ViewGroup viewGroup;
    private final List<Holder> holders = new ArrayList<>();

    private final UniversalAdapter.DataObserver observer = new UniversalAdapter.DataObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            int end = Math.min(positionStart + itemCount, holders.size());
            for (int position = positionStart; position < end; position++) {
                universalAdapter.bindViewHolder(holders.get(position), position);
            }
        }
    };

    /**
     * Replaces the ViewGroup's children with one row per item of the adapter.
     */
    ViewGroupAdapterConverter(UniversalAdapter<Item, Holder> universalAdapter, ViewGroup viewGroup) {
        this.universalAdapter = universalAdapter;
        this.viewGroup = viewGroup;

        WeakReference<ViewGroupAdapterConverter<?, ?>> previousRef =
                BOUND_CONVERTERS.put(viewGroup, new WeakReference<ViewGroupAdapterConverter<?, ?>>(this));
        ViewGroupAdapterConverter<?, ?> previous = previousRef != null ? previousRef.get() : null;
        if (previous != null) {
            previous.detach();
        }
        universalAdapter.addObserver(observer);
        populate();
    }

    private void detach() {
        universalAdapter.removeObserver(observer);
    }

    private void populate() {
        viewGroup.removeAllViews();
        holders.clear();
        int count = universalAdapter.getCount();
        for (int position = 0; position < count; position++) {
            final Holder holder = universalAdapter.createViewHolder(viewGroup, universalAdapter.getItemViewType(position));
            universalAdapter.bindViewHolder(holder, position);
            holder.itemView.setTag(holder);

            final int rowPosition = position;
            // A row whose holder already handles clicks on its root keeps its own handling.
            if (!holder.itemView.hasOnClickListeners()) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        universalAdapter.dispatchItemClicked(holder, rowPosition);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return universalAdapter.dispatchItemLongClicked(holder, rowPosition);
                    }
                });
            }
            holders.add(holder);
            viewGroup.addView(holder.itemView);
        }
    }

    @Override
    public void setItemClickedListener(ItemClickedListener<Item, Holder> listener) {
        universalAdapter.setItemClickedListener(listener);
    }

    @Override
    public void setItemLongClickedListener(ItemLongClickedListener<Item, Holder> listener) {
        universalAdapter.setItemLongClickedListener(listener);
    }
}
