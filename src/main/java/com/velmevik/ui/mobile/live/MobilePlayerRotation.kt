package com.velmevik.ui.mobile.live

/**
 * What the player has to close when the screen rotates.
 */
object MobilePlayerRotation {

    /** What a rotation has to close first. */
    enum class Close { NOTHING, TV_PANEL, PHONE_SHEET }

    @JvmStatic
    fun onRotate(toPortrait: Boolean, tvPanelOpen: Boolean, sheetOpen: Boolean): Close =
        when {
            // Turning to portrait closes the TV panel; turning to landscape closes the phone
            // sheet.
            toPortrait && tvPanelOpen -> Close.TV_PANEL
            !toPortrait && sheetOpen -> Close.PHONE_SHEET
            else -> Close.NOTHING
        }
}
