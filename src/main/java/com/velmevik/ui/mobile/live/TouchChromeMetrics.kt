/*
 * Picks touch chrome sizes by device class. The sizing functions take a tablet flag and either
 * return a fixed tablet or phone value or delegate to TabletLandscapeChrome or
 * MobileLandscapeChrome. tabletClass derives that flag from the smallest width.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.ui.mobile.DeviceClass

object TouchChromeMetrics {

    const val TABLET_SMALLEST_WIDTH_DP = 600

    @JvmStatic
    fun tabletClass(smallestWidthDp: Int): Boolean = DeviceClass.isTablet(smallestWidthDp)

    @JvmStatic
    fun barHeightDp(tablet: Boolean): Int = if (tablet) 182 else 166

    @JvmStatic
    fun plateHeightDp(tablet: Boolean): Int =
        if (tablet) TabletLandscapeChrome.plateHeightDp() else 190

    /**
     * Bar width also depends on whether the panel is open, and each device class uses its own
     * formula.
     */
    @JvmStatic
    fun barWidthDp(tablet: Boolean, frameWidthDp: Int, panelOpen: Boolean): Int =
        if (tablet) TabletLandscapeChrome.barWidthDp(frameWidthDp, panelOpen)
        else MobileLandscapeChrome.barWidthDp(frameWidthDp, panelOpen)

    @JvmStatic
    fun logoWidthDp(tablet: Boolean): Int = if (tablet) 160 else 133

    @JvmStatic
    fun logoHeightDp(tablet: Boolean): Int = if (tablet) 120 else 100

    @JvmStatic
    fun panelWidthDp(tablet: Boolean): Int = if (tablet) 420 else 300

    @JvmStatic
    fun menuRowHeightDp(tablet: Boolean): Int = if (tablet) 46 else 40

    /**
     * Upper bound on panel height for the given frame height, taken from the matching landscape
     * chrome.
     */
    @JvmStatic
    fun panelCeilingDp(tablet: Boolean, frameHeightDp: Int): Int =
        if (tablet) TabletLandscapeChrome.channelsPanelHeightDp(frameHeightDp)
        else MobileLandscapeChrome.panelHeightDp(frameHeightDp)

    /**
     * Returns the tablet flag unchanged, so growing by rows is on exactly for tablets.
     */
    @JvmStatic
    fun panelGrowsByRows(tablet: Boolean): Boolean = tablet
}
