/*
 * Maps a language code to the live search keyboard layout. "ru" gets Cyrillic rows with narrower
 * keys, per-row widths and a fixed row width. de, pl, lt, lv and et share the Latin rows and
 * differ only in their diacritic table. Any other code, null included, gets plain Latin without
 * diacritics.
 */
package com.velmevik.ui.controls.keyboard

object LiveSearchKeyboards {

    /**
     * Only the Russian layout sets keyWidthsDp and rowWidthDp; every other layout keeps the
     * defaults null and 0.
     */
    class Layout(
        @JvmField val rows: Array<Array<String>>,
        @JvmField val keyWidthDp: Int,
        @JvmField val diacritics: Map<Char, List<Char>>,
        /** Per-row key widths; set for Cyrillic rows with differing key counts. */
        @JvmField val keyWidthsDp: Array<IntArray>? = null,
        /** Fixed total row width in dp; 0 when not set. */
        @JvmField val rowWidthDp: Int = 0,
    )

    @JvmStatic
    fun forLanguage(code: String?): Layout {
        /**
         * Codes match by exact equality, so "RU" or "ru-RU" fall through to plain Latin; the "en"
         * branch builds the same layout as the fallback.
         */
        return when (code) {
            "ru" -> Layout(
                DrawnKeyboardView.LIVE_CYRILLIC_KEYS,
                KEY_W_CYRILLIC,
                NONE,
                CYRILLIC_KEY_WIDTHS,
                ROW_W_CYRILLIC,
            )
            "de" -> Layout(DrawnKeyboardView.WIZARD_KEYS, KEY_W_LATIN, DE_DIACRITICS)
            "pl" -> Layout(DrawnKeyboardView.WIZARD_KEYS, KEY_W_LATIN, PL_DIACRITICS)
            "lt" -> Layout(DrawnKeyboardView.WIZARD_KEYS, KEY_W_LATIN, LT_DIACRITICS)
            "lv" -> Layout(DrawnKeyboardView.WIZARD_KEYS, KEY_W_LATIN, LV_DIACRITICS)
            "et" -> Layout(DrawnKeyboardView.WIZARD_KEYS, KEY_W_LATIN, ET_DIACRITICS)
            "en" -> Layout(DrawnKeyboardView.WIZARD_KEYS, KEY_W_LATIN, NONE)
            else -> Layout(DrawnKeyboardView.WIZARD_KEYS, KEY_W_LATIN, NONE)
        }
    }

    private const val KEY_W_LATIN = 50

    // Smaller keys for Cyrillic rows; every row adds up to ROW_W_CYRILLIC.
    private const val KEY_W_CYRILLIC = 44
    /**
     * 12*44=528 plus 11*6=66 gives 594, the total that rows 1, 2, 4 and 5 of CYRILLIC_KEY_WIDTHS
     * reach.
     */
    private const val ROW_W_CYRILLIC = 594   // 12 keys * 44 + 11 hgap * 6

    /**
     * A single shared empty table used by the Russian, English and fallback layouts, so no letter
     * offers alternates there.
     */
    private val NONE: Map<Char, List<Char>> = emptyMap()

    /**
     * Each base letter maps to its alternate forms in list order; letters absent from a table have
     * no alternates.
     */
    private val DE_DIACRITICS = mapOf(
        'a' to listOf('\u00e4'),
        'o' to listOf('\u00f6'),
        'u' to listOf('\u00fc'),
        's' to listOf('\u00df'),
    )

    private val PL_DIACRITICS = mapOf(
        'a' to listOf('\u0105'),
        'c' to listOf('\u0107'),
        'e' to listOf('\u0119'),
        'l' to listOf('\u0142'),
        'n' to listOf('\u0144'),
        'o' to listOf('\u00f3'),
        's' to listOf('\u015b'),
        'z' to listOf('\u017a', '\u017c'),
    )

    private val LT_DIACRITICS = mapOf(
        'a' to listOf('\u0105'),
        'c' to listOf('\u010d'),
        'e' to listOf('\u0119', '\u0117'),
        'i' to listOf('\u012f'),
        's' to listOf('\u0161'),
        'u' to listOf('\u0173', '\u016b'),
        'z' to listOf('\u017e'),
    )

    private val LV_DIACRITICS = mapOf(
        'a' to listOf('\u0101'),
        'c' to listOf('\u010d'),
        'e' to listOf('\u0113'),
        'g' to listOf('\u0123'),
        'i' to listOf('\u012b'),
        'k' to listOf('\u0137'),
        'l' to listOf('\u013c'),
        'n' to listOf('\u0146'),
        's' to listOf('\u0161'),
        'u' to listOf('\u016b'),
        'z' to listOf('\u017e'),
    )

    private val ET_DIACRITICS = mapOf(
        'a' to listOf('\u00e4'),
        'o' to listOf('\u00f5', '\u00f6'),
        's' to listOf('\u0161'),
        'u' to listOf('\u00fc'),
        'z' to listOf('\u017e'),
    )

    /**
     * One width array per row, top to bottom, and a row's total counts a 6dp gap between keys,
     * e.g. row 5: 70+44+44+44+180+44+132=558 plus 6*6=36 gives 594.
     */
    private val CYRILLIC_KEY_WIDTHS = arrayOf(
        intArrayOf(54, 54, 54, 54, 54, 54, 54, 54, 54, 54),          // row 1: 10 keys, 594dp
        intArrayOf(44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44),  // row 2: 12 keys, 594dp
        intArrayOf(44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44),      // row 3: 11 keys, 544dp
        intArrayOf(44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 94),      // row 4: 11 keys, 594dp
        intArrayOf(70, 44, 44, 44, 180, 44, 132),                    // row 5: 7 keys, 594dp
    )
}
