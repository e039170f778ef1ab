package com.velmevik.ui.mobile.library

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.access.LibraryLock
import com.velmevik.main.dto.RecentFilmItem
import com.velmevik.main.library.content.IptvCatalogErrorText
import com.velmevik.main.library.content.IptvCatalogLoader
import com.velmevik.main.library.content.IptvCatalogNavigation
import com.velmevik.main.library.content.IptvXmlCatalog
import com.velmevik.main.library.content.NestedCatalogHistory
import com.velmevik.main.library.content.NestedCatalogItem
import com.velmevik.main.managers.library.LibraryManager
import com.velmevik.main.managers.library.objects.Categories
import com.velmevik.main.managers.library.objects.Category
import com.velmevik.main.managers.library.objects.Filters
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.main.playlist.PlaylistSource
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.library.LibraryCategoryRows
import com.velmevik.ui.activities.main.library.LibraryDetailsLoader
import com.velmevik.ui.activities.main.library.LibraryStartedFirstOrder
import com.velmevik.ui.activities.main.library.LibraryTileMenus
import com.velmevik.ui.activities.main.library.LibraryTileState
import com.velmevik.ui.activities.main.library.LibraryTitleDetails
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.theme.AnyPlayer2LocaleReload

class MobileLibraryFragment: BaseFragment(), AnyPlayer2LocaleReload.Listener {

    private var baseUrl = ""
    private var locale = ""; private var age = ""
    private var categories: Categories? = null; private var providerFilters: Filters? = null
    private var categoryItem: Category? = null
    private var recentItems = emptyList<RecentFilmItem>()
    private var adapter: MobileLibraryAdapter? = null
    /** Set while the unavailable state is shown. */
    private var unavailable = false
    private var cardItem: Item? = null; private var cardDetails: LibraryTitleDetails? = null
    private var episodesItem: Item? = null
    private var restriction = false
    private var catalogRv: RecyclerView? = null
    private var rootCl: MobileGestureLayout? = null
    private var detailsLoader: LibraryDetailsLoader? = null
    private val playbackDelivery = MobileLibraryPlaybackDelivery()
    /**
     * Insertion order is kept, so the set reflects the order in which layers were opened.
     */
    internal val openLayers = LinkedHashSet<MobileLibraryBackPolicy.Layer>()

    private var nestedHistory: NestedCatalogHistory? = null
    private var nestedLoader: IptvCatalogLoader? = null
    private var nestedNav: IptvCatalogNavigation? = null
    private var nestedRequest: IptvCatalogNavigation.Request? = null
    private var nestedPending: IptvCatalogLoader.Cancellation? = null
    private var nestedItems = emptyList<NestedCatalogItem>()
    private var nestedMode = false
    private var nestedScroll = 0
    private var nestedFailure: IptvCatalogLoader.Failure? = null
    /** The source the nested session belongs to; a different/updated link invalidates it. */
    private var nestedIdentity = ""
    /** Request generation: a newer request makes answers to older ones obsolete. */
    private var requestGeneration = 0
    private var uiGeneration = 0
    /**
     * -1 means no locked entry is waiting for the code.
     */
    private var nestedLockedIndex = -1

    private fun showCatalog(items: List<Item>) {
        val adapter = adapter ?: return
        // The unordered list is submitted first so the adapter holds these items before its
        // stateOf is used for ordering; the ordered list then replaces it.
        adapter.submit(items, recentItems)
        val ordered = LibraryStartedFirstOrder.order(items, adapter::stateOf)
        adapter.submit(ordered, recentItems)
        setState(ordered.isNotEmpty(), ordered.isEmpty(), false)
        renderHeader(ordered.size); catalogRv?.scrollToPosition(0)
    }

    /** Shows the error state with the hint for the current failure. */
    private fun showUnavailable() {
        unavailable = true; setState(false, false, true)
        renderNestedHint(view); renderHeader(null)
    }

    private fun renderNestedHint(host: View?) {
        val root = host ?: return
        val hint = nestedFailure?.let { IptvCatalogErrorText.hintRes(it) }
            ?: R.string.anyplayer2_library_unavailable_hint
        root.findViewById<TextView>(R.id.errorHintTv_MobileLibraryFrag).text = getStringUI(hint)
    }

    private fun retry() {
        unavailable = false; setState(false, false, false)
        // In nested mode a retry re-renders the current level and keeps its scroll position.
        if (nestedActive()) { showNestedLevel(MobileNestedRoute.Scroll.KEEP); return }
        val link = nestedLink()
        if (MobileNestedRoute.probeNeeded(link)) {
            // The old failure is cleared so a stale hint is not shown while probing again.
            nestedFailure = null; probeNestedRoot(link); return
        }
        if (categories == null) loadCategories() else loadContent()
    }

