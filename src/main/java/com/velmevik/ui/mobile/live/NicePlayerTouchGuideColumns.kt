package com.velmevik.ui.mobile.live

/**
 * Pure layout geometry for the touchscreen guide columns: the viewport
 * geometry decides the frame inset, padding, column count and footer
 * placement.
 *
 * No Android types are used here.
 */
object NicePlayerTouchGuideColumns {

    /** Number of columns, chosen from the frame width. */
    enum class ColumnCount { ONE, TWO, THREE }

    /** Frame inset on wide screens only (narrow frames fill the screen). */
    const val WIDE_INSET_DP = 8
    const val NARROW_INSET_DP = 0

    /** Interior padding inside the frame: Y 8 top, X 6 sides. */
    const val PADDING_TOP_DP = 8
    const val PADDING_SIDE_DP = 6

    /** A frame at most this tall and at least this wide counts as short landscape. */
    const val SHORT_LANDSCAPE_MAX_HEIGHT_DP = 460
    const val SHORT_LANDSCAPE_MIN_WIDTH_DP = 641

    /** Widest frames that still get one and two columns. */
    const val SINGLE_COLUMN_MAX_WIDTH_DP = 640
    const val TWO_COLUMN_MAX_WIDTH_DP = 999

    /** Footer height and top margin, regular and short landscape. */
    const val FOOTER_HEIGHT_DP = 56
    const val FOOTER_MARGIN_TOP_DP = 6
    const val SHORT_LANDSCAPE_FOOTER_HEIGHT_DP = 48
    const val SHORT_LANDSCAPE_FOOTER_MARGIN_TOP_DP = 4
    const val SHORT_LANDSCAPE_PADDING_TOP_DP = 4

    /**
     * Relative column widths for three and two columns, resolved with
     * integer division so every runtime width sums exactly.
     */
    private val THREE_COLUMN_WEIGHTS = listOf(30, 36, 34)
    private val TWO_COLUMN_WEIGHTS = listOf(41, 59)

    /** Gap between adjacent columns. */
    const val COLUMN_GAP_DP = 10

    /** Columns after the first reserve a 1dp border plus 10dp inner padding. */
    const val SECONDARY_COLUMN_BORDER_DP = 1
    const val SECONDARY_COLUMN_PADDING_START_DP = 10

    @JvmStatic
    fun columnCount(frameWidthDp: Int): ColumnCount = when {
        frameWidthDp <= 640 -> ColumnCount.ONE
        frameWidthDp <= 999 -> ColumnCount.TWO
        else -> ColumnCount.THREE
    }

    /** True when the viewport is short and wide (landscape). */
    @JvmStatic
    fun isShortLandscape(frameWidthDp: Int, frameHeightDp: Int): Boolean =
        frameHeightDp <= SHORT_LANDSCAPE_MAX_HEIGHT_DP &&
            frameWidthDp >= SHORT_LANDSCAPE_MIN_WIDTH_DP

    /** Which column a rectangle belongs to; drives the non-first-column
     *  left border + 10dp inner padding. */
    enum class Kind { CHANNELS, PROGRAMS, DESCRIPTION, SINGLE }

