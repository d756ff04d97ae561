// Stand-in for Raizlabs UniversalAdapter's converter.UniversalConverter (library not served by any
// registry); holds only what this project uses.
package com.raizlabs.universaladapter.converter;

import com.raizlabs.universaladapter.ViewHolder;

/**
 * Binds a {@link UniversalAdapter} to one kind of view. The click listeners are kept by the
 * adapter, so they also apply to other views bound to the same adapter.
 */
public interface UniversalConverter<Item, Holder extends ViewHolder> {

    void setItemClickedListener(ItemClickedListener<Item, Holder> listener);

    void setItemLongClickedListener(ItemLongClickedListener<Item, Holder> listener);
}
