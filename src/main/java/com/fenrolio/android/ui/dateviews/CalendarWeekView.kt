/*
 * A horizontal row of seven day cells showing one week. loadWeek fills the cells in order from the
 * week start of the given date and marks the cell equal to selectedDate. Taps on a cell are
 * forwarded to dayViewClickListener together with that cell's date.
 */
package com.fenrolio.android.ui.dateviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.fenrolio.android.common.time.asStartOfWeek
import com.fenrolio.android.databinding.ViewCalendarWeekBinding
import com.fenrolio.android.util.isTrue
import org.joda.time.LocalDate

class CalendarWeekView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0,
                                                 defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        orientation = HORIZONTAL
    }

    private val viewBinding: ViewCalendarWeekBinding =
            ViewCalendarWeekBinding.inflate(LayoutInflater.from(context), this)

    private val dayCells: List<CalendarWeekDayView> = listOf(
        viewBinding.viewCalendarWeekDay1, viewBinding.viewCalendarWeekDay2,
        viewBinding.viewCalendarWeekDay3, viewBinding.viewCalendarWeekDay4,
        viewBinding.viewCalendarWeekDay5, viewBinding.viewCalendarWeekDay6,
        viewBinding.viewCalendarWeekDay7
    )

    var dayViewClickListener : ((CalendarWeekDayView, LocalDate) -> Unit)? = null

    init {

        // A cell tapped before loadWeek has set its date has a null currentDate, and the tap is
        // dropped. The listener is read at tap time, so it can be assigned after construction.
        dayCells.forEach { dayView ->
            dayView.setOnClickListener {
                val currentDate = dayView.currentDate
                dayViewClickListener?.let { if (currentDate != null) it(dayView, currentDate) }
            }
        }
    }

    fun loadWeek(date: LocalDate, selectedDate: LocalDate?) {
        val startOfWeek = date.asStartOfWeek()
        // Index i gets startOfWeek plus i days, so cell 0 holds the week start and cell 6 holds
        // the date six days later.
        dayCells.indices.forEach {
            val currentDate = startOfWeek.plusDays(it)
            dayCells[it].setDate(currentDate, selectedDate?.equals(currentDate).isTrue())
        }
    }

}
