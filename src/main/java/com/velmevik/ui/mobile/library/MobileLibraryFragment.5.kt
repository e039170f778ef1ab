package com.velmevik.ui.mobile.library

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.library.content.IptvCatalogLoader
import com.velmevik.main.library.content.IptvCatalogNavigation
import com.velmevik.main.library.content.NestedCatalogItem
import com.velmevik.main.managers.library.objects.Category
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.library.LibraryDetailsLoader
import com.velmevik.ui.activities.main.library.LibraryFiltersSummary
import com.velmevik.ui.activities.main.library.LibraryTitleDetails
import com.velmevik.ui.activities.main.library.LibraryVideoFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.activities.main.settings.LibraryView
import com.velmevik.ui.controls.LiveScrollIndicator
import com.velmevik.ui.mobile.MobileDialogCard
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2LocaleReload
import java.util.LinkedHashSet

class MobileLibraryFragment : BaseFragment(), AnyPlayer2LocaleReload.Listener {
    private var restriction = false

    private var rootCl: MobileGestureLayout? = null
    private var sectionsV: View? = null
    private var categoriesV: View? = null
    private var filtersV: View? = null
    private var valuesV: View? = null
    private var cardV: View? = null
    private var episodesV: View? = null
    private var searchV: View? = null
    private var pinV: View? = null
    private var dialogV: MobileDialogCard? = null
    private var filtersSheet: MobileLibrarySheet? = null
    private var valuesSheet: MobileLibrarySheet? = null
    private var sectionsPanel: MobileLibrarySectionsPanel? = null
    private var card: MobileLibraryCard? = null
    private var categoriesAdapter: MobileLibraryCategoriesAdapter? = null
    private var categoryItem: Category? = null
    private var cardItem: Item? = null
    private var nestedMode = false
    private var nestedPending: IptvCatalogLoader.Cancellation? = null
    private var nestedRequest: IptvCatalogNavigation.Request? = null
    private var nestedFailure: IptvCatalogLoader.Failure? = null
    private var adapter: MobileLibraryAdapter? = null
    private var appliedTablet: Boolean? = null
    private var cardDetails: LibraryTitleDetails? = null
    private var catalogRv: RecyclerView? = null
    private var categoryTv: TextView? = null
    private var countTv: TextView? = null
    private var detailsLoader: LibraryDetailsLoader? = null
    private var episodesPage: MobileLibraryEpisodesPage? = null
    private var filtersActive = false
    private var nestedNav: IptvCatalogNavigation? = null
    private var nestedScroll = 0
    private var openFilterKey: String? = null
    private var pinSheet: MobileLibraryPinSheet? = null
    private var searchPanel: MobileLibrarySearchPanel? = null
    private var thumbV: LiveScrollIndicator? = null
    private var uiGeneration = 0
    private var viewTv: TextView? = null
    private var searchStr = ""
    internal val openLayers = LinkedHashSet<MobileLibraryBackPolicy.Layer>()

    private var locale = ""
    private var yearsList: MutableList<String> = ArrayList()
    private var genresList: MutableList<String> = ArrayList()
    private var languagesList: MutableList<String> = ArrayList()
    private var nestedItems: List<NestedCatalogItem> = emptyList()
    private var nestedLockedIndex = -1

