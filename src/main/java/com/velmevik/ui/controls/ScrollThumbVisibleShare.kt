/*
 * Gives ScrollThumb.height a visible fraction, worked out from pixel sizes or from item counts.
 */
package com.velmevik.ui.controls

import kotlin.jvm.JvmStatic

/**
 * 可见占比计算:条目型委托 [ScrollThumb.fraction],像素型按像素比例钳制到 0.0–1.0。
 * 负值(-1)是哨兵,[ScrollThumb.height] 识别为"降级到最小 thumb"。
 */
object ScrollThumbVisibleShare {

    /**
     * 面板(像素型):[visiblePixels]/[contentPixels] 全为正时给钳制到 0.0–1.0 的比例,否则给 -1 哨兵
     * ([ScrollThumb.height] 的降级触发值)。
     */
    @JvmStatic
    fun forPanel(visiblePixels: Int, contentPixels: Int): Double {
        // Example: 300 visible of 1200 content gives 0.25, 1500 of 1200 clamps to 1.0, and zero
        // content returns -1.
        if (visiblePixels <= 0 || contentPixels <= 0) return -1.0
        return (visiblePixels.toDouble() / contentPixels).coerceIn(0.0, 1.0)
    }

    /** 列表(条目型):完全委托 [ScrollThumb.fraction]。 */
    @JvmStatic
    fun forItems(visibleItems: Int, totalItems: Int): Double {
        return ScrollThumb.fraction(visibleItems, totalItems)
    }
}
