package com.velmevik.main.channelgroups

/**
 * When an editor session may directly assign channel numbers: each playlist
 * revision gets exactly one opportunity, and claiming the same revision
 * again is refused.
 */
class ChannelNumbersGate {

    /**
     * Only the last claimed revision is remembered, so after claiming A and then B, A can be
     * claimed again.
     */
    private var assignedRevision = NO_REVISION

    /** Claims one numbering opportunity for [playlistRevision]. */
    fun claim(playlistRevision: Long): Boolean {
        if (assignedRevision == playlistRevision) return false
        assignedRevision = playlistRevision
        return true
    }

    private companion object {
        /**
         * A fresh gate accepts any revision except -1. A claim for -1 is refused from the start.
         */
        const val NO_REVISION = -1L
    }
}
