package com.velmevik.main.managers

import com.velmevik.main.Project

/**
 * Remembers, across a process death, whether a player was active when the app stopped.
 *
 * The flag is kept in the settings store rather than only in memory, so it survives the process.
 */
object PlayerKillGuard {

    /** Set by the first snapshot, so a second call does not erase what the first one learned. */
    private var snapshotTaken = false

    /** What the snapshot found, held until it is consumed. */
    private var killedInPlayer = false

    /** The name of the flag in the settings store. */
    private const val BUG_FLAG = "strange_video_bug_flag"

    /** Reads the stored flag once, remembers whether it was set, and clears it. */
    @JvmStatic
    fun takeSnapshot() {
        if (snapshotTaken) return
        snapshotTaken = true

        // Without a settings store the snapshot counts as taken, so the flag is not read again in
        // this process.
        val db = Project.getProject().dbManager ?: return
        val value = db.getSettingsValue(BUG_FLAG)
        // Any non-empty value counts, not only "stop".
        killedInPlayer = !value.isNullOrEmpty()
        if (killedInPlayer) {
            // Cleared so the next launch reports it only if markStopped stores it again.
            db.setSettingsValue(BUG_FLAG, "")
        }
    }

    /** Stores whether the app stopped while in the player. */
    @JvmStatic
    fun markStopped(inPlayer: Boolean) {
        val db = Project.getProject().dbManager ?: return
        // An empty value is what takeSnapshot treats as not set.
        db.setSettingsValue(BUG_FLAG, if (inPlayer) "stop" else "")
    }

    /** Returns what the snapshot found, and forgets it. */
    @JvmStatic
    fun consumeKilledInPlayer(): Boolean {
        // Reports true at most once per snapshot.
        val result = killedInPlayer
        killedInPlayer = false
        return result
    }
}
