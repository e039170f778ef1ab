package com.velmevik.ui.mobile.library

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.access.LibraryLock
import com.velmevik.main.dto.RecentFilmItem
import com.velmevik.main.library.content.IptvCatalogLoader
import com.velmevik.main.library.content.IptvCatalogNavigation
import com.velmevik.main.library.content.NestedCatalogHistory
import com.velmevik.main.library.content.NestedCatalogItem
import com.velmevik.main.managers.library.objects.Categories
import com.velmevik.main.managers.library.objects.Category
import com.velmevik.main.managers.library.objects.Filters
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.main.player.LiveSession
import com.velmevik.main.start.LastSection
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.library.LibraryDetailsLoader
import com.velmevik.ui.activities.main.library.LibraryTitleDetails
import com.velmevik.ui.controls.LiveScrollIndicator
import com.velmevik.ui.mobile.MobileDialogCard
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.mobile.live.MobileTileSpacing
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2LocaleReload
import com.velmevik.ui.theme.AnyPlayer2Theme

class MobileLibraryFragment : BaseFragment(), AnyPlayer2LocaleReload.Listener {

    companion object {
        private const val ARROW_DOWN = "\u2193"
        private const val ARROW_UP = "\u2191"
        private const val EMPTY = ""
        private const val FILTERS_ON_MARK = " \u00b7"
        private const val HEADER_COUNTER_HIDDEN_MAX_DP = 640
        private const val HEADER_SQUARE_NARROW_MAX_DP = 350
        private const val ICON_GRID = "grid_view"
        private const val ICON_LIST = "format_list_bulleted"
        private const val MOBILE_SETTINGS_TAG = "MobileSettingsFragment"
        private const val MOBILE_TAG = "MOBILE"
        const val N = "MobileLibraryFragment"
        private const val PIN_DLG_TAG = "PasswordDlgFragment"
        private const val SCOLON = ";"
        private const val SLIDE_MS = 220L
        private const val S_ZERO = "0"
        private const val TILE_COLUMNS_MIN = 3
        private const val TRUE_STR = "true"

        // State view ids paired with a dimension resource id (0: none).
        private val STATE_VIEWS: List<Pair<Int, Int>> = listOf(
            R.id.errorTitleTv_MobileLibraryFrag to R.dimen.anyplayer2_mobile_live_side,
            R.id.errorHintTv_MobileLibraryFrag to R.dimen.anyplayer2_mobile_lib_state_hint_side,
            R.id.errorRetryTv_MobileLibraryFrag to 0,
            R.id.emptyTitleTv_MobileLibraryFrag to R.dimen.anyplayer2_mobile_live_side,
            R.id.emptyHintTv_MobileLibraryFrag to R.dimen.anyplayer2_mobile_lib_state_hint_side,
            R.id.emptyClearTv_MobileLibraryFrag to 0)

        private val HEADER_SQUARE_IDS: List<Int> = listOf(
            R.id.menuTv_MobileLibraryFrag,
            R.id.searchTv_MobileLibraryFrag,
            R.id.viewTv_MobileLibraryFrag)
    }

