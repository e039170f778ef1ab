/*
 * Describes the four rows of the mobile time-settings page: each row's label, whether it opens a
 * sheet or acts as a switch, and whether it is live for the current checking state. Offset display
 * goes through TimeOffsetRule for unit, amount and sign, and the unit resource is then mapped
 * through MobileWording.
 */
package com.velmevik.ui.mobile

import com.velmevik.R
import com.velmevik.main.time.TimeOffsetRule

object MobileTimePlan {
    enum class Row { ZONE, SYNC, SERVER, LAST }
    /**
     * Display order of the rows, matching the enum's declaration order.
     */
    @JvmField val ROWS = listOf(Row.ZONE, Row.SYNC, Row.SERVER, Row.LAST)
    @JvmStatic fun labelRes(row: Row): Int = when (row) {
        Row.ZONE -> R.string.anyplayer2_tz_title
        Row.SYNC -> R.string.anyplayer2_mobile_time_sync_row
        Row.SERVER -> R.string.anyplayer2_ntp_server_label
        Row.LAST -> R.string.anyplayer2_mobile_time_last_row
    }
    @JvmStatic fun opensSheet(row: Row): Boolean = row == Row.ZONE || row == Row.SERVER
    @JvmStatic fun isSwitch(row: Row): Boolean = row == Row.SYNC
    /**
     * Zone and sync rows are always live; server and last rows are live only while checking is on.
     */
    @JvmStatic fun live(row: Row, checking: Boolean): Boolean = when (row) {
        Row.ZONE, Row.SYNC -> true
        Row.SERVER, Row.LAST -> checking
    }
    @JvmStatic fun footerRes(checking: Boolean): Int =
        if (checking) R.string.anyplayer2_ntp_sync_now else R.string.anyplayer2_time_manual
    @JvmStatic fun hintRes(): Int = R.string.anyplayer2_mobile_time_page_hint
    /**
     * True when TimeOffsetRule picks the exact-sync wording as the unit for this offset.
     */
    @JvmStatic fun exact(offsetMs: Long): Boolean =
        TimeOffsetRule.unitRes(offsetMs) == R.string.anyplayer2_ntp_sync_exact
    @JvmStatic fun offsetRes(offsetMs: Long): Int = MobileWording.res(TimeOffsetRule.unitRes(offsetMs))
    @JvmStatic fun offsetAmount(offsetMs: Long): Long = TimeOffsetRule.amount(offsetMs)
    @JvmStatic fun offsetSign(offsetMs: Long): String = TimeOffsetRule.sign(offsetMs)
    const val PLUS_SIGN = "\u002B"
    /**
     * The typographic minus sign, not the ASCII hyphen-minus used for PLUS_SIGN's counterpart.
     */
    const val MINUS_SIGN = "\u2212"
}
