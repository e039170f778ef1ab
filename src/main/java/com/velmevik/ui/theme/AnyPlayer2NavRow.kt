package com.velmevik.ui.theme

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

import com.velmevik.R
import com.velmevik.main.Utils

/**
- The tinted rounded-rect drawable for a nav row
- Only the shape and radius live here; the fill and text colors are reported by
- [NavRowPolicy], and panels call [paint] instead of switching on the Fill
- themselves
  */
  object AnyPlayer2NavRow {
  /**
   * In dp; the value is converted to pixels each time background() builds a drawable.
   */
  const val RADIUS_DP = 8

  /** Fresh rounded-rect drawable — hand each row its own */
  @JvmStatic
  fun background(): GradientDrawable = GradientDrawable().apply {
  shape = GradientDrawable.RECTANGLE
  cornerRadius = Utils.dpToPixels(RADIUS_DP).toFloat()
  }

  /** Applies [NavRowPolicy]'s fill for the row's state */
  @JvmStatic
  fun paint(background: GradientDrawable, current: Boolean, cursor: Boolean) {
  // This when covers every Fill value, so adding a new one will not compile until it gets a color
  // here.
  val fill = when (NavRowPolicy.fill(current, cursor)) {
  NavRowPolicy.Fill.ACCENT -> AnyPlayer2Theme.accent()
  NavRowPolicy.Fill.CURRENT -> currentFill
  NavRowPolicy.Fill.TRANSPARENT -> Color.TRANSPARENT
  }
  background.setColor(fill)
  }

  /**
   * Resolved once on first use and cached after that. The accent is instead read fresh from
   * AnyPlayer2Theme on every call.
   */
  private val currentFill by lazy { Utils.getColor(R.color.anyplayer2_surface_2) }
  private val plainText by lazy { Utils.getColor(R.color.anyplayer2_text_secondary) }

  /** The row label color that goes with [NavRowPolicy]'s fill */
  @JvmStatic
  fun textColor(current: Boolean, cursor: Boolean): Int = color(NavRowPolicy.text(current, cursor))

  /**
  - The row's badge color for its state
    */
    @JvmStatic
    fun badgeColor(current: Boolean, cursor: Boolean): Int = color(NavRowPolicy.badge(current, cursor))

  private fun color(text: NavRowPolicy.Text): Int = when (text) {
  NavRowPolicy.Text.ON_ACCENT -> AnyPlayer2Theme.onAccent()
  NavRowPolicy.Text.ACCENT -> AnyPlayer2Theme.accent()
  NavRowPolicy.Text.PLAIN -> plainText
  }
  }
