package com.velmevik.main.library.content

import com.velmevik.main.managers.library.objects.Film
import java.util.function.Supplier

/**
 * Nested catalog film history service used by playback.
 *
 * Films that are not nested catalog films are refused and leave the history untouched.
 */
class NestedCatalogPlaybackHistory(
    open: Supplier<NestedCatalogHistory>,
) {
    // The history is opened only when a nested catalog film first needs it.
    private val history: NestedCatalogHistory by lazy(open::get)

    /**
     * Returns false for films that aren't nested. An invalid record still throws from
     * NestedCatalogHistory.save rather than returning false.
     */
    fun save(
        film: Film?,
        url: String,
        name: String,
        poster: String,
        duration: Long,
        position: Long,
        progress: Float,
        viewed: Boolean,
        age: String,
        locale: String,
        updatedAt: Long,
    ): Boolean {
        // Returning here, before history is read, keeps the database unopened for ordinary films.
        val nested = film as? NestedCatalogFilmIdentity ?: return false

        history.save(
            NestedCatalogHistory.Record(
                nested.nestedIdentity,
                nested.nestedCatalogKey,
                name,
                url,
                poster,
                duration,
                position,
                progress,
                viewed,
                updatedAt,
                age,
                locale,
            )
        )
        return true
    }

    fun delete(film: Film?): Boolean {
        // The result says only that the film was nested. It stays true even when no row existed to
        // delete.
        val nested = film as? NestedCatalogFilmIdentity ?: return false
        history.delete(nested.nestedIdentity)
        return true
    }
}
