/*
 * Records a chosen playlist source and marks the app's first-run flow as accepted, with a way to
 * undo that on failure. Before anything changes, a store takes a snapshot of three settings
 * values, two boolean preferences, and the setup wizard and onboarding gate states. The accept
 * action then applies its steps. If any step throws a RuntimeException, the snapshot is restored
 * and the error rethrown. Production code reaches the real settings, preferences and wizard
 * through private singletons, while the internal factories accept any CriticalStateStore.
 */
package com.velmevik.main.playlist

import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.setup.OnboardingApplyGate
import com.velmevik.main.setup.SetupWizard

object PlaylistAcceptance {
    /**
     * The value is whatever getBooleanPreference returned at capture time, even when the key was
     * absent; restore ignores it in that case.
     */
    internal data class BooleanPreferenceSnapshot(
        val present: Boolean,
        val value: Boolean
    )

    /**
     * Preference access sits behind this interface so capture and restore can run against a store
     * other than the app's preferences.
     */
    internal interface CriticalBooleanPreferences {
        fun containsPreference(key: String): Boolean
        fun getBooleanPreference(key: String): Boolean
        fun putBooleanPreference(key: String, value: Boolean)
        fun removePreference(key: String)
    }

    /**
     * Holds the pre-acceptance state of the two boolean preferences the acceptance steps can
     * write.
     */
    internal data class CriticalBooleanPreferenceState(
        val synchronization: BooleanPreferenceSnapshot,
        val userSettingsFirstStart: BooleanPreferenceSnapshot
    ) {
        /**
         * Each key is either written back with its old value or removed, so restore leaves both
         * keys exactly as they were at capture.
         */
        fun restore(preferences: CriticalBooleanPreferences) {
            synchronization.restore(preferences, "synchronization_flag")
            userSettingsFirstStart.restore(preferences, "user_settings_first_start_flag")
        }

        companion object {
            fun capture(preferences: CriticalBooleanPreferences): CriticalBooleanPreferenceState {
                return CriticalBooleanPreferenceState(
                    synchronization = preferences.snapshot("synchronization_flag"),
                    userSettingsFirstStart = preferences.snapshot("user_settings_first_start_flag")
                )
            }

            /**
             * Presence and value are read in two separate calls, so an absent key still yields
             * some value here.
             */
            private fun CriticalBooleanPreferences.snapshot(key: String): BooleanPreferenceSnapshot {
                return BooleanPreferenceSnapshot(
                    present = containsPreference(key),
                    value = getBooleanPreference(key)
                )
            }

            // A snapshot of a missing preference restores by removing the key again.
            private fun BooleanPreferenceSnapshot.restore(
                preferences: CriticalBooleanPreferences,
                key: String
            ) {
                // Example: the key was absent at capture and acceptance then wrote false; restore
                // removes the key instead of leaving false behind.
                if (present) {
                    preferences.putBooleanPreference(key, value)
                } else {
                    preferences.removePreference(key)
                }
            }
        }
    }

    /**
     * The URL is saved before the library link. A null libraryUrl is passed through unchanged.
     */
    @JvmStatic
    fun rememberLink(url: String, libraryUrl: String?) {
        PlaylistSource.saveLink(url)
        PlaylistSource.saveLibraryLink(libraryUrl)
    }

    /**
     * Saves the file source, then the library link, in the same order as rememberLink.
     */
    @JvmStatic
    fun rememberFile(path: String, label: String, origin: String, libraryUrl: String?) {
        PlaylistSource.saveFile(path, label, origin)
        PlaylistSource.saveLibraryLink(libraryUrl)
    }

    /**
     * The snapshot is taken right here, so a failed accept rolls back to the state just before
     * this call.
     */
    @JvmStatic
    fun acceptCritical() {
        prepareCriticalAcceptance().accept()
    }

    /**
     * Writes a "Playlist" system log entry. No rollback covers this step.
     */
    @JvmStatic
    fun publishAccepted() {
        Project.getProject().logManager.createSysLog("Playlist")
    }

    /**
     * The critical step runs first, so a failed acceptance throws before any log entry is written.
     */
    @JvmStatic
    fun accepted() {
        acceptCritical()
        publishAccepted()
    }

    internal fun prepareCriticalAcceptance(
        store: CriticalStateStore = ProductionCriticalStateStore
    ): CriticalAcceptance = CriticalAcceptance.prepare(store)

    /**
     * Only the synchronization flag is changed, but a failure still restores the whole snapshot.
     */
    internal fun prepareReplacementAcceptance(
        store: CriticalStateStore = ProductionCriticalStateStore
    ): CriticalAcceptance = CriticalAcceptance.prepareReplacement(store)

    /**
     * The rollback does nothing, so a failing callback is rethrown without any undo.
     */
    internal fun callbackCriticalAcceptance(
        accepted: () -> Unit
    ): CriticalAcceptance = CriticalAcceptance.callback(accepted)

