package com.velmevik.ui.activities.main.playlist.adapters

import com.velmevik.main.dto.TVProgramItem
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Day rows for the EPG date rail: the catch-up days up to today, plus later days that have
 * programs.
 */
object EpgDayRail {

    /** One rail row; [firstPos] is the index of the day's first program, -1 while it has none. */
    data class Day(val key: Long, val label: String, val firstPos: Int, val hasProgram: Boolean)

    /**
     * Midnight in the given zone; rows and programs are matched by this key, so both sides must
     * use the same zone.
     */
    @JvmStatic
    fun startOfDay(timeMs: Long, zone: TimeZone): Long = Calendar.getInstance(zone).apply {
        this.timeInMillis = timeMs
        this[Calendar.HOUR_OF_DAY] = 0
        this[Calendar.MINUTE] = 0
        this[Calendar.SECOND] = 0
        this[Calendar.MILLISECOND] = 0
    }.timeInMillis

    /**
     * Rows from [catchupDays] days ago up to today, oldest first; without an archive only today.
     */
    @JvmStatic
    fun skeleton(
        nowMs: Long, zone: TimeZone, locale: Locale, archiveExists: Boolean, catchupDays: Int
    ): List<Day> {
        val todayKey = startOfDay(nowMs, zone)
        // A negative catch-up count acts as 0, leaving only today.
        val span = if (archiveExists) catchupDays.coerceAtLeast(0) else 0
        val cal = Calendar.getInstance(zone)
        // Counting down keeps the oldest row first and today last; catchupDays 3 gives four rows,
        // today at index 3.
        return (span downTo 0).map { daysAgo ->
            cal.timeInMillis = todayKey
            // Steps by calendar days rather than 24-hour multiples, so each key stays on midnight
            // even across a daylight-saving change.
            cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
            val key = cal.timeInMillis
            Day(key = key, label = label(key, todayKey, locale, zone), firstPos = -1, hasProgram = false)
        }
    }

    /**
     * Marks day rows with the position of their first valid program and appends, ascending by
     * date, days after today that have programs but no row. Returns the same list instance when
     * there are no programs, no rows or no valid programs.
     */
    @JvmStatic
    fun applyPrograms(
        days: List<Day>, programs: List<TVProgramItem>?, todayKey: Long, zone: TimeZone, locale: Locale
    ): List<Day> {
        if (programs.isNullOrEmpty() || days.isEmpty()) return days
        // Relies on the rows being oldest first; programs starting before the first row's day are
        // dropped rather than appended.
        val oldestKey = days.first().key
        val firstPosByDay = LinkedHashMap<Long, Int>()
        programs.forEachIndexed { pos, program ->
            if (program.start <= 0 || program.stop <= program.start || program.title.isBlank()) return@forEachIndexed
            val key = startOfDay(program.start, zone)
            if (key < oldestKey) return@forEachIndexed
            // A day keeps the list position of its first valid program in list order; later ones
            // never overwrite it.
            if (!firstPosByDay.containsKey(key)) firstPosByDay[key] = pos
        }
        if (firstPosByDay.isEmpty()) return days
        val present = days.mapTo(HashSet()) { it.key }
        val next = ArrayList(days)
        for (i in next.indices) {
            val day = next[i]
            val pos = firstPosByDay[day.key] ?: continue
            // Rows are copied only when something differs, so changedPositions sees unchanged rows
            // as equal.
            if (!day.hasProgram || day.firstPos != pos) {
                next[i] = day.copy(firstPos = pos, hasProgram = true)
            }
        }
        // Only days after today are appended; a program day at or before today with no row is
        // ignored.
        val appended = firstPosByDay.keys
            .filter { it !in present && it > todayKey }
            .sorted()
            .map { Day(key = it, label = label(it, todayKey, locale, zone), firstPos = firstPosByDay.getValue(it), hasProgram = true) }
        next += appended
        return next
    }

    /** Positions in [after] that are new or differ from [before]. */
    @JvmStatic
    fun changedPositions(before: List<Day>, after: List<Day>): List<Int> =
            after.indices.filter { it >= before.size || before[it] != after[it] }

    /** Last day row with programs whose first program is at or before [programPos], or -1. */
    @JvmStatic
    fun dayOfProgram(days: List<Day>, programPos: Int): Int =
            days.indexOfLast { it.hasProgram && it.firstPos <= programPos }

    private fun label(key: Long, todayKey: Long, locale: Locale, zone: TimeZone): String =
            EpgDayLabelPolicy.label(key, todayKey, locale, zone).text
}
