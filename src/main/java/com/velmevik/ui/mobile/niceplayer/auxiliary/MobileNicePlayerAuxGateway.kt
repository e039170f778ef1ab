/*
 * Supplies the aux screens with the clock, zone, locale, localized strings and theme colors. It
 * also gives counted, index-addressed lists of time zones and languages, and applies choices by
 * index.
 */
package com.velmevik.ui.mobile.niceplayer.auxiliary

import java.util.Locale
import java.util.TimeZone

interface MobileNicePlayerAuxGateway {

    fun nowMs(): Long
    fun zone(): TimeZone
    fun dateLocale(): Locale
    fun stringUI(resId: Int, vararg args: Any): String
    fun accentColor(): Int
    fun onAccentColor(): Int
    fun buttonSurfaceColor(): Int
    fun buttonOutlineColor(): Int

    fun zoneCount(): Int
    fun zoneLabel(index: Int): String
    fun zoneValue(index: Int): String
    fun currentZoneIndex(): Int
    fun applyZoneIndex(index: Int)

    fun languageCount(): Int
    fun languageTitle(index: Int): String
    fun languageCode(index: Int): String
    fun currentLanguageIndex(): Int
    /**
     * Language and manual date-time changes report success as a Boolean, while applying a zone
     * returns nothing.
     */
    fun applyLanguage(index: Int): Boolean

    fun applyManualDateTime(millis: Long): Boolean
}
