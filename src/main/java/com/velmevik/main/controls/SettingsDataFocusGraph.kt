/*
 * Builds the Data Management focus graph from five fixed buttons plus a row of status chips whose
 * count is given at build time. Each node reacts to CENTER and BACK as an action; arrows move
 * between chips, the top BACK_UI and the button rows below.
 */
package com.velmevik.main.controls

import com.velmevik.config.IConstants

/** Logical focus graph for Settings -> Data Management. */
object SettingsDataFocusGraph {

    const val BACK_UI = 1
    const val REFRESH_UI = 2
    const val CLEAR_UI = 3
    const val DIAG_UI = 4
    const val CLEAR_FULL_UI = 5
    const val STATUS_UI = 200

    @JvmStatic
    fun build(statusChipCount: Int): FocusGraph = FocusGraph().apply {
        button(BACK_UI)
        button(REFRESH_UI)
        button(CLEAR_UI)
        button(CLEAR_FULL_UI)
        button(DIAG_UI)

        // Chips take ids from STATUS_UI upward, e.g. a count of 3 gives 200, 201 and 202.
        for (i in 0 until statusChipCount) {
            button(STATUS_UI + i)
        }

        for (i in 0 until statusChipCount) {
            // The first chip has no LEFT and the last no RIGHT, so those presses resolve to NONE.
            if (i > 0) {
                motion(STATUS_UI + i, STATUS_UI + i - 1, IConstants.BUTTON.LEFT)
            }
            if (i < statusChipCount - 1) {
                motion(STATUS_UI + i, STATUS_UI + i + 1, IConstants.BUTTON.RIGHT)
            }
            motion(STATUS_UI + i, BACK_UI, IConstants.BUTTON.UP)
            motion(STATUS_UI + i, REFRESH_UI, IConstants.BUTTON.DOWN)
        }
        // Every motion into the row lands on the first chip; with zero chips that id is absent and
        // resolve returns NONE.
        motion(BACK_UI, STATUS_UI, IConstants.BUTTON.DOWN)

        motion(REFRESH_UI, STATUS_UI, IConstants.BUTTON.UP)
        motion(REFRESH_UI, CLEAR_UI, IConstants.BUTTON.RIGHT)
        motion(REFRESH_UI, DIAG_UI, IConstants.BUTTON.DOWN)

        motion(CLEAR_UI, REFRESH_UI, IConstants.BUTTON.LEFT)
        motion(CLEAR_UI, CLEAR_FULL_UI, IConstants.BUTTON.RIGHT)
        motion(CLEAR_UI, STATUS_UI, IConstants.BUTTON.UP)
        motion(CLEAR_UI, DIAG_UI, IConstants.BUTTON.DOWN)

        motion(CLEAR_FULL_UI, CLEAR_UI, IConstants.BUTTON.LEFT)
        motion(CLEAR_FULL_UI, STATUS_UI, IConstants.BUTTON.UP)
        motion(CLEAR_FULL_UI, DIAG_UI, IConstants.BUTTON.DOWN)

        // DIAG_UI only moves UP.
        motion(DIAG_UI, REFRESH_UI, IConstants.BUTTON.UP)
    }
}
