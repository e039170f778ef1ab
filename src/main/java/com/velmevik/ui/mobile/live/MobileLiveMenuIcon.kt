/*
 * Replaces a label's start compound drawable with a tinted copy of the given resource, with its
 * size and text gap taken from dimension resources.
 */
package com.velmevik.ui.mobile.live

import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.velmevik.R

/** Sets a tinted start icon on a label, sized from the menu-icon dimension. */
object MobileLiveMenuIcon {
    fun bind(label: TextView, resource: Int, color: Int = label.currentTextColor) {
        // mutate keeps the tint off other users of the same drawable resource; if the resource
        // cannot be loaded, the label is left untouched.
        val icon = ContextCompat.getDrawable(label.context, resource)?.mutate()?.let {
            DrawableCompat.setTint(it, color)
            it
        } ?: return
        val px = label.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_menu_icon)
        // setCompoundDrawablesRelative draws with the drawable's existing bounds, so the bounds
        // must be set first.
        icon.setBounds(0, 0, px, px)
        label.compoundDrawablePadding =
            label.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_menu_icon_gap)
        label.setCompoundDrawablesRelative(icon, null, null, null)
    }
}
