/*
 * Turns dimension resources into logo-card pixel sizes, scaled by the theme's text scale and
 * rounded, and writes them into a view's layout params. The same scaled width, minus twice an
 * unscaled padding, decides whether the logo needs a large image; that choice feeds the cache
 * width from ChannelLogoCardPolicy and the fixed cache height.
 */
package com.velmevik.ui.activities.main.playlist.adapters

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.math.roundToInt

/**
 * Width/height helpers for channel-logo card layout.
 */
object ChannelLogoCard {

    /**
     * Holds a dimension resource id, not pixels; pass it as a token to the size methods.
     */
    @JvmField
    val PANEL_ROW_H: Int = R.dimen.anyplayer2_player_panel_row_logo_h

    @JvmField
    val PANEL_ROW_W: Int = R.dimen.anyplayer2_player_panel_row_logo_w

    /**
     * A 100px dimension at text scale 1.2 gives 120.
     */
    @JvmOverloads
    fun width(res: Resources, widthToken: Int = R.dimen.anyplayer2_logo_card): Int =
        (res.getDimension(widthToken) * AnyPlayer2Theme.textScale()).roundToInt()

    @JvmOverloads
    fun height(res: Resources, heightToken: Int = R.dimen.anyplayer2_logo_card_h): Int =
        (res.getDimension(heightToken) * AnyPlayer2Theme.textScale()).roundToInt()

    @JvmOverloads
    fun apply(
        view: View?,
        res: Resources,
        widthToken: Int = R.dimen.anyplayer2_logo_card,
        heightToken: Int = R.dimen.anyplayer2_logo_card_h
    ) {
        // Returns without any change when the view or its layout params are null.
        val lp: ViewGroup.LayoutParams = view?.layoutParams ?: return
        val w = width(res, widthToken)
        val h = height(res, heightToken)
        // Skips the reassignment when nothing changed, since setting layoutParams requests a new
        // layout.
        if (lp.width == w && lp.height == h) return
        lp.width = w
        lp.height = h
        view.layoutParams = lp
    }

    /**
     * Cache width (px) for the logo image.
     */
    @JvmStatic
    @JvmOverloads
    fun imageWidth(res: Resources, widthToken: Int = R.dimen.anyplayer2_logo_card): Int =
        ChannelLogoCardPolicy.cacheWidth(
            needsLargeImage(res, widthToken),
            square = false
        )

    /** Cache height (px) for the logo image: 110 when a large image is needed, else 59. */
    @JvmStatic
    @JvmOverloads
    fun imageHeight(res: Resources, widthToken: Int = R.dimen.anyplayer2_logo_card): Int =
        if (needsLargeImage(res, widthToken)) 110 else 59

    /** Whether logo art should show or stub text only. */
    @JvmStatic
    fun content(hasLogo: Boolean): ChannelLogoCardPolicy.Content =
        ChannelLogoCardPolicy.content(hasLogo)

    private fun needsLargeImage(res: Resources, widthToken: Int): Boolean {
        // The padding counts twice, for both sides, and is not multiplied by the text scale.
        val pad = (res.getDimension(R.dimen.anyplayer2_logo_card_pad) * 2).roundToInt()
        // A 140px scaled width with a 10px padding leaves 120, above 110, so the large image is
        // used.
        return width(res, widthToken) - pad > 110
    }
}
