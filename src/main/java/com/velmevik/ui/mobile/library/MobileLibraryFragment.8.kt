package com.velmevik.ui.mobile.library

import android.view.View
import androidx.core.content.ContextCompat
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.library.RecentProgress
import com.velmevik.main.library.content.NestedCatalogItem
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.library.LibraryDetailsLoader
import com.velmevik.ui.activities.main.library.LibraryEpisodeMarks
import com.velmevik.ui.activities.main.library.LibrarySearchQuery
import com.velmevik.ui.activities.main.library.LibrarySeasonEpisodeMap
import com.velmevik.ui.activities.main.library.LibraryTileState
import com.velmevik.ui.activities.main.library.LibraryTitleDetails
import com.velmevik.ui.activities.main.library.LibraryTitlePanelFacts
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.theme.AnyPlayer2LocaleReload

/**
 * Phone library screen: search, a tile grid, and inline card and episodes layers.
 */
class MobileLibraryFragment : BaseFragment(), AnyPlayer2LocaleReload.Listener {

    companion object

    private var rootCl: MobileGestureLayout? = null
    private var adapter: MobileLibraryAdapter? = null
    private val openLayers = linkedSetOf<MobileLibraryBackPolicy.Layer>()

    // Search: [searchPanel] stays empty until the query is searchable.
    private var searchPanel: MobileLibrarySearchPanel? = null
    private var searchStr = ""

    // Card layer: its view, controller and the details it shows.
    private var cardV: View? = null
    private var card: MobileLibraryCard? = null
    private var cardDetails: LibraryTitleDetails? = null
    private var detailsLoader: LibraryDetailsLoader? = null

    // The item the card was opened for, and the nested catalog's rows.
    private var cardItem: Item? = null
    private var nestedItems: List<NestedCatalogItem> = emptyList()

    // App language passed to the details loader; empty means the default.
    private var locale = ""

    private var frameWidthDp = 0

    // Episodes layer, shown inline in place of the card.
    private var episodesV: View? = null
    private var episodesPage: MobileLibraryEpisodesPage? = null
    private var episodesItem: Item? = null
    private var episodesSeason = 0
    private var episodesPosition = 0

    private fun runSearch(query: String) {
        // Queries that are not searchable clear the results.
        searchStr = LibrarySearchQuery.normalize(query)
        // An unsearchable query clears results even inside the nested catalog, before the local
        // filter runs.
        if (!LibrarySearchQuery.searchable(searchStr)) {
            searchPanel?.show(emptyList())
            return
        }
        if (nestedActive()) {
            // The nested catalog is filtered locally.
            searchPanel?.show(nestedItems.filter { MobileNestedRoute.matches(it.name, searchStr) })
            return
        }
        loadContent()
    }

    private fun ensureDetailsLoader() {
        if (detailsLoader != null) return
        // The lambda reads locale on each call, so a later language change reaches the
        // already-built loader; empty is passed as null.
        detailsLoader = LibraryDetailsLoader { locale.ifEmpty { null } }.also {
            it.listener = LibraryDetailsLoader.Listener { details -> acceptDetails(details) }
        }
    }

    private fun acceptDetails(details: LibraryTitleDetails) {
        // Ignore details for anything other than the item now open.
        if (details.url != cardItem?.url) return
        cardDetails = details
        card?.onDetails(details)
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
        // Season and position survive only when restoring the same item; any other item starts at
        // season 0, episode 0.
        if (!restoreSelection || episodesItem?.url != item.url) {
            episodesSeason = 0
            episodesPosition = 0
        }
        episodesItem = item
        // Pointing cardItem at this item makes acceptDetails take the loader's answer for it and
        // drop late answers for the previous card.
        cardItem = item
        // The episodes page replaces the card layer.
        openLayers.remove(MobileLibraryBackPolicy.Layer.CARD)
        cardV?.visibility = View.GONE
        // Empty details for this item stand in until the loader answers.
        cardDetails = LibraryTitleDetails(Utils.gvs(item.url))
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
                        val seasons = cardDetails?.seasons.orEmpty()
                        // Out-of-range indexes and the season already shown are ignored, so
                        // re-tapping it does not reset the position.
                        if (index in seasons.indices && index != episodesSeason) {
                            episodesSeason = index; episodesPosition = 0; renderEpisodes()
                        }
                    }
                },
                { row ->
                    if (openEpisodesCurrent(v)) {
                        val rows = cardDetails?.let {
                            LibrarySeasonEpisodeMap(it.episodes, it.nextSeason).rowsForSeason(episodesSeason)
                        } ?: emptyList()
                        // Rows are matched by identity, so only the same instance returned by
                        // rowsForSeason counts. If the row is not found, the position stays as it
                        // was and nothing plays.
                        rows.indexOfFirst { it === row }.takeIf { it >= 0 }?.let {
                            episodesPosition = it
                            playEpisode(row)
                        }
                    }
                },
            )
        }
        openLayers.add(MobileLibraryBackPolicy.Layer.EPISODES)
        v.visibility = View.VISIBLE
        v.bringToFront()
        syncLayerVisibility()
        // Re-centre the column when the page opens.
        centreColumn(root)
        applyEpisodesWidth(frameWidthDp(root, resources.configuration, root.width > 0))
        renderEpisodes()
        ensureDetailsLoader()
        // A cached result is applied at once; a null return means the answer comes later through
        // the listener.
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
        // 640dp and below counts as narrow. For example, at density 2.0 a narrow frame gets 12px
        // sides, 16px top and 0px bottom.
        val phone = frameWidthDp <= 640
        fun px(value: Int): Int = Math.round(value * density)
        v.setPadding(
            px(if (phone) 6 else 8),
            px(8),
            px(if (phone) 6 else 8),
            px(if (phone) 0 else 8),
        )
    }

    private fun renderEpisodes() {
        val item = episodesItem ?: return
        val details = cardDetails?.takeIf { it.url == item.url } ?: return
        val seasons = details.seasons
        // Clamp a stale season to the current list, e.g. season 5 with 3 seasons becomes 2. With
        // no seasons the value is left unchanged.
        if (!seasons.isNullOrEmpty()) episodesSeason = episodesSeason.coerceIn(0, seasons.size - 1)
        val rows = LibrarySeasonEpisodeMap(details.episodes, details.nextSeason).rowsForSeason(episodesSeason)
        // Same clamp for the episode position; an empty season keeps the old position, and
        // getOrNull below then yields no row.
        if (rows.isNotEmpty()) episodesPosition = episodesPosition.coerceIn(0, rows.lastIndex)
        // A non-positive serial id means no watch marks are looked up.
        val serialId = Utils.getValidIntFromString(details.serialId).takeIf { it > 0 }
        val marks = serialId?.let { LibraryEpisodeMarks(Project.getProject().getDBManager().getRecentSerialItemsInfo(it)) }
        episodesPage?.render(
            details,
            episodesSeason,
            episodesPosition,
            Utils.gvs(item.name),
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
        val nested = item as? NestedCatalogItem
        if (nested != null && nested.isFolder) {
            // Folders are located in the nested rows by id rather than by position.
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
        val record = adapter?.recordOf(item)
        val history = record?.let {
            // With no history record, the resume point is 0.
            RecentProgress.resumePosition(it.videoTime, it.duration, it.progress)
        } ?: 0L
        card?.setResume(history)
        // Only non-nested items can be treated as serials here.
        card?.open(item, state, nested == null && LibraryItemsAdapter.isSerial(item), history, record?.duration ?: 0L)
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
}
