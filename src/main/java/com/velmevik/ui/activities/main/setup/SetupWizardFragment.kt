package com.velmevik.ui.activities.main.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import com.velmevik.R
import com.velmevik.main.access.AdultLock
import com.velmevik.main.playlistsettings.PlaylistSettingsSyncClient
import com.velmevik.main.playlistsettings.ProfileRestore
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.home.NicePlayerWizardBrand
import com.velmevik.ui.activities.main.playlist.ConstructorFragment
import com.velmevik.ui.mobile.MobileAdultFragment
import com.velmevik.ui.mobile.MobileUi
import com.velmevik.ui.mobile.playlist.MobileChannelListsFragment
import com.velmevik.ui.mobile.playlist.MobileEditorFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2SetupTrack

/**
 * Onboarding wizard that walks through the playlist, profile restore, adult-lock and
 * controls steps.
 */
class SetupWizardFragment : BaseFragment(), OnboardingSurface {

    private lateinit var wizardCl: View
    private lateinit var restoreCl: View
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
    private var pointer: AnyPlayer2PointerBridge? = null
    private var buttons: List<Button> = emptyList()
    private var visibleButtons: List<Button> = emptyList()
    private val buttonViews = ArrayList<View>()
    private val adultCells = ArrayList<TextView>()
    private val adultKeys = ArrayList<TextView>()
    /**
     * STEP_UNSET means no step has been chosen yet.
     */
    private var step = STEP_UNSET

    /** True when a ChannelList sub-screen was just launched; consumed by [onResume] once it returns. */
    private var awaitingPlaylistEditor = false

    /** Back navigation left the playlist step, so return to the previous setup screen. */
    private var listsGoingBack = false

    private var focus = 0
    private var restoreCursor = 0
    private var restoreZone = 0
    private var adultZone = 0
    private var adultCursor = 0
    private var adultForm: AdultCodeForm? = null
    private var adultChoiceInitialized = false
    private var adultProtect = false
    private var restoreBusy = false
    private var restoreError = false
    private var restoreProfile: PlaylistSettingsSyncClient.Profile? = null
    private var restoreProfilesLoaded = false
    private var restoreRequestGeneration = 0
    private var restoreProfiles: List<PlaylistSettingsSyncClient.Profile> = emptyList()
    /**
     * Keeps the order of ProfileRestore.CATEGORIES and starts holding all of them.
     */
    private val restoreCategories: LinkedHashSet<String> =
        linkedSetOf(*ProfileRestore.CATEGORIES.toTypedArray())
    private val restoreSummaries = HashMap<String, PlaylistSettingsSyncClient.Summary>()
    private val restoreSummariesRequested = HashSet<String>()
    private val restoreRows = ArrayList<View>()

