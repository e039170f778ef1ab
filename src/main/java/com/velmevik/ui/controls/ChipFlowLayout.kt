/*
 * Lays out chips in wrapping rows. onMeasure measures each visible child against the inner width
 * and passes the sizes and margins to ChipFlowMeasurePolicy.layout, which returns a position for
 * each chip and the content height. Those positions are cached in `positions` by child index, and
 * onLayout places each visible child at its cached left and top with its measured size. So
 * onLayout relies on the measure pass that ran before it. The height is the content height plus
 * the bottom padding, resolved against the height spec.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A small flow layout for chips: every chip keeps its natural size and the chips
 * wrap to as many rows as the content needs.
 */
class ChipFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Holds the (left, top) of each child in child-index order, and is rebuilt on every measure.
     */
    private val positions = mutableListOf<Pair<Int, Int>>()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val innerWidth = width - paddingStart - paddingEnd

        val chips = buildList(childCount) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == View.GONE) {
                    // A GONE child still gets a zero-sized placeholder with its last flag false,
                    // so list indices keep matching child indices.
                    add(ChipFlowMeasurePolicy.Chip(0, 0, 0, 0, 0, false))
                    continue
                }
                // This cast is why the layout-params overrides below always produce
                // MarginLayoutParams.
                val lp = child.layoutParams as MarginLayoutParams
                // AT_MOST, not EXACTLY: a chip keeps its natural width but never
                // grows wider than the bar.
                child.measure(
                    MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                add(
                    ChipFlowMeasurePolicy.Chip(
                        child.measuredWidth,
                        child.measuredHeight,
                        lp.marginStart,
                        lp.marginEnd,
                        lp.topMargin
                    )
                )
            }
        }

        // The flow math lives in ChipFlowMeasurePolicy; here the height spec is
        // resolved around its result.
        val measured = ChipFlowMeasurePolicy.layout(
            width,
            paddingStart,
            paddingEnd,
            paddingTop,
            chips
        )
        // Clearing first stops stale entries from an earlier pass with more children from
        // lingering.
        positions.clear()
        positions += measured.positions

        // resolveSize caps an AT_MOST spec and takes an EXACTLY size as given. For example,
        // content 120 plus padding 8 gives 128, and under AT_MOST 100 the result is 100.
        setMeasuredDimension(
            width,
            resolveSize(measured.contentHeight + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // Any child with no cached position is skipped, for example one added since the last
            // measure.
            val (left, top) = positions.getOrNull(i) ?: continue
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams =
        MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
