/*
 * Wraps a MobileChoiceSheetView for the live player's portrait options. It turns Row lists into
 * sheet items, with section rows becoming read-only headers, and passes the chosen index back
 * through Pick.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.ui.mobile.MobileChoiceSheetView

/** The live player's options sheet in portrait: menu actions, option values and stream stats. */
class MobileLivePlayerSheet(private val sheet: MobileChoiceSheetView) {

    /**
     * A row marked as a section becomes a read-only header item in the sheet.
     */
    class Row @JvmOverloads constructor(val label: String, val value: String, val section: Boolean = false)

    fun interface Pick {
        fun onPick(index: Int)
    }

    fun onDismiss(listener: Runnable) {
        sheet.onDismiss = { listener.run() }
    }

    fun isOpen(): Boolean = sheet.isOpen

    fun dismiss() = sheet.dismiss()

    fun showActions(title: String, rows: List<Row>, pick: Pick) =
        sheet.showActions(title, "", null, items(rows), ACTION_ROW_HEIGHT_DP) { pick.onPick(it) }

    /**
     * The subtitle is the selected row's label, or empty when selected is out of range.
     */
    fun showValues(title: String, rows: List<Row>, selected: Int, pick: Pick) =
        sheet.show(title, rows.getOrNull(selected)?.label.orEmpty(), items(rows), selected) { pick.onPick(it) }

    fun showStats(title: String, intro: String, rows: List<Row>) =
        sheet.showReport(title, intro, items(rows), MobileChoiceSheetView.REPORT_ROW_HEIGHT_DP, null, false, emptyList())

    /** Refreshes the open stats in place; false when the rows no longer match. */
    fun updateStats(rows: List<Row>): Boolean = sheet.updateValues(rows.map { it.value })

    /**
     * The section flag sets both section and readOnly, so headers cannot be picked.
     */
    private fun items(rows: List<Row>) = rows.map {
        MobileChoiceSheetView.Item(it.label, it.value, section = it.section, readOnly = it.section)
    }

    private companion object {
        const val ACTION_ROW_HEIGHT_DP = 52
    }
}
