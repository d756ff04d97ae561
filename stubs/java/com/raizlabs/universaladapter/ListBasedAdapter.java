// Stand-in for Raizlabs UniversalAdapter's com.raizlabs.universaladapter.ListBasedAdapter (library
// not served by any registry); holds only what this project uses.
package com.raizlabs.universaladapter;

import com.raizlabs.universaladapter.converter.UniversalAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A {@link UniversalAdapter} whose items are kept in a List. Every change to the items notifies
 * the views bound through the converters.
 *
 * @param <Item>   the type of the items
 * @param <Holder> the view holder type for one row
 */
public abstract class ListBasedAdapter<Item, Holder extends ViewHolder> extends UniversalAdapter<Item, Holder> {

    private List<Item> itemsList;

    public ListBasedAdapter() {
        this(new ArrayList<Item>());
    }

    /**
     * Uses the given list itself as the backing list.
     */
    public ListBasedAdapter(List<Item> items) {
        this.itemsList = items;
    }

    /**
     * @return the backing list itself. Changes made to it show after the next notification.
     */
    protected List<Item> getItemsList() {
        return itemsList;
    }

    /**
     * Makes the given list itself the backing list and refreshes the views.
     */
    public void setItemsList(List<Item> items) {
        this.itemsList = items;
        notifyDataSetChanged();
    }

    /**
     * Same as {@link #setItemsList(List)}: the given list itself becomes the backing list.
     */
    public void loadItemList(List<Item> items) {
        setItemsList(items);
    }

    /**
     * Replaces the items with a copy of the given ones, so later changes to the argument don't
     * reach this adapter.
     */
    public void loadItems(Collection<? extends Item> items) {
        this.itemsList = new ArrayList<Item>(items);
        notifyDataSetChanged();
    }

    public void add(Item item) {
        itemsList.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removes every item. The caller's list given to setItemsList is left untouched.
     */
    public void clear() {
        this.itemsList = new ArrayList<Item>();
        notifyDataSetChanged();
    }

    public int size() {
        return itemsList.size();
    }

    @Override
    public int getCount() {
        return size();
    }

    @Override
    public Item get(int position) {
        return itemsList.get(position);
    }

    /**
     * @return the position of the first item equal to the given one, or -1 if there is none.
     */
    public int indexOf(Item item) {
        return itemsList.indexOf(item);
    }
}
