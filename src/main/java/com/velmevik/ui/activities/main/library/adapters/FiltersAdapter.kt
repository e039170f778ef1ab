/*
 * Shows a list of filter choices in a RecyclerView, inflating a language row, a sort row or a
 * plain filter row according to each item's typeData. Every FilterItem carries two flags that the
 * adapter changes in place: isSelected marks the chosen value and isChecked marks the row the
 * cursor is on. The selection methods only change these flags and never notify the RecyclerView,
 * so the caller must refresh the rows after them or after setFilters and setSearchMode. Binding
 * reads both flags to paint the shared row background, the label and icon colour, and the focus
 * scale.
 */
package com.velmevik.ui.activities.main.library.adapters

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.FilterItem
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2NavRow

class FiltersAdapter(private val act: Activity) : FastRecyclerViewAdapter<FiltersAdapter.ViewHolder>() {
    companion object {
        const val N = "Filters"

        /**
         * These values are matched against FilterItem.typeData as view types; year and genre have
         * no layout of their own and use the plain filter row.
         */
        const val YEAR_FILTER_MODE = 1
        const val GENRE_FILTER_MODE = 2
        const val LANGUAGE_FILTER_MODE = 3
        const val SORT_FILTER_MODE = 4
    }

    private var filters: List<FilterItem> = emptyList()
    private var isSearchMode = false

    fun setFilters(filters: List<FilterItem>?) {
        this.filters = filters ?: emptyList()
    }

    fun setSearchMode(isSearchMode: Boolean) {
        this.isSearchMode = isSearchMode
    }

    /**
     * Works as a single choice: selecting first clears both flags on every item, then sets both on
     * the target, while deselecting clears only the target and leaves the others alone. An
     * out-of-range pos returns null and changes nothing. Example: with A selected, selectItem(1,
     * true) clears A and marks B both selected and checked.
     */
    fun selectItem(pos: Int, selected: Boolean): FilterItem? {
        return filters.getOrNull(pos)?.let {
            if (selected) {
                filters.forEach { item -> item.isSelected = false; item.isChecked = false }
            }

            it.isSelected = selected
            it.isChecked = selected

            it
        }
    }

    /**
     * Only isSelected is toggled and the other items are left alone, so several languages can be
     * selected at once and the cursor flag is not moved.
     */
    fun selectItemLanguages(pos: Int, selected: Boolean): FilterItem? {
        return filters.getOrNull(pos)?.let {
            it.isSelected = selected
            it
        }
    }

    fun getSelectedItemLanguages(pos: Int): FilterItem? {
        return filters.getOrNull(pos)
    }

    fun checkItem(pos: Int, checked: Boolean) {
        filters.getOrNull(pos)?.let {
            it.isChecked = checked
        }
    }

    /**
     * indexOfFirst gives -1 when no item is checked or the list is empty, and the clamp turns that
     * into 0, so the result is the same as when the first row is checked.
     */
    fun getCheckedPos(): Int {
        return filters.indexOfFirst { it.isChecked }.coerceAtLeast(0)
    }

    fun getSelectedPos(): Int {
        return filters.indexOfFirst { it.isSelected }.coerceAtLeast(0)
    }

    /**
     * A missing item gives view type 0, which falls to the plain filter layout in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = filters.getOrNull(position)?.typeData ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = LayoutInflater.from(act).run {
        when (viewType) {
            LANGUAGE_FILTER_MODE -> {
                LanguagesViewHolder(inflate(R.layout.item_language, parent, false))
            }

            SORT_FILTER_MODE -> {
                SortViewHolder(inflate(R.layout.item_sort, parent, false))
            }

            else -> {
                FiltersViewHolder(inflate(R.layout.item_filter, parent, false))
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // A position past the end of the list returns before any view is touched.
        val item = filters.getOrNull(position) ?: return
        if (holder is LanguagesViewHolder) {
            holder.titleTv.text = item.value;
            // On language rows the arrow icon marks selection, so it is shown only for selected
            // items.
            holder.tintedIv.visibility = if (item.isSelected) View.VISIBLE else View.GONE;
            val flag = item.flag
            if (flag == null) {
                holder.flagIv.setImageDrawable(Utils.getDrawable(R.drawable.ic_flag_stub))
            } else {
                holder.flagIv.setImageBitmap(flag)
            }
        } else if (holder is SortViewHolder) {
            holder.titleTv.text = item.name;
            holder.tintedIv.setImageDrawable(Utils.getDrawable(sortArrow(item)))
        } else {
            holder.titleTv.text = item.name
        }

        // In search mode no row is drawn as focused, so only the selection highlight shows.
        val focused = !isSearchMode && item.isChecked
        AnyPlayer2NavRow.paint(holder.rowBg, item.isSelected, focused)
        val labelColor = AnyPlayer2NavRow.textColor(item.isSelected, focused)
        holder.titleTv.setTextColor(labelColor)
        holder.titleTv.isSelected = focused
        // Only the plain filter holder has a null tintedIv, so its tint step is skipped.
        holder.tintedIv?.setColorFilter(labelColor)
        AnyPlayer2Motion.focusScale(holder.itemView, focused, 1.02f)
    }

    // Sorting by name points up unless reversed; other sortings point down unless reversed.
    private fun sortArrow(item: FilterItem): Int =
        if (item.value.contentEquals("name")) {
            if (!item.reverse) R.drawable.ic_sorting_arrow_up else R.drawable.ic_sorting_arrow_down
        } else {
            if (!item.reverse) R.drawable.ic_sorting_arrow_down else R.drawable.ic_sorting_arrow_up
        }

    override fun getItemCount(): Int = filters.size

    /**
     * Each subclass supplies its own title view, and tintedIv stays null unless a subclass
     * overrides it. Each holder takes rowBg once when it is built and attaches it in init, and
     * binding then repaints that same drawable.
     */
    abstract class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract val titleTv: TextView
        open val tintedIv: ImageView? = null
        val rowBg: GradientDrawable = AnyPlayer2NavRow.background()
    }

    class FiltersViewHolder(view: View) : ViewHolder(view) {
        override val titleTv: TextView = view.findViewById(R.id.titleTv_FilterItem)
        init {
            titleTv.background = rowBg
        }
    }

    class SortViewHolder(view: View) : ViewHolder(view) {
        override val titleTv: TextView = view.findViewById(R.id.titleTv_FilterItem)
        override val tintedIv: ImageView = view.findViewById(R.id.sortingIv_FilterItem)
        init {
            titleTv.background = rowBg
        }
    }

    /**
     * Here the background goes on the whole container, not just the title, so the highlight also
     * covers the flag and arrow.
     */
    class LanguagesViewHolder(view : View) : ViewHolder (view) {
        val mainCl: View = view.findViewById(R.id.mainCl_LanguageItem)
        val flagIv: ImageView  = view.findViewById(R.id.flagIv_LanguageItem)
        override val titleTv: TextView = view.findViewById(R.id.titleTv_LanguageItem)
        override val tintedIv: ImageView = view.findViewById(R.id.arrowIv_LanguageItem)
        init {
            mainCl.background = rowBg
        }
    }
}
