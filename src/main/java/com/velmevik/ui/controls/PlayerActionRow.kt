/*
 * Paints one action row for its selected or unselected state: background fill, a 1.02 focus scale
 * when selected, and colours for the icon, label and value TextViews, each picked by
 * PlayerActionRowStyle from the palette the caller passes in.
 */
package com.velmevik.ui.controls

import android.view.View
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.player.PlayerActionRowStyle
import com.velmevik.ui.theme.AnyPlayer2Motion
import kotlin.jvm.JvmStatic

/**
 * action 行的选中态绘制:背景填充、聚焦缩放,以及图标 / 标签 / 值三列的文字颜色与值透明度。
 * 调用方维护 selected 状态并传入色板,本对象只负责视觉。
 */
internal object PlayerActionRow {

    @JvmStatic
    fun paint(
        row: View,
        selected: Boolean,
        accent: Int,
        onAccent: Int,
        textPrimary: Int,
        textSecondary: Int,
        textTertiary: Int,
    ) {
        row.setBackgroundColor(PlayerActionRowStyle.fillArgb(selected, accent))
        AnyPlayer2Motion.focusScale(row, selected, 1.02f)

        // The row must contain all three of these ids, or the call fails on the missing view.
        row.findViewById<TextView>(R.id.iconTv_AnyPlayer2PlayerAction)
            .setTextColor(PlayerActionRowStyle.iconArgb(selected, onAccent, textSecondary))
        row.findViewById<TextView>(R.id.labelTv_AnyPlayer2PlayerAction)
            .setTextColor(PlayerActionRowStyle.labelArgb(selected, onAccent, textPrimary))

        val value = row.findViewById<TextView>(R.id.valueTv_AnyPlayer2PlayerAction)
        value.setTextColor(PlayerActionRowStyle.valueArgb(selected, onAccent, textTertiary))
        // Only the value column also changes alpha, so it can be dimmed apart from its colour.
        value.alpha = PlayerActionRowStyle.valueAlpha(selected)
    }
}
