/*
 * Generic list adapter of checkboxes. Each row's text comes from textFunction, and its checked
 * state comes from an internal set of selected items. Toggling a box adds or removes that item and
 * publishes the set through selectionChangedObservable. Assigning selectedItems replaces the set's
 * contents and rebinds every row without publishing.
 */
package com.fenrolio.android.census

import android.view.LayoutInflater
import android.view.ViewGroup
import com.fenrolio.android.common.observable.Observable
import com.fenrolio.android.common.observable.SimpleObservable
import com.fenrolio.android.databinding.ListItemSimpleCheckboxBinding
import com.raizlabs.universaladapter.ListBasedAdapter
import java.util.HashSet

class CheckBoxAdapter<T>(private val textFunction: (T) -> String) : ListBasedAdapter<T, CheckBoxAdapter.ViewHolder>() {
    /**
     * The getter returns the internal set itself, so callers see later toggles through it.
     */
    var selectedItems: Set<T>
        get() = selectionSet
        set(value) {
            selectionSet.clear()
            selectionSet.addAll(value)

            // Rebinds the visible rows so their checkboxes reflect the new set. No observable
            // event is sent here.
            notifyDataSetChanged()
        }
    /**
     * Each event carries the same internal set instance, not a snapshot.
     */
    val selectionChangedObservable: Observable<Set<T>> = SimpleObservable()
    private val selectionSet = HashSet<T>()

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): ViewHolder {
        return ViewHolder(
            ListItemSimpleCheckboxBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            )
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: T, position: Int) {
        viewHolder.binding.listItemSimpleCheckboxCheckbox.text = textFunction.invoke(item)
        // The listener is cleared before setting isChecked. Otherwise a recycled row's old
        // listener would fire for its previous item and change the set.
        viewHolder.binding.listItemSimpleCheckboxCheckbox.setOnCheckedChangeListener(null)
        viewHolder.binding.listItemSimpleCheckboxCheckbox.isChecked = selectionSet.contains(item)

        viewHolder.binding.listItemSimpleCheckboxCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectionSet.add(item)
            } else {
                selectionSet.remove(item)
            }

            // Fires after every user toggle, including one that leaves the set unchanged.
            selectionChangedObservable.onNext(selectionSet)
        }
    }

    class ViewHolder(val binding: ListItemSimpleCheckboxBinding) : com.fenrolio.android.ui.ViewHolder(binding.root)
}
