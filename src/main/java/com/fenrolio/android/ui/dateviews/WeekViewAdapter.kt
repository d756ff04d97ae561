/*
 * A RecyclerView adapter presenting an effectively endless run of weeks, where position n stands
 * for startDate plus n weeks, each bound into a CalendarWeekView. The adapter keeps the selected
 * date and the last known today. selectDate updates both, and only the cells holding the old and
 * new values are redrawn. Day taps travel from the cell through the week view to
 * onDateClickedListener as a bare date.
 */
package com.fenrolio.android.ui.dateviews

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenrolio.android.common.time.asStartOfWeek
import org.joda.time.LocalDate
import org.joda.time.Weeks

class WeekViewAdapter(private val startDate: LocalDate) : androidx.recyclerview.widget.RecyclerView.Adapter<WeekViewAdapter.ViewHolder>() {

    private var lastToday: LocalDate = LocalDate()
        set(value) {
            // The old index is taken before field is replaced, because indexForDate(lastToday)
            // here still reads the previous value.
            if (value != field) {
                val oldTodayIndex = indexForDate(lastToday)
                val newTodayIndex = indexForDate(value)
                field = value

                // Update the old cell picture.
                notifyItemChanged(oldTodayIndex)

                // update the new cell picture.
                notifyItemChanged(newTodayIndex)
            }
        }

    private var selectedDate: LocalDate = startDate
        set(value) {
            if (value != field) {
                val oldSelectedIndex = indexForDate(selectedDate)
                val newSelectedIndex = indexForDate(value)
                field = value

                // Update the old cell picture.
                notifyItemChanged(oldSelectedIndex)

                // update the new cell picture.
                notifyItemChanged(newSelectedIndex)
            }
        }

    var onDateClickedListener: ((LocalDate) -> Unit)? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentDate = dateForIndex(position)
        holder.weekView.loadWeek(currentDate, selectedDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context).apply {
            weekView.dayViewClickListener  = { _, date ->
                onDateClickedListener?.invoke(date)
            }
        }
    }

    fun selectDate(selectedDate: LocalDate) {
        this.selectedDate = selectedDate
        // Re-reading the clock here moves the today outline to the new cell if the day has changed
        // since the last call.
        this.lastToday = LocalDate()
    }

    /**
     * Both dates are moved to their week start before counting. Any day in startDate's week maps
     * to 0, a date 3 weeks later maps to 3, and any earlier date is clamped to 0.
     */
    fun indexForDate(date: LocalDate): Int {
        val weeks = Weeks.weeksBetween(startDate.asStartOfWeek(), date.asStartOfWeek()).weeks
        return Math.max(weeks, 0)
    }

    private fun dateForIndex(index: Int): LocalDate {
        return startDate.plusWeeks(index)
    }

    override fun getItemCount(): Int {
        return Int.MAX_VALUE
    }

    class ViewHolder(val weekView: CalendarWeekView): com.fenrolio.android.ui.ViewHolder(weekView) {
        constructor(context: Context): this(CalendarWeekView(context))

        init {
            weekView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
