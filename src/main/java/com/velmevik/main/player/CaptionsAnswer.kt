package com.velmevik.main.player

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.managers.AppStatusManager

/**
 * The captions picker's answer when the film has no caption tracks, shown
 * as a status message that expires.
 */
object CaptionsAnswer {

    /**
     * Every call posts under this one status id.
     */
    private const val STATUS_ID = "captions-picker"
    /**
     * 2500 ms: the plate lasts two and a half seconds.
     */
    private const val PLATE_MS = 2500L

    @JvmStatic
    fun noTracks() {
        AppStatusManager.shared().showMessage(
            STATUS_ID,
            IPTVApplication.getStringUI(R.string.anyplayer2_player_captions_title),
            IPTVApplication.getStringUI(R.string.anyplayer2_player_captions_none),
            false,
            PLATE_MS
        )
    }
}
