/*
 * Builds the tablet live EPG column rectangle from the player's horizontal slot and the channel
 * list's height in TabletLiveHost, with a fixed 12dp top.
 */
package com.velmevik.ui.mobile.live

object TabletLiveEpgPolicy {

    data class Column(val leftDp: Int, val widthDp: Int, val topDp: Int, val heightDp: Int)

    @JvmStatic
    fun column(frameWidthDp: Int, frameHeightDp: Int): Column = Column(
        leftDp = TabletLiveHost.playerLeftDp(),
        widthDp = TabletLiveHost.playerWidthDp(frameWidthDp),
        topDp = 12,
        heightDp = TabletLiveHost.listHeightDp(frameHeightDp)
    )
}
