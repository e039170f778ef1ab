/*
 * Turns a playlist maintenance stage and its progress into a display model for the update card.
 * The model holds which line to show, an optional percentage, whether the playlist step has
 * finished, and whether to show a progress bar. Only the two guide stages carry a percentage.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.main.managers.PlaylistMaintenanceCoordinator.Stage

internal object PlaylistUpdateCard {
    enum class Line { CHANNELS, CACHE, GUIDE_DOWNLOAD, GUIDE_PREPARE, DONE, WARNING, ERROR }

    data class Model(val line: Line, val percent: Int?, val playlistDone: Boolean, val bar: Boolean)

    @JvmStatic
    fun of(stage: Stage, progress: Int): Model = when (stage) {
        /**
         * IDLE is shown the same way as PLAYLIST.
         */
        Stage.IDLE, Stage.PLAYLIST -> Model(Line.CHANNELS, null, false, true)
        Stage.CACHE -> Model(Line.CACHE, null, true, true)
        /**
         * Progress is clamped, so 130 shows as 100 and -5 as 0.
         */
        Stage.GUIDE_DOWNLOAD -> Model(Line.GUIDE_DOWNLOAD, percent(progress), true, true)
        Stage.GUIDE_PREPARE -> Model(Line.GUIDE_PREPARE, percent(progress), true, true)
        /**
         * The final stages report playlistDone as false and show no bar.
         */
        Stage.DONE -> Model(Line.DONE, null, false, false)
        Stage.WARNING -> Model(Line.WARNING, null, false, false)
        Stage.ERROR -> Model(Line.ERROR, null, false, false)
    }

    private fun percent(progress: Int): Int = progress.coerceIn(0, 100)
}
