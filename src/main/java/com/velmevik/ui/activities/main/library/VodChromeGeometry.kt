package com.velmevik.ui.activities.main.library

import com.velmevik.main.player.PlayerBarFigure

/** The bottom VOD chrome's size in every state. */
internal object VodChromeGeometry {

    /**
     * All sizes come straight from PlayerBarFigure, and this object adds no scaling of its own.
     */
    @JvmStatic
    fun insets(panelOpen: Boolean): PlayerBarFigure.Insets = PlayerBarFigure.insets(panelOpen)
    @JvmStatic
    fun plate(): PlayerBarFigure.Rect = PlayerBarFigure.plate()
    /** Resting, with the menu stack open, or with the episodes open. */
    @JvmStatic
    fun forState(episodesOpen: Boolean, menuStackOpen: Boolean): PlayerBarFigure.Rect =
        PlayerBarFigure.bar(if (episodesOpen) 2 else if (menuStackOpen) 1 else 0)

    /**
     * Arguments pass through to PlayerBarFigure.plateTop unchanged and in the same order.
     */
    @JvmStatic
    fun plateTop(frameHeight: Int, referenceHeight: Int, barHeight: Int, bottom: Int): Int =
        PlayerBarFigure.plateTop(frameHeight, referenceHeight, barHeight, bottom)

    @JvmStatic
    fun plateHeight(referenceHeight: Int, barHeight: Int): Int = PlayerBarFigure.plateHeight(referenceHeight, barHeight)
}
