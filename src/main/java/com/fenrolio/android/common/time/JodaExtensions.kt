/*
 * Moves a date back to the Sunday that starts its week.
 */
package com.fenrolio.android.common.time

import org.joda.time.DateTimeConstants
import org.joda.time.LocalDate

fun LocalDate.asStartOfWeek(): LocalDate {
    val dayOfWeek = this.dayOfWeek
    if(dayOfWeek != DateTimeConstants.SUNDAY) {
        // Joda numbers Monday 1 through Saturday 6, so a Wednesday (3) minus three days lands on
        // Sunday.
        return this.minusDays(dayOfWeek)
    } else {
        return this
    }
}
