package com.velmevik.main.mobile

import android.content.res.Configuration

/**
 * The two faces AnyPlayer wears: a TV, or a phone or tablet.
 *
 * Each fork between them is one enum, chosen here from the configuration's
 * `uiMode`.
 */
object MobileSurface {

    /**
     * Masking keeps only the device-type bits, so night-mode or other flags in the same uiMode
     * never turn a TV into a phone.
     */
    @JvmStatic
    fun isTelevision(uiMode: Int): Boolean =
        (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    @JvmStatic
    fun loginEntry(uiMode: Int): LoginEntry =
        if (isTelevision(uiMode)) LoginEntry.LOGIN_CHOICE else LoginEntry.PHONE_OTT_ID

    @JvmStatic
    fun settingsEntry(uiMode: Int): SettingsEntry =
        if (isTelevision(uiMode)) SettingsEntry.DRAWER else SettingsEntry.PHONE_PAGE

    /**
     * Every fork reads this one test, so a TV always gets all its TV faces together.
     */
    @JvmStatic
    fun timeFixEntry(uiMode: Int): TimeFixEntry =
        if (isTelevision(uiMode)) TimeFixEntry.APP_TIME_SCREEN else TimeFixEntry.SYSTEM_DATE_SETTINGS

    /** Only the TV has a remote, so only the TV is told about one. */
    @JvmStatic
    fun showsRemoteHint(uiMode: Int): Boolean = isTelevision(uiMode)
}
