package com.velmevik.ui.mobile.library

import com.velmevik.ui.activities.main.library.LibraryTitlePanelFacts

/**
 * Text the mobile library shows about an item, in one place.
 *
 * A poster caption, a row caption and the first genre each have exactly one function here.
 * It carries no Android types.
 */
object MobileLibraryItemLabels {

    /** Separator placed between caption segments. */
    const val SEPARATOR = " · "

    /**
     * Poster caption: the left fact when there is one, otherwise the year and age joined; empty
     * parts are skipped, so an empty caption stays empty.
     */
    @JvmStatic
    fun posterMeta(year: String?, age: String?, left: String?): String {
        val a = LibraryTitlePanelFacts.real(left)
        // On the poster a left fact replaces year and age entirely, unlike the row caption, which
        // keeps them.
        if (a.isNotEmpty()) return a
        return join(LibraryTitlePanelFacts.real(year), LibraryTitlePanelFacts.real(age))
    }

    /**
     * Row caption: year and age lead; then the left fact when one is set, otherwise the length and
     * the genre.
     */
    @JvmStatic
    fun rowMeta(year: String?, age: String?, length: String?, genre: String?, leftFact: String?): String {
        val left = LibraryTitlePanelFacts.real(leftFact)
        // With a left fact set, length and genre are left out of the row.
        if (left.isNotEmpty()) {
            return join(
                LibraryTitlePanelFacts.real(year), LibraryTitlePanelFacts.real(age), left
            )
        }
        return join(
            LibraryTitlePanelFacts.real(year),
            LibraryTitlePanelFacts.real(age),
            LibraryTitlePanelFacts.real(length),
            LibraryTitlePanelFacts.real(genre)
        )
    }

    /** The first genre of a comma-joined list, or empty. */
    @JvmStatic
    fun firstGenre(genres: String?): String {
        val g = LibraryTitlePanelFacts.real(genres)
        if (g.isEmpty()) return ""
        // split always yields at least one element, so first() cannot throw. "Drama,Crime" keeps
        // only the "Drama" segment.
        return LibraryTitlePanelFacts.real(g.split(',').first())
    }

    /**
     * Empty segments are dropped before joining, so a separator never appears doubled or at either
     * end, and all-empty parts give "".
     */
    private fun join(vararg parts: String): String =
        parts.filter { it.isNotEmpty() }.joinToString(SEPARATOR)
}
