/*
 * Shows the EPG date rail for one channel as a RecyclerView of day rows built by EpgDayRail.
 * setChannel must come first: it builds the catch-up skeleton, records todayKey and puts both
 * positions on the last row, today. applyPrograms then merges program positions, redrawing changed
 * rows and inserting appended future days. currentPos marks the day of the active program and
 * cursorPos the row under navigation, and whenever the rail is unfocused the cursor follows
 * currentPos. Binding colors each row by focus, current and program state and shrinks the label to
 * fit.
 */
package com.velmevik.ui.activities.main.playlist.adapters

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class EpgDaysAdapter(
        private val activity: Activity,
) : RecyclerView.Adapter<EpgDaysAdapter.Holder>() {

    companion object {
        /**
         * railChannelId starts here, so the first setChannel with any other id rebuilds the rail.
         */
        private const val NO_CHANNEL = -1
    }

    var currentPos = 0
        private set
    var cursorPos = 0
        private set
    /**
     * Losing focus snaps the cursor back to the current row. Both the old and the new cursor rows
     * are redrawn because the focus highlight depends on this flag, even when the value is
     * unchanged.
     */
    var focused = false
        set(value) {
            field = value
            val prev = cursorPos
            if (!focused) cursorPos = currentPos
            notifyItemChanged(prev)
            notifyItemChanged(cursorPos)
        }

    private var todayKey = 0L
    private var railChannelId = NO_CHANNEL
    var days: List<EpgDayRail.Day> = emptyList()
        private set

    fun getDay(pos: Int): EpgDayRail.Day? = days.getOrNull(pos)

    /** @return true when the cursor moved. */
    fun moveCursor(delta: Int): Boolean {
        val next = cursorPos + delta
        // Moves past either end are refused, so the cursor stays on a valid row.
        if (next !in days.indices) return false
        val old = cursorPos
        cursorPos = next
        notifyItemChanged(old)
        notifyItemChanged(next)
        return true
    }

    /**
     * Moves the cursor directly onto the day row at [pos].
     * @return true when the cursor moved.
     */
    fun moveCursorTo(pos: Int): Boolean {
        if (pos !in days.indices || pos == cursorPos) return false
        val old = cursorPos
        cursorPos = pos
        notifyItemChanged(old)
        notifyItemChanged(pos)
        return true
    }

    /** Moves the current day row (and, unfocused, the cursor) to the day of a program position. */
    fun syncToProgram(programPos: Int) {
        // Picks the last row with programs whose first program is at or before programPos, for
        // example rows with firstPos 0, 12 and 30 and programPos 20 give row 1.
        val day = EpgDayRail.dayOfProgram(days, programPos)
        if (day < 0 || day == currentPos) return
        val oldCurrent = currentPos
        val oldCursor = cursorPos
        currentPos = day
        if (!focused) cursorPos = day
        notifyItemChanged(oldCurrent)
        notifyItemChanged(day)
        // When unfocused the cursor leaves oldCursor, so that row needs a redraw unless it was
        // already notified as the old or new current row.
        if (oldCursor != oldCurrent && oldCursor != day) notifyItemChanged(oldCursor)
    }

    fun setChannel(channel: ChannelItem) {
        // Re-selecting the same channel keeps the rail and both positions.
        if (channel.id == railChannelId) return
        railChannelId = channel.id
        val zone = AnyPlayer2Time.zone()
        val now = AnyPlayer2Time.nowMs()
        todayKey = EpgDayRail.startOfDay(now, zone)
        // A non-zero tvgRec counts as an archive, so only then do catch-up days appear. For
        // example, 3 catch-up days give 4 rows, and current is row 3, today.
        days = EpgDayRail.skeleton(now, zone, AnyPlayer2Locale.current(), channel.tvgRec != 0,
                channel.catchupDays)
        currentPos = (days.size - 1).coerceAtLeast(0)
        cursorPos = currentPos
        notifyDataSetChanged()
    }

    fun applyPrograms(programs: List<TVProgramItem>?) {
        val updated = EpgDayRail.applyPrograms(days, programs, todayKey, AnyPlayer2Time.zone(),
                AnyPlayer2Locale.current())
        // Identity check: EpgDayRail returns the very same list when no valid program applies, so
        // nothing is redrawn.
        if (updated === days) return
        // Notify only the day rows that changed; the days appended after the old rows are inserted.
        val changed = EpgDayRail.changedPositions(days, updated)
        val oldSize = days.size
        days = updated
        // Rows below the old size are updated in place. Everything from oldSize on is new and is
        // reported as an insertion, possibly of zero items.
        changed.filter { it < oldSize }.forEach(::notifyItemChanged)
        notifyItemRangeInserted(oldSize, updated.size - oldSize)
    }

    class Holder(
            val labelTv: TextView,
            val availableWidth: Int
    ) : RecyclerView.ViewHolder(labelTv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(activity)
        val labelTv = inflater.inflate(
            R.layout.item_anyplayer2_epg_day, parent, false) as TextView
        val containerWidth = parent.layoutParams?.width ?: 0
        /**
         * Only a positive fixed width is used; MATCH_PARENT and WRAP_CONTENT are negative and fall
         * back to the rail dimension.
         */
        val width = if (containerWidth > 0) containerWidth
        else parent.resources.getDimensionPixelSize(R.dimen.anyplayer2_live_date_rail_w)
        val availableWidth = width - parent.paddingLeft - parent.paddingRight
        return Holder(
                labelTv,
                availableWidth
        )
    }

    override fun onFailedToRecycleView(holder: Holder): Boolean {
        // Releases the focus animation state so the holder can be recycled anyway.
        AnyPlayer2Motion.releaseForRecycle(holder.itemView)
        return true
    }

    override fun getItemCount(): Int = days.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val day = days[position]
        val locale = AnyPlayer2Locale.current()
        val zone = AnyPlayer2Time.zone()
        // Formatting in the same zone as startOfDay keeps each key on its own date.
        holder.labelTv.text = SimpleDateFormat("dd.MM", locale).apply { timeZone = zone }
            .format(Date(day.key))
        // The compact label is short; accessibility gets the long date form.
        holder.labelTv.contentDescription = DateFormat.getDateInstance(DateFormat.LONG, locale)
            .apply { timeZone = zone }.format(Date(day.key))
        holder.labelTv.typeface = AnyPlayer2Theme.typeface(activity)
        val isFocused = focused && position == cursorPos
        val isCurrent = position == currentPos
        holder.labelTv.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = Utils.dpToPixels(8).toFloat()
            // Focus outranks current, and current outranks the plain surface.
            setColor(when {
                isFocused -> AnyPlayer2Theme.accent()
                isCurrent -> Utils.getColor(R.color.anyplayer2_surface_3)
                else -> Utils.getColor(R.color.anyplayer2_surface_1)
            })
        }
        holder.labelTv.setTextColor(when {
            isFocused -> AnyPlayer2Theme.onAccent()
            isCurrent -> Utils.getColor(R.color.anyplayer2_text_primary)
            day.hasProgram -> Utils.getColor(R.color.anyplayer2_text_secondary)
            else -> Utils.getColor(R.color.anyplayer2_text_tertiary) // dim day without programmes
        })
        val baseTextPx = holder.labelTv.resources.getDimension(R.dimen.niceplayer_tv_date_text)
        // Resetting to the base size first matters because reused holders may carry a shrunken
        // size from an earlier row.
        holder.labelTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextPx)
        // Shrink the text when it does not fit the row's available width.
        val available = holder.availableWidth - holder.labelTv.compoundPaddingLeft -
                holder.labelTv.compoundPaddingRight
        val width = holder.labelTv.paint.measureText(holder.labelTv.text.toString())
        if (available > 0 && width > available) {
            // Scales the size by the width ratio, for example a size of 20px, 100px available and
            // 125px measured give 20 × 99 / 125 = 15.84px.
            holder.labelTv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                holder.labelTv.textSize * (available - 1f) / width // 1px guard against rounding edge
            )
        }
        AnyPlayer2Motion.focusScale(holder.labelTv, isFocused, 1.02f)
    }

    /** Position of the cursor day's first program, or -1. */
    fun cursorProgramPos(): Int {
        val day = days.getOrNull(cursorPos) ?: return -1
        // Yields -1 when the cursor row has no programs.
        return if (day.hasProgram) day.firstPos else -1
    }
}
