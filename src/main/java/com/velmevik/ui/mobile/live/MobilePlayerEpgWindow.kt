package com.velmevik.ui.mobile.live

/**
 * Pure policy for limiting the mobile EPG grid bind work to the current/future EPG window.
 */
object MobilePlayerEpgWindow {

    const val READ_LIMIT = 64

    /** Index of the first program that stops after [dayStartMs], or the size if none does. */
    @JvmStatic
    fun firstRow(stops: LongArray, dayStartMs: Long): Int {
        for (row in stops.indices) {
            // Strict comparison: a program that ends exactly at dayStartMs counts as over and is
            // skipped.
            if (stops[row] > dayStartMs) return row
        }
        return stops.size
    }
}
