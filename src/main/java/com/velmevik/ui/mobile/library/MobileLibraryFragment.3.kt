package com.velmevik.ui.mobile.library

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.RecentFilmItem
import com.velmevik.main.library.content.NestedCatalogProgress
import com.velmevik.main.managers.library.LibraryManager
import com.velmevik.main.managers.library.objects.Categories
import com.velmevik.main.managers.library.objects.Category
import com.velmevik.main.managers.library.objects.Filters
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.library.LibraryCategoryRows
import com.velmevik.ui.activities.main.settings.LibraryView
import com.velmevik.ui.controls.LiveScrollIndicator
import com.velmevik.ui.mobile.MobileColumn
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.mobile.live.MobileTileSpacing
import com.velmevik.ui.theme.AnyPlayer2LocaleReload

/**
 * Mobile library catalog: categories, filtered content, recents and search.
 */
class MobileLibraryFragment : BaseFragment(), AnyPlayer2LocaleReload.Listener {

    private var thumbV: LiveScrollIndicator? = null
    private var searchPanel: MobileLibrarySearchPanel? = null

    private var sectionsNavLabelTv: TextView? = null
    private var filtersNavLabelTv: TextView? = null
    private var liveNavLabelTv: TextView? = null
    private var viewTv: TextView? = null

    private var catalogRv: RecyclerView? = null
    private var adapter: MobileLibraryAdapter? = null
    private var tileSpacing: MobileTileSpacing? = null

    // Tablet layout flags; they pick the tile width and the column count.
    private var tabletFrame = false
    private var tabletPortrait = false

    private var categories: Categories? = null
    private var categoryItem: Category? = null
    private var providerFilters: Filters? = null

    private var baseUrl = ""
    private var locale = ""
    private var age = ""
    private var recentItems: List<RecentFilmItem> = emptyList()
    private var searchStr = ""
    private var yearsList: List<String> = ArrayList()
    private var genresList: List<String> = ArrayList()
    private var languagesList: List<String> = ArrayList()
    private var restriction = false
    private var unavailable = false

    private var rootCl: MobileGestureLayout? = null

    // Overlay layers currently open over the catalog (see MobileLibraryBackPolicy).
    val openLayers = linkedSetOf<MobileLibraryBackPolicy.Layer>()

    // Last scroll offset of the nested catalog.
    private var nestedScroll = 0

    private fun bindHeader(view: View) {
        view.findViewById<View>(R.id.menuTv_MobileLibraryFrag).setOnClickListener { openSections() }
        view.findViewById<View>(R.id.titleLl_MobileLibraryFrag).setOnClickListener { openCategories() }
        view.findViewById<View>(R.id.searchTv_MobileLibraryFrag).setOnClickListener { openSearch() }
        viewTv?.setOnClickListener { toggleViewMode() }
        view.findViewById<View>(R.id.handleTv_MobileLibraryFrag).setOnClickListener { openCategories() }
    }

