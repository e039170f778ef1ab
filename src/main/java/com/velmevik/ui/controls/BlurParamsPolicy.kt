package com.velmevik.ui.controls

import kotlin.math.roundToInt

/**
 * Translates (source size, downsample scale, blur radius) into the size of the
 * scaled bitmap and the radius to blur it with.
 *
 * Pure arithmetic, no android.*.
 */
object BlurParamsPolicy {
  data class Params(
    /** Scaled size, in pixels. */
    val width: Int,
    val height: Int,
    val radius: Float,
  )

  /**
   * Each side rounds to nearest, so 1081 × 0.25 = 270.25 gives 270. The radius passes through
   * unchanged.
   */
  @JvmStatic
  fun params(
    sourceWidth: Int,
    sourceHeight: Int,
    scale: Float,
    radius: Float,
  ): Params =
    Params(
      width = (sourceWidth * scale).roundToInt(),
      height = (sourceHeight * scale).roundToInt(),
      radius = radius,
    )
}
