// Stand-in for Raizlabs UniversalAdapter's converter.ItemLongClickedListener (library not served by
// any registry); holds only what this project uses.
package com.raizlabs.universaladapter.converter;

import com.raizlabs.universaladapter.ViewHolder;

/**
 * Called when a row bound through a converter is long-clicked.
 */
public interface ItemLongClickedListener<Item, Holder extends ViewHolder> {
    /**
     * @return true if the long click was consumed.
     */
    boolean onItemLongClicked(UniversalAdapter<Item, Holder> adapter, Item item, Holder holder, int position);
}