    private lateinit var adapter: MobileLibraryAdapter
    private var appliedPinned: Boolean = false
    private var appliedPortrait: Boolean = false
    private var appliedTablet: Boolean? = null
    private var appliedWidthDp: Int = 0
    private var card: MobileLibraryCard? = null
    private var cardDetails: LibraryTitleDetails? = null
    private var cardItem: Item? = null
    private var cardV: View? = null
    private var catalogRv: RecyclerView? = null
    private var categories: Categories? = null
    private var categoriesAdapter: MobileLibraryCategoriesAdapter? = null
    private var categoriesV: View? = null
    private var categoryItem: Category? = null
    private var categoryTv: TextView? = null
    private var countTv: TextView? = null
    private var detailsLoader: LibraryDetailsLoader? = null
    private var dialogV: MobileDialogCard? = null
    private var episodesItem: Item? = null
    private var episodesPage: MobileLibraryEpisodesPage? = null
    private var episodesPosition: Int = 0
    private var episodesSeason: Int = 0
    private var episodesV: View? = null
    private var filtersActive: Boolean = false
    private var filtersNavLabelTv: TextView? = null
    private var filtersSheet: MobileLibrarySheet? = null
    private var filtersV: View? = null
    private var frameWidthDp: Int = 0
    private var liveNavLabelTv: TextView? = null
    private var nestedFailure: IptvCatalogLoader.Failure? = null
    private var nestedHistory: NestedCatalogHistory? = null
    private var nestedLoader: IptvCatalogLoader? = null
    private var nestedMode: Boolean = false
    private var nestedNav: IptvCatalogNavigation? = null
    private var nestedPending: IptvCatalogLoader.Cancellation? = null
    private var nestedRequest: IptvCatalogNavigation.Request? = null
    private var nestedScroll: Int = 0
    private var openFilterKey: String? = null
    private var pinSheet: MobileLibraryPinSheet? = null
    private var pinV: View? = null
    private var providerFilters: Filters? = null
    private var requestGeneration: Int = 0
    private var restriction: Boolean = false
    private var rootCl: MobileGestureLayout? = null
    private var searchPanel: MobileLibrarySearchPanel? = null
    private var searchV: View? = null
    private var sectionsNavLabelTv: TextView? = null
    private var sectionsPanel: MobileLibrarySectionsPanel? = null
    private var sectionsV: View? = null
    private var tabletFrame: Boolean = false
    private var tabletPortrait: Boolean = false
    private var tabletTileWidthPx: Int = 0
    private var thumbV: LiveScrollIndicator? = null
    private var tileSpacing: MobileTileSpacing? = null
    private var uiGeneration: Int = 0
    private var unavailable: Boolean = false
    private var valuesSheet: MobileLibrarySheet? = null
    private var valuesV: View? = null
    private var viewTv: TextView? = null
    private var searchStr: String = ""
    /**
     * Insertion order is kept and a layer cannot appear twice.
     */
    internal val openLayers = LinkedHashSet<MobileLibraryBackPolicy.Layer>()
    private var baseUrl: String = ""
    private var locale: String = ""
    private var age: String = ""
    private var recentItems: List<RecentFilmItem> = emptyList()
    private var yearsList: List<String> = ArrayList()
    private var genresList: List<String> = ArrayList()
    private var languagesList: List<String> = ArrayList()
    private var nestedIdentity: String = ""
    private var nestedItems: List<NestedCatalogItem> = emptyList()
    private var nestedLockedIndex: Int = -1
    private val playbackDelivery = MobileLibraryPlaybackDelivery()

