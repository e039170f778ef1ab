package com.velmevik.ui.theme

/** Fill and text of a navigation row: the cursor row is accent-filled, the current row is marked. */
object NavRowPolicy {

    enum class Fill { ACCENT, CURRENT, TRANSPARENT }

    enum class Text { ON_ACCENT, ACCENT, PLAIN }

    @JvmStatic
    fun fill(current: Boolean, cursor: Boolean): Fill = when {
        cursor -> Fill.ACCENT
        current -> Fill.CURRENT
        else -> Fill.TRANSPARENT
    }

    @JvmStatic
    fun text(current: Boolean, cursor: Boolean): Text = if (cursor) Text.ON_ACCENT else Text.PLAIN

    @JvmStatic
    fun badge(current: Boolean, cursor: Boolean): Text = when {
        cursor -> Text.ON_ACCENT
        current -> Text.ACCENT
        else -> Text.PLAIN
    }
}
