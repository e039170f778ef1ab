/*
 * Declares the two-node focus graph for the channel-list loading overlay. No motion is declared,
 * so each handled button resolves to an act on the focused node and any other button to NONE; LEFT
 * is handled only on PRIMARY_UI and RIGHT only on BACK_UI.
 */
package com.velmevik.main.controls

import com.velmevik.config.IConstants

/** Focus-граф оверлея загрузки листа каналов. */
object ChannelsLoadingFocusGraph {

    const val PRIMARY_UI = 1
    const val BACK_UI = 2

    @JvmStatic
    fun build(): FocusGraph = FocusGraph().apply {
        node(PRIMARY_UI)
        node(BACK_UI)

        act(PRIMARY_UI, IConstants.BUTTON.CENTER)
        act(PRIMARY_UI, IConstants.BUTTON.BACK)
        act(PRIMARY_UI, IConstants.BUTTON.LEFT)

        act(BACK_UI, IConstants.BUTTON.CENTER)
        act(BACK_UI, IConstants.BUTTON.BACK)
        act(BACK_UI, IConstants.BUTTON.RIGHT)
    }
}
