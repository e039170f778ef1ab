/*
 * Tracks onboarding completion in two stored settings and ties it to the apply gate: begin clears
 * both and closes the gate, markDone sets completion and opens it. pending is true when setup is
 * not done yet channels are already loaded. The restore queries return fixed false and
 * restoreHandled does nothing, so the restore setting is only cleared or put back from a snapshot
 * here.
 */
package com.velmevik.main.setup

import com.velmevik.main.Project
import com.velmevik.main.managers.ChannelsManager

object SetupWizard {
    private const val PREF_DONE = "anyplayer2_setup_wizard_done"
    private const val PREF_RESTORE_REQUESTED = "anyplayer2_setup_restore_requested"

    @JvmStatic
    fun pending(): Boolean = !done() && ChannelsManager.shared().getChannels().isNotEmpty()

    /**
     * Only the exact value 1 counts as done; an empty or other value does not.
     */
    @JvmStatic
    fun done(): Boolean = Project.getProject().getDBManager().getSettingsValue(PREF_DONE).contentEquals("1")

    /** Resets the wizard state and closes the apply gate. */
    @JvmStatic
    fun begin(restoreRequested: Boolean = false) {
        Project.getProject()
            .getDBManager()
            .setSettingsValue(PREF_DONE, "")
        Project.getProject()
            .getDBManager()
            .setSettingsValue(PREF_RESTORE_REQUESTED, "")
        OnboardingApplyGate.close()
    }

    @JvmStatic
    fun restoreRequested(): Boolean = false

    @JvmStatic
    fun restorePending(): Boolean = false

    @JvmStatic
    fun restoreHandled() {}

    @JvmStatic
    fun markDone() {
        Project.getProject()
            .getDBManager()
            .setSettingsValue(PREF_DONE, "1")
        Project
            .getProject()
            .getDBManager()
            .setSettingsValue(PREF_RESTORE_REQUESTED, "")
        // Opening the gate after writing PREF_DONE matters: with no cached value, allowed already
        // sees done and returns without writing the gate's own flag.
        OnboardingApplyGate.allow()
    }

    @JvmStatic
    internal fun snapshotForPlaylistAcceptance(): PlaylistAcceptanceState =
        PlaylistAcceptanceState(
            done = Project.getProject().getDBManager().getSettingsValue(PREF_DONE),
            restoreRequested = Project.getProject().getDBManager().getSettingsValue(PREF_RESTORE_REQUESTED),
        )

    @JvmStatic
    internal fun restoreForPlaylistAcceptance(state: PlaylistAcceptanceState) {
        Project.getProject().getDBManager().setSettingsValue(PREF_DONE, state.done)
        Project.getProject().getDBManager().setSettingsValue(PREF_RESTORE_REQUESTED, state.restoreRequested)
    }

    internal data class PlaylistAcceptanceState(
        val done: String,
        val restoreRequested: String,
    )
}
