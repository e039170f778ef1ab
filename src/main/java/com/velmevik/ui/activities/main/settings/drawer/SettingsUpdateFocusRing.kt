package com.velmevik.ui.activities.main.settings.drawer

object SettingsUpdateFocusRing {
    data class Links(val up: Int, val down: Int, val left: Int, val right: Int)

    @JvmStatic
    fun links(ids: List<Int>, footer: List<Int>): List<Links> {
        // Up/down wrap around the whole list; left/right only move within the visible footer row.
        if (ids.isEmpty()) return emptyList()
        /**
         * Footer ids absent from ids are dropped, so left/right never targets a missing view and
         * row ends are the first and last visible footer items.
         */
        val visibleFooter = footer.filter { it in ids }
        return ids.mapIndexed { index, id ->
            val footerIndex = visibleFooter.indexOf(id)
            // Example: ids [10,20,30] with footer [20,30,99] gives 30 up 20, down 10 by wrapping,
            // left 20, right 30; ids outside the footer link left/right to themselves.
            Links(
                ids[if (index == 0) ids.lastIndex else index - 1],
                ids[if (index == ids.lastIndex) 0 else index + 1],
                if (footerIndex > 0) visibleFooter[footerIndex - 1] else id,
                if (footerIndex >= 0 && footerIndex < visibleFooter.lastIndex) visibleFooter[footerIndex + 1] else id
            )
        }
    }

    @JvmStatic
    fun leavesScrollDown(ids: List<Int>, footer: List<Int>): Set<Int> =
        // Ids outside the footer whose down link leads into the footer.
        leavingScroll(ids, footer) { it.down }

    @JvmStatic
    fun leavesScrollUp(ids: List<Int>, footer: List<Int>): Set<Int> =
        // Ids outside the footer whose up link leads into the footer.
        leavingScroll(ids, footer) { it.up }

    private fun leavingScroll(ids: List<Int>, footer: List<Int>, target: (Links) -> Int): Set<Int> {
        val visibleFooter = footer.filter { it in ids }.toSet()
        // With no visible footer nothing can lead into it.
        if (visibleFooter.isEmpty()) return emptySet()
        return links(ids, footer).mapIndexedNotNull { index, link ->
            val id = ids[index]
            // Footer ids are excluded, so only moves entering the footer from outside count.
            id.takeIf { it !in visibleFooter && target(link) in visibleFooter }
        }.toSet()
    }
}
