/*
 * Maps a time destination to the fragment that shows it, with touch choosing the mobile variant of
 * each screen.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.os.Bundle
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.settings.ManualTimeFragment
import com.velmevik.ui.activities.main.settings.TimeZoneFragment
import com.velmevik.ui.mobile.MobileManualTimeFragment
import com.velmevik.ui.mobile.settings.MobileTimeSettingsFragment

object SettingsTimeRoute {
    @JvmStatic
    fun create(destination: Int, touch: Boolean): BaseFragment {
        // MANUAL opens the manual-time wheels; ZONE, SERVERS and SYNC (0 to 2) open the time screen.
        // Any other value throws IllegalArgumentException.
        if (destination == SettingsTimePage.MANUAL) {
            return if (touch) MobileManualTimeFragment() else ManualTimeFragment()
        }
        require(destination in 0 until SettingsTimePage.MANUAL)
        val fragment: BaseFragment = if (touch) {
            MobileTimeSettingsFragment()
        } else TimeZoneFragment()
        // Only the time screen gets the destination in ENTRY_ARGUMENT, so that SYNC stores 2 and
        // the screen can start at that entry; the manual-time fragments get no arguments.
        fragment.arguments = Bundle().apply { putInt(SettingsTimePage.ENTRY_ARGUMENT, destination) }
        return fragment
    }
}
