package com.velmevik.ui.activities.main.settings.drawer

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import com.velmevik.R

/** Rows area of the drawer: inset for TV choice dialogs, and a short tail after the last row. */
internal class NicePlayerSettingsModalContent(private val rows: ScrollView, private val hint: TextView) {
    private var choice = false

    fun apply(choiceModal: Boolean) {
        choice = choiceModal
        val inset = if (choiceModal) dp(8) else 0
        rows.setPadding(rows.paddingLeft, inset, rows.paddingRight, inset)
        rows.clipToPadding = !choiceModal
        hint.maxLines = if (choiceModal) 2 else Int.MAX_VALUE
    }

    fun addSnapTail(list: LinearLayout) {
        list.addView(Space(list.context), LinearLayout.LayoutParams(1,
            list.resources.getDimensionPixelSize(R.dimen.anyplayer2_set_rows_snap_tail)))
    }

    /** A choice dialog whose rows all fit never scrolls. */
    fun keepsFocusPosition(list: LinearLayout, focused: View): Boolean =
        choice && focused.parent === list && list.height <= rows.height - rows.paddingTop - rows.paddingBottom

    private fun dp(value: Int) = (value * rows.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        /** Top of the rows list in the scroll view's content coordinates. */
        @JvmStatic
        fun rowsOffset(scroll: ScrollView, list: LinearLayout): Int {
            var top = 0
            var view: View = list
            while (view !== scroll) {
                top += view.top
                view = view.parent as? View ?: break
            }
            return top
        }
    }
}
