/*
 * Splits a parsed nested catalog into folder entries and title entries, keeping each entry's
 * position in the document. It also wraps the folder rows as a Categories list whose ids are those
 * positions as strings.
 */
package com.velmevik.ui.activities.main.library

import com.velmevik.main.library.content.IptvXmlCatalog
import com.velmevik.main.managers.library.objects.Categories
import com.velmevik.main.managers.library.objects.Category

/** A parsed nested catalog folder split into the category and title columns. */
object NestedLibraryColumns {

    data class Columns(val categories: List<Row>, val titles: List<Row>)

    data class Row(val documentIndex: Int, val entry: IptvXmlCatalog.Entry)

    @JvmStatic
    fun split(catalog: IptvXmlCatalog.Catalog): Columns {
        val categories = ArrayList<Row>()
        val titles = ArrayList<Row>()
        for ((index, entry) in catalog.entries.withIndex()) {
            val row = Row(index, entry)
            // An entry with a folderUrl is a category, and every other entry lands in titles.
            if (entry.folderUrl != null) categories += row else titles += row
        }
        return Columns(categories, titles)
    }

    @JvmStatic
    fun categoryRows(rows: List<Row>): Categories =
        object : Categories() {
            init {
                itemsList = rows.map { row ->
                    object : Category() {
                        // This uses documentIndex rather than the position within the folder
                        // column, so the id maps straight back into catalog.entries.
                        override fun getIdStr(): String = row.documentIndex.toString()
                        override fun getName(): String = row.entry.title
                        override fun getType(): String = "nested-folder"
                    }
                }
            }
        }
}
