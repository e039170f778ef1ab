/*
 * Keeps a stored flag, cached in memory, saying whether onboarding results may be applied; allowed
 * reads the cache or derives it from setup completion or the flag, allow and close write the flag
 * and set the cache, and invalidate makes the next allowed call reread. The snapshot and restore
 * pair saves and puts back both the stored value and the cache.
 */
package com.velmevik.main.setup

import com.velmevik.main.Project

object OnboardingApplyGate {
    private const val PREF_ALLOWED = "anyplayer2_setup_apply_allowed"

    @Volatile private var cached: Boolean? = null

    /** True once setup is done or the gate has been opened. */
    @JvmStatic
    fun allowed(): Boolean =
        cached ?: runCatching {
            (SetupWizard.done() || flag()).also { cached = it }
        }.getOrDefault(false)

    @JvmStatic
    fun allow() {
        if (allowed()) return
        runCatching {
            Project.getProject()
                .getDBManager()
                .setSettingsValue(PREF_ALLOWED, "1")
        }
        cached = true
    }

    /** Closes the gate and clears the stored flag. */
    @JvmStatic
    fun close() {
        Project.getProject()
            .getDBManager()
            .setSettingsValue(PREF_ALLOWED, "")
        cached = false
    }

    @JvmStatic
    internal fun snapshotForPlaylistAcceptance(): PlaylistAcceptanceState =
        PlaylistAcceptanceState(
            persisted = Project.getProject().getDBManager().getSettingsValue(PREF_ALLOWED),
            cached = cached,
        )

    @JvmStatic
    internal fun restoreForPlaylistAcceptance(state: PlaylistAcceptanceState) {
        Project.getProject().getDBManager().setSettingsValue(PREF_ALLOWED, state.persisted)
        cached = state.cached
    }

    internal data class PlaylistAcceptanceState(
        val persisted: String,
        val cached: Boolean?,
    )

    @JvmStatic
    fun invalidate() {
        cached = null
    }

    /** Name of the backing preference. */
    @JvmStatic
    fun preferenceName(): String = PREF_ALLOWED

    private fun flag(): Boolean = Project.getProject().getDBManager().getSettingsValue(PREF_ALLOWED).contentEquals("1")
}
