/*
 * Adapter for a library sheet's rows. submit() stores the click callback and the rows, while
 * update() replaces only the rows and rebinds everything. Each row's badge joins its info text
 * with a mark symbol chosen by Mark and checked, and a click reports the row's position to the
 * callback.
 */
package com.velmevik.ui.mobile.library

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2NavRow

/** Rows of a library sheet (filters, filter values): a title, a value and a choice mark. */
class MobileLibrarySheetAdapter(
    private val context: Context,
) : RecyclerView.Adapter<MobileLibrarySheetAdapter.ViewHolder>() {

    enum class Mark { NONE, RADIO, CHECK }

    data class Row(
        val text: String,
        val info: String = "",
        val mark: Mark = Mark.NONE,
        val checked: Boolean = false,
        val hasValues: Boolean = false,
    )

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTv: TextView = view.findViewById(R.id.titleTv_MobileGroupRow)
        val badgeTv: TextView = view.findViewById(R.id.badgeTv_MobileGroupRow)

        init {
            view.findViewById<ImageView>(R.id.lockIv_MobileGroupRow).visibility = View.GONE
            view.background = AnyPlayer2NavRow.background()
        }
    }

    /**
     * A private copy made in update(), so later changes to the caller's list cannot reach the
     * adapter without a notify.
     */
    private var rows: List<Row> = emptyList()
    private var onRow: (Int) -> Unit = {}

    fun submit(rows: List<Row>, onRow: (Int) -> Unit) {
        this.onRow = onRow
        update(rows)
    }

    fun update(rows: List<Row>) {
        this.rows = ArrayList(rows)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mobile_group_row, parent, false))
        holder.itemView.setOnClickListener {
            // The position can be NO_POSITION while an update is pending; the range check drops
            // such clicks.
            val position = holder.bindingAdapterPosition
            if (position in rows.indices) onRow(position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows[position]
        holder.titleTv.text = row.text
        // RADIO picks one of two symbols by checked, CHECK shows a symbol only when the row is
        // checked, and NONE shows one only when the row has values.
        val mark = when (row.mark) {
            Mark.RADIO -> if (row.checked) "\u25c9" else "\u25cb"
            Mark.CHECK -> if (row.checked) "\u2713" else ""
            Mark.NONE -> if (row.hasValues) "\u203a" else ""
        }
        // Empty parts are dropped so no stray space appears: info "12" with no mark gives "12",
        // and two empty parts hide the badge.
        val badge = listOf(row.info, mark).filter { it.isNotEmpty() }.joinToString(" ")
        holder.badgeTv.text = badge
        holder.badgeTv.visibility = if (badge.isEmpty()) View.GONE else View.VISIBLE
        // The row's selected state follows checked, so the background can reflect the choice.
        holder.itemView.isSelected = row.checked
    }
}
