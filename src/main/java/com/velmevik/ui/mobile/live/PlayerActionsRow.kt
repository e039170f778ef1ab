package com.velmevik.ui.mobile.live

import com.velmevik.ui.activities.main.playlist.LivePlayerBadgeMode

import kotlin.jvm.JvmStatic

/**
 * Playback-controls row for the single-player Live HUD — equal slots stretched EVENLY
 * across the content width. Pure partition math so the geometry is testable.
 *
 * The Live badge item is hidden only while the badge mode is LIVE and playback runs.
 */
object PlayerActionsRow {

    /**
     * Whether the LIVE-badge item occupies one of the even slots for the row's current state.
     *
     * @param mode badge mode from the latest LIVE snapshot
     * @param paused true while playback is paused
     */
    @JvmStatic
    fun showsLive(mode: LivePlayerBadgeMode.Mode, paused: Boolean): Boolean =
        mode != LivePlayerBadgeMode.Mode.LIVE || paused

    /**
     * Even per-slot width for [count] equal slots across a row of [rowWidthDp], clamped to a
     * tappable minimum. 0 when there is no width yet. Never negative.
     */
    @JvmStatic
    fun itemWidthDp(count: Int, rowWidthDp: Int): Int {
        // No slots, or no measured width yet, gives 0 here and no scrolling.
        if (count <= 0 || rowWidthDp <= 0) return 0
        // Floor division: 6 slots in 400dp give 66dp each, with 4dp unused.
        val even = rowWidthDp / count
        return if (even < MIN_ITEM_DP) MIN_ITEM_DP else even
    }

    /**
     * Whether [count] tappable slots at the [MIN_ITEM_DP] floor no longer fit [rowWidthDp],
     * so the row becomes SCROLLABLE (never clipped).
     *
     * @param count visible slot count
     * @param rowWidthDp available row width in dp
     */
    @JvmStatic
    fun scrolls(count: Int, rowWidthDp: Int): Boolean {
        // At or above the floor, even × count never exceeds the width, so only the clamped case
        // scrolls: 6 slots in 360dp become 64 × 6 = 384 > 360.
        if (count <= 0 || rowWidthDp <= 0) return false
        // Same clamp as [itemWidthDp]: at/above the floor the slots stay EVEN;
        // below it they hold the floor and overflow.
        return itemWidthDp(count, rowWidthDp) * count > rowWidthDp
    }

    /** Tappable-size floor per slot in dp. */
    @JvmField
    val MIN_ITEM_DP = 64
}
