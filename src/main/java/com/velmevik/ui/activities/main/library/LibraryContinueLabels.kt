/*
 * Produces a remaining-time label. minutesLeft turns a resume position and a duration into whole
 * minutes left, and duration formats those minutes. subtitle places that text into an episode or
 * film format string, and returns an empty string when no time remains.
 */
package com.velmevik.ui.activities.main.library

object LibraryContinueLabels {

    private const val MINUTE_MS = 60_000L
    private const val MINUTES_IN_HOUR = 60

    // Remaining minutes, rounded up.
    @JvmStatic
    fun minutesLeft(resumeMs: Long, durationMs: Long): Int {
        // An unknown or zero duration gives 0, and a negative resume position counts as 0.
        if (durationMs <= 0L) return 0
        val left = durationMs - resumeMs.coerceAtLeast(0L)
        if (left <= 0L) return 0
        // Rounds up: 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2 minutes.
        return ((left + MINUTE_MS - 1L) / MINUTE_MS).toInt()
    }

    @JvmStatic
    fun duration(minutes: Int, minutesFormat: String, hoursFormat: String): String {
        // 59 goes to minutesFormat. 125 passes 2 and 5 to hoursFormat.
        if (minutes < MINUTES_IN_HOUR) return String.format(minutesFormat, minutes)
        return String.format(
            hoursFormat,
            minutes / MINUTES_IN_HOUR,
            minutes % MINUTES_IN_HOUR
        )
    }

    @JvmStatic
    fun subtitle(
        resumeMs: Long,
        durationMs: Long,
        seasonNum: Int,
        episodeNum: Int,
        minutesFormat: String,
        hoursFormat: String,
        filmFormat: String,
        episodeFormat: String
    ): String {
        val minutes = minutesLeft(resumeMs, durationMs)
        if (minutes <= 0) return ""
        val left = duration(minutes, minutesFormat, hoursFormat)
        // Season and episode must both be positive; the format receives the season, the episode
        // and the duration text, in that order.
        return if (seasonNum > 0 && episodeNum > 0) {
            String.format(episodeFormat, seasonNum, episodeNum, left)
        } else {
            String.format(filmFormat, left)
        }
    }
}
