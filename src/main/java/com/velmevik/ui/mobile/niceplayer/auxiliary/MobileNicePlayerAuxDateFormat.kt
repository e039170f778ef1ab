/*
 * Converts between epoch millis and the dd.MM.yyyy and HH:mm text pair in a given zone. format
 * splits one instant into both strings. parse validates both strings and joins them back into one
 * instant, or returns null.
 */
package com.velmevik.ui.mobile.niceplayer.auxiliary

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object MobileNicePlayerAuxDateFormat {

    private const val MIN_YEAR: Int = 2000
    private const val MAX_YEAR: Int = 2099

    /**
     * Requires exactly two digits for day and month and four for year, so 1.2.2024 fails.
     */
    private val DATE_RE = Regex("""^(\d{2})\.(\d{2})\.(\d{4})$""")
    private val TIME_RE = Regex("""^(\d{2}):(\d{2})$""")

    fun format(millis: Long, zone: TimeZone, locale: Locale): Pair<String, String> {
        val calendar = Calendar.getInstance(zone, locale).apply { timeInMillis = millis }
        val date = String.format(
            locale, "%02d.%02d.%04d",
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.YEAR)
        )
        val time = String.format(
            locale, "%02d:%02d",
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE)
        )
        return date to time
    }

    fun parse(dateText: String, timeText: String, zone: TimeZone, locale: Locale): Long? {
        // Whitespace around the text is trimmed first; if either field fails to match, the result
        // is null.
        val dateMatch = DATE_RE.matchEntire(dateText.trim()) ?: return null
        val timeMatch = TIME_RE.matchEntire(timeText.trim()) ?: return null

        val day = dateMatch.groupValues[1].toInt()
        val month = dateMatch.groupValues[2].toInt()
        val year = dateMatch.groupValues[3].toInt()
        val hour = timeMatch.groupValues[1].toInt()
        val minute = timeMatch.groupValues[2].toInt()

        // These range checks catch values the patterns allow, like month 13 or 24:00; the day is
        // checked later by the calendar.
        if (month !in 1..12) return null
        if (hour !in 0..23 || minute !in 0..59) return null
        if (year !in MIN_YEAR..MAX_YEAR) return null

        // A non-lenient calendar rejects impossible days (e.g. 31.02) when the time is computed.
        val calendar = Calendar.getInstance(zone, locale).apply {
            isLenient = false
            // clear() zeroes seconds and milliseconds, so the result lands exactly on the minute.
            clear()
            set(year, month - 1, day, hour, minute, 0)
        }
        // Any field the strict calendar rejects ends as null instead of propagating the exception.
        return try {
            calendar.timeInMillis
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
