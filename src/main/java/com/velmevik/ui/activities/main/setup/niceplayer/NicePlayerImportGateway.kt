package com.velmevik.ui.activities.main.setup.niceplayer

import com.velmevik.main.access.AdultLock
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.setup.SetupWizard
import com.velmevik.ui.activities.main.settings.AccessSettings

/**
 * Seam over the app singletons [NicePlayerImportController] needs
 * (AdultLock, AccessSettings, ChannelsManager, SetupWizard). The real glue
 * lives in [Production].
 */
interface NicePlayerImportGateway {

    fun hasAdultGroups(): Boolean
    fun isLocked(): Boolean
    fun lock()
    fun unlock()
    fun hasMainPin(): Boolean

    /** Persists [pin] and returns whether that succeeded. */
    fun createMainPin(pin: String): Boolean
    fun channelCount(): Int
    fun markOnboardingDone()

    /** Production glue. */
    object Production : NicePlayerImportGateway {
        override fun hasAdultGroups(): Boolean = AdultLock.hasAdultGroups()
        override fun isLocked(): Boolean = AdultLock.locked()
        override fun lock() { AdultLock.lock() }
        override fun unlock() = AdultLock.unlock()
        override fun hasMainPin(): Boolean = AccessSettings.hasMainPin()
        // Only PinResult.OK counts as success. Every other result is reported as false.
        override fun createMainPin(pin: String): Boolean =
            AccessSettings.createMainPin(pin) == AccessSettings.PinResult.OK
        // Counts the channels currently loaded in the shared manager.
        override fun channelCount(): Int = ChannelsManager.shared().channels.size
        override fun markOnboardingDone() = SetupWizard.markDone()
    }
}
