/*
 * Runs a first-run setup wizard inside one fragment by swapping between frames: a generic button
 * list, a two-screen profile-restore flow, an adult-lock choice screen and a PIN keypad. The
 * integer step selects which frame updateFrames shows and which handler dispatchKeyEvent sends
 * D-pad keys to. Each render method repaints from cursor fields such as focus,
 * restoreZone/restoreCursor and adultZone/adultCursor, then rebinds the pointer bridge so that
 * hover moves focus and a click activates. Step order comes from canonicalOrder filtered by
 * stepSequence, so the adult step drops out when no adult groups exist. Controls and phone-layout
 * screens are pushed as separate fragments that pop back here, and async restore callbacks are
 * dropped once the fragment is detached or a newer request has started.
 */
package com.velmevik.ui.activities.main.setup

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentManager
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.access.AdultLock
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.playlistsettings.PlaylistSettingsSyncClient
import com.velmevik.main.playlistsettings.ProfileRestore
import com.velmevik.main.playlistsettings.ProfileRestoreLabels
import com.velmevik.main.playlistsettings.visibleRestoreProfiles
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.AdultSetupState
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.SetupWizard
import com.velmevik.main.setup.WizardFocus
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.home.NicePlayerWizardBrand
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment
import com.velmevik.ui.activities.main.playlist.ConstructorFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.mobile.MobileAdultFragment
import com.velmevik.ui.mobile.MobileControlsFragment
import com.velmevik.ui.mobile.MobileUi
import com.velmevik.ui.mobile.playlist.MobileChannelListsFragment
import com.velmevik.ui.mobile.playlist.MobileEditorFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2PinPad
import com.velmevik.ui.theme.AnyPlayer2SetupTrack
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.text.SimpleDateFormat
import java.util.Date


/**
 * Onboarding wizard that walks through the playlist, profile restore, adult-lock and
 * controls steps.
 */
class SetupWizardFragment : BaseFragment(), OnboardingSurface {

    private lateinit var wizardCl: View
    private lateinit var restoreCl: View
    /**
     * Nullable, unlike the other bound views, so onResume can tell whether onViewCreated has bound
     * the views yet and skip its step handling before then.
     */
    private var titleTv: TextView? = null
    private lateinit var subtitleTv: TextView
    private lateinit var stepTv: TextView
    private lateinit var bodySv: NestedScrollView
    private lateinit var buttonsLl: LinearLayout
    private lateinit var footerLl: LinearLayout
    private lateinit var noteLl: LinearLayout
    private lateinit var noteTitleTv: TextView
    private lateinit var noteTv: TextView
    private lateinit var adultCl: View
    private lateinit var adultCodeCl: View
    private lateinit var adTitleTv: TextView
    private lateinit var adLeadTv: TextView
    private lateinit var adOptionOne: View
    private lateinit var adOptionTwo: View
    private lateinit var adHintTv: TextView
    private lateinit var adBackTv: TextView
    private lateinit var adStepTv: TextView
    private lateinit var adNextTv: TextView
    private lateinit var adTopCardLl: LinearLayout
    private lateinit var adTopKvLl: LinearLayout
    private lateinit var adTopNoteTv: TextView
    private lateinit var adTopIconTv: TextView
    private lateinit var adTopTitleTv: TextView
    private lateinit var adTopDividerV: View
    private lateinit var adBottomCardLl: LinearLayout
    private lateinit var adBottomIconTv: TextView
    private lateinit var acTitleTv: TextView
    private lateinit var acStepTv: TextView
    private lateinit var acCellsLl: LinearLayout
    private lateinit var acKeypadLl: LinearLayout
    private lateinit var acStatusLl: LinearLayout
    private lateinit var acStatusIconTv: TextView
    private lateinit var acStatusTv: TextView
    private lateinit var acCancelTv: TextView
    private lateinit var acLeadTv: TextView
    private lateinit var acTopCardLl: LinearLayout
    private lateinit var acScreenIconTv: TextView
    private lateinit var acRemoteIconTv: TextView
    private lateinit var acHowIconTv: TextView
    private lateinit var acBottomCardLl: LinearLayout
    private lateinit var acNoteIconTv: TextView
    private lateinit var acHintTv: TextView
    private lateinit var reTitleTv: TextView
    private lateinit var reStepTv: TextView
    private lateinit var rePanelLl: LinearLayout
    private lateinit var reStatusLl: LinearLayout
    private lateinit var reStatusIconTv: TextView
    private lateinit var reStatusTextTv: TextView
    private lateinit var reLeadTv: TextView
    private lateinit var reTopCardLl: LinearLayout
    private lateinit var reTopKvLl: LinearLayout
    private lateinit var reTopNoteTv: TextView
    private lateinit var reTopIconTv: TextView
    private lateinit var reTopTitleTv: TextView
    private lateinit var reTopDividerV: View
    private lateinit var reColumnsLl: View
    private lateinit var reRowsSv: NestedScrollView
    private lateinit var reRowsLl: LinearLayout
    private lateinit var reAllRow: View
    private lateinit var reDividerV: View
    private lateinit var reSummaryValueTv: TextView
    private lateinit var reUpdatedValueTv: TextView
    private lateinit var reBottomCardLl: LinearLayout
    private lateinit var reBottomNoteTv: TextView
    private lateinit var reBottomIconTv: TextView
    private lateinit var reBottomTitleTv: TextView
    private lateinit var reBrandTv: TextView
    private lateinit var reHintTv: TextView
    private lateinit var reSkipTv: TextView
    private lateinit var rePrimaryTv: TextView
    private lateinit var reTrack: AnyPlayer2SetupTrack
    /**
     * The single live pointer bridge. Every bind method clears the previous bridge before creating
     * a new one, so only the views of the frame being drawn react to hover and clicks.
     */
    private var pointer: AnyPlayer2PointerBridge? = null
    /**
     * Model of the generic frame's buttons; buildButtons splits it by placement into body content
     * and footer entries.
     */
    private var buttons: List<Button> = emptyList()
    /**
     * Content buttons followed by footer buttons, in the same order that buildButtons adds views
     * to buttonViews. An index into one list is therefore an index into the other, and focus
     * indexes both.
     */
    private var visibleButtons: List<Button> = emptyList()
    private val buttonViews = ArrayList<View>()
    /**
     * The four code cells of the PIN form. They are built once by buildAdultCells and reused each
     * time the form is shown again.
     */
    private val adultCells = ArrayList<TextView>()
    /**
     * One view per AdultCodeForm.KEYS entry, in the same order, so a key's list index is also the
     * form's keypad cursor value.
     */
    private val adultKeys = ArrayList<TextView>()
    /**
     * Holds one of the STEP_ constants. STEP_UNSET lasts only until the first onViewCreated picks
     * a starting step, so a view built again later keeps the step already set.
     */
    private var step = STEP_UNSET

    /** True when a ChannelList sub-screen was just launched; consumed by [onResume] once it returns. */
    private var awaitingPlaylistEditor = false

    /** Back navigation left the playlist step, so return to the previous setup screen. */
    private var listsGoingBack = false

    /**
     * Index into visibleButtons and buttonViews for the generic frame. showStep resets it to 0,
     * and buildButtons may move it to a checked button.
     */
    private var focus = 0
    /**
     * Row index into restoreRows. On the categories screen, 0 is the "check all" row and category
     * i sits at i + 1.
     */
    private var restoreCursor = 0
    /**
     * Restore focus zone: 0 is the list rows, 1 the skip button and 2 the primary button, matching
     * ZONE_LIST, ZONE_SKIP and ZONE_PRIMARY.
     */
    private var restoreZone = 0
    /**
     * Focus zone of the adult choice screen, one of the AREA_ constants. adultCursor indexes the
     * actions list from AdultSetupState.availableActions.
     */
    private var adultZone = AREA_CONTENT
    private var adultCursor = 0
    /**
     * Non-null exactly while the PIN entry frame is shown; updateFrames and dispatchKeyEvent both
     * branch on it.
     */
    private var adultForm: AdultCodeForm? = null
    /**
     * Makes showAdultStep default adultProtect to true on the first showing only, so a choice made
     * later survives repaints and returns to the step.
     */
    private var adultChoiceInitialized = false
    private var adultProtect = false
    /**
     * True while ProfileRestore.apply runs. It blocks row activation, skip and back, dims the
     * panel, and makes restoreScreen report the busy screen.
     */
    private var restoreBusy = false
    private var restoreError = false
    private var restoreProfile: PlaylistSettingsSyncClient.Profile? = null
    /**
     * Set by the first listProfiles answer and not cleared anywhere in this class, so later visits
     * to the device step reuse the cached profile list.
     */
    private var restoreProfilesLoaded = false
    /**
     * Incremented for every listProfiles and apply request. Each callback compares the value it
     * captured with the current one, so an answer overtaken by a newer request is ignored.
     */
    private var restoreRequestGeneration = 0
    private var restoreProfiles: List<PlaylistSettingsSyncClient.Profile> = emptyList()
    /**
     * Selected restore categories, starting with all of them. LinkedHashSet keeps insertion order,
     * so a category unticked and ticked again moves to the end of the list that applyRestore
     * sends.
     */
    private val restoreCategories: LinkedHashSet<String> =
        linkedSetOf(*ProfileRestore.CATEGORIES.toTypedArray())
    /**
     * Keyed by profileId. A missing key means the summary is still loading; a key mapped to null
     * means unknown, either because the fetch gave null or because the profile lies beyond
     * SUMMARY_LIMIT.
     */
    private val restoreSummaries = HashMap<String, PlaylistSettingsSyncClient.Summary?>()
    /**
     * Profile ids whose summary fetch has already started, so each profile is fetched at most
     * once.
     */
    private val restoreSummariesRequested = HashSet<String>()
    /**
     * Row views in cursor order. On the categories screen the first entry is reAllRow, which is
     * not a child of reRowsLl, so cursor and child index differ by one there.
     */
    private val restoreRows = ArrayList<View>()

