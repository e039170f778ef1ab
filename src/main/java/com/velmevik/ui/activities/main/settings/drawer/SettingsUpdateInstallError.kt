/*
 * Install failure reasons; NONE is SettingsUpdateInstallState's default when no error is given.
 */
package com.velmevik.ui.activities.main.settings.drawer

enum class SettingsUpdateInstallError {
    NONE,
    INVALID_TARGET,
    PERMISSION_DENIED,
    DOWNLOAD_FAILED,
    FILE_MISMATCH,
    PACKAGE_MISMATCH,
    SIGNATURE_MISMATCH,
    INSTALLER_UNAVAILABLE
}
