package com.velmevik.ui.activities.main.playlist

import com.velmevik.R

/**
 * The player's state badge: live channels, timeshift channels and archive programmes each get their
 * own label, and only the live badge is filled with the accent.
 */
object LivePlayerBadgeMode {

    enum class Mode { LIVE, TIMESHIFT, ARCHIVE }

    @JvmStatic
    fun of(live: Boolean, timeshiftControls: Boolean): Mode = when {
        // Order matters: live is checked first, so a live channel that also has timeshift controls
        // still gets LIVE. Neither flag set means ARCHIVE.
        live -> Mode.LIVE
        timeshiftControls -> Mode.TIMESHIFT
        else -> Mode.ARCHIVE
    }

    /** The badge's text resource for [mode]. */
    @JvmStatic
    fun textRes(mode: Mode): Int = when (mode) {
        Mode.LIVE -> R.string.anyplayer2_player_badge_live
        Mode.TIMESHIFT -> R.string.anyplayer2_player_badge_timeshift
        Mode.ARCHIVE -> R.string.anyplayer2_player_badge_archive
    }

    /** Only the live state fills with the accent. */
    @JvmStatic
    fun accentFilled(mode: Mode): Boolean = mode == Mode.LIVE
}
