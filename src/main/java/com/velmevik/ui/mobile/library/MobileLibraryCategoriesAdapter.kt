/*
 * Keeps its own copy of the category list, replaced as a whole by submit, which rebinds every row.
 * The Filters count and each lock flag are read through the callbacks only when a row binds, so
 * the owner must submit or notify again when they change. A tap looks up the row's current
 * position at click time and passes that category to onPick. Highlighting follows each category's
 * isChecked().
 */
package com.velmevik.ui.mobile.library

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.managers.library.objects.Category
import com.velmevik.ui.theme.AnyPlayer2NavRow

/**
 * The categories drawer list: the Filters row and one single-column row per group, each with an
 * optional count badge and lock icon.
 */
class MobileLibraryCategoriesAdapter(
    private val context: Context,
    private val filtersOn: () -> Int,
    private val locked: (Category) -> Boolean,
    private val onPick: (Category) -> Unit
) : RecyclerView.Adapter<MobileLibraryCategoriesAdapter.ViewHolder>() {

    /**
     * Keeps the drawable from AnyPlayer2NavRow.background() so binding can repaint that same
     * object in place.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cast needs a LinearLayout at the layout's root; any other root fails when the holder
         * is created.
         */
        val rowLl: LinearLayout = view as LinearLayout
        val titleTv: TextView = view.findViewById(R.id.titleTv_MobileGroupRow)
        val lockIv: ImageView = view.findViewById(R.id.lockIv_MobileGroupRow)
        val badgeTv: TextView = view.findViewById(R.id.badgeTv_MobileGroupRow)
        val rowBg: GradientDrawable = AnyPlayer2NavRow.background()
        init {
            rowLl.setBackground(rowBg)
        }
    }

    /**
     * Copied on submit, so later changes to the caller's list show only after the next submit.
     */
    private val rows = ArrayList<Category>()

    fun submit(categories: List<Category>) {
        rows.clear()
        rows.addAll(categories)
        notifyDataSetChanged()
    }

    /**
     * Returns null for any position out of range, including NO_POSITION (-1), so a tap on a row
     * being removed does nothing.
     */
    fun itemAt(position: Int): Category? = rows.getOrNull(position)

    /**
     * Gives -1 when no category is checked, and the first one when several are.
     */
    fun selectedPosition(): Int = rows.indexOfFirst { it.isChecked() }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_mobile_group_row, parent, false)
        val holder = ViewHolder(view)
        holder.rowLl.setOnClickListener {
            itemAt(holder.bindingAdapterPosition)?.let(onPick)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = rows.getOrNull(position) ?: return
        // The Filters row is told apart by its title key, not by its display name.
        val isFilters = category.getTitle() == "library_filters_group"
        holder.titleTv.setText(
            if (isFilters) IPTVApplication.getStringUI(R.string.anyplayer2_library_filters)
            else category.getName()
        )
        // A count of " 12 " shows "12". A count of "0" or a missing count hides the badge. The
        // Filters row shows its number even when it is 0.
        val badge = if (isFilters) filtersOn().toString() else (category.getValue(COUNT) ?: "").trim()
        val showBadge = badge.isNotEmpty() && (isFilters || badge != ZERO_BADGE)
        holder.badgeTv.visibility = if (showBadge) View.VISIBLE else View.GONE
        if (showBadge) holder.badgeTv.setText(badge)
        // The locked callback is never called for the Filters row.
        holder.lockIv.visibility = if (!isFilters && locked(category)) View.VISIBLE else View.GONE
        // Row background and text colours follow the category's checked state.
        val selected = category.isChecked()
        AnyPlayer2NavRow.paint(holder.rowBg, selected, false)
        holder.titleTv.setTextColor(AnyPlayer2NavRow.textColor(selected, false))
        holder.badgeTv.setTextColor(AnyPlayer2NavRow.badgeColor(selected, false))
        holder.lockIv.setColorFilter(AnyPlayer2NavRow.textColor(selected, false))
    }

    private companion object {
        const val COUNT = "count"

        const val ZERO_BADGE = "0"
    }
}
