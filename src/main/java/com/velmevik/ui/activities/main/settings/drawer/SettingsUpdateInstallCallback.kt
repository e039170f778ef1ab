/*
 * Single-method listener for install state snapshots, usable as a lambda.
 */
package com.velmevik.ui.activities.main.settings.drawer

fun interface SettingsUpdateInstallCallback {
    fun onUpdateInstallState(state: SettingsUpdateInstallState)
}
