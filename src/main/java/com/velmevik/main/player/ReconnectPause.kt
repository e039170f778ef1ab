package com.velmevik.main.player

import kotlin.jvm.JvmStatic

/**
 * Only an automatic reconnect over a viewer's pause keeps playback paused; a manual one always
 * resumes.
 */
object ReconnectPause {

    /**
     * Whether a successful reconnect should let playback run again.
     *
     * An automatic reconnect keeps a pause the viewer set; every other case
     * resumes playback.
     */
    @JvmStatic
    fun resumesPlayback(automaticReconnect: Boolean, pausedByViewer: Boolean): Boolean =
        !automaticReconnect || !pausedByViewer
}
