package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.R

/**
 * String resource ids for the PIN pad key and button labels.
 */
object SettingsPinPadLabels {
    @JvmStatic fun eraseKeyLabel(): Int = R.string.anyplayer2_pin_key_backspace

    /**
     * Submit reuses the shared apply string.
     */
    @JvmStatic fun submitKeyLabel(): Int = R.string.apply

    /**
     * Kept separate from the erase key label so the two are not confused.
     */
    @JvmStatic fun removeButtonLabel(): Int = R.string.delete

    /** Labels that must stay distinguishable when spoken. */
    @JvmStatic
    fun distinctByVoice(): List<Int> = listOf(eraseKeyLabel(), removeButtonLabel())

}
