/*
 * Turns the update controller's load state and the installer's phase into the single State the
 * settings update panel shows. Any install phase other than IDLE takes priority over the check
 * result. The other functions read that State to decide the footer, the primary button's action
 * and whether it is enabled. releases merges the latest release and the history into one
 * deduplicated, newest-first list, and newerRelease picks from that list.
 */
package com.velmevik.ui.activities.main.settings.drawer

import java.util.Calendar
import java.util.TimeZone
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object SettingsUpdateScreen
{
    enum class Action
    {
        CHECK,
        INSTALL
    }

    enum class State
    {
        CHECKING,
        NO_UPDATE,
        UPDATE_AVAILABLE,
        CHECK_FAILED,
        DOWNLOADING,
        HANDED_TO_ANDROID,
        NEEDS_PERMISSION,
        DOWNLOAD_FAILED
    }

    // Holds exactly the four states that of returns for a non-idle install phase.
    @JvmField
    val INSTALL_STATES: Set<State> = setOf(State.DOWNLOADING,
                                           State.HANDED_TO_ANDROID,
                                           State.NEEDS_PERMISSION,
                                           State.DOWNLOAD_FAILED)

    @JvmStatic
    fun of(loadState: SettingsUpdateController.LoadState,
           hasNewerRelease: Boolean,
           phase: SettingsUpdateInstallPhase,
           error: SettingsUpdateInstallError): State =
        when (phase)
        {
            SettingsUpdateInstallPhase.DOWNLOADING,
            SettingsUpdateInstallPhase.VERIFYING -> State.DOWNLOADING

            SettingsUpdateInstallPhase.LAUNCHING_INSTALLER,
            SettingsUpdateInstallPhase.INSTALLER_LAUNCHED -> State.HANDED_TO_ANDROID

            SettingsUpdateInstallPhase.WAITING_PERMISSION -> State.NEEDS_PERMISSION

            // A permission-denied error is shown as the same state as waiting for permission, not
            // as a download failure.
            SettingsUpdateInstallPhase.ERROR ->
                if (error == SettingsUpdateInstallError.PERMISSION_DENIED) State.NEEDS_PERMISSION
                else State.DOWNLOAD_FAILED

            // The check result decides the state only here. An IDLE load state also counts as
            // CHECKING, so primaryEnabled is false before any check starts.
            SettingsUpdateInstallPhase.IDLE -> when (loadState)
            {
                SettingsUpdateController.LoadState.IDLE,
                SettingsUpdateController.LoadState.LOADING -> State.CHECKING

                SettingsUpdateController.LoadState.ERROR -> State.CHECK_FAILED

                SettingsUpdateController.LoadState.READY ->
                    if (hasNewerRelease) State.UPDATE_AVAILABLE else State.NO_UPDATE
            }
        }

    // VERIFYING also maps to DOWNLOADING, so the footer is hidden while verifying too.
    @JvmStatic
    fun hasFooter(state: State) = state != State.DOWNLOADING

    /**
     * Cancellation is only offered while the download phase is running.
     */
    @JvmStatic
    fun cancellable(phase: SettingsUpdateInstallPhase) = phase == SettingsUpdateInstallPhase.DOWNLOADING

    @JvmStatic
    fun primaryAction(state: State) = when (state)
    {
        // A failed download offers the install again. Every other state, including the in-progress
        // ones and NO_UPDATE, offers a check.
        State.UPDATE_AVAILABLE,
        State.DOWNLOAD_FAILED -> Action.INSTALL
        else -> Action.CHECK
    }

    @JvmStatic
    fun primaryEnabled(state: State) = state != State.CHECKING

    @JvmStatic
    fun releases(snapshot: SettingsUpdateController.Snapshot): List<SettingsUpdateController.Release>
    {
        // The key joins versionCode, sha256 and url, so one version listed with two URLs keeps
        // both entries. Because latest comes first, an identical copy in history is dropped. The
        // sort is stable, so for equal versionCodes the latest release stays ahead.
        val seen = HashSet<String>()

        return (listOfNotNull(snapshot.latest) + snapshot.history)
            .filter { seen.add("${it.versionCode}:${it.sha256}:${it.url}") }
            .sortedByDescending { it.versionCode }
    }

    // Releases are sorted newest first, so this returns the highest-versioned release marked
    // NEWER, or null if there is none.
    @JvmStatic
    fun newerRelease(snapshot: SettingsUpdateController.Snapshot) =
        releases(snapshot).firstOrNull { it.status == SettingsUpdateController.ReleaseStatus.NEWER }

    /**
     * True when both timestamps fall on the same calendar day in [zone];
     * a non-positive [checkedAtMs] means no check has happened yet.
     */
    @JvmStatic
    fun checkedToday(checkedAtMs: Long, nowMs: Long, zone: TimeZone): Boolean
    {
        if (checkedAtMs <= 0) return false

        val checked = Calendar.getInstance(zone).apply { timeInMillis = checkedAtMs }
        val now = Calendar.getInstance(zone).apply { timeInMillis = nowMs }

        // Calendar days are compared in the given zone, not elapsed time. For example, 23:59 and
        // 00:01 the next day give false even though they are two minutes apart.
        return checked.get(Calendar.YEAR) == now.get(Calendar.YEAR)
            && checked.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    }
}
