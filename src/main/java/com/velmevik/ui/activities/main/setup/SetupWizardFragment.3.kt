package com.velmevik.ui.activities.main.setup

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.access.AdultLock
import com.velmevik.main.playlistsettings.PlaylistSettingsSyncClient
import com.velmevik.main.playlistsettings.ProfileRestore
import com.velmevik.main.playlistsettings.ProfileRestoreLabels
import com.velmevik.main.playlistsettings.visibleRestoreProfiles
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.WizardFocus
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.theme.AnyPlayer2PinPad
import com.velmevik.ui.theme.AnyPlayer2Theme

class SetupWizardFragment : BaseFragment(), OnboardingSurface {

    private var adultForm: AdultCodeForm? = null

    private lateinit var acStepTv: TextView

    private lateinit var acTitleTv: TextView

    private lateinit var acLeadTv: TextView

    private lateinit var acHowIconTv: TextView

    private lateinit var acScreenIconTv: TextView

    private lateinit var acRemoteIconTv: TextView

    private lateinit var acNoteIconTv: TextView

    private lateinit var acHintTv: TextView

    private lateinit var acTopCardLl: LinearLayout

    private lateinit var acBottomCardLl: LinearLayout

    private lateinit var acStatusLl: LinearLayout

    private lateinit var acStatusIconTv: TextView

    private lateinit var acStatusTv: TextView

    private lateinit var acCancelTv: TextView

    private val adultCells = ArrayList<TextView>()

    private val adultKeys = ArrayList<TextView>()

    private var adultProtect = false

    private lateinit var reAllRow: View

    private lateinit var reRowsLl: LinearLayout

    private var restoreProfile: PlaylistSettingsSyncClient.Profile? = null

    private var restoreProfilesLoaded = false

    private var restoreRequestGeneration = 0

    private var restoreBusy = false

    private var restoreError = false

    private var restoreCursor = 0

    private var restoreProfiles: List<PlaylistSettingsSyncClient.Profile> = emptyList()

    private val restoreRows = ArrayList<View>()

    /**
     * -1 means no step has been shown yet.
     */
    private var step = -1

    /**
     * Paints the adult access code screen: the digit cells, the dots for the
     * code entered so far, the focused keypad key and the status line.
     */
    private fun renderAdultCode() {
        val form = adultForm ?: return
        val accent = AnyPlayer2Theme.accent()
        acTitleTv.text = getStringUI(R.string.anyplayer2_setup_adult_code_title)
        acStepTv.text = OnboardingSteps.label(scaleScreen())
        acLeadTv.setText(
            when (form.stage) {
                AdultCodeForm.Stage.CREATE -> R.string.anyplayer2_setup_adult_code_lead
                AdultCodeForm.Stage.REPEAT -> R.string.anyplayer2_setup_adult_repeat_lead
                AdultCodeForm.Stage.VERIFY -> R.string.anyplayer2_setup_adult_verify_lead
            },
        )
        adultCells.forEachIndexed { index, cell ->
            cell.text = if (index < form.filled) "●" else ""
            val onFocus = index == form.current
            cell.background = rounded(
                dp(14),
                color(R.color.anyplayer2_surface_1),
                if (onFocus) accent else color(R.color.anyplayer2_outline),
            )
        }
        adultKeys.forEachIndexed { index, key ->
            val onFocus = form.zone == AdultCodeForm.Zone.KEYPAD && form.cursor == index
            // Key views are matched to AdultCodeForm.KEYS by position, so both lists must keep the
            // same order and length.
            AnyPlayer2PinPad.key(key, onFocus, false, AdultCodeForm.KEYS[index].erase)
        }
        acTopCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        acTopCardLl.clipToOutline = true
        acBottomCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        acBottomCardLl.clipToOutline = true
        paintCardIcon(acHowIconTv, "dialpad", accent)
        paintCardIcon(acNoteIconTv, "info", accent)
        acScreenIconTv.setTextColor(accent)
        acRemoteIconTv.setTextColor(accent)
        renderAdultStatus(form)
        acHintTv.setText(R.string.anyplayer2_setup_adult_dpad_code)
        acCancelTv.text = getStringUI(R.string.anyplayer2_cancel)
        // The cancel label reuses the restore button look and is highlighted only while focus is
        // in the CANCEL zone.
        paintRestoreButton(acCancelTv, form.zone == AdultCodeForm.Zone.CANCEL)
        bindAdultCodePointer()
    }

