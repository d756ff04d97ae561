// Stand-in for Raizlabs UniversalAdapter's converter.ItemClickedListener (library not served by any
// registry); holds only what this project uses.
package com.raizlabs.universaladapter.converter;

import com.raizlabs.universaladapter.ViewHolder;

/**
 * Called when a row bound through a converter is clicked.
 */
public interface ItemClickedListener<Item, Holder extends ViewHolder> {
    void onItemClicked(UniversalAdapter<Item, Holder> adapter, Item item, Holder holder, int position);
}
