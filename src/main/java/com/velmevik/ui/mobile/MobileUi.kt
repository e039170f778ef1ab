/*
 * Classifies a Configuration for mobile layouts. Any UI mode that is not television counts as the
 * phone layer, and a smallest width of 600 dp or more counts as tablet width.
 */
package com.velmevik.ui.mobile

import android.content.Context
import android.content.res.Configuration

object MobileUi {
    const val COMPACT_WIDTH_DP = 600
    /** Reads the UI mode type. */
    @JvmStatic fun isTelevision(configuration: Configuration): Boolean =
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
    /** Smartphone and mobile tablet surfaces use the phone layer. */
    @JvmStatic fun isPhoneLayer(configuration: Configuration): Boolean =
        !isTelevision(configuration)
    /**
     * A null context, resources or configuration yields false.
     */
    @JvmStatic fun isPhoneLayer(context: Context?): Boolean =
        context?.resources?.configuration?.let(::isPhoneLayer) == true
    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    @JvmStatic fun isPortrait(configuration: Configuration): Boolean =
        configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    @JvmStatic fun isTabletWidth(configuration: Configuration): Boolean =
        configuration.smallestScreenWidthDp >= COMPACT_WIDTH_DP
}
