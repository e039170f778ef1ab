package com.velmevik.ui.activities.main.setup

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.playlistsettings.PlaylistSettingsSyncClient
import com.velmevik.main.playlistsettings.ProfileRestore
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

class SetupWizardFragment : BaseFragment(), OnboardingSurface {
    private lateinit var reTopCardLl: LinearLayout
    private lateinit var reTopIconTv: TextView
    private lateinit var reTopTitleTv: TextView
    private lateinit var reTopNoteTv: TextView
    private lateinit var reTopDividerV: View
    private lateinit var reTopKvLl: LinearLayout
    private lateinit var reSummaryValueTv: TextView
    private lateinit var reUpdatedValueTv: TextView
    private lateinit var reAllRow: View
    private lateinit var reBottomCardLl: LinearLayout
    private lateinit var reBottomIconTv: TextView
    private lateinit var reBottomTitleTv: TextView
    private lateinit var reBottomNoteTv: TextView
    private lateinit var reHintTv: TextView
    private lateinit var reSkipTv: TextView

    private lateinit var rePrimaryTv: TextView

    private var restoreProfile: PlaylistSettingsSyncClient.Profile? = null
    private var restoreProfilesLoaded = false
    private var restoreError = false
    /**
     * Index into restoreRows; only meaningful while restoreZone is 0.
     */
    private var restoreCursor = 0
    /**
     * Focus zone: 0 is the category rows (restoreCursor picks the row), 1 is the skip button, 2 is
     * the primary button.
     */
    private var restoreZone = 0
    private var restoreBusy = false
    private var pointer: AnyPlayer2PointerBridge? = null
    /**
     * A set, so repeated toggles of one category can't push the count past the total.
     */
    private val restoreCategories = LinkedHashSet<String>()
    private val restoreRows = ArrayList<View>()

    private fun paintCheckAllRow(focused: Boolean, accent: Int) {
        val total = ProfileRestore.CATEGORIES.size
        // The box shows checked only when every category is selected, e.g. 5 of 5; with 3 of 5 it
        // stays unchecked and the count reads 3 and 5.
        val all = restoreCategories.size == total
        reAllRow.background = rounded(dp(11), color(R.color.anyplayer2_surface_2), if (focused) accent else Color.TRANSPARENT)
        reAllRow.findViewById<TextView>(R.id.titleTv_AnyPlayer2SetupCheckAll).text =
            getStringUI(R.string.anyplayer2_setup_restore_all)
        reAllRow.findViewById<TextView>(R.id.countTv_AnyPlayer2SetupCheckAll).text =
            getStringUI(R.string.anyplayer2_setup_restore_all_count, restoreCategories.size, total)
        paintCheckBox(reAllRow.findViewById(R.id.checkTv_AnyPlayer2SetupCheckAll), all, accent)
        AnyPlayer2Motion.focusScale(reAllRow, focused, 1.02f)
    }

    private fun paintCategoryRow(row: View, checked: Boolean, focused: Boolean, accent: Int) {
        row.background = rounded(dp(11), color(R.color.anyplayer2_surface_2), if (focused) accent else Color.TRANSPARENT)
        row.findViewById<TextView>(R.id.iconTv_AnyPlayer2SetupCategory).setTextColor(accent)
        paintCheckBox(row.findViewById(R.id.checkTv_AnyPlayer2SetupCategory), checked, accent)
        AnyPlayer2Motion.focusScale(row, focused, 1.02f)
    }

    private fun paintCheckBox(check: TextView, checked: Boolean, accent: Int) {
        // The text holds icon names, not labels; the tint also changes with the checked state.
        check.text = if (checked) "check_box" else "check_box_outline_blank"
        check.setTextColor(if (checked) accent else color(R.color.anyplayer2_text_tertiary))
    }

