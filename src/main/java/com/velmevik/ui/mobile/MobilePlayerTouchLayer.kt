package com.velmevik.ui.mobile

/** Which input layer of the live player a finger owns: touch rows, landscape zones or the pointer. */
object MobilePlayerTouchLayer {
    /** Touch handlers on the menu and option rows belong to the touch UI. */
    @JvmStatic
    fun rows(touchUi: Boolean): Boolean = touchUi

    /** Tap zones over the video belong to the phone landscape layer. */
    @JvmStatic
    fun zones(mobileLandscape: Boolean): Boolean = mobileLandscape

    /** The pointer bridges serve only a screen that no finger owns. */
    @JvmStatic
    fun pointer(fingerOwnsScreen: Boolean): Boolean = !fingerOwnsScreen

    /** Panels swallow touches on their own area while the zones are bound. */
    @JvmStatic
    fun panelsSwallowTouch(zonesBound: Boolean): Boolean = zonesBound

    /** Releases the row handlers only when they were bound before (null: never bound). */
    @JvmStatic
    fun releaseRows(bound: Boolean?, on: Boolean): Boolean = !on && bound == true
}
