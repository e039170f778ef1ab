/*
 * Assigns each onboarding screen the step number, out of TOTAL, shown in its header; label formats
 * that number into the localized step string, so screens such as the login variants share step 2.
 */
package com.velmevik.main.setup

import com.velmevik.IPTVApplication
import com.velmevik.R

object OnboardingSteps {
    const val TOTAL = 4

    enum class Screen(
        val step: Int,
    ) {
        LOGIN_CHOICE(1),
        LANGUAGE(1),
        LOGIN_OTT_ID(2),
        LOGIN_LINK(2),
        LOGIN_FILE(2),
        LOGIN_QR(2),
        LOGIN_TIME(2),
        RESTORE_DEVICE(2),
        RESTORE_CATEGORIES(2),
        CHANNELS_LOADING(2),
        CHANNEL_LISTS(2),
        ADULT(3),
        CONTROLS(4),
        FINISH(4),
    }

    @JvmStatic
    fun label(screen: Screen): String = IPTVApplication.getLanguageResources().getString(R.string.niceplayer_wizard_step, screen.step)
}
