/*
 * Turns a title's raw provider strings into ordered panel rows. Each value is cleaned by real, the
 * rating string is split into its KP and IMDb parts, and country and year are joined into one
 * origin. rows then adds one Row per non-empty value in Fact order, so a title whose fields are
 * all blank yields an empty list.
 */
package com.velmevik.ui.activities.main.library

import java.util.LinkedHashMap
import java.util.Locale

/**
 * The right panel's fact rows: rating, origin, age, length, genre. Empty facts
 * add no row.
 */
internal object LibraryTitlePanelFacts {

    const val MAX_ROWS = 6

    enum class Fact { RATING_KP, RATING_IMDB, ORIGIN, AGE, LENGTH, GENRE }

    data class Row(val fact: Fact, val value: String)

    /** The trimmed value, or empty when it is blank, holds "None" or is a provider placeholder. */
    @JvmStatic
    fun real(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        /**
         * Any occurrence counts, not only the whole value, so a longer text that merely contains
         * that word is dropped too.
         */
        if (raw.contains("None")) return ""
        if (LibraryEpisodeLabels.isProviderPlaceholder(raw)) return ""
        return raw
    }

    /**
     * The provider's rating split into its KP/IMDb marks; numbers use
     * [decimalSeparator] in place of a dot.
     */
    @JvmStatic
    @JvmOverloads
    fun ratings(rating: String?, decimalSeparator: Char = ','): Map<Fact, String> {
        val text = real(rating)
        if (text.isEmpty()) return emptyMap()
        val found = LinkedHashMap<Fact, String>(2)
        // Example: "KP: 7.5; IMDb: 7.1" with ',' gives RATING_KP "7,5" and RATING_IMDB "7,1". A
        // part with no colon or an unlisted key is skipped.
        for (part in text.split(',', ';')) {
            val colon = part.indexOf(':')
            if (colon < 0) continue
            val fact = when (part.substring(0, colon).trim().uppercase(Locale.ROOT)) {
                "KP", "\u041a\u041f" -> Fact.RATING_KP
                "IMDB" -> Fact.RATING_IMDB
                else -> null
            } ?: continue
            val value = real(part.substring(colon + 1)).replace('.', decimalSeparator)
            // The first non-empty value for each key wins, and later repeats are ignored.
            if (value.isNotEmpty() && !found.containsKey(fact)) {
                found[fact] = value
            }
        }
        return found
    }

    @JvmStatic
    @JvmOverloads
    fun rows(
        rating: String?,
        countries: String?,
        year: String?,
        age: String?,
        length: String?,
        genres: String?,
        decimalSeparator: Char = ','
    ): List<Row> {
        val rows = ArrayList<Row>(MAX_ROWS)
        val ratings = ratings(rating, decimalSeparator)
        add(rows, Fact.RATING_KP, ratings[Fact.RATING_KP] ?: "")
        add(rows, Fact.RATING_IMDB, ratings[Fact.RATING_IMDB] ?: "")
        add(rows, Fact.ORIGIN, origin(countries, year))
        add(rows, Fact.AGE, real(age))
        add(rows, Fact.LENGTH, real(length))
        add(rows, Fact.GENRE, real(genres))
        return rows
    }

    @JvmStatic
    fun origin(countries: String?, year: String?): String {
        val country = real(countries)
        val yearText = real(year)
        // Example: ("France", "1999") gives "France, 1999"; when one side is blank, only the other
        // is returned.
        if (country.isEmpty()) return yearText
        if (yearText.isEmpty()) return country
        return "$country, $yearText"
    }

    private fun add(rows: MutableList<Row>, fact: Fact, value: String) {
        if (value.isEmpty()) return
        rows.add(Row(fact, value))
    }
}
