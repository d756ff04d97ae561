/*
 * Lists each census question as a SettingsCell. The cell's title is the question's display string,
 * and its subtext is the chosen values one per line, or "All" when none are chosen. loadItems
 * turns the questions and a selections map keyed by storage id into (question, values) pairs
 * before handing them to the base adapter.
 */
package com.fenrolio.android.census

import android.content.Context
import android.view.ViewGroup
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus
import com.fenrolio.android.ui.SettingsCell
import com.raizlabs.universaladapter.ListBasedAdapter
import org.apache.commons.lang.StringUtils
import java.util.HashSet

class CustomFieldAdapter : ListBasedAdapter<Pair<QuestionsThatAreShowOnCensus, Collection<String>>, CustomFieldAdapter.ViewHolder>() {

    fun loadItems(displayQuestions: List<QuestionsThatAreShowOnCensus>,
                  selections: Map<Long, Set<String>>) {


        // A question with no entry in the map gets an empty set and so displays as "All".
        val item = displayQuestions.map {
            Pair<QuestionsThatAreShowOnCensus, Set<String>>(
                it,
                selections[CensusFilterSelection.getStorageId(it)] ?: HashSet()
            )
        }

        super.loadItems(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): ViewHolder {
        return ViewHolder(parent.context)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Pair<QuestionsThatAreShowOnCensus, Collection<String>>, position: Int) {
        val cell = viewHolder.cell

        cell.titleText = CensusFilterSelection.getDisplayString(item.first)
        cell.setSubtext(getStringSelectionDisplay(item.second))

    }

    private fun getStringSelectionDisplay(selections: Collection<String>): String {
        // Values are joined in the collection's iteration order, which for a hash set is not
        // sorted.
        return if (selections.isEmpty())
            "All"
        else
            StringUtils.join(selections, "\n")

    }

    /**
     * The row view is a SettingsCell built in code, and cell casts rootView back to it.
     */
    class ViewHolder(context: Context) : com.fenrolio.android.ui.ViewHolder(SettingsCell(context)) {
        val cell: SettingsCell
            get() = rootView as SettingsCell

    }

}
