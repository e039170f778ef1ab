package com.velmevik.ui.activities.main.setup

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.access.AdultLock
import com.velmevik.main.playlistsettings.PlaylistSettingsSyncClient
import com.velmevik.main.playlistsettings.ProfileRestore
import com.velmevik.main.playlistsettings.ProfileRestoreLabels
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.SetupWizard
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.mobile.MobileControlsFragment
import com.velmevik.ui.mobile.MobileUi
import com.velmevik.ui.theme.AnyPlayer2Locale
import java.text.SimpleDateFormat
import java.util.Date

class SetupWizardFragment : BaseFragment(), OnboardingSurface {

    companion object {
        /** Number of profiles whose summaries are fetched. */
        private const val SUMMARY_LIMIT = 8
    }

    /**
     * -1 means no step has been shown yet.
     */
    private var step = -1

    // ---------------------------------------------------------------- restore

    private lateinit var reRowsSv: NestedScrollView
    private lateinit var reRowsLl: LinearLayout
    private lateinit var rePrimaryTv: TextView

    private var restoreProfiles: List<PlaylistSettingsSyncClient.Profile> = emptyList()
    private var restoreProfilesLoaded = false
    private var restoreProfile: PlaylistSettingsSyncClient.Profile? = null
    private val restoreCategories = LinkedHashSet<String>()
    /** Per profile id: fetched summary — null = unavailable. */
    private val restoreSummaries = HashMap<String, PlaylistSettingsSyncClient.Summary?>()
    private val restoreSummariesRequested = HashSet<String>()
    /** Stale-response guard for restore applies. */
    private var restoreRequestGeneration = 0

    private var restoreBusy = false
    private var restoreError = false
    private var restoreZone = 0               // 0 rows · 1 back · 2 primary
    private var restoreCursor = 0
    private val restoreRows: ArrayList<View> = ArrayList()

    /** Scrolls the row under the cursor into view. */
    private fun revealRestoreCursor() {
        if (restoreZone != 0) return
        // rows live inside reRowsLl; the child index depends on the step
        val target = (reRowsLl.getChildAt(childIndexOfCursor())) ?: return
        reRowsSv.post {
            if (!isAdded) return@post
            val h = reRowsSv.height
            // Posted so the layout has run first. Scrolling is the least needed to bring the row
            // in: with scrollY 100, height 400 and row bottom 600, it scrolls to 200.
            if (h <= 0) return@post                     // not laid out yet
            when {
                target.top < reRowsSv.scrollY ->
                    reRowsSv.smoothScrollTo(0, target.top)
                target.bottom > reRowsSv.scrollY + h ->
                    reRowsSv.smoothScrollTo(0, target.bottom - h)
            }
        }
    }

    /** In the categories step the cursor is one ahead of the row child index. */
    private fun childIndexOfCursor(): Int =
        if (step == 4) restoreCursor - 1 else restoreCursor

    private fun activateRestoreRow(i: Int) {
        if (restoreBusy) return
        if (step == 3) {
            val profile = restoreProfiles.getOrNull(i) ?: return
            restoreProfile = profile
            restoreError = false
            // Choosing a profile resets the selection to every category and clears any previous
            // error.
            restoreCategories.clear()
            restoreCategories.addAll(ProfileRestore.CATEGORIES)
            showStep(4)
        } else if (i == 0) {
            val all = restoreCategories.size == ProfileRestore.CATEGORIES.size
            restoreCategories.clear()
            if (!all) restoreCategories.addAll(ProfileRestore.CATEGORIES)
            renderRestore()
        } else {
            val cat = ProfileRestore.CATEGORIES.getOrNull(i - 1) ?: return
            if (cat in restoreCategories) restoreCategories.remove(cat) else restoreCategories.add(cat)
            renderRestore()
        }
    }

    private fun activateRestorePrimary() {
        if (restoreBusy || step == 3) return
        when (restoreProfile) {
            else -> restoreProfile?.let { applyRestore(it) }
        }
    }

