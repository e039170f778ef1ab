/*
 * Supplies the background drawable for compact dialogs: a fill in the given colour with corner
 * radius 16, outlined 1 unit wide in the modal outline colour.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.graphics.drawable.Drawable
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Focus

/** The rounded, outlined surface shared by compact Settings dialogs. */
object NicePlayerSettingsModalSurface {
    @JvmStatic
    fun background(context: Context, color: Int): Drawable =
        AnyPlayer2Focus.fill(context, 16f, color, context.getColor(R.color.niceplayer_settings_modal_outline), 1f)
}
