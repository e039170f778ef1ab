/*
 * A horizontal bar of tappable text hints. Each render call grows a pool of separator and segment
 * TextView pairs as needed, fills the first slots with the given segments and hides the rest;
 * slots are never removed, so the bar can be re-rendered with any count. A segment's Runnable is
 * stored in its view tag and run from the click listener through runSegment.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R

/**
 * 横排提示条:按段渲染文本,除第一段外每段前显示分隔符;
 * 点击段时运行挂在其 tag 上的 Runnable。
 */
class RemoteHintBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** 一段提示:[text] 是实际展示的字符串(调用方已拼好),[action] 是点击回调。 */
    class Segment(val text: CharSequence, val action: Runnable?)

    /** 段绑定回调,供宿主对每个段视图做额外处理。 */
    interface SegmentBinder {
        fun bind(view: View)
    }

    /** 内部预留槽;render 只填前 N 段,多余的 setVisibility(GONE)。 */
    private val segments = mutableListOf<TextView>()
    /**
     * Kept index-aligned with segments, because addPair always appends one of each.
     */
    private val separators = mutableListOf<TextView>()

    private var binder: SegmentBinder? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /** 设置段绑定回调并立即作用于已有段;之后新增的段也会经它绑定。 */
    fun setSegmentBinder(binder: SegmentBinder?) {
        this.binder = binder
        // Passing null only clears the stored binder; views that were already bound keep whatever
        // it did to them.
        segments.forEach { binder?.bind(it) }
    }

    fun render(vararg parts: Segment) {
        render(parts.toList())
    }

    /**
     * 按给定段数填充槽位;段数 < 槽位数时多余的隐藏。
     * 除第一段外,每段前显示一个分隔符。
     */
    fun render(parts: List<Segment>) {
        // 扩展槽位
        while (segments.size < parts.size) addPair()

        for (i in segments.indices) {
            val part = parts.getOrNull(i)
            val seg = segments[i]
            if (part == null) {
                seg.visibility = View.GONE
                // The separator at the same index is hidden too, so a shorter list leaves no stray
                // separator.
                separators[i].visibility = View.GONE
            } else {
                // The tag is rewritten on every render, so a reused slot never runs an earlier
                // action; a null action leaves runSegment doing nothing.
                seg.tag = part.action
                seg.text = part.text
                // 有 action 才 clickable
                seg.isClickable = part.action != null
                seg.visibility = View.VISIBLE
                // 第一段前不要分隔符
                separators[i].visibility = if (i == 0) View.GONE else View.VISIBLE
            }
        }
    }

    /** 执行 view tag 上挂的 Runnable(若有)。 */
    fun runSegment(view: View) {
        (view.tag as? Runnable)?.run()
    }

    private fun addPair() {
        val sep = make(R.style.AnyPlayer2_Text_HintSeparator)
        sep.setText(R.string.anyplayer2_hint_separator)
        sep.visibility = View.GONE
        // The separator goes in before its segment, so the children alternate separator and
        // segment, and render hides the first separator.
        addView(sep)
        separators += sep

        val tv = make(R.style.AnyPlayer2_Text_HintSegment)
        tv.visibility = View.GONE
        tv.setOnClickListener { v -> runSegment(v) }
        addView(tv)
        segments += tv
        binder?.bind(tv)
    }

    /** 按样式创建提示 TextView:宽度自适应、高度撑满、垂直居中,且不抢焦点。 */
    private fun make(styleRes: Int): TextView = TextView(context, null, 0, styleRes).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
        isFocusableInTouchMode = false
    }
}
