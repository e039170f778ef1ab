package com.velmevik.ui.mobile.library

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velmevik.R
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * Раскладка панели «Медиатеки»: на планшете — карточка у правого нижнего края
 * с отступами, на телефоне — шит на всю ширину снизу.
 */
object TabletLibraryPanel {
    @JvmStatic
    fun apply(act: Activity, panel: View, scrim: View, grip: View?, tablet: Boolean, columnPinned: Boolean) {
        val d = act.resources.displayMetrics.density
        // Non-FrameLayout params make the whole call a no-op, and the scrim is left untouched.
        val lp = panel.layoutParams as? FrameLayout.LayoutParams ?: return
        if (tablet) {
            lp.width = dp(d, TabletLibraryLayout.PANEL_WIDTH_DP)
            lp.gravity = Gravity.END or Gravity.BOTTOM
            // Отступ от краёв кадра.
            lp.marginEnd = dp(d, TabletLibraryLayout.GUTTER_DP)
            lp.bottomMargin = dp(d, TabletLibraryLayout.GUTTER_DP)
            panel.setBackgroundResource(R.drawable.bg_tablet_live_panel)
        } else {
            // Мобильный шит на всю ширину.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            lp.marginEnd = 0
            lp.bottomMargin = 0
            panel.setBackgroundResource(R.drawable.bg_mobile_live_sheet)
        }
        // Reassigning the params triggers a relayout; mutating them alone does not.
        panel.layoutParams = lp
        // Only the full-width phone sheet shows a grip.
        grip?.visibility = if (tablet) View.GONE else View.VISIBLE

        // На планшете вуаль начинается у каталога, а не у левого края экрана.
        (scrim.layoutParams as? FrameLayout.LayoutParams)?.let { scrimLp ->
            scrimLp.marginStart = if (tablet) dp(d, TabletLibraryLayout.scrimLeftDp(columnPinned)) else 0
            scrim.layoutParams = scrimLp
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 420 dp at density 2.625 is 1102.5, which becomes
     * 1103 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).roundToInt()

    /** Высота родителя без паддингов в dp; пока она не известна — высота экрана из конфигурации. */
    @JvmStatic
    fun availableHeightDp(act: Activity, panel: View): Int {
        val parent = panel.parent as? View
        // Before the first layout the parent height is 0, so the configuration fallback below
        // applies.
        val h = if (parent == null) 0 else parent.height - parent.paddingTop - parent.paddingBottom
        if (h <= 0) return act.resources.configuration.screenHeightDp
        return (h / act.resources.displayMetrics.density).roundToInt()
    }

    @JvmStatic
    fun setHeight(act: Activity, panel: View, heightDp: Int) {
        val px = (heightDp * act.resources.displayMetrics.density).roundToInt()
        val lp = panel.layoutParams
        // Skipping an unchanged height avoids a redundant layout pass.
        if (lp.height == px) return
        lp.height = px
        panel.layoutParams = lp
    }
}
