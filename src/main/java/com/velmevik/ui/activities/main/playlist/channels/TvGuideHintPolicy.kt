package com.velmevik.ui.activities.main.playlist.channels

import com.velmevik.R

/**
 * Remote-control help texts for the TV guide.
 */
object TvGuideHintPolicy {

    /**
     * Resolves the contextual right hint for the active guide surface (UI area 3 only).
     */
    @JvmStatic
    fun rightResource(
        activeUi: Int,
        table: Boolean,
        datesVisible: Boolean,
        detailsVisible: Boolean,
        detailsScrollable: Boolean,
        hasProgram: Boolean,
    ): Int = when {
        // Outside area 3, or without a programme, 0 is returned instead of a string resource.
        activeUi != 3 || !hasProgram -> 0
        // This is checked before datesVisible, so in table mode the details hint wins while
        // details are closed.
        table && !detailsVisible -> R.string.niceplayer_tv_hint_right_details
        datesVisible -> R.string.niceplayer_tv_hint_right_date
        // Keep details discoverable until they are open, then show actions only when there
        // is actually content to inspect.
        detailsVisible && !detailsScrollable -> 0
        else -> R.string.niceplayer_tv_hint_right_details
    }

    /**
     * Resolves the contextual center/Enter hint from the active UI area and programme
     * state. Other areas keep [channelHint].
     */
    @JvmStatic
    fun resource(
        activeUi: Int,
        future: Boolean,
        reminded: Boolean,
        channelHint: Int,
    ): Int = when (activeUi) {
        3 -> when {
            // Any programme that is not in the future offers watching, whatever its reminder
            // state.
            !future -> R.string.niceplayer_tv_hint_watch
            reminded -> R.string.niceplayer_tv_hint_reminder_remove
            else -> R.string.niceplayer_tv_hint_reminder
        }

        // Areas 6 and 7 get fixed hints that ignore programme state and channelHint.
        6 -> R.string.niceplayer_tv_hint_details
        7 -> R.string.niceplayer_tv_hint_date
        else -> channelHint
    }
}
