package com.velmevik.ui.mobile.playlist

import com.velmevik.ui.activities.main.playlist.ConstructorFragment
import com.velmevik.ui.mobile.MobileOverlayScreen

/** The channel editor on a phone: the [ConstructorFragment] editor, with Back handled by it first. */
class MobileEditorFragment : ConstructorFragment(), MobileOverlayScreen {

    override fun consumeSystemBack(): Boolean = super.consumeSystemBack()

    companion object {
        /** The editor opened from the wizard's lists step; coming back advances the wizard. */
        @JvmStatic
        fun forWizard(): MobileEditorFragment = MobileEditorFragment()
    }
}
