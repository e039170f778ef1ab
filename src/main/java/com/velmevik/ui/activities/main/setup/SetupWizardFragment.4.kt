package com.velmevik.ui.activities.main.setup

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import com.velmevik.R
import com.velmevik.main.playlistsettings.PlaylistSettingsSyncClient
import com.velmevik.main.playlistsettings.ProfileRestore
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2SetupTrack
import com.velmevik.ui.theme.AnyPlayer2Theme

class SetupWizardFragment : BaseFragment(), OnboardingSurface {

    // Restore step views.
    private lateinit var restoreCl: View
    private lateinit var reBrandTv: TextView
    private lateinit var reTitleTv: TextView
    private lateinit var reStepTv: TextView
    private lateinit var reTrack: AnyPlayer2SetupTrack
    private lateinit var reLeadTv: TextView
    private lateinit var rePanelLl: LinearLayout
    private lateinit var reColumnsLl: View
    private lateinit var reAllRow: View
    private lateinit var reDividerV: View
    private lateinit var reRowsSv: NestedScrollView
    private lateinit var reRowsLl: LinearLayout
    private lateinit var reStatusLl: LinearLayout
    private lateinit var reStatusIconTv: TextView
    private lateinit var reStatusTextTv: TextView
    private lateinit var reTopCardLl: LinearLayout
    private lateinit var reTopIconTv: TextView
    private lateinit var reTopTitleTv: TextView
    private lateinit var reTopNoteTv: TextView
    private lateinit var reTopDividerV: View
    private lateinit var reTopKvLl: LinearLayout
    private lateinit var reSummaryValueTv: TextView
    private lateinit var reUpdatedValueTv: TextView
    private lateinit var reBottomCardLl: LinearLayout
    private lateinit var reBottomIconTv: TextView
    private lateinit var reBottomTitleTv: TextView
    private lateinit var reBottomNoteTv: TextView
    private lateinit var reHintTv: TextView
    private lateinit var reSkipTv: TextView
    private lateinit var rePrimaryTv: TextView

    // Flow control.
    private var step = -1

    // Restore step state.
    private var restoreCursor = 0       // index of the focused row in the list.
    private var restoreZone = 0         // 0 = list.
    private var restoreBusy = false
    private var restoreProfilesLoaded = false
    private var restoreProfiles: List<PlaylistSettingsSyncClient.Profile> = listOf()
    private var restoreProfile: PlaylistSettingsSyncClient.Profile? = null
    private val restoreCategories = linkedSetOf<String>()   // ordered category selection
    private val restoreRows = ArrayList<View>()             // rows of the current list, in display order

