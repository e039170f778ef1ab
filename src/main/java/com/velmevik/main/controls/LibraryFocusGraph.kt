/*
 * Declares the full-screen media library's focus graph. Items and categories switch between each
 * other through motions, while filters, the error node and BACK on items only act; SEARCH_UI has
 * no edges and resolves every button to NONE.
 */
package com.velmevik.main.controls

import com.velmevik.config.IConstants

/** Focus-граф полноэкранной медиатеки (логическое описание перенавигации). */
object LibraryFocusGraph {

    const val ITEMS_UI = 1
    const val CATEGORIES_UI = 2
    const val FILTERS_UI = 3
    const val SEARCH_UI = 4
    const val LIBRARY_ERROR_UI = 9

    @JvmStatic
    fun build(): FocusGraph = FocusGraph().apply {
        node(ITEMS_UI)
        node(CATEGORIES_UI)
        node(FILTERS_UI)
        node(SEARCH_UI)
        node(LIBRARY_ERROR_UI)

        // resolve checks actions before motions, so an act here would win over a motion with the
        // same button on ITEMS_UI.
        act(ITEMS_UI, IConstants.BUTTON.BACK)
        act(FILTERS_UI, IConstants.BUTTON.LEFT)
        act(FILTERS_UI, IConstants.BUTTON.RIGHT)
        act(FILTERS_UI, IConstants.BUTTON.BACK)
        act(LIBRARY_ERROR_UI, IConstants.BUTTON.CENTER)

        motion(ITEMS_UI, CATEGORIES_UI, IConstants.BUTTON.LEFT)
        // BACK and RIGHT both return from categories to items.
        motion(CATEGORIES_UI, ITEMS_UI, IConstants.BUTTON.BACK)
        motion(CATEGORIES_UI, ITEMS_UI, IConstants.BUTTON.RIGHT)
    }
}
