/*
 * Shows library categories as RecyclerView rows and keeps their selection, checked and filter
 * state on the Category objects themselves. Callers hand in the Categories and the search mode,
 * then change flags and filters through the select, check and filter methods. None of these call a
 * notify method, so the caller must refresh the adapter afterwards. Binding reads the flags back:
 * the title, the filter text and the row colours follow isSelected and isChecked, and a checked
 * row counts as the cursor unless search mode is on.
 */
package com.velmevik.ui.activities.main.library.adapters

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.managers.library.objects.Categories
import com.velmevik.main.managers.library.objects.Category
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2NavRow

class CategoriesAdapter(private val act: Activity) : FastRecyclerViewAdapter<CategoriesAdapter.ViewHolder>() {

    companion object {
        const val N: String = "Categories"
    }

    /**
     * While this is null, items() returns an empty list, so every lookup and loop below does
     * nothing and the count is zero.
     */
    private var categories: Categories? = null
    private var isSearchMode: Boolean = false

    fun setCategories(categories: Categories?) {
        this.categories = categories
    }

    fun setSearchMode(isSearchMode: Boolean) {
        this.isSearchMode = isSearchMode
    }

    private fun items(): List<Category> = categories?.items ?: emptyList()

    /**
     * Matches on title, not name, so every category with an equal title gets the filter. A null
     * tag changes nothing, while a null filter is stored as given.
     */
    fun setFilter(tag: String?, filter: String?) {
        if (tag == null) return
        items().forEach { category ->
            if (tag == category.title) {
                category.filter = filter
            }
        }
    }

    fun clearFilters() {
        items().forEach { it.filter = "" }
    }

    /**
     * With selected true, every item is cleared first, so only this row ends up selected and
     * checked. For example, with row 0 checked, selectCheckItem(2, true) clears row 0 and sets
     * both flags on row 2. With false, only this row is cleared. An out-of-range pos returns null
     * and changes nothing.
     */
    fun selectCheckItem(pos: Int, selected: Boolean): Category? {
        val item = items().getOrNull(pos) ?: return null
        if (selected) {
            items().forEach {
                it.isSelected = false
                it.isChecked = false
            }
        }
        item.isSelected = selected
        item.isChecked = selected
        return item
    }

    fun selectItem(pos: Int, selected: Boolean) {
        items().getOrNull(pos)?.isSelected = selected
    }

    fun checkItem(pos: Int, checked: Boolean): Category? {
        val item = items().getOrNull(pos) ?: return null
        item.isChecked = checked
        return item
    }

    /**
     * Gives 0 both when nothing is checked and when the first row is checked; use checkedItem() to
     * tell these apart.
     */
    fun getCheckedPos(): Int =
        items().indexOfFirst { it.isChecked }.coerceAtLeast(0)

    fun checkedItem(): Category? =
        items().firstOrNull { it.isChecked }

    fun checkedTitle(): String? =
        checkedItem()?.title

    /**
     * Turns the -1 from getSelectedCategoryPos into 0, so a missing selection reads as the first
     * row.
     */
    fun getSelectedPos(): Int =
        getSelectedCategoryPos().coerceAtLeast(0)

    fun getSelectedCategoryPos(): Int =
        items().indexOfFirst { it.isSelected }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(act).inflate(R.layout.item_library_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val category = items().getOrNull(position) ?: return

        // The name wins over the title. The divider check two lines below compares this raw text,
        // not the translated title.
        val titleTvText = category.name ?: category.title ?: ""
        holder.titleTv.text = validTitle(titleTvText)
        holder.filterTv.text = category.filter
        // The divider shows only above the filter group row; the second line stays hidden on every
        // row.
        holder.lineCl.visibility = if (titleTvText == "library_filters_group") View.VISIBLE else View.GONE
        holder.line2Cl.visibility = View.GONE

        // The checked row is the cursor, except while in search mode.
        val isCursor = !isSearchMode && category.isChecked
        AnyPlayer2NavRow.paint(holder.rowBg, category.isSelected, isCursor)
        val textColor = AnyPlayer2NavRow.textColor(category.isSelected, isCursor)
        holder.titleTv.setTextColor(textColor)
        holder.filterTv.setTextColor(textColor)
        holder.titleTv.isSelected = isCursor
        // The cursor row is scaled up to 1.02 and every other row is set back, so rows reused from
        // other positions lose a stale scale.
        AnyPlayer2Motion.focusScale(holder.itemView, isCursor, 1.02f)

        holder.filterTv.isSelected = isCursor
    }

    override fun getItemCount(): Int = items().size

    /**
     * Known titles map to localized strings; any other title is shown as it is.
     */
    private fun validTitle(title: String): String =
        when (title) {
            "\u0424\u0438\u043b\u044c\u043c\u044b 4\u041a" -> IPTVApplication.getStringUI(R.string.movies_4k)
            "\u0420\u0443\u0441\u0441\u043a\u0438\u0435 \u0441\u0435\u0440\u0438\u0430\u043b\u044b" -> IPTVApplication.getStringUI(R.string.russian_serials)
            "\u0420\u0443\u0441\u0441\u043a\u0438\u0435 \u043c\u0443\u043b\u044c\u0442\u0444\u0438\u043b\u044c\u043c\u044b" -> IPTVApplication.getStringUI(R.string.russian_cartoons)
            "\u0417\u0430\u0440\u0443\u0431\u0435\u0436\u043d\u044b\u0435 \u043c\u0443\u043b\u044c\u0442\u0444\u0438\u043b\u044c\u043c\u044b" -> IPTVApplication.getStringUI(R.string.foreign_cartoons)
            "library_filters_group" -> IPTVApplication.getStringUI(R.string.anyplayer2_library_filters)
            "sorting_filter" -> IPTVApplication.getStringUI(R.string.sort_filter)
            "\u0417\u0430\u0440\u0443\u0431\u0435\u0436\u043d\u044b\u0435 \u0441\u0435\u0440\u0438\u0430\u043b\u044b" -> IPTVApplication.getStringUI(R.string.foreign_tv_series)
            "languages_filter" -> IPTVApplication.getStringUI(R.string.language)
            "years_filter" -> IPTVApplication.getStringUI(R.string.year_filter)
            "\u0417\u0430\u0440\u0443\u0431\u0435\u0436\u043d\u044b\u0435 \u0444\u0438\u043b\u044c\u043c\u044b" -> IPTVApplication.getStringUI(R.string.foreign_films)
            "clear_filters" -> IPTVApplication.getStringUI(R.string.clear_filters)
            "genres_filter" -> IPTVApplication.getStringUI(R.string.genre_filter)
            "\u0420\u0443\u0441\u0441\u043a\u0438\u0435 \u0444\u0438\u043b\u044c\u043c\u044b" -> IPTVApplication.getStringUI(R.string.russian_films)
            else -> title
        }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTv: TextView = view.findViewById(R.id.titleTv_LibraryCategoryItem)
        val filterTv: TextView = view.findViewById(R.id.filterTv_LibraryCategoryItem)
        val lineCl: View = view.findViewById(R.id.lineCl_LibraryCategoryItem)
        val line2Cl: View = view.findViewById(R.id.line2Cl_LibraryCategoryItem)
        // one background drawable per row, repainted on bind
        val rowBg: GradientDrawable = AnyPlayer2NavRow.background()

        /**
         * The row drawable sits behind the title, so the paint call on bind changes this holder's
         * title background.
         */
        init {
            titleTv.background = rowBg
        }
    }
}
