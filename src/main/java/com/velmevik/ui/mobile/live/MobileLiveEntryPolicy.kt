/*
 * Chooses live-screen entry behaviour from a single phoneLayer flag. Phones do not start in the
 * player, send all-channels back to the root and use the phone root tag, and other layouts do the
 * reverse.
 */
package com.velmevik.ui.mobile.live

import androidx.fragment.app.FragmentManager

object MobileLiveEntryPolicy {
    enum class AllChannels {
        OVER_PLAYER,
        BACK_TO_ROOT
    }

    const val TV_ROOT_TAG = "VideoFragment"
    const val PHONE_ROOT_TAG = "MobileLiveFragment"

    @JvmStatic
    fun startsInPlayer(phoneLayer: Boolean): Boolean = !phoneLayer

    @JvmStatic
    fun allChannels(phoneLayer: Boolean): AllChannels = if (phoneLayer) {
        AllChannels.BACK_TO_ROOT
    } else {
        AllChannels.OVER_PLAYER
    }

    @JvmStatic
    fun rootTag(phoneLayer: Boolean): String = if (phoneLayer) PHONE_ROOT_TAG else TV_ROOT_TAG

    @JvmStatic
    fun leaveToRoot(fragments: FragmentManager, closeSession: Runnable) {
        // Flag 0 pops the entries above the one tagged PHONE_ROOT_TAG and keeps that entry, then
        // the session is closed.
        fragments.popBackStack(PHONE_ROOT_TAG, 0)
        closeSession.run()
    }
}
