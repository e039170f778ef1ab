/*
 * Chooses library search pages: exactly "ru" selects Cyrillic pages, any other code or null
 * selects Latin, with diacritics from the live search layout.
 */
package com.velmevik.ui.controls.keyboard

object LibrarySearchKeyboards {

    @JvmStatic
    fun pagesForLanguage(code: String?): Array<Array<Array<String>>> {
        return if (code == "ru") DrawnKeyboardView.LIBRARY_CYRILLIC_PAGES else DrawnKeyboardView.LIBRARY_LATIN_PAGES
    }

    @JvmStatic
    fun diacriticsForLanguage(code: String?): Map<Char, List<Char>> {
        return LiveSearchKeyboards.forLanguage(code).diacritics
    }
}
