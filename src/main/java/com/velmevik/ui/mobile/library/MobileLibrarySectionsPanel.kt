/*
 * Shows a section menu over a scrim: tapping the scrim calls onDismiss, and the panel's rows are
 * rebuilt from LibrarySections on each render() call. render() sets the two heading texts and
 * fonts, clears the row container, then inflates one TextView per item using the current ExitLock
 * state. Enabled rows report their id through onSection, while disabled rows stay visible but
 * dimmed and inert. Rows are not updated on their own, so render() must be called again after the
 * lock state changes.
 */
package com.velmevik.ui.mobile.library

import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.ui.activities.main.home.ExitLock
import com.velmevik.ui.activities.main.library.LibrarySections
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * The section menu of the mobile Library. Rows come from LibrarySections for the
 * current lock state; a locked item renders disabled, not hidden.
 */
class MobileLibrarySectionsPanel(
    private val root: View,
    private val onSection: (LibrarySections.Id) -> Unit,
    private val onDismiss: () -> Unit,
) {

    private val panel    = root.findViewById<View>(R.id.sectionsCl_MobileLibraryFrag)
    private val rowsLl   = root.findViewById<LinearLayout>(R.id.sectionsRowsLl_MobileLibraryFrag)
    private val scrimV   = root.findViewById<View>(R.id.sectionsScrimV_MobileLibraryFrag)

    init {
        scrimV.setOnClickListener { onDismiss() }
        panel.setOnClickListener {}   // swallow taps so they don't reach the scrim
    }

    /** (Re)build the rows from the current lock state. */
    fun render() {
        val inflater = LayoutInflater.from(root.context)
        val bold     = AnyPlayer2Theme.typeface(root.context)
        root.findViewById<TextView>(R.id.sectionsTitleTv_MobileLibraryFrag).apply {
            text = IPTVApplication.getStringUI(R.string.anyplayer2_section_menu_title)
            setTypeface(bold, Typeface.BOLD)
        }
        root.findViewById<TextView>(R.id.sectionsSwitchTv_MobileLibraryFrag).apply {
            text = IPTVApplication.getStringUI(R.string.anyplayer2_library_categories_panel_title)
            setTypeface(bold, Typeface.NORMAL)
        }

        // Clearing first keeps repeated render() calls from stacking duplicate rows.
        rowsLl.removeAllViews()
        // Lock state is read here, so rows reflect ExitLock only as of the latest call.
        LibrarySections.items(ExitLock.isEnabled(), ExitLock.hasPassword()).forEachIndexed { i, item ->
            val tv = inflater.inflate(R.layout.item_mobile_section_row, rowsLl, false) as TextView
            tv.text       = IPTVApplication.getStringUI(item.titleRes)
            tv.setTypeface(bold, Typeface.NORMAL)
            // let the row grow to fit its text over as many lines as needed
            tv.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // minHeight keeps short titles at the standard row height, while unlimited lines and
            // no ellipsis let long titles wrap instead of being cut off.
            tv.minHeight  = root.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_lib_drawer_nav_row_h)
            tv.maxLines   = Int.MAX_VALUE
            tv.ellipsize  = null
            tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                root.resources.getDimension(R.dimen.anyplayer2_mobile_ts_lib_drawer_nav_row),
            )
            val padH = root.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_lib_drawer_nav_row_pad)
            val padV = root.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_lib_drawer_gap)
            tv.setPaddingRelative(padH, padV, padH, padV)
            tv.isEnabled  = item.enabled
            // A disabled row keeps its place in the menu and is drawn at 40% opacity.
            tv.alpha      = if (item.enabled) 1f else DISABLED_ALPHA
            // Only rows after the first get a top margin, so three rows get two gaps.
            if (i > 0) tv.topMargin(R.dimen.anyplayer2_mobile_live_section_row_gap)
            // Disabled rows get no listener and isEnabled is false, so taps on them do nothing.
            if (item.enabled) tv.setOnClickListener { onSection(item.id) }
            rowsLl.addView(tv)
        }
    }

    private fun View.topMargin(rDimen: Int) {
        // Rows inflated with rowsLl as parent carry LinearLayout params, which are margin params,
        // so this cast holds for them.
        val lp = layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = root.resources.getDimensionPixelSize(rDimen)
        layoutParams = lp
    }

    private companion object {
        const val DISABLED_ALPHA = 0.4f
    }
}