    /** Shows the mismatch message while the form flags one, hides it otherwise. */
    private fun renderAdultStatus(form: AdultCodeForm) {
        acStatusLl.visibility = if (form.mismatch) View.VISIBLE else View.GONE
        if (!form.mismatch) return
        acStatusIconTv.text = "error"
        acStatusIconTv.setTextColor(color(R.color.anyplayer2_error))
        acStatusTv.setText(
            if (form.stage == AdultCodeForm.Stage.VERIFY) R.string.anyplayer2_setup_adult_verify_wrong
            else R.string.anyplayer2_setup_adult_repeat_mismatch,
        )
        acStatusTv.setTextColor(color(R.color.anyplayer2_error))
    }

    /**
     * Applies the outcome of one adult access code transition: repaint, save
     * the new PIN and lock, or verify the stored PIN and unlock.
     */
    private fun onAdultCodeOutcome(outcome: AdultCodeForm.Outcome) {
        val form = adultForm ?: return
        when (outcome) {
            AdultCodeForm.Outcome.NONE,
            AdultCodeForm.Outcome.MISMATCH,
            AdultCodeForm.Outcome.ASK_REPEAT,
            -> renderAdultCode()

            // Both codes matched: create the PIN and turn protection on.
            AdultCodeForm.Outcome.SAVE -> {
                // A rejected create clears the entered code via rejectCode() and stays on the
                // screen rather than leaving the step.
                val created = AccessSettings.createMainPin(form.code())
                if (created != AccessSettings.PinResult.OK) {
                    form.rejectCode()
                    renderAdultCode()
                } else {
                    AdultLock.lock()
                    adultProtect = true
                    // The form is dropped before leaving, so any later outcome returns early at
                    // the null check.
                    adultForm = null
                    leaveAdultStep()
                }
            }

            // The stored code checked out: turn protection off, no PIN change.
            AdultCodeForm.Outcome.VERIFY -> {
                if (AccessSettings.verifyMainPin(form.code()) != AccessSettings.PinResult.OK) {
                    form.rejectCode()
                    renderAdultCode()
                } else {
                    AdultLock.unlock()
                    adultProtect = false
                    adultForm = null
                    leaveAdultStep()
                }
            }
            else -> {}
        }
    }

    /** Whether a create or edit password dialog is showing. */
    private fun passwordDialogShown(): Boolean {
        // With no activity attached, no dialog can be showing, so this reports false.
        val fm = activity?.supportFragmentManager ?: return false
        return fm.findFragmentByTag("CreatePasswordDlgFragment") != null ||
            fm.findFragmentByTag("EditPasswordDlgFragment") != null
    }

    /** Opens (or refreshes) the device list, loading backend restore profiles. */
    private fun showRestoreDeviceStep() {
        // Without an ott_id there is no account to list profiles for, so restore is skipped.
        val ottId = Utils.getStringPref("ott_id")
        if (Utils.isEmpty(ottId)) {
            leaveRestore()
            return
        }
        // The first visit clears old rows and paints the waiting screen, then returns; the
        // callback calls showStep(3) again to reach the code below.
        if (!restoreProfilesLoaded) {
            restoreRows.clear()
            reRowsLl.removeAllViews()
            renderRestore()
            // Each request takes a new generation number, so only the latest request's answer is
            // applied.
            val generation = ++restoreRequestGeneration
            PlaylistSettingsSyncClient.listProfiles(ottId) { profiles, _ ->
                // Ignore answers that arrive after a newer request or once detached.
                if (!isAdded || generation != restoreRequestGeneration) {
                    return@listProfiles
                }
                restoreProfilesLoaded = true
                // A null profile list counts as empty, and the callback's second argument is not
                // read, so a failed load looks like "no profiles" and ends up in leaveRestore().
                restoreProfiles = (profiles ?: emptyList()).visibleRestoreProfiles()
                // A device already picked is kept across reloads; only an unset choice defaults to
                // the first visible profile.
                if (restoreProfile == null) {
                    restoreProfile = restoreProfiles.firstOrNull()
                }
                // The answer only repaints the device step if the wizard is still on it; otherwise
                // it just caches the profiles.
                if (step == 3) {
                    showStep(3)
                }
            }
            return
        }
        // Profiles loaded but none visible means there is nothing to restore, so the step is left.
        if (restoreProfiles.isEmpty()) {
            leaveRestore()
            return
        }
        if (restoreProfile == null) {
            restoreProfile = restoreProfiles.first()
        }
        requestRestoreSummaries()
        buildDeviceRows()
        renderRestore()
    }

