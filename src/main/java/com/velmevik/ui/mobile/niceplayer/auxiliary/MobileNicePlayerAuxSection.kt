/*
 * Lists the four aux panels; the controller's back, zone-apply and date-save steps all land on
 * TIME.
 */
package com.velmevik.ui.mobile.niceplayer.auxiliary

enum class MobileNicePlayerAuxSection {
    LANGUAGE,
    TIME,
    TIMEZONE,
    DATE
}
