/*
 * Hosts a SettingsControlsView as the fragment's whole content and picks its device mode from the
 * TOUCH argument that create sets. onCreateView builds the view and restores the saved page index,
 * or starts at 0. onSaveInstanceState writes that index back. onDestroyView disposes of the view
 * and drops it. Back and key events go to the view while it exists.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.mobile.MobileOverlayScreen
import com.velmevik.ui.theme.AnyPlayer2Theme

class SettingsControlsFragment : BaseFragment(), MobileOverlayScreen {
    internal var course: SettingsControlsView? = null

    /**
     * False when there are no arguments or the flag was never put, so a fragment built without
     * create runs in the non-touch mode.
     */
    internal val touchMode: Boolean
        get() = arguments?.getBoolean(TOUCH) == true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        course = SettingsControlsView(
            inflater.context,
            touchMode,
            ::getStringUI,
            AnyPlayer2Theme.accent(),
            Utils.getColor(R.color.anyplayer2_text_primary),
            Utils.getColor(R.color.anyplayer2_text_secondary),
            Utils.getColor(R.color.anyplayer2_live_plate),
            AnyPlayer2Theme.onAccent(),
            AnyPlayer2Theme.typeface(inflater.context),
            ::back,
        ).also { it.show(savedInstanceState?.getInt(INDEX) ?: 0) }
        return course!!
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        course?.let { outState.putInt(INDEX, it.index) }
    }

    override fun onDestroyView() {
        course?.dispose()
        course = null
        super.onDestroyView()
    }

    /**
     * Always reports the back key as handled, even when no view exists and nothing is completed.
     */
    override fun onBackKeyEvent(): Boolean {
        course?.complete()
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean = course?.handleKeyEvent(event) ?: false

    override fun consumeSystemBack(): Boolean = false

    companion object {
        private const val TOUCH = "niceplayer_controls_touch"
        private const val INDEX = "niceplayer_controls_index"

        @JvmStatic
        fun create(touch: Boolean): SettingsControlsFragment = SettingsControlsFragment().apply {
            arguments = Bundle().apply { putBoolean(TOUCH, touch) }
        }
    }
}
