// Stand-in for Raizlabs UniversalAdapter's ListView converter (library not served by any
// registry); holds only what this project uses.
package com.raizlabs.universaladapter.converter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.raizlabs.universaladapter.ViewHolder;

/**
 * Shows a {@link UniversalAdapter} in a ListView: a BaseAdapter whose rows are made by the wrapped
 * adapter's holders. Each row view carries its holder as its tag, which is how recycled rows are
 * reused. Item clicks and long clicks of the ListView go to the adapter's listeners.
 */
public class ListViewAdapterConverter<Item, Holder extends ViewHolder> extends BaseAdapter
        implements UniversalConverter<Item, Holder> {

    private final UniversalAdapter<Item, Holder> universalAdapter;
    private final ListView listView;

    private final UniversalAdapter.DataObserver observer = new UniversalAdapter.DataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // A ListView only knows whole-list changes
            notifyDataSetChanged();
        }
    };

    /**
     * Wraps the adapter, sets this converter as the ListView's adapter and takes over the
     * ListView's item click and long click listeners.
     */
    ListViewAdapterConverter(UniversalAdapter<Item, Holder> universalAdapter, ListView listView) {
        this.universalAdapter = universalAdapter;
        this.listView = listView;
        universalAdapter.addObserver(observer);
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int adapterPosition = toAdapterPosition(position);
                if (adapterPosition >= 0 && adapterPosition < getCount()) {
                    ListViewAdapterConverter.this.universalAdapter.dispatchItemClicked(holderOf(view), adapterPosition);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int adapterPosition = toAdapterPosition(position);
                return adapterPosition >= 0 && adapterPosition < getCount()
                        && ListViewAdapterConverter.this.universalAdapter.dispatchItemLongClicked(holderOf(view), adapterPosition);
            }
        });
    }

    /**
     * ListView positions count header views first.
     */
    private int toAdapterPosition(int listPosition) {
        return listPosition - listView.getHeaderViewsCount();
    }

    @SuppressWarnings("unchecked")
    private Holder holderOf(View view) {
        return (Holder) view.getTag();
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
    public int getCount() {
        return universalAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return universalAdapter.get(position);
    }

    @Override
    public long getItemId(int position) {
        return universalAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return universalAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return universalAdapter.getItemViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return universalAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ListView only hands back a recycled row of the same view type
        Holder holder = convertView != null ? holderOf(convertView) : null;
        if (holder == null) {
            holder = universalAdapter.createViewHolder(parent, universalAdapter.getItemViewType(position));
            holder.itemView.setTag(holder);
        }
        universalAdapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
