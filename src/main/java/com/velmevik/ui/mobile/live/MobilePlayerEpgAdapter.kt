/*
 * Shows a channel's programme schedule in a RecyclerView and lets the user open finished
 * programmes from the archive. submit swaps in the whole list and the archive flag and rebinds
 * every row. livePosition finds the programme that is airing at a given time.
 */
package com.velmevik.ui.mobile.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velmevik.R
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.time.AnyPlayer2Time

/** Program schedule list of the mobile player. */
class MobilePlayerEpgAdapter(
    private val onArchiveTap: (TVProgramItem) -> Unit
) : RecyclerView.Adapter<MobilePlayerEpgAdapter.Holder>() {
    class Holder(val view: View) : RecyclerView.ViewHolder(view)

    private val row = MobileProgramRow()
    private var items: List<TVProgramItem> = emptyList()
    private var archiveExists = false

    fun submit(programs: List<TVProgramItem>, archiveExists: Boolean) {
        items = programs
        this.archiveExists = archiveExists
        @Suppress("NotifyDataSetChanged")
        notifyDataSetChanged()
    }

    /**
     * Returns the first programme whose half-open range [start, stop) contains nowMs, or -1 if
     * none does. For example, with programmes 1000–2000 and 2000–3000, a nowMs of 2000 gives index
     * 1.
     */
    fun livePosition(nowMs: Long): Int =
        items.indexOfFirst { it.start <= nowMs && nowMs < it.stop }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_mobile_program_row, parent, false)
        )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val program = items[position]
        row.bind(holder.view, program, archiveExists, false)
        // Only finished programs can be played, and only when an archive exists.
        val isArchive = program.stop <= AnyPlayer2Time.nowMs()
        holder.view.isClickable = archiveExists && isArchive
        // The listener is set or cleared on every bind, so a recycled view never keeps a tap
        // action from an earlier programme.
        holder.view.setOnClickListener(
            if (archiveExists && isArchive) View.OnClickListener { onArchiveTap(program) } else null
        )
    }
}
