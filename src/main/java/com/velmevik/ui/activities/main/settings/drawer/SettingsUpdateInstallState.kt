/*
 * Immutable install snapshot tagged by request token; @JvmField exposes each constructor value as
 * a plain Java field.
 */
package com.velmevik.ui.activities.main.settings.drawer

data class SettingsUpdateInstallState(
    @JvmField val requestToken: Long,
    @JvmField val phase: SettingsUpdateInstallPhase,
    @JvmField val error: SettingsUpdateInstallError = SettingsUpdateInstallError.NONE,
    @JvmField val downloadedBytes: Long = 0,
    @JvmField val totalBytes: Long = 0
) {
    /**
     * IDLE, INSTALLER_LAUNCHED and ERROR report false.
     */
    val isActive: Boolean
        get() = phase in setOf(
            SettingsUpdateInstallPhase.WAITING_PERMISSION,
            SettingsUpdateInstallPhase.DOWNLOADING,
            SettingsUpdateInstallPhase.VERIFYING,
            SettingsUpdateInstallPhase.LAUNCHING_INSTALLER
        )

    /**
     * Zero when total is unknown; 512 of 2048 bytes gives 25, and overshoot clamps to 100.
     */
    fun downloadPercent(): Int =
        if (totalBytes <= 0) 0
        else ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
}