    private fun renderRestoreCards(device: Boolean, accent: Int) {
        reTopCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), Color.TRANSPARENT)
        reTopCardLl.clipToOutline = true
        reBottomCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), Color.TRANSPARENT)
        reBottomCardLl.clipToOutline = true

        paintCardIcon(reTopIconTv, if (device) "info" else "tv", accent)
        reTopNoteTv.visibility = if (device) View.VISIBLE else View.GONE
        reTopDividerV.visibility = if (device) View.GONE else View.VISIBLE
        reTopKvLl.visibility = if (device) View.GONE else View.VISIBLE

        val profile = restoreProfile
        // With no loaded profile the top card falls back to the device note, the same as the
        // device path.
        if (device || profile == null) {
            reTopTitleTv.text = getStringUI(R.string.anyplayer2_setup_restore_device_note_title)
            reTopNoteTv.text = getStringUI(R.string.anyplayer2_setup_restore_device_note)
            reTopNoteTv.setTextColor(color(R.color.anyplayer2_text_tertiary))
        } else {
            reTopTitleTv.text = deviceLabel(profile)
            reSummaryValueTv.text = summaryShort(profile)
            reUpdatedValueTv.text = dateLabel(profile.updatedAt)
        }

        // An error replaces the categories note in the bottom card.
        if (restoreError) {
            paintCardIcon(reBottomIconTv, "warning", color(R.color.anyplayer2_error))
            reBottomTitleTv.text = getStringUI(R.string.anyplayer2_setup_restore_error_title)
            reBottomNoteTv.text = getStringUI(R.string.anyplayer2_setup_restore_error)
            reBottomNoteTv.setTextColor(color(R.color.anyplayer2_error))
        } else {
            paintCardIcon(reBottomIconTv, "lock", accent)
            reBottomTitleTv.text = getStringUI(R.string.anyplayer2_setup_restore_categories_note_title)
            reBottomNoteTv.text = getStringUI(R.string.anyplayer2_setup_restore_categories_note)
            reBottomNoteTv.setTextColor(color(R.color.anyplayer2_text_tertiary))
        }
    }

    private fun paintCardIcon(icon: TextView, glyph: String, tint: Int) {
        icon.text = glyph
        icon.setTextColor(tint)
        icon.background = rounded(dp(10), color(R.color.anyplayer2_surface_3), Color.TRANSPARENT)
    }

    private fun renderRestoreFooter(device: Boolean, typeface: Typeface) {
        reHintTv.setTypeface(typeface, Typeface.BOLD)
        reHintTv.setText(restoreDpadHint(device))

        reSkipTv.setTypeface(typeface, Typeface.BOLD)
        reSkipTv.text = getStringUI(R.string.anyplayer2_setup_restore_skip)
        // INVISIBLE rather than GONE keeps the footer layout from shifting while busy.
        reSkipTv.visibility = if (restoreBusy) View.INVISIBLE else View.VISIBLE
        // A button only paints focused when it holds the zone and no restore is running.
        paintRestoreButton(reSkipTv, !restoreBusy && restoreZone == 1)

        rePrimaryTv.setTypeface(typeface, Typeface.BOLD)
        // The busy label takes priority over the error's retry label.
        rePrimaryTv.text = getStringUI(
            when {
                restoreBusy -> R.string.anyplayer2_setup_restore_running
                restoreError -> R.string.repeat
                else -> R.string.anyplayer2_setup_restore_apply
            },
        )
        // On the device path the primary button is hidden but keeps its space.
        rePrimaryTv.visibility = if (device) View.INVISIBLE else View.VISIBLE
        rePrimaryTv.alpha = if (restoreBusy) 0.4f else 1f
        paintRestoreButton(rePrimaryTv, !restoreBusy && restoreZone == 2)
    }

    /**
     * Order matters: busy wins over everything, the device path waits for profiles before any
     * focus hint, and a focused button wins over the error and data hints.
     */
    private fun restoreDpadHint(device: Boolean): Int = when {
        restoreBusy -> R.string.anyplayer2_setup_restore_dpad_busy
        device && !restoreProfilesLoaded -> R.string.anyplayer2_setup_restore_dpad_wait
        restoreZone == 1 -> R.string.anyplayer2_setup_restore_dpad_skip
        restoreZone == 2 -> R.string.anyplayer2_setup_restore_dpad_apply
        device -> R.string.anyplayer2_setup_restore_dpad_device
        restoreError -> R.string.anyplayer2_setup_restore_dpad_error
        else -> R.string.anyplayer2_setup_restore_dpad_data
    }

    private fun paintRestoreButton(button: TextView, focused: Boolean) {
        button.background = AnyPlayer2ButtonSurface.paint(
            button.context,
            focused,
            color(R.color.anyplayer2_button_surface),
            color(R.color.anyplayer2_button_outline))
        button.setTextColor(
            if (focused) AnyPlayer2Theme.onAccent() else color(R.color.anyplayer2_text_primary))
        AnyPlayer2Motion.focusScale(button, focused, 1.02f)
    }

    /**
     * Each call builds a fresh bridge for the current restoreRows, so the previous one is cleared
     * first.
     */
    private fun bindRestorePointer() {
        pointer?.clear()
        val p = AnyPlayer2PointerBridge(pointerRoot()).also { pointer = it }
        restoreRows.forEachIndexed { index, row ->
            p.bind(row, {
                // Hover only re-renders when focus actually moves, so repeated hover events over
                // the same row don't repaint the whole screen.
                if (restoreZone != 0 || restoreCursor != index) {
                    restoreZone = 0
                    restoreCursor = index
                    renderRestore()
                }
            }, { activateRestoreRow(index) })
        }
        p.bind(reSkipTv, {
            // Skip is hidden while a restore runs, so hovering it then must not move focus onto
            // it.
            if (!restoreBusy && restoreZone != 1) {
                restoreZone = 1
                renderRestore()
            }
        }, {
            // Skip can't be triggered mid-restore.
            if (!restoreBusy) leaveRestore()
        })
        p.bind(rePrimaryTv, {
            if (restoreZone != 2) {
                restoreZone = 2
                renderRestore()
            }
        }, { activateRestorePrimary() })
    }
}