    data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
        val right: Int get() = x + width
        val bottom: Int get() = y + height
    }

    data class Column(
        val kind: Kind,
        val outer: Rect,
        /** Content box after the inter-column border + 10dp inner padding. */
        val content: Rect,
    )

    data class Layout(
        val frameInsetDp: Int,
        val outer: Rect,
        /** Content inside the frame padding (Y 8/top, X 6). */
        val content: Rect,
        /** Columns region, above the footer and its top margin. */
        val columnsArea: Rect,
        val footer: Rect,
        val columns: List<Column>,
    )

    /**
     * Compute the full Columns geometry for a viewport.
     *
     * @param paddingBottomDp Bottom padding inside the frame; negative values
     *   count as 0.
     */
    @JvmStatic
    @JvmOverloads
    fun layout(
        frameWidthDp: Int,
        frameHeightDp: Int,
        paddingBottomDp: Int = 0,
    ): Layout {
        /**
         * Keyed on the raw width with the same 640 cut-off as one column, so a frame that gets two
         * or more columns always gets the wide inset.
         */
        val inset = if (frameWidthDp > 640) WIDE_INSET_DP else NARROW_INSET_DP
        val frameWidth = frameWidthDp.coerceAtLeast(0)
        val frameHeight = frameHeightDp.coerceAtLeast(0)
        /**
         * Each side's inset is capped by what is left, so the outer width and height are never
         * negative: a 10dp wide frame gives insets 8 and 2 and width 0.
         */
        val insetX = inset.coerceAtMost(frameWidth)
        val insetRight = inset.coerceAtMost(frameWidth - insetX)
        val insetY = inset.coerceAtMost(frameHeight)
        val insetBottom = inset.coerceAtMost(frameHeight - insetY)
        val outer = Rect(
            x = insetX,
            y = insetY,
            width = frameWidth - insetX - insetRight,
            height = frameHeight - insetY - insetBottom,
        )
        val shortLandscape = isShortLandscape(frameWidthDp, frameHeightDp)
        val paddingTop = if (shortLandscape) SHORT_LANDSCAPE_PADDING_TOP_DP else PADDING_TOP_DP
        val padBottom = paddingBottomDp.coerceAtLeast(0)
        /**
         * Padding is clamped in the same way, left before right and top before bottom, so the
         * content box can shrink to zero but never go negative.
         */
        val padLeft = PADDING_SIDE_DP.coerceIn(0, outer.width)
        val padRight = PADDING_SIDE_DP.coerceIn(0, outer.width - padLeft)
        val padTop = paddingTop.coerceIn(0, outer.height)
        val padBottomClamped = padBottom.coerceIn(0, outer.height - padTop)
        val content = Rect(
            x = outer.x + padLeft,
            y = outer.y + padTop,
            width = outer.width - padLeft - padRight,
            height = outer.height - padTop - padBottomClamped,
        )

        /**
         * The footer claims height first, then the margin takes what remains and the columns get
         * the rest. A 50dp content height with the regular sizes gives footer 50, margin 0 and
         * columns 0.
         */
        val footerHeight = (if (shortLandscape) SHORT_LANDSCAPE_FOOTER_HEIGHT_DP else FOOTER_HEIGHT_DP)
            .coerceIn(0, content.height)
        val footerMarginTop = (if (shortLandscape) {
            SHORT_LANDSCAPE_FOOTER_MARGIN_TOP_DP
        } else {
            FOOTER_MARGIN_TOP_DP
        }).coerceIn(0, content.height - footerHeight)
        val columnsHeight = (content.height - footerMarginTop - footerHeight).coerceAtLeast(0)
        val columnsArea = Rect(content.x, content.y, content.width, columnsHeight)
        /**
         * Anchored to the content bottom, so it never overlaps the columns area.
         */
        val footer = Rect(
            x = content.x,
            y = content.bottom - footerHeight,
            width = content.width,
            height = footerHeight,
        )

        val count = columnCount(frameWidthDp)
        val kinds: List<Kind>
        val weights: List<Int>
        when (count) {
            ColumnCount.ONE -> {
                kinds = listOf(Kind.SINGLE)
                weights = listOf(1)
            }
            ColumnCount.TWO -> {
                kinds = listOf(Kind.CHANNELS, Kind.PROGRAMS)
                weights = TWO_COLUMN_WEIGHTS
            }
            ColumnCount.THREE -> {
                kinds = listOf(
                    Kind.CHANNELS,
                    Kind.PROGRAMS,
                    Kind.DESCRIPTION,
                )
                weights = THREE_COLUMN_WEIGHTS
            }
        }
        val gapCount = kinds.size - 1
        /**
         * Gaps come out before weighting. For a 1280dp frame: outer 1264, content 1252, available
         * 1232, widths 369, 443 and 420.
         */
        val availableWidth = (columnsArea.width - gapCount * COLUMN_GAP_DP).coerceAtLeast(0)
        val widths = distributeDeterministically(availableWidth, weights)

        val columns = ArrayList<Column>(kinds.size)
        var x = columnsArea.x
        kinds.forEachIndexed { index, kind ->
            val width = widths[index]
            val outerRect = Rect(x, columnsArea.y, width, columnsArea.height)
            // Only columns after the first reserve the 1dp border plus 10dp padding, 11dp in all.
            // A single column has no neighbour to its left.
            val innerInset = if (kind == Kind.CHANNELS || kind == Kind.SINGLE) {
                0
            } else {
                SECONDARY_COLUMN_BORDER_DP + SECONDARY_COLUMN_PADDING_START_DP
            }
            val content = Rect(
                x = outerRect.x + innerInset,
                y = outerRect.y,
                width = (width - innerInset).coerceAtLeast(0),
                height = outerRect.height,
            )
            columns += Column(kind, outerRect, content)
            x += width + COLUMN_GAP_DP
        }

        /**
         * Reports the chosen inset, which may be larger than the one applied to a tiny frame.
         */
        return Layout(
            frameInsetDp = inset,
            outer = outer,
            content = content,
            columnsArea = columnsArea,
            footer = footer,
            columns = columns,
        )
    }

    /**
     * Split [totalWidth] across [weights] with integer division: every column
     * but the last gets the floor of its share, and the last column takes
     * whatever is left so the result sums exactly to [totalWidth].
     */
    private fun distributeDeterministically(
        totalWidth: Int,
        weights: List<Int>,
    ): List<Int> {
        if (weights.isEmpty()) return emptyList()
        val totalWeight = weights.sum()
        // Returns one zero per weight, so callers can still index the result by column.
        if (totalWeight <= 0 || totalWidth <= 0) {
            return weights.map { 0 }
        }
        val result = IntArray(weights.size)
        var used = 0
        for (index in 0 until weights.size - 1) {
            // Widened to Long so the width times the weight cannot overflow Int before the
            // division.
            val value = (totalWidth.toLong() * weights[index] / totalWeight).toInt()
            result[index] = value
            used += value
        }
        // The last column takes the remainder.
        result[weights.size - 1] = (totalWidth - used).coerceAtLeast(0)
        return result.toList()
    }
}
