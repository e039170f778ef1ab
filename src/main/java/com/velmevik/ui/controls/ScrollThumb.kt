package com.velmevik.ui.controls

import kotlin.jvm.JvmStatic

/**
 * 滚动指示 thumb 的几何计算纯函数。
 *
 * thumb 高度 = 视口占内容比例 × 轨道,带最小高度下限;thumb 顶位 = 滚动进度映射。
 */
object ScrollThumb {

    /** 视口占比未知时的 [visibleFraction] 哨兵:[height] 降级到最小 thumb。 */
    const val UNKNOWN_FRACTION = -1.0

    /**
     * thumb 像素高度 = 视口占比 × 轨道高度,钳制在 [minPx, trackPx] 内;占比无效
     * (≤0、>1 或 NaN)时直接给最小 thumb。轨道本身矮于 [minPx] 时最小 thumb 取轨道高度。
     */
    @JvmStatic
    fun height(trackPx: Float, minPx: Float, visibleFraction: Double): Float {
        // On an empty track the minimum is returned, even though it exceeds the track.
        if (trackPx <= 0f) return minPx.coerceAtLeast(0f)
        val floor = minPx.coerceIn(0f, trackPx)
        if (visibleFraction.isNaN() || visibleFraction <= 0.0 || visibleFraction > 1.0) {
            return floor
        }
        // Example: track 300, fraction 0.25 gives 75. Fraction 0.1 gives 30, raised to a min of
        // 40.
        return (trackPx * visibleFraction).toFloat().coerceIn(floor, trackPx)
    }

    /**
     * thumb 顶位 = 滚动进度(0.0~1.0)映射到 [0, 轨道可滑动区间],NaN 按 0 处理,
     * 超出区间的进度先钳制;thumb 不矮于轨道时可滑动区间为 0。
     */
    @JvmStatic
    fun top(trackPx: Float, thumbPx: Float, delta: Double): Float {
        // Example: track 300 and thumb 75 give slide 225; delta 0.5 puts the top at 112.5.
        val slide = (trackPx - thumbPx).coerceAtLeast(0f)
        val d = if (delta.isNaN()) 0.0 else delta.coerceIn(0.0, 1.0)
        return (slide * d).toFloat()
    }

    /** 视口占内容比例:visibleRows/totalRows,封顶 1.0;任一 ≤0 返回 -1(未知哨兵,[height] 降级最小 thumb)。 */
    @JvmStatic
    fun fraction(visibleRows: Int, totalRows: Int): Double {
        // Example: 10/40 gives 0.25, and 50/40 caps at 1.0.
        if (visibleRows <= 0 || totalRows <= 0) return -1.0
        return (visibleRows.toDouble() / totalRows).coerceAtMost(1.0)
    }
}
