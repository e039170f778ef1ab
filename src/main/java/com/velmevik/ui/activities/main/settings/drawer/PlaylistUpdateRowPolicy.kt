/*
 * Turns the playlist maintenance stage, the current progress and whether a result exists into one
 * Row that says which title and value text to show, whether a percent or progress bar appears, and
 * whether OK is accepted. Only the two guide stages carry a percent, and every running stage sets
 * bar and refuses OK.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.main.managers.PlaylistMaintenanceCoordinator.Stage

object PlaylistUpdateRowPolicy {

    enum class Title {
        IDLE, RUNNING, DONE, FAILED
    }

    enum class Value {
        PROMPT,
        STAGE_CHANNELS,
        STAGE_CACHE,
        STAGE_GUIDE_DOWNLOAD,
        STAGE_GUIDE_PREPARE,
        SUMMARY,
        DONE_PLAIN,
        WARNING
    }

    data class Row(
        val title: Title,
        val value: Value,
        val percent: Int?,
        val bar: Boolean,
        val failed: Boolean,
        val acceptsOk: Boolean
    ) {
        /**
         * True for the four running stages, which set bar, and for ERROR, which sets failed.
         */
        val drawnByProgressBlock: Boolean
            get() = bar || failed
    }

    /**
     * Example: GUIDE_DOWNLOAD with progress 130 gives percent 100, and DONE with hasResult false
     * gives DONE_PLAIN.
     */
    @JvmStatic
    fun of(stage: Stage, progress: Int, hasResult: Boolean): Row = when (stage) {
        Stage.IDLE -> Row(Title.IDLE, Value.PROMPT, null, false, false, true)
        Stage.PLAYLIST -> Row(Title.RUNNING, Value.STAGE_CHANNELS, null, true, false, false)
        Stage.CACHE -> Row(Title.RUNNING, Value.STAGE_CACHE, null, true, false, false)
        Stage.GUIDE_DOWNLOAD -> Row(Title.RUNNING, Value.STAGE_GUIDE_DOWNLOAD, percent(progress), true, false, false)
        Stage.GUIDE_PREPARE -> Row(Title.RUNNING, Value.STAGE_GUIDE_PREPARE, percent(progress), true, false, false)
        Stage.DONE -> Row(
            Title.DONE,
            if (hasResult) Value.SUMMARY else Value.DONE_PLAIN,
            null,
            false,
            false,
            true
        )
        Stage.WARNING -> Row(Title.DONE, Value.WARNING, null, false, false, true)
        // ERROR reuses the IDLE prompt but sets failed, so the row stays in the progress block.
        Stage.ERROR -> Row(Title.FAILED, Value.PROMPT, null, false, true, true)
    }

    /**
     * Clamps raw progress, so -5 becomes 0.
     */
    private fun percent(progress: Int): Int = progress.coerceIn(0, 100)
}
