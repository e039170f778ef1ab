/*
 * Inflates the settings row without attaching it. frame() then gives the row a 65dp minimum
 * height, wrap-content height and padding that is smaller on narrow layouts.
 */
package com.velmevik.ui.mobile.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velmevik.R

/** Inflates the shared settings row layout and sizes its frame. */
object NicePlayerSettingsRow {
    /**
     * Passing false uses the parent only for layout params, so the caller adds the row.
     */
    fun create(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.item_niceplayer_settings_row, parent, false)

    /**
     * The view must already have layout params, as create() provides.
     */
    fun frame(view: View, narrow: Boolean) {
        val density = view.resources.displayMetrics.density
        // Minimum row height; taller content still wraps.
        view.minimumHeight = frameDp(density, 65)
        val params = view.layoutParams
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = params
        val horizontal = frameDp(density, if (narrow) 6 else 10)
        val vertical = frameDp(density, if (narrow) 12 else 13)
        view.setPaddingRelative(horizontal, vertical, horizontal, vertical)
    }

    /**
     * 65dp at density 2 gives 130.5, which truncates to 130.
     */
    private fun frameDp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()
}
