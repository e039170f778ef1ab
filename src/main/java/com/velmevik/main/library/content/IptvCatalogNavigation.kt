/*
 * Keeps the stack of remote catalog pages for browsing nested folders. Each load starts with a
 * begin call that stores one pending Request, and only complete or fail with that same object can
 * settle it. Another begin call, back or invalidate replaces or clears pending, so a late result
 * for an older request is ignored. complete pushes the saved parent snapshot, or swaps the top one
 * for a sibling, and builds the new page with the adult flag carried down to its entries. URLs are
 * checked and normalized by checkedKey, which also supplies the keys used to detect cycles.
 */
package com.velmevik.main.library.content

import java.net.URI

/** Generation-safe navigation model for recursively loaded remote XML catalogs. */
class IptvCatalogNavigation {
    /**
     * Snapshot of a loaded page. When back pops it, selectedIndex and scrollPosition restore the
     * user's place; a page built by complete always starts at 0 and 0.
     */
    class Page(
        val url: String,
        val catalog: IptvXmlCatalog.Catalog,
        val adult: Boolean,
        val selectedIndex: Int,
        val scrollPosition: Int,
    )

    /**
     * parent is the snapshot that complete pushes. replacesParent makes complete swap the top
     * snapshot instead of adding one.
     */
    class Request(
        val url: String,
        val adult: Boolean,
        internal val parent: Page?,
        internal val replacesParent: Boolean = false,
    )

    enum class Reason { INVALID_TARGET, NOT_FOLDER, PROTECTED, CYCLE, DEPTH_LIMIT }

    /**
     * Stack of parent snapshots, with the immediate parent last.
     */
    private val parents = ArrayList<Page>()
    /**
     * Acts as a generation token and is compared by identity, never by content.
     */
    var pending: Request? = null
        private set
    var page: Page? = null
        private set

    /** The immediate parent remains readable while that page's refresh is pending. */
    val parentPage: Page? get() = parents.lastOrNull()

    @Throws(Refused::class)
    fun beginRoot(url: String): Request {
        // The URL is validated before any state is cleared, so a bad root URL throws
        // INVALID_TARGET and leaves the current navigation untouched.
        checkedKey(url)
        invalidate()
        return Request(url, adult = false, parent = null).also { pending = it }
    }

    @JvmOverloads
    @Throws(Refused::class)
    fun beginFolder(index: Int, scrollPosition: Int, adultAllowed: Boolean = false): Request {
        val current = page ?: throw Refused(Reason.NOT_FOLDER)
        val entry = current.catalog.entries.getOrNull(index) ?: throw Refused(Reason.NOT_FOLDER)
        val target = entry.folderUrl ?: throw Refused(Reason.NOT_FOLDER)
        // Adult status is inherited, so every request made from an adult page is adult.
        val adult = current.adult || entry.adult
        if (adult && !adultAllowed) throw Refused(Reason.PROTECTED)
        val key = checkedKey(target)
        if (checkedKey(current.url) == key || parents.any { checkedKey(it.url) == key }) {
            throw Refused(Reason.CYCLE)
        }
        // Checked before the push in complete, so parents never holds more than MAX_PARENT_LEVELS
        // snapshots.
        if (parents.size >= MAX_PARENT_LEVELS) throw Refused(Reason.DEPTH_LIMIT)
        // Stores the tapped index and a scroll value of at least 0; for example, -5 is stored as
        // 0.
        val parent = Page(current.url, current.catalog, current.adult, index, scrollPosition.coerceAtLeast(0))
        return Request(target, adult, parent).also { pending = it }
    }

    /** Selecting a remote sibling uses the current page's own parent context. */
    @Throws(Refused::class)
    fun beginSiblingFolder(index: Int, adultAllowed: Boolean): Request {
        // Siblings are entries of the parent page. The new snapshot keeps the parent's scroll but
        // records the newly selected index.
        val parent = parentPage ?: throw Refused(Reason.NOT_FOLDER)
        val entry = parent.catalog.entries.getOrNull(index) ?: throw Refused(Reason.NOT_FOLDER)
        val target = entry.folderUrl ?: throw Refused(Reason.NOT_FOLDER)
        val adult = parent.adult || entry.adult
        if (adult && !adultAllowed) throw Refused(Reason.PROTECTED)
        val key = checkedKey(target)
        // The current page is not compared, because completing this request replaces it.
        if (parents.any { checkedKey(it.url) == key }) throw Refused(Reason.CYCLE)
        val selected = Page(parent.url, parent.catalog, parent.adult, index, parent.scrollPosition)
        // complete removes the old parent snapshot before adding this one, so the depth stays the
        // same.
        return Request(target, adult, selected, replacesParent = true).also { pending = it }
    }

    fun complete(request: Request, catalog: IptvXmlCatalog.Catalog): Boolean {
        // A result for a request that has been superseded returns false and changes nothing.
        if (pending !== request) return false
        pending = null
        // Only complete, back and invalidate change parents, and each one clears or uses up
        // pending. The stack therefore still has the parent this sibling request was built from.
        if (request.replacesParent) parents.removeAt(parents.lastIndex)
        request.parent?.let(parents::add)
        // Marks every entry adult, so later begin calls see the inherited flag on each entry.
        val inherited = if (request.adult) {
            catalog.copy(entries = catalog.entries.map { it.copy(adult = true) })
        } else catalog
        page = Page(request.url, inherited, request.adult, 0, 0)
        return true
    }

    /** Only the exact request currently held as pending can clear the generation. */
    fun fail(request: Request): Boolean {
        if (pending !== request) return false
        pending = null
        return true
    }

    fun back(): Boolean {
        // Back during a load cancels the load and stays on the current page. It returns false when
        // nothing has loaded yet, as with a pending root.
        if (pending != null) {
            pending = null
            return page != null
        }
        if (parents.isEmpty()) return false
        page = parents.removeAt(parents.lastIndex)
        return true
    }

    fun invalidate() {
        pending = null
        page = null
        parents.clear()
    }

    @Throws(Refused::class)
    private fun checkedKey(url: String): String {
        // Only absolute http or https URLs with a host pass. The scheme check ignores case, and a
        // missing scheme is rejected.
        val uri = try { URI(url) } catch (e: Exception) { throw Refused(Reason.INVALID_TARGET) }
        if (!uri.scheme.equals("https", true) && !uri.scheme.equals("http", true) ||
            uri.host.isNullOrEmpty()
        ) throw Refused(Reason.INVALID_TARGET)
        return uri.normalize().toASCIIString().substringBefore('#')
    }

    /**
     * The message is the reason's name.
     */
    class Refused(val reason: Reason) : Exception(reason.name)

    companion object {
        const val MAX_PARENT_LEVELS = 32
    }
}
