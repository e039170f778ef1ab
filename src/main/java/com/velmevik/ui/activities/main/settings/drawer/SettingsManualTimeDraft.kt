package com.velmevik.ui.activities.main.settings.drawer

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Draft edits of the manual-time editor as pure data: the five raw field values,
 * their cyclic steps, and the assembly of a validated instant.
 */
class SettingsManualTimeDraft private constructor(
    private val fields: MutableList<String>,
) {
    /**
     * Ordinals index the field list, and at() builds the list in this order; reordering entries
     * breaks restored snapshots.
     */
    enum class Field(val range: IntRange) {
        DAY(1..31), MONTH(1..12), YEAR(2020..2040), HOUR(0..23), MINUTE(0..59),
    }

    operator fun get(field: Field): String = fields[field.ordinal]

    fun set(field: Field, value: String) {
        fields[field.ordinal] = value
    }

    /** The five raw values in enum order, as saved across recreation. */
    fun snapshot(): List<String> = fields.toList()

    /**
     * Plus/minus one with cyclic wrap into the range. An empty or invalid field
     * starts at the range's first value going up and at its last going down.
     */
    fun step(field: Field, direction: Int) {
        require(direction == -1 || direction == 1)
        val current = number(field)
        val range = field.range
        val next = if (current == null) {
            if (direction > 0) range.first else range.last
        } else {
            when {
                // Example: MINUTE 59 up gives 0; DAY 1 down gives 31 whatever the month.
                current + direction > range.last -> range.first
                current + direction < range.first -> range.last
                else -> current + direction
            }
        }
        set(field, next.toString())
    }

    /** The assembled epoch-ms target in [zone], or null if the fields are not filled or name no real date (Feb 30, day > month length). */
    fun targetMillis(zone: TimeZone): Long? {
        val day = number(Field.DAY) ?: return null
        val month = number(Field.MONTH) ?: return null
        val year = number(Field.YEAR) ?: return null
        val hour = number(Field.HOUR) ?: return null
        val minute = number(Field.MINUTE) ?: return null
        val calendar = GregorianCalendar(zone).apply {
            // Non-lenient, so Feb 30 throws when computed instead of rolling to Mar 2. clear()
            // also drops the milliseconds of the current time.
            isLenient = false
            clear()
            set(year, month - 1, day, hour, minute, 0)
        }
        // The invalid-date exception is raised lazily, here, not by set().
        return try {
            calendar.timeInMillis
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** null means the field content is not a valid in-range number. */
    private fun number(field: Field): Int? {
        val text = get(field)
        // Rejects signs such as "+5" or "-1", which toIntOrNull accepts; "05" passes as 5, and too
        // many digits overflow to null.
        if (text.isEmpty() || text.any { it !in '0'..'9' }) return null
        val value = text.toIntOrNull() ?: return null
        return value.takeIf { it in field.range }
    }

    companion object {
        /** Rebuilds a draft from snapshot() values. */
        fun restore(values: List<String>): SettingsManualTimeDraft {
            require(values.size == Field.values().size)
            return SettingsManualTimeDraft(values.toMutableList())
        }

        /** A draft holding [timeMillis] as seen in [zone]. */
        fun at(timeMillis: Long, zone: TimeZone): SettingsManualTimeDraft {
            // A year outside 2020..2040 is still stored, but number() then treats it as invalid,
            // so targetMillis returns null.
            val calendar = Calendar.getInstance(zone).apply { this.timeInMillis = timeMillis }
            return restore(listOf(
                calendar.get(Calendar.DAY_OF_MONTH).toString(),
                (calendar.get(Calendar.MONTH) + 1).toString(),
                calendar.get(Calendar.YEAR).toString(),
                calendar.get(Calendar.HOUR_OF_DAY).toString(),
                calendar.get(Calendar.MINUTE).toString(),
            ))
        }
    }
}
