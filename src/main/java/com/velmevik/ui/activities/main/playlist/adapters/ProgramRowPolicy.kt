package com.velmevik.ui.activities.main.playlist.adapters

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.JvmStatic

/**
 * Pure display logic for the Live program panel rows: classifying a row by where the
 * programme sits relative to "now", and formatting its time labels.
 */
object ProgramRowPolicy {

    /** Where a programme sits relative to "now". */
    enum class State { PAST, LIVE, FUTURE }

    /** A row's state and whether an archive is available for it. */
    data class Row(val state: State, val archiveAvailable: Boolean) {

        /** Past programmes are tappable only when an archive is available. */
        val clickable: Boolean get() = state != State.PAST || archiveAvailable
    }

    /**
     * @param startMs the programme start in epoch ms.
     * @param endMs the programme end in epoch ms.
     * @param nowMs the current time in the same epoch.
     * @param hasArchive whether an archive is available for this programme.
     */
    @JvmStatic
    fun resolve(startMs: Long, endMs: Long, nowMs: Long, hasArchive: Boolean): Row {
        val state = when {
            // Bounds are half-open: with start=1000 and end=2000, now=1000 is LIVE and now=2000 is
            // PAST. When end ≤ start, a row is never LIVE.
            nowMs < startMs -> State.FUTURE
            nowMs < endMs -> State.LIVE
            else -> State.PAST
        }
        // Only PAST rows report an archive. LIVE and FUTURE rows give false even with hasArchive,
        // yet they stay clickable.
        return Row(state = state, archiveAvailable = state == State.PAST && hasArchive)
    }

    /** `"HH:mm – HH:mm"` in the supplied zone. */
    @JvmStatic
    fun timeLabel(startMs: Long, endMs: Long, locale: Locale, zone: TimeZone): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("HH:mm", locale).apply { timeZone = zone }
        return "${fmt.format(Date(startMs))} – ${fmt.format(Date(endMs))}"
    }

    /** `"HH:mm"` of a programme start in the supplied zone. */
    @JvmStatic
    fun startLabel(startMs: Long, locale: Locale, zone: TimeZone): String =
        SimpleDateFormat("HH:mm", locale).apply { timeZone = zone }.format(Date(startMs))
}
