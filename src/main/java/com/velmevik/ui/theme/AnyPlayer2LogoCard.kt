package com.velmevik.ui.theme

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.managers.ChannelLogoTone

/**
- Channel logo card painting on the logo tone policy (see [LogoCardPolicy])
- Pixels only: which card a file wears is [LogoCardPolicy.tone]'s call
  */
  object AnyPlayer2LogoCard {
  /** Channel-card gradient, top color (anyplayer2_logo_card_top) */
  private val top: Int by lazy { Utils.getColor(R.color.anyplayer2_logo_card_top) }

  /** Channel-card gradient, bottom color (anyplayer2_logo_card_bottom) */
  private val bottom: Int by lazy { Utils.getColor(R.color.anyplayer2_logo_card_bottom) }

  /** Dark tile fill (anyplayer2_channel_tile_bg) */
  private val dark: Int by lazy { Utils.getColor(R.color.anyplayer2_channel_tile_bg) }

  /**
  - Paints the fill for fileName's tone into card
  - Leaves the shape and whatever corner radius the holder gave card alone
    */
    @JvmStatic
    fun paint(card: GradientDrawable, fileName: String?) {
    // The tone is decided by LogoCardPolicy from the file's two ChannelLogoTone flags; this method
    // only turns that tone into fill colors.
    val tone = LogoCardPolicy.tone(
    ChannelLogoTone.isSelfCard(fileName),
    ChannelLogoTone.needsDarkCard(fileName))

    if (tone == LogoCardPolicy.Tone.TRANSPARENT) {
    // setColor switches the drawable to a single color and drops any gradient left from an earlier
    // paint of a reused card.
    card.setColor(Color.TRANSPARENT)
    return
    }

    if (tone == LogoCardPolicy.Tone.DARK) {
    card.setColor(dark)
    return
    }
    if (tone == LogoCardPolicy.Tone.GRADIENT) {
    // The orientation is set on every gradient paint, so a card's earlier orientation never
    // carries over.
    card.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM)
    card.setColors(intArrayOf(top, bottom))
    }
    }

    /** Fresh rectangular card with radiusPx corners, painted for fileName */
    @JvmStatic
    fun drawable(radiusPx: Float, fileName: String?): GradientDrawable {
    // A new drawable per call, so painting one card never recolors another view's background.
    val card = GradientDrawable()
    card.setShape(GradientDrawable.RECTANGLE)
    card.setCornerRadius(radiusPx)
    paint(card, fileName)
    return card
    }

    /**
  - Sets the logo's padding around the glyph (see [LogoCardPolicy.padding])
  - The view's original left padding is remembered in a tag, so a reused holder
  - re-derives rather than stacking paddings (and setPadding() is skipped when
  - the result is unchanged)
  - minPx is the minimum padding handed to [LogoCardPolicy.padding]
    */
    @JvmStatic
    @JvmOverloads
    fun applyPadding(view: View?, fileName: String?, minPx: Int = 0) {
    view ?: return
    val tag = view.getTag(R.id.anyplayer2_logo_card_pad)
    // The first call stores the current left padding as the base. Later calls read it back, so
    // repeated binds don't grow the padding. A tag that isn't an Int is treated as absent and
    // replaced.
    val base = tag as? Int ?: view.getPaddingLeft().also {
    view.setTag(R.id.anyplayer2_logo_card_pad, it)
    }
    val pad = LogoCardPolicy.padding(
    base, minPx, ChannelLogoTone.isSelfCard(fileName))

    // Only calls setPadding when one of the four sides differs from the padding the policy
    // returns.
    if (view.getPaddingLeft() != pad || view.getPaddingTop() != pad
    || view.getPaddingRight() != pad || view.getPaddingBottom() != pad) {
    view.setPadding(pad, pad, pad, pad)
    }
    }

    /** Flat ARGB fill for fileName's tone */
    @JvmStatic
    fun flatColor(fileName: String?): Int =
    LogoCardPolicy.flatColor(
    LogoCardPolicy.tone(ChannelLogoTone.isSelfCard(fileName),
    ChannelLogoTone.needsDarkCard(fileName)),
    top, bottom, dark)
    }
