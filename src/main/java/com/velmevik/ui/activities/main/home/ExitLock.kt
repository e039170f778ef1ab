package com.velmevik.ui.activities.main.home

import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.settings.AccessSettings
import kotlin.jvm.JvmStatic

/**
 * ExitLock keeps the application from being closed. It reads the stored
 * setting and whether a main PIN is set.
 */
object ExitLock {

    private const val PREF = "anyplayer2_exit_lock"

    /**
     * These must match ExitLockPolicy.STORED_ON and STORED_OFF, which interpret the stored
     * setting.
     */
    private const val STORED_ON = 1
    private const val STORED_OFF = 2

    /** True when the exit lock is switched on. */
    @JvmStatic
    fun isEnabled(): Boolean {
        return ExitLockPolicy.isEnabled(Utils.getIntPref(PREF))
    }

    /** What the exit attempt must do. */
    @JvmStatic
    fun exitAction(): ExitLockPolicy.ExitAction {
        // The PIN is checked on every call, so setting or clearing it changes the action without
        // touching the lock setting.
        return ExitLockPolicy.exitAction(Utils.getIntPref(PREF), hasPassword())
    }

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        Utils.putIntPref(PREF, if (enabled) {
            STORED_ON
        } else {
            STORED_OFF
        })
    }

    @JvmStatic
    fun toggle() {
        setEnabled(!isEnabled())
    }

    /** True when a main PIN is configured. */
    @JvmStatic
    fun hasPassword(): Boolean {
        return AccessSettings.hasMainPin()
    }
}
