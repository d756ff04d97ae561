/*
 * Shows items as single-choice radio rows labelled by textFunction. A click stores the item in
 * selectedItem, rebinds every row, then emits the item on selectedItemChangedObservable. Binding
 * checks a row when Objects.equals matches it to selectedItem, so a null selection leaves all rows
 * unchecked.
 */
package com.fenrolio.android.census

import android.view.LayoutInflater
import android.view.ViewGroup
import com.fenrolio.android.common.observable.Observable
import com.fenrolio.android.common.observable.SimpleObservable
import com.fenrolio.android.databinding.ListItemSimpleRadioBinding
import com.raizlabs.universaladapter.ListBasedAdapter
import java.util.Objects

class RadioButtonAdapter<T>(private val textFunction: (T) -> String) : ListBasedAdapter<T, RadioButtonAdapter.ViewHolder>() {

    /**
     * Assigning this directly neither rebinds rows nor notifies observers; only a click does both.
     */
    var selectedItem: T? = null
    val selectedItemChangedObservable: Observable<T> = SimpleObservable()

    init {
        // Remember the new selection, rebind the rows so only it shows checked, then publish it
        setItemClickedListener { _, item: T, holder, position ->
            selectedItem = item
            notifyDataSetChanged()
            selectedItemChangedObservable.onNext(item)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): ViewHolder {
        val binding = ListItemSimpleRadioBinding.inflate(LayoutInflater.from(parent.context), parent, false);
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: T, position: Int) {
        viewHolder.binding.root.text = textFunction(item)
        // Matching uses equality, not identity, so two equal items in the list would both show
        // checked.
        viewHolder.binding.root.isChecked = Objects.equals(item, selectedItem)

    }

    class ViewHolder(val binding: ListItemSimpleRadioBinding) : com.fenrolio.android.ui.ViewHolder(binding.root)
}
