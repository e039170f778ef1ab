package com.velmevik.ui.activities.main.settings.drawer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.velmevik.R

/**
 * Behind a compact TV dialog: a frozen picture of the page it opened from, under a shade. A click
 * on the shade dismisses the dialog.
 */
internal class NicePlayerSettingsModalBackdrop(private val host: FrameLayout, panel: View) {
    private val snapshotIv = ImageView(host.context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private val shade = View(host.context).apply {
        setBackgroundColor(context.getColor(R.color.niceplayer_settings_modal_shade))
        isClickable = true
    }
    private var snapshot: Bitmap? = null
    private var onDismiss: Runnable? = null

    init {
        val index = host.indexOfChild(panel).coerceAtLeast(0)
        host.addView(shade, index, FrameLayout.LayoutParams(-1, -1))
        host.addView(snapshotIv, index, FrameLayout.LayoutParams(-1, -1))
        shade.setOnClickListener { onDismiss?.run() }
        clear()
    }

    fun setOnDismiss(onDismiss: Runnable) {
        this.onDismiss = onDismiss
    }

    fun show() {
        if (snapshot == null && shade.visibility != View.VISIBLE && host.width > 0 && host.height > 0) {
            snapshot = Bitmap.createBitmap(host.width, host.height, Bitmap.Config.ARGB_8888).also {
                host.draw(Canvas(it))
            }
            snapshotIv.setImageBitmap(snapshot)
            snapshotIv.visibility = View.VISIBLE
        }
        shade.visibility = View.VISIBLE
    }

    fun clear() {
        discardSnapshot()
        shade.visibility = View.GONE
    }

    /** Drops the picture (it no longer fits after a configuration change); the shade stays. */
    fun discardSnapshot() {
        snapshotIv.setImageDrawable(null)
        snapshotIv.visibility = View.GONE
        snapshot?.recycle()
        snapshot = null
    }
}
