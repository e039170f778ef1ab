package com.velmevik.main.player

/**
 * When the dim scrim behind the settings menu is drawn, whether the plate shows, and how far
 * the content is dimmed.
 */
internal object PlayerMenuScrimPolicy {
    // The scrim does not dim the bar.
    const val SCRIM_DIMS_BAR = false

    // Content alpha while a touch on the scrim would close the menu.
    const val DIMMED_ALPHA = 0.25f

    /**
     * The scrim shows exactly while the panel is open.
     */
    @JvmStatic
    fun scrimVisible(panelOpen: Boolean): Boolean = panelOpen

    // The plate is hidden while a menu is open.
    @JvmStatic
    fun plateVisible(barVisible: Boolean, panelOpen: Boolean): Boolean = barVisible && !panelOpen

    // The scrim is declared before the bar group as long as it does not dim the bar.
    @JvmStatic
    fun scrimDeclaredBeforeBar(): Boolean = !SCRIM_DIMS_BAR

    /**
     * A touch closes the menu only when the scrim is visible and it is the touch layer.
     */
    @JvmStatic
    fun scrimClosesOnTouch(scrimVisible: Boolean, touchLayer: Boolean): Boolean = scrimVisible && touchLayer

    /**
     * A visible scrim acting as the touch layer dims content to 0.25. A scrim without the touch
     * layer leaves content at full alpha.
     */
    @JvmStatic
    fun contentAlpha(scrimVisible: Boolean, touchLayer: Boolean): Float =
        if (scrimClosesOnTouch(scrimVisible, touchLayer)) DIMMED_ALPHA else 1f
}
