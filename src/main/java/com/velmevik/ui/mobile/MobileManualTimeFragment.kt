package com.velmevik.ui.mobile

import com.velmevik.ui.activities.main.settings.ManualTimeFragment

/** Manual date and time on a phone: the wheels of [ManualTimeFragment], opened over the time screen. */
class MobileManualTimeFragment : ManualTimeFragment(), MobileOverlayScreen {
    override fun consumeSystemBack(): Boolean = false
}
