/*
 * Sets the panel's FrameLayout parameters either for the TV page, pinned below a top inset and
 * past the rail width, or for centred dialogs with capped width and content height. The panel's
 * layoutParams must already be FrameLayout.LayoutParams, or frame's cast throws.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** Panel geometry on TV: the workspace right of the section rail, or a centred compact dialog. */
internal object NicePlayerSettingsPanelFrame {
    private const val RAIL_END_DP = 244
    private const val TOP_DP = 64
    private const val BOTTOM_DP = 16

    @JvmStatic
    fun applyTv(panel: View, width: Int, height: Int) = frame(panel).run {
        this.width = width
        // Example at density 2 with height 1080: 1080 minus 160 gives 920; the result never drops
        // below 1.
        this.height = maxOf(1, height - dp(panel, TOP_DP + BOTTOM_DP))
        gravity = Gravity.START or Gravity.TOP
        setMargins(dp(panel, RAIL_END_DP), dp(panel, TOP_DP), 0, 0)
        // Relative margins take precedence over left and right once set, so they are set
        // explicitly to match.
        marginStart = leftMargin
        marginEnd = 0
    }

    @JvmStatic
    fun applyModal(panel: View, windowWidth: Int) = centre(panel, windowWidth, 520)

    @JvmStatic
    fun applyPinModal(panel: View, windowWidth: Int) = centre(panel, windowWidth, 400)

    private fun centre(panel: View, windowWidth: Int, maxDp: Int) = frame(panel).run {
        // Example at density 2 with windowWidth 800: min(1040, 800 - 96) gives 704.
        width = minOf(dp(panel, maxDp), maxOf(1, windowWidth - dp(panel, 48)))
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        gravity = Gravity.CENTER
        setMargins(0, 0, 0, 0)
        marginStart = 0
        marginEnd = 0
    }

    private fun frame(panel: View) = panel.layoutParams as FrameLayout.LayoutParams

    private fun dp(view: View, value: Int) = (value * view.resources.displayMetrics.density + 0.5f).toInt()
}
