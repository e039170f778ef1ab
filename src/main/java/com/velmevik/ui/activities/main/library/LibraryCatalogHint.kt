/*
 * Builds the ordered control hints for a library tile from four inputs: whether its item has been
 * started, whether the tile layout is active, whether right opens details, and whether it is a
 * folder.
 */
package com.velmevik.ui.activities.main.library

object LibraryCatalogHint {

    enum class Segment {
        NAV_GRID,
        NAV_TITLE,
        OK_WATCH,
        OK_OPEN,
        OK_RESUME,
        HOLD_MARK,
        RIGHT_DETAILS,
        BACK_LIVE,
        LEFT_CATEGORIES
    }

    /**
     * Returns three or four segments in this order: navigation, the OK action, optionally a hold
     * or right hint, then back or left.
     */
    @JvmStatic
    @JvmOverloads
    fun segments(
        state: LibraryTileState,
        tiles: Boolean,
        rightWorks: Boolean,
        folder: Boolean = false
    ): List<Segment> {
        val list = ArrayList<Segment>(4)
        list.add(if (tiles) Segment.NAV_GRID else Segment.NAV_TITLE)
        list.add(
            when {
                // Folder takes priority over started, so a folder always gets OK_OPEN.
                folder -> Segment.OK_OPEN
                state.started -> Segment.OK_RESUME
                else -> Segment.OK_WATCH
            }
        )
        // A started non-folder shows HOLD_MARK even when rightWorks is true.
        if (!folder && state.started) {
            list.add(Segment.HOLD_MARK)
        } else if (rightWorks) {
            list.add(Segment.RIGHT_DETAILS)
        }
        list.add(if (tiles) Segment.BACK_LIVE else Segment.LEFT_CATEGORIES)
        return list
    }
}