    private fun nestedLink(): String = PlaylistSource.libraryLink().orEmpty()
    private fun nestedActive(): Boolean = nestedMode
    private fun nestedUsable(): Boolean = nestedMode &&
        MobileNestedRoute.sameCatalog(nestedLink(), nestedIdentity)
    private fun nestedCatalogKey(): String = nestedItems.firstOrNull()?.catalogKey.orEmpty()
    private fun history(): NestedCatalogHistory = nestedHistory
        ?: NestedCatalogHistory(Project.getProject().database.getDB()).also { nestedHistory = it }
    private fun ensureLoader(): IptvCatalogLoader = nestedLoader
        ?: IptvCatalogLoader().also { nestedLoader = it }
    private fun ensureNav(): IptvCatalogNavigation = nestedNav ?: IptvCatalogNavigation().also { nestedNav = it }

    private fun probeNestedRoot(link: String) {
        // baseUrl is set to the link so a provider fallback queries the same source that failed.
        nestedIdentity = link; baseUrl = link; nestedFailure = null
        val request = try { ensureNav().beginRoot(link) } catch (_: IptvCatalogNavigation.Refused) {
            onNestedFailure(null, IptvCatalogLoader.Failure.INVALID_NODE); return
        }
        requestNested(request)
    }

    private class SourceTicket(val request: Int, val view: Int, val source: String)

    /**
     * Pre-incrementing requestGeneration makes every ticket issued earlier stale, so only the
     * newest request's answer can be accepted; the ticket also records the UI generation and the
     * source link at issue time.
     */
    private fun newTicket() = SourceTicket(++requestGeneration, uiGeneration, nestedLink())

    private fun deliveryOf(ticket: SourceTicket) = MobileNestedRoute.delivery(isAdded(),
        ticket.request, requestGeneration, ticket.view, uiGeneration, ticket.source, nestedLink())

    /** Checks a provider answer's ticket; a stale source restarts discovery. */
    private fun acceptProviderAnswer(ticket: SourceTicket, allowNested: Boolean = false): Boolean =
        when (deliveryOf(ticket)) {
            /**
             * Provider answers are normally dropped once nested mode is active; the fallback path
             * passes allowNested because it runs while a nested probe owns the screen.
             */
            MobileNestedRoute.Delivery.ACCEPT -> allowNested || !nestedActive()
            MobileNestedRoute.Delivery.STALE_SOURCE -> { showProgress(false); restartForSource(); false }
            else -> false
        }

    private fun requestNested(request: IptvCatalogNavigation.Request) {
        cancelNestedRequest(); nestedRequest = request
        val ticket = newTicket()
        showProgress(true)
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
        // The ticket check alone is not enough: an answer is applied only if its request is still
        // the one recorded as pending, so an answer for a cancelled request is ignored.
        if (nestedRequest != request) return
        nestedPending = null; nestedRequest = null
        showProgress(false)
        if (catalog != null) onNestedLevel(request, catalog)
        else onNestedFailure(request, failure)
    }

    /** Clears every source-bound layer and restarts discovery for the current source. */
    private fun restartForSource() {
        val link = nestedLink(); dropNestedSource(link)
        if (MobileNestedRoute.probeNeeded(link)) { probeNestedRoot(link); return }
        // Categories are cleared so loadCategories fetches them again for the new source.
        categories = null; reloadRecents(); loadCategories()
    }

    private fun dropNestedSource(link: String) {
        releaseNested()
        nestedIdentity = ""; nestedItems = emptyList(); nestedScroll = 0
        dropStaleSourceLayers()
        // An empty link falls back to the provider's default URL.
        baseUrl = link.ifEmpty { providerBaseUrl() }
    }

    private fun providerBaseUrl(): String = Project.getProject().configManager.getUrlByDefaultDomain(
        "https://catalog.provider.example/service/{ottId}", "Library").orEmpty()

    private fun dropStaleSourceLayers() {
        var wasEpisodes = false
        listOf(MobileLibraryBackPolicy.Layer.CARD, MobileLibraryBackPolicy.Layer.EPISODES,
            MobileLibraryBackPolicy.Layer.SEARCH).forEach { layer ->
            if (openLayers.remove(layer)) {
                if (layer == MobileLibraryBackPolicy.Layer.EPISODES) wasEpisodes = true
                viewOf(layer)?.visibility = View.GONE
            }
        }
        syncLayerVisibility()
        // Closing the episodes layer requires the column to be recentred.
        if (wasEpisodes) rootCl?.let { centreColumn(it) }
        // In-flight details and playback work is cancelled so it cannot land on the card state
        // cleared below.
        detailsLoader?.cancel(); playbackDelivery.cancel(); hideKeyboard()
        cardItem = null; cardDetails = null; episodesItem = null; searchStr = ""
    }

    private fun onNestedLevel(request: IptvCatalogNavigation.Request,
                              catalog: IptvXmlCatalog.Catalog) {
        // If navigation does not accept the completed request, the loaded catalog is discarded and
        // the screen is left unchanged.
        if (!ensureNav().complete(request, catalog)) return
        nestedMode = true; nestedFailure = null; unavailable = false
        // Provider categories are cleared so the two catalog modes never coexist.
        categories = null; categoryItem = null
        showNestedLevel(MobileNestedRoute.Scroll.RESET)
    }

