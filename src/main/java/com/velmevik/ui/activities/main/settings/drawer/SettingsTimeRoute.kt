package com.velmevik.ui.activities.main.settings.drawer

import android.os.Bundle
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.settings.TimeZoneFragment
import com.velmevik.ui.mobile.settings.MobileTimeSettingsFragment

object SettingsTimeRoute {
    @JvmStatic
    fun create(destination: Int, touch: Boolean): BaseFragment {
        // Only ZONE, SERVERS and SYNC (0 to 2) are accepted. MANUAL or a negative value throws
        // IllegalArgumentException.
        require(destination in 0 until SettingsTimePage.MANUAL)
        val fragment: BaseFragment = if (touch) {
            MobileTimeSettingsFragment()
        } else TimeZoneFragment()
        fragment.arguments = Bundle().apply { putInt(SettingsTimePage.ENTRY_ARGUMENT, destination) }
        return fragment
    }
}
