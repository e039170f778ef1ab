package com.velmevik.main.player

/**
 * What becomes of the playing session when an event reshuffles the screens around it.
 *
 *  - BUILD   -- a fresh session.
 *  - ADOPT   -- the same live session is attached to the new video surface.
 *  - KEEP    -- the session is left untouched.
 *  - RELEASE -- the session is released.
 */
object PlayerHandoverPolicy {
    enum class Event {
        LIVE_ENTRY,
        TABLET_ROTATION,
        CHANNEL_CHOSEN,
        PLAYER_EXIT,
    }

    enum class Decision {
        BUILD,
        ADOPT,
        KEEP,
        RELEASE,
    }

    /**
     * liveSessionOpen and videoSurfaceSurvives are consulted only for TABLET_ROTATION; every other
     * event ignores them.
     */
    @JvmStatic
    fun decide(event: Event, liveSessionOpen: Boolean, videoSurfaceSurvives: Boolean): Decision =
        when (event) {
            // Entering live builds a new session even if one is already open.
            Event.LIVE_ENTRY -> Decision.BUILD
            // The session is adopted only while it is open and its video surface survives;
            // otherwise a new one is built.
            Event.TABLET_ROTATION ->
                if (liveSessionOpen && videoSurfaceSurvives) {
                    Decision.ADOPT
                } else {
                    Decision.BUILD
                }

            // Choosing a channel leaves the session as it is.
            Event.CHANNEL_CHOSEN -> Decision.KEEP

            // Leaving the player always releases the session.
            Event.PLAYER_EXIT -> Decision.RELEASE
        }
}
