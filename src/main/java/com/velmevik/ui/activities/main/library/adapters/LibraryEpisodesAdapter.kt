/*
 * Binds a list of episode rows to one layout, showing the episode number, title, and either watch
 * progress or running time, plus a description under the current row. The adapter keeps its state
 * in fields that the caller sets: the rows, the watch marks, the checked position, whether the
 * list has focus, and the numbering style. None of these setters notify the RecyclerView, so the
 * caller refreshes the list afterwards. During binding, the checked row gets a fill colour, and
 * the accent outline, the accent progress colour and the scale appear only while the list also has
 * focus. Progress text turns the mark's resume position and the recorded duration into elapsed and
 * remaining labels.
 */
package com.velmevik.ui.activities.main.library.adapters

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.library.LibraryContinueLabels
import com.velmevik.ui.activities.main.library.LibraryEpisodeLabels
import com.velmevik.ui.activities.main.library.LibraryEpisodeMarks
import com.velmevik.ui.activities.main.library.LibraryEpisodeRow
import com.velmevik.ui.activities.main.library.LibraryTileProgressColorPolicy
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.math.roundToInt

class LibraryEpisodesAdapter(private val act: Activity) : FastRecyclerViewAdapter<LibraryEpisodesAdapter.ViewHolder>() {
    companion object {
        const val N = "LibraryEpisodesAdapter"
        /**
         * Used to turn the resume position in milliseconds into whole minutes.
         */
        private const val MINUTE_MS = 60_000L
    }

    private var rows: List<LibraryEpisodeRow> = emptyList()
    private var marks: LibraryEpisodeMarks? = null
    /**
     * The position is not range-checked. A value outside rows highlights no row, and getCheckedRow
     * then returns null.
     */
    private var checkedPos: Int = 0
    private var focusedHere: Boolean = false
    private var seasonPrefixed: Boolean = true
    /**
     * Sizes and colours are resolved once, when the adapter is built, while the accent colour is
     * read again on each bind.
     */
    private val rowRadius = Utils.dpToPixels(8).toFloat()
    private val selectedFill = Utils.getColor(R.color.anyplayer2_surface_2)
    private val strokeWidth = Utils.dpToPixels(1)
    private val outline = Utils.getColor(R.color.anyplayer2_outline)
    private val textTertiary = Utils.getColor(R.color.anyplayer2_text_tertiary)
    private val textSecondary = Utils.getColor(R.color.anyplayer2_text_secondary)
    private val textPrimary = Utils.getColor(R.color.anyplayer2_text_primary)

    fun setRows(rows: List<LibraryEpisodeRow>?) {
        this.rows = rows ?: emptyList()
    }

    fun setMarks(marks: LibraryEpisodeMarks?) {
        this.marks = marks
    }

    fun setChecked(pos: Int) {
        checkedPos = pos
    }

    fun checkedPos(): Int = checkedPos

    fun setSeasonPrefixed(prefixed: Boolean) {
        seasonPrefixed = prefixed
    }

    fun setFocusedHere(focused: Boolean) {
        focusedHere = focused
    }

    fun getRow(pos: Int): LibraryEpisodeRow? = rows.getOrNull(pos)

    fun getCheckedRow(): LibraryEpisodeRow? = rows.getOrNull(checkedPos)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(act).inflate(R.layout.item_anyplayer2_library_episode, parent, false),
            rowRadius
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val row = rows.getOrNull(position) ?: return
        val selected = position == checkedPos
        val regular = AnyPlayer2Theme.typeface(act)
        holder.numTv.typeface = regular
        holder.titleTv.setTypeface(regular, Typeface.BOLD)
        holder.durTv.typeface = regular
        holder.detailsTv.typeface = regular

        // Rows hold 0-based indexes but marks are looked up by 1-based season and episode numbers.
        // For example, seasonIndex 0 and episodeIndex 4 look up (1, 5).
        val mark = marks?.of(row.seasonIndex + 1, row.episodeIndex + 1)
        // Progress text is built only for a started mark; otherwise the duration label falls back
        // to the item's length.
        val progress = if (mark != null && mark.started) progressText(row, mark) else null
        // Without the season prefix only the episode number is shown, so episodeIndex 4 displays
        // as "5".
        holder.numTv.text = if (seasonPrefixed) row.label else (row.episodeIndex + 1).toString()
        holder.titleTv.text = LibraryEpisodeLabels.realText(row.item.name)

        val length = Utils.orEmpty(row.item.length)
        // A length that is empty or contains "None" counts as missing.
        val hasLength = !Utils.isEmpty(length) && !length.contains("None")
        holder.durTv.text = progress ?: when {
            hasLength -> length
            else -> ""
        }
        // The label is hidden only when there is neither progress nor a usable length. If either
        // is present it stays visible.
        holder.durTv.visibility = if (progress == null && !hasLength) View.GONE else View.VISIBLE

