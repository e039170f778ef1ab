/*
 * Builds the GradientDrawable shapes that mobile settings screens draw: radio and checkbox
 * indicators, a bottom sheet, an inset plate and choice cards. Each call returns a new drawable.
 * Sizes go through the shared dp helper using the given context's display metrics, and colors come
 * from the caller or from the theme accent and hint separator.
 */
package com.velmevik.ui.theme

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue

import com.velmevik.R
import com.velmevik.main.Utils

/**
- Mobile settings surface primitives
  */
  object AnyPlayer2MobileSurfaces {

  /** Custom radio: empty ring idle, accent ring carrying an accent dot selected */
  @JvmStatic
  fun radio(context: Context, selected: Boolean): Drawable {
  // Read once, so the ring stroke and the selected dot use the same accent value.
  val accent = AnyPlayer2Theme.accent()
  val ring = GradientDrawable().apply {
  setShape(GradientDrawable.OVAL)
  setColor(Color.TRANSPARENT)
  setStroke(dp(context, RING_DP),
  if (selected) accent else Utils.getColor(R.color.anyplayer2_hint_separator))
  }

  if (!selected) return ring

  val dot = GradientDrawable().apply {
  setShape(GradientDrawable.OVAL)
  setColor(accent)
  }
  return LayerDrawable(arrayOf(ring, dot)).apply {
  val inset = dp(context, DOT_INSET_DP)
  // Layer 1 is the dot. Insetting it by DOT_INSET_DP on each side means a 20dp radio gets a 10dp
  // dot inside the ring.
  setLayerInset(1, inset, inset, inset, inset)
  }
  }

  /**
  - Custom checkbox: rounded square, accent-filled when checked, empty outlined
  - square otherwise
    */
    @JvmStatic
    fun checkbox(context: Context, checked: Boolean): Drawable =
    GradientDrawable().apply {
    setShape(GradientDrawable.RECTANGLE)
    cornerRadius = dp(context, CHECK_RADIUS_DP).toFloat()
    if (checked) {
    setColor(AnyPlayer2Theme.accent())
    } else {
    setColor(Color.TRANSPARENT)
    setStroke(dp(context, RING_DP),
    Utils.getColor(R.color.anyplayer2_hint_separator))
    }
    }

  /**
   * Bottom-sheet background with rounded top corners, square bottom corners and an outline in the
   * given color.
   */
  @JvmStatic
  fun sheet(context: Context, fill: Int, outline: Int): GradientDrawable {
  val r = dp(context, SHEET_RADIUS_DP).toFloat()
  return GradientDrawable().apply {
  shape = GradientDrawable.RECTANGLE
  // cornerRadii holds x,y pairs for the top-left, top-right, bottom-right and bottom-left corners,
  // so only the top edge is rounded.
  cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
  setColor(fill)
  setStroke(dp(context, SHEET_OUTLINE_DP), outline)
  }
  }

  /** Inset surface plate: flat top, rounded bottom, radius in dp, unstroked */
  @JvmStatic
  fun plate(context: Context, fill: Int, radiusDp: Float): GradientDrawable =
  GradientDrawable().apply {
  val r = dp(context, radiusDp).toFloat()
  shape = GradientDrawable.RECTANGLE
  // This mirrors sheet's array: the top corners are square and the bottom corners get r.
  cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
  setColor(fill)
  }

  /**
  - Outlined choice card behind a settings option
  - The bottom-sheet variant rounds only the top corners; dialog rows stay
  - fully rounded
    */
    fun settingsChoice(
    context: Context, fill: Int, outline: Int, bottomSheet: Boolean): GradientDrawable {
    val radius = dp(context, if (bottomSheet) SETTINGS_SHEET_RADIUS_DP
    else SETTINGS_ROW_RADIUS_DP).toFloat()

    return GradientDrawable().apply {
    cornerRadii = if (bottomSheet) {
    floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
    } else {
    FloatArray(8) { radius }
    }

    setColor(fill)
    setStroke(dp(context, SHEET_OUTLINE_DP), outline)
    }
    }

  /**
   * Truncates instead of rounding and never returns less than 1. For example, 1dp at density 0.75
   * gives 0.75, truncates to 0, then is raised to 1.
   */
  private fun dp(context: Context, value: Float): Int = TypedValue.applyDimension(
  TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt().coerceAtLeast(1)

  private const val RING_DP = 2f
  private const val CHECK_RADIUS_DP = 5f
  private const val DOT_INSET_DP = 5f
  private const val SHEET_RADIUS_DP = 18f
  private const val SHEET_OUTLINE_DP = 1f
  private const val SETTINGS_SHEET_RADIUS_DP = 20f
  private const val SETTINGS_ROW_RADIUS_DP = 15f
  }
