/*
 * Pure decision helpers for nested catalog screens that keep no state and map plain inputs to a
 * choice. delivery decides whether an async catalog result still applies, checking the request,
 * the source and then the view in a fixed order. scrollTarget clamps a chosen scroll position to
 * the list, and back picks the back target. The remaining helpers compare saved catalog links,
 * find items by id, match search text and build a fresh history record for a clicked item.
 */
package com.velmevik.ui.mobile.library

import com.velmevik.main.library.content.IptvCatalogLoader
import com.velmevik.main.library.content.NestedCatalogHistory
import com.velmevik.main.library.content.NestedCatalogItem
import java.util.Locale

/**
 * Pure routing rules for nested catalog requests, navigation and history.
 */
object MobileNestedRoute {

    enum class Scroll { RESET, RESTORE, KEEP }

    enum class Delivery { ACCEPT, STALE_REQUEST, STALE_VIEW, STALE_SOURCE }

    enum class Back { CLOSE_LAYER, PARENT, LIVE }

    fun delivery(
        attached: Boolean,
        request: Int,
        currentRequest: Int,
        view: Int,
        currentView: Int,
        source: String?,
        currentSource: String?
    ): Delivery = when {
        // The order sets priority: a result with an outdated request number and a detached view
        // reports STALE_REQUEST, not STALE_VIEW.
        request != currentRequest -> Delivery.STALE_REQUEST
        // The current source is passed first; null and blank sources compare equal after trimming.
        !sameCatalog(currentSource, source) -> Delivery.STALE_SOURCE
        !attached || view != currentView -> Delivery.STALE_VIEW
        else -> Delivery.ACCEPT
    }

    fun scrollTarget(scroll: Scroll, remembered: Int, parentPosition: Int, size: Int): Int {
        // An empty list, or a negative size, always yields 0, whatever mode is used.
        if (size <= 0) return 0
        val raw = when (scroll) {
            Scroll.RESET -> 0
            Scroll.RESTORE -> parentPosition
            Scroll.KEEP -> remembered
        }
        // Example: KEEP with remembered 12 and size 5 gives 4, and a parentPosition of −1 under
        // RESTORE gives 0.
        return raw.coerceIn(0, size - 1)
    }

    /** A probe is needed only when a non-blank saved link exists. */
    fun probeNeeded(savedLink: String?): Boolean = !savedLink.isNullOrBlank()

    fun sameCatalog(savedNow: String?, known: String?): Boolean =
        savedNow.orEmpty().trim() == known.orEmpty().trim()

    fun providerFallbackAllowed(failure: IptvCatalogLoader.Failure?): Boolean =
        failure == IptvCatalogLoader.Failure.UNSUPPORTED_FORMAT

    /**
     * A fallback result counts only if it produced at least one category row.
     */
    fun providerFallbackAccepted(categoryRows: Int): Boolean = categoryRows > 0

    fun back(layerAction: MobileLibraryBackPolicy.Action, nestedMoved: Boolean): Back = when {
        // Closing a layer takes precedence even when the nested list has moved.
        layerAction == MobileLibraryBackPolicy.Action.CLOSE_LAYER -> Back.CLOSE_LAYER
        nestedMoved -> Back.PARENT
        else -> Back.LIVE
    }

    /**
     * A null or empty identity returns −1 without scanning; otherwise the first item whose id
     * matches, or −1.
     */
    fun indexOfIdentity(items: List<NestedCatalogItem>, identity: String?): Int =
        if (identity.isNullOrEmpty()) -1 else items.indexOfFirst { it.id == identity }

    /** Case-insensitive substring match; an empty query matches nothing. */
    fun matches(title: String?, query: String?): Boolean {
        // Only the query is trimmed; the title is lowercased with Locale.ROOT but keeps its
        // spaces.
        val needle = query.orEmpty().trim().lowercase(Locale.ROOT)
        return needle.isNotEmpty() && title.orEmpty().lowercase(Locale.ROOT).contains(needle)
    }

    /** A fresh record for the clicked item, with no runtime or progress yet. */
    fun newRecord(
        item: NestedCatalogItem,
        now: Long,
        locale: String
    ): NestedCatalogHistory.Record = NestedCatalogHistory.Record(
        item.id,
        item.catalogKey,
        item.name,
        item.url,
        item.poster,
        0L,
        0L,
        0f,
        false,
        now,
        item.ageMpaa,
        locale
    )
}
