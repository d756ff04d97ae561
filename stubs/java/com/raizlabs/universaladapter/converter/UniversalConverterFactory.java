// Stand-in for Raizlabs UniversalAdapter's converter.UniversalConverterFactory (library not served
// by any registry); holds only what this project uses.
package com.raizlabs.universaladapter.converter;

import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.universaladapter.ViewHolder;

/**
 * Binds a {@link UniversalAdapter} to a view; the overload is picked by the view's declared type.
 */
public class UniversalConverterFactory {

    /**
     * Fills the ViewGroup with one child per item and keeps it in step with the adapter.
     */
    public static <Item, Holder extends ViewHolder> UniversalConverter<Item, Holder> create(
            UniversalAdapter<Item, Holder> adapter, ViewGroup parent) {
        return new ViewGroupAdapterConverter<>(adapter, parent);
    }

    /**
     * Sets a converter wrapping the adapter as the RecyclerView's adapter and returns it.
     */
    public static <Item, Holder extends ViewHolder> RecyclerViewAdapterConverter<Item, Holder> create(
            UniversalAdapter<Item, Holder> adapter, RecyclerView recyclerView) {
        return new RecyclerViewAdapterConverter<>(adapter, recyclerView);
    }

    /**
     * Sets a converter wrapping the adapter as the ListView's adapter and returns it.
     */
    public static <Item, Holder extends ViewHolder> UniversalConverter<Item, Holder> create(
            UniversalAdapter<Item, Holder> adapter, ListView listView) {
        return new ListViewAdapterConverter<>(adapter, listView);
    }
}
