/*
 * Shows census locations as one list in which place-of-service rows act as filters, heading rows
 * are labels and all other rows are checkboxes, and tracks which locations are checked.
 * onBindViewHolder picks the visible container from the item's flags. Tapping a place-of-service
 * row swaps the shown items for that entry's nested locations, and displayAll restores them.
 * Checkbox toggles, selectAll and deselectAll edit selectionSet and emit it on
 * selectionChangedObservable.
 */
package com.fenrolio.android.census

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenrolio.android.common.observable.Observable
import com.fenrolio.android.common.observable.SimpleObservable
import com.fenrolio.android.data.CensusLocationFilterAdapterItem
import com.fenrolio.android.databinding.ListItemLocationOrPlaceOfServiceBinding
import com.raizlabs.universaladapter.ListBasedAdapter

/**
 * Simple adapter for a list of CensusLocationFilterAdapterItem items.
 * Permits multi select. Exposes the set of currently selected items via a public property.
 */
class LocationCheckBoxAdapter(
    val accessibleLocations: List<CensusLocationFilterAdapterItem>,
    val placeOfServiceItemTapped: (String) -> Unit
) : ListBasedAdapter<CensusLocationFilterAdapterItem, LocationCheckBoxAdapter.ViewHolder>() {

    /**
     * Kept apart from itemsList, so checked locations stay selected while the shown list is
     * filtered or restored; as a HashSet, re-adding a selected item has no effect.
     */
    private val selectionSet = HashSet<CensusLocationFilterAdapterItem>()

    /** Fired when the collection of selected items changes (added/removed) */
    @Suppress("MemberVisibilityCanPrivate")
    val selectionChangedObservable: Observable<Set<CensusLocationFilterAdapterItem>> =
        SimpleObservable()

    /** Replaces the selection set and refreshes the list. */
    var selectedItems: Set<CensusLocationFilterAdapterItem>
        get() = selectionSet
        set(items) {
            // The getter returns this backing set itself, not a copy. The setter copies the items
            // in and redraws the rows but emits nothing on selectionChangedObservable.
            selectionSet.clear()
            selectionSet.addAll(items)
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: CensusLocationFilterAdapterItem,
        position: Int
    ) {
        // Each branch sets all three containers, because a recycled row may still show the layout
        // of another kind of item.
        if (item.isPlaceOfService) {
            viewHolder.binding.listItemItemsHeadingContainer.visibility = View.GONE
            viewHolder.binding.listItemPosGroupingContainer.visibility = View.VISIBLE
            viewHolder.binding.listItemSimpleCheckboxContainer.visibility = View.GONE
            viewHolder.binding.listItemPosGroupingText.text = item.name

            viewHolder.binding.listItemPosGroupingContainer.setOnClickListener {
                val pos = item.placeOfServiceCode!!
                filterOnPlaceOfService(pos)
            }

        } else if (item.isHeading) {
            viewHolder.binding.listItemItemsHeadingContainer.visibility = View.VISIBLE
            viewHolder.binding.listItemItemsHeadingText.text = item.name
            viewHolder.binding.listItemPosGroupingContainer.visibility = View.GONE
            viewHolder.binding.listItemSimpleCheckboxContainer.visibility = View.GONE

        } else {
            viewHolder.binding.listItemItemsHeadingContainer.visibility = View.GONE
            viewHolder.binding.listItemPosGroupingContainer.visibility = View.GONE
            viewHolder.binding.listItemSimpleCheckboxContainer.visibility = View.VISIBLE
            viewHolder.binding.listItemSimpleCheckboxCheckbox.text = item.name
            // Detach the listener of a recycled row so setting the checked state doesn't alter the previous item
            viewHolder.binding.listItemSimpleCheckboxCheckbox.setOnCheckedChangeListener(null)
            // The checked state comes from selectionSet, not from the view, and with the listener
            // detached this assignment emits nothing.
            viewHolder.binding.listItemSimpleCheckboxCheckbox.isChecked = selectionSet.contains(item)
            viewHolder.binding.listItemSimpleCheckboxCheckbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked)
                    selectionSet.add(item)
                else
                    selectionSet.remove(item)

                // Emits the live set itself after every user toggle.
                selectionChangedObservable.onNext(selectionSet)
            }
        }
    }

    fun displayAll() {
        itemsList.clear()
        loadItems(accessibleLocations)
    }

    /**
     * Only the first matching place-of-service entry is used: its nested locations become the
     * shown items and the callback fires. With no match, the list stays cleared and the callback
     * is not called.
     */
    private fun filterOnPlaceOfService(posCode: String) {
        itemsList.clear()
        accessibleLocations.firstOrNull {
            it.placeOfServiceCode != null && it.isPlaceOfService && it.placeOfServiceCode == posCode
        }
            ?.let {
                loadItems(it.locations)
                placeOfServiceItemTapped(posCode)
            }
    }

    /**
     * Matches only top-level entries that are not place-of-service rows and carry the given code;
     * nested locations are not searched. For example, code "X" adds each such entry whose code is
     * "X". The rows redraw and the observable emits even if nothing changed.
     */
    fun selectAll(placeOfServiceCode: String) {
        accessibleLocations.filter {
            it.placeOfServiceCode != null && !it.isPlaceOfService && it.placeOfServiceCode == placeOfServiceCode
        }
            .forEach {
                selectionSet.add(it)
            }
        notifyDataSetChanged()
        selectionChangedObservable.onNext(selectionSet)
    }

    /**
     * Uses the same match rule as selectAll; matches that are not selected are ignored.
     */
    fun deselectAll(placeOfServiceCode: String) {
        accessibleLocations.filter {
            it.placeOfServiceCode != null && !it.isPlaceOfService && it.placeOfServiceCode == placeOfServiceCode
        }
            .forEach {
                selectionSet.remove(it)
            }
        notifyDataSetChanged()
        selectionChangedObservable.onNext(selectionSet)
    }


    /**
     * One layout serves every kind of item, so itemType is unused and onBindViewHolder picks which
     * container shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): ViewHolder {
        val binding = ListItemLocationOrPlaceOfServiceBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )

        return ViewHolder(binding)
    }

    class ViewHolder(val binding: ListItemLocationOrPlaceOfServiceBinding) :
        com.fenrolio.android.ui.ViewHolder(binding.root)
}
