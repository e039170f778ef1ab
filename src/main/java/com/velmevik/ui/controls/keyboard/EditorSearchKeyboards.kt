/*
 * Chooses editor search keyboard pages: exactly "ru" gets the editor pages, any other code or null
 * gets one Latin page, with diacritics from the live search layout.
 */
package com.velmevik.ui.controls.keyboard

object EditorSearchKeyboards {

    private val LATIN_PAGES = arrayOf(DrawnKeyboardView.WIZARD_KEYS)

    @JvmStatic
    fun pagesForLanguage(code: String?): Array<Array<Array<String>>> {
        return if (code == "ru") DrawnKeyboardView.EDITOR_PAGES else LATIN_PAGES
    }

    @JvmStatic
    fun diacriticsForLanguage(code: String?): Map<Char, List<Char>> {
        return LiveSearchKeyboards.forLanguage(code).diacritics
    }
}
