package com.velmevik.ui.mobile.settings

import com.velmevik.R
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateScreen.State

/** Phone settings choices that the TV drawer makes in its own views. */
object MobileSettingsPlan {
    /** The bottom note of the update screen, as the drawer shows it; 0 for none. */
    @JvmStatic
    fun updateNoteRes(state: State): Int = when (state) {
        State.CHECKING, State.NO_UPDATE -> R.string.anyplayer2_update_keep_note
        State.UPDATE_AVAILABLE -> R.string.anyplayer2_update_keep_note_new
        else -> 0
    }
}
