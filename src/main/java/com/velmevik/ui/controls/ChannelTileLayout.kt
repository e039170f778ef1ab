package com.velmevik.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.velmevik.ui.activities.main.playlist.channels.LiveTileFrame

/**
 * The live-channel tile's two-child vertical stack -- the fixed-ratio card over its
 * label -- as a single [ViewGroup].
 *
 * Child 0 is the card: it takes its proportional height while that height fits the
 * cell, and otherwise shrinks within it. Child 1 is the label: it keeps its natural
 * height and the card gives up what the label needs.
 */
class ChannelTileLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private val card: View get() = getChildAt(CARD)
    private val label: View get() = getChildAt(LABEL)

    /** The card's height after the last measure -- what onLayout places the label under. */
    private var cardHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Without both the card and the label, just take the spec sizes.
        if (childCount < LABEL + 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            )
            return
        }

        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Padding wider than the view clamps to 0, so no child spec gets a negative size.
        val innerWidth = (width - paddingStart - paddingEnd).coerceAtLeast(0)

        // The label must word-wrap BEFORE it is sized: its natural height grows with
        // its line count, and that is what the card has to give up.
        val labelLp = label.layoutParams as MarginLayoutParams
        // The exact inner width makes the label wrap as it will be laid out. The UNSPECIFIED
        // height lets it report every line.
        label.measure(
            MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        // Margins count too, so the card gives up the label's margins as well as its text height.
        val labelBlock = label.measuredHeight + labelLp.topMargin + labelLp.bottomMargin

        // The pure policy sizes the card from the height spec's size and mode.
        val m = ChannelTileMeasurePolicy.measure(
            width = width,
            heightSize = MeasureSpec.getSize(heightMeasureSpec),
            heightExactly = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY,
            heightUnspecified = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED,
            start = paddingStart,
            end = paddingEnd,
            top = paddingTop,
            bottom = paddingBottom,
            labelBlock = labelBlock,
            proportionalCardHeight = LiveTileFrame.cardHeight(innerWidth)
        )
        cardHeight = m.cardHeight

        // The card is measured last because its height depends on the label block measured above.
        card.measure(
            MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY)
        )

        // Width is the spec size in every mode. Height comes from the policy.
        setMeasuredDimension(width, m.measuredHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount < LABEL + 1) return
        val left = paddingStart

        card.layout(left, paddingTop, left + card.measuredWidth, paddingTop + cardHeight)

        val labelLp = label.layoutParams as MarginLayoutParams
        // Only the top margin moves the label. Its bottom margin counts solely in the measured
        // height.
        val labelTop = paddingTop + cardHeight + labelLp.topMargin
        label.layout(
            left, labelTop,
            left + label.measuredWidth, labelTop + label.measuredHeight
        )
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams =
        MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    /**
     * Plain LayoutParams are rejected so they get converted, which keeps the MarginLayoutParams
     * casts above valid.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    private companion object {
        /** Child 0: the fixed-ratio card. */
        const val CARD = 0

        /** Child 1: the label the card yields height to. */
        const val LABEL = 1
    }
}
