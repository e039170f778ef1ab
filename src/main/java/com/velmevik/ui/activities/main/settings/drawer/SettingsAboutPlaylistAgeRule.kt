/*
 * Decides how long ago the playlist was updated, in whole minutes, and which unit slot describes
 * that age.
 */
package com.velmevik.ui.activities.main.settings.drawer

object SettingsAboutPlaylistAgeRule {

    enum class Slot {
        NEVER, NOW, MINUTES, HOURS, DAYS
    }

    @JvmStatic
    fun select(updatedAt: Long, now: Long): Slot {
        if (updatedAt <= 0L) return Slot.NEVER
        // A timestamp after now is clamped to now, so it counts as 0 minutes and gives NOW.
        val minutes = (now - updatedAt.coerceAtMost(now)) / 60000L
        return when {
            minutes < 1L -> Slot.NOW
            minutes < 60L -> Slot.MINUTES
            minutes < 1440L -> Slot.HOURS
            else -> Slot.DAYS
        }
    }

    /**
     * Example: an update 90 minutes before now gives 90, which select places in HOURS.
     */
    @JvmStatic
    fun elapsedMinutes(updatedAt: Long, now: Long): Long =
        (now - updatedAt.coerceIn(0L, now)) / 60000L
}
