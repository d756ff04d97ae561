/*
 * Inflates the searchable-list row layout against the parent without attaching it. It exposes the
 * row's name text view and add button so adapters such as OtherListAdapter can bind them and wire
 * up clicks.
 */
package com.fenrolio.android.searchablelists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrolio.android.databinding.ListItemSearchableListBinding;
import com.fenrolio.android.ui.ViewBindingHolder;

public class SearchableListItemViewHolder extends ViewBindingHolder<ListItemSearchableListBinding> {

    public SearchableListItemViewHolder(ViewGroup parent) {
        super(ListItemSearchableListBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    public TextView getNameView() {
        return getBinding().listItemSearchableListText;
    }

    public View getAddView() {
        return getBinding().listItemSearchableListAdd;
    }
}