        // Holders are reused across positions, so the fill and the stroke are both set on every
        // bind. The stroke has width 0 unless this row is checked while the list has focus.
        holder.rowBg.setColor(if (selected) selectedFill else Color.TRANSPARENT)
        holder.rowBg.setStroke(
            if (selected && focusedHere) strokeWidth else 0,
            if (selected && focusedHere) AnyPlayer2Theme.accent() else Color.TRANSPARENT
        )
        holder.numTv.setTextColor(if (selected) textSecondary else textTertiary)
        holder.titleTv.setTextColor(if (selected) textPrimary else textSecondary)
        bindProgress(holder, mark, selected && focusedHere)
        AnyPlayer2Motion.focusScale(holder.itemView, selected && focusedHere, 1.02f)

        val details = Utils.orEmpty(row.item.description)
        // The description panel opens only under the checked row when it has text. In the other
        // cases detailsTv is not rewritten, only hidden.
        if (!selected || Utils.isEmpty(details)) {
            holder.detailsLl.visibility = View.GONE
            return
        }
        holder.detailsLl.visibility = View.VISIBLE
        holder.detailsTv.text = details
    }

    /**
     * The bar becomes INVISIBLE rather than GONE, so it keeps its layout space. With max set to
     * 1000, progressPermille maps directly, so 250 fills a quarter of the bar.
     */
    private fun bindProgress(holder: ViewHolder, mark: LibraryEpisodeMarks.Mark?, onAccent: Boolean) {
        if (mark == null || !mark.started) {
            holder.progressPb.visibility = View.INVISIBLE
            return
        }
        holder.progressPb.max = 1000
        holder.progressPb.progress = mark.progressPermille
        holder.progressPb.progressTintList = ColorStateList.valueOf(
            LibraryTileProgressColorPolicy.color(
                AnyPlayer2Theme.accent(),
                textPrimary,
                onAccent
            )
        )
        holder.progressPb.progressBackgroundTintList = ColorStateList.valueOf(outline)
        holder.progressPb.visibility = View.VISIBLE
    }

    private fun progressText(row: LibraryEpisodeRow, mark: LibraryEpisodeMarks.Mark): String {
        val minuteFormat = IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_duration_min)
        val hourFormat = IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_duration_hour)
        // Rounded to the nearest minute and clamped at zero. For example, 100_000 ms is about 1.67
        // minutes and shows as 2.
        val elapsedMinutes = (mark.resumeMs / MINUTE_MS.toDouble()).roundToInt().coerceAtLeast(0)
        val elapsed = LibraryContinueLabels.duration(elapsedMinutes, minuteFormat, hourFormat)
        // If there is no record for this episode, the duration is 0, which is passed on to
        // minutesLeft.
        val durationMs = marks?.recordOf(row.seasonIndex + 1, row.episodeIndex + 1)?.duration ?: 0L
        val left = LibraryContinueLabels.minutesLeft(mark.resumeMs, durationMs)
        // When no time is left, only the elapsed time is shown; otherwise the label shows both
        // elapsed and remaining time.
        if (left <= 0) {
            return IPTVApplication.getStringUI(R.string.niceplayer_library_episode_progress, elapsed)
        }
        val remaining = LibraryContinueLabels.duration(left, minuteFormat, hourFormat)
        return IPTVApplication.getStringUI(
            R.string.niceplayer_library_episode_progress_left,
            elapsed,
            remaining
        )
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Builds a rounded rectangle with the radius given by the adapter and sets it as the row
     * background. onBindViewHolder then changes only its fill and stroke.
     */
    class ViewHolder(view: View, rowRadius: Float) : RecyclerView.ViewHolder(view) {
        val mainLl: LinearLayout = view.findViewById(R.id.mainLl_AnyPlayer2LibraryEpisode)
        val numTv: TextView = view.findViewById(R.id.numTv_AnyPlayer2LibraryEpisode)
        val titleTv: TextView = view.findViewById(R.id.titleTv_AnyPlayer2LibraryEpisode)
        val durTv: TextView = view.findViewById(R.id.durTv_AnyPlayer2LibraryEpisode)
        val detailsLl: LinearLayout = view.findViewById(R.id.detailsLl_AnyPlayer2LibraryEpisode)
        val detailsTv: TextView = view.findViewById(R.id.detailsTv_AnyPlayer2LibraryEpisode)
        val progressPb: ProgressBar = view.findViewById(R.id.progressPb_AnyPlayer2LibraryEpisode)
        val rowBg: GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = rowRadius
        }

        init {
            mainLl.background = rowBg
        }
    }
}
