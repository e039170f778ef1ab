/*
 * Turns a catalog description into display text. Text with no tags or entities is only trimmed.
 * Otherwise script and style blocks are cut, table cell ends become spaces, and row or center ends
 * become line breaks before HtmlCompat renders the result to a plain string.
 */
package com.velmevik.ui.activities.main.library

import androidx.core.text.HtmlCompat

import kotlin.text.RegexOption

/** Catalog folder/item text as plain text, with scripts and styles dropped. */
internal object NestedCatalogDescription {

    /**
     * Without MULTILINE, $ matches only at the end of the input, so an unclosed block swallows
     * everything after it.
     */
    private val nonDisplay = "<(script|style)\\b[^>]*>.*?(?:</\\1\\s*>|$)"
        .toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val markup = "</?[a-zA-Z][^>]*>|&(?:#\\d+|#x[0-9a-fA-F]+|[a-zA-Z]+);".toRegex()
    private val cellEnd = "</(?:td|th)\\s*>".toRegex(RegexOption.IGNORE_CASE)
    private val rowEnd = "</(?:tr|center)\\s*>".toRegex(RegexOption.IGNORE_CASE)

    @JvmStatic
    fun text(raw: String?): String {
        if (raw == null || raw.isBlank()) return ""
        if (!markup.containsMatchIn(raw)) return raw.trim()
        val display = nonDisplay.replace(raw, "")
        val withBreaks = rowEnd.replace(cellEnd.replace(display, " "), "<br>")
        return HtmlCompat.fromHtml(withBreaks, HtmlCompat.FROM_HTML_MODE_COMPACT)
            .toString()
            .replace("\ufffc", "")
            .trim()
    }
}
