/*
 * Renders TV programme rows for a RecyclerView, each showing an optional date header, a time
 * label, a title, a live badge, a reminder bell and a selection highlight. Callers push the
 * programme list, the reminder key set and the active UI through setters. The setters only replace
 * state, so rows show it on their next bind. Selection is held on each item's own selected flag.
 */
package com.velmevik.ui.activities.main.playlist.adapters

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.reminders.Reminder
import com.velmevik.main.reminders.ReminderTogglePolicy
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

class TVProgramsAdapter(private val act: Activity) : FastRecyclerViewAdapter<TVProgramsAdapter.ViewHolder>() {
    companion object {
        const val TAG = "TVProgramsAdapter"
    }

    /**
     * selectItem changes the selected flag on these items in place.
     */
    private var tvProgramsList: List<TVProgramItem> = emptyList()
    /**
     * Matched against Reminder.key(channelId, start), so an empty set hides every bell.
     */
    private var reminderKeys: Set<String> = emptySet()
    fun setItems(items: List<TVProgramItem>?) {
        // A null list becomes empty, so getItemCount returns 0.
        tvProgramsList = items ?: emptyList()
    }

    /**
     * Only the value 3 matters here: it turns on the focused styling in applyRowColors.
     */
    private var activeUI: Int = 0
    fun setActiveUI(value: Int) {
        activeUI = value
    }

    fun setReminderKeys(keys: Set<String>) {
        reminderKeys = keys
    }

    /**
     * True only for a non-null item whose channel and start key is in the last set given to
     * setReminderKeys.
     */
    fun hasReminder(item: TVProgramItem?): Boolean =
        item != null && (Reminder.key(item.channelId, item.start) in reminderKeys)

    /**
     * Returns -1 when no item is selected.
     */
    fun getSelectedTVProgramPos() = tvProgramsList.indexOfFirst { it.selected }
    fun getSelectedTVProgram() = tvProgramsList.firstOrNull { it.selected }
    fun getItem(pos: Int): TVProgramItem? = tvProgramsList.getOrNull(pos)

    /**
     * A position out of range does nothing. Selecting clears every flag first, so exactly one item
     * ends up selected. Deselecting clears only the item at this position.
     */
    fun selectItem(pos: Int, selected: Boolean) {
        val item = tvProgramsList.getOrNull(pos) ?: return
        if (selected) tvProgramsList.forEach { it.selected = false }
        item.selected = selected
    }

    /**
     * Pixel sizes and colours are looked up once per adapter, not on each bind.
     */
    private val rowRadius = Utils.dpToPixels(8).toFloat()
    private val selectedFill = Utils.getColor(R.color.anyplayer2_surface_2)
    private val strokeWidth = Utils.dpToPixels(1)
    private val textTertiary = Utils.getColor(R.color.anyplayer2_text_tertiary)
    private val textSecondary = Utils.getColor(R.color.anyplayer2_text_secondary)
    private val textPrimary = Utils.getColor(R.color.anyplayer2_text_primary)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(act).inflate(R.layout.item_tv_program, parent, false)
        return ViewHolder(view, rowRadius)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // A position beyond the list leaves the holder's views as they were.
        val item = tvProgramsList.getOrNull(position) ?: return

        if (item.showDate) {
            holder.dateTv.text = item.date
            holder.dateTv.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so rows without a date take no space for it.
            holder.dateTv.visibility = View.GONE
        }

        // Only the LIVE state of the result is used here. The archive flag is true when urlArchive
        // has any non-blank text.
        val row = ProgramRowPolicy.resolve(
            item.start,
            item.stop,
            AnyPlayer2Time.nowMs(),
            item.urlArchive.isNotBlank()
        )

        holder.startTimeTv.text = ProgramRowPolicy.timeLabel(
            item.start, item.stop, AnyPlayer2Locale.current(), AnyPlayer2Time.zone()
        )
        holder.titleTv.text = item.title

        holder.liveCl.visibility =
            if (row.state == ProgramRowPolicy.State.LIVE) View.VISIBLE else View.GONE

        // Reminder indicator
        val bell = ReminderTogglePolicy.bellVisible(hasReminder(item))
        holder.bellIv.visibility = if (bell) View.VISIBLE else View.GONE
        if (bell) holder.bellIv.setColorFilter(AnyPlayer2Theme.accent())

        // Active UI 3 is the programs list
        applyRowColors(holder, item.selected, activeUI == 3)
    }

    /**
     * Selected rows get the surface fill. The accent stroke and the 1.02 scale are added only when
     * the list also has focus. For example, a selected row with activeUI 5 is filled but has no
     * stroke and no scale.
     */
    private fun applyRowColors(holder: ViewHolder, selected: Boolean, focusedHere: Boolean) {
        holder.rowBg.setColor(if (selected) selectedFill else Color.TRANSPARENT)
        if (selected && focusedHere) {
            holder.rowBg.setStroke(strokeWidth, AnyPlayer2Theme.accent())
        } else {
            // Width 0 clears any stroke left over from a recycled row.
            holder.rowBg.setStroke(0, Color.TRANSPARENT)
        }

        holder.dateTv.setTextColor(textTertiary)
        holder.startTimeTv.setTextColor(if (selected) textSecondary else textTertiary)
        holder.titleTv.setTextColor(if (selected) textPrimary else textSecondary)
        AnyPlayer2Motion.focusScale(holder.mainCl, selected && focusedHere, 1.02f)
    }

    override fun getItemCount(): Int = tvProgramsList.size

    /**
     * Each holder builds its own GradientDrawable, so setColor and setStroke on one row never
     * change another.
     */
    class ViewHolder(view: View, rowRadius: Float) : RecyclerView.ViewHolder(view) {
        val mainCl: LinearLayout = view.findViewById(R.id.mainLl_TVProgramItem)
        val dateTv: TextView = view.findViewById(R.id.dateTv_TVProgramItem)
        val startTimeTv: TextView = view.findViewById(R.id.startTimeTv_TVProgramItem)
        val titleTv: TextView = view.findViewById(R.id.titleTv_TVProgramItem)
        val bellIv: ImageView = view.findViewById(R.id.bellIv_TVProgramItem)
        val liveCl: ConstraintLayout = view.findViewById(R.id.liveCl_TVProgramItem)
        val rowBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = rowRadius
        }

        init {
            mainCl.background = rowBg
        }
    }
}
