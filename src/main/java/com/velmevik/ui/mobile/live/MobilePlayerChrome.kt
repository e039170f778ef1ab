package com.velmevik.ui.mobile.live

import kotlin.jvm.JvmStatic

/** Mobile player chrome rules: bottom anchor and visibility. */
object MobilePlayerChrome {

    /**
     * Bottom anchor of the playback HUD: [actionsRow] on the phone layer when
     * it is present, otherwise [chrome].
     */
    @JvmStatic
    fun <T> bottom(phoneLayer: Boolean, actionsRow: T?, chrome: T): T =
        if (phoneLayer && actionsRow != null) actionsRow else chrome

    /**
     * Whether the chrome is shown: always on the phone layer with an actions
     * row, otherwise as [chromeVisible] says.
     */
    @JvmStatic
    fun visible(
        phoneLayer: Boolean,
        hasActionsRow: Boolean,
        chromeVisible: Boolean
    ): Boolean = (phoneLayer && hasActionsRow) || chromeVisible
}
