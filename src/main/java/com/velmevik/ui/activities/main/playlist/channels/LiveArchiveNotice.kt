package com.velmevik.ui.activities.main.playlist.channels

/**
 * True when a channel's guide is shown but the channel has no archive (`tvgRec` is 0),
 * so the Live guide can note that the channel has no catch-up.
 */
object LiveArchiveNotice {
    /**
     * Any nonzero tvgRec, including a negative one, counts as having an archive.
     */
    @JvmStatic
    fun visible(
        hasChannel: Boolean,
        programsShown: Boolean,
        tvgRec: Int
    ): Boolean = hasChannel && programsShown && tvgRec == 0
}
