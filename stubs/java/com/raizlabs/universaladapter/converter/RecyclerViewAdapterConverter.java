// Stand-in for Raizlabs UniversalAdapter's converter.RecyclerViewAdapterConverter (library not
// served by any registry); holds only what this project uses.
package com.raizlabs.universaladapter.converter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.universaladapter.ViewHolder;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a {@link UniversalAdapter} in a RecyclerView: a RecyclerView.Adapter whose rows, ids, view
 * types and change notifications all come from the wrapped adapter. It can also be added as a
 * section of another RecyclerView.Adapter that calls its methods directly.
 */
public class RecyclerViewAdapterConverter<Item, Holder extends ViewHolder> extends RecyclerView.Adapter<Holder>
        implements UniversalConverter<Item, Holder> {

    private final UniversalAdapter<Item, Holder> universalAdapter;

    /**
     * Position each holder was last bound to, relative to the wrapped adapter. Kept here because
     * the holder's own adapter position is relative to whichever adapter the RecyclerView holds,
     * which may be an outer adapter merging several of these.
     */
    private final Map<Holder, Integer> boundPositions = new WeakHashMap<>();

    private final UniversalAdapter.DataObserver observer = new UniversalAdapter.DataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }
    };

    /**
     * Wraps the adapter and sets this converter as the RecyclerView's adapter.
     */
    RecyclerViewAdapterConverter(UniversalAdapter<Item, Holder> universalAdapter, RecyclerView recyclerView) {
        this.universalAdapter = universalAdapter;
        setHasStableIds(universalAdapter.hasStableIds());
        universalAdapter.addObserver(observer);
        recyclerView.setAdapter(this);
    }

    @Override
    public void setItemClickedListener(ItemClickedListener<Item, Holder> listener) {
        universalAdapter.setItemClickedListener(listener);
    }

    @Override
    public void setItemLongClickedListener(ItemLongClickedListener<Item, Holder> listener) {
        universalAdapter.setItemLongClickedListener(listener);
    }

    @Override
    public int getItemCount() {
        return universalAdapter.getCount();
    }

    @Override
    public long getItemId(int position) {
        return universalAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return universalAdapter.getItemViewType(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = universalAdapter.createViewHolder(parent, viewType);
        holder.itemView.setTag(holder);
        // A row whose holder already handles clicks on its root keeps its own handling.
        if (!holder.itemView.hasOnClickListeners()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = boundPositions.get(holder);
                    if (position != null) {
                        universalAdapter.dispatchItemClicked(holder, position);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Integer position = boundPositions.get(holder);
                    return position != null && universalAdapter.dispatchItemLongClicked(holder, position);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        boundPositions.put(holder, position);
        universalAdapter.bindViewHolder(holder, position);
    }
}
