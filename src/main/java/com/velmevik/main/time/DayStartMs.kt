package com.velmevik.main.time

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Epoch-millis of local-midnight for a date string or moment. The last result is
 * memoized, keyed by date and timezone id.
 */
object DayStartMs {

    /** "Date not known". */
    const val UNPARSED = Long.MIN_VALUE

    /**
     * Parses the leading `yyyy-MM-dd` of a local datetime string and returns
     * that day's local-midnight in epoch millis.
     *
     * @return [UNPARSED] for null, short, or non-`yyyy-MM-dd` input.
     */
    @JvmStatic
    fun ofDateTime(dateTime: String?): Long {
        if (dateTime == null || dateTime.length < 10) return UNPARSED
        // Dashes must sit at index 4 and 7, as in `yyyy-MM-dd`.
        if (dateTime[4] != '-' || dateTime[7] != '-') return UNPARSED
        // A longer value must put a space where the time would start.
        if (dateTime.length > 10 && dateTime[10] != ' ') return UNPARSED

        val year = number(dateTime, 0, 4)
        val month = number(dateTime, 5, 7)
        val day = number(dateTime, 8, 10)
        // [number] returns -1 for any non-digit, so this rejects letters or signs inside the date
        // fields.
        if (year < 0 || month < 0 || day < 0) return UNPARSED
        // Day 31 passes for every month. [midnight] then rolls it into the following month instead
        // of failing.
        if (month !in 1..12 || day !in 1..31) return UNPARSED
        return midnight(year, month, day)
    }

    /** Local-midnight of an epoch-millis moment. */
    @JvmStatic
    fun ofMoment(ms: Long): Long {
        val cal = Calendar.getInstance(TimeZone.getDefault(), Locale.US)
        cal.timeInMillis = ms
        // Calendar.MONTH is zero-based, hence +1 here. [midnight] subtracts it again.
        return midnight(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
    }

    private class Entry(val year: Int, val month: Int, val day: Int, val zone: String, val ms: Long)

    @Volatile
    private var last: Entry? = null

    private fun midnight(year: Int, month: Int, day: Int): Long {
        val tz = TimeZone.getDefault()
        val id = tz.id
        // Read the volatile field once, so the check and the returned value come from the same
        // entry.
        val found = last
        // The zone id is part of the key, so a change of default timezone misses the memo and
        // recomputes.
        if (found != null && found.year == year && found.month == month &&
            found.day == day && found.zone == id
        ) return found.ms

        // The calendar is lenient: a day past the end of the month rolls over
        // into the next month instead of failing.
        val cal = Calendar.getInstance(tz, Locale.US)
        // set() below leaves MILLISECOND untouched. Clearing first zeroes it, so the result is
        // exactly midnight.
        cal.clear()
        cal.set(year, month - 1, day, 0, 0, 0)
        val ms = cal.timeInMillis
        // Only one entry is kept, and any call with another date replaces it.
        last = Entry(year, month, day, id, ms)
        return ms
    }

    /** Digits [from, until) -> Int, or -1 on anything but ASCII digits. */
    private fun number(text: String, from: Int, until: Int): Int {
        var value = 0
        for (i in from until until) {
            val digit = text[i] - '0'
            if (digit !in 0..9) return -1
            value = value * 10 + digit
        }
        return value
    }

    /** Drops the one-entry memo. */
    @JvmStatic
    fun forget() {
        last = null
    }
}
