package com.velmevik.main.player

import com.velmevik.main.L
import com.velmevik.main.managers.ChannelHistory
import com.velmevik.main.managers.ChannelsManager

/**
 * Повторное открытие закрытой live-сессии, когда это разрешено.
 */
object LiveResume {
    private const val LOG_TAG = "LiveResume"

    /**
     * Whether playback may be resumed: not paused, not already set to play,
     * and the current channel was chosen by the user or is allowed by history.
     */
    @JvmStatic
    fun mayResume(player: APPlayerImpl?): Boolean {
        // Null, paused or already-playing players are refused before the channel manager is
        // consulted.
        val result = when {
            player == null -> false
            player.isPause() -> false
            player.isPlayWhenReady -> false
            ChannelsManager.shared().isCurrentChannelChosenByUser() -> true
            else -> ChannelHistory.isAllowed(ChannelsManager.shared().currentChannel)
        }
        return result
    }

    /**
     * Closed means the wrapper still exists but its inner player has been released.
     */
    @JvmStatic
    fun isClosed(player: APPlayerImpl?): Boolean = player != null && player.player == null

    @JvmStatic
    fun reopenIfClosed(player: APPlayerImpl?, reason: String): Boolean {
        // mayResume runs only for a closed session.
        if (isClosed(player) && mayResume(player)) {
            L.log(
                LOG_TAG,
                "reopenIfClosed(): $reason : сессия закрыта : -> player.resume()",
                "PlayVideo",
                1
            )
            // Not null here: isClosed is true only for a non-null player.
            player!!.resume()
            return true
        }
        return false
    }
}
