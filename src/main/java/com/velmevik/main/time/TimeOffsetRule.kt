package com.velmevik.main.time

import com.velmevik.R
import kotlin.math.abs

/**
 * Picks the label resource, magnitude and sign for a clock offset. The unit
 * (seconds/minutes/hours) is derived from the offset's magnitude.
 *
 * Pure: nothing here touches `android.content.Context`.
 */
object TimeOffsetRule {

    /** Under one second: no magnitude or sign is shown. */
    private const val SECOND_MS = 1_000L

    /** Under one minute: whole seconds are the unit. */
    private const val MINUTE_MS = 60_000L

    /** Under one hour: whole minutes are the unit. */
    private const val HOUR_MS = 3_600_000L

    /** Plus sign shown for a positive offset. */
    const val PLUS_SIGN = "+"

    /** Minus sign (U+2212) shown for a zero or negative offset. */
    const val MINUS_SIGN = "\u2212"

    /**
     * The label-format resource for an [offsetMs] of any magnitude: which
     * unit (seconds/minutes/hours) applies derives from the measurement itself.
     * Sub-second returns the "exact sync" string.
     */
    @JvmStatic
    fun unitRes(offsetMs: Long): Int = when {
        // Bounds are strict: exactly 1_000 ms falls into seconds and exactly 60_000 ms into
        // minutes.
        abs(offsetMs) < SECOND_MS -> R.string.anyplayer2_ntp_sync_exact
        abs(offsetMs) < MINUTE_MS -> R.string.anyplayer2_ntp_offset_sec
        abs(offsetMs) < HOUR_MS -> R.string.anyplayer2_ntp_offset_min
        else -> R.string.anyplayer2_ntp_offset_hour
    }

    /**
     * The offset's magnitude in the unit [unitRes] picks. Sub-second returns 0.
     */
    @JvmStatic
    fun amount(offsetMs: Long): Long = when {
        abs(offsetMs) < SECOND_MS -> 0L
        abs(offsetMs) < MINUTE_MS -> abs(offsetMs) / SECOND_MS
        // Division truncates, so 90_000 ms shows as 1 minute and 5_400_000 ms as 1 hour.
        abs(offsetMs) < HOUR_MS -> abs(offsetMs) / MINUTE_MS
        else -> abs(offsetMs) / HOUR_MS
    }

    /**
     * The sign for [offsetMs]: [PLUS_SIGN] for a positive offset, otherwise
     * [MINUS_SIGN] (U+2212). Independent of which unit [unitRes] picks.
     */
    @JvmStatic
    fun sign(offsetMs: Long): String =
        if (offsetMs > 0L) PLUS_SIGN else MINUS_SIGN
}