    private fun bindTouchNav(view: View) {
        sectionsNavLabelTv = view.findViewById(R.id.sectionsNavLabelTv_MobileLibraryFrag)
        filtersNavLabelTv = view.findViewById(R.id.filtersNavLabelTv_MobileLibraryFrag)
        liveNavLabelTv = view.findViewById(R.id.liveNavLabelTv_MobileLibraryFrag)
        view.findViewById<View>(R.id.sectionsNavLl_MobileLibraryFrag).setOnClickListener { openSections() }
        view.findViewById<View>(R.id.filtersNavLl_MobileLibraryFrag).setOnClickListener { openFilters() }
        // The live tab only works when the host is MainActivity.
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
        // With no item animator, replacing the data shows no change animations.
        rv.itemAnimator = null
        applyViewMode()
        // On phones the column count depends on the measured list width, which is not known until
        // layout, so it is recomputed every time the list is resized.
        rv.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyTileColumns() }
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The offset is only tracked inside a nested catalog.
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
        val manager = rv.layoutManager as? GridLayoutManager ?: return
        val columns = tileColumns()
        // This runs on every layout change, so the manager is left alone when the count is already
        // right.
        if (manager.spanCount == columns) return
        manager.spanCount = columns
    }

    /** Poster columns: tablet layouts by screen width, phones by the measured list width. */
    private fun tileColumns(): Int = when {
        tabletPortrait ->
            TabletLibraryLayout.portraitPosterColumns(resources.configuration.screenWidthDp)
        tabletFrame -> TabletLibraryLayout.posterColumns(resources.configuration.screenWidthDp)

        else -> {
            // Before the list exists, three columns are used.
            val rv = catalogRv ?: return 3
            // Horizontal padding is taken off both the list width and the column width, so only
            // the width left for tiles is compared.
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
        // The previous decoration is removed first, otherwise the gaps would add up on each call.
        tileSpacing?.let { rv.removeItemDecoration(it) }
        tileSpacing = MobileTileSpacing(tilePx(), dimen(R.dimen.anyplayer2_mobile_lib_tile_gap_y))
            .also { rv.addItemDecoration(it) }
    }

    // ---------- view mode ----------

    private fun applyViewMode() {
        val ctx = activity ?: return
        val rv = catalogRv ?: return
        // The old gap decoration is removed in every mode. Only tile mode adds it back.
        tileSpacing?.let { rv.removeItemDecoration(it) }
        // Mode 0 is the list view, and any other value is the tile grid.
        val tile = LibraryView.mode() != 0
        adapter = MobileLibraryAdapter(
            ctx, tile,
            { position -> onOkPosition(position) },
            { position -> onLongPosition(position) },
            { if (nestedActive()) nestedScroll = it }
        )
        // Tablet flags are set before the adapter is attached.
        adapter?.setTablet(tabletFrame, tabletPortrait)
        if (tile) {
            // On phones the span may be computed before the list has a width. The layout listener
            // corrects it afterwards.
            rv.layoutManager = GridLayoutManager(ctx, tileColumns())
            attachTileSpacing(rv)
        } else {
            rv.layoutManager = LinearLayoutManager(ctx)
        }
        rv.adapter = adapter
    }

    private fun toggleViewMode() {
        // Any non-zero mode switches back to 0.
        LibraryView.setMode(if (LibraryView.mode() == 0) 1 else 0)
        // The scroll offset is saved before the adapter is replaced, so the KEEP route can restore
        // it.
        if (nestedActive()) nestedScroll = catalogScroll()
        applyViewMode()
        // The new adapter starts empty, so the current data is rendered again.
        if (nestedActive()) showNestedLevel(MobileNestedRoute.Scroll.KEEP) else loadContent()
    }

    // ---------- data ----------

    private fun reloadRecents() {
        if (nestedActive()) {
            // Nested catalog: recents come from its local history.
            val key = nestedCatalogKey()
            // A nested catalog without a key shows no recents.
            recentItems = if (key.isEmpty()) emptyList()
            else history().list(key, locale).map { NestedCatalogProgress.asRecent(it) }
            return
        }
        // The age filter applies only under restriction. Recents from other locales are dropped.
        val list = Project.getProject().dbManager
            .getRecentItems(if (restriction) age else null)
            .filter { locale == it.locale }
        recentItems = list
    }

    private fun loadCategories() {
        // Nested catalogs do not use provider categories.
        if (nestedActive()) return
        // Late answers are dropped unless they match the current ticket.
        val ticket = newTicket()
        try {
            LibraryManager.shared().getCategories(
                baseUrl, locale
            ) { ftsI, _, catsI, exI ->
                activity?.runOnUiThread {
                    if (!acceptProviderAnswer(ticket)) return@runOnUiThread
                    // A missing category list counts as a failure, just like an exception.
                    if (exI != null || catsI == null) {
                        L.log("MobileLibraryFragment",
                            "loadCategories(): Error! : ${exI?.message}", "MOBILE")
                        showUnavailable()
                    } else {
                        // Filters are replaced only when the answer carries them, otherwise the
                        // previous ones stay.
                        ftsI?.let { providerFilters = it }
                        categories = catsI
                        LibraryCategoryRows.appendServiceRows(catsI.items, filtersSummary())
                        chooseCategory(catsI.items)
                        loadContent()
                    }
                }
            }
        } catch (e: Exception) {
            // This catches errors thrown while starting the request, not errors from the callback.
            L.log("MobileLibraryFragment", "loadCategories(): Error! : ${e.message}", "MOBILE")
            showUnavailable()
        }
    }

    private fun chooseCategory(categoryItems: List<Category>) {
        val categories = categoryItems.filter { it.title != "library_filters_group" }
        if (categories.isEmpty()) return
        val storedCategoryInfo = Utils.getStringsList("library_category_info")
        val preferredCategoryId = storedCategoryInfo.firstOrNull()
        // Priority is the item already checked, then the id saved by rememberCategory, then the
        // first eligible item.
        val selected = categories.firstOrNull { it.isChecked }
            ?: categories.firstOrNull { !Utils.isEmpty(preferredCategoryId) && it.idStr == preferredCategoryId }
            ?: categories.first()
        // Flags are cleared on every item, including the ones filtered out above, so only the
        // chosen item stays checked and selected.
        categoryItems.forEach {
            it.isChecked = false
            it.isSelected = false
        }
        selected.isChecked = true
        selected.isSelected = true
        categoryItem = selected
    }

    private fun rememberCategory(category: Category) {
        // The stored list is [id, name, type], with an empty id or type saved as "0".
        // chooseCategory reads entry 0 as the id, and loadContent treats "0" as no category.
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
        val categoryId = categoryItem?.idStr
            ?.takeIf { it.isNotEmpty() && it != "0" }
        val ageForApi = if (restriction) Utils.getAgeAPI(age) else null
        val ticket = newTicket()
        try {
            // Progress is hidden only by the answer for the current ticket or by the catch below.
            // A stale answer leaves it to the newer request.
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
                        // Any successful answer clears the unavailable state.
                        unavailable = false
                        // Search panel open: feed it the results instead of the catalog.
                        if (MobileLibraryBackPolicy.Layer.SEARCH in openLayers) {
                            // Missing items are shown as an empty result.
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

}
