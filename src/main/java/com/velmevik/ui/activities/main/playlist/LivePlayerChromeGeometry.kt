package com.velmevik.ui.activities.main.playlist

import com.velmevik.R
import com.velmevik.main.player.PlayerBarFigure

/**
 * The live player's chrome boxes; the plate and bar shapes come from [PlayerBarFigure].
 */
object LivePlayerChromeGeometry {
    /**
     * Bar states for bar(), which passes them unchanged to PlayerBarFigure.bar.
     */
    const val BAR_FULL = 0
    const val BAR_MENU = 1
    const val BAR_CHANNELS = 2
    /** The shared plate box. */
    @JvmStatic
    fun plate(): PlayerBarFigure.Rect = PlayerBarFigure.plate()

    @JvmStatic
    fun bar(state: Int): PlayerBarFigure.Rect = PlayerBarFigure.bar(state)

    /** While seeking the seek row is shown, otherwise the progress row. */
    @JvmStatic
    fun timeRow(seeking: Boolean): TimeRow = TimeRow(seek = seeking, progress = !seeking)

    /** The live controls box: the shared insets plus the panel's programme and badge-title gaps. */
    @JvmStatic
    fun insets(panelOpen: Boolean): Insets {
        // The controls-box shape is shared; live adds only the programme gap and the badge-title gap.
        val shared = PlayerBarFigure.insets(panelOpen)
        return Insets(
            startRes = shared.startRes,
            topRes = shared.topRes,
            endRes = shared.endRes,
            bottomRes = shared.bottomRes,
            programGapRes = R.dimen.anyplayer2_player_chrome_program_gap_panel,
            badgeTitleGapRes = R.dimen.anyplayer2_player_chrome_badge_title_gap_panel
        )
    }

    /**
     * The two flags are always opposite, so exactly one of the seek and progress rows is shown.
     */
    data class TimeRow(val seek: Boolean, val progress: Boolean)

    /** Live overlay = the shared inset shape + the programme gap + the badge-title gap. */
    data class Insets(
        val startRes: Int, val topRes: Int,
        val endRes: Int, val bottomRes: Int,
        val programGapRes: Int, val badgeTitleGapRes: Int
    )
}
