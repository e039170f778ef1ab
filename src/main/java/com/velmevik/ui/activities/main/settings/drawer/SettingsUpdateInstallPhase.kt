/*
 * Install steps; isActive counts WAITING_PERMISSION through LAUNCHING_INSTALLER as in progress.
 */
package com.velmevik.ui.activities.main.settings.drawer

enum class SettingsUpdateInstallPhase {
    IDLE,
    WAITING_PERMISSION,
    DOWNLOADING,
    VERIFYING,
    LAUNCHING_INSTALLER,
    INSTALLER_LAUNCHED,
    ERROR
}
