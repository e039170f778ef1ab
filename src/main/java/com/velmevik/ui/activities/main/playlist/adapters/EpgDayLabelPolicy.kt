/*
 * Turns a timestamp into a day label for program-guide tabs. Both the day and today are first cut
 * to midnight in the given zone, then compared with today and tomorrow to choose the kind. The
 * text always shows the weekday and day of month on two lines, whatever the kind.
 */
package com.velmevik.ui.activities.main.playlist.adapters

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object EpgDayLabelPolicy {

    enum class Kind { TODAY, TOMORROW, DATE }

    data class Label(val text: String, val kind: Kind)

    @JvmStatic
    fun label(dayMs: Long, todayMs: Long, locale: Locale, zone: TimeZone): Label {
        val day = startOfDay(dayMs, zone)
        val today = startOfDay(todayMs, zone)
        /**
         * Adding one calendar day, rather than a fixed 24 hours, still lands on midnight across
         * days of 23 or 25 hours.
         */
        val tomorrow = Calendar.getInstance(zone)
            .apply {
                timeInMillis = today
                add(Calendar.DAY_OF_YEAR, 1)
            }
            .timeInMillis

        val kind = when (day) {
            today -> Kind.TODAY
            tomorrow -> Kind.TOMORROW
            else -> Kind.DATE
        }
        /**
         * The quoted newline splits the label into two lines, for example "Mon" above "5" in an
         * English locale.
         */
        val format = SimpleDateFormat("EEE'\n'd", locale).apply { timeZone = zone }
        return Label(format.format(Date(day)), kind)
    }

    /**
     * Clears the time fields in the given zone, so the same instant can fall on a different start
     * of day in a different zone.
     */
    @JvmStatic
    fun startOfDay(value: Long, zone: TimeZone): Long =
            Calendar.getInstance(zone).apply {
                timeInMillis = value
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

}