    override fun isOnboardingSurface() = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_setup_wizard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.wizardCl = view.findViewById(R.id.wizardCl_SetupFrag)
        titleTv = view.findViewById<View>(R.id.setupHeader_Wizard)
            .findViewById<TextView>(R.id.setupHeaderTitle)
        subtitleTv = view.findViewById(R.id.subtitleTv_SetupFrag)
        stepTv = view.findViewById<View>(R.id.setupHeader_Wizard)
            .findViewById<TextView>(R.id.setupHeaderStep)
        bodySv = view.findViewById(R.id.bodySv_SetupFrag)
        // Clips scrolled content to the view bounds so it does not draw past the edges.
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
        // The step survives view recreation, so the first step is picked only once; an empty
        // sequence falls back to STEP_CONTROLS.
        if (step == STEP_UNSET) {
            step = stepSequence().firstOrNull() ?: STEP_CONTROLS
        }
        // A saved or chosen adult step is dropped when there are no adult groups to lock.
        if (!AdultLock.hasAdultGroups() && step == STEP_ADULT) {
            step = STEP_CONTROLS
        }
        showStep(step)
    }

    override fun onResume() {
        super.onResume()
        // Back from the playlist editor: move on, or back when the lists screen was left via back.
        if (titleTv == null) return
        if (awaitingPlaylistEditor) {
            awaitingPlaylistEditor = false
            // Step is forced to the playlist step so the move is made relative to it, whatever
            // step held while the editor was open.
            step = STEP_PLAYLIST
            if (listsGoingBack) previousStep() else nextStep()
        }
    }

    private fun showStep(step: Int) {
        this.step = step
        focus = 0
        restoreCursor = 0
        restoreZone = restoreZoneOfFocusRule()
        adultZone = 0
        adultCursor = 0
        adultForm = null
        // Must run after adultForm is cleared, because frame visibility depends on it.
        updateFrames()
        if (step == STEP_ADULT) {
            if (MobileUi.isPhoneLayer(context)) openMobileAdult() else showAdultStep()
            return
        }
        openControls()
    }

    private fun openMobileAdult() {
        // Without adult groups, the adult step is skipped forward.
        if (!AdultLock.hasAdultGroups()) {
            nextStep()
            return
        }
        // The same tag names the back stack entry, and advanceFromPhoneStep pops it inclusively.
        val tag = MobileAdultFragment::class.java.simpleName
        changeFragment(
            MobileAdultFragment.forWizard().setWizardRoutes(
                { returnFromPhoneScreen(tag) },
                { advanceFromPhoneStep(tag) }
            ),
            tag
        )
    }

    private fun advanceFromPhoneStep(tag: String) {
        val sequence = stepSequence()
        val canonical = canonicalOrder()
        // Picks the first later step in canonical order that is in the current sequence. If step
        // is not in the canonical order, indexOf gives -1 and the search starts at the first
        // entry. With no later step, it lands on STEP_CONTROLS.
        step = canonical.drop(canonical.indexOf(step) + 1)
            .firstOrNull { it in sequence } ?: STEP_CONTROLS
        // Pop the phone screen and everything stacked above it.
        activity?.supportFragmentManager?.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun updateFrames() {
        val restore = step == STEP_RESTORE_DEVICE || step == STEP_RESTORE_CATEGORIES
        val adult = step == STEP_ADULT
        restoreCl.isVisible = restore
        // The adult choice frame and the code entry frame are exclusive: a non-null adultForm
        // shows the code entry.
        adultCl.isVisible = adult && adultForm == null
        adultCodeCl.isVisible = adult && adultForm != null
        // The main wizard frame covers every step that is neither restore nor adult.
        wizardCl.isVisible = !restore && !adult
    }

    /** Opens the existing ChannelList editor whose dialogs complete the first user playlist. */
    private fun openPlaylistLists() {
        val root = view ?: return
        // Captured when the playlist step opens, not when the posted block runs.
        val canGoBack = hasPreviousStep()
        // Posted so the fragment change runs after the current pass. By then the fragment may be
        // detached or the step changed, so both are checked again.
        root.post {
            if (!isAdded || step != STEP_PLAYLIST) return@post
            if (MobileUi.isPhoneLayer(context)) {
                openMobilePlaylistLists(canGoBack)
                return@post
            }
            // Set before the switch, so onResume advances when this fragment comes back.
            awaitingPlaylistEditor = true
            // Cleared here, then set by the lists screen's callbacks; onResume reads it to choose
            // direction.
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

    private fun openMobilePlaylistLists(canGoBack: Boolean) {
        val tag = MobileChannelListsFragment::class.java.simpleName
        changeFragment(
            MobileChannelListsFragment.forWizard().setWizardRoutes(
                canGoBack,
                { returnFromPhoneScreen(tag) },
                { advanceFromPhoneStep(tag) },
                {
                    // On phones, the flag is armed only when the editor opens, so returning from
                    // it advances through onResume.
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

    companion object {
        private const val STEP_UNSET = -1
        private const val STEP_PLAYLIST = 0
        private const val STEP_ADULT = 2
        private const val STEP_RESTORE_DEVICE = 3
        private const val STEP_RESTORE_CATEGORIES = 4
        private const val STEP_CONTROLS = 5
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

        private val SUMMARY_LIMIT = 12
        private const val SHRINK_FLOOR = 0.75f
        private const val BUSY_ALPHA = 0.4f

        const val TAG = "SetupWizardFragment"
    }
}