    // Entering the library closes any open live session.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LastSection.rememberLibrary()
        val wasOpen = LiveSession.close("MobileLibraryFragment.onCreate()")
        L.log(N, "onCreate(): BUG-025 : сессия эфира " +
                (if (wasOpen) "закрыта" else "уже была закрыта"), MOBILE_TAG)
        val db = Project.getProject().dbManager
        // Missing settings fall back to an empty string.
        locale = db.getSettingsValue("app_language") ?: EMPTY
        age = db.getSettingsValue("age_limit") ?: EMPTY
        // The lock state is computed once per fragment from the lock setting and the age limit.
        restriction = LibraryLock.restricted(db.isNeedLibraryLock, age)
        baseUrl = Project.getProject().configManager
            .getUrlByDefaultDomain("https://new.media-host.example/app/{ottId}", "Library") ?: EMPTY
        yearsList = Utils.getStringsList("years_filter")
        genresList = Utils.getStringsList("genres_filter")
        languagesList = Utils.getStringsList("languages_filter")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mobile_library, container, false)
        rootCl = view as MobileGestureLayout
        catalogRv = view.findViewById(R.id.catalogRv_MobileLibraryFrag)
        thumbV = view.findViewById(R.id.thumbV_MobileLibraryFrag)
        categoryTv = view.findViewById(R.id.categoryTv_MobileLibraryFrag)
        countTv = view.findViewById(R.id.countTv_MobileLibraryFrag)
        viewTv = view.findViewById(R.id.viewTv_MobileLibraryFrag)
        applyWindowInsets(view)
        applyLandscapeColumn(view)
        bindHeader(view)
        bindTouchNav(view)
        bindStates(view)
        bindStaticTexts(view)
        initList()
        applyTabletLayout(view)
        // This listener is added with each view and removed in onDestroyView.
        AnyPlayer2LocaleReload.addListener(this)
        // Episodes that were open before the view was recreated are reopened with their saved
        // selection.
        episodesItem?.let { openEpisodes(it, restoreSelection = true) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setWindowFlagNoLimits()
    }

    /**
     * The order matters: pending playback is cancelled and uiGeneration is bumped first, so any
     * value captured before this point no longer equals uiGeneration. The nested scroll is then
     * read while the list still exists, before the request is cancelled and the layers are
     * dropped.
     */
    override fun onDestroyView() {
        playbackDelivery.cancel()
        uiGeneration++
        // Remember the nested catalog scroll before the view goes away.
        if (nestedActive()) nestedScroll = catalogScroll()
        // -1 is the reset value; it is cleared with each view so a recreated list does not reuse
        // it.
        nestedLockedIndex = -1
        cancelNestedRequest()
        AnyPlayer2LocaleReload.removeListener(this)
        dropLayers()
        // These labels belong to the old view. bindStaticTexts only writes to them through safe
        // calls, so a null label is skipped until the new view sets it again.
        sectionsNavLabelTv = null
        filtersNavLabelTv = null
        liveNavLabelTv = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The nested source is released only with the fragment. In onDestroyView only the pending
        // request is cancelled, so history and loader outlive view recreation.
        releaseNested()
        super.onDestroy()
    }

    override fun onStop() {
        // Playback delivery and detail loading stop whenever the fragment leaves the screen.
        // onStart asks for details again if a card or episodes layer is still open.
        playbackDelivery.cancel()
        detailsLoader?.cancel()
        super.onStop()
    }

    override fun onAnyPlayer2LanguageChanged() {
        // The listener may be called off the main thread, so the reload is posted to the UI
        // thread. If the fragment has no activity, the reload is dropped.
        activity?.runOnUiThread(::reloadForLanguage)
    }

    private fun reloadForLanguage() {
        // A posted reload can run after the fragment is detached; it does nothing then.
        if (!isAdded) return
        dropLayers()
        applyTabletLayout()
        locale = Project.getProject().dbManager.getSettingsValue("app_language") ?: EMPTY
        view?.let { bindStaticTexts(it) }
        episodesItem?.let { openEpisodes(it, restoreSelection = true) }
        when {
            // The branches are ordered. A missing base URL wins over everything else; an active
            // nested level is redrawn in place; a failed nested probe stays unavailable. Otherwise
            // categories are cleared so they load again with the new locale.
            Utils.isEmpty(baseUrl) -> showUnavailable()
            nestedActive() -> showNestedLevel(MobileNestedRoute.Scroll.KEEP)
            nestedFailure != null -> showUnavailable()
            else -> {
                val link = nestedLink()
                if (MobileNestedRoute.probeNeeded(link)) {
                    probeNestedRoot(link)
                    return
                }
                categories = null
                reloadRecents()
                loadCategories()
            }
        }
    }

    private fun bindStaticTexts(view: View) {
        view.findViewById<TextView>(R.id.categoryLabelTv_MobileLibraryFrag).text =
            getStringUI(R.string.anyplayer2_library_categories_label)
        applyCategoryEntryBackground(view)
        val family = AnyPlayer2Theme.typeface(view.context)
        view.findViewById<TextView>(R.id.categoryLabelTv_MobileLibraryFrag)
            .setTypeface(family, Typeface.NORMAL)
        view.findViewById<TextView>(R.id.categoryTv_MobileLibraryFrag)
            .setTypeface(family, Typeface.BOLD)
        view.findViewById<TextView>(R.id.errorTitleTv_MobileLibraryFrag).text =
            getStringUI(R.string.anyplayer2_library_unavailable_title)
        view.findViewById<TextView>(R.id.errorHintTv_MobileLibraryFrag).text =
            getStringUI(R.string.anyplayer2_library_unavailable_hint)
        renderNestedHint(view)
        view.findViewById<TextView>(R.id.errorRetryTv_MobileLibraryFrag).text =
            getStringUI(R.string.anyplayer2_library_unavailable_retry)
        view.findViewById<TextView>(R.id.emptyTitleTv_MobileLibraryFrag).text =
            getStringUI(R.string.anyplayer2_library_empty_title)
        view.findViewById<TextView>(R.id.emptyClearTv_MobileLibraryFrag).text =
            getStringUI(R.string.anyplayer2_library_empty_clear)
        sectionsNavLabelTv?.text = getStringUI(R.string.anyplayer2_section_menu_title)
        liveNavLabelTv?.text = getStringUI(R.string.anyplayer2_section_live)
        renderFiltersNavLabel()
    }

    private fun applyCategoryEntryBackground(view: View) {
        val context = view.context
        val density = context.resources.displayMetrics.density
        val background = AnyPlayer2Focus.fill(
            context,
            context.resources.getDimension(
                R.dimen.anyplayer2_mobile_lib_header_category_radius) / density,
            ContextCompat.getColor(context,
                R.color.anyplayer2_library_category_entry_bg),
            ContextCompat.getColor(context,
                R.color.anyplayer2_library_category_entry_border),
            context.resources.getDimension(
                R.dimen.anyplayer2_mobile_lib_header_category_border) / density)
        view.findViewById<View>(R.id.titleLl_MobileLibraryFrag).background = background
    }

    // The label gets a trailing mark while filters are active; the entry is hidden in nested mode.
    private fun renderFiltersNavLabel() {
        filtersNavLabelTv?.text = getStringUI(R.string.anyplayer2_library_filters) +
                (if (filtersActive) FILTERS_ON_MARK else EMPTY)
        // INVISIBLE keeps the entry's space, so the nav row does not shift when nested mode
        // toggles.
        view?.findViewById<View>(R.id.filtersNavLl_MobileLibraryFrag)?.visibility =
            if (nestedActive()) View.INVISIBLE else View.VISIBLE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val root = rootCl ?: return
        // The view has not been laid out for the new configuration yet, so the width comes from
        // the configuration. For example, 400 dp at density 2.75 gives 1100 px.
        applyTabletLayout(root, newConfig, measured = false)
        centreColumn(root, (newConfig.screenWidthDp * resources.displayMetrics
            .density).toInt())
    }

    override fun onStart() {
        super.onStart()
        // The mode is set on every start, before any early return.
        Project.appMode = 2
        if (Utils.isEmpty(baseUrl)) {
            showUnavailable()
            return
        }
        val link = nestedLink()
        // A saved nested source from another catalog is dropped before anything is reused.
        if (!MobileNestedRoute.sameCatalog(link, nestedIdentity)) {
            dropNestedSource(link)
        }
        reloadRecents()
        // Details are requested again only for an open card or episodes layer outside nested mode.
        // A result returned at once is applied straight away.
        if (!nestedActive() && (openLayers.contains(MobileLibraryBackPolicy.Layer.EPISODES) ||
                openLayers.contains(MobileLibraryBackPolicy.Layer.CARD))) {
            detailsLoader?.request(cardItem)?.let { loaded -> acceptDetails(loaded) }
        }
        if (nestedActive()) {
            showNestedLevel(MobileNestedRoute.Scroll.KEEP)
            return
        }
        // A nested root probe replaces the normal category load; it returns before categories
        // load.
        if (MobileNestedRoute.probeNeeded(link)) {
            probeNestedRoot(link)
            return
        }
        // Categories load once; after that a start only refreshes content.
        if (categories == null) loadCategories() else loadContent()
    }

    // Pads the root by the system bars and display cutout at top and bottom.
    private fun applyWindowInsets(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout())
            // Left and right padding are kept, and the insets are returned unconsumed, so child
            // views still receive them.
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
            insets
        }
    }

    // Re-applies the tablet layout and centres the column on every layout pass and once after posting.
    private fun applyLandscapeColumn(view: View) {
        view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            applyTabletLayout(v)
            centreColumn(v)
        }
        view.post { applyTabletLayout(view); centreColumn(view) }
    }

}
