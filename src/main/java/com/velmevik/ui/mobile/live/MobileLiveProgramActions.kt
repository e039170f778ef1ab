/*
 * Maps an EPG programme's timing and archive flag to the single action a phone programme-dialog
 * row offers. The row state comes from ProgramRowPolicy.resolve, and this object only chooses the
 * primary action and the play-from-start flag.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.ui.activities.main.playlist.adapters.ProgramRowPolicy
import com.velmevik.ui.activities.main.playlist.adapters.ProgramRowPolicy.State

/**
 * Resolves the contextual action offered by a phone EPG-dialog row.
 */
object MobileLiveProgramActions {
    enum class Action { NONE, LIVE, ARCHIVE, REMINDER }

    data class Actions(
        val state: State,
        val primary: Action,
        val fromStart: Boolean,
    )

    /** Resolves one EPG row using the canonical row-state policy. */
    fun resolve(start: Long, stop: Long, now: Long, hasArchive: Boolean): Actions {
        val row = ProgramRowPolicy.resolve(start, stop, now, hasArchive)
        val primary = when (row.state) {
            State.FUTURE -> Action.REMINDER
            State.LIVE -> Action.LIVE
            // A past programme offers archive playback only when the policy reports archive
            // availability, and otherwise offers no action.
            State.PAST -> if (row.archiveAvailable) Action.ARCHIVE else Action.NONE
        }
        /**
         * fromStart is true only for a live row and reads the raw hasArchive argument rather than
         * the policy's archiveAvailable.
         */
        return Actions(
            state = row.state,
            primary = primary,
            fromStart = row.state == State.LIVE && hasArchive,
        )
    }
}
