/*
 * Decides the tablet live screen layout: whether the two-panel host (channel list beside player)
 * applies, where the list and player sit, and how list visibility, back presses and rotations
 * resolve. twoPanel is the core test. The other helpers take its result as a twoPanel or
 * twoPanelFits flag rather than recomputing it. All functions are pure and keep no state.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.ui.mobile.DeviceClass

object TabletLiveHost {

    enum class Rotation { KEEP, TO_SINGLE, TO_TWO_PANEL }

    enum class ListEvent { CHANNEL_CHOSEN, CHANNELS_REQUESTED, BACK, ROTATED_TO_TWO_PANEL }

    enum class Back { PLAYER_LAYER, EXIT_TO_LIVE, LIST_LAYER, COLLAPSE_APP }

    /**
     * True only for the phone layer in windowed landscape on a tablet-class screen whose frame
     * width fits the windowed layout; any failed condition means single layout.
     */
    @JvmStatic
    fun twoPanel(
        phoneLayer: Boolean,
        portrait: Boolean,
        smallestWidthDp: Int,
        frameWidthDp: Int,
        fullscreen: Boolean
    ): Boolean =
        phoneLayer && !portrait && !fullscreen && DeviceClass.isTablet(smallestWidthDp) &&
            TabletLandscapeChrome.windowedLayoutFits(frameWidthDp)

    /**
     * Runs the same test with fullscreen forced off, so it asks whether the host could fit
     * regardless of the current fullscreen state.
     */
    @JvmStatic
    fun hostFits(phoneLayer: Boolean, portrait: Boolean, smallestWidthDp: Int, frameWidthDp: Int): Boolean =
        twoPanel(phoneLayer, portrait, smallestWidthDp, frameWidthDp, fullscreen = false)

    /**
     * On a tablet phone layer without two-panel, the list takes the whole frame instead of a side
     * column.
     */
    @JvmStatic
    fun listFillsFrame(phoneLayer: Boolean, smallestWidthDp: Int, twoPanel: Boolean): Boolean =
        !twoPanel && phoneLayer && DeviceClass.isTablet(smallestWidthDp)

    @JvmStatic
    fun listLeftDp(): Int = 12

    @JvmStatic
    fun listWidthDp(): Int = 420

    /**
     * Leaves a 12dp gutter above and below, matching listLeftDp; e.g. a 800dp frame gives 776.
     */
    @JvmStatic
    fun listHeightDp(frameHeightDp: Int): Int = frameHeightDp - 24

    @JvmStatic
    fun playerLeftDp(): Int = TabletLandscapeChrome.videoLeftDp()

    @JvmStatic
    fun playerWidthDp(frameWidthDp: Int): Int = TabletLandscapeChrome.videoWidthDp(frameWidthDp)

    /**
     * Choosing a channel or rotating into two-panel shows the list, back hides it, and a channels
     * request toggles the current state.
     */
    @JvmStatic
    fun listAfter(event: ListEvent, shown: Boolean): Boolean = when (event) {
        ListEvent.CHANNEL_CHOSEN -> true
        ListEvent.CHANNELS_REQUESTED -> !shown
        ListEvent.BACK -> false
        ListEvent.ROTATED_TO_TWO_PANEL -> true
    }

    /**
     * Checks run in priority order: an open player layer wins, then fullscreen collapses the app,
     * then an open list closes, otherwise exit to live.
     */
    @JvmStatic
    fun back(playerLayerOpen: Boolean, listLayerOpen: Boolean, fullscreen: Boolean): Back = when {
        playerLayerOpen -> Back.PLAYER_LAYER
        fullscreen -> Back.COLLAPSE_APP
        listLayerOpen -> Back.LIST_LAYER
        else -> Back.EXIT_TO_LIVE
    }

    /**
     * An open host that no longer fits drops to single; a closed host with the player on screen is
     * promoted once two-panel fits; otherwise nothing changes.
     */
    @JvmStatic
    fun onRotate(hostOpen: Boolean, playerIsScreen: Boolean, twoPanelFits: Boolean): Rotation = when {
        hostOpen && !twoPanelFits -> Rotation.TO_SINGLE
        !hostOpen && playerIsScreen && twoPanelFits -> Rotation.TO_TWO_PANEL
        else -> Rotation.KEEP
    }

    @JvmStatic
    fun rotatesOnFullscreen(twoPanelFits: Boolean): Boolean = !twoPanelFits
}