    /**
     * The three settings values are kept as the strings the settings database returned.
     */
    internal data class CriticalState(
        val firstLaunch: String,
        val languageStarted: String,
        val newVersionNotify: String,
        val booleanPreferences: CriticalBooleanPreferenceState,
        val setupWizard: SetupWizard.PlaylistAcceptanceState,
        val onboardingApplyGate: OnboardingApplyGate.PlaylistAcceptanceState
    )

    internal class CriticalAcceptance private constructor(
        private val acceptAction: () -> Unit,
        private val rollbackAction: () -> Unit
    ) {
        // Only RuntimeException triggers rollback; other throwables propagate without a restore.
        // If rollback itself throws, that exception replaces the original one.
        fun accept() {
            try {
                acceptAction()
            } catch (error: RuntimeException) {
                rollback()
                throw error
            }
        }

        // Restores the snapshot taken at prepare time, whether or not accept ran.
        fun rollback() {
            rollbackAction()
        }

        companion object {
            /**
             * The snapshot is captured eagerly here, not in accept, so changes made between
             * prepare and accept are overwritten by a rollback. If setFirstLaunchDone throws, the
             * wizard and synchronization changes already made are undone by the restore.
             */
            internal fun prepare(store: CriticalStateStore): CriticalAcceptance {
                val snapshot = store.snapshot()
                return CriticalAcceptance(
                    acceptAction = {
                        store.beginSetupWizard()
                        store.setSynchronization(false)
                        store.setFirstLaunchDone()
                        store.setUserSettingsFirstStart(true)
                    },
                    rollbackAction = {
                        store.restore(snapshot)
                    }
                )
            }

            internal fun prepareReplacement(store: CriticalStateStore): CriticalAcceptance {
                val snapshot = store.snapshot()
                return CriticalAcceptance(
                    acceptAction = {
                        store.setSynchronization(false)
                    },
                    rollbackAction = {
                        store.restore(snapshot)
                    }
                )
            }

            internal fun callback(accepted: () -> Unit): CriticalAcceptance {
                return CriticalAcceptance(
                    acceptAction = accepted,
                    rollbackAction = {}
                )
            }
        }
    }

    /**
     * snapshot must capture everything the setter methods can change, because restore is the only
     * undo path.
     */
    internal interface CriticalStateStore {
        fun snapshot(): CriticalState

        fun restore(state: CriticalState)

        fun beginSetupWizard()

        fun setSynchronization(value: Boolean)

        fun setFirstLaunchDone()

        fun setUserSettingsFirstStart(value: Boolean)
    }

    private object ProductionCriticalStateStore : CriticalStateStore {
        /**
         * Each value is read through a fresh Project.getProject() call.
         */
        override fun snapshot(): CriticalState {
            return CriticalState(
                firstLaunch = Project.getProject().dbManager.getSettingsValue("first_launch_app"),
                languageStarted = Project.getProject().dbManager.getSettingsValue("app_language_start"),
                newVersionNotify = Project.getProject().dbManager.getSettingsValue("new_version_notify"),
                booleanPreferences = CriticalBooleanPreferenceState.capture(
                    ProductionBooleanPreferences
                ),
                setupWizard = SetupWizard.snapshotForPlaylistAcceptance(),
                onboardingApplyGate = OnboardingApplyGate.snapshotForPlaylistAcceptance()
            )
        }

        /**
         * Database values are restored first, then preferences, the wizard and the gate. A throw
         * partway through leaves the later parts unrestored.
         */
        override fun restore(state: CriticalState) {
            Project.getProject().dbManager.setSettingsValue("first_launch_app", state.firstLaunch)
            Project.getProject().dbManager.setSettingsValue("app_language_start", state.languageStarted)
            Project.getProject().dbManager.setSettingsValue("new_version_notify", state.newVersionNotify)
            state.booleanPreferences.restore(ProductionBooleanPreferences)
            SetupWizard.restoreForPlaylistAcceptance(state.setupWizard)
            OnboardingApplyGate.restoreForPlaylistAcceptance(state.onboardingApplyGate)
        }

        override fun beginSetupWizard() {
            SetupWizard.begin(false)
        }

        override fun setSynchronization(value: Boolean) {
            // Writes the same key that CriticalBooleanPreferenceState captures, so a rollback
            // undoes this write.
            Utils.putBooleanPref("synchronization_flag", value)
        }

        override fun setFirstLaunchDone() {
            Utils.setFirstLaunchDone()
        }

        override fun setUserSettingsFirstStart(value: Boolean) {
            // Setting this to true during acceptance is reverted by restore, which removes the key
            // if it was absent before.
            Utils.putBooleanPref("user_settings_first_start_flag", value)
        }
    }

    /**
     * Presence is checked through the project's preferences object, while reads and writes go
     * through Utils.
     */
    private object ProductionBooleanPreferences : CriticalBooleanPreferences {
        override fun containsPreference(key: String): Boolean {
            return Project.getProject().preferences.containsPreference(key)
        }

        override fun getBooleanPreference(key: String): Boolean {
            return Utils.getBooleanPref(key)
        }

        override fun putBooleanPreference(key: String, value: Boolean) {
            Utils.putBooleanPref(key, value)
        }

        override fun removePreference(key: String) {
            Utils.removePref(key)
        }
    }
}
