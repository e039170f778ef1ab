/*
 * Builds the live-TV sections drawer, with one row for each item that LiveSections.items returns
 * for the current exit-lock and library-access state, and a fixed label and icon per section.
 * render must be called to fill or refresh the drawer; it rewrites the title and back hint,
 * discards the old rows and inflates new ones. Enabled rows report their section id through
 * onSection, and taps on the scrim call onDismiss.
 */
package com.velmevik.ui.mobile.live

import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.playlist.LibraryAccessPolicy
import com.velmevik.ui.activities.main.home.ExitLock
import com.velmevik.ui.activities.main.playlist.channels.LiveSections
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Mobile-only drawer for live TV sections.
 *
 * Section items and their access gates come from [LiveSections].
 */
class MobileLiveSectionsPanel(
    private val root: View,
    private val onSection: (LiveSections.Id) -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * These views are looked up once from root and reused by render and the click handlers.
     */
    private val panel: View = root.findViewById(R.id.sectionsCl_MobileLiveFrag)
    private val rowsLl: LinearLayout = root.findViewById(R.id.sectionsRowsLl_MobileLiveFrag)
    private val scrimV: View = root.findViewById(R.id.sectionsScrimV_MobileLiveFrag)

    /**
     * Tapping the scrim behind the panel closes the drawer.
     */
    init {
        scrimV.setOnClickListener { onDismiss() }
        // Taps on the panel itself must not fall through to the scrim.
        panel.setOnClickListener { }
    }

    fun render() {
        val inflater = LayoutInflater.from(root.context)
        root.findViewById<TextView>(R.id.sectionsTitleTv_MobileLiveFrag).let { title ->
            title.text = IPTVApplication.getStringUI(R.string.anyplayer2_section_menu_title)
            title.setTypeface(AnyPlayer2Theme.typeface(title.context), Typeface.BOLD)
        }
        root.findViewById<TextView>(R.id.sectionsBackHintTv_MobileLiveFrag).let { hint ->
            hint.text = IPTVApplication.getStringUI(R.string.anyplayer2_live_sections_back_hint)
            hint.setTypeface(AnyPlayer2Theme.typeface(hint.context), Typeface.NORMAL)
        }
        rowsLl.removeAllViews()
        // Items and their enabled flags are recomputed from ExitLock and LibraryAccessPolicy on
        // each render, so render must run again after either changes.
        val items = LiveSections.items(
            ExitLock.isEnabled(),
            ExitLock.hasPassword(),
            LibraryAccessPolicy.visible()
        )
        for (item in items) {
            val row = inflater.inflate(R.layout.item_mobile_section_row, rowsLl, false) as TextView
            // Fixed per-row labels; only LIBRARY uses the item's own title.
            val labelRes = when (item.id) {
                LiveSections.Id.SEARCH -> R.string.anyplayer2_live_sections_search
                LiveSections.Id.SETTINGS -> R.string.anyplayer2_live_sections_settings
                LiveSections.Id.EXIT -> R.string.anyplayer2_live_sections_exit
                LiveSections.Id.LIBRARY -> item.titleRes
            }
            row.text = IPTVApplication.getStringUI(labelRes)
            val iconRes = when (item.id) {
                LiveSections.Id.SEARCH -> R.drawable.ic_niceplayer_live_search
                LiveSections.Id.SETTINGS -> R.drawable.ic_niceplayer_live_more
                LiveSections.Id.EXIT -> R.drawable.ic_niceplayer_live_left
                LiveSections.Id.LIBRARY -> R.drawable.ic_niceplayer_live_library
            }
            MobileLiveMenuIcon.bind(row, iconRes)
            // Row height, text and padding come from the drawer dimens.
            row.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            row.minimumHeight = root.resources.getDimensionPixelSize(
                R.dimen.anyplayer2_mobile_live_drawer_row_min
            )
            // There is no line cap and no ellipsis, so long labels wrap onto more lines, and the
            // minimum height still lets the row grow.
            row.maxLines = Int.MAX_VALUE
            row.ellipsize = null
            row.setTypeface(AnyPlayer2Theme.typeface(root.context), Typeface.NORMAL)
            row.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                root.resources.getDimension(R.dimen.anyplayer2_mobile_live_drawer_row_text)
            )
            val padX = root.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_drawer_row_pad_x)
            val padY = root.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_drawer_row_pad_y)
            row.setPadding(padX, padY, padX, padY)
            // Disabled items stay visible but are dimmed to DISABLED_ALPHA and get no click
            // listener, so tapping them does nothing.
            row.isEnabled = item.enabled
            row.alpha = if (item.enabled) 1f else DISABLED_ALPHA
            if (item.enabled) row.setOnClickListener { onSection(item.id) }
            rowsLl.addView(row)
        }
    }

    private companion object {
        const val DISABLED_ALPHA = 0.4f
    }
}
