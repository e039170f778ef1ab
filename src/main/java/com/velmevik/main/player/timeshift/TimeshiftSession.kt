package com.velmevik.main.player.timeshift

/**
 * Time-shift session lifecycle.
 */
class TimeshiftSession(
        private val ring: TimeshiftRing,
        private val admission: (nextChannelTvgRec: Int) -> TimeshiftPolicy.Admission) {
    /** A zap to the next channel keeps an enabled ring alive for that channel. */
    fun onChannelChanged(nextChannelTvgRec: Int) {
        // The next channel's admission decides: an enabled ring is reset and reused for it,
        // otherwise it is released.
        if (admission(nextChannelTvgRec).enabled) {
            ring.resetForNextTimeshiftChannel()
        } else {
            ring.release()
        }
    }

    /** Returns the ring to live playback. */
    fun onReturnToLive(): Boolean = ring.returnToLive()

    /**
     * Player exit and application exit both release the ring whatever the admission.
     */
    fun onPlayerExit() = ring.release()

    fun onApplicationExit() = ring.release()
}
