package com.velmevik.ui.mobile.library

import kotlin.math.max

/**
 * Fixed height for the mobile library bottom sheet (portrait).
 *
 * The ~4-row frame; extra rows add exact dp on top. Tablet uses [TabletLibraryLayout].
 */
object MobileLibrarySheetHeight {

    const val FRAME_ROWS = 4

    @JvmField
    val ROW_DP: Float = 48f

    /** Exact extra dp for [rows] beyond [FRAME_ROWS]. */
    @JvmStatic
    fun extraDp(rows: Int): Float = max(0, rows - FRAME_ROWS) * ROW_DP
}
