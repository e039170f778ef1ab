package com.velmevik.ui.activities.main.settings.drawer

import android.view.Gravity
import android.view.View
import com.velmevik.ui.controls.LiveBlockHeader

/** TV header of the visible screen: centred over a compact dialog, at the start over a page. */
internal object NicePlayerSettingsHeader {
    @JvmStatic
    fun apply(header: View, modal: Boolean) {
        val density = header.resources.displayMetrics.density
        val inset = ((if (modal) 20 else 14) * density + 0.5f).toInt()
        header.setPaddingRelative(inset, header.paddingTop, inset, header.paddingBottom)
        LiveBlockHeader.title(header).gravity =
            (if (modal) Gravity.CENTER_HORIZONTAL else Gravity.START) or Gravity.CENTER_VERTICAL
    }
}
