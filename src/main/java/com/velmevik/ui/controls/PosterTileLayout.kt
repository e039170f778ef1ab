/*
 * A ViewGroup that stacks a poster card above one or more labels, all at the inner width.
 * onMeasure gives each child EXACTLY specs taken from its layoutParams.height and caches the card
 * size in cardW and cardH. onLayout reuses those cached sizes to place the card at the top padding
 * and each label below it, advancing by the label's vertical margins. Both passes fall back when
 * there are fewer than two children.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * 海报卡片 + 标签的竖排布局:children[0] 为卡片,宽度占满内边距内的宽度,高度取
 * LayoutParams.height 的**显式像素**;children[1..] 为标签,同宽,高度同样取 LayoutParams.height
 * 的显式像素并累计上下 margin;父 onMeasure 自己算总高度。
 */
class PosterTileLayout @JvmOverloads constructor(
    context: Context,
    attrs: android.util.AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    /** 取 children[0] —— 调用方约定 children[0]=poster card,[1..]=labels。 */
    private val card: View get() = getChildAt(CARD)

    /**
     * Written by onMeasure and read by onLayout, so layout relies on a prior measure pass.
     */
    private var cardW = 0
    private var cardH = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount < 2) {
            // 退化:子项不足两个时直接取 spec 尺寸
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Replaces what super measured with the raw spec sizes, whatever the spec mode.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
            return
        }

        val availW = MeasureSpec.getSize(widthMeasureSpec)
        val padW = paddingStart + paddingEnd

        // 测 card:宽度 = spec 宽度 - 左右 padding,用满;高度由 LayoutParams 给(像素)
        cardW = (availW - padW).coerceAtLeast(0)
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so they become a zero height here;
        // only an explicit pixel height gives the card any size.
        cardH = card.layoutParams.height.coerceAtLeast(0)
        card.measure(
            MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(cardH, MeasureSpec.EXACTLY),
        )

        // 测 labels:与 card 同宽,高度按 LayoutParams.height 显式像素
        var labelsH = 0
        for (i in 1 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            val h = lp.height.coerceAtLeast(0)
            child.measure(
                MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
            )
            // Example: a 40px label with margins of 4 and 6 adds 50 to labelsH.
            labelsH += lp.topMargin + h + lp.bottomMargin
        }

        val totalH = paddingTop + cardH + labelsH + paddingBottom
        // Width ends as the spec size either way, because availW holds that same value; height
        // takes an EXACTLY spec, otherwise totalH, e.g. padding 8+8, card 300 and labels 50 give
        // 366.
        val w = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(widthMeasureSpec) else availW
        val h = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(heightMeasureSpec) else totalH
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount < 2) return
        val offsetX = paddingStart
        card.layout(offsetX, paddingTop, offsetX + cardW, paddingTop + cardH)
        var curY = paddingTop + cardH
        for (i in 1 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            val top = curY + lp.topMargin
            // Horizontal margins are ignored; every label starts at paddingStart.
            child.layout(offsetX, top, offsetX + child.measuredWidth, top + child.measuredHeight)
            curY = top + child.measuredHeight + lp.bottomMargin
        }
    }

    override fun generateLayoutParams(attrs: android.util.AttributeSet?): LayoutParams =
        MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    /**
     * Makes addView convert foreign params, so the MarginLayoutParams casts in measure and layout
     * hold.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    private companion object {
        /** children[] 约定索引:0=poster card,1=label。 */
        const val CARD = 0
        const val LABEL = 1
    }
}
