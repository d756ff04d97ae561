/*
 * A vertically stacked calendar cell showing a short weekday name above a day-of-month number.
 * setDate records the date and restyles the number: a selected day gets a filled circle with white
 * bold text, today (when not selected) gets an outlined circle, and other days get no background
 * with navy normal text.
 */
package com.fenrolio.android.ui.dateviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.fenrolio.android.R
import com.fenrolio.android.databinding.ViewCalendarWeekDayBinding
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class CalendarWeekDayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        /**
         * Joda pattern "E" prints the short weekday name and "d" prints the day of month without
         * padding, so the 5th shows as "5".
         */
        val DAY_OF_WEEK_FORMATTER: DateTimeFormatter = DateTimeFormat.forPattern("E")
        val DAY_OF_MONTH_FORMATTER: DateTimeFormatter = DateTimeFormat.forPattern("d")
    }

    init {
        orientation = VERTICAL
    }

    /**
     * Inflated directly into this layout. The second init block reads it through the getters, so
     * it must be declared above that block.
     */
    private val viewBinding: ViewCalendarWeekDayBinding =
            ViewCalendarWeekDayBinding.inflate(LayoutInflater.from(context), this)

    private val dateTextColorDefault: Int = context.getColor(R.color.Pmd_Main_Navy)
    private val dateTextColorSelected: Int = context.getColor(R.color.white)

    private val headerText: TextView
        get() {
            return viewBinding.viewCalendarWeekDayDayHeader
        }

    private val dateText: TextView
        get() {
            return viewBinding.viewCalendarWeekDayDate
        }

    /**
     * Captured once from the inflated text, so each setDate applies BOLD or NORMAL to the same
     * base typeface rather than to the previous call's style.
     */
    private val typeface: Typeface

    var currentDate: LocalDate? = null
        private set

    init {
        headerText.setTextColor(dateTextColorDefault)
        dateText.setTextColor(dateTextColorDefault)
        typeface = dateText.typeface
    }

    fun setDate ( date: LocalDate, isSelected: Boolean = false) {
        this.currentDate = date

        headerText.text = DAY_OF_WEEK_FORMATTER.print(date)

        // Selection is checked first, so a selected today gets the filled circle, not the outline.
        // Passing 0 clears a background left by an earlier call.
        dateText.setBackgroundResource(when {
            isSelected -> R.drawable.bg_circle_dark_navy
            LocalDate() == date -> R.drawable.bg_circle_outline_dark_navy

            else -> 0
        })

        dateText.setTextColor(if (isSelected) dateTextColorSelected else dateTextColorDefault)
        dateText.setTypeface(typeface, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        dateText.text = DAY_OF_MONTH_FORMATTER.print(date)
    }
}
