package com.velmevik.ui.mobile.library

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.access.LibraryLock
import com.velmevik.main.access.SettingsLock
import com.velmevik.main.dto.RecentFilmItem
import com.velmevik.main.library.RecentFilmId
import com.velmevik.main.library.RecentProgress
import com.velmevik.main.access.EpisodeAge
import com.velmevik.main.library.content.IptvCatalogErrorText
import com.velmevik.main.library.content.IptvCatalogLoader
import com.velmevik.main.library.content.IptvCatalogNavigation
import com.velmevik.main.library.content.IptvXmlCatalog
import com.velmevik.main.library.content.NestedCatalogHistory
import com.velmevik.main.library.content.NestedCatalogItem
import com.velmevik.main.library.content.NestedCatalogProgress
import com.velmevik.main.managers.library.LibraryManager
import com.velmevik.main.managers.library.objects.Categories
import com.velmevik.main.managers.library.objects.Category
import com.velmevik.main.managers.library.objects.Filters
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.main.mobile.MobileSurface
import com.velmevik.main.mobile.SettingsEntry
import com.velmevik.main.player.LiveSession
import com.velmevik.main.playlist.PlaylistSource
import com.velmevik.main.start.LastSection
import com.velmevik.main.start.LiveEntry
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.home.ExitConfirmPolicy
import com.velmevik.ui.activities.main.library.LibraryCategoryRows
import com.velmevik.ui.activities.main.library.LibraryDetailsLoader
import com.velmevik.ui.activities.main.library.LibraryEpisodeMarks
import com.velmevik.ui.activities.main.library.LibraryEpisodeRow
import com.velmevik.ui.activities.main.library.LibraryFilterRows
import com.velmevik.ui.activities.main.library.LibraryFiltersSummary
import com.velmevik.ui.activities.main.library.LibraryMarkDlgFragment
import com.velmevik.ui.activities.main.library.LibraryMarkWording
import com.velmevik.ui.activities.main.library.LibrarySearchQuery
import com.velmevik.ui.activities.main.library.LibrarySeasonEpisodeMap
import com.velmevik.ui.activities.main.library.LibrarySections
import com.velmevik.ui.activities.main.library.LibrarySortingOptions
import com.velmevik.ui.activities.main.library.LibraryStartDlgFragment
import com.velmevik.ui.activities.main.library.LibraryStartedFirstOrder
import com.velmevik.ui.activities.main.library.LibraryTileMenus
import com.velmevik.ui.activities.main.library.LibraryTileState
import com.velmevik.ui.activities.main.library.LibraryTitleDetails
import com.velmevik.ui.activities.main.library.LibraryTitlePanelFacts
import com.velmevik.ui.activities.main.library.LibraryVideoFragment
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.activities.main.settings.LibraryView
import com.velmevik.ui.controls.LiveScrollIndicator
import com.velmevik.ui.mobile.MobileColumn
import com.velmevik.ui.mobile.MobileDialogCard
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.mobile.MobileUi
import com.velmevik.ui.mobile.live.MobileTileSpacing
import com.velmevik.ui.mobile.settings.MobileSettingsFragment
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2LocaleReload
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.util.LinkedHashSet

