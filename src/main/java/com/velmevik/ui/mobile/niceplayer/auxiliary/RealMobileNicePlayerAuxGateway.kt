/*
 * Implements MobileNicePlayerAuxGateway by passing each call to shared static APIs. Language and
 * time-zone data are read by index, and each apply method passes its index or millis straight
 * through. Accent colours come from AnyPlayer2Theme, button colours from colour resources through
 * Utils, and UI strings from the application's language resources. The context may be null, and it
 * is used only when a language is applied.
 */
package com.velmevik.ui.mobile.niceplayer.auxiliary

import android.content.Context

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.lang.AnyPlayer2LanguageChoice
import com.velmevik.main.lang.AnyPlayer2Languages
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Theme

import java.util.Locale
import java.util.TimeZone

/** Production gateway wiring the Auxiliary view to the shared language, time
 *  and theme APIs (IPTVApplication, Utils, AnyPlayer2LanguageChoice, AnyPlayer2Time). */
class RealMobileNicePlayerAuxGateway(private val context: Context?) : MobileNicePlayerAuxGateway {

    override fun languageCount(): Int =
        AnyPlayer2Languages.count()

    override fun languageCode(index: Int): String =
        AnyPlayer2Languages.at(index).code

    override fun languageTitle(index: Int): String =
        AnyPlayer2Languages.at(index).title

    /**
     * Finds where the language code from Utils sits in the AnyPlayer2Languages list. A code that
     * is not listed gives whatever that lookup returns.
     */
    override fun currentLanguageIndex(): Int =
        AnyPlayer2Languages.indexOf(Utils.getLanguage())

    /**
     * Returns the Boolean result of AnyPlayer2LanguageChoice.apply unchanged.
     */
    override fun applyLanguage(index: Int): Boolean =
        AnyPlayer2LanguageChoice.apply(context, index)

    override fun zoneCount(): Int =
        AnyPlayer2Time.zoneCount()

    override fun zoneLabel(index: Int): String =
        AnyPlayer2Time.zoneLabel(index)

    override fun zoneValue(index: Int): String =
        AnyPlayer2Time.zoneValue(index)

    override fun currentZoneIndex(): Int =
        AnyPlayer2Time.zoneIndex()

    override fun applyZoneIndex(index: Int) =
        AnyPlayer2Time.setZoneIndex(index)

    override fun zone(): TimeZone =
        AnyPlayer2Time.zone()

    override fun nowMs(): Long =
        AnyPlayer2Time.nowMs()

    /**
     * Passes the absolute time in epoch milliseconds on and returns whether AnyPlayer2Time
     * accepted it.
     */
    override fun applyManualDateTime(millis: Long): Boolean =
        AnyPlayer2Time.setManualNow(millis)

    override fun dateLocale(): Locale =
        AnyPlayer2Locale.current()

    override fun accentColor(): Int =
        AnyPlayer2Theme.accent()

    override fun onAccentColor(): Int =
        AnyPlayer2Theme.onAccent()

    /**
     * Button colours are fixed colour resources, unlike the accent pair, which comes from
     * AnyPlayer2Theme.
     */
    override fun buttonSurfaceColor(): Int =
        Utils.getColor(R.color.anyplayer2_button_surface)

    override fun buttonOutlineColor(): Int =
        Utils.getColor(R.color.anyplayer2_button_outline)

    /**
     * With no args, the plain getString overload returns the text unformatted, so a literal % is
     * not treated as a format specifier. With args, the text is formatted.
     */
    override fun stringUI(resId: Int, vararg args: Any): String =
        if (args.isEmpty()) IPTVApplication.getLanguageResources().getString(resId)
        else IPTVApplication.getLanguageResources().getString(resId, *args)
}