    /** Re-opens the category list for the device already picked. */
    private fun showRestoreCategoriesStep() {
        // Categories need a chosen device; without one the wizard falls back to the device list.
        if (restoreProfile == null) {
            showStep(3)
            return
        }
        buildCategoryRows()
        renderRestore()
    }

    /** Which sub-screen is on view, as the focus rules see it. */
    private fun restoreScreen(): WizardFocus.Screen = when {
        restoreBusy -> WizardFocus.Screen.RESTORE_BUSY
        step == 3 && !restoreProfilesLoaded -> WizardFocus.Screen.RESTORE_WAITING
        step == 3 -> WizardFocus.Screen.RESTORE_DEVICES
        restoreError -> WizardFocus.Screen.RESTORE_ERROR
        else -> WizardFocus.Screen.RESTORE_CATEGORIES
    }

    /**
     * Maps the focus target to a zone index: 1 is skip, 2 is restore or retry, and 0 covers the
     * rows and any other target.
     */
    private fun restoreZoneOfFocusRule(): Int = when (WizardFocus.target(restoreScreen())) {
        WizardFocus.Target.SKIP -> 1
        WizardFocus.Target.RESTORE, WizardFocus.Target.RETRY -> 2
        else -> 0
    }

    /** Builds the source-device rows, one row per restore profile found. */
    private fun buildDeviceRows() {
        val inflater = LayoutInflater.from(requireContext())
        restoreRows.clear()
        reRowsLl.removeAllViews()
        restoreProfiles.forEachIndexed { index, profile ->
            val row = inflater.inflate(R.layout.item_anyplayer2_setup_device, reRowsLl, false)
            row.findViewById<TextView>(R.id.nameTv_AnyPlayer2SetupDevice).text = deviceLabel(profile)
            row.findViewById<TextView>(R.id.summaryTv_AnyPlayer2SetupDevice).text = summaryLabel(profile)
            row.findViewById<TextView>(R.id.dateTv_AnyPlayer2SetupDevice).text = dateLabel(profile.updatedAt)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_device_row_h),
            )
            if (index > 0) lp.topMargin = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_device_row_gap)
            reRowsLl.addView(row, lp)
            restoreRows.add(row)
        }
        // With no profiles the upper bound would be -1, and coerceIn throws when the maximum is
        // below the minimum, so it is floored at 0 and the cursor lands on 0.
        restoreCursor = restoreCursor.coerceIn(0, (restoreRows.size - 1).coerceAtLeast(0))
    }

    /** Builds the "all" row plus one row per restore category, for the chosen device. */
    private fun buildCategoryRows() {
        val inflater = LayoutInflater.from(requireContext())
        restoreRows.clear()
        reRowsLl.removeAllViews()
        // Row 0 is the shared "all" row, so category i sits at restoreRows index i + 1 while
        // restoreCursor indexes this whole list.
        restoreRows.add(reAllRow)
        ProfileRestore.CATEGORIES.forEachIndexed { index, category ->
            val row = inflater.inflate(R.layout.item_anyplayer2_setup_category, reRowsLl, false)
            row.findViewById<TextView>(R.id.iconTv_AnyPlayer2SetupCategory).text =
                RESTORE_CATEGORY_ICONS.getValue(category)
            row.findViewById<TextView>(R.id.titleTv_AnyPlayer2SetupCategory).text =
                getStringUI(ProfileRestoreLabels.title(category))
            row.findViewById<TextView>(R.id.subtitleTv_AnyPlayer2SetupCategory).text =
                restoreCategorySubtitle(category)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_cat_row_h),
            )
            if (index > 0) lp.topMargin = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_cat_row_gap)
            reRowsLl.addView(row, lp)
            restoreRows.add(row)
        }
        // No floor is needed here because reAllRow is always added first, so restoreRows holds at
        // least one row.
        restoreCursor = restoreCursor.coerceIn(0, restoreRows.size - 1)
    }

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        private lateinit var RESTORE_CATEGORY_ICONS: Map<String, String>
    }
}
