package com.velmevik.main.managers

import kotlin.jvm.JvmStatic

/**
 * Bottom gap for status plates above the player chrome.
 */
object StatusPlateChromeGap {
    /** Spacing from a plate to the player chrome. */
    const val GAP_DP = 10f

    /**
     * Clamped to 0 when the chrome top is at or below the root bottom.
     */
    @JvmStatic
    fun chromeBottomInsetPx(rootBottomPx: Int, chromeTopPx: Int): Int =
        maxOf(0, rootBottomPx - chromeTopPx)

    /**
     * Bottom margin for the plate container over the chrome — not smaller than [baseMarginPx].
     */
    @JvmStatic
    fun bottomMarginPx(baseMarginPx: Int, chromeBottomInsetPx: Int, gapPx: Int): Int {
        // Without a chrome inset the gap is not added. Example: base 16, inset 120, gap 30 gives
        // 150.
        if (chromeBottomInsetPx <= 0) return baseMarginPx
        return maxOf(baseMarginPx, chromeBottomInsetPx + gapPx)
    }
}
