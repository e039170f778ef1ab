package com.velmevik.ui.mobile.live

import com.velmevik.ui.mobile.DeviceClass

import kotlin.jvm.JvmStatic

/**
 * What the fullscreen BUTTON does, three-way:
 * - [Kind.ROTATE] — phones: force landscape.
 * - [Kind.TABLET_PANELS] — tablets whose landscape fullscreen fits the panels overlay.
 * - [Kind.IN_PLACE] — tablets where the panels overlay does not fit.
 */
object PlayerFullscreenMode {

    /** Fullscreen button behaviour. */
    enum class Kind {
        /** Force landscape — manual rotation. */
        ROTATE,

        /** WITH panels overlay on the stretched video frame (tablets). */
        TABLET_PANELS,

        /** NO panels overlay — fullscreen in place (tablets). */
        IN_PLACE,
    }

    /**
     * Mode for the current device: when the panels overlay fits →
     * [Kind.TABLET_PANELS]; any other tablet → [Kind.IN_PLACE]; phones → [Kind.ROTATE].
     *
     * @param tabletClass the device is classed as a tablet
     * @param twoPanelFits the landscape fullscreen fits the panels overlay
     */
    @JvmStatic
    fun of(tabletClass: Boolean, twoPanelFits: Boolean): Kind = when {
        // Order matters: twoPanelFits is checked first, so it yields TABLET_PANELS even when
        // tabletClass is false. ROTATE comes only when neither holds.
        twoPanelFits -> Kind.TABLET_PANELS
        tabletClass -> Kind.IN_PLACE
        else -> Kind.ROTATE
    }

    /** Tablet classification from the activity's smallest-width dp. */
    @JvmStatic
    fun tabletClass(smallestWidthDp: Int): Boolean = DeviceClass.isTablet(smallestWidthDp)
}