    private fun playNestedLeaf(item: NestedCatalogItem, startMs: Long) {
        if (!nestedUsable()) return restartForSource()
        // The code gate applies when either the item or its whole page is adult. The restriction
        // is re-read first so a changed setting takes effect here.
        if (item.entry.adult || nestedNav?.page?.adult == true) {
            refreshRestriction()
            if (restriction) {
                // Remembers which item was blocked (its index in nestedItems) before asking for
                // the code.
                nestedLockedIndex = MobileNestedRoute.indexOfIdentity(nestedItems, item.id)
                return askLibraryCode()
            }
        }
        val av = activity as? MainActivity ?: return
        // The list position is saved only while the nested catalog is shown, so returning from the
        // player can restore it.
        if (nestedActive()) nestedScroll = catalogScroll()
        // A leaf that cannot become a film shows an invalid-node failure instead of opening the
        // player.
        val film = item.asFilm() ?: return showFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE)
        av.openMobileLibraryPlayer(
            LibraryVideoFragment(
                0, item.url, film, "", 0, 0, "", startMs,
                "\u0424\u0438\u043b\u044c\u043c", null, film.ageMpaa, ""
            )
        )
    }

    private fun onNestedMark(item: NestedCatalogItem, action: Int) {
        // 0 does nothing, 1 marks as watched, and any other value marks as unwatched.
        if (action == 0) return
        if (!nestedUsable()) return restartForSource()
        val watched = action == 1
        val store = history()
        // One timestamp is shared by the new record and the viewed mark.
        val now = System.currentTimeMillis()
        val id = item.id
        // A history record is created only when none exists, so markViewed always has a record to
        // update and an existing one keeps its data.
        if (store.find(id) == null) store.save(MobileNestedRoute.newRecord(item, now, locale))
        store.markViewed(id, watched, now)
        reloadRecents()
        showNestedLevel(MobileNestedRoute.Scroll.KEEP)
    }

    /**
     * The request is captured before the fields are cleared, so the navigation is told it failed
     * only after this fragment no longer holds it as pending.
     */
    private fun cancelNestedRequest() {
        val request = nestedRequest
        nestedPending?.cancel()
        nestedPending = null
        nestedRequest = null
        request?.let { nestedNav?.fail(it) }
    }

    private fun releaseNested() {
        // The generation is bumped before the request is cancelled, so it already differs from the
        // value held by anything started under the old nested state.
        uiGeneration++
        cancelNestedRequest()
        nestedNav?.invalidate()
        nestedMode = false
        nestedItems = emptyList()
        nestedFailure = null
        nestedLockedIndex = -1
    }

    private fun clearFilters() {
        yearsList.clear()
        genresList.clear()
        languagesList.clear()
        // The emptied lists are stored before reloading, so loadContent reads no filters.
        Utils.updateStringsList("years_filter", yearsList)
        Utils.updateStringsList("genres_filter", genresList)
        Utils.updateStringsList("languages_filter", languagesList)
        loadContent()
    }

    private fun setState(catalog: Boolean, empty: Boolean, error: Boolean) {
        val root = view ?: return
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
        // Clear is offered only for an empty result outside the nested catalog while at least one
        // filter is applied.
        root.findViewById<View>(R.id.emptyClearTv_MobileLibraryFrag).visibility = if (empty && !nestedActive() && filtersOn() > 0) View.VISIBLE else View.GONE
    }

    private fun renderHeader(count: Int?) {
        val nested = nestedActive()
        // The nested catalog ignores library filters: the counter shows none and filtersActive
        // stays false.
        val filtered = if (nested) 0 else filtersOn()
        categoryTv?.text = MobileLibraryHeader.title(if (nestedActive()) "" else filtersUpper(), categoryName())
        countTv?.text = MobileLibraryHeader.counter(count, filtered, getStringUI(R.string.anyplayer2_library_filters))
        viewTv?.text = if (LibraryView.mode() == 0) "grid_view" else "format_list_bulleted"
        filtersActive = filtered > 0
        renderFiltersNavLabel()
        if (columnPinned()) categoriesV?.let(::renderColumn)
    }

    private fun categoryName(): String = if (nestedActive()) nestedNav?.page?.catalog?.title ?: "" else categoryItem?.name ?: ""

    private fun filtersUpper(): String = listOf(appliedGenres(), appliedYears())
        .filter { it.isNotEmpty() }.joinToString(" · ").uppercase(AnyPlayer2Locale.current())

    private fun appliedYears(): String = applied("years_filter")

    private fun appliedGenres(): String = applied("genres_filter")

    private fun appliedLanguages(): String = applied("languages_filter")

    /**
     * Age counts as an applied filter only while the restriction is on.
     */
    private fun appliedAge(): String = if (restriction) AccessSettings.ageLabel() else ""

    /**
     * Stored values are separated by semicolons and shown with commas, e.g. "2020;2021" becomes
     * "2020, 2021". A missing value gives "".
     */
    private fun applied(key: String): String = Project.getProject().dbManager.getSettingsValue(key).orEmpty().replace(";", ", ")

    internal fun filtersOn(): Int = LibraryFiltersSummary.count(appliedSorting(), appliedYears(), appliedGenres(), appliedLanguages(), appliedAge())

    /**
     * Only the first sorting entry counts. With none, sorting reads as not applied.
     */
    private fun appliedSorting(): String = sortingInfo().firstOrNull().orEmpty()

    private fun filtersSummary(): String = LibraryFiltersSummary.text(
        LibraryFiltersSummary.nameIfApplied(appliedSorting(), getStringUI(R.string.sort_filter)),
        LibraryFiltersSummary.nameIfApplied(appliedYears(), getStringUI(R.string.year_filter)),
        LibraryFiltersSummary.nameIfApplied(appliedGenres(), getStringUI(R.string.genre_filter)),
        LibraryFiltersSummary.nameIfApplied(appliedLanguages(), getStringUI(R.string.language)),
        LibraryFiltersSummary.nameIfApplied(appliedAge(), getStringUI(R.string.anyplayer2_library_filter_age)),
    )

    // Remembers where a touch started and turns the finished gesture into an action.
    private fun bindGestures(root: MobileGestureLayout) {
        val density = resources.displayMetrics.density
        var downX = 0f
        var downY = 0f
        root.setProbe { event: MotionEvent ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    // The down event is never consumed, so the children still receive the touch.
                    // Only ACTION_UP can consume, when runGesture returns true.
                    false
                }
                MotionEvent.ACTION_UP -> runGesture(
                    MobileLibraryGesturePolicy.action(openLayers.isEmpty(), event.x - downX, event.y - downY, density),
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
        // Consumed only if a catalog item lies under the point where the touch started.
        MobileLibraryGesturePolicy.Action.OPEN_CARD -> itemUnder(downX, downY)?.let { item -> openCard(item); true } ?: false
        MobileLibraryGesturePolicy.Action.NONE, MobileLibraryGesturePolicy.Action.CLOSE_DRAWER -> false
    }

    private fun itemUnder(downX: Float, downY: Float): Item? {
        val list = catalogRv ?: return null
        // findChildViewUnder takes coordinates relative to the list, so the list's offset inside
        // the root is subtracted.
        val child = list.findChildViewUnder(downX - list.left, downY - list.top) ?: return null
        val position = list.getChildAdapterPosition(child)
        // A child with no adapter position yields no item.
        if (position == RecyclerView.NO_POSITION) return null
        return adapter?.itemAt(position)
    }

    private fun dropLayers() {
        val root = rootCl
        // Layer views are detached from the root before their references are dropped.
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
        // The listener is detached before cancelling, so a late result cannot reach the discarded
        // card.
        detailsLoader?.listener = null
        detailsLoader?.cancel()
        detailsLoader = null
        appliedTablet = null
        // With every layer removed, gestures again see no open layer.
        openLayers.clear()
        searchStr = ""
        openFilterKey = null
        cardItem = null
        cardDetails = null
    }

    /**
     * An existing layer view is reused. A new one fills the root and stays hidden until showLayer
     * reveals it.
     */
    private fun layerRoot(root: MobileGestureLayout, layout: Int, existing: View?): View {
        if (existing != null) return existing
        val view = LayoutInflater.from(root.context).inflate(layout, root, false)
        view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        view.visibility = View.GONE
        root.addView(view); return view
    }

    private fun openSections() {
        val root = rootCl ?: return
        sectionsV = layerRoot(root, R.layout.view_mobile_library_sections, sectionsV)
        val view = sectionsV!!
        // The panel and the switch listener are created once per layer view. dropLayers clears
        // both, so they are rebuilt together.
        if (sectionsPanel == null) {
            sectionsPanel = MobileLibrarySectionsPanel(
                view,
                { id -> (activity as? MainActivity)?.let { onSection(it, id) } },
                { closeLayer(MobileLibraryBackPolicy.Layer.SECTIONS) },
            )
            view.findViewById<View>(R.id.sectionsSwitchTv_MobileLibraryFrag).setOnClickListener { switchToCategories() }
        }
        // Rendered on every open, not only when the panel is created.
        sectionsPanel?.render()
        showLayer(MobileLibraryBackPolicy.Layer.SECTIONS, view, R.id.sectionsCl_MobileLibraryFrag, fromLeft = true)
    }
}
