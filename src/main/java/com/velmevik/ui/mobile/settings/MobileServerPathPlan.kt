/*
 * Maps each mode of the server controller to what the phone server screen shows. All three test
 * modes share the by-test title and hide the current server, while the footer appears only during
 * a running test.
 */
package com.velmevik.ui.mobile.settings

import com.velmevik.R
import com.velmevik.ui.activities.main.settings.drawer.SettingsServerController.Mode

/** What the phone server screen shows in each mode of [SettingsServerController]. */
object MobileServerPathPlan {
    private const val SCROLL_BOTTOM_DP = 24
    private const val SCROLL_BOTTOM_FOOTER_DP = 88

    @JvmStatic
    fun titleRes(mode: Mode): Int = when (mode) {
        Mode.MANUAL -> R.string.anyplayer2_server_manual
        Mode.TEST_RUNNING, Mode.TEST_RESULTS, Mode.TEST_ERROR -> R.string.anyplayer2_server_by_test
        else -> R.string.anyplayer2_settings_viewing_server
    }

    @JvmStatic
    fun showsCurrentServer(mode: Mode): Boolean = !testing(mode)

    /** The footer only cancels a running test. */
    @JvmStatic
    fun showsFooter(mode: Mode): Boolean = mode == Mode.TEST_RUNNING

    /**
     * Returns 88 dp when the footer is visible and 24 dp otherwise.
     */
    @JvmStatic
    fun scrollBottomDp(footerVisible: Boolean): Int = if (footerVisible) SCROLL_BOTTOM_FOOTER_DP else SCROLL_BOTTOM_DP

    private fun testing(mode: Mode) = mode == Mode.TEST_RUNNING || mode == Mode.TEST_RESULTS || mode == Mode.TEST_ERROR
}
