/*
 * Builds check-marked choice rows for a settings panel and updates them. create inflates a row and
 * sizes its mark once. selected is then called on that row to show or hide the mark and recolor
 * it.
 */
package com.velmevik.ui.mobile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velmevik.R
import kotlin.math.ceil

/**
 * 设置面板中带勾选标记的单选行：提供创建行与设置选中态两个方法。
 */
object NicePlayerSettingsChoiceRow {

    /** 创建带勾选标记的设置行。 */
    fun create(parent: ViewGroup): View {
        // attachToRoot is false, so the caller adds the returned row to parent itself.
        val row = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_niceplayer_settings_choice, parent, false)
        // Width of the mark: at least 20dp, or the measured width of its text if that is larger.
        val mark = row.findViewById<TextView>(R.id.markV_MobileChoice)
        // Converts 20dp to whole pixels: density 2.75 gives 55 + 0.5 = 55.5, which truncates to
        // 55.
        val minW = (20f * row.resources.displayMetrics.density + 0.5f).toInt()
        val lp = mark.layoutParams
        lp.width = maxOf(minW, ceil(mark.paint.measureText(mark.text.toString()).toDouble()).toInt())
        mark.layoutParams = lp
        return row
    }

    /**
     * 设置选中态：选中时显示勾选标记，否则隐藏（保留占位）；标记文字颜色设为 [accent]。
     */
    fun selected(row: View, selected: Boolean, accent: Int) {
        row.isSelected = selected
        val mark = row.findViewById<TextView>(R.id.markV_MobileChoice)
        // INVISIBLE keeps the mark's width, so the row text stays put when selection changes.
        mark.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        mark.setTextColor(accent)
    }
}
