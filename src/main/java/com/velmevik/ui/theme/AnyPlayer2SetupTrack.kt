/*
 * Draws a row of pill labels for the setup steps, vertically centred, with the pill at the current
 * index in accent colours. Every bind discards the old pills and builds new ones from the list.
 */
package com.velmevik.ui.theme

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R

/** The step track of the setup screens: one pill per step, the current one in the accent. */
class AnyPlayer2SetupTrack @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * An index outside the list, for example -1, leaves every pill unlit. An empty list leaves the
     * track empty.
     */
    fun bind(steps: List<String>, current: Int) {
        removeAllViews()
        val gap = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_track_gap)
        val pad = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_track_pad)
        steps.forEachIndexed { i, label ->
            val on = i == current
            val step = TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                setPadding(pad, 0, pad, 0)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.anyplayer2_ts_caption))
                setTextColor(if (on) AnyPlayer2Theme.onAccent() else context.getColor(R.color.anyplayer2_text_secondary))
                background = AnyPlayer2Focus.fill(context, 99f,
                    if (on) AnyPlayer2Theme.accent() else context.getColor(R.color.anyplayer2_surface_2))
            }
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_track_h))
            // The gap goes only before the second and later pills, so the row starts flush.
            if (i > 0) lp.marginStart = gap
            addView(step, lp)
        }
    }
}
