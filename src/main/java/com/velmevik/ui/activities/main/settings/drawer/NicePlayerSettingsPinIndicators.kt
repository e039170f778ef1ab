package com.velmevik.ui.activities.main.settings.drawer

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R

/** The PIN field row: the field label at the start, the entry dots at the end. */
internal object NicePlayerSettingsPinIndicators {
    @JvmStatic
    fun apply(header: LinearLayout, label: TextView, dots: LinearLayout) {
        val density = header.resources.displayMetrics.density
        header.minimumHeight = (44 * density + 0.5f).toInt()
        label.setTextColor(header.context.getColor(R.color.anyplayer2_text_secondary))
        dots.setPaddingRelative((12 * density + 0.5f).toInt(), 0, 0, 0)
        dots.layoutDirection = View.LAYOUT_DIRECTION_LTR
    }
}
