package com.velmevik.ui.mobile.live

/**
 * Layout policy for one EPG line, in dp so it is testable without the framework.
 */
object MobileProgramRowPolicy {

    const val ROW_WIDTH_DP = 288
    const val ROW_END_PAD_DP = 14
    const val TIME_START_DP = 14
    const val TITLE_START_DP = 68
    const val DOT_SIZE_DP = 8
    const val BELL_SIZE_DP = 14
    const val TITLE_TO_MARK_GAP_DP = 10

    enum class Mark { NONE, LIVE_DOT, REMINDER_BELL }

    @JvmStatic
    fun mark(live: Boolean, hasReminder: Boolean): Mark = when {
        // The live dot wins over the reminder bell.
        live -> Mark.LIVE_DOT
        hasReminder -> Mark.REMINDER_BELL
        else -> Mark.NONE
    }

    /**
     * Feeds titleEndMarginDp: NONE keeps 14dp, LIVE_DOT gives 14+8+10 = 32dp, REMINDER_BELL
     * 14+14+10 = 38dp.
     */
    @JvmStatic
    fun markSizeDp(mark: Mark): Int = when (mark) {
        Mark.NONE -> 0
        Mark.LIVE_DOT -> DOT_SIZE_DP
        Mark.REMINDER_BELL -> BELL_SIZE_DP
    }

    /** How far short of the row's end the title must stop so the mark has its own room. */
    @JvmStatic
    fun titleEndMarginDp(mark: Mark): Int =
        if (mark == Mark.NONE) ROW_END_PAD_DP
        else ROW_END_PAD_DP + markSizeDp(mark) + TITLE_TO_MARK_GAP_DP
}