    /** Renderer failure always gets a message; only direct root failure can fall back. */
    private fun onNestedFailure(request: IptvCatalogNavigation.Request?,
                                failure: IptvCatalogLoader.Failure?) {
        // A missing failure reason is treated as a network failure.
        val reason = failure ?: IptvCatalogLoader.Failure.NETWORK
        if (request != null) nestedNav?.fail(request)
        showProgress(false)
        // Provider fallback is tried only while no nested level has been shown; after that,
        // failures never switch back to the provider catalog.
        if (!nestedMode && MobileNestedRoute.providerFallbackAllowed(reason)) {
            tryProviderFallback(reason); return
        }
        // With a page already on screen, a failed folder load only shows a dialog and leaves the
        // current level in place.
        if (nestedMode && nestedNav?.page != null) { showFolderFailure(reason); return }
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
        val ticket = newTicket()
        try {
            LibraryManager.shared().getCategories(baseUrl, locale) { fts, _, cats, ex ->
                activity?.runOnUiThread {
                    // An answer arriving after the fragment has lost its activity is dropped,
                    // because runOnUiThread is never reached.
                    if (!acceptProviderAnswer(ticket, true)) return@runOnUiThread
                    val rows = cats?.items
                    if (ex == null && cats != null && rows != null &&
                        MobileNestedRoute.providerFallbackAccepted(rows.size)) {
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
        if (!isAdded()) return
        val adapter = adapter ?: return
        val page = nestedNav?.page ?: return
        // One invalid entry fails the whole level with INVALID_NODE, and nothing from this page is
        // submitted.
        val items = ArrayList<NestedCatalogItem>(page.catalog.entries.size)
        for (entry in page.catalog.entries) {
            items.add(try { NestedCatalogItem(entry, nestedIdentity, page.url) }
            catch (_: IllegalArgumentException) {
                nestedFailure = IptvCatalogLoader.Failure.INVALID_NODE; showUnavailable(); return
            })
        }
        // The target is computed before nestedScroll and nestedItems are overwritten, because it
        // depends on the saved position and the new item count.
        val target = MobileNestedRoute.scrollTarget(scroll, nestedScroll,
            page.scrollPosition, items.size)
        // Recents are reloaded before submitting so tile states match the latest history.
        nestedItems = items; reloadRecents()
        adapter.submit(items, recentItems)
        val ordered = LibraryStartedFirstOrder.order(items, adapter::stateOf)
        adapter.submit(ordered, recentItems)
        setState(ordered.isNotEmpty(), ordered.isEmpty(), false)
        renderHeader(ordered.size)
        nestedScroll = target
        catalogRv?.scrollToPosition(target)
    }

    private fun openNestedIndex(index: Int) {
        // If the library link has changed since this nested session started, the tap restarts
        // discovery instead of opening an entry from the old source.
        if (!nestedUsable()) { restartForSource(); return }
        val item = nestedItems.getOrNull(index) ?: return
        if (openLayers.contains(MobileLibraryBackPolicy.Layer.SEARCH)) closeLayer(MobileLibraryBackPolicy.Layer.SEARCH)
        /** Adult entries and entries on adult pages are gated by the library lock. */
        val protected = item.entry.adult || nestedNav?.page?.adult == true
        // The lock state is re-read only for protected entries.
        if (protected) refreshRestriction()
        // The index is kept so the entry can be opened again once the code is entered.
        if (protected && restriction) { nestedLockedIndex = index; askLibraryCode(); return }
        if (item.isFolder) { openNestedFolder(index); return }
        (adapter?.stateOf(item) ?: LibraryTileState.of(false, false, 0)).let { state ->
            when (LibraryTileMenus.ok(state, false)) {
                LibraryTileMenus.Ok.ASK -> askContinue(item)
                else -> play(item, 0)
            }
        }
    }

    private fun openNestedFolder(index: Int) {
        // The current scroll is saved before the folder request, so returning to this level can
        // restore it.
        nestedScroll = catalogScroll()
        val request = try {
            // The restriction result decides whether protected folders may be opened; a PROTECTED
            // refusal asks for the code instead of failing.
            ensureNav().beginFolder(index, nestedScroll, !restriction)
        } catch (refused: IptvCatalogNavigation.Refused) {
            if (refused.reason == IptvCatalogNavigation.Reason.PROTECTED) {
                nestedLockedIndex = index; askLibraryCode()
            } else showFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE)
            return
        }
        requestNested(request)
    }

    private fun catalogScroll(): Int {
        val manager = catalogRv?.layoutManager as? LinearLayoutManager ?: return 0
        // findFirstVisibleItemPosition returns -1 (no position) when nothing is laid out, so the
        // result is clamped to 0.
        return manager.findFirstVisibleItemPosition().coerceAtLeast(0)
    }

    /** Re-read lock settings before every protected decision. */
    private fun refreshRestriction() {
        val db = Project.getProject().getDBManager()
        age = db.getSettingsValue("age_limit").orEmpty()
        restriction = LibraryLock.restricted(db.isNeedLibraryLock(), age)
    }

    private var searchStr = ""

}
