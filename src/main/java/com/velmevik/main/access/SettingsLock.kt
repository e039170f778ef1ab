package com.velmevik.main.access

import com.velmevik.main.Project

/** The settings lock: with it on, settings ask the main PIN until it was entered this session. */
object SettingsLock {
    private const val PREF = "settings_lock"
    private const val ON = "1"

    @JvmStatic
    fun isEnabled(): Boolean = Project.getProject().dbManager.getSettingsValue(PREF) == ON

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        Project.getProject().dbManager.setSettingsValue(PREF, if (enabled) ON else "")
    }

    @JvmStatic
    fun toggle() {
        setEnabled(!isEnabled())
    }

    /** No main PIN means no code to ask, whatever the flag says. */
    @JvmStatic
    fun needsCode(): Boolean = isEnabled() && Project.getProject().dbManager.isNeedPasswordMain
}
