/*
 * Decides whether a view's height should be forced to match its width.
 */
package com.velmevik.ui.controls

import kotlin.jvm.JvmStatic

/**
 * 强制正方形的测量策略:仅在宽度已明确(>0)且高度未钉死(非 EXACTLY)时
 * 才应把高度强制设为宽度。
 */
object SquareMeasurePolicy {
    @JvmStatic
    fun shouldForceSquare(width: Int, heightExactly: Boolean): Boolean {
        // False for a zero width or an EXACTLY height.
        return width > 0 && !heightExactly
    }
}