    private fun handleRestoreKey(event: KeyEvent): Boolean {
        val lastRow = restoreRows.size - 1
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Going up from the back or primary button returns to the last row. coerceAtLeast
                // keeps the cursor at 0 when there are no rows.
                if (restoreZone != 0) { restoreZone = 0; restoreCursor = lastRow.coerceAtLeast(0) }
                else if (restoreCursor > 0) restoreCursor--
                renderRestore()
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (restoreZone == 0) {
                    // Going down past the last row moves focus to the back button.
                    if (restoreCursor < lastRow) restoreCursor++ else restoreZone = 1
                }
                renderRestore()
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (restoreZone == 2) restoreZone = 1
                else if (restoreZone == 1) restoreZone = 0
                renderRestore()
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (restoreZone == 0) restoreZone = 1
                else if (restoreZone == 1 && rePrimaryTv.visibility == View.VISIBLE) restoreZone = 2
                renderRestore()
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                when {
                    restoreBusy -> {}
                    restoreZone == 1 -> leaveRestore()
                    restoreZone == 2 -> activateRestorePrimary()
                    else -> activateRestoreRow(restoreCursor)
                }
            }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                // Back is ignored while an apply is running.
                if (!restoreBusy) {
                    if (step == 3) leaveRestore() else previousStep()
                }
            }
            else -> {}
        }
        // Every key is consumed, including ones with no action here.
        return true
    }

    /**
     * Applies the selected categories of the profile. On success the restore is left;
     * on failure the categories step is shown again with the error flag set.
     */
    private fun applyRestore(profile: PlaylistSettingsSyncClient.Profile) {
        val mac = Utils.getStringPref("ott_id")
        // With no stored id or no category selected, nothing is applied and restore is simply
        // left.
        if (Utils.isEmpty(mac) || restoreCategories.isEmpty()) {
            leaveRestore()
            return
        }
        restoreBusy = true
        restoreError = false
        // The categories step is redrawn with the busy flag set before the request starts, so keys
        // are ignored while the request runs.
        showRestoreCategoriesStep()                 // progress view while applying
        // Each apply takes a new generation number. A callback whose number no longer matches a
        // later apply is dropped, and so is one that arrives after the fragment is detached, so
        // only the latest apply can clear the busy flag or change the step.
        val generation = ++restoreRequestGeneration
        ProfileRestore.apply(mac, profile.profileId, restoreCategories.toList()) { err ->
            if (!isAdded || generation != restoreRequestGeneration) return@apply
            restoreBusy = false
            if (err == null) leaveRestore() else {
                restoreError = true
                showRestoreCategoriesStep()
            }
        }
    }

    // --------------------------------------------- restore detail labels (device UI)

    private fun deviceLabel(profile: PlaylistSettingsSyncClient.Profile): String =
        profile.deviceName.takeIf { it.isNotBlank() }
            ?: getStringUI(R.string.anyplayer2_setup_restore_legacy_device)

    private fun summaryLabel(profile: PlaylistSettingsSyncClient.Profile): String =
        summaryText(profile, compact = false)

    private fun summaryShort(profile: PlaylistSettingsSyncClient.Profile): String =
        summaryText(profile, compact = true)

    private fun summaryText(profile: PlaylistSettingsSyncClient.Profile, compact: Boolean): String {
        // A missing key means the summary is still loading. A key holding null means it is
        // unavailable.
        if (profile.profileId !in restoreSummaries)
            return getStringUI(R.string.anyplayer2_setup_restore_summary_loading)
        val summary = restoreSummaries[profile.profileId]
            ?: return getStringUI(R.string.anyplayer2_setup_restore_summary_unknown)
        // A summary with zero lists and zero favorites gets the empty label instead of two zero
        // counts.
        if (summary.lists == 0 && summary.favorites == 0)
            return getStringUI(R.string.anyplayer2_setup_restore_summary_empty)
        val listsQty = if (compact) R.plurals.anyplayer2_qty_lists_short else R.plurals.anyplayer2_qty_lists
        return getStringUI(
            R.string.anyplayer2_setup_restore_summary,
            IPTVApplication.getQuantityStringUI(listsQty, summary.lists),
            IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_favorites, summary.favorites),
        )
    }

    /** Fetch summaries for the first SUMMARY_LIMIT profiles — once each; device rows update on arrival. */
    private fun requestRestoreSummaries() {
        val mac = Utils.getStringPref("ott_id")
        if (Utils.isEmpty(mac)) return
        restoreProfiles.take(SUMMARY_LIMIT).forEach { profile ->
            if (!restoreSummariesRequested.add(profile.profileId)) return@forEach
            PlaylistSettingsSyncClient.loadSummary(mac, profile.profileId) { id, summary ->
                if (!isAdded) return@loadSummary
                restoreSummaries[id] = summary
                // Rows are rebuilt only while the profile list is on screen. Otherwise the value
                // is just stored for later.
                if (step == 3 && restoreProfilesLoaded) {
                    buildDeviceRows()
                    renderRestore()
                }
            }
        }
        // Beyond the cap: no fetch — settled as unknown.
        restoreProfiles.drop(SUMMARY_LIMIT).forEach { restoreSummaries[it.profileId] = null }
    }

    /**
     * A value of zero or less means the time is not known.
     */
    private fun dateLabel(updatedAt: Long): String =
        if (updatedAt <= 0) getStringUI(R.string.anyplayer2_about_unknown)
        else SimpleDateFormat("dd.MM.yyyy · HH:mm", AnyPlayer2Locale.current()).format(Date(updatedAt))

    private fun restoreCategorySubtitle(category: String): String {
        val base = getStringUI(ProfileRestoreLabels.subtitle(category))
        if (category != "lists") return base
        // Only the lists category shows a count, and only once that profile's summary has arrived.
        val summary = restoreProfile?.let { restoreSummaries[it.profileId] }
            ?: return base
        return getStringUI(R.string.anyplayer2_setup_restore_cat_count, base, summary.lists)
    }

    // ------------------------------------------------------------------ flow logic

    private fun openControls() {
        if (MobileUi.isPhoneLayer(context)) {
            // Phone layout: push the phone controls screen; its back returns to the wizard.
            val tag = MobileControlsFragment::class.java.simpleName
            changeFragment(
                MobileControlsFragment.forWizard()
                    .setWizardBack { returnFromPhoneScreen(tag) },
                tag
            )
            return
        }
        val controls = ControlsFragment()
            .setWizardMode(
                { returnFromControls() },
                {
                    changeFragment(SetupFinishFragment.forWizard(), "SetupFinishFragment")
                }
            )
        changeFragment(controls, "ControlsFragment")
    }

    /** Return into the wizard from the controls screen: show the previous available step, pop it. */
    private fun returnFromControls() {
        // With no earlier step, nothing is popped and the controls screen stays.
        val target = previousAvailableStep() ?: return
        // The step is set before popping so the restored wizard shows the target.
        step = target
        activity?.supportFragmentManager?.popBackStack("ControlsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Return into the wizard from a phone screen: show the previous available step, pop it. */
    private fun returnFromPhoneScreen(tag: String) {
        val target = previousAvailableStep() ?: return
        step = target
        activity?.supportFragmentManager?.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun nextStep() {
        val sequence = stepSequence()
        val order = canonicalOrder()
        // If the step is not in the order (such as the initial -1), indexOf gives -1 and the
        // search starts at the beginning. Steps missing from the sequence are skipped, and 5 is
        // the fallback.
        val next = order.drop(order.indexOf(step) + 1).firstOrNull { it in sequence }
            ?: 5
        showStep(next)
    }

    private fun previousStep() {
        val previous = previousAvailableStep() ?: return
        showStep(previous)
    }

    private fun hasPreviousStep(): Boolean = previousAvailableStep() != null

    private fun previousAvailableStep(): Int? {
        val sequence = stepSequence()
        val order = canonicalOrder()
        // Returns null for the first step and for steps not in the order. From step 5, the result
        // is 2 only when adult groups exist.
        val index = order.indexOf(step).takeIf { it > 0 } ?: return null
        return order.take(index).asReversed().firstOrNull { it in sequence }
    }

    /**
     * Closing restore. When the playlist still needs loading, mark restore as handled
     * and open channel loading; otherwise go back to step 0.
     */
    private fun leaveRestore() {
        val act = activity
        if (act is MainActivity && act.needsPlaylistLoading()) {
            SetupWizard.restoreHandled()
            // Posted so channel loading opens after the current event finishes, and only if the
            // fragment is still attached.
            view?.post { if (isAdded) act.openChannelsLoading() }
            return
        }
        showStep(0)
    }

    private fun canonicalOrder(): List<Int> = listOf(2, 5)

    private fun stepSequence(): List<Int> = buildList {
        // Step 2 is offered only when adult groups exist.
        if (AdultLock.hasAdultGroups()) add(2)
        add(5)
    }

    private fun scaleScreen(): OnboardingSteps.Screen = when (step) {
        2 -> OnboardingSteps.Screen.ADULT
        else -> OnboardingSteps.Screen.CONTROLS
    }
}
