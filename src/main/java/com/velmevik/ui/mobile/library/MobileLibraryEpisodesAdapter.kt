/*
 * The list is replaced as a whole by submit, and each bind works out a row's state from its label.
 * The label is "watched" when it equals the localized watched string, "partial" for any other
 * non-empty value, and neither when it is empty. A watched row shows a check mark. A partial row
 * shows a resume bar and a filled background. Colours are fetched once, and the progress bar is
 * handed them as "#AARRGGBB" strings built by colorStr.
 */
package com.velmevik.ui.mobile.library

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.library.LibraryEpisodeLabels
import com.velmevik.ui.activities.main.library.LibraryEpisodeRow
import com.velmevik.ui.activities.main.library.LibraryTitlePanelFacts
import com.velmevik.ui.controls.progressbar.NVProgressBarShort
import com.velmevik.ui.theme.AnyPlayer2Theme

import java.util.Locale

/**
 * The episodes list of the mobile title screen: one row per episode with a number, the episode
 * title, a value to the right, a watched mark, and resume progress for a partly watched episode,
 * whose row is also highlighted.
 */
class MobileLibraryEpisodesAdapter(
    private val act: Activity,
    private val onEpisode: (LibraryEpisodeRow) -> Unit
) : RecyclerView.Adapter<MobileLibraryEpisodesAdapter.ViewHolder>() {

    /**
     * Each holder makes a rounded rectangle and sets it as the row background once. Binding then
     * only changes its colour.
     */
    class ViewHolder(view: View, radius: Float) : RecyclerView.ViewHolder(view) {
        val numTv: TextView = view.findViewById(R.id.numTv_MobileLibraryEpisode)
        val titleTv: TextView = view.findViewById(R.id.titleTv_MobileLibraryEpisode)
        val valueTv: TextView = view.findViewById(R.id.valueTv_MobileLibraryEpisode)
        val markTv: TextView = view.findViewById(R.id.markTv_MobileLibraryEpisode)
        val resumePb: NVProgressBarShort = view.findViewById(R.id.resumePb_MobileLibraryEpisode)
        val rowBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
        }

        init {
            view.background = rowBg
        }
    }

    private val rows = ArrayList<LibraryEpisodeRow>()
    /**
     * 9 dp is turned into pixels once and shared by every holder.
     */
    private val rowRadius: Float = Utils.dpToPixels(9).toFloat()
    private val currentSurface: Int = Utils.getColor(R.color.anyplayer2_mobile_selected_surface)
    /**
     * Kept as a string because the progress bar's colour setters are given strings.
     */
    private val barBgColor: String = colorStr(Utils.getColor(R.color.anyplayer2_live_channel_program_bar))

    fun submit(episodes: List<LibraryEpisodeRow>) {
        rows.clear()
        rows.addAll(episodes)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(act).inflate(R.layout.item_mobile_library_episode, parent, false)
        val holder = ViewHolder(view, rowRadius)
        // The position is read when the tap happens. NO_POSITION (-1) gives null from getOrNull,
        // so onEpisode is not called.
        view.setOnClickListener {
            rows.getOrNull(holder.bindingAdapterPosition)?.let(onEpisode)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows.getOrNull(position) ?: return
        // episodeIndex starts at zero, so index 0 is shown as "1".
        holder.numTv.text = (row.episodeIndex + 1).toString()
        holder.titleTv.text = LibraryEpisodeLabels.realText(row.item.getName())
        holder.valueTv.text = LibraryTitlePanelFacts.real(row.item.getLength())
        // This matches against the string for the current UI language, so the label must be built
        // from that same resource.
        val watched = row.label.isNotEmpty()
                && row.label == IPTVApplication.getStringUI(R.string.anyplayer2_vodplayer_episode_watched)
        val partial = row.label.isNotEmpty() && !watched
        holder.markTv.visibility = if (watched) View.VISIBLE else View.GONE
        // The text and colour are set on every bind, even when the mark is hidden, so a recycled
        // holder never keeps stale values.
        holder.markTv.text = CHECK
        holder.markTv.setTextColor(AnyPlayer2Theme.accent())
        holder.resumePb.visibility = if (partial) View.VISIBLE else View.GONE
        // Bar colours and progress are set only for partial rows. In other rows the bar is hidden,
        // so its leftover values never show.
        if (partial) {
            holder.resumePb.setBgColor(barBgColor)
            holder.resumePb.setProgressColor(colorStr(AnyPlayer2Theme.accent()))
            holder.resumePb.setProgress(row.item.getProgress())
        }
        // Non-partial rows are reset to transparent, so a recycled holder does not keep a
        // highlight.
        holder.rowBg.setColor(if (partial) currentSurface else Color.TRANSPARENT)
    }

    private companion object {
        const val CHECK = "\u2713"

        /**
         * %08X prints the Int as eight unsigned hex digits, so opaque 0xFF112233 (negative as an
         * Int) gives "#FF112233". Locale.ENGLISH keeps the digits ASCII.
         */
        fun colorStr(color: Int): String =
            String.format(Locale.ENGLISH, "#%08X", color)
    }
}