    /** Binds the restore step's views from [view]. */
    private fun bindRestoreFrame(view: View) {
        // Every restore view is lateinit, so this must run before renderRestore or any paint call,
        // or the first access throws.
        restoreCl = view.findViewById(R.id.restoreCl_SetupFrag)
        val header = view.findViewById<View>(R.id.setupHeader_Restore)
        reBrandTv = header.findViewById(R.id.setupHeaderBrand)
        reTitleTv = header.findViewById(R.id.setupHeaderTitle)
        reStepTv = header.findViewById(R.id.setupHeaderStep)
        reTrack = view.findViewById(R.id.trackV_SetupRestore)
        reLeadTv = view.findViewById(R.id.leadTv_SetupRestore)
        rePanelLl = view.findViewById(R.id.listPanelLl_SetupRestore)
        reColumnsLl = view.findViewById(R.id.columnsLl_SetupRestore)
        reAllRow = view.findViewById(R.id.allRowLl_SetupRestore)
        reDividerV = view.findViewById(R.id.dividerV_SetupRestore)
        reRowsSv = view.findViewById(R.id.rowsSv_SetupRestore)
        reRowsLl = view.findViewById(R.id.rowsLl_SetupRestore)
        reStatusLl = view.findViewById(R.id.statusLl_SetupRestore)
        reStatusIconTv = view.findViewById(R.id.statusIconTv_SetupRestore)
        reStatusTextTv = view.findViewById(R.id.statusTextTv_SetupRestore)
        reTopCardLl = view.findViewById(R.id.topCardLl_SetupRestore)
        reTopIconTv = view.findViewById(R.id.topIconTv_SetupRestore)
        reTopTitleTv = view.findViewById(R.id.topTitleTv_SetupRestore)
        reTopNoteTv = view.findViewById(R.id.topNoteTv_SetupRestore)
        reTopDividerV = view.findViewById(R.id.topDividerV_SetupRestore)
        reTopKvLl = view.findViewById(R.id.topKvLl_SetupRestore)
        reSummaryValueTv = view.findViewById(R.id.summaryValueTv_SetupRestore)
        reUpdatedValueTv = view.findViewById(R.id.updatedValueTv_SetupRestore)
        reBottomCardLl = view.findViewById(R.id.bottomCardLl_SetupRestore)
        reBottomIconTv = view.findViewById(R.id.bottomIconTv_SetupRestore)
        reBottomTitleTv = view.findViewById(R.id.bottomTitleTv_SetupRestore)
        reBottomNoteTv = view.findViewById(R.id.bottomNoteTv_SetupRestore)
        reHintTv = view.findViewById(R.id.dpadHintTv_SetupRestore)
        reSkipTv = view.findViewById(R.id.skipTv_SetupRestore)
        rePrimaryTv = view.findViewById(R.id.primaryTv_SetupRestore)
        // Clip the scrolling rows to their bounds, and shrink-to-fit the card-note and hint lines.
        reRowsSv.outlineProvider = android.view.ViewOutlineProvider.BOUNDS
        reRowsSv.clipToOutline = true
        autoShrink(reTopNoteTv, R.dimen.anyplayer2_ts_setup_card_note)
        autoShrink(reBottomNoteTv, R.dimen.anyplayer2_ts_setup_card_note)
        autoShrink(reHintTv, R.dimen.anyplayer2_ts_setup_dpad_hint)
    }

