package com.velmevik.ui.mobile.settings

import com.velmevik.main.DiagReporter
import com.velmevik.main.time.NtpTime
import com.velmevik.ui.activities.main.home.BootStart
import com.velmevik.ui.activities.main.home.ExitLock
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog
import kotlin.jvm.JvmStatic

/**
 * The values the settings toggles show on mobile, read from the helpers that own them.
 */
object MobileSettingsToggles {

    /** Whether a toggle action is currently on. `false` for any non-toggle action. */
    @JvmStatic
    fun isOn(action: SettingsCatalog.Action?): Boolean = when (action) {
        // Each toggle reads its owner's current value on every call, so nothing is cached here. A
        // null action falls through to the else branch and reads as off.
        SettingsCatalog.Action.TOGGLE_BOOT_START -> BootStart.isEnabled()
        SettingsCatalog.Action.TOGGLE_EXIT_LOCK -> ExitLock.isEnabled()
        SettingsCatalog.Action.TOGGLE_NTP -> NtpTime.enabled()
        SettingsCatalog.Action.TOGGLE_DIAGNOSTIC_REPORTING -> DiagReporter.isEnabled()
        else -> false
    }
}