private const val TAG = "MobileLibraryFragment"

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

        /**
         * The three header buttons that applyHeaderSquareSize resizes together, so they always
         * share one square size.
         */
        private val HEADER_SQUARE_IDS: List<Int> = listOf(
            R.id.menuTv_MobileLibraryFrag,
            R.id.searchTv_MobileLibraryFrag,
            R.id.viewTv_MobileLibraryFrag)
    }

    /**
     * Rebuilt by applyViewMode whenever the list or grid mode is applied; showCatalog and
     * showNestedLevel feed it, and taps, long taps and card opens come back through its three
     * callbacks.
     */
    private lateinit var adapter: MobileLibraryAdapter
    /**
     * The applied* fields hold the frame that applyTabletLayout last laid out, so it can skip an
     * identical pass. appliedTablet starts null, and dropLayers sets it back to null, which forces
     * the next call to run in full.
     */
    private var appliedPinned: Boolean = false
    private var appliedPortrait: Boolean = false
    private var appliedTablet: Boolean? = null
    private var appliedWidthDp: Int = 0
    /**
     * Card controller, its root view, the item it shows and that item's details. The episodes page
     * reuses cardItem and cardDetails, so both pages read and write the same pair.
     */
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
    /**
     * Selected row and season on the episodes page. openEpisodes resets both to 0 unless it is
     * restoring the same url, and renderEpisodes clamps them into range.
     */
    private var episodesPosition: Int = 0
    private var episodesSeason: Int = 0
    private var episodesV: View? = null
    private var filtersActive: Boolean = false
    private var filtersNavLabelTv: TextView? = null
    private var filtersSheet: MobileLibrarySheet? = null
    private var filtersV: View? = null
    /**
     * Latest frame width in dp as computed by applyTabletLayout, stored even when the pass is
     * skipped. A value of 0 means the width is not known yet; columnPinned and the phone drawer
     * width treat 0 that way.
     */
    private var frameWidthDp: Int = 0
    private var liveNavLabelTv: TextView? = null
    /**
     * Reason for the last failure of the nested catalog. renderNestedHint picks the error hint
     * from it, and reloadForLanguage shows the error state while it is set.
     */
    private var nestedFailure: IptvCatalogLoader.Failure? = null
    private var nestedHistory: NestedCatalogHistory? = null
    private var nestedLoader: IptvCatalogLoader? = null
    /**
     * Becomes true only in onNestedLevel, after a nested level has loaded, and false again in
     * releaseNested or after a provider fallback. nestedActive returns this flag.
     */
    private var nestedMode: Boolean = false
    private var nestedNav: IptvCatalogNavigation? = null
    /**
     * Handle of the nested load in flight and the navigation request it serves. deliverNested
     * accepts an answer only while its request is still the one stored here.
     */
    private var nestedPending: IptvCatalogLoader.Cancellation? = null
    private var nestedRequest: IptvCatalogNavigation.Request? = null
    /**
     * First visible position in the nested list. The scroll listener, toggleViewMode and
     * onDestroyView update it, and showNestedLevel resolves it against the page's own position.
     */
    private var nestedScroll: Int = 0
    /**
     * Key of the filter whose value sheet is open; renderFilterValues does nothing while it is
     * null.
     */
    private var openFilterKey: String? = null
    private var pinSheet: MobileLibraryPinSheet? = null
    private var pinV: View? = null
    private var providerFilters: Filters? = null
    /**
     * Incremented by every newTicket, so only the most recent request can still match the number
     * that requestGeneration holds.
     */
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
    /**
     * Tile width last applied by applyTabletTile. It starts at 0, so the first call with a real
     * width always runs.
     */
    private var tabletTileWidthPx: Int = 0
    private var thumbV: LiveScrollIndicator? = null
    private var tileSpacing: MobileTileSpacing? = null
    /**
     * View generation. onDestroyView and releaseNested increment it, so tickets issued before
     * either call carry an older view number.
     */
    private var uiGeneration: Int = 0
    private var unavailable: Boolean = false
    private var valuesSheet: MobileLibrarySheet? = null
    private var valuesV: View? = null
    private var viewTv: TextView? = null
    /**
     * Search query sent with loadContent. It is empty when no search is running, and closing
     * search, opening search and dropping layers all reset it.
     */
    private var searchStr: String = ""
    /**
     * Open overlays in insertion order. MobileLibraryBackPolicy reads this set to pick the visible
     * layer and the back action, and gestures check whether it is empty.
     */
    internal val openLayers = LinkedHashSet<MobileLibraryBackPolicy.Layer>()
    /**
     * Root address for catalog requests. It starts as the provider URL, is replaced by the library
     * link when a nested probe starts, and dropNestedSource sets it again.
     */
    private var baseUrl: String = ""
    private var locale: String = ""
    private var age: String = ""
    private var recentItems: List<RecentFilmItem> = emptyList()
    private var yearsList: MutableList<String> = ArrayList()
    private var genresList: MutableList<String> = ArrayList()
    private var languagesList: MutableList<String> = ArrayList()
    /**
     * Library link that the current nested catalog was opened from. onStart and nestedUsable
     * compare it with the current link through MobileNestedRoute.sameCatalog.
     */
    private var nestedIdentity: String = ""
    private var nestedItems: List<NestedCatalogItem> = emptyList()
    /**
     * Index of a nested row that waits for the library code, or -1 when none. The PIN sheet's
     * onAccepted reopens that row.
     */
    private var nestedLockedIndex: Int = -1
    /**
     * Shared by play and playEpisode. The stop, destroy-view, episodes-close and stale-source
     * paths cancel it.
     */
    private val playbackDelivery = MobileLibraryPlaybackDelivery()

    // Entering the library closes any open live session.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LastSection.rememberLibrary()
        val wasOpen = LiveSession.close("MobileLibraryFragment.onCreate()")
        L.log(N, "onCreate(): сессия эфира " +
                (if (wasOpen) "закрыта" else "уже была закрыта"), MOBILE_TAG)
        // Language and age limit are read once here; refreshRestriction later reloads the age and
        // the lock state before protected nested decisions.
        val db = Project.getProject().dbManager
        locale = db.getSettingsValue("app_language") ?: EMPTY
        age = db.getSettingsValue("age_limit") ?: EMPTY
        restriction = LibraryLock.restricted(db.isNeedLibraryLock, age)
        // An empty result keeps baseUrl empty, and onStart and reloadForLanguage then show the
        // error state instead of loading anything.
        baseUrl = Project.getProject().configManager
            .getUrlByDefaultDomain("https://new.media-host.example/app/{ottId}", "Library") ?: EMPTY
        // The in-memory filter lists are loaded from the same stored keys that pickValue and
        // clearFilters write back.
        yearsList = Utils.getStringsList("years_filter")
        genresList = Utils.getStringsList("genres_filter")
        languagesList = Utils.getStringsList("languages_filter")
    }

    /**
     * The order of the bind calls matters: the views above must be found before initList binds the
     * list and the thumb, and initList must build the adapter before applyTabletLayout reaches it
     * through applyTabletTile.
     */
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
        AnyPlayer2LocaleReload.addListener(this)
        // episodesItem outlives onDestroyView, because dropLayers does not clear it, so a
        // recreated view reopens the same episodes page with its season and row kept.
        episodesItem?.let { openEpisodes(it, restoreSelection = true) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setWindowFlagNoLimits()
    }

    override fun onDestroyView() {
        // Pending playback and view-bound work are stopped first. Incrementing uiGeneration makes
        // deliveryOf reject any ticket issued for the view being destroyed.
        playbackDelivery.cancel()
        uiGeneration++
        // Remember the nested catalog scroll before the view goes away.
        if (nestedActive()) nestedScroll = catalogScroll()
        // cancelNestedRequest also reports the cancelled request as failed to the navigation, so
        // the navigation keeps no pending request for a view that no longer exists.
        nestedLockedIndex = -1
        cancelNestedRequest()
        AnyPlayer2LocaleReload.removeListener(this)
        // Removes every overlay view and clears its controller, so the next view builds fresh
        // layers instead of reusing views from the old hierarchy.
        dropLayers()
        sectionsNavLabelTv = null
        filtersNavLabelTv = null
        liveNavLabelTv = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Also increments uiGeneration and invalidates the navigation, so the nested state does
        // not outlive the fragment.
        releaseNested()
        super.onDestroy()
    }

    override fun onStop() {
        // Details and playback loads stop while the screen is not visible; onStart asks for
        // details again when a card or episodes page is still open.
        playbackDelivery.cancel()
        detailsLoader?.cancel()
        super.onStop()
    }

    override fun onAnyPlayer2LanguageChanged() {
        // The listener is handed to the UI thread; when the fragment has no activity, nothing is
        // posted.
        activity?.runOnUiThread(::reloadForLanguage)
    }

    private fun reloadForLanguage() {
        if (!isAdded) return
        // Dropping the layers lets every overlay be rebuilt with texts in the new language.
        // Because it also clears appliedTablet, the applyTabletLayout call that follows runs in
        // full.
        dropLayers()
        applyTabletLayout()
        locale = Project.getProject().dbManager.getSettingsValue("app_language") ?: EMPTY
        view?.let { bindStaticTexts(it) }
        // Reopens the episodes page that dropLayers just removed, keeping the selection because
        // the url is the same.
        episodesItem?.let { openEpisodes(it, restoreSelection = true) }
        when {
            // Chooses what to reload: an empty baseUrl gives the error state, an active nested
            // catalog is redrawn in place, a known nested failure gives the error state again, and
            // otherwise the source is probed or provider categories load again.
            Utils.isEmpty(baseUrl) -> showUnavailable()
            nestedActive() -> showNestedLevel(MobileNestedRoute.Scroll.KEEP)
            nestedFailure != null -> showUnavailable()
            else -> {
                val link = nestedLink()
                if (MobileNestedRoute.probeNeeded(link)) {
                    probeNestedRoot(link)
                    return
                }
                // Clearing categories makes the next category request fetch rows in the new
                // locale. reloadRecents runs first because recents are filtered by locale.
                categories = null
                reloadRecents()
                loadCategories()
            }
        }
    }

    private fun bindStaticTexts(view: View) {
        view.findViewById<TextView>(R.id.categoryLabelTv_MobileLibraryFrag).text =
            getStringUI(R.string.anyplayer2_library_categories_label)
        // Runs on creation and after every language change. The category label's background and
        // typefaces are applied again together with its text.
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
        // Runs after the default hint has been set, so that an existing nested failure replaces
        // the default with its own hint.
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
        // AnyPlayer2Focus.fill receives the radius and border in dp, so the pixel dimensions are
        // divided by the density; for example, a 24 px radius at density 2.0 is passed as 12.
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
        view?.findViewById<View>(R.id.filtersNavLl_MobileLibraryFrag)?.visibility =
            if (nestedActive()) View.INVISIBLE else View.VISIBLE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val root = rootCl ?: return
        // With allowConfigFallback set to false, applyTabletLayout decides portrait orientation
        // from the new configuration instead of from a view size that may still be the old one.
        applyTabletLayout(root, newConfig, allowConfigFallback = false)
        // The column is centred for the new screen width converted to pixels; for example, 400 dp
        // at density 2.5 gives 1000 px.
        centreColumn(root, (newConfig.screenWidthDp * resources.displayMetrics
            .density).toInt())
    }

    override fun onStart() {
        super.onStart()
        // Marks the library as the active app mode each time the screen starts.
        Project.appMode = 2
        if (Utils.isEmpty(baseUrl)) {
            showUnavailable()
            return
        }
        val link = nestedLink()
        // When the playlist's library link no longer names the catalog that was opened, the nested
        // state and the layers bound to that source are dropped before anything reloads.
        if (!MobileNestedRoute.sameCatalog(link, nestedIdentity)) {
            dropNestedSource(link)
        }
        // Recents are read again on every start so that progress saved while the player was in
        // front shows on the tiles.
        reloadRecents()
        if (!nestedActive() && (openLayers.contains(MobileLibraryBackPolicy.Layer.EPISODES) ||
                openLayers.contains(MobileLibraryBackPolicy.Layer.CARD))) {
            // onStop cancelled the details load; an open card or episodes page in provider mode
            // requests the details again, and a cached answer is applied at once.
            detailsLoader?.request(cardItem)?.let { loaded -> acceptDetails(loaded) }
        }
        if (nestedActive()) {
            showNestedLevel(MobileNestedRoute.Scroll.KEEP)
            return
        }
        if (MobileNestedRoute.probeNeeded(link)) {
            probeNestedRoot(link)
            return
        }
        // Categories are fetched only when none are held; otherwise only the content of the
        // selected category is reloaded.
        if (categories == null) loadCategories() else loadContent()
    }

    // Pads the root by the system bars and display cutout at top and bottom.
    private fun applyWindowInsets(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout())
            // Only top and bottom padding change, because centreColumn owns the left and right
            // padding and the two must not overwrite each other.
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    // Re-applies the tablet layout and centres the column on every layout pass and once after posting.
    private fun applyLandscapeColumn(view: View) {
        // Both calls return early when nothing changed: applyTabletLayout compares against the
        // applied frame and centreColumn compares against the current padding. Without those
        // checks, the padding change would trigger another layout pass and this listener would run
        // in a loop.
        view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            applyTabletLayout(v)
            centreColumn(v)
        }
        // The posted call runs once the first measured size exists, which covers a view whose size
        // never changes after its first layout.
        view.post { applyTabletLayout(view); centreColumn(view) }
    }

  /**
   * Centres the list column on phone frames. Tablet frames and grouped content
   * get no side inset.
   */
  private fun centreColumn(view: View, width: Int = view.width) {
    // The episodes page and both tablet frames use the full width. A phone frame gets the side
    // inset that MobileColumn.side derives from the view width and the column width dimension.
    val pad = if (episodesItem != null || tabletFrame || tabletPortrait) 0
      else MobileColumn.side(width, dimen(R.dimen.anyplayer2_mobile_column_w))
    // Unchanged padding returns early, which keeps the layout listener from triggering a new pass.
    if (view.paddingLeft == pad && view.paddingRight == pad) return
    view.setPadding(pad, view.paddingTop, pad, view.paddingBottom)
  }

  /**
   * Needs a known frame width; with frameWidthDp at 0 the column never counts as pinned, even on a
   * tablet frame.
   */
  private fun columnPinned(): Boolean =
    tabletFrame && frameWidthDp > 0 && TabletLibraryLayout.columnPinned(frameWidthDp)

  private fun panelFrame(): Boolean =
    TabletLibraryLayout.overlayPanelFrame(tabletFrame, tabletPortrait)

  // Frame width in dp, from the laid-out view width or the configuration width.
  private fun frameWidthDp(view: View, config: Configuration, allowConfigFallback: Boolean): Int {
    // The view width is converted to dp and rounded; for example, 1080 px at density 2.625 gives
    // 411 dp. TabletLibraryLayout.frameSizeDp then decides between that value and the
    // configuration width.
    return TabletLibraryLayout.frameSizeDp(
      Math.round(view.width / resources.displayMetrics.density),
      config.screenWidthDp,
      allowConfigFallback,
    )
  }

  private fun frameHeightDp(view: View, config: Configuration, allowConfigFallback: Boolean): Int {
    return TabletLibraryLayout.frameSizeDp(
      Math.round(view.height / resources.displayMetrics.density),
      config.screenHeightDp,
      allowConfigFallback,
    )
  }

  /**
   * Resolves the frame to phone, portrait tablet or tablet, and whether the
   * tablet column is pinned, then re-applies the header, catalog, state views,
   * categories column, tiles and panels when the frame changed.
   */
  private fun applyTabletLayout(
    root: View? = view,
    config: Configuration = resources.configuration,
    allowConfigFallback: Boolean = true,
  ) {
    val v = root ?: return
    // The frame width and height are measured from the view, and the configuration is used
    // depending on allowConfigFallback.
    val frameWidthDp = frameWidthDp(v, config, allowConfigFallback)
    val frameHeightDp = frameHeightDp(v, config, allowConfigFallback)
    // When both sizes are known and fallback is allowed, the frame's own shape decides portrait;
    // for example, 600 by 960 dp is portrait. Otherwise the configuration decides.
    val portraitFrame =
      if (allowConfigFallback && frameWidthDp > 0 && frameHeightDp > 0) {
        frameHeightDp > frameWidthDp
      } else {
        MobileUi.isPortrait(config)
      }
    val isPhone = MobileUi.isPhoneLayer(config)
    val tabletFrame = TabletLibraryLayout.tabletFrame(
      isPhone,
      portraitFrame,
      config.smallestScreenWidthDp,
      frameWidthDp,
    )
    val tabletPortrait = TabletLibraryLayout.portraitFrame(
      isPhone,
      portraitFrame,
      config.smallestScreenWidthDp,
    )
    // These fields are stored before the early return, so columnPinned, panelFrame, tileColumns
    // and tilePx read the newest frame even when the re-layout pass is skipped.
    this.tabletFrame = tabletFrame
    this.tabletPortrait = tabletPortrait
    this.frameWidthDp = frameWidthDp
    val pinned = tabletFrame && TabletLibraryLayout.columnPinned(frameWidthDp)

    // An identical frame skips the whole pass.
    if (
      appliedTablet == tabletFrame &&
      appliedPortrait == tabletPortrait &&
      appliedPinned == pinned &&
      appliedWidthDp == frameWidthDp
    ) return
    // The frame being applied is recorded as the new baseline for the comparison above.
    appliedTablet = tabletFrame
    appliedPortrait = tabletPortrait
    appliedPinned = pinned
    appliedWidthDp = frameWidthDp

    applyEpisodesWidth(frameWidthDp)
    applyTabletHeader(v, tabletFrame, tabletPortrait, pinned, frameWidthDp)
    applyHeaderSquareSize(v, frameWidthDp)
    applyHeaderCounterVisibility(v, frameWidthDp)
    applyTabletCatalog(v, tabletFrame, pinned)
    applyTabletStates(v, tabletFrame, pinned)
    applyTabletColumn(pinned)
    applyTabletTile(tabletFrame, tabletPortrait)
    // Only sheets and a card that already exist are updated here; openFilters, openFilterValues
    // and openCard apply the current mode themselves when they create or open those views.
    val overlay = panelFrame()
    filtersSheet?.applyTablet(overlay, pinned)
    valuesSheet?.applyTablet(overlay, pinned)
    card?.applyTablet(overlay, pinned)
  }

  /** Tablet header: the menu hides on a pinned column, the title block is
   *  placed beside the menu or at the start, and the rule is sized to the
   *  frame. A phone frame restores the phone header. */
  private fun applyTabletHeader(view: View, tablet: Boolean, portrait: Boolean, pinned: Boolean, frameWidthDp: Int) {
    // The pinned column is always open, so the menu button hides.
    view.findViewById<View>(R.id.menuTv_MobileLibraryFrag).visibility =
      if (pinned) View.GONE else View.VISIBLE
    // A portrait tablet frame can have tablet set to false and portrait set to true; it still
    // takes the tablet header path. Only a frame with both flags false gets the phone header.
    if (!tablet && !portrait) {
      resetPhoneHeader(view)
      return
    }

    // The title block's constraints are changed in place and then assigned back, because
    // ConstraintLayout picks up new parameters only when they are set again.
    val titleLl = view.findViewById<View>(R.id.titleLl_MobileLibraryFrag)
    val titleLp = titleLl.layoutParams as ConstraintLayout.LayoutParams
    if (pinned) {
      // No menu: anchor straight to the parent.
      titleLp.startToEnd = -1
      titleLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      titleLp.marginStart = dp(TabletLibraryLayout.headerTitleLeftDp(true))
    } else {
      chainTitleAfterMenu(titleLp)
    }
    // headerTopDp receives the phone top margin in dp, converted by phoneDp, and its result is
    // converted back to pixels.
    titleLp.topMargin = dp(
      TabletLibraryLayout.headerTopDp(
        phoneDp(R.dimen.anyplayer2_mobile_lib_header_top),
        portrait,
      )
    )
    // 0 = match constraints.
    titleLp.width = 0
    titleLl.layoutParams = titleLp

    val divider = view.findViewById<View>(R.id.headerDividerV_MobileLibraryFrag)
    // The divider's start and width depend on whether the column is pinned; its top margin is
    // reset to 0.
    setBoxDp(
      divider,
      leftDp = TabletLibraryLayout.headerDividerLeftDp(pinned),
      topDp = 0,
      widthDp = TabletLibraryLayout.headerDividerWidthDp(frameWidthDp, pinned),
    )
  }

  /** Docks the title block to the end of the phone menu. */
  private fun chainTitleAfterMenu(titleLp: ConstraintLayout.LayoutParams) {
    // The phone header and the unpinned tablet header both use this chain, so the title always
    // sits right after the menu in both.
    titleLp.startToStart = ConstraintLayout.LayoutParams.UNSET
    titleLp.startToEnd = R.id.menuTv_MobileLibraryFrag
    titleLp.marginStart = dimen(R.dimen.anyplayer2_mobile_lib_header_gap)
  }

  /** Restores the phone header's margins, title chain and divider. */
  private fun resetPhoneHeader(view: View) {
    // Margins from dimension resources overwrite any dp values that an earlier tablet pass wrote
    // into the same views.
    setBoxRes(view.findViewById(R.id.menuTv_MobileLibraryFrag), R.dimen.anyplayer2_mobile_lib_header_menu_start)
    val titleLl = view.findViewById<View>(R.id.titleLl_MobileLibraryFrag)
    val titleLp = titleLl.layoutParams as ConstraintLayout.LayoutParams
    chainTitleAfterMenu(titleLp)
    titleLp.topMargin = dimen(R.dimen.anyplayer2_mobile_lib_header_top)
    titleLp.width = 0
    titleLl.layoutParams = titleLp

    setBoxRes(view.findViewById(R.id.searchTv_MobileLibraryFrag), R.dimen.anyplayer2_mobile_lib_header_gap)
    setBoxRes(view.findViewById(R.id.viewTv_MobileLibraryFrag), R.dimen.anyplayer2_mobile_lib_header_view_end)
    // The divider spans its constraints with width 0 and no margins, which undoes the start and
    // width that setBoxDp gave it on a tablet frame.
    val divider = view.findViewById<View>(R.id.headerDividerV_MobileLibraryFrag)
    val dividerLp = divider.layoutParams as ConstraintLayout.LayoutParams
    dividerLp.width = 0
    dividerLp.marginStart = 0
    dividerLp.marginEnd = 0
    dividerLp.topMargin = 0
    divider.layoutParams = dividerLp
  }

  /** The header buttons are fixed squares; a frame from 1 to 350dp wide gets
   *  the narrow size, any other frame the full size. */
  private fun applyHeaderSquareSize(view: View, frameWidthDp: Int) {
    // A frame width of 0 (unknown) falls outside 1..350, so it gets the full size.
    val side = if (frameWidthDp in 1..350) {
      dimen(R.dimen.anyplayer2_mobile_lib_header_square_narrow)
    } else {
      dimen(R.dimen.anyplayer2_mobile_lib_header_square)
    }
    // Only the minimum width and height are set, so content larger than the square can still grow
    // the button.
    HEADER_SQUARE_IDS.forEach { id ->
      view.findViewById<View>(id).apply {
        minimumWidth = side
        minimumHeight = side
      }
    }
  }

  /** Hides the count on a frame from 1 to 640dp wide. */
  private fun applyHeaderCounterVisibility(view: View, frameWidthDp: Int) {
    // A frame width of 0 (unknown) keeps the count visible; for example, 600 dp hides it and 700
    // dp shows it.
    view.findViewById<View>(R.id.countTv_MobileLibraryFrag).visibility =
      if (frameWidthDp in 1..640) View.GONE else View.VISIBLE
  }

  /** Insets the catalog list for the tablet column, or gives it the phone
   *  side padding. */
  private fun applyTabletCatalog(view: View, tablet: Boolean, pinned: Boolean) {
    val list = catalogRv ?: return
    // On a tablet the list is shifted by margins and loses its padding; on a phone it has no
    // margins and uses the side padding instead, so the two layouts never add an inset twice.
    val listEdge = dimen(R.dimen.anyplayer2_mobile_live_side)
    val lp = list.layoutParams as ConstraintLayout.LayoutParams
    // The start margin clears the docked column when the column is pinned. The 12 dp end margin
    // matches the end margin that applyTabletStates gives the state views.
    lp.marginStart = if (tablet) dp(TabletLibraryLayout.catalogLeftDp(pinned)) else 0
    lp.marginEnd = if (tablet) dp(12) else 0
    list.layoutParams = lp
    // Keep the phone-style content inset on phone/drawer, but clear it on tablet.
    list.setPaddingRelative(
      /* start = */ if (tablet) 0 else listEdge,
      /* top = */ list.paddingTop,
      /* end = */ if (tablet) 0 else listEdge,
      /* bottom = */ list.paddingBottom,
    )
    // The grab handle is hidden on the pinned column.
    view.findViewById<View>(R.id.handleTv_MobileLibraryFrag).visibility =
      if (pinned) View.GONE else View.VISIBLE
  }

  /** Gives the full-area state views the catalog's inset plus their own side
   *  inset. */
  private fun applyTabletStates(view: View, tablet: Boolean, pinned: Boolean) {
    // For example, on a tablet an error title gets the catalog's start margin plus its own side
    // dimension, while the retry and clear rows (padding id 0) get only the catalog's margins.
    val side = if (tablet) dp(TabletLibraryLayout.catalogLeftDp(pinned)) else 0
    val end = if (tablet) dp(12) else 0
    // Each state view's start and end margins are rebuilt from scratch on every pass, so switching
    // frames does not add up earlier margins.
    STATE_VIEWS.forEach { (id, paddingRes) ->
      val padding = if (paddingRes == 0) 0 else dimen(paddingRes)
      val state = view.findViewById<View>(id)
      val lp = state.layoutParams as ConstraintLayout.LayoutParams
      lp.marginStart = side + padding
      lp.marginEnd = end + padding
      state.layoutParams = lp
    }
  }

  /** The pinned column pane: 232dp wide, 12dp off the top and bottom, shown
   *  without the scrim, with its menu opening the sections. An unpinned frame
   *  restores the phone drawer. */
  private fun applyTabletColumn(pinned: Boolean) {
    if (!pinned) {
      restorePhoneColumn()
      return
    }
    // categoriesLayer creates the drawer when it is missing, so the pinned column shows even if
    // the categories were never opened. The CATEGORIES layer is not added to openLayers for it.
    val drawer = categoriesLayer() ?: return
    drawer.visibility = View.VISIBLE
    drawer.findViewById<View>(R.id.categoriesScrimV_MobileLibraryFrag).visibility = View.GONE

    // The pane becomes 232 dp wide, with 12 dp above and below; marginStart is set again after
    // setMargins so the start side also holds the value in right-to-left layouts.
    val panel = drawer.findViewById<View>(R.id.categoriesCl_MobileLibraryFrag)
    val requestedWidth = dp(232)
    val margin = dp(12)
    val lp = panel.layoutParams as ViewGroup.MarginLayoutParams
    lp.width = requestedWidth
    lp.setMargins(
      dp(TabletLibraryLayout.columnLeftDp()), margin, 0, margin,
    )
    lp.marginStart = dp(TabletLibraryLayout.columnLeftDp())
    panel.layoutParams = lp

    panel.setBackgroundResource(R.drawable.bg_tablet_live_panel)
    // The header menu button is hidden on a pinned column, so this button in the column is the way
    // to reach the sections.
    val expand = drawer.findViewById<TextView>(R.id.categoriesMenuTv_MobileLibraryFrag)
    expand.visibility = View.VISIBLE
    expand.setOnClickListener { openSections() }
    drawer.findViewById<View>(R.id.categoriesSwitchTv_MobileLibraryFrag).visibility = View.GONE
    drawer.findViewById<View>(R.id.categoriesTitleTv_MobileLibraryFrag).also { title ->
      setBoxRes(
        title,
        R.dimen.anyplayer2_tablet_lib_col_title_start,
        R.dimen.anyplayer2_tablet_lib_col_title_top,
      )
    }
  }

  private fun restorePhoneColumn() {
    val drawer = categoriesV ?: return
    // The drawer is hidden only when the categories layer is not open, so a drawer that is open
    // survives the switch from a pinned column to a phone frame.
    if (MobileLibraryBackPolicy.Layer.CATEGORIES !in openLayers) {
      drawer.visibility = View.GONE
    }
    drawer.findViewById<View>(R.id.categoriesScrimV_MobileLibraryFrag).visibility = View.VISIBLE
    drawer.findViewById<View>(R.id.categoriesMenuTv_MobileLibraryFrag).visibility = View.GONE
    drawer.findViewById<View>(R.id.categoriesSwitchTv_MobileLibraryFrag).visibility = View.VISIBLE
    val panel = drawer.findViewById<View>(R.id.categoriesCl_MobileLibraryFrag)
    applyPhoneCategoriesDrawer(panel)
    drawer.findViewById<View>(R.id.categoriesTitleTv_MobileLibraryFrag).also { title ->
      setBoxRes(title, R.dimen.anyplayer2_mobile_live_panel_pad, R.dimen.anyplayer2_mobile_live_panel_title_top)
    }
  }

  private fun applyPhoneCategoriesDrawer(panel: View) {
    val margin = dimen(R.dimen.anyplayer2_mobile_lib_drawer_margin)
    val maxWidth = dimen(R.dimen.anyplayer2_mobile_lib_drawer_w)
    val lp = panel.layoutParams as ViewGroup.MarginLayoutParams
    // For example, with a 640 px maximum, a 300 dp frame at density 2.0 and a 24 px margin, the
    // width is min(640, 600 − 48) = 552 px. coerceAtLeast(1) keeps very small frames at a positive
    // width, and an unknown frame (0) uses the maximum.
    lp.width = if (frameWidthDp > 0) {
      minOf(maxWidth, dp(frameWidthDp) - margin * 2).coerceAtLeast(1)
    } else maxWidth
    // marginStart is repeated after setMargins so the start side holds the margin in right-to-left
    // layouts too.
    lp.setMargins(margin, margin, 0, margin)
    lp.marginStart = margin
    panel.layoutParams = lp
    val context = panel.context
    val density = context.resources.displayMetrics.density
    panel.background = AnyPlayer2Focus.fill(
      context,
      context.resources.getDimension(R.dimen.anyplayer2_mobile_lib_drawer_radius) / density,
      ContextCompat.getColor(
        context,
        R.color.anyplayer2_library_categories_drawer_bg,
      ),
    )
  }

  /** Re-applies tile sizing, spacing and columns when the tile width changes. */
  private fun applyTabletTile(tablet: Boolean, portrait: Boolean) {
    // Runs only when the tile width changes. tabletTileWidthPx starts at 0, so the first call with
    // a real width runs.
    val width = tilePx()
    if (width == tabletTileWidthPx) return
    tabletTileWidthPx = width
    adapter?.setTablet(tablet, portrait)
    val list = catalogRv ?: return
    // Only the grid uses the gap decoration; a linear list keeps no tile spacing.
    if (list.layoutManager is GridLayoutManager) attachTileSpacing(list)
    applyTileColumns()
  }

  /** ConstraintLayout box placement from dp / dimension-resource values. */
  private fun setBoxDp(view: View, leftDp: Int, topDp: Int, widthDp: Int = 0) {
    val lp = view.layoutParams as ConstraintLayout.LayoutParams
    lp.marginStart = dp(leftDp)
    lp.topMargin = dp(topDp)
    // A width of 0 leaves the current width as it is.
    if (widthDp > 0) lp.width = dp(widthDp)
    view.layoutParams = lp
  }

  private fun setBoxRes(view: View, startRes: Int, topRes: Int? = null, widthRes: Int = 0) {
    val lp = view.layoutParams as ConstraintLayout.LayoutParams
    lp.marginStart = dimen(startRes)
    // A null top resource leaves the top margin as it is, and a width resource of 0 leaves the
    // width as it is.
    topRes?.let { lp.topMargin = dimen(it) }
    if (widthRes != 0) lp.width = dimen(widthRes)
    view.layoutParams = lp
  }

  /**
   * Rounds to the nearest pixel; for example, 12 dp at density 2.625 is 31.5 and becomes 32 px.
   */
  private fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

  /**
   * Pixel size of a dimension resource, as the resource system rounds it.
   */
  private fun dimen(res: Int): Int = resources.getDimensionPixelSize(res)

  /**
   * Converts a pixel dimension back to dp; for example, 42 px at density 2.625 gives 16.
   */
  private fun phoneDp(res: Int): Int =
    Math.round(resources.getDimension(res) / resources.displayMetrics.density)

    private fun bindHeader(view: View) {
        // The title block and the grab handle below both open the categories drawer.
        view.findViewById<View>(R.id.menuTv_MobileLibraryFrag).setOnClickListener { openSections() }
        view.findViewById<View>(R.id.titleLl_MobileLibraryFrag).setOnClickListener { openCategories() }
        view.findViewById<View>(R.id.searchTv_MobileLibraryFrag).setOnClickListener { openSearch() }
        viewTv?.setOnClickListener { toggleViewMode() }
        view.findViewById<View>(R.id.handleTv_MobileLibraryFrag).setOnClickListener { openCategories() }
    }

    private fun bindTouchNav(view: View) {
        // The label views are kept so that bindStaticTexts and renderFiltersNavLabel can update
        // their text later, for example after a language change.
        sectionsNavLabelTv = view.findViewById(R.id.sectionsNavLabelTv_MobileLibraryFrag)
        filtersNavLabelTv = view.findViewById(R.id.filtersNavLabelTv_MobileLibraryFrag)
        liveNavLabelTv = view.findViewById(R.id.liveNavLabelTv_MobileLibraryFrag)
        view.findViewById<View>(R.id.sectionsNavLl_MobileLibraryFrag).setOnClickListener { openSections() }
        view.findViewById<View>(R.id.filtersNavLl_MobileLibraryFrag).setOnClickListener { openFilters() }
        view.findViewById<View>(R.id.liveNavLl_MobileLibraryFrag).setOnClickListener {
            (activity as? MainActivity)?.let { host -> goLive(host) }
        }
    }

    private fun bindStates(view: View) {
        view.findViewById<View>(R.id.errorRetryTv_MobileLibraryFrag).setOnClickListener { retry() }
        view.findViewById<View>(R.id.emptyClearTv_MobileLibraryFrag).setOnClickListener { clearFilters() }
    }

    private fun initList() {
        val rv = catalogRv ?: return
        // The item animator is switched off on the catalog list.
        rv.itemAnimator = null
        applyViewMode()
        // The span count is recalculated whenever the list's size changes, because the phone
        // column count depends on the measured width.
        rv.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyTileColumns() }
        // The scroll position is recorded only in nested mode, where showNestedLevel and the back
        // path use it to restore the place in a folder.
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (nestedActive()) nestedScroll = catalogScroll()
            }
        })
        // Scroll thumb bound to the catalog list.
        thumbV?.setMinThumbHeight(resources.getDimension(R.dimen.anyplayer2_mobile_live_thumb_min))
        thumbV?.follow(rv)
        rootCl?.let { bindGestures(it) }
    }

    /** Updates the grid span count when the column count changes. */
    private fun applyTileColumns() {
        val rv = catalogRv ?: return
        // A linear list has no spans, so only the grid is updated, and an unchanged count does not
        // trigger a new layout.
        val manager = rv.layoutManager as? GridLayoutManager ?: return
        val columns = tileColumns()
        if (manager.spanCount == columns) return
        manager.spanCount = columns
    }

    /** Poster columns: tablet layouts by screen width, phones by the measured list width. */
    private fun tileColumns(): Int = when {
        // Tablet frames take their count from the configuration width in dp; phones fit tiles into
        // the measured inner width of the list, and the result is 3 while the list is missing.
        tabletPortrait ->
            TabletLibraryLayout.portraitPosterColumns(resources.configuration.screenWidthDp)
        tabletFrame -> TabletLibraryLayout.posterColumns(resources.configuration.screenWidthDp)

        else -> {
            // Both widths have the list padding removed, so tiles are fitted to the space the
            // content really has.
            val rv = catalogRv ?: return 3
            val padding = rv.paddingStart + rv.paddingEnd
            MobileColumn.tilesInColumn(
                rv.width - padding,
                resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_column_w) - padding,
                resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_lib_tile_w),
                3
            )
        }
    }

    /** Tile width in pixels for the current layout. */
    private fun tilePx(): Int = if (tabletPortrait) dp(145)
    else if (tabletFrame) dimen(R.dimen.anyplayer2_tablet_lib_tile_w)
    else dimen(R.dimen.anyplayer2_mobile_lib_tile_w)

    /** Replaces the tile-gap decoration. */
    private fun attachTileSpacing(rv: RecyclerView) {
        // The old decoration is removed first so that gaps do not stack when the spacing is
        // applied again.
        tileSpacing?.let { rv.removeItemDecoration(it) }
        tileSpacing = MobileTileSpacing(tilePx(), dimen(R.dimen.anyplayer2_mobile_lib_tile_gap_y))
            .also { rv.addItemDecoration(it) }
    }

    // ---------- view mode ----------

    private fun applyViewMode() {
        val ctx = activity ?: return
        val rv = catalogRv ?: return
        tileSpacing?.let { rv.removeItemDecoration(it) }
        // Mode 0 is the list and any other value is the tile grid.
        val tile = LibraryView.mode() != 0
        adapter = MobileLibraryAdapter(
            ctx, tile,
            { item -> onTap(item) },
            { item -> onLongTap(item) },
            { item -> openCard(item) }
        )
        // Tablet flags are set before the adapter is attached.
        adapter?.setTablet(tabletFrame, tabletPortrait)
        // Content has to be submitted again after this call, because the new adapter starts empty;
        // toggleViewMode and the view creation path take care of that.
        if (tile) {
            rv.layoutManager = GridLayoutManager(ctx, tileColumns())
            attachTileSpacing(rv)
        } else {
            rv.layoutManager = LinearLayoutManager(ctx)
        }
        rv.adapter = adapter
    }

    private fun toggleViewMode() {
        // Flips between 0 and 1 in the stored setting, which also decides the header icon.
        LibraryView.setMode(if (LibraryView.mode() == 0) 1 else 0)
        // The nested position is saved before the adapter is replaced, so KEEP brings the list
        // back to the same row.
        if (nestedActive()) nestedScroll = catalogScroll()
        applyViewMode()
        // A nested catalog is redrawn from the page already held; the provider content is
        // requested again.
        if (nestedActive()) showNestedLevel(MobileNestedRoute.Scroll.KEEP) else loadContent()
    }

    // ---------- data ----------

    private fun reloadRecents() {
        if (nestedActive()) {
            // Nested catalog: recents come from its local history.
            val key = nestedCatalogKey()
            recentItems = if (key.isEmpty()) emptyList()
            else history().list(key, locale).map { NestedCatalogProgress.asRecent(it) }
            return
        }
        // Provider recents come from the database, limited by the age limit when the library is
        // restricted, and only entries in the current locale are kept.
        val list = Project.getProject().dbManager
            .getRecentItems(if (restriction) age else null)
            .filter { locale == it.locale }
        recentItems = list
    }

    private fun loadCategories() {
        // A nested catalog has no provider categories, so nothing is requested while one is
        // active.
        if (nestedActive()) return
        // Late answers are dropped unless they match the current ticket.
        val ticket = newTicket()
        try {
            LibraryManager.shared().getCategories(
                baseUrl, locale
            ) { ftsI, _, catsI, exI ->
                activity?.runOnUiThread {
                    // Answers are applied only on the UI thread and only while their ticket is
                    // still current; a stale source restarts discovery instead.
                    if (!acceptProviderAnswer(ticket)) return@runOnUiThread
                    if (exI != null || catsI == null) {
                        L.log("MobileLibraryFragment",
                            "loadCategories(): Error! : ${exI?.message}", "MOBILE")
                        showUnavailable()
                    } else {
                        // Filters from the answer replace the held ones only when present, so an
                        // answer without filters keeps the previous value lists.
                        ftsI?.let { providerFilters = it }
                        categories = catsI
                        // Service rows are added to the provider's rows; pickCategory and
                        // chooseCategory treat the row titled library_filters_group as the filters
                        // entry rather than as a category.
                        LibraryCategoryRows.appendServiceRows(catsI.items, filtersSummary())
                        chooseCategory(catsI.items)
                        loadContent()
                    }
                }
            }
        } catch (e: Exception) {
            // Only a synchronous throw from the request lands here; failures reported by the
            // callback are handled above.
            L.log("MobileLibraryFragment", "loadCategories(): Error! : ${e.message}", "MOBILE")
            showUnavailable()
        }
    }

    private fun chooseCategory(categoryItems: List<Category>) {
        // Precedence: a row the provider already marked checked, then the id stored by
        // rememberCategory, then the first row. For example, with no checked row and the stored id
        // "12", the row with id "12" is chosen if present. An empty list leaves categoryItem
        // unchanged.
        val categories = categoryItems.filter { it.title != "library_filters_group" }
        if (categories.isEmpty()) return
        val storedCategoryInfo = Utils.getStringsList("library_category_info")
        val preferredCategoryId = storedCategoryInfo.firstOrNull()
        val selected = categories.firstOrNull { it.isChecked }
            ?: categories.firstOrNull { !Utils.isEmpty(preferredCategoryId) && it.idStr == preferredCategoryId }
            ?: categories.first()
        // Every row, service rows included, is cleared before the chosen row is marked, so exactly
        // one row ends up checked.
        categoryItems.forEach {
            it.isChecked = false
            it.isSelected = false
        }
        selected.isChecked = true
        selected.isSelected = true
        categoryItem = selected
    }

    private fun rememberCategory(category: Category) {
        // Stored as id, name and type, with an empty id or type saved as "0"; chooseCategory reads
        // back only the id.
        Utils.updateStringsList(
            "library_category_info", listOf(
                (category.idStr ?: "").ifEmpty { "0" },
                category.name ?: "",
                (category.type ?: "").ifEmpty { "0" }
            )
        )
    }

    private fun loadContent() {
        if (nestedActive()) {
            // Inside a nested catalog, re-render its current level.
            showNestedLevel(MobileNestedRoute.Scroll.KEEP)
            return
        }
        // An empty id or "0" means no category filter, so null is sent.
        val categoryId = categoryItem?.idStr
            ?.takeIf { it.isNotEmpty() && it != "0" }
        // The age limit is sent only while the library is restricted.
        val ageForApi = if (restriction) Utils.getAgeAPI(age) else null
        // Each call replaces the ticket, so an earlier content or category answer that arrives
        // later no longer matches requestGeneration.
        val ticket = newTicket()
        try {
            showProgress(true)
            LibraryManager.shared().getContent(
                baseUrl, searchStr.takeIf { it.isNotEmpty() }, yearsList, genresList, languagesList,
                sortingValue(), sortingReverse().toString(), null, categoryId,
                locale.takeIf { it.isNotEmpty() }, ageForApi, "MOBILE"
            ) { _, itemsI, _, exI ->
                activity?.runOnUiThread {
                    if (!acceptProviderAnswer(ticket)) return@runOnUiThread
                    showProgress(false)
                    if (exI != null || itemsI == null) {
                        L.log("MobileLibraryFragment", "loadContent(): Error! : ${exI?.message}", "MOBILE")
                        showUnavailable()
                    } else {
                        // A successful answer clears the unavailable flag.
                        unavailable = false
                        // Search panel open: feed it the results instead of the catalog.
                        if (MobileLibraryBackPolicy.Layer.SEARCH in openLayers) {
                            // With search open, the results go to the search panel and the catalog
                            // behind it keeps its old list.
                            searchPanel?.show(itemsI.items ?: emptyList())
                        } else {
                            showCatalog(itemsI.items ?: emptyList())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showProgress(false)
            L.log("MobileLibraryFragment", "loadContent(): Error! : ${e.message}", "MOBILE")
            showUnavailable()
        }
    }

    private fun showCatalog(items: List<Item>) {
        val adapter = adapter ?: return
        // The unordered list is submitted first so the adapter holds these items before its
        // startedAt is used for ordering; the ordered list then replaces it.
        adapter.submit(items, recentItems)
        val ordered = LibraryStartedFirstOrder.order(items, adapter::startedAt)
        adapter.submit(ordered, recentItems)
        setState(ordered.isNotEmpty(), ordered.isEmpty(), false)
        // The header count is the number of titles shown, and the list jumps to the top for the
        // new result.
        renderHeader(ordered.size); catalogRv?.scrollToPosition(0)
    }

    /** Shows the error state with the hint for the current failure. */
    private fun showUnavailable() {
        // Only the error views stay visible; the hint follows nestedFailure and the header loses
        // its count.
        unavailable = true; setState(false, false, true)
        renderNestedHint(view); renderHeader(null)
    }

    private fun renderNestedHint(host: View?) {
        val root = host ?: return
        // Without a nested failure, the generic unavailable hint is used.
        val hint = nestedFailure?.let { IptvCatalogErrorText.hintRes(it) }
            ?: R.string.anyplayer2_library_unavailable_hint
        root.findViewById<TextView>(R.id.errorHintTv_MobileLibraryFrag).text = getStringUI(hint)
    }

    private fun retry() {
        // All three state views are hidden first, so nothing but progress shows while the retry
        // runs.
        unavailable = false; setState(false, false, false)
        if (nestedActive()) { showNestedLevel(MobileNestedRoute.Scroll.KEEP); return }
        val link = nestedLink()
        // The previous nested failure is cleared before probing, so a new failure reason replaces
        // it rather than mixing with it.
        if (MobileNestedRoute.probeNeeded(link)) {
            nestedFailure = null; probeNestedRoot(link); return
        }
        if (categories == null) loadCategories() else loadContent()
    }

    /**
     * Empty when the playlist has no library link.
     */
    private fun nestedLink(): String = PlaylistSource.libraryLink().orEmpty()

    private fun nestedActive(): Boolean = nestedMode

    /**
     * True only while a nested catalog is active and the current link still names the catalog it
     * was opened from.
     */
    private fun nestedUsable(): Boolean = nestedMode &&
        MobileNestedRoute.sameCatalog(nestedLink(), nestedIdentity)

    /**
     * The history key of the catalog is taken from the first row, so an empty level has no key and
     * no nested recents.
     */
    private fun nestedCatalogKey(): String = nestedItems.firstOrNull()?.catalogKey.orEmpty()

    /**
     * Created on first use and then kept for the fragment's lifetime.
     */
    private fun history(): NestedCatalogHistory = nestedHistory
        ?: NestedCatalogHistory(Project.getProject().database.getDB()).also { nestedHistory = it }

    private fun ensureLoader(): IptvCatalogLoader = nestedLoader
        ?: IptvCatalogLoader().also { nestedLoader = it }

    private fun ensureNav(): IptvCatalogNavigation = nestedNav ?: IptvCatalogNavigation().also { nestedNav = it }

    private fun probeNestedRoot(link: String) {
        // From here on the link is the identity that nestedUsable checks, and the root address for
        // requests.
        nestedIdentity = link; baseUrl = link; nestedFailure = null
        // A refused root is reported with no request, so no navigation request is marked failed
        // and the provider fallback can still apply.
        val request = try { ensureNav().beginRoot(link) } catch (_: IptvCatalogNavigation.Refused) {
            onNestedFailure(null, IptvCatalogLoader.Failure.INVALID_NODE); return
        }
        requestNested(request)
    }

    /**
     * Records the request number, the view generation and the library link at the moment the
     * request was issued.
     */
    private class SourceTicket(val request: Int, val view: Int, val source: String)

    private fun newTicket() = SourceTicket(++requestGeneration, uiGeneration, nestedLink())

    /**
     * MobileNestedRoute.delivery compares the ticket's numbers and link with the current ones, and
     * whether the fragment is added, to decide what happens to the answer.
     */
    private fun deliveryOf(ticket: SourceTicket) = MobileNestedRoute.delivery(isAdded(),
        ticket.request, requestGeneration, ticket.view, uiGeneration, ticket.source, nestedLink())

    /** Checks a provider answer's ticket; a stale source restarts discovery. */
    private fun acceptProviderAnswer(ticket: SourceTicket, allowNested: Boolean = false): Boolean =
        when (deliveryOf(ticket)) {
            /**
             * ACCEPT applies a provider answer only outside nested mode, unless the caller allows
             * nested mode as tryProviderFallback does.
             */
            MobileNestedRoute.Delivery.ACCEPT -> allowNested || !nestedActive()
            /**
             * A changed source stops the progress indicator and restarts discovery for the new
             * link; the answer itself is dropped.
             */
            MobileNestedRoute.Delivery.STALE_SOURCE -> { showProgress(false); restartForSource(); false }
            else -> false
        }

    private fun requestNested(request: IptvCatalogNavigation.Request) {
        // Any earlier nested load is cancelled first, so at most one load waits for an answer.
        cancelNestedRequest(); nestedRequest = request
        val ticket = newTicket()
        showProgress(true)
        // The loader's callback goes straight to deliverNested, which applies the ticket and
        // request checks.
        nestedPending = ensureLoader().load(request.url) { catalog, failure ->
            deliverNested(ticket, request, catalog, failure)
        }
    }

    private fun deliverNested(ticket: SourceTicket, request: IptvCatalogNavigation.Request,
                              catalog: IptvXmlCatalog.Catalog?,
                              failure: IptvCatalogLoader.Failure?) {
        when (deliveryOf(ticket)) {
            MobileNestedRoute.Delivery.ACCEPT -> {}
            MobileNestedRoute.Delivery.STALE_SOURCE -> { showProgress(false); restartForSource(); return }
            else -> return
        }
        // Even with an accepted ticket, an answer for a request that has since been replaced is
        // ignored.
        if (nestedRequest != request) return
        // Both fields are cleared before the level is applied, so a second answer for the same
        // request no longer matches.
        nestedPending = null; nestedRequest = null
        showProgress(false)
        if (catalog != null) onNestedLevel(request, catalog)
        else onNestedFailure(request, failure)
    }

    /** Clears every source-bound layer and restarts discovery for the current source. */
    private fun restartForSource() {
        // Drops the nested state for the new link, then either probes that link or falls back to
        // provider categories.
        val link = nestedLink(); dropNestedSource(link)
        if (MobileNestedRoute.probeNeeded(link)) { probeNestedRoot(link); return }
        categories = null; reloadRecents(); loadCategories()
    }

    private fun dropNestedSource(link: String) {
        releaseNested()
        nestedIdentity = ""; nestedItems = emptyList(); nestedScroll = 0
        dropStaleSourceLayers()
        // Without a library link, requests go back to the provider URL.
        baseUrl = link.ifEmpty { providerBaseUrl() }
    }

    private fun providerBaseUrl(): String = Project.getProject().configManager.getUrlByDefaultDomain(
        "https://catalog.provider.example/service/{ottId}", "Library").orEmpty()

    private fun dropStaleSourceLayers() {
        // Only the layers bound to the source are closed: card, episodes and search. Filters,
        // sections and the rest stay open.
        var wasEpisodes = false
        listOf(MobileLibraryBackPolicy.Layer.CARD, MobileLibraryBackPolicy.Layer.EPISODES,
            MobileLibraryBackPolicy.Layer.SEARCH).forEach { layer ->
            if (openLayers.remove(layer)) {
                if (layer == MobileLibraryBackPolicy.Layer.EPISODES) wasEpisodes = true
                viewOf(layer)?.visibility = View.GONE
            }
        }
        syncLayerVisibility()
        if (wasEpisodes) rootCl?.let { centreColumn(it) }
        detailsLoader?.cancel(); playbackDelivery.cancel(); hideKeyboard()
        cardItem = null; cardDetails = null; episodesItem = null; searchStr = ""
    }

    private fun onNestedLevel(request: IptvCatalogNavigation.Request,
                              catalog: IptvXmlCatalog.Catalog) {
        // When the navigation does not accept the loaded catalog for this request, the screen
        // stays as it was.
        if (!ensureNav().complete(request, catalog)) return
        // Switching into nested mode drops the provider categories, and the new level scrolls from
        // RESET.
        nestedMode = true; nestedFailure = null; unavailable = false
        categories = null; categoryItem = null
        showNestedLevel(MobileNestedRoute.Scroll.RESET)
    }

    /** Renderer failure always gets a message; only direct root failure can fall back. */
    private fun onNestedFailure(request: IptvCatalogNavigation.Request?,
                                failure: IptvCatalogLoader.Failure?) {
        // A missing reason counts as a network failure.
        val reason = failure ?: IptvCatalogLoader.Failure.NETWORK
        // The navigation is told that the request failed, so it no longer treats it as pending.
        if (request != null) nestedNav?.fail(request)
        showProgress(false)
        // Before any nested level has loaded, a failure the route allows falls back to the
        // provider catalog.
        if (!nestedMode && MobileNestedRoute.providerFallbackAllowed(reason)) {
            tryProviderFallback(reason); return
        }
        // Inside a loaded nested catalog, a failed folder shows a dialog and the current level
        // stays on screen.
        if (nestedMode && nestedNav?.page != null) { showFolderFailure(reason); return }
        // Otherwise the error state shows the hint for this reason.
        nestedFailure = reason; showUnavailable()
    }

    private fun showFolderFailure(reason: IptvCatalogLoader.Failure) {
        showWrongDlg(
            getStringUI(R.string.anyplayer2_library_folder_failed_title),
            getStringUI(IptvCatalogErrorText.hintRes(reason)),
            "MobileLibraryFragment: nested folder"
        ) {}
    }

    private fun tryProviderFallback(reason: IptvCatalogLoader.Failure) {
        // Like every provider request, the fallback carries its own ticket.
        val ticket = newTicket()
        try {
            // Provider categories are requested from the current baseUrl, which probeNestedRoot
            // set to the link.
            LibraryManager.shared().getCategories(baseUrl, locale) { fts, _, cats, ex ->
                activity?.runOnUiThread {
                    if (!acceptProviderAnswer(ticket, true)) return@runOnUiThread
                    // The fallback is taken only when there is no error, the rows exist and
                    // MobileNestedRoute accepts their count; otherwise the original nested reason
                    // is shown.
                    val rows = cats?.items
                    if (ex == null && cats != null && rows != null &&
                        MobileNestedRoute.providerFallbackAccepted(rows.size)) {
                        // Taking the fallback leaves nested mode and clears the failure and hint
                        // before the normal category flow runs.
                        nestedMode = false; nestedFailure = null; unavailable = false
                        renderNestedHint(view)
                        fts?.let { providerFilters = it }
                        categories = cats
                        LibraryCategoryRows.appendServiceRows(rows, filtersSummary())
                        chooseCategory(rows)
                        loadContent()
                    } else {
                        nestedFailure = reason; showUnavailable()
                    }
                }
            }
        } catch (_: Exception) { nestedFailure = reason; showUnavailable() }
    }

    private fun showNestedLevel(scroll: MobileNestedRoute.Scroll) {
        // Nothing is drawn without an added fragment, an adapter and a loaded page.
        if (!isAdded()) return
        val adapter = adapter ?: return
        val page = nestedNav?.page ?: return
        // Every entry must become a row; a single entry that is rejected with
        // IllegalArgumentException turns the whole level into the INVALID_NODE error.
        val items = ArrayList<NestedCatalogItem>(page.catalog.entries.size)
        for (entry in page.catalog.entries) {
            items.add(try { NestedCatalogItem(entry, nestedIdentity, page.url) }
            catch (_: IllegalArgumentException) {
                nestedFailure = IptvCatalogLoader.Failure.INVALID_NODE; showUnavailable(); return
            })
        }
        // The target depends on the scroll mode, the saved nestedScroll, the position the page
        // stored and the number of rows.
        val target = MobileNestedRoute.scrollTarget(scroll, nestedScroll,
            page.scrollPosition, items.size)
        // nestedItems is set before reloadRecents, because the recents key comes from the first
        // row of this level.
        nestedItems = items; reloadRecents()
        adapter.submit(items, recentItems)
        val ordered = LibraryStartedFirstOrder.order(items, adapter::startedAt)
        adapter.submit(ordered, recentItems)
        setState(ordered.isNotEmpty(), ordered.isEmpty(), false)
        renderHeader(ordered.size)
        // The target becomes the saved position, so a later KEEP returns to the same place.
        nestedScroll = target
        catalogRv?.scrollToPosition(target)
    }

    private fun openNestedIndex(index: Int) {
        // When the link has changed since the catalog opened, the tap restarts discovery instead
        // of opening a row from the old source.
        if (!nestedUsable()) { restartForSource(); return }
        // An index outside the current rows does nothing, including -1 from an identity that is
        // not found.
        val item = nestedItems.getOrNull(index) ?: return
        // An open search closes first, so the opened folder or playback is not hidden under it.
        if (openLayers.contains(MobileLibraryBackPolicy.Layer.SEARCH)) closeLayer(MobileLibraryBackPolicy.Layer.SEARCH)
        /** Adult entries and entries on adult pages are gated by the library lock. */
        val protected = item.entry.adult || nestedNav?.page?.adult == true
        // The lock settings are read again only for protected rows, right before deciding.
        if (protected) refreshRestriction()
        // The index is remembered so that the PIN sheet's onAccepted can reopen this row after the
        // right code.
        if (protected && restriction) { nestedLockedIndex = index; askLibraryCode(); return }
        // A leaf asks whether to continue only when its tile state says so, and otherwise plays
        // from the start.
        if (item.isFolder) { openNestedFolder(index); return }
        (adapter?.stateOf(item) ?: LibraryTileState.of(false, false, 0)).let { state ->
            when (LibraryTileMenus.ok(state, false)) {
                LibraryTileMenus.Ok.ASK -> askContinue(item)
                else -> play(item, 0)
            }
        }
    }

    private fun openNestedFolder(index: Int) {
        // The current position is saved before leaving, and passed to the navigation so it can be
        // restored on the way back.
        nestedScroll = catalogScroll()
        val request = try {
            // The last argument tells the navigation whether the library lock is currently lifted.
            ensureNav().beginFolder(index, nestedScroll, !restriction)
        } catch (refused: IptvCatalogNavigation.Refused) {
            // A protected folder asks for the library code and is retried through
            // nestedLockedIndex; any other refusal shows the folder failure dialog.
            if (refused.reason == IptvCatalogNavigation.Reason.PROTECTED) {
                nestedLockedIndex = index; askLibraryCode()
            } else showFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE)
            return
        }
        requestNested(request)
    }

    private fun catalogScroll(): Int {
        // Grids are included, since GridLayoutManager extends LinearLayoutManager; other managers
        // give 0.
        val manager = catalogRv?.layoutManager as? LinearLayoutManager ?: return 0
        // An empty list reports -1, which becomes 0.
        return manager.findFirstVisibleItemPosition().coerceAtLeast(0)
    }

    /** Re-read lock settings before every protected decision. */
    private fun refreshRestriction() {
        val db = Project.getProject().getDBManager()
        age = db.getSettingsValue("age_limit").orEmpty()
        restriction = LibraryLock.restricted(db.isNeedLibraryLock(), age)
    }

    private fun playNestedLeaf(item: NestedCatalogItem, startMs: Long) {
        // Repeats the source and protection checks, because a leaf can also be played from the
        // card or the continue dialog.
        if (!nestedUsable()) return restartForSource()
        if (item.entry.adult || nestedNav?.page?.adult == true) {
            refreshRestriction()
            if (restriction) {
                // The row is found by identity, so the right row is retried even if positions
                // changed.
                nestedLockedIndex = MobileNestedRoute.indexOfIdentity(nestedItems, item.id)
                return askLibraryCode()
            }
        }
        val av = activity as? MainActivity ?: return
        if (nestedActive()) nestedScroll = catalogScroll()
        // A leaf with no film data shows the INVALID_NODE folder failure dialog instead of opening
        // the player.
        val film = item.asFilm() ?: return showFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE)
        // The leaf's url, its film, startMs and the film's age rating are handed to
        // LibraryVideoFragment.
        av.openMobileLibraryPlayer(
            LibraryVideoFragment(
                0, item.url, film, "", 0, 0, "", startMs,
                "\u0424\u0438\u043b\u044c\u043c", null, film.ageMpaa, ""
            )
        )
    }

    private fun onNestedMark(item: NestedCatalogItem, action: Int) {
        // Action 0 changes nothing; 1 marks the row watched and any other value marks it
        // unwatched.
        if (action == 0) return
        if (!nestedUsable()) return restartForSource()
        val watched = action == 1
        val store = history()
        val now = System.currentTimeMillis()
        val id = item.id
        // A row that has no history record gets one first, so the viewed flag has a record to be
        // stored on.
        if (store.find(id) == null) store.save(MobileNestedRoute.newRecord(item, now, locale))
        store.markViewed(id, watched, now)
        reloadRecents()
        showNestedLevel(MobileNestedRoute.Scroll.KEEP)
    }

    private fun cancelNestedRequest() {
        val request = nestedRequest
        // The pending load is cancelled, and the request it served is reported to the navigation
        // as failed.
        nestedPending?.cancel()
        nestedPending = null
        nestedRequest = null
        request?.let { nestedNav?.fail(it) }
    }

    private fun releaseNested() {
        // Incrementing the generation rejects every outstanding ticket before the nested state is
        // reset.
        uiGeneration++
        cancelNestedRequest()
        // Invalidates the navigation itself; ensureNav returns the same instance afterwards.
        nestedNav?.invalidate()
        nestedMode = false
        nestedItems = emptyList()
        nestedFailure = null
        nestedLockedIndex = -1
    }

    private fun clearFilters() {
        // Clears years, genres and languages both in memory and in storage; sorting is left as it
        // is.
        yearsList.clear()
        genresList.clear()
        languagesList.clear()
        Utils.updateStringsList("years_filter", yearsList)
        Utils.updateStringsList("genres_filter", genresList)
        Utils.updateStringsList("languages_filter", languagesList)
        loadContent()
    }

    private fun setState(catalog: Boolean, empty: Boolean, error: Boolean) {
        val root = view ?: return
        // The list and the scroll thumb show or hide together with the catalog.
        catalogRv?.visibility = if (catalog) View.VISIBLE else View.GONE
        thumbV?.visibility = if (catalog) View.VISIBLE else View.GONE
        val errorVisibility = if (error) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.errorTitleTv_MobileLibraryFrag).visibility = errorVisibility
        root.findViewById<View>(R.id.errorHintTv_MobileLibraryFrag).visibility = errorVisibility
        root.findViewById<View>(R.id.errorRetryTv_MobileLibraryFrag).visibility = errorVisibility
        val emptyVisibility = if (empty) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.emptyTitleTv_MobileLibraryFrag).visibility = emptyVisibility
        root.findViewById<TextView>(R.id.emptyHintTv_MobileLibraryFrag).apply {
            visibility = emptyVisibility
            if (empty) text = getStringUI(R.string.anyplayer2_library_empty_advice)
        }
        // The clear button shows only for an empty provider result with filters in effect, because
        // in nested mode there are no filters to clear.
        root.findViewById<View>(R.id.emptyClearTv_MobileLibraryFrag).visibility = if (empty && !nestedActive() && filtersOn() > 0) View.VISIBLE else View.GONE
    }

    private fun renderHeader(count: Int?) {
        val nested = nestedActive()
        // Nested catalogs ignore filters, so their count and title prefix are empty.
        val filtered = if (nested) 0 else filtersOn()
        categoryTv?.text = MobileLibraryHeader.title(if (nestedActive()) "" else filtersUpper(), categoryName())
        countTv?.text = MobileLibraryHeader.counter(count, filtered, getStringUI(R.string.anyplayer2_library_filters))
        // The button shows the icon of the other mode: the list (mode 0) shows the grid icon.
        viewTv?.text = if (LibraryView.mode() == 0) "grid_view" else "format_list_bulleted"
        // This flag decides the mark after the filters navigation label.
        filtersActive = filtered > 0
        renderFiltersNavLabel()
        // A pinned column stays on screen, so its rows and count are refreshed together with the
        // header.
        if (columnPinned()) categoriesV?.let(::renderColumn)
    }

    /**
     * In nested mode the title is the current page's catalog title; otherwise it is the selected
     * category's name.
     */
    private fun categoryName(): String = if (nestedActive()) nestedNav?.page?.catalog?.title ?: "" else categoryItem?.name ?: ""

    /**
     * For example, genres "Drama, Comedy" and year "2020" give "DRAMA, COMEDY · 2020"; empty parts
     * are skipped.
     */
    private fun filtersUpper(): String = listOf(appliedGenres(), appliedYears())
        .filter { it.isNotEmpty() }.joinToString(" · ").uppercase(AnyPlayer2Locale.current())

    private fun appliedYears(): String = applied("years_filter")

    private fun appliedGenres(): String = applied("genres_filter")

    private fun appliedLanguages(): String = applied("languages_filter")

    /**
     * The age label appears only while the library is restricted.
     */
    private fun appliedAge(): String = if (restriction) AccessSettings.ageLabel() else ""

    /**
     * Stored values are separated by ";", so "2020;2021" is shown as "2020, 2021".
     */
    private fun applied(key: String): String = Project.getProject().dbManager.getSettingsValue(key).orEmpty().replace(";", ", ")

    /**
     * The categories adapter reads this count through its lambda and setState uses it; it covers
     * sorting, years, genres, languages and age.
     */
    internal fun filtersOn(): Int = LibraryFiltersSummary.count(appliedSorting(), appliedYears(), appliedGenres(), appliedLanguages(), appliedAge())

    /**
     * The first stored sorting element is the option title written by pickSorting.
     */
    private fun appliedSorting(): String = sortingInfo().firstOrNull().orEmpty()

    /**
     * Each filter contributes its name only when it has a value, and LibraryFiltersSummary joins
     * the names into text for the service rows.
     */
    private fun filtersSummary(): String = LibraryFiltersSummary.text(
        LibraryFiltersSummary.nameIfApplied(appliedSorting(), getStringUI(R.string.sort_filter)),
        LibraryFiltersSummary.nameIfApplied(appliedYears(), getStringUI(R.string.year_filter)),
        LibraryFiltersSummary.nameIfApplied(appliedGenres(), getStringUI(R.string.genre_filter)),
        LibraryFiltersSummary.nameIfApplied(appliedLanguages(), getStringUI(R.string.language)),
        LibraryFiltersSummary.nameIfApplied(appliedAge(), getStringUI(R.string.anyplayer2_library_filter_age)),
    )

    // Remembers where a touch started and turns the finished gesture into an action.
    private fun bindGestures(root: MobileGestureLayout) {
        // Gesture distances are converted to dp before MobileLibraryGesturePolicy.resolve sees
        // them, so thresholds do not depend on the screen density.
        val density = resources.displayMetrics.density
        var downX = 0f
        var downY = 0f
        // downX and downY are captured by the probe lambda and shared between its calls, so
        // ACTION_UP measures from the latest ACTION_DOWN.
        root.setProbe { event: MotionEvent ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    // The down event is not claimed, so taps still reach the children.
                    false
                }
                // Whether the gesture claims the up event depends on runGesture's result.
                MotionEvent.ACTION_UP -> runGesture(
                    MobileLibraryGesturePolicy.resolve(downX / density, (event.x - downX) / density, (event.y - downY) / density, openLayers.isNotEmpty()),
                    downX,
                    downY,
                )
                else -> false
            }
        }
    }

    internal fun runGesture(action: MobileLibraryGesturePolicy.Action, downX: Float, downY: Float): Boolean = when (action) {
        MobileLibraryGesturePolicy.Action.OPEN_SECTIONS -> { openSections(); true }
        MobileLibraryGesturePolicy.Action.OPEN_CATEGORIES -> { openCategories(); true }
        // A card swipe opens the item under the start point; with no item there, the gesture is
        // not claimed.
        MobileLibraryGesturePolicy.Action.OPEN_CARD -> itemUnder(downX, downY)?.let { item -> openCard(item); true } ?: false
        // Closing a drawer is not handled here, so the event is not claimed.
        MobileLibraryGesturePolicy.Action.NONE, MobileLibraryGesturePolicy.Action.CLOSE_DRAWER -> false
    }

    private fun itemUnder(downX: Float, downY: Float): Item? {
        val list = catalogRv ?: return null
        // Root coordinates are converted into list coordinates by subtracting the list's position.
        val child = list.findChildViewUnder(downX - list.left, downY - list.top) ?: return null
        val position = list.getChildAdapterPosition(child)
        // A child that is being removed has no adapter position and yields no item.
        if (position == RecyclerView.NO_POSITION) return null
        return adapter?.itemAt(position)
    }

    private fun dropLayers() {
        val root = rootCl
        // Every overlay view is removed from the root; the catalog list and header stay in place.
        for (layer in listOfNotNull(sectionsV, categoriesV, filtersV, valuesV, cardV, episodesV, searchV, pinV, dialogV)) root?.removeView(layer)
        sectionsV = null
        categoriesV = null
        filtersV = null
        valuesV = null
        cardV = null
        episodesV = null
        episodesPage = null
        searchV = null
        pinV = null
        dialogV = null
        sectionsPanel = null
        filtersSheet = null
        valuesSheet = null
        card = null
        searchPanel = null
        pinSheet = null
        categoriesAdapter = null
        // The listener is detached before cancelling, so no late details answer reaches a card
        // that no longer exists.
        detailsLoader?.listener = null
        detailsLoader?.cancel()
        detailsLoader = null
        // A null appliedTablet forces the next applyTabletLayout to run in full against the
        // rebuilt layers.
        appliedTablet = null
        // The set is cleared, but episodesItem is kept so callers can reopen the episodes page.
        openLayers.clear()
        searchStr = ""
        openFilterKey = null
        cardItem = null
        cardDetails = null
    }

    private fun layerRoot(root: MobileGestureLayout, layout: Int, existing: View?): View {
        // A layer view is inflated once and reused for every later open.
        if (existing != null) return existing
        // New layers start hidden and full-size; showLayer or showSheet makes them visible and
        // brings them to the front.
        val view = LayoutInflater.from(root.context).inflate(layout, root, false)
        view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        view.visibility = View.GONE
        root.addView(view); return view
    }

    private fun openSections() {
        val root = rootCl ?: return
        sectionsV = layerRoot(root, R.layout.view_mobile_library_sections, sectionsV)
        val view = sectionsV!!
        // The panel and its switch button are set up only once per layer view; render refreshes
        // the content on every open.
        if (sectionsPanel == null) {
            sectionsPanel = MobileLibrarySectionsPanel(
                view,
                { id -> (activity as? MainActivity)?.let { onSection(it, id) } },
                { closeLayer(MobileLibraryBackPolicy.Layer.SECTIONS) },
            )
            view.findViewById<View>(R.id.sectionsSwitchTv_MobileLibraryFrag).setOnClickListener { switchToCategories() }
        }
        sectionsPanel?.render()
        // Sections slide in from the left.
        showLayer(MobileLibraryBackPolicy.Layer.SECTIONS, view, R.id.sectionsCl_MobileLibraryFrag, fromLeft = true)
    }

    private fun categoriesLayer(): View? {
        val ctx = context ?: return null
        val root = rootCl ?: return null
        val v = layerRoot(root, R.layout.view_mobile_library_categories, categoriesV)
        categoriesV = v
        val rv = v.findViewById<RecyclerView>(R.id.categoriesRv_MobileLibraryFrag)
        // Listeners and styling are set only the first time the adapter is built. The lambdas read
        // the filters and restriction on each call, so later changes still show.
        if (categoriesAdapter == null) {
            categoriesAdapter = MobileLibraryCategoriesAdapter(
                ctx,
                { filtersOn() },
                { restriction },
                { category -> pickCategory(category) },
            )
            rv.layoutManager = LinearLayoutManager(ctx)
            rv.adapter = categoriesAdapter
            rv.itemAnimator = null
            v.findViewById<View>(R.id.categoriesScrimV_MobileLibraryFrag).setOnClickListener {
                closeLayer(MobileLibraryBackPolicy.Layer.CATEGORIES)
            }
            v.findViewById<View>(R.id.categoriesCl_MobileLibraryFrag).setOnClickListener { }
            v.findViewById<View>(R.id.categoriesSwitchTv_MobileLibraryFrag).setOnClickListener { switchToSections() }
            v.findViewById<View>(R.id.categoriesSearchTv_MobileLibraryFrag).setOnClickListener {
                closeLayer(MobileLibraryBackPolicy.Layer.CATEGORIES)
                openSearch()
            }
            val titleTv = v.findViewById<TextView>(R.id.categoriesTitleTv_MobileLibraryFrag)
            val countTv = v.findViewById<TextView>(R.id.categoriesCountTv_MobileLibraryFrag)
            titleTv.text = getStringUI(R.string.anyplayer2_library_categories_panel_title)
            val face = AnyPlayer2Theme.typeface(ctx)
            titleTv.setTypeface(face, Typeface.BOLD)
            countTv.setTypeface(face, Typeface.BOLD)
            listOf(
                R.id.categoriesSwitchTv_MobileLibraryFrag to R.string.anyplayer2_section_menu_title,
                R.id.categoriesSearchTv_MobileLibraryFrag to R.string.anyplayer2_library_search_section,
            ).forEach { (id, res) ->
                val tv = v.findViewById<TextView>(id)
                tv.text = getStringUI(res)
                tv.setTypeface(face, Typeface.NORMAL)
            }
            if (!columnPinned()) applyPhoneCategoriesDrawer(v.findViewById(R.id.categoriesCl_MobileLibraryFrag))
        }
        renderColumn(v)
        return v
    }

    private fun renderColumn(v: View) {
        val items = categories?.items ?: emptyList<Category>()
        categoriesAdapter?.submit(items)
        v.findViewById<TextView>(R.id.categoriesCountTv_MobileLibraryFrag).text = items.size.toString()
    }

    private fun openCategories() {
        // A pinned column is already on screen, so there is no drawer to open.
        if (columnPinned()) return
        val v = categoriesLayer() ?: return
        showLayer(MobileLibraryBackPolicy.Layer.CATEGORIES, v, R.id.categoriesCl_MobileLibraryFrag, fromLeft = true)
    }

    private fun switchToSections() {
        closeLayer(MobileLibraryBackPolicy.Layer.CATEGORIES)
        openSections()
    }

    private fun switchToCategories() {
        closeLayer(MobileLibraryBackPolicy.Layer.SECTIONS)
        openCategories()
    }

    private fun showLayer(layer: MobileLibraryBackPolicy.Layer, view: View, panelId: Int, fromLeft: Boolean,) {
        // The layer is recorded before visibility is synced, so it becomes the top layer that
        // syncLayerVisibility shows.
        openLayers.add(layer)
        view.visibility = View.VISIBLE
        view.bringToFront()
        syncLayerVisibility()
        val panel = view.findViewById<View>(panelId)
        // The slide waits for a layout pass, because the panel's width is needed for the 220 ms
        // slide-in.
        panel.post {
            val dx = if (fromLeft) -panel.width.toFloat() else panel.width.toFloat()
            panel.translationX = dx
            panel.animate().translationX(0f).setDuration(220).start()
        }
    }

    private fun syncLayerVisibility() {
        // Only the layer that MobileLibraryBackPolicy picks stays visible; every other open layer
        // is hidden but stays in the set.
        val top = MobileLibraryBackPolicy.visibleLayer(openLayers)
        openLayers.forEach { layer ->
            // A pinned categories column stays visible under other layers.
            val keepDockedPanel = layer == MobileLibraryBackPolicy.Layer.CATEGORIES && columnPinned()
            viewOf(layer)?.visibility = if (layer == top || keepDockedPanel) View.VISIBLE else View.GONE
        }
    }

    internal fun closeLayer(layer: MobileLibraryBackPolicy.Layer) {
        openLayers.remove(layer)
        // Closing the episodes page clears its item, stops its details and playback loads, hides
        // progress and centres the column again, since episodesItem is now null.
        if (layer == MobileLibraryBackPolicy.Layer.EPISODES) {
            episodesItem = null
            detailsLoader?.cancel()
            playbackDelivery.cancel()
            showProgress(false)
            rootCl?.let { centreColumn(it) }
        }
        // A pinned categories column stays visible even after its layer is closed.
        val keepDockedPanel = layer == MobileLibraryBackPolicy.Layer.CATEGORIES && columnPinned()
        if (!keepDockedPanel) viewOf(layer)?.visibility = View.GONE
        syncLayerVisibility()
        // Closing search drops the query and keyboard and reloads the catalog without the query.
        if (layer == MobileLibraryBackPolicy.Layer.SEARCH) {
            hideKeyboard()
            searchStr = ""
            loadContent()
        }
    }

    private fun viewOf(layer: MobileLibraryBackPolicy.Layer): View? = when (layer) {
        MobileLibraryBackPolicy.Layer.SECTIONS -> sectionsV
        MobileLibraryBackPolicy.Layer.CATEGORIES -> categoriesV
        MobileLibraryBackPolicy.Layer.FILTERS -> filtersV
        MobileLibraryBackPolicy.Layer.FILTER_VALUES -> valuesV
        MobileLibraryBackPolicy.Layer.CARD -> cardV
        MobileLibraryBackPolicy.Layer.EPISODES -> episodesV
        MobileLibraryBackPolicy.Layer.SEARCH -> searchV
        MobileLibraryBackPolicy.Layer.PIN -> pinV
        MobileLibraryBackPolicy.Layer.DIALOG -> dialogV
    }

    internal fun pickCategory(category: Category) {
        // The filters service row opens the filters sheet instead of selecting a category.
        if (category.title == "library_filters_group") {
            openFilters()
            return
        }
        // Only the picked row ends up checked and selected.
        categories?.items?.forEach { it.setChecked(false); it.setSelected(false) }
        category.setChecked(true)
        category.setSelected(true)
        categoryItem = category
        // The pick is stored so that chooseCategory selects it again when categories are loaded
        // next time.
        rememberCategory(category)
        closeLayer(MobileLibraryBackPolicy.Layer.CATEGORIES)
        loadContent()
    }

    private fun openFilters() {
        // Nested catalogs have no filters, so the sheet does not open there.
        if (nestedActive()) return
        val ctx = activity ?: return
        val root = rootCl ?: return
        val v = layerRoot(root, R.layout.view_mobile_library_sheet, filtersV)
        filtersV = v
        if (filtersSheet == null) {
            filtersSheet = MobileLibrarySheet(ctx, v) { closeLayer(MobileLibraryBackPolicy.Layer.FILTERS) }
        }
        filtersSheet?.applyTablet(panelFrame(), columnPinned())
        // Rows come from LibraryFilterRows for the current restriction; clear_filters is left out
        // because the sheet's action button performs it.
        val keys = LibraryFilterRows.rows(restriction).filterNot { it == "clear_filters" }
        filtersSheet?.setHeight(R.dimen.anyplayer2_mobile_lib_filters_sheet_h, keys.size)
        // The row index maps back to keys, so rows must stay in the order of keys.
        filtersSheet?.render(
            getStringUI(R.string.anyplayer2_library_filters),
            Utils.getString(getStringUI(R.string.anyplayer2_library_filter_on), filtersOn()),
            keys.map { key -> MobileLibrarySheetAdapter.Row(filterTitle(key), filterValue(key), hasValues = MobileLibraryFilterPolicy.hasValues(key)) },
            getStringUI(R.string.clear_filters),
            { index -> onFilterRow(keys[index]) },
            { clearFilters(); closeLayer(MobileLibraryBackPolicy.Layer.FILTERS) },
        )
        showSheet(MobileLibraryBackPolicy.Layer.FILTERS, v)
    }

    internal fun onFilterRow(key: String) {
        // A row that needs the library code asks for it first; otherwise only rows that have
        // values open the value sheet.
        if (LibraryFilterRows.asksCode(key, restriction)) askLibraryCode()
        else if (MobileLibraryFilterPolicy.hasValues(key)) openFilterValues(key)
    }

    private fun onSection(activity: MainActivity, id: LibrarySections.Id) {
        // The sections layer closes before the chosen section acts, so it is not left open under
        // the new screen.
        closeLayer(MobileLibraryBackPolicy.Layer.SECTIONS)
        when (id) {
            LibrarySections.Id.SEARCH -> openSearch()
            LibrarySections.Id.LIVE -> goLive(activity)
            LibrarySections.Id.SETTINGS -> openSettings(activity)
            LibrarySections.Id.EXIT -> exitAppFromSections()
            else -> Unit
        }
    }

    override fun showExitConfirm() {
        // Without a dialog card the app exits at once, with no question.
        val card = dialogCard() ?: return exitAppWithLock()
        card.show(
            null,
            getStringUI(ExitConfirmPolicy.questionRes()),
            null,
            listOf(
                MobileDialogCard.Action(getStringUI(R.string.yes_)) { card.dismiss(); exitAppWithLock() },
                MobileDialogCard.Action(getStringUI(R.string.no_)) { card.dismiss() },
            ),
        )
        // The dialog is recorded as a layer so that back closes it and the layers beneath are
        // hidden while it shows.
        openLayers.add(MobileLibraryBackPolicy.Layer.DIALOG)
        syncLayerVisibility()
        card.bringToFront()
    }

    private fun goLive(activity: MainActivity) {
        // When no channel can be opened, the root screen opens instead.
        if (!activity.openLiveTv(LiveEntry.Entry.SECTION_MENU_LIVE, true)) {
            L.log(TAG, "goLive(): Error! : нет допустимого канала : -> openRootScreen()", "MOBILE")
            activity.openRootScreen()
        }
    }

    private fun openSettings(activity: MainActivity) {
        // Without a required code, the settings open directly.
        if (!SettingsLock.needsCode()) {
            showSettings(activity)
            return
        }
        val fragment = this
        // An empty password does nothing; a non-empty one stamps the main password time and opens
        // the settings.
        AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0, "", TAG) { _, password ->
            if (Utils.isEmpty(password)) return@newInstanceVerifyMain
            Project.getProject().dbManager.setPasswordMainTime()
            fragment.showSettings(activity)
        }.show(activity.supportFragmentManager, "PasswordDlgFragment")
    }

    private fun showSettings(activity: MainActivity) {
        // MobileSurface decides from the UI mode whether settings open as a phone page or in the
        // activity's settings drawer.
        if (MobileSurface.settingsEntry(resources.configuration.uiMode) == SettingsEntry.PHONE_PAGE) changeFragment(MobileSettingsFragment(), "MobileSettingsFragment")
        else activity.openSettingsDrawer()
    }

    private fun openFilterValues(key: String) {
        val act = getActivity() ?: return
        val root = rootCl ?: return
        val v = layerRoot(root, R.layout.view_mobile_library_sheet, valuesV)
        valuesV = v
        // The key is stored before rendering, because renderFilterValues reads it.
        openFilterKey = key
        if (valuesSheet == null) {
            valuesSheet = MobileLibrarySheet(act, v) { closeLayer(MobileLibraryBackPolicy.Layer.FILTER_VALUES) }
        }
        valuesSheet?.applyTablet(panelFrame(), columnPinned())
        valuesSheet?.setHeight(R.dimen.anyplayer2_mobile_lib_values_sheet_h)
        renderFilterValues()
        showSheet(MobileLibraryBackPolicy.Layer.FILTER_VALUES, v)
    }

    /** Renders the open filter value sheet. */
    private fun renderFilterValues() {
        val key = openFilterKey ?: return
        // The current values and selection are read on each render, so a pick shows up as soon as
        // the sheet is rendered again.
        val values = filterValues(key)
        val selected = selectedValues(key)

        // There is no action button; a row tap picks the value at that index.
        valuesSheet?.render(
            title = filterTitle(key),
            count = filterValuesCount(key, values.size, selected.size),
            rows = values.mapIndexed { i, v -> valueRow(key, v, selected, i) },
            action = null,
            onRow = { index -> pickValue(key, values[index]) },
            onAction = {}
        )
    }

    /** Builds one row of the value sheet. */
    private fun valueRow(key: String, value: String, selected: List<String>, index: Int)
            : MobileLibrarySheetAdapter.Row = when (key) {

        "sorting_filter" -> {
            // Rows map to options by position, which matches because filterValues builds the
            // sorting titles in the order of options().
            val opt = LibrarySortingOptions.options().getOrNull(index)
            // The active option shows ↑ for reverse and ↓ otherwise.
            val active = opt != null && opt.value == sortingValue()
            MobileLibrarySheetAdapter.Row(
                text = value,
                info = if (active) (if (sortingReverse()) "↑" else "↓") else "",
                mark = MobileLibrarySheetAdapter.Mark.RADIO,
                checked = active
            )
        }

        else -> {
            // Genres emit "" as the All entry.
            val isAll = value == ""
            // The All row is checked when MobileLibraryFilterPolicy.isAllPicked says so; other
            // rows are checked when they are in the selection.
            MobileLibrarySheetAdapter.Row(
                text = if (isAll) getStringUI(R.string.anyplayer2_library_genre_all) else value,
                mark = MobileLibrarySheetAdapter.Mark.CHECK,
                checked = if (isAll) MobileLibraryFilterPolicy.isAllPicked(selected) else selected.contains(value)
            )
        }
    }

    /** Apply pick on second-level sheet. Language/Year/Genre are multi-select and stay open. */
    fun pickValue(key: String, value: String) {
        // Sorting is a single choice with its own storage.
        if (key == "sorting_filter") {
            pickSorting(value)
            return
        }

        // MobileLibraryFilterPolicy decides how a tap changes the selection, including the All
        // entry.
        val updated = MobileLibraryFilterPolicy.pick(selectedValues(key), value)

        when (key) {
            "languages_filter" -> languagesList = ArrayList(updated)
            "years_filter" -> yearsList = ArrayList(updated)
            "genres_filter" -> genresList = ArrayList(updated)
        }

        // The new selection is stored, the sheet is drawn again and content is reloaded while the
        // sheet stays open.
        Utils.updateStringsList(key, updated)
        renderFilterValues()
        loadContent()
    }

    private fun pickSorting(title: String) {
        // The option is found by its displayed title; an unknown title does nothing.
        val option = LibrarySortingOptions.options().firstOrNull {
            getStringUI(it.titleRes) == title
        } ?: return

        // LibrarySortingOptions.reverseAfterPick decides the direction from the picked option and
        // the current value and direction.
        val reverse = LibrarySortingOptions.reverseAfterPick(option, sortingValue(), sortingReverse())

        // Stored as title, value and direction, the three elements that sortingInfo, sortingValue
        // and sortingReverse read.
        Utils.updateStringsList(
            "library_sorting_info",
            listOf(title, option.value, reverse.toString())
        )

        renderFilterValues()
        loadContent()
    }

    /**  Source of the current selected sorting */
    private fun sortingInfo(): List<String> = Utils.getStringsList("library_sorting_info")

    /**
     * Null until a sorting option has been stored.
     */
    private fun sortingValue(): String? = sortingInfo().getOrNull(1)

    /**
     * Reverse only when the third element is exactly "true".
     */
    private fun sortingReverse(): Boolean = sortingInfo().getOrNull(2) == "true"

    private fun filterTitle(key: String): String {
        // Any key not listed gets the clear-filters title.
        return when (key) {
            "sorting_filter" -> getStringUI(R.string.sort_filter)
            "languages_filter" -> getStringUI(R.string.language)
            "years_filter" -> getStringUI(R.string.year_filter)
            "genres_filter" -> getStringUI(R.string.genre_filter)
            "age_filter" -> getStringUI(R.string.anyplayer2_library_filter_age)
            else -> getStringUI(R.string.clear_filters)
        }
    }

    // fill filter row with current selected value
    private fun filterValue(key: String): String {
        // This text is the current value shown on the filter row.
        return when (key) {
            "sorting_filter" -> sortingInfo().firstOrNull() ?: ""
            "languages_filter" -> appliedLanguages()
            "years_filter" -> appliedYears()
            "genres_filter" -> appliedGenres()
            "age_filter" -> appliedAge()
            else -> ""
        }
    }

    private fun selectedValues(key: String): List<String> {
        // Returns the live list for multi-select keys, and an empty list for everything else.
        return when (key) {
            "languages_filter" -> languagesList
            "years_filter" -> yearsList
            "genres_filter" -> genresList
            else -> listOf()
        }
    }

    private fun filterValues(key: String): List<String> {
        return when (key) {
            "sorting_filter" -> {
                // Titles are listed in the order of options(), which valueRow relies on.
                LibrarySortingOptions.options().map { option -> getStringUI(option.titleRes) }
            }

            "languages_filter" -> {
                // Language and year values come from the provider's filters; with no filters
                // received they are empty.
                providerFilters?.languages?.items
                    ?.mapNotNull { it.value }
                    ?: listOf()
            }

            "years_filter" -> {
                providerFilters?.years?.items
                    ?.mapNotNull { it.value }
                    ?: listOf()
            }

            "genres_filter" -> {
                // Genres start with "", which valueRow shows as the All entry.
                listOf("") +
                        (providerFilters?.genres?.items
                            ?.mapNotNull { it.value }
                            ?: listOf())
            }

            else -> listOf()
        }
    }

    private fun filterValuesCount(key: String, total: Int, selected: Int): String {
        // Multi-select keys show how many values are selected; sorting shows its position.
        return if (MobileLibraryFilterPolicy.isMultiSelect(key)) {
            Utils.getString(
                getStringUI(R.string.anyplayer2_library_filter_selected),
                selected
            )
        } else {
            // For example, the third of five options gives 3 of 5; with no match, indexOfFirst
            // returns -1 and the position becomes 1.
            val position = LibrarySortingOptions.options()
                .indexOfFirst { it.value == sortingValue() }
                .coerceAtLeast(0) + 1

            Utils.getString(
                getStringUI(R.string.anyplayer2_player_action_menu_position),
                position,
                total
            )
        }
    }

    private fun askLibraryCode() {
        val act = getActivity() ?: return
        val root = rootCl ?: return
        val v = layerRoot(root, R.layout.view_mobile_lib_pin, pinV)
        pinV = v
        if (pinSheet == null) {
            // On acceptance the restriction is lifted for this session and the lock time is
            // stamped, then the screen resumes: a changed source restarts discovery, provider mode
            // reloads content, a remembered nested row opens again, and otherwise the current
            // folder is redrawn. Dismissing the sheet forgets the remembered row.
            pinSheet = MobileLibraryPinSheet(act, v,
                onAccepted = { closeLayer(MobileLibraryBackPolicy.Layer.PIN)

                    restriction = false
                    Project.getProject().dbManager.setLibraryLockTime()

                    closeLayer(MobileLibraryBackPolicy.Layer.FILTERS) // just in case if it was opened

                    val proceedIndex = nestedLockedIndex
                    nestedLockedIndex = -1

                    if (nestedMode && !nestedUsable()) {
                        restartForSource()

                    } else if (!nestedActive()) {
                        loadContent()

                    } else if (proceedIndex >= 0) {
                        openNestedIndex(proceedIndex)

                    } else {
                        showNestedLevel(MobileNestedRoute.Scroll.KEEP) // same folder stays
                    }
                },
                onDismiss = { nestedLockedIndex = -1
                    closeLayer(MobileLibraryBackPolicy.Layer.PIN) })
        }
        // The sheet is rendered anew on each open, and the callbacks above are created only once.
        pinSheet?.render(null)
        showSheet(MobileLibraryBackPolicy.Layer.PIN, v, panelLtId = R.id.pinCl_MobileLibraryFrag)
    }

    private fun showSheet(layer: MobileLibraryBackPolicy.Layer, v: View, panelLtId: Int = R.id.sheetCl_MobileLibraryFrag) {
        // Sheets are recorded and brought to the front in the order they open, so a later sheet
        // covers an earlier one.
        openLayers.add(layer)
        v.visibility = View.VISIBLE
        v.bringToFront() // sheets stack above the base AND earlier-opened sheets
        syncLayerVisibility()
        val panel = v.findViewById<View>(panelLtId)
        panel.post {
            // A panel frame slides sheets in from the right, except the PIN; every other case
            // slides up from the bottom. Both slides take 220 ms.
            if (panelFrame() && layer != MobileLibraryBackPolicy.Layer.PIN) {
                panel.translationY = 0f; panel.translationX = panel.width.toFloat()
                panel.animate().translationX(0f).setDuration(220).start()
            } else {
                panel.translationX = 0f; panel.translationY = panel.height.toFloat()
                panel.animate().translationY(0f).setDuration(220).start()
            }
        }
    }

    private fun openSearch() {
        val act = getActivity() ?: return
        val root = rootCl ?: return
        val v = layerRoot(root, R.layout.view_mobile_library_search, searchV)
        searchV = v
        if (searchPanel == null) {
            searchPanel = MobileLibrarySearchPanel(act, v,
                onQuery = { query -> runSearch(query) },
                onItem = { item -> closeLayer(MobileLibraryBackPolicy.Layer.SEARCH); onTap(item) })
        }
        // Each open starts with an empty query.
        searchStr = ""; searchPanel?.open()
        // The layer is recorded so that loadContent sends results to the search panel while search
        // is open.
        openLayers.add(MobileLibraryBackPolicy.Layer.SEARCH)
        v.visibility = View.VISIBLE
        v.bringToFront() // results render on top of the open base
        // The keyboard opens on the panel's editor.
        searchPanel?.editor()?.let { showKeyboard(it) }
    }

    private fun runSearch(query: String) {
        // Queries that are not searchable clear the results.
        searchStr = LibrarySearchQuery.normalize(query)
        // After normalising, a query that is not searchable shows no results and sends no request.
        if (!LibrarySearchQuery.searchable(searchStr)) {
            searchPanel?.show(emptyList())
            return
        }
        if (nestedActive()) {
            // The nested catalog is filtered locally.
            searchPanel?.show(nestedItems.filter { MobileNestedRoute.matches(it.name, searchStr) })
            return
        }
        // A provider search reloads content with searchStr, and the answer goes to the search
        // panel.
        loadContent()
    }

    private fun ensureDetailsLoader() {
        if (detailsLoader != null) return
        // The lambda reads locale on each call, so a later language change reaches the
        // already-built loader; an empty locale loads no details.
        detailsLoader = LibraryDetailsLoader { locale }.also {
            // Loader answers go through acceptDetails, which drops any answer for another item.
            it.listener = LibraryDetailsLoader.Listener { details -> acceptDetails(details) }
        }
    }

    private fun acceptDetails(details: LibraryTitleDetails) {
        // Ignore details for anything other than the item now open.
        if (details.url != cardItem?.url) return
        // The card and the episodes page share these details.
        cardDetails = details
        card?.onDetails(details)
        // An open episodes page is drawn again with the new seasons and episodes.
        if (openLayers.contains(MobileLibraryBackPolicy.Layer.EPISODES)) renderEpisodes()
    }

    private fun openEpisodes(
        item: Item,
        restoreSelection: Boolean = false,
    ) {
        // Nested catalog rows never open an episodes page.
        if (item is NestedCatalogItem) return
        val ctx = activity ?: return
        val root = rootCl ?: return
        // Season and row are kept only when the same title is being restored.
        if (!restoreSelection || episodesItem?.url != item.url) {
            episodesSeason = 0
            episodesPosition = 0
        }
        episodesItem = item
        // Both fields point at the title, so acceptDetails and playEpisode work for the page the
        // same way they do for the card.
        cardItem = item
        // The episodes page replaces the card layer.
        openLayers.remove(MobileLibraryBackPolicy.Layer.CARD)
        cardV?.visibility = View.GONE
        // Empty details for this item stand in until the loader answers.
        cardDetails = LibraryTitleDetails(Utils.orEmpty(item.url))
        val v = layerRoot(root, R.layout.view_mobile_library_episodes_page, episodesV).also {
            episodesV = it
            // An opaque, clickable page so the layers beneath neither show through nor take touches.
            it.setBackgroundColor(ContextCompat.getColor(ctx, R.color.anyplayer2_bg))
            it.isClickable = true
        }
        // Callbacks act only while this page is still the open episodes layer.
        if (episodesPage == null) {
            episodesPage = MobileLibraryEpisodesPage(
                ctx, v,
                {
                    if (openEpisodesCurrent(v)) closeLayer(MobileLibraryBackPolicy.Layer.EPISODES)
                },
                { index ->
                    if (openEpisodesCurrent(v)) {
                        // A new season inside the range resets the row to the top and redraws the
                        // page.
                        val seasons = cardDetails?.seasons.orEmpty()
                        if (index in seasons.indices && index != episodesSeason) {
                            episodesSeason = index; episodesPosition = 0; renderEpisodes()
                        }
                    }
                },
                { row ->
                    if (openEpisodesCurrent(v)) {
                        // The row is located among the current season's rows; a row not found
                        // there plays nothing.
                        val rows = cardDetails?.let {
                            LibrarySeasonEpisodeMap(it.episodes, it.nextSeason).rowsForSeason(episodesSeason)
                        } ?: emptyList()
                        rows.indexOfFirst { it === row }.takeIf { it >= 0 }?.let {
                            episodesPosition = it
                            playEpisode(row)
                        }
                    }
                },
            )
        }
        // The page is recorded and shown on top of the other layers.
        openLayers.add(MobileLibraryBackPolicy.Layer.EPISODES)
        v.visibility = View.VISIBLE
        v.bringToFront()
        syncLayerVisibility()
        // Re-centre the column when the page opens.
        centreColumn(root)
        // A laid-out root measures its own width; before the first layout the configuration width
        // is used.
        applyEpisodesWidth(frameWidthDp(root, resources.configuration, root.width > 0))
        renderEpisodes()
        ensureDetailsLoader()
        // Details already cached are applied at once; otherwise they arrive through the listener.
        detailsLoader?.request(item)?.let { acceptDetails(it) }
    }

    private fun openEpisodesCurrent(view: View): Boolean =
        episodesV == view && openLayers.contains(MobileLibraryBackPolicy.Layer.EPISODES)

    // Narrow frames get tighter side padding and no bottom padding.
    private fun applyEpisodesWidth(frameWidthDp: Int) {
        val page = episodesPage ?: return
        val v = episodesV ?: return
        page.applyWidth(frameWidthDp)
        val density = v.resources.displayMetrics.density
        // For example, a 600 dp frame gets 6 dp sides and no bottom padding, and an 800 dp frame
        // gets 8 dp on every side.
        val phone = frameWidthDp <= 640
        fun px(value: Int): Int = Math.round(value * density)
        // The padding is given in dp and converted with the page's density.
        v.setPadding(
            px(if (phone) 6 else 8),
            px(8),
            px(if (phone) 6 else 8),
            px(if (phone) 0 else 8),
        )
    }

    private fun renderEpisodes() {
        val item = episodesItem ?: return
        // Nothing is drawn until details for this exact url are held.
        val details = cardDetails?.takeIf { it.url == item.url } ?: return
        val seasons = details.seasons
        // The season is clamped into range when details change; for example, season 4 with three
        // seasons becomes 2.
        if (!seasons.isNullOrEmpty()) episodesSeason = episodesSeason.coerceIn(0, seasons.size - 1)
        val rows = LibrarySeasonEpisodeMap(details.episodes, details.nextSeason).rowsForSeason(episodesSeason)
        // The row is clamped to the season's rows, so a shorter season cannot leave the selection
        // past its end.
        if (rows.isNotEmpty()) episodesPosition = episodesPosition.coerceIn(0, rows.lastIndex)
        // Viewed marks are loaded only for a positive serial id; otherwise the page gets null
        // marks.
        val serialId = Utils.getValidIntFromString(details.serialId).takeIf { it > 0 }
        val marks = serialId?.let { LibraryEpisodeMarks(Project.getProject().getDBManager().getRecentSerialItemsInfo(it)) }
        episodesPage?.render(
            details,
            episodesSeason,
            episodesPosition,
            Utils.orEmpty(item.name),
            marks,
            // The selected episode's description, falling back to the title's.
            LibraryTitlePanelFacts.real(rows.getOrNull(episodesPosition)?.item?.description)
                .ifEmpty { LibraryTitlePanelFacts.real(item.description) },
        )
    }

    /**
     * Opens the card layer for [item]; a nested folder opens its contents instead.
     */
    private fun openCard(item: Item) {
        val ctx = activity ?: return
        val root = rootCl ?: return
        // Nested rows skip the details loader and get details built from their own film.
        val nested = item as? NestedCatalogItem
        // A nested folder opens its level through openNestedIndex instead of a card.
        if (nested != null && nested.isFolder) {
            openNestedIndex(MobileNestedRoute.indexOfIdentity(nestedItems, nested.id))
            return
        }
        // The card replaces an open episodes page.
        if (openLayers.contains(MobileLibraryBackPolicy.Layer.EPISODES)) closeLayer(MobileLibraryBackPolicy.Layer.EPISODES)
        // The layer view and card controller are created once and reused.
        val v = layerRoot(root, R.layout.view_mobile_library_card, cardV).also { cardV = it }
        cardItem = item
        if (card == null) {
            card = MobileLibraryCard(
                ctx,
                v,
                { startMs ->
                    val watched = cardItem
                    closeLayer(MobileLibraryBackPolicy.Layer.CARD)
                    watched?.let { play(it, startMs) }
                },
                { row -> closeLayer(MobileLibraryBackPolicy.Layer.CARD); playEpisode(row) },
                { closeLayer(MobileLibraryBackPolicy.Layer.CARD) },
            )
        }
        // Apply the current layer mode on every open.
        card?.applyTablet(panelFrame(), columnPinned())
        // Nested rows are never sent to the details loader.
        if (nested == null) ensureDetailsLoader()
        // Drop the previous item's details.
        cardDetails = null
        // Tile state and resume point come from the adapter.
        val state = adapter?.stateOf(item) ?: LibraryTileState.of(false, false, 0L)
        // The resume point comes from the saved progress record, and is 0 without one.
        val record = adapter?.recordOf(item)
        val history = record?.let {
            RecentProgress.resumePosition(it.videoTime, it.duration, it.progress)
        } ?: 0L
        card?.setResume(history)
        // The card is told whether the title is a series, which applies only to provider items.
        card?.open(item, state, nested == null && LibraryItemsAdapter.isSerial(item), history, record?.duration ?: 0L)
        // Provider items show cached details right away; otherwise the details arrive through the
        // listener.
        if (nested == null) {
            // Cached details show at once; otherwise they arrive on the listener.
            val cached = detailsLoader?.request(item)
            if (cached != null) {
                cardDetails = cached
                card?.onDetails(cached)
            }
        } else {
            // A nested row gets finished details built from its own film.
            val final = LibraryTitleDetails(nested.url)
            final.film = nested.asFilm()
            final.loading = false
            final.headDone = true
            cardDetails = final
            card?.onDetails(final)
        }
        showSheet(MobileLibraryBackPolicy.Layer.CARD, v, R.id.cardCl_MobileLibraryFrag)
    }

    /** Plays an episode of the open title card, resuming from its saved mark. */
    private fun playEpisode(row: LibraryEpisodeRow) {
        val details = cardDetails
        val seasons = details?.seasons
        // A serial id of 0 means the details have no usable id, which is treated as an incomplete
        // card.
        val serialId = com.velmevik.main.Utils.getValidIntFromString(details?.serialId)
        val item = cardItem
        // Missing details, seasons, title or id, or a season index outside the list, shows an
        // error dialog instead of playing.
        if (details == null || seasons == null || item == null || serialId == 0 ||
                row.seasonIndex >= seasons.size) {
            L.log("MobileLibraryFragment",
                "playEpisode(): Error! : \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u0430 \u043d\u0435\u043f\u043e\u043b\u043d\u0430\u044f : \u0441\u0435\u0437\u043e\u043d\u043e\u0432 = " +
                    (seasons?.size ?: -1) + " : id = " + serialId,
                "MOBILE", 4)
            showWrongDlg(getStringUI(R.string.anyplayer2_error),
                getStringUI(R.string.anyplayer2_library_panel_empty), "MobileLibraryFragment: playEpisode()") {}
            return
        }
        // A season with no episode list, or an episode index past its end, is logged and nothing
        // plays.
        val episodes = details.seasonEpisodes[row.seasonIndex]
        if (episodes == null || row.episodeIndex >= episodes.size) {
            L.log("MobileLibraryFragment",
                "playEpisode(): Error! : \u0441\u0435\u0440\u0438\u0439 \u0441\u0435\u0437\u043e\u043d\u0430 \u043d\u0435\u0442 : " + row.seasonIndex,
                "MOBILE", 4)
            return
        }
        // Season and episode numbers are one-based for storage and the player; for example, row
        // indices 0 and 2 give season 1, episode 3.
        val season = row.seasonIndex + 1
        val episode = row.episodeIndex + 1
        // The resume point comes from the marks saved for this series, season and episode.
        val marks = LibraryEpisodeMarks(
                Project.getProject().dbManager.getRecentSerialItemsInfo(serialId))
        val startMs = marks.resumeMs(season, episode)
        // The answer is routed through the wrapper from playbackDelivery.begin, the same delivery
        // that onStop, onDestroyView and closing the episodes page cancel.
        val deliver = playbackDelivery.begin()
        showProgress(true)
        // The episode loads in the content language, and the player opens only after a film
        // arrives.
        row.item.load(contentLocale()) { film, _, _, _, ex ->
            deliver {
                if (ex != null || film == null) {
                    L.log("MobileLibraryFragment",
                        "playEpisode(): Error! : " + ex?.message,
                        "MOBILE", 4)
                    showProgress(false)
                    showWrongDlg(getStringUI(R.string.anyplayer2_error),
                        getStringUI(R.string.anyplayer2_library_error_loading), "MobileLibraryFragment: playEpisode()") {}
                } else {
                    showProgress(false)
                    (activity as? MainActivity)?.openMobileLibraryPlayer(LibraryVideoFragment(
                        serialId, item.url, film, item.name ?: "", season, episode, row.item.poster, startMs,
                        "\u0421\u0435\u0440\u0438\u0430\u043b", episodes,
                        EpisodeAge.of(film.ageMpaa, row.item.ageMpaa, details.serialAge, item.ageMpaa),
                        seasons[row.seasonIndex].name ?: "").apply { setSeasons(seasons) })
                }
            }
        }
    }

    /** Handles a tile tap: opens a nested level, the episode list, the continue dialog, or plays. */
    internal fun onTap(item: com.velmevik.main.managers.library.objects.Item) {
        // Nested rows are opened by identity, because their position in the current list can
        // differ.
        if (item is NestedCatalogItem) {
            openNestedIndex(MobileNestedRoute.indexOfIdentity(nestedItems, item.id))
            return
        }
        val state = adapter?.stateOf(item) ?: LibraryTileState.of(false, false, 0L)
        // LibraryTileMenus picks the tap action from the tile state and whether the title is a
        // series.
        when (LibraryTileMenus.ok(state, LibraryItemsAdapter.isSerial(item))) {
            LibraryTileMenus.Ok.EPISODES -> openEpisodes(item)
            LibraryTileMenus.Ok.ASK -> askContinue(item)
            LibraryTileMenus.Ok.PLAY -> play(item, 0L)
            else -> {}
        }
    }

    /** The start/continue dialog for a tile with saved progress. */
    private fun askContinue(item: com.velmevik.main.managers.library.objects.Item) {
        val activity = getActivity() ?: return
        val record = adapter?.recordOf(item)
        // A title without a saved record plays from the start, with no question.
        if (record == null) {
            play(item, 0L)
            return
        }
        val resumeMs = RecentProgress.resumePosition(
            record.videoTime, record.duration, record.progress)
        // Action 1 resumes from the saved point and action 2 starts over; any other action does
        // nothing.
        LibraryStartDlgFragment.newInstance(item.name, resumeMs, record.duration) { action ->
            if (action == 1) play(item, resumeMs)
            if (action == 2) play(item, 0L)
        }.show(activity.supportFragmentManager, "LibraryStartDlgFragment")
    }

    /** Shows the mark dialog card for a tile. */
    internal fun onLongTap(item: com.velmevik.main.managers.library.objects.Item) {
        val nestedFolder = item as? NestedCatalogItem
        // Folders have no viewed mark, so a long tap on one does nothing.
        if (nestedFolder?.run { isFolder } == true) return
        // Provider titles need a positive numeric id to store a mark; nested rows use their
        // history instead, so their id stays 0.
        val id = if (nestedFolder != null) 0 else Utils.getValidIntFromString(item.id)
        if (nestedFolder == null && id == 0) {
            L.log("MobileLibraryFragment",
                "onLongTap(): Error! : id = 0 <- ${item.id}", "MOBILE")
            return
        }
        val card = dialogCard() ?: return
        val state = adapter?.stateOf(item) ?: LibraryTileState.of(false, false, 0L)
        val record = adapter?.recordOf(item)
        val resumeMs = record?.run { RecentProgress.resumePosition(videoTime, duration, progress) } ?: 0L
        val durationMs = record?.duration ?: 0L
        // Each menu entry closes the dialog layer before it applies its mark.
        val actions = LibraryTileMenus.marks(state).map { mark ->
            MobileDialogCard.Action(getStringUI(LibraryTileMenus.label(mark))) {
                closeLayer(MobileLibraryBackPolicy.Layer.DIALOG)
                if (nestedFolder != null) onNestedMark(nestedFolder, LibraryMarkDlgFragment.action(mark))
                else onMark(item, id, LibraryMarkDlgFragment.action(mark))
            }
        }
        // The dialog layer is recorded before the card shows, so back closes it first.
        openLayers += MobileLibraryBackPolicy.Layer.DIALOG
        syncLayerVisibility()
        card.show(null,
            LibraryMarkWording.title(
                getStringUI(if (nestedFolder == null && LibraryItemsAdapter.isSerial(item)) R.string.serial else R.string.film),
                item.name),
            LibraryMarkWording.state(state, resumeMs, durationMs,
                LibraryMarkWording.texts { getStringUI(it) }),
            actions)
        card.bringToFront()
    }

    /** Lazily creates the dialog card on the root layout. */
    private fun dialogCard(): MobileDialogCard? {
        // The card view is created once and kept in dialogV; dropLayers removes it.
        dialogV?.let { return it }
        val activity = getActivity() ?: return null
        val root = rootCl ?: return null
        return MobileDialogCard(activity).apply {
            layoutParams = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT,
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT)
            // Dismissing the card removes its layer and shows whichever layer is now on top.
            onDismiss = {
                openLayers -= MobileLibraryBackPolicy.Layer.DIALOG
                syncLayerVisibility()
            }
            root.addView(this)
            dialogV = this
        }
    }

    /** Applies a viewed/unviewed mark, then reloads recents and content. */
    private fun onMark(
        item: com.velmevik.main.managers.library.objects.Item,
        id: Int,
        action: Int
    ) {
        // Action 0 or a missing id changes nothing.
        if (action == 0 || id == 0) return
        val viewed = action == 1
        val db = Project.getProject().dbManager
        // Marking an unknown title watched creates a recent entry with no progress; every other
        // case sets the viewed flag on the existing entry.
        if (viewed && !db.isRecentItemKnown(id)) {
            db.saveRecentItem(id, item.name ?: "", item.url ?: "",
                item.poster ?: "", "", item.length ?: "", 0, 0, 0L, 0f,
                1, item.ageMpaa ?: "", locale, 0L)
        } else {
            // Recents and content are reloaded afterwards so the tile shows the new mark.
            db.markRecentViewed(id, viewed)
        }
        reloadRecents()
        loadContent()
    }

    /** Loads a title and opens the player. */
    private fun play(item: com.velmevik.main.managers.library.objects.Item, startMs: Long) {
        if (item is NestedCatalogItem) {
            playNestedLeaf(item, startMs)
            return
        }
        // Nested leaves take their own path; provider titles load a fresh Item from the tile's url
        // through the shared playback delivery.
        val deliver = playbackDelivery.begin()
        showProgress(true)
        // A fresh Item is loaded from the tile's url; the player takes its id from the tapped tile.
        Item().load(item.url, contentLocale()) { film, _, id, _, ex ->
            deliver {
                if (ex != null || film == null) {
                    L.log("MobileLibraryFragment",
                        "play(): Error! : " + ex?.message,
                        "MOBILE", 4)
                    showProgress(false)
                    showWrongDlg(getStringUI(R.string.anyplayer2_error),
                        getStringUI(R.string.anyplayer2_library_error_loading), "MobileLibraryFragment: play()") {}
                } else {
                    showProgress(false)
                    (activity as? MainActivity)?.openMobileLibraryPlayer(LibraryVideoFragment(
                        RecentFilmId.of(item.id, id), item.url, film, "", 0, 0, "", startMs,
                        "\u0424\u0438\u043b\u044c\u043c", null, film.ageMpaa, ""))
                }
            }
        }
    }

    /** The language to load content in: the app language setting, else [locale]. */
    private fun contentLocale(): String {
        // A stored language wins; an empty setting falls back to locale.
        val override = Project.getProject().dbManager.getSettingsValue("app_language")
        return override.orEmpty().ifEmpty { locale }
    }

    /**
     * Back is always consumed here, even when nothing is open.
     */
    override fun onBackKeyEvent(): Boolean = consumeSystemBack()

    fun consumeSystemBack(): Boolean {
        // The layer action is read before anything changes; cancelling records whether a nested
        // request was pending.
        val layerAction = MobileLibraryBackPolicy.action(openLayers)
        val cancelling = nestedNav?.pending != null
        // The nested navigation moves to its parent only when no layer has to close first.
        val nestedMoved = layerAction != MobileLibraryBackPolicy.Action.CLOSE_LAYER &&
            nestedActive() && nestedNav?.back() == true
        // MobileNestedRoute.back combines the layer action with the nested move: close the top
        // layer, redraw the parent, or go to live.
        when (MobileNestedRoute.back(layerAction, nestedMoved)) {
            MobileNestedRoute.Back.CLOSE_LAYER -> MobileLibraryBackPolicy.topLayer(openLayers)?.let(::closeLayer)
            MobileNestedRoute.Back.PARENT -> {
                // Any folder still loading is cancelled; when back cancelled a pending request,
                // the current level is kept with KEEP, and otherwise the parent's saved position
                // comes back with RESTORE.
                cancelNestedRequest()
                showProgress(false)
                showNestedLevel(if (cancelling) MobileNestedRoute.Scroll.KEEP else MobileNestedRoute.Scroll.RESTORE)
            }
            // Outside the nested catalog and with no layer open, back goes to live TV.
            MobileNestedRoute.Back.LIVE -> (getActivity() as? MainActivity)?.let(::goLive)
            else -> {}
        }
        return true
    }
}
