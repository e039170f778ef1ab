/*
 * Builds the row of EPG day cells for the phone Live list and tracks which cell is current.
 * setChannel must run first: it stores today's start-of-day key, asks EpgDayRail for a skeleton of
 * days from the channel's archive flag and catchup depth, and selects the last day. applyPrograms
 * later swaps in a new list only when EpgDayRail returns a different instance. The current cell
 * moves either through syncToProgram, which follows a program index, or through a tap, which also
 * reports the day to onPick. Binding renders each day key as a dd.MM label with a long date as the
 * content description, both in the app's zone and locale.
 */
package com.velmevik.ui.mobile.live

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.main.playlist.adapters.EpgDayRail
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Theme

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/** Дни Live-списка на телефоне. */
class MobileDaysAdapter(
    private val act: Activity,
    private val onPick: (EpgDayRail.Day) -> Unit,
) : RecyclerView.Adapter<MobileDaysAdapter.Holder>() {

    /**
     * The inflated item root must itself be a TextView, or the cast fails. Each holder owns its
     * own rounded drawable, so recoloring one cell leaves the other cells untouched.
     */
    class Holder(view: View, radius: Float) : RecyclerView.ViewHolder(view) {
        val labelTv: TextView = view as TextView
        val cellBg: GradientDrawable =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = radius
            }

        init {
            labelTv.background = cellBg
        }
    }

    /**
     * Radius and colors are read once, when the adapter is created, and reused on every bind.
     */
    private val radius: Float = act.resources.getDimension(R.dimen.anyplayer2_mobile_live_row_radius)
    private val plain: Int = Utils.getColor(R.color.anyplayer2_mobile_control_surface)
    private val selected: Int = Utils.getColor(R.color.anyplayer2_mobile_selected_surface)
    private val plainText: Int = Utils.getColor(R.color.anyplayer2_live_channel_program)
    private val selectedText: Int = Utils.getColor(R.color.anyplayer2_text_primary)

    private var days: List<EpgDayRail.Day> = emptyList()
    private var currentPos = 0
    /**
     * Start-of-day timestamp for "now", taken in setChannel and passed to applyPrograms so both
     * steps use the same today. It stays 0 until setChannel runs.
     */
    private var todayKey = 0L

    fun setChannel(channel: ChannelItem) {
        val zone = AnyPlayer2Time.zone()
        val now = AnyPlayer2Time.nowMs()
        todayKey = EpgDayRail.startOfDay(now, zone)
        days =
            EpgDayRail.skeleton(
                nowMs = now,
                zone = zone,
                locale = AnyPlayer2Locale.current(),
                archiveExists = channel.tvgRec != 0,
                catchupDays = channel.catchupDays,
            )
        // По умолчанию — последний день
        currentPos = (days.size - 1).coerceAtLeast(0)
        // The whole list was replaced, so every row is redrawn.
        notifyDataSetChanged()
    }

    fun applyPrograms(programs: List<TVProgramItem>) {
        val updated =
            EpgDayRail.applyPrograms(
                days = days,
                programs = programs,
                todayKey = todayKey,
                zone = AnyPlayer2Time.zone(),
                locale = AnyPlayer2Locale.current(),
            )
        // When EpgDayRail hands back the same list instance, nothing changed, so the redraw is
        // skipped.
        if (updated === days) return
        days = updated
        notifyDataSetChanged()
    }

    fun syncToProgram(programPos: Int) {
        val pos = EpgDayRail.dayOfProgram(days, programPos)
        // A negative result means no day holds that program. An unchanged day needs no rebind.
        // Otherwise only the old and new cells are refreshed.
        if (pos < 0 || pos == currentPos) return
        val prev = currentPos
        currentPos = pos
        notifyItemChanged(prev)
        notifyItemChanged(pos)
    }

    fun currentPosition(): Int = currentPos

    override fun getItemCount(): Int = days.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): Holder {
        val view =
            LayoutInflater.from(act).inflate(
                R.layout.item_mobile_day,
                parent,
                false,
            )
        val holder = Holder(view, radius)
        // The listener is set once per holder and reads bindingAdapterPosition at click time,
        // because the holder is recycled across positions. getOrNull drops clicks while the
        // position is unknown (-1). The highlight moves before onPick is called.
        holder.labelTv.setOnClickListener {
            val day = days.getOrNull(holder.bindingAdapterPosition) ?: return@setOnClickListener
            val prev = currentPos
            currentPos = holder.bindingAdapterPosition
            notifyItemChanged(prev)
            notifyItemChanged(currentPos)
            onPick(day)
        }
        return holder
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int,
    ) {
        val day = days[position]
        val locale = AnyPlayer2Locale.current()
        val zone = AnyPlayer2Time.zone()
        // A formatter set to the app zone turns the day key into a local date, for example a key
        // at the start of 5 March gives "05.03".
        holder.labelTv.text =
            SimpleDateFormat("dd.MM", locale).apply { timeZone = zone }.format(Date(day.key))
        holder.labelTv.contentDescription =
            DateFormat
                .getDateInstance(DateFormat.LONG, locale)
                .apply { timeZone = zone }
                .format(Date(day.key))
        holder.labelTv.typeface = AnyPlayer2Theme.typeface(act)

        val isCurrent = position == currentPos
        holder.labelTv.isSelected = isCurrent
        holder.cellBg.setColor(if (isCurrent) selected else plain)
        holder.labelTv.setTextColor(if (isCurrent) selectedText else plainText)

        // The parent must supply MarginLayoutParams. The margins are reset on every bind because a
        // recycled holder may come from another position. Only the first cell has no top gap.
        val lp = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        lp.marginStart = 0
        lp.topMargin =
            if (position == 0) {
                0
            } else {
                act.resources.getDimensionPixelSize(R.dimen.niceplayer_live_date_gap)
            }
        holder.itemView.layoutParams = lp
    }
}