    /** Lets [view] shrink its text uniformly from the [sizeRes] size down to three quarters of it. */
    private fun autoShrink(view: TextView, sizeRes: Int) {
        val max = resources.getDimensionPixelSize(sizeRes)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            view, (max * 0.75f).toInt().coerceAtLeast(1),
            max, 1, TypedValue.COMPLEX_UNIT_PX
        )
    }

    // ── Restore step ────────────────────────────────────────────────

    /** Renders the device step (step 3) or otherwise the categories step from the current flow state. */
    private fun renderRestore() {
        // Only step 3 is the device step; every other step value renders the categories step.
        val device = step == 3
        val accent = AnyPlayer2Theme.accent()
        // This throws if the theme returns no typeface.
        val tf = AnyPlayer2Theme.typeface(requireContext())!!
        renderRestoreBrand(tf)

        reTitleTv.text = getStringUI(if (device) R.string.anyplayer2_setup_restore_device_title else R.string.anyplayer2_setup_restore_categories_title)
        reStepTv.text = OnboardingSteps.label(scaleScreen())
        // Track index 0 marks the device stage and 1 marks the data stage.
        reTrack.bind(listOf(getStringUI(R.string.anyplayer2_setup_restore_track_device), getStringUI(R.string.anyplayer2_setup_restore_track_data)), if (device) 0 else 1)
        reLeadTv.text = getStringUI(
            when {
                // This branch must come before the plain device branch, or the loading lead would
                // never show.
                device && !restoreProfilesLoaded -> R.string.anyplayer2_setup_restore_device_lead
                device -> R.string.anyplayer2_setup_restore_device_sub
                else -> R.string.anyplayer2_setup_restore_categories_sub
            }
        )

        // List panel: device rows, or the "Check all" row and the category rows; while the
        // device list loads, a status line takes the place of the rows.
        renderRestorePanel(device, accent)

        renderRestoreCards(device, accent)

        // Footer buttons.
        renderRestoreFooter(device, tf)

        bindRestorePointer()
        revealRestoreCursor()
    }

    private fun renderRestoreBrand(tf: Typeface) {
        val brand = SpannableString(getStringUI(R.string.anyplayer2_brand_mark))
        // indexOf returns -1 when the brand string has no ▶, and then no span is applied. The span
        // covers only that one character.
        val tri = brand.indexOf('\u25B6') // ▶ takes the accent
        if (tri >= 0) brand.setSpan(
            ForegroundColorSpan(AnyPlayer2Theme.accent()), tri, tri + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        reBrandTv.text = brand
        reBrandTv.setTypeface(tf, Typeface.NORMAL)
    }

    private fun renderRestorePanel(device: Boolean, accent: Int) {
        rePanelLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        // The status line replaces the rows only on the device step before profiles have loaded.
        // The categories step never waits.
        val waiting = device && !restoreProfilesLoaded
        reColumnsLl.visibility = if (device) View.VISIBLE else View.GONE
        // Only the categories step shows the "Check all" row, and only the device step shows the
        // column headers.
        reAllRow.visibility = if (device) View.GONE else View.VISIBLE // the device step has no "check all"
        reRowsSv.visibility = if (waiting) View.GONE else View.VISIBLE
        reStatusLl.visibility = if (waiting) View.VISIBLE else View.GONE
        if (waiting) {
            reStatusIconTv.setTextColor(accent)
            reStatusTextTv.text = getStringUI(R.string.anyplayer2_setup_restore_device_loading)
        }
        // 40% panel alpha while the restore is in flight.
        rePanelLl.alpha = if (restoreBusy) 0.4f else 1f

        if (device) {
            for ((i, row) in restoreRows.withIndex()) {
                // The rows and the loaded profiles can differ in count. Rows past the end of
                // restoreProfiles are left unpainted instead of throwing.
                val p = restoreProfiles.getOrNull(i) ?: continue
                // A row only shows focus while the cursor is in the list zone (0), even if its
                // index matches restoreCursor.
                paintDeviceRow(row, p, focused = (i == restoreCursor && restoreZone == 0), accent)
            }
        } else {
            paintCheckAllRow(focused = (restoreCursor == 0 && restoreZone == 0), accent)
            for ((i, cat) in ProfileRestore.CATEGORIES.withIndex()) {
                // Row 0 of restoreRows is the "Check all" row, so category i sits at row i + 1 and
                // restoreCursor 0 means "Check all"; for example, the third category is row 3.
                // getOrNull skips categories that have no row yet.
                val row = restoreRows.getOrNull(i + 1) ?: continue
                paintCategoryRow(row, checked = cat in restoreCategories, focused = (restoreCursor == i + 1 && restoreZone == 0), accent)
            }
        }
    }

    private fun paintDeviceRow(row: View, profile: PlaylistSettingsSyncClient.Profile, focused: Boolean, accent: Int) {
        // Selection is matched by profileId, not by object identity, so a reloaded profile list
        // still marks the chosen device. A null restoreProfile leaves every row unselected.
        val selected = restoreProfile?.profileId == profile.profileId
        row.background = rounded(dp(11), color(if (selected) R.color.anyplayer2_surface_3 else R.color.anyplayer2_surface_2), if (focused) accent else 0)
        val name = row.findViewById<TextView>(R.id.nameTv_AnyPlayer2SetupDevice)
        name.setTextColor(if (selected) accent else color(R.color.anyplayer2_text_primary))
        val tick = row.findViewById<TextView>(R.id.tickTv_AnyPlayer2SetupDevice)
        tick.setTextColor(accent)
        // INVISIBLE rather than GONE keeps the tick's space, so the name does not shift when the
        // selection moves.
        tick.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        // The focused row is scaled up by 2%, and unfocused rows are scaled back.
        com.velmevik.ui.theme.AnyPlayer2Motion.focusScale(
            row,
            focused,
            1.02f
        )
    }

}