    /**
     * Reports this fragment as an onboarding surface through the OnboardingSurface contract.
     */
    override fun isOnboardingSurface() = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_setup_wizard, container, false)
    }

    /**
     * Binds every frame's views, then shows the current step; it runs again whenever the view is
     * rebuilt, which is how a step stored while another fragment was on top gets shown.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.wizardCl = view.findViewById(R.id.wizardCl_SetupFrag)
        titleTv = view.findViewById<View>(R.id.setupHeader_Wizard)
            .findViewById<TextView>(R.id.setupHeaderTitle)
        subtitleTv = view.findViewById(R.id.subtitleTv_SetupFrag)
        stepTv = view.findViewById<View>(R.id.setupHeader_Wizard)
            .findViewById<TextView>(R.id.setupHeaderStep)
        bodySv = view.findViewById(R.id.bodySv_SetupFrag)
        // Clips the scrolling body to its bounds, so rows scaled up on focus do not draw outside
        // the viewport.
        bodySv.outlineProvider = ViewOutlineProvider.BOUNDS
        bodySv.clipToOutline = true
        buttonsLl = view.findViewById(R.id.buttonsLl_SetupFrag)
        footerLl = view.findViewById(R.id.footerLl_SetupFrag)
        noteLl = view.findViewById(R.id.noteLl_SetupFrag)
        noteTitleTv = view.findViewById(R.id.noteTitleTv_SetupFrag)
        noteTv = view.findViewById(R.id.noteTv_SetupFrag)
        bindRestoreFrame(view)
        bindAdultFrame(view)
        NicePlayerWizardBrand.install(view)
        // A step is only chosen when none is set yet. stepSequence gives [2, 5] with adult groups
        // and [5] without, so the wizard starts at STEP_ADULT or STEP_CONTROLS.
        if (step == STEP_UNSET) {
            step = stepSequence().firstOrNull() ?: STEP_CONTROLS
        }
        // Adult groups may have gone away since the step was stored; in that case the step jumps
        // to controls instead of showing an empty adult screen.
        if (!AdultLock.hasAdultGroups() && step == STEP_ADULT) {
            step = STEP_CONTROLS
        }
        showStep(step)
    }

    override fun onResume() {
        super.onResume()
        // Back from the playlist editor: move on, or back when the lists screen was left via back.
        if (titleTv == null) return
        // Set just before the playlist editor was pushed; clearing it first means the step moves
        // only once per return.
        if (awaitingPlaylistEditor) {
            awaitingPlaylistEditor = false
            // Resets the step to the playlist so the next/previous search starts there.
            // STEP_PLAYLIST is not in canonicalOrder, so indexOf gives -1 and nextStep takes the
            // first available entry, e.g. STEP_ADULT when [2, 5] are both available.
            step = STEP_PLAYLIST
            if (listsGoingBack) previousStep() else nextStep()
        }
    }

    /**
     * Shows a step from scratch: it resets every cursor, zone and PIN form so each step opens with
     * focus at its top, then routes to the step's screen.
     */
    private fun showStep(step: Int) {
        this.step = step
        focus = 0
        restoreCursor = 0
        // The restore zone comes from the WizardFocus rule for the current screen instead of
        // always starting on the list; restoreZoneOfFocusRule maps the target to 0, 1 or 2.
        restoreZone = restoreZoneOfFocusRule()
        adultZone = AREA_CONTENT
        adultCursor = 0
        adultForm = null
        // Frames are switched before the step content is drawn, so the step's own render paints
        // into the visible frame.
        updateFrames()
        if (step == STEP_ADULT) {
            // Phone layouts push a separate adult screen; other layouts draw the choice frame in
            // place.
            if (MobileUi.isPhoneLayer(context)) openMobileAdult() else showAdultStep()
            return
        }
        // Every step other than STEP_ADULT ends here.
        openControls()
    }

    /**
     * Pushes the phone adult screen with two routes: back returns to the previous wizard step and
     * forward advances past the adult step, both by popping the screen's back-stack entry.
     */
    private fun openMobileAdult() {
        // With no adult groups there is nothing to protect, so the step is skipped at once.
        if (!AdultLock.hasAdultGroups()) {
            nextStep()
            return
        }
        // The class name is both the back-stack tag and the pop target, so both routes pop exactly
        // this screen.
        val tag = MobileAdultFragment::class.java.simpleName
        changeFragment(
            MobileAdultFragment.forWizard().setWizardRoutes(
                { returnFromPhoneScreen(tag) },
                { advanceFromPhoneStep(tag) }
            ),
            tag
        )
    }

    /**
     * Records the step after the current one without showing it; onViewCreated shows whatever step
     * holds when the view is built again. Example: step 2 with order [2, 5] drops to [5], and 5 is
     * available, so step becomes STEP_CONTROLS.
     */
    private fun advanceFromPhoneStep(tag: String) {
        val sequence = stepSequence()
        val canonical = canonicalOrder()
        step = canonical.drop(canonical.indexOf(step) + 1)
            .firstOrNull { it in sequence } ?: STEP_CONTROLS
        // Pop the phone screen and everything stacked above it.
        activity?.supportFragmentManager?.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Keeps exactly one frame visible: restore for steps 3 and 4, the choice or code frame for the
     * adult step depending on whether a PIN form exists, and the generic frame otherwise.
     */
    private fun updateFrames() {
        val restore = step == STEP_RESTORE_DEVICE || step == STEP_RESTORE_CATEGORIES
        val adult = step == STEP_ADULT
        restoreCl.isVisible = restore
        adultCl.isVisible = adult && adultForm == null
        adultCodeCl.isVisible = adult && adultForm != null
        wizardCl.isVisible = !restore && !adult
    }

    /** Opens the existing ChannelList editor whose dialogs complete the first user playlist. */
    private fun openPlaylistLists() {
        // No view means the fragment is not attached to a layout, so nothing can be posted.
        val root = view ?: return
        // Read now, before the post, so the editor gets the back option as it stood when the step
        // opened.
        val canGoBack = hasPreviousStep()
        // Deferred to the next frame. The step or attachment may change before it runs, which is
        // why both are checked again inside.
        root.post {
            if (!isAdded || step != STEP_PLAYLIST) return@post
            if (MobileUi.isPhoneLayer(context)) {
                openMobilePlaylistLists(canGoBack)
                return@post
            }
            // Set before pushing so onResume knows a return from the editor should move the wizard
            // on; listsGoingBack starts false and only the editor's back callback sets it.
            awaitingPlaylistEditor = true
            listsGoingBack = false
            changeFragment(
                ConstructorFragment.forSetupChannelLists(
                    canGoBack,
                    { listsGoingBack = true },
                    { listsGoingBack = false }
                ),
                "ConstructorFragment"
            )
        }
    }

    /**
     * Phone variant of the lists screen. Its back and forward routes pop it by tag, and its third
     * route opens the phone editor with the same flags the tablet path sets, so onResume handles
     * the return the same way.
     */
    private fun openMobilePlaylistLists(canGoBack: Boolean) {
        val tag = MobileChannelListsFragment::class.java.simpleName
        changeFragment(
            MobileChannelListsFragment.forWizard().setWizardRoutes(
                canGoBack,
                { returnFromPhoneScreen(tag) },
                { advanceFromPhoneStep(tag) },
                {
                    awaitingPlaylistEditor = true
                    listsGoingBack = false
                    changeFragment(
                        MobileEditorFragment.forWizard(),
                        MobileEditorFragment::class.java.simpleName
                    )
                }
            ),
            tag
        )
    }

    /** Mostra o passo do bloqueio adulto. */
    private fun showAdultStep() {
        // Sem grupo adulto, não há o que oferecer — segue para o próximo passo.
        val groups = AdultLock.adultGroups()
        // An empty group list can happen after a data change; the step is skipped instead of
        // showing nothing.
        if (groups.isEmpty()) {
            nextStep()
            return
        }
        // Only the first adult group is named and counted in the lead text.
        val group = groups.first()
        // Counts the channels whose group equals that group name exactly; the count fills the lead
        // string's second argument.
        val count = ChannelsManager.shared().getChannels().count { group == it.group }
        val locked = AdultLock.locked()
        // Protection is preselected only on the first showing; afterwards the user's last choice
        // is kept.
        if (!adultChoiceInitialized) {
            adultProtect = true
            adultChoiceInitialized = true
        }

        adTitleTv.text = getStringUI(R.string.anyplayer2_setup_adult_title)
        adLeadTv.text = if (locked) {
            getStringUI(R.string.anyplayer2_setup_adult_done, group)
        } else {
            getStringUI(R.string.anyplayer2_setup_adult_sub, group, count)
        }

        // The adult frame is made visible before its options are painted.
        updateFrames()
        renderAdult()
    }

    /**
     * Repaints the adult choice screen from the lock state and adultZone/adultCursor, then rebinds
     * the pointer to the rows and buttons that are visible.
     */
    private fun renderAdult() {
        val accent = AnyPlayer2Theme.accent()
        val locked = AdultLock.locked()
        // The actions offered depend on whether the lock is on; the same list drives
        // activateAdultRow and handleAdultKey, so row indexes agree everywhere.
        val actions = AdultSetupState.availableActions(locked)

        adStepTv.text = OnboardingSteps.label(scaleScreen())

        val views = listOf(adOptionOne, adOptionTwo)
        // Two fixed option rows; a row with no matching action is hidden. Example: a one-action
        // list shows the first row and hides the second.
        views.forEachIndexed { index, row ->
            val action = actions.getOrNull(index)
            if (action == null) {
                row.visibility = View.GONE
                return@forEachIndexed
            }
            row.visibility = View.VISIBLE
            renderAdultOption(row, action, focused = adultZone == AREA_CONTENT && adultCursor == index, accent = accent)
        }

        adTopCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        adTopCardLl.clipToOutline = true
        adBottomCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        adBottomCardLl.clipToOutline = true
        paintCardIcon(adTopIconTv, "shield", accent)
        paintCardIcon(adBottomIconTv, "info", accent)
        adTopTitleTv.text = getStringUI(
            if (locked) R.string.anyplayer2_setup_adult_locked_title else R.string.anyplayer2_setup_adult_summary_title
        )
        adTopDividerV.visibility = View.VISIBLE
        adTopKvLl.visibility = if (locked) View.GONE else View.VISIBLE
        adTopNoteTv.visibility = if (locked) View.VISIBLE else View.GONE

        adHintTv.setText(if (locked) R.string.anyplayer2_setup_adult_dpad_locked else R.string.anyplayer2_setup_adult_dpad_choice)

        // INVISIBLE rather than GONE keeps the footer layout from shifting when there is no
        // earlier step.
        adBackTv.visibility = if (hasPreviousStep()) View.VISIBLE else View.INVISIBLE
        val continues = AdultSetupState.showsContinue(locked)
        adNextTv.visibility = if (continues) View.VISIBLE else View.GONE
        // When the continue button is hidden, focus left on it is pulled back to the options so it
        // never rests on a hidden view.
        if (!continues && adultZone == AREA_CONTINUE) adultZone = AREA_CONTENT

        paintRestoreButton(adBackTv, adultZone == AREA_BACK)
        if (continues) paintRestoreButton(adNextTv, adultZone == AREA_CONTINUE)

        // Rebinding after each paint keeps the pointer targets in step with which rows are
        // visible.
        bindAdultPointer()
    }

    /**
     * Paints one option row: glyph and strings come from the action, the outline takes the accent
     * while focused, and the trailing mark is either a choice tick or a chevron.
     */
    private fun renderAdultOption(row: View, action: AdultSetupState.Action, focused: Boolean, accent: Int) {
        val (icon, title, sub) = when (action) {
            AdultSetupState.Action.LOCK_WITH_PIN -> Triple("lock", R.string.anyplayer2_setup_adult_lock, R.string.anyplayer2_setup_adult_lock_sub)
            AdultSetupState.Action.LEAVE_OPEN -> Triple("lock_open", R.string.anyplayer2_setup_adult_skip, R.string.anyplayer2_setup_adult_open_sub)
            AdultSetupState.Action.CHANGE_PIN -> Triple("lock", R.string.anyplayer2_setup_adult_change, R.string.anyplayer2_setup_adult_change_sub)
            AdultSetupState.Action.REMOVE_LOCK -> Triple("lock_open", R.string.anyplayer2_setup_adult_unlock, R.string.anyplayer2_setup_adult_unlock_sub)
        }
        // Corner radius of the icon chip, smaller than the row's own 14dp corners.
        val corner = dp(11)
        row.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), if (focused) accent else color(R.color.anyplayer2_outline))

        val iconView: TextView = row.findViewById(R.id.iconTv_AnyPlayer2SetupAdultOption)
        iconView.text = icon
        iconView.setTextColor(accent)
        iconView.background = rounded(corner, color(R.color.anyplayer2_surface_3), 0)

        row.findViewById<TextView>(R.id.titleTv_AnyPlayer2SetupAdultOption).setText(getStringUI(title))
        row.findViewById<TextView>(R.id.subtitleTv_AnyPlayer2SetupAdultOption).setText(getStringUI(sub))

        val mark: TextView = row.findViewById(R.id.markTv_AnyPlayer2SetupAdultOption)
        // Check marks show the current choice, tracking adultProtect, and use INVISIBLE so the row
        // width stays fixed; chevrons always show and take the accent only on focus.
        when (AdultSetupState.markOf(action)) {
            AdultSetupState.Mark.CHECK -> {
                // A marca segue adultProtect: LOCK_WITH_PIN quando true, as outras opções quando false.
                val chosen = when (action) {
                    AdultSetupState.Action.LOCK_WITH_PIN -> adultProtect
                    else -> !adultProtect
                }
                mark.text = "check"
                mark.setTextColor(accent)
                mark.visibility = if (chosen) View.VISIBLE else View.INVISIBLE
            }
            AdultSetupState.Mark.CHEVRON -> {
                mark.text = "chevron_right"
                mark.setTextColor(if (focused) accent else color(R.color.anyplayer2_text_tertiary))
                mark.visibility = View.VISIBLE
            }
            else -> Unit
        }
        // Focused rows grow by 2 percent.
        AnyPlayer2Motion.focusScale(row, focused, 1.02f)
    }

    /** Ativa uma opção da etapa pelo índice de exibição; o estado do bloqueio decide as opções. */
    private fun activateAdultRow(index: Int) {
        // Pointer callbacks can outlive the step, so any call made after the step changed is
        // ignored.
        if (step != STEP_ADULT) return
        // The index is resolved against the live lock state; an index beyond the list does
        // nothing.
        val action = AdultSetupState.availableActions(AdultLock.locked()).getOrNull(index) ?: return
        when (action) {
            // The dialog check avoids stacking a second password dialog when one is already
            // showing.
            AdultSetupState.Action.LOCK_WITH_PIN -> { adultProtect = true; if (!passwordDialogShown()) lockAdult() }
            AdultSetupState.Action.LEAVE_OPEN -> { adultProtect = false; leaveAdultStep() }
            AdultSetupState.Action.CHANGE_PIN -> if (!passwordDialogShown()) changePassword()
            // Removing the lock first asks for the stored PIN through the code form; only a
            // verified code unlocks, in onAdultCodeOutcome.
            AdultSetupState.Action.REMOVE_LOCK -> showAdultCode(AdultCodeForm.Stage.VERIFY)
        }
    }

    /** Deixa o passo do bloqueio adulto. */
    private fun leaveAdultStep() {
        // Guarded so late callbacks, such as the PIN dialog closing, cannot advance a wizard that
        // has already moved on.
        if (step != STEP_ADULT) return
        // Records that the adult choice was offered before moving to the next available step.
        AdultLock.markOffered()
        nextStep()
    }

    // ── O formulário do PIN.
    /** Mostra o formulário do PIN no estágio dado. */
    private fun showAdultCode(stage: AdultCodeForm.Stage) {
        // The form belongs only to the adult step.
        if (step != STEP_ADULT) return
        // Each opening starts a new form at the given stage, so earlier digits and mismatch flags
        // never carry over.
        adultForm = AdultCodeForm(stage)

        // Cells and keys are built once and only repainted afterwards.
        buildAdultCells()
        buildAdultKeypad()

        updateFrames()
        renderAdultCode()
    }

    /** Volta ao passo do bloqueio adulto. */
    private fun leaveAdultCode() {
        // Clearing the form makes updateFrames switch back from the keypad to the choice frame.
        adultForm = null
        adultZone = AREA_CONTENT
        adultCursor = 0
        showAdultStep()
    }

    /**
     * Inflates four code cells with fixed size and a gap between neighbours; returns at once if
     * already built.
     */
    private fun buildAdultCells() {
        if (adultCells.isNotEmpty()) return
        val inflater = LayoutInflater.from(requireContext())
        val width = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_cell_w)
        val height = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_cell_h)
        val gap = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_cell_gap)
        repeat(4) { i ->
            val cell = inflater.inflate(R.layout.item_anyplayer2_setup_adult_key, acCellsLl, false) as TextView
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.anyplayer2_ts_setup_adult_cell))
            val lp = LinearLayout.LayoutParams(width, height)
            // The gap goes only before the second and later cells, so the first cell sits flush.
            if (i > 0) lp.marginStart = gap
            acCellsLl.addView(cell, lp)
            adultCells += cell
        }
    }

    /**
     * Builds the keypad from AdultCodeForm.KEYS, starting a new horizontal row each time a key's
     * row number changes, so KEYS must be listed row by row.
     */
    private fun buildAdultKeypad() {
        if (adultKeys.isNotEmpty()) return
        val inflater = LayoutInflater.from(requireContext())
        val hgap = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_key_gap_h)
        val vgap = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_key_gap_v)
        var row: LinearLayout? = null
        var currentRow = -1
        for (key in AdultCodeForm.KEYS) {
            if (key.row != currentRow) {
                currentRow = key.row
                row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                }
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // Vertical gap only above the second and later rows.
                if (currentRow > 0) lp.topMargin = vgap
                acKeypadLl.addView(row, lp)
            }
            val cell = inflater.inflate(R.layout.item_anyplayer2_setup_adult_key, row, false) as TextView
            // The erase key shows a symbol-font glyph with a spoken description and its own text
            // size; digit keys show their digit.
            if (key.erase) {
                cell.typeface = ResourcesCompat.getFont(requireContext(), R.font.material_symbols_rounded)
                cell.text = "backspace"
                cell.contentDescription = getStringUI(R.string.anyplayer2_pin_key_backspace)
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.anyplayer2_ts_setup_adult_key_fn))
            } else {
                cell.text = key.digit.toString()
            }
            // Inflating with the row as parent yields LinearLayout params, which are reused so the
            // key keeps its layout size and gets a start margin.
            val lp = cell.layoutParams as LinearLayout.LayoutParams
            if (key.column > 0) lp.marginStart = hgap
            row?.addView(cell, lp)
            adultKeys += cell
        }
    }

    /**
     * Paints the adult access code screen: the digit cells, the dots for the
     * code entered so far, the focused keypad key and the status line.
     */
    private fun renderAdultCode() {
        // Nothing is drawn when no form is open.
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
        // Cells up to form.filled show a dot, and the cell at form.current gets the accent
        // outline. Example: filled 2, current 2 shows dots in cells 0 and 1 and outlines cell 2.
        adultCells.forEachIndexed { index, cell ->
            cell.text = if (index < form.filled) "●" else ""
            val onFocus = index == form.current
            cell.background = rounded(
                dp(14),
                color(R.color.anyplayer2_surface_1),
                if (onFocus) accent else color(R.color.anyplayer2_outline),
            )
        }
        // A key is drawn focused only while the form's zone is the keypad and its cursor equals
        // that key's index.
        adultKeys.forEachIndexed { index, key ->
            val onFocus = form.zone == AdultCodeForm.Zone.KEYPAD && form.cursor == index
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
        // The mismatch line is refreshed on every paint, so it hides again as soon as the form
        // clears its flag.
        renderAdultStatus(form)
        acHintTv.setText(R.string.anyplayer2_setup_adult_dpad_code)
        acCancelTv.text = getStringUI(R.string.anyplayer2_cancel)
        paintRestoreButton(acCancelTv, form.zone == AdultCodeForm.Zone.CANCEL)
        bindAdultCodePointer()
    }

    /** Shows the mismatch message while the form flags one, hides it otherwise. */
    private fun renderAdultStatus(form: AdultCodeForm) {
        // GONE collapses the status line while there is nothing to report.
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
        // An outcome arriving after the form closed is ignored.
        val form = adultForm ?: return
        when (outcome) {
            // These outcomes only change the form's own state, so a repaint is enough.
            AdultCodeForm.Outcome.NONE,
            AdultCodeForm.Outcome.MISMATCH,
            AdultCodeForm.Outcome.ASK_REPEAT,
            -> renderAdultCode()

            // Both codes matched: create the PIN and turn protection on.
            AdultCodeForm.Outcome.SAVE -> {
                // If the PIN store refuses the code, the form rejects it and stays open for
                // another try instead of locking.
                val created = AccessSettings.createMainPin(form.code())
                if (created != AccessSettings.PinResult.OK) {
                    form.rejectCode()
                    renderAdultCode()
                } else {
                    // Lock on, protection recorded as chosen, form closed, then the step advances.
                    AdultLock.lock()
                    adultProtect = true
                    adultForm = null
                    leaveAdultStep()
                }
            }

            // The stored code checked out: turn protection off, no PIN change.
            AdultCodeForm.Outcome.VERIFY -> {
                // A stored PIN that does not match keeps the form open with its digits rejected.
                if (AccessSettings.verifyMainPin(form.code()) != AccessSettings.PinResult.OK) {
                    form.rejectCode()
                    renderAdultCode()
                } else {
                    // Unlocking leaves the stored PIN unchanged and only turns protection off.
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
        // Without an activity there is no fragment manager to search, so no dialog counts as
        // shown.
        val fm = activity?.supportFragmentManager ?: return false
        // The edit tag matches the one changePassword uses when showing its dialog.
        return fm.findFragmentByTag("CreatePasswordDlgFragment") != null ||
            fm.findFragmentByTag("EditPasswordDlgFragment") != null
    }

    /** Opens (or refreshes) the device list, loading backend restore profiles. */
    private fun showRestoreDeviceStep() {
        // Restore needs the stored ott_id; without one the restore is left at once.
        val ottId = Utils.getStringPref("ott_id")
        if (Utils.isEmpty(ottId)) {
            leaveRestore()
            return
        }
        // First visit: clear stale rows and draw the waiting state before starting the request.
        if (!restoreProfilesLoaded) {
            restoreRows.clear()
            reRowsLl.removeAllViews()
            renderRestore()
            // The captured generation lets the callback detect that a newer request has started
            // since.
            val generation = ++restoreRequestGeneration
            PlaylistSettingsSyncClient.listProfiles(ottId) { profiles, _ ->
                // Ignore answers that arrive after a newer request or once detached.
                if (!isAdded || generation != restoreRequestGeneration) {
                    return@listProfiles
                }
                // Null profiles become an empty list; visibleRestoreProfiles then filters which
                // profiles are offered.
                restoreProfilesLoaded = true
                restoreProfiles = (profiles ?: emptyList()).visibleRestoreProfiles()
                // An already chosen profile is kept across reloads; otherwise the first one
                // becomes the default.
                if (restoreProfile == null) {
                    restoreProfile = restoreProfiles.firstOrNull()
                }
                // Redraws only if the user is still on the device step when the answer arrives.
                if (step == STEP_RESTORE_DEVICE) {
                    showStep(STEP_RESTORE_DEVICE)
                }
            }
            return
        }
        // Loaded but empty means there is nothing to restore.
        if (restoreProfiles.isEmpty()) {
            leaveRestore()
            return
        }
        if (restoreProfile == null) {
            restoreProfile = restoreProfiles.first()
        }
        // Summaries are requested before the rows are built, so rows show the loading text until
        // each answer lands.
        requestRestoreSummaries()
        buildDeviceRows()
        renderRestore()
    }

    /** Re-opens the category list for the device already picked. */
    private fun showRestoreCategoriesStep() {
        // The categories screen needs a chosen device; without one it falls back to the device
        // step.
        if (restoreProfile == null) {
            showStep(STEP_RESTORE_DEVICE)
            return
        }
        buildCategoryRows()
        renderRestore()
    }

    /** Which sub-screen is on view, as the focus rules see it. */
    private fun restoreScreen(): WizardFocus.Screen = when {
        // Checked in order, so the busy state wins over everything. Example: a restore running on
        // the categories screen with restoreError still true reports RESTORE_BUSY.
        restoreBusy -> WizardFocus.Screen.RESTORE_BUSY
        step == STEP_RESTORE_DEVICE && !restoreProfilesLoaded -> WizardFocus.Screen.RESTORE_WAITING
        step == STEP_RESTORE_DEVICE -> WizardFocus.Screen.RESTORE_DEVICES
        restoreError -> WizardFocus.Screen.RESTORE_ERROR
        else -> WizardFocus.Screen.RESTORE_CATEGORIES
    }

    /**
     * Maps the WizardFocus target to a restore zone: skip to 1, restore or retry to 2, and
     * anything else to the list.
     */
    private fun restoreZoneOfFocusRule(): Int = when (WizardFocus.target(restoreScreen())) {
        WizardFocus.Target.SKIP -> 1
        WizardFocus.Target.RESTORE, WizardFocus.Target.RETRY -> 2
        else -> 0
    }

    /** Builds the source-device rows, one row per restore profile found. */
    private fun buildDeviceRows() {
        // Rebuilds the device rows from scratch, one per profile, with name, summary and date,
        // keeping restoreRows aligned with restoreProfiles by index.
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
            // Gap only between rows, not above the first.
            if (index > 0) lp.topMargin = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_device_row_gap)
            reRowsLl.addView(row, lp)
            restoreRows.add(row)
        }
        // Keeps the cursor on a real row; with no rows the upper bound is coerced to 0, so the
        // cursor becomes 0.
        restoreCursor = restoreCursor.coerceIn(0, (restoreRows.size - 1).coerceAtLeast(0))
    }

    /** Builds the "all" row plus one row per restore category, for the chosen device. */
    private fun buildCategoryRows() {
        // Rebuilds the category list: reAllRow goes into restoreRows at index 0 but not into
        // reRowsLl, and each category follows at index + 1.
        val inflater = LayoutInflater.from(requireContext())
        restoreRows.clear()
        reRowsLl.removeAllViews()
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
        // restoreRows always holds at least reAllRow here, so the upper bound is never negative.
        restoreCursor = restoreCursor.coerceIn(0, restoreRows.size - 1)
    }

    /** Binds the restore step's views from [view]. */
    private fun bindRestoreFrame(view: View) {
        restoreCl = view.findViewById(R.id.restoreCl_SetupFrag)
        // The restore header is a shared header layout, so its views are looked up inside it by
        // the common header ids.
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
        // Example: a 20px maximum gives a 15px minimum with 1px steps; coerceAtLeast(1) keeps the
        // minimum positive for very small sizes.
        val max = resources.getDimensionPixelSize(sizeRes)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            view, (max * 0.75f).toInt().coerceAtLeast(1),
            max, 1, TypedValue.COMPLEX_UNIT_PX
        )
    }

    // ── Restore step ────────────────────────────────────────────────
    /** Renders the device step (step 3) or otherwise the categories step from the current flow state. */
    private fun renderRestore() {
        // Repaints both restore screens from shared state: header and track, list panel, info
        // cards and footer, then rebinds the pointer and scrolls the cursor row into view.
        val device = step == STEP_RESTORE_DEVICE
        val accent = AnyPlayer2Theme.accent()
        // The theme typeface is asserted non-null; it is applied to the brand, hint and footer
        // buttons.
        val tf = AnyPlayer2Theme.typeface(requireContext())!!
        renderRestoreBrand(tf)

        reTitleTv.text = getStringUI(if (device) R.string.anyplayer2_setup_restore_device_title else R.string.anyplayer2_setup_restore_categories_title)
        reStepTv.text = OnboardingSteps.label(scaleScreen())
        // Two-stage track: index 0 highlights the device stage, 1 the data stage.
        reTrack.bind(listOf(getStringUI(R.string.anyplayer2_setup_restore_track_device), getStringUI(R.string.anyplayer2_setup_restore_track_data)), if (device) 0 else 1)
        // Lead text has three cases: still loading devices, devices shown, or categories shown.
        reLeadTv.text = getStringUI(
            when {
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

    /**
     * Sets the brand mark text and gives only its triangle the accent colour.
     */
    private fun renderRestoreBrand(tf: Typeface) {
        val brand = SpannableString(getStringUI(R.string.anyplayer2_brand_mark))
        val tri = brand.indexOf('\u25B6') // ▶ takes the accent
        // The span is added only when the triangle is present in the localized string.
        if (tri >= 0) brand.setSpan(
            ForegroundColorSpan(AnyPlayer2Theme.accent()), tri, tri + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        reBrandTv.text = brand
        reBrandTv.setTypeface(tf, Typeface.NORMAL)
    }

    /**
     * Paints the list panel: columns only on the device step, the "check all" row only on
     * categories, and a status line instead of rows while profiles are loading.
     */
    private fun renderRestorePanel(device: Boolean, accent: Int) {
        rePanelLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        val waiting = device && !restoreProfilesLoaded
        reColumnsLl.visibility = if (device) View.VISIBLE else View.GONE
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
                // Rows without a matching profile are skipped; device rows and profiles share
                // indexes.
                val p = restoreProfiles.getOrNull(i) ?: continue
                paintDeviceRow(row, p, focused = (i == restoreCursor && restoreZone == 0), accent)
            }
        } else {
            // The "check all" row is focused at cursor 0 and category i at cursor i + 1, both only
            // while the zone is the list.
            paintCheckAllRow(focused = (restoreCursor == 0 && restoreZone == 0), accent)
            for ((i, cat) in ProfileRestore.CATEGORIES.withIndex()) {
                val row = restoreRows.getOrNull(i + 1) ?: continue
                paintCategoryRow(row, checked = cat in restoreCategories, focused = (restoreCursor == i + 1 && restoreZone == 0), accent)
            }
        }
    }

    /**
     * Selection (the chosen profile, matched by profileId) and focus are drawn apart: selection
     * gives a lighter fill, accent name and a tick, focus gives an accent outline.
     */
    private fun paintDeviceRow(row: View, profile: PlaylistSettingsSyncClient.Profile, focused: Boolean, accent: Int) {
        val selected = restoreProfile?.profileId == profile.profileId
        // A stroke colour of 0 makes rounded skip the outline, so unfocused rows have none.
        row.background = rounded(dp(11), color(if (selected) R.color.anyplayer2_surface_3 else R.color.anyplayer2_surface_2), if (focused) accent else 0)
        val name = row.findViewById<TextView>(R.id.nameTv_AnyPlayer2SetupDevice)
        name.setTextColor(if (selected) accent else color(R.color.anyplayer2_text_primary))
        val tick = row.findViewById<TextView>(R.id.tickTv_AnyPlayer2SetupDevice)
        tick.setTextColor(accent)
        tick.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        com.velmevik.ui.theme.AnyPlayer2Motion.focusScale(
            row,
            focused,
            1.02f
        )
    }

    /**
     * The box is ticked only when every category is selected. Example: five categories with three
     * selected shows the counts 3 and 5 and an empty box.
     */
    private fun paintCheckAllRow(focused: Boolean, accent: Int) {
        val total = ProfileRestore.CATEGORIES.size
        val all = restoreCategories.size == total
        reAllRow.background = rounded(dp(11), color(R.color.anyplayer2_surface_2), if (focused) accent else Color.TRANSPARENT)
        reAllRow.findViewById<TextView>(R.id.titleTv_AnyPlayer2SetupCheckAll).text =
            getStringUI(R.string.anyplayer2_setup_restore_all)
        reAllRow.findViewById<TextView>(R.id.countTv_AnyPlayer2SetupCheckAll).text =
            getStringUI(R.string.anyplayer2_setup_restore_all_count, restoreCategories.size, total)
        paintCheckBox(reAllRow.findViewById(R.id.checkTv_AnyPlayer2SetupCheckAll), all, accent)
        AnyPlayer2Motion.focusScale(reAllRow, focused, 1.02f)
    }

    /**
     * Paints one category row: accent icon, tick box for the selection and accent outline while
     * focused.
     */
    private fun paintCategoryRow(row: View, checked: Boolean, focused: Boolean, accent: Int) {
        row.background = rounded(dp(11), color(R.color.anyplayer2_surface_2), if (focused) accent else Color.TRANSPARENT)
        row.findViewById<TextView>(R.id.iconTv_AnyPlayer2SetupCategory).setTextColor(accent)
        paintCheckBox(row.findViewById(R.id.checkTv_AnyPlayer2SetupCategory), checked, accent)
        AnyPlayer2Motion.focusScale(row, focused, 1.02f)
    }

    /**
     * Icon-font names select the ticked or empty box glyph; unticked boxes use the tertiary text
     * colour.
     */
    private fun paintCheckBox(check: TextView, checked: Boolean, accent: Int) {
        check.text = if (checked) "check_box" else "check_box_outline_blank"
        check.setTextColor(if (checked) accent else color(R.color.anyplayer2_text_tertiary))
    }

    /**
     * Top card: a general note on the device step, or the chosen device's name, summary and date
     * on the categories step. Bottom card: the error text while restoreError is set, else the
     * privacy note.
     */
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
        // Falls back to the device note when no profile is chosen, even on the categories step.
        if (device || profile == null) {
            reTopTitleTv.text = getStringUI(R.string.anyplayer2_setup_restore_device_note_title)
            reTopNoteTv.text = getStringUI(R.string.anyplayer2_setup_restore_device_note)
            reTopNoteTv.setTextColor(color(R.color.anyplayer2_text_tertiary))
        } else {
            reTopTitleTv.text = deviceLabel(profile)
            reSummaryValueTv.text = summaryShort(profile)
            reUpdatedValueTv.text = dateLabel(profile.updatedAt)
        }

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

    /**
     * Draws a card's glyph in the given tint on a rounded chip.
     */
    private fun paintCardIcon(icon: TextView, glyph: String, tint: Int) {
        icon.text = glyph
        icon.setTextColor(tint)
        icon.background = rounded(dp(10), color(R.color.anyplayer2_surface_3), Color.TRANSPARENT)
    }

    /**
     * Paints the footer. While busy, skip is hidden and no button is drawn focused; the primary
     * button is hidden on the device step, where picking a row advances instead.
     */
    private fun renderRestoreFooter(device: Boolean, typeface: Typeface) {
        reHintTv.setTypeface(typeface, Typeface.BOLD)
        reHintTv.setText(restoreDpadHint(device))

        reSkipTv.setTypeface(typeface, Typeface.BOLD)
        reSkipTv.text = getStringUI(R.string.anyplayer2_setup_restore_skip)
        reSkipTv.visibility = if (restoreBusy) View.INVISIBLE else View.VISIBLE
        paintRestoreButton(reSkipTv, !restoreBusy && restoreZone == 1)

        rePrimaryTv.setTypeface(typeface, Typeface.BOLD)
        // Primary label: running while busy, repeat after an error, apply otherwise.
        rePrimaryTv.text = getStringUI(
            when {
                restoreBusy -> R.string.anyplayer2_setup_restore_running
                restoreError -> R.string.repeat
                else -> R.string.anyplayer2_setup_restore_apply
            },
        )
        // INVISIBLE keeps the skip button's position when the primary button is hidden.
        rePrimaryTv.visibility = if (device) View.INVISIBLE else View.VISIBLE
        rePrimaryTv.alpha = if (restoreBusy) 0.4f else 1f
        paintRestoreButton(rePrimaryTv, !restoreBusy && restoreZone == 2)
    }

    /**
     * First match wins: busy, waiting for devices, then the focused button, then the screen kind.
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

    /**
     * Paints a footer button; shared by the restore footer, the adult back/continue buttons and
     * the code cancel button.
     */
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
     * Binds restore rows, skip and primary to a fresh bridge. Hover only re-renders when focus
     * actually changes, which avoids repainting on every move.
     */
    private fun bindRestorePointer() {
        pointer?.clear()
        val p = AnyPlayer2PointerBridge(pointerRoot()).also { pointer = it }
        restoreRows.forEachIndexed { index, row ->
            p.bind(row, {
                if (restoreZone != 0 || restoreCursor != index) {
                    restoreZone = 0
                    restoreCursor = index
                    renderRestore()
                }
            }, { activateRestoreRow(index) })
        }
        p.bind(reSkipTv, {
            if (!restoreBusy && restoreZone != 1) {
                restoreZone = 1
                renderRestore()
            }
        }, {
            // Skip clicks are ignored while a restore runs.
            if (!restoreBusy) leaveRestore()
        })
        p.bind(rePrimaryTv, {
            if (restoreZone != 2) {
                restoreZone = 2
                renderRestore()
            }
        }, { activateRestorePrimary() })
    }

    /** Scrolls the row under the cursor into view. */
    private fun revealRestoreCursor() {
        // Only the list zone has a row to reveal.
        if (restoreZone != 0) return
        // rows live inside reRowsLl; the child index depends on the step
        val target = (reRowsLl.getChildAt(childIndexOfCursor())) ?: return
        // Posted so the scroll view has been laid out; a height of 0 means layout has not happened
        // yet.
        reRowsSv.post {
            if (!isAdded) return@post
            val h = reRowsSv.height
            if (h <= 0) return@post                     // not laid out yet
            // Scrolls the least distance to show the row. Example: row spanning 300 to 360,
            // scrollY 120 and height 200 puts the bottom past 320, so it scrolls to 160.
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
        if (step == STEP_RESTORE_CATEGORIES) restoreCursor - 1 else restoreCursor

    /**
     * On the device step, picks that profile, clears any error, selects every category and opens
     * the categories screen; on the categories step, row 0 toggles all and other rows toggle one
     * category.
     */
    private fun activateRestoreRow(i: Int) {
        if (restoreBusy) return
        if (step == STEP_RESTORE_DEVICE) {
            val profile = restoreProfiles.getOrNull(i) ?: return
            restoreProfile = profile
            restoreError = false
            restoreCategories.clear()
            restoreCategories.addAll(ProfileRestore.CATEGORIES)
            showStep(STEP_RESTORE_CATEGORIES)
        } else if (i == 0) {
            // Select-all flips between all and none. Example: 2 of 5 selected becomes all 5; all 5
            // selected becomes none.
            val all = restoreCategories.size == ProfileRestore.CATEGORIES.size
            restoreCategories.clear()
            if (!all) restoreCategories.addAll(ProfileRestore.CATEGORIES)
            renderRestore()
        } else {
            // Row i maps to category i - 1 because row 0 is the "check all" row.
            val cat = ProfileRestore.CATEGORIES.getOrNull(i - 1) ?: return
            if (cat in restoreCategories) restoreCategories.remove(cat) else restoreCategories.add(cat)
            renderRestore()
        }
    }

    /**
     * Runs only on the categories step while idle, applying the chosen profile if one exists.
     */
    private fun activateRestorePrimary() {
        if (restoreBusy || step == STEP_RESTORE_DEVICE) return
        when (restoreProfile) {
            else -> restoreProfile?.let { applyRestore(it) }
        }
    }

    /**
     * Moves restore focus between the rows and the two footer buttons. Up from a button lands on
     * the last row, down past the last row reaches skip, and right reaches primary only while it
     * is visible. Every key is consumed.
     */
    private fun handleRestoreKey(event: KeyEvent): Boolean {
        val lastRow = restoreRows.size - 1
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (restoreZone != 0) { restoreZone = 0; restoreCursor = lastRow.coerceAtLeast(0) }
                else if (restoreCursor > 0) restoreCursor--
                renderRestore()
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (restoreZone == 0) {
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
            // Back from the device step leaves restore; from categories it goes to the previous
            // available step. Ignored while busy.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                if (!restoreBusy) {
                    if (step == STEP_RESTORE_DEVICE) leaveRestore() else previousStep()
                }
            }
            else -> {}
        }
        return true
    }

    /**
     * Applies the selected categories of the profile. On success the restore is left;
     * on failure the categories step is shown again with the error flag set.
     */
    private fun applyRestore(profile: PlaylistSettingsSyncClient.Profile) {
        val mac = Utils.getStringPref("ott_id")
        // Without ott_id or with no category selected there is nothing to apply, so restore is
        // left.
        if (Utils.isEmpty(mac) || restoreCategories.isEmpty()) {
            leaveRestore()
            return
        }
        restoreBusy = true
        restoreError = false
        // Redraws in the busy state before starting, so the progress label shows while the request
        // runs.
        showRestoreCategoriesStep()                 // progress view while applying
        // A new generation also makes any pending profile-list answer stale.
        val generation = ++restoreRequestGeneration
        ProfileRestore.apply(mac, profile.profileId, restoreCategories.toList()) { err ->
            if (!isAdded || generation != restoreRequestGeneration) return@apply
            restoreBusy = false
            // Success leaves restore; failure clears busy, sets the error and redraws so the
            // primary button offers repeat.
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

    /**
     * Full-length summary for a device row.
     */
    private fun summaryLabel(profile: PlaylistSettingsSyncClient.Profile): String =
        summaryText(profile, compact = false)

    /**
     * Compact summary for the top card.
     */
    private fun summaryShort(profile: PlaylistSettingsSyncClient.Profile): String =
        summaryText(profile, compact = true)

    /**
     * Four outcomes: no entry yet means loading, a null entry means unknown, zero lists and
     * favorites means empty, otherwise two pluralised counts; compact only switches the lists
     * wording.
     */
    private fun summaryText(profile: PlaylistSettingsSyncClient.Profile, compact: Boolean): String {
        if (profile.profileId !in restoreSummaries)
            return getStringUI(R.string.anyplayer2_setup_restore_summary_loading)
        val summary = restoreSummaries[profile.profileId]
            ?: return getStringUI(R.string.anyplayer2_setup_restore_summary_unknown)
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
        // Summaries need the same ott_id as the profile list; without it nothing is fetched.
        val mac = Utils.getStringPref("ott_id")
        if (Utils.isEmpty(mac)) return
        // Set.add returns false for an id already requested, so repeated calls do not refetch.
        restoreProfiles.take(SUMMARY_LIMIT).forEach { profile ->
            if (!restoreSummariesRequested.add(profile.profileId)) return@forEach
            PlaylistSettingsSyncClient.loadSummary(mac, profile.profileId) { id, summary ->
                if (!isAdded) return@loadSummary
                restoreSummaries[id] = summary
                // Rows are rebuilt only if the device list is still shown, so late answers do not
                // repaint another screen.
                if (step == STEP_RESTORE_DEVICE && restoreProfilesLoaded) {
                    buildDeviceRows()
                    renderRestore()
                }
            }
        }
        // Beyond the cap: no fetch — settled as unknown.
        restoreProfiles.drop(SUMMARY_LIMIT).forEach { restoreSummaries[it.profileId] = null }
    }

    /**
     * Timestamps of 0 or below show as unknown; others are formatted as day.month.year and time in
     * the app's current locale.
     */
    private fun dateLabel(updatedAt: Long): String =
        if (updatedAt <= 0) getStringUI(R.string.anyplayer2_about_unknown)

        else SimpleDateFormat("dd.MM.yyyy · HH:mm", AnyPlayer2Locale.current()).format(Date(updatedAt))

    /**
     * Only the "lists" category gets a count appended, and only once the chosen profile's summary
     * is known; other categories keep the base subtitle.
     */
    private fun restoreCategorySubtitle(category: String): String {
        val base = getStringUI(ProfileRestoreLabels.subtitle(category))
        if (category != "lists") return base
        val summary = restoreProfile?.let { restoreSummaries[it.profileId] }
            ?: return base
        return getStringUI(R.string.anyplayer2_setup_restore_cat_count, base, summary.lists)
    }

    // ------------------------------------------------------------------ flow logic
    private fun openControls() {
        // Phone layouts push the phone controls screen, whose back route returns to the previous
        // wizard step.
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
        // The desktop controls screen gets a back route into the wizard and a forward route that
        // pushes the finish screen.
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
        // Without an earlier step nothing happens and the controls screen stays in place.
        val target = previousAvailableStep() ?: return
        step = target
        activity?.supportFragmentManager?.popBackStack("ControlsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Return into the wizard from a phone screen: show the previous available step, pop it. */
    private fun returnFromPhoneScreen(tag: String) {
        // Sets the step to return to, then pops the phone screen so the wizard view comes back
        // with that step.
        val target = previousAvailableStep() ?: return
        step = target
        activity?.supportFragmentManager?.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Shows the first available step after the current one in canonical order, or controls when
     * none follows. A step not in the order (indexOf -1) starts the search at the front.
     */
    private fun nextStep() {
        val sequence = stepSequence()
        val order = canonicalOrder()
        val next = order.drop(order.indexOf(step) + 1).firstOrNull { it in sequence }
            ?: 5
        showStep(next)
    }

    /**
     * Does nothing when there is no earlier available step.
     */
    private fun previousStep() {
        val previous = previousAvailableStep() ?: return
        showStep(previous)
    }

    private fun hasPreviousStep(): Boolean = previousAvailableStep() != null

    /**
     * Only steps at index 1 or later in the order have a predecessor. Example: step 5 with adult
     * groups gives 2; without them 2 is unavailable and the result is null.
     */
    private fun previousAvailableStep(): Int? {
        val sequence = stepSequence()
        val order = canonicalOrder()
        val index = order.indexOf(step).takeIf { it > 0 } ?: return null
        return order.take(index).asReversed().firstOrNull { it in sequence }
    }

    /**
     * Closing restore. When the playlist still needs loading, mark restore as handled
     * and open channel loading; otherwise go back to step 0.
     */
    private fun leaveRestore() {
        // Hands off to channel loading when the activity still needs a playlist, otherwise shows
        // the playlist step.
        val act = activity
        if (act is MainActivity && act.needsPlaylistLoading()) {
            // Marks restore as handled before posting, so the loading screen opens after the
            // current key or callback has finished.
            SetupWizard.restoreHandled()
            view?.post { if (isAdded) act.openChannelsLoading() }
            return
        }
        showStep(STEP_PLAYLIST)
    }

    /**
     * STEP_ADULT then STEP_CONTROLS; steps outside this list take no part in next/previous
     * navigation.
     */
    private fun canonicalOrder(): List<Int> = listOf(2, 5)

    /**
     * The adult step is included only while adult groups exist; controls are always included.
     */
    private fun stepSequence(): List<Int> = buildList {
        if (AdultLock.hasAdultGroups()) add(2)
        add(5)
    }

    /**
     * Maps the step to the OnboardingSteps screen used for the header's step label.
     */
    private fun scaleScreen(): OnboardingSteps.Screen = when (step) {
        STEP_ADULT -> OnboardingSteps.Screen.ADULT
        else -> OnboardingSteps.Screen.CONTROLS
    }

	/**
	 * Where a generic button is drawn: in the scrolling body or in the footer row.
	 */
	private enum class Placement
	{
		CONTENT,
		FOOTER
	}

	/**
	 * Body button shape: a full-width row or a card paired with a neighbour.
	 */
	private enum class ContentStyle
	{
		ROW,
		CARD
	}

	/**
	 * With no PIN yet, opens the code form at its create stage; an existing PIN locks at once and
	 * the step advances.
	 */
	private fun lockAdult()
	{
		if (!AccessSettings.hasMainPin()) showAdultCode(AdultCodeForm.Stage.CREATE)
		else {
			AdultLock.lock()
			leaveAdultStep()
		}
	}

	/**
	 * Opens the PIN change dialog; its result callback compares the PIN with the value read before
	 * opening.
	 */
	private fun changePassword()
	{
		val act = activity ?: return
		// 打开对话框前记录旧值，关闭后由回调比较是否改出新口令。
		val before = AccessSettings.mainPin().orEmpty()
		// The tag matches passwordDialogShown, so a second activation while the dialog is up is
		// ignored.
		AnyPlayer2PinDlgFragment
			.newInstanceChange(
				object : AnyPlayer2PinDlgFragment.IEditPasswordDlgFragment {
					override fun onEditPasswordDlgResult(channelId: Int) = onPinDialogClosed(before)
				}
			)
			.show(
				act.supportFragmentManager,
				"EditPasswordDlgFragment"
			)
	}

	/**
	 * Runs when the PIN dialog reports back; leaves the step only after a real change.
	 */
	private fun onPinDialogClosed(before: String)
	{
		// The dialog can close after the wizard has left the adult step.
		if (step != STEP_ADULT) return
		val after = AccessSettings.mainPin().orEmpty()
		// 只有真正改出新口令时，才离开成人步骤；否则重绘该步骤。
		if (after.isNotEmpty() && after != before) {
			leaveAdultStep()
			return
		}
		// Re-showing resets cursors and repaints the choices with the current lock state.
		showStep(STEP_ADULT)
	}

	/**
	 * Rebuilds the generic frame's views from buttons: content buttons fill the body, footer
	 * buttons (plus a back button when there is an earlier step) fill the footer, then the initial
	 * focus is set and the pointer rebound.
	 */
	private fun buildButtons()
	{
		buttonsLl.removeAllViews()
		footerLl.removeAllViews()
		buttonViews.clear()
		val inflater = LayoutInflater.from(context)
		val content = buttons.filter {
			it.placement == Placement.CONTENT
		}
		val footer = buildList {
			// Back comes first in the footer and runs previousStep.
			if (hasPreviousStep())
			{
				val label = getStringUI(
					R.string.anyplayer2_theme_back
				)
				add(
					Button(
						label = label,
						action = {
	                        previousStep()
	                    }
					)
				)
			}
			addAll(
				buttons.filter {
					it.placement == Placement.FOOTER
				}
			)
		}
		// Must match the order views are added to buttonViews below: all content first, then the
		// footer.
		visibleButtons = content + footer
		var index = 0
		while (index < content.size)
		{
			val button = content[index]
			// Up to two consecutive CARD buttons share a row; a ROW button ends the pair. Example:
			// CARD, CARD, CARD, ROW gives one row of two cards, one row with a single card, then a
			// full-width row.
			if (button.style == ContentStyle.CARD)
			{
				// 卡片样式按每行两个排列。
				val row = LinearLayout(
					requireContext()
				).apply {
					orientation = LinearLayout.HORIZONTAL
					clipChildren = false
					clipToPadding = false
				}
				var cards = 0
				for (column in 0 until 2)
				{
					val next = content.getOrNull(index + column) ?:break
					if (next.style != ContentStyle.CARD)
						break
					val view = createContentView(
						inflater,
						row,
						next,
						true
					)
					// Zero width with weight 1 splits the row evenly between its cards.
					val params = LinearLayout.LayoutParams(
						0,
						dp(104),
						1f
					)
					if (column > 0)
						params.marginStart = dp(9)
					row.addView(view, params)
					buttonViews.add(view)
					cards++
				}
				val params = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					dp(104)
				).apply {
					bottomMargin = dp(8)
				}
				buttonsLl.addView(row, params)
				// Skips past every card placed; at least one, since the current button is a card.
				index += cards
				continue
			}
			val view = createContentView(
				inflater,
				buttonsLl,
				button,
				false
			)
			val params = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dp(58)
			)
			// Every body entry after the first gets a small top gap.
			if (index > 0)
				params.topMargin = dp(5)
			buttonsLl.addView(view, params)
			buttonViews.add(view)
			index++
		}
		footer.forEachIndexed {
				footerIndex, button ->
			val view = inflater.inflate(
				R.layout.item_anyplayer2_setup_button,
				footerLl,
				false
			)
			view.findViewById<TextView>(
				R.id.labelTv_AnyPlayer2SetupButton
			).text = button.label
			view.findViewById<TextView>(
				R.id.checkTv_AnyPlayer2SetupButton
			).visibility = View.GONE
			(view.layoutParams as LinearLayout.LayoutParams).apply {
				width = resources.getDimensionPixelSize(
					R.dimen.anyplayer2_setup_footer_button_w
				)
				if (footerIndex > 0)
					leftMargin = dp(10)
			}.also {
				view.layoutParams = it
			}
			footerLl.addView(view)
			buttonViews.add(view)
		}
		// Initial focus goes to the first checked content button, else the first content button;
		// with no content it falls on the last footer button, e.g. footer [Back, Next] gives 1.
		focus = content.indexOfFirst {
			it.checked == true
		}.takeIf {
			it >= 0
		} ?: if (content.isEmpty())
				visibleButtons.lastIndex.coerceAtLeast(0)
			else 0
		AnyPlayer2Motion.allowOverflow(
			buttonsLl,
			bodySv
		)
		bindPointer()
	}

	/**
	 * Inflates one body choice. Each optional text view is hidden when its text is empty, the
	 * check mark hides when checked is null, and card subtitles may wrap to two lines.
	 */
	private fun createContentView(inflater: LayoutInflater, parent: ViewGroup, button: Button, card: Boolean): View
	{
		val view = inflater.inflate(
			R.layout.item_anyplayer2_setup_choice,
			parent,
			false
		)
		view.findViewById<TextView>(
			R.id.iconTv_AnyPlayer2SetupChoice
		).apply {
			text = button.icon
			visibility = if (button.icon.isEmpty()) View.GONE
				else View.VISIBLE
		}
		view.findViewById<TextView>(
			R.id.titleTv_AnyPlayer2SetupChoice
		).text = button.label
		view.findViewById<TextView>(
			R.id.subtitleTv_AnyPlayer2SetupChoice
		).apply {
			text = button.subtitle
			maxLines = if (card) 2 else 1
			visibility = if (button.subtitle.isEmpty()) View.GONE
				else View.VISIBLE
		}
		view.findViewById<TextView>(
			R.id.valueTv_AnyPlayer2SetupChoice
		).apply {
			text = button.value
			visibility = if (button.value.isEmpty()) View.GONE
				else View.VISIBLE
		}
		view.findViewById<TextView>(
			R.id.checkTv_AnyPlayer2SetupChoice
		).apply {
			visibility = if (button.checked == null) View.GONE
				else View.VISIBLE
			// checked true and false pick different glyphs.
			text = if (button.checked == true) "\u2713"
				else "\u25cb"
		}
		return view
	}

    /**
     * Binds the adult choice frame and the PIN code frame; each has its own header instance,
     * searched by the shared header ids.
     */
    private fun bindAdultFrame(view: View) {
        adultCl = view.findViewById(R.id.adultCl_SetupFrag)
        val header = adultCl.findViewById<View>(R.id.setupHeader_Adult)
        adTitleTv = header.findViewById(R.id.setupHeaderTitle)
        adStepTv = header.findViewById(R.id.setupHeaderStep)
        adLeadTv = adultCl.findViewById(R.id.leadTv_SetupAdult)
        adOptionOne = adultCl.findViewById(R.id.optionOne_SetupAdult)
        adOptionTwo = adultCl.findViewById(R.id.optionTwo_SetupAdult)
        adTopCardLl = adultCl.findViewById(R.id.topCardLl_SetupAdult)
        adTopIconTv = adultCl.findViewById(R.id.topIconTv_SetupAdult)
        adTopTitleTv = adultCl.findViewById(R.id.topTitleTv_SetupAdult)
        adTopDividerV = adultCl.findViewById(R.id.topDividerV_SetupAdult)
        adTopKvLl = adultCl.findViewById(R.id.topKvLl_SetupAdult)
        adTopNoteTv = adultCl.findViewById(R.id.topNoteTv_SetupAdult)
        adBottomCardLl = adultCl.findViewById(R.id.bottomCardLl_SetupAdult)
        adBottomIconTv = adultCl.findViewById(R.id.bottomIconTv_SetupAdult)
        adHintTv = adultCl.findViewById(R.id.dpadHintTv_SetupAdult)
        adBackTv = adultCl.findViewById(R.id.backTv_SetupAdult)
        adNextTv = adultCl.findViewById(R.id.nextTv_SetupAdult)

        adultCodeCl = view.findViewById(R.id.adultCodeCl_SetupFrag)
        val codeHeader = adultCodeCl.findViewById<View>(R.id.setupHeader_AdultCode)
        acTitleTv = codeHeader.findViewById(R.id.setupHeaderTitle)
        acStepTv = codeHeader.findViewById(R.id.setupHeaderStep)
        acLeadTv = adultCodeCl.findViewById(R.id.leadTv_SetupAdultCode)
        acCellsLl = adultCodeCl.findViewById(R.id.cellsLl_SetupAdultCode)
        acKeypadLl = adultCodeCl.findViewById(R.id.keypadLl_SetupAdultCode)
        acTopCardLl = adultCodeCl.findViewById(R.id.topCardLl_SetupAdultCode)
        acHowIconTv = adultCodeCl.findViewById(R.id.howIconTv_SetupAdultCode)
        acScreenIconTv = adultCodeCl.findViewById(R.id.howScreenIconTv_SetupAdultCode)
        acRemoteIconTv = adultCodeCl.findViewById(R.id.howRemoteIconTv_SetupAdultCode)
        acBottomCardLl = adultCodeCl.findViewById(R.id.bottomCardLl_SetupAdultCode)
        acNoteIconTv = adultCodeCl.findViewById(R.id.noteIconTv_SetupAdultCode)
        acStatusLl = adultCodeCl.findViewById(R.id.statusLl_SetupAdultCode)
        acStatusIconTv = adultCodeCl.findViewById(R.id.statusIconTv_SetupAdultCode)
        acStatusTv = adultCodeCl.findViewById(R.id.statusTv_SetupAdultCode)
        acHintTv = adultCodeCl.findViewById(R.id.dpadHintTv_SetupAdultCode)
        acCancelTv = adultCodeCl.findViewById(R.id.cancelTv_SetupAdultCode)
    }

    /**
     * Binds only the visible option rows, the back button and, when shown, the continue button.
     * Option indexes match availableActions, so activateAdultRow resolves the same action.
     */
    private fun bindAdultPointer() {
        pointer?.clear()
        val bridge = AnyPlayer2PointerBridge(pointerRoot())
        pointer = bridge
        listOf(adOptionOne, adOptionTwo).forEachIndexed { index, view ->
            if (view.visibility == View.VISIBLE) {
                bridge.bind(
                    view,
                    {
                        if (adultZone != AREA_CONTENT || adultCursor != index) {
                            adultZone = AREA_CONTENT
                            adultCursor = index
                            renderAdult()
                        }
                    },
                    { activateAdultRow(index) },
                )
            }
        }
        bridge.bind(
            adBackTv,
            {
                if (adultZone != AREA_BACK) {
                    adultZone = AREA_BACK
                    renderAdult()
                }
            },
            { previousStep() },
        )
        // The continue button is bound only when visible, so a hidden one cannot be clicked.
        if (adNextTv.visibility == View.VISIBLE) {
            bridge.bind(
                adNextTv,
                {
                    if (adultZone != AREA_CONTINUE) {
                        adultZone = AREA_CONTINUE
                        renderAdult()
                    }
                },
                { leaveAdultStep() },
            )
        }
    }

    /**
     * Binds every keypad key and the cancel button for the open form. A click first focuses the
     * key, so pressKey acts on the key clicked rather than the last one focused by D-pad.
     */
    private fun bindAdultCodePointer() {
        val form = adultForm ?: return
        pointer?.clear()
        val bridge = AnyPlayer2PointerBridge(pointerRoot())
        pointer = bridge
        adultKeys.forEachIndexed { index, view ->
            bridge.bind(
                view,
                {
                    if (form.zone != AdultCodeForm.Zone.KEYPAD || form.cursor != index) {
                        form.focusKey(index)
                        renderAdultCode()
                    }
                },
                { form.focusKey(index); onAdultCodeOutcome(form.pressKey()) },
            )
        }
        bridge.bind(
            acCancelTv,
            {
                if (form.zone != AdultCodeForm.Zone.CANCEL) {
                    form.focus(AdultCodeForm.Zone.CANCEL)
                    renderAdultCode()
                }
            },
            { leaveAdultCode() },
        )
    }

    /**
     * Handles a key while the adult-lock step is on screen.
     */
    private fun handleAdultKey(event: KeyEvent): Boolean {
        // Moves focus among the options, back and continue. Down past the last option prefers back
        // over continue, and right from the options does the same. Every key is consumed.
        val locked = AdultLock.locked()
        val actions = AdultSetupState.availableActions(locked)
        // With an empty actions list this is -1, and coerceAtLeast keeps the cursor at 0 when
        // returning to the options.
        val lastIndex = actions.size - 1
        val canContinue = AdultSetupState.showsContinue(locked)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (adultZone != AREA_CONTENT) {
                    adultZone = AREA_CONTENT
                    adultCursor = lastIndex.coerceAtLeast(0)
                } else if (adultCursor > 0) {
                    adultCursor--
                }
                renderAdult()
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (adultZone == AREA_CONTENT) {
                    when {
                        adultCursor < lastIndex -> adultCursor++
                        hasPreviousStep() -> adultZone = AREA_BACK
                        canContinue -> adultZone = AREA_CONTINUE
                    }
                }
                renderAdult()
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                when (adultZone) {
                    // Left from continue lands on back when it exists, else on the options.
                    AREA_CONTINUE -> adultZone = if (hasPreviousStep()) AREA_BACK else AREA_CONTENT
                    AREA_BACK -> adultZone = AREA_CONTENT
                }
                renderAdult()
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when {
                    adultZone == AREA_CONTENT && hasPreviousStep() -> adultZone = AREA_BACK
                    adultZone == AREA_CONTENT && canContinue -> adultZone = AREA_CONTINUE
                    adultZone == AREA_BACK && canContinue -> adultZone = AREA_CONTINUE
                }
                renderAdult()
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                -> when (adultZone) {
                AREA_CONTINUE -> leaveAdultStep()
                AREA_BACK -> previousStep()
                else -> activateAdultRow(adultCursor)
            }

            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> previousStep()
        }
        return true
    }

    /**
     * Handles a key while the on-screen keypad is the thing on screen.
     *
     * Back leaves the code entry instead of the whole wizard.
     */
    private fun handleAdultCodeKey(event: KeyEvent): Boolean {
        // With no form open, the key is still consumed.
        val form = adultForm ?: return true

        // Digit keys go straight into the code whatever the focus zone; a negative result means
        // the key is not a digit.
        val digit = AnyPlayer2PinPad.digitForKeyCode(event.keyCode)
        if (digit >= 0) {
            onAdultCodeOutcome(form.digit(digit))
            return true
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> form.moveUp()
            KeyEvent.KEYCODE_DPAD_DOWN -> form.moveDown()
            KeyEvent.KEYCODE_DPAD_LEFT -> form.moveLeft()
            KeyEvent.KEYCODE_DPAD_RIGHT -> form.moveRight()
            // Enter on cancel closes the form; on the keypad it presses the focused key. This
            // branch returns before the final repaint because onAdultCodeOutcome handles drawing.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                when (form.zone) {
                    AdultCodeForm.Zone.CANCEL -> leaveAdultCode()
                    AdultCodeForm.Zone.KEYPAD -> onAdultCodeOutcome(form.pressKey())
                }
                return true
            }

            // Delete removes the last entered digit through the form; the repaint below shows it.
            KeyEvent.KEYCODE_DEL -> form.erase()
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                leaveAdultCode()
                return true
            }
        }
        renderAdultCode()
        return true
    }

    /**
     * Binds every button to the pointer bridge.
     *
     * Hovering a button hands it the focus; clicking runs the button's action.
     */
    private fun bindPointer() {
        // Each view's index doubles as its visibleButtons index, so hover focus and click action
        // refer to the same button.
        pointer?.clear()
        val bridge = AnyPlayer2PointerBridge(pointerRoot())
        pointer = bridge
        buttonViews.forEachIndexed { index, view ->
            bridge.bind(
                view,
                {
                    if (focus != index) {
                        focus = index
                        render()
                    }
                },
                {
                    visibleButtons.getOrNull(index)?.action?.invoke()
                },
            )
        }
    }

    /**
     * Repaints the generic frame from focus: content rows get an outline that turns accent on
     * focus, and footer buttons use the shared button surface, with text turning onAccent when
     * focused.
     */
    private fun render() {
        val accent = AnyPlayer2Theme.accent()
        val onAccent = AnyPlayer2Theme.onAccent()

        stepTv.text = OnboardingSteps.label(this.scaleScreen())

        noteLl.background = rounded(
            dp(17),
            color(R.color.anyplayer2_surface_2),
            0
        )

        buttonViews.forEachIndexed { index, view ->
            val focused = index == focus
            // Relies on visibleButtons and buttonViews having the same length and order, as
            // buildButtons ensures.
            val button = visibleButtons[index]
            val content = button.placement == Placement.CONTENT

            // Content rows get a rounded outline that takes the accent colour while focused;
            // footer buttons use the shared button surface.
            view.background =
                if (content) {
                    rounded(
                        dp(if (button.style == ContentStyle.CARD) 16 else 12),
                        color(R.color.anyplayer2_surface_2),
                        if (focused) {
                            accent
                        } else {
                            color(R.color.anyplayer2_outline)
                        }
                    )
                } else {
                    AnyPlayer2ButtonSurface.paint(
                        buttonViews[index].context,
                        focused,
                        color(R.color.anyplayer2_button_surface),
                        color(R.color.anyplayer2_button_outline)
                    )
                }

            // The footer and choice layouts have different child ids, so the lookups are nullable
            // and each applies only to the layout that has that view.
            buttonViews[index].findViewById<TextView?>(R.id.labelTv_AnyPlayer2SetupButton)?.setTextColor(
                when {
                    content -> color(R.color.anyplayer2_text_primary)
                    focused -> onAccent
                    else -> color(R.color.anyplayer2_text_primary)
                }
            )
            buttonViews[index].findViewById<TextView?>(R.id.checkTv_AnyPlayer2SetupButton)?.setTextColor(
                if (content) accent else if (focused) onAccent else accent
            )
            buttonViews[index].findViewById<TextView?>(R.id.iconTv_AnyPlayer2SetupChoice)?.setTextColor(accent)
            buttonViews[index].findViewById<TextView?>(R.id.checkTv_AnyPlayer2SetupChoice)?.setTextColor(
                if (button.checked == true) accent else color(R.color.anyplayer2_text_tertiary)
            )

            AnyPlayer2Motion.focusScale(buttonViews[index], focused, 1.02f)
        }

        revealFocused()
    }

    /**
     * Keeps the focused content row inside the scroll viewport.
     *
     * Footer buttons are left alone.
     */
    private fun revealFocused() {
        // Only body content scrolls; footer buttons are always on screen.
        if (visibleButtons.getOrNull(focus)?.placement != Placement.CONTENT) {
            return
        }
        val target = buttonViews.getOrNull(focus) ?: return

        // Climbs the parents to the direct child of buttonsLl, so a focused card scrolls its whole
        // card row into view.
        val row = generateSequence(target) { it.parent as? View }
            .firstOrNull { it.parent === buttonsLl }
            ?: return

        bodySv.post {
            if (!isAdded) return@post
            // The viewport excludes the scroll view's padding; a value of 0 or less means it is
            // not laid out yet.
            val viewport = bodySv.height - bodySv.paddingTop - bodySv.paddingBottom
            if (viewport <= 0) return@post
            when {
                row.top < bodySv.scrollY -> bodySv.smoothScrollTo(0, row.top)
                row.bottom > bodySv.scrollY + viewport ->
                    bodySv.smoothScrollTo(0, row.bottom - viewport)
            }
        }
    }

    /**
     * Acts only on key-up, but also consumes key-down and repeats, so the activity never sees
     * them. Restore and adult steps have their own handlers; the generic frame moves focus
     * linearly.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_UP) {
            return true
        }

        // Steps 3 and 4 take their keys from the restore handler.
        if (step == STEP_RESTORE_DEVICE || step == STEP_RESTORE_CATEGORIES) {
            return handleRestoreKey(event)
        }

        // Step 2 is the adult-lock step.
        if (step == STEP_ADULT) {
            return if (adultForm != null) handleAdultCodeKey(event) else handleAdultKey(event)
        }

        when (event.keyCode) {
            // Up and left both step back one button, and down and right both step forward, clamped
            // to the range of buttonViews.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (focus > 0) focus--
                render()
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (focus < buttonViews.size - 1) focus++
                render()
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (focus > 0) focus--
                render()
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (focus < buttonViews.size - 1) focus++
                render()
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                visibleButtons.getOrNull(focus)?.action?.invoke()
            }

            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                previousStep()
            }
        }
        return true
    }

    private fun color(resId: Int): Int {
        return Utils.getColor(resId)
    }

    private fun dp(value: Int): Int {
        return Utils.dpToPixels(value)
    }

    /**
     * Builds a rounded rectangle with an optional 1dp stroke. A stroke colour of 0, including
     * Color.TRANSPARENT, draws no outline.
     */
    private fun rounded(radiusPx: Int, fill: Int, stroke: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx.toFloat()
            setColor(fill)
            if (stroke != 0) {
                setStroke(dp(1), stroke)
            }
        }
    }

    /**
     * One wizard button.
     *
     * [placement] decides how it is drawn: CONTENT rows sit in the scrolling body with a
     * rounded outline, FOOTER buttons use the shared button surface.
     *
     * [checked] colours the choice check mark: the accent colour when true, the tertiary
     * text colour otherwise.
     */
    private class Button(
        val label: String,
        val subtitle: String = "",
        val icon: String = "",
        val value: String = "",
        val checked: Boolean? = null,
        val placement: Placement = Placement.FOOTER,
        val style: ContentStyle = ContentStyle.ROW,
        val action: () -> Unit
    )

    companion object {
        /**
         * Step ids are not consecutive: 3 and 4 are the two restore screens, and only 2 and 5
         * appear in canonicalOrder.
         */
        private const val STEP_UNSET = -1
        private const val STEP_PLAYLIST = 0
        private const val STEP_ADULT = 2
        private const val STEP_RESTORE_DEVICE = 3
        private const val STEP_RESTORE_CATEGORIES = 4
        private const val STEP_CONTROLS = 5
        /**
         * Names for the numeric restoreZone values used in the restore handlers.
         */
        private const val ZONE_LIST = 0
        private const val ZONE_SKIP = 1
        private const val ZONE_PRIMARY = 2

        // Material Symbols icon names for the restore category rows.
        private val RESTORE_CATEGORY_ICONS: Map<String, String> = mapOf(
            "favorites" to "star",
            "lists" to "format_list_bulleted",
            "order" to "sort",
            "settings" to "settings",
            "recents" to "history"
        )

        /** Number of profiles whose summaries are fetched. */
        private const val SUMMARY_LIMIT = 8
        /**
         * Same values as the 0.75 shrink factor in autoShrink and the 0.4 busy alpha in the
         * restore panel and primary button.
         */
        private const val SHRINK_FLOOR = 0.75f
        private const val BUSY_ALPHA = 0.4f

        // Focus zones of the adult-lock step.
        private const val AREA_CONTENT = 0
        /**
         * Values of adultZone; AREA_CONTENT is the option rows.
         */
        private const val AREA_BACK = 1
        private const val AREA_CONTINUE = 2

        /**
         * Public tag for this fragment, usable when adding or finding it in a fragment manager.
         */
        const val TAG = "SetupWizardFragment"
    }
}
