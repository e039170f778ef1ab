package com.velmevik.ui.mobile.settings

import android.os.Bundle
import android.view.View
import com.velmevik.ui.activities.main.settings.drawer.SettingsTimePage
import com.velmevik.ui.mobile.MobileTimeFragment

/** The phone time screen opened from a settings row: the row's destination is opened at once. */
class MobileTimeSettingsFragment : MobileTimeFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return
        when (arguments?.getInt(SettingsTimePage.ENTRY_ARGUMENT, SettingsTimePage.ZONE)) {
            SettingsTimePage.SERVERS -> openServers()
            SettingsTimePage.SYNC -> syncNow()
        }
    }
}
