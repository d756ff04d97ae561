/*
 * Adapter that shows strings as header rows, each bound into a generated view binding's text view;
 * forString builds the single-row case from one value.
 */
package com.fenrolio.android.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenrolio.android.databinding.ListItemSimpleHeaderBinding;
import com.raizlabs.universaladapter.ListBasedAdapter;

import java.util.ArrayList;

public class SimpleHeaderAdapter extends ListBasedAdapter<String, SimpleHeaderAdapter.ViewHolder> {

    /**
     * One id shared by every position; it is -1 until setItemId is called.
     */
    private long itemId = -1L;

    public static SimpleHeaderAdapter forString(String value) {
        SimpleHeaderAdapter adapter = new SimpleHeaderAdapter();
        ArrayList<String> items = new ArrayList<String>(1);
        items.add(value);
        adapter.setItemsList(items);
        return adapter;
    }

    @Override
    public long getItemId(int position) {
        // Ignores position, so every row reports the same id while hasStableIds returns true.
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    @Override
    protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, String viewModel, int position) {
        holder.setText(viewModel);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    static class ViewHolder extends ViewBindingHolder<ListItemSimpleHeaderBinding> {
        public ViewHolder(ViewGroup parent) {
            // Inflated against the parent so its layout params apply, but not attached to it.
            super(ListItemSimpleHeaderBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        public void setText(String text) {
            getBinding().listItemSimpleHeaderText.setText(text);
        }
    }
}
