/*
 * Binds each row of a channel list from the shared ChannelsManager, reading the channel, the
 * current position and the selected position there on every bind. A full bind maps the adapter
 * position through the FastRecyclerView's reverse correction, then sets the title, badges, logo
 * and number, paints the row background and text colours, and ends with the live programme title
 * and its progress bar. A bind that carries the dpad selection payload repaints only the
 * background and colours. The UI mode in activeUI decides what is painted, and setActiveUI forces
 * a full refresh only when the mode-2 or mode-7 test changes.
 */
package com.velmevik.ui.activities.main.playlist.adapters

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.progressbar.NVProgressBarShort
import com.velmevik.ui.controls.recycler.FastRecyclerView
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter
import com.velmevik.ui.theme.AnyPlayer2LogoCard
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme
import com.velmevik.ui.theme.LiveRowNumberColor

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Binding requires mRecyclerView to be a FastRecyclerView, because correct() casts it with a plain
 * as.
 */
class ChannelsAdapter(private val act: Activity) : FastRecyclerViewAdapter<ChannelsAdapter.ViewHolder>() {

    companion object {
        const val TAG = "ChannelsAdapter"
    }

    /**
     * Each holder owns its own two GradientDrawables, so setColor and setStroke on one row never
     * repaint another row.
     */
    class ViewHolder(view: View, rowRadius: Float, logoRadius: Float) : RecyclerView.ViewHolder(view) {
        val mainCl: ConstraintLayout = view.findViewById(R.id.mainCl_ChannelsListSputnikItem)
        /**
         * The first child of mainCl carries the row's minimum height that rowMinHeight computes.
         */
        val content: View = mainCl.getChildAt(0)
        val iconFl: View? = view.findViewById(R.id.iconFl_ChannelsListSputnikItem)
        val iconIv: ImageRView = view.findViewById(R.id.iconIv_ChannelsListSputnikItem)
        val titleTv: TextView = view.findViewById(R.id.titleTv_ChannelsListSputnikItem)
        val archiveIv: ImageView = view.findViewById(R.id.archiveIv_ChannelsListSputnikItem)
        val favoritesIv: ImageView = view.findViewById(R.id.favoritesIv_ChannelsListSputnikItem)
        val passwordIv: ImageView = view.findViewById(R.id.passwordIv_ChannelsListSputnikItem)
        val numberTv: TextView = view.findViewById(R.id.numberTv_ChannelsListSputnikItem)
        val detailsTv: TextView = view.findViewById(R.id.detailsTv_ChannelsListSputnikItem)
        val timePb: NVProgressBarShort = view.findViewById(R.id.timePb_ChannelsListSputnikItem)

        val rowBg: GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = rowRadius
        }

        val logoBg: GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = logoRadius
        }

        /**
         * Holds the corrected position of the last full bind that found a channel, and stays -1
         * until then; the payload bind compares against it to spot a recycled holder.
         */
        var contentPosition: Int = -1

        init {
            mainCl.background = rowBg
            iconFl?.background = logoBg
        }
    }

    /**
     * Mode 2 is the only mode that paints the selection, and mode 7 dims the current and selected
     * rows.
     */
    private var activeUI = 0

    // The progress bar takes its colours as #AARRGGBB strings; the formatted values are
    // cached per theme colour instead of being formatted on every bind.
    private var barAccent = 0
    private var barOnAccent = 0
    private var barAccentStr = ""
    private var barOnAccentStr = ""
    private var barOnAccentBgStr = ""

    /**
     * Rows are rebound only when the mode-2 test or the mode-7 test flips; for example 2 to 5
     * refreshes, while 5 to 6 does not.
     */
    fun setActiveUI(value: Int) {
        val oldCondensed = activeUI != 2
        val oldDimmed = activeUI == 7
        activeUI = value
        if (oldCondensed != (activeUI != 2) ||
            oldDimmed != (activeUI == 7)) notifyDataSetChanged()
    }

    private fun dimmed() = activeUI == 7

    // Geometry and colours are resolved once per adapter.
    private val rowRadius = Utils.dpToPixels(8).toFloat()
    private val logoRadius = Utils.dpToPixels(6).toFloat()
    private val strokeWidth = Utils.dpToPixels(1)
    /**
     * Rows are stretched from 56 dp up to 72 dp, with a 3 dp gap counted per row, in rowMinHeight.
     */
    private val normalRowHeight = Utils.dpToPixels(56)
    private val maximumRowHeight = Utils.dpToPixels(72)
    private val rowGap = Utils.dpToPixels(3)

    private val surface2 = Utils.getColor(R.color.anyplayer2_surface_2)
    private val textPrimary = Utils.getColor(R.color.anyplayer2_text_primary)
    private val textSecondary = Utils.getColor(R.color.anyplayer2_live_channel_program)
    private val dimText = Utils.getColor(R.color.anyplayer2_live_channel_dim)
    private val dimSurface = Utils.getColor(R.color.anyplayer2_live_channel_dim_surface)
    /**
     * Stored already formatted, because the timeline bar takes its colours as strings.
     */
    private val barBgColor = colorStr(Utils.getColor(R.color.anyplayer2_live_channel_program_bar))
    private val barProgressColor = colorStr(Utils.getColor(R.color.anyplayer2_live_channel_program_progress))
    private val noProgramText = IPTVApplication.getStringUI(R.string.no_tv_program)

    private val logoImageW: Int
    private val logoImageH: Int

    init {
        // Logo thumbnails are loaded at the logo card's image size.
        logoImageW = ChannelLogoCard.imageWidth(act.resources)
        logoImageH = ChannelLogoCard.imageHeight(act.resources)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(act).inflate(R.layout.item_channels_list, parent, false)
        val vh = ViewHolder(v, rowRadius, logoRadius)
        vh.content.minimumHeight = rowMinHeight()
        // The logo card geometry does not depend on the row, so it is applied once per holder.
        ChannelLogoCard.apply(vh.iconFl, act.resources)
        return vh
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Reapplied on every bind, because the list's visible height and the channel count can
        // change after the holder was created.
        holder.content.minimumHeight = rowMinHeight()
        val pos = correct(position)

        // With no channel at this position the bind stops early, so the holder keeps its previous
        // views and contentPosition.
        val channel = ChannelsManager.shared().getChannelByPos(pos) ?: return
        holder.contentPosition = pos
        holder.titleTv.text = channel.title

        // Condensed modes hide the service badges, logo, number and programme details.
        val condensed = !LiveChannelRowPresentation.showsProgramme(activeUI)
        holder.archiveIv.visibility = if (condensed || channel.catchupDays == 0) View.GONE else View.VISIBLE
        holder.favoritesIv.visibility = if (condensed || !channel.isFavorite) View.GONE else View.VISIBLE
        holder.passwordIv.visibility = if (condensed || Utils.isEmpty(channel.password)) View.GONE else View.VISIBLE

        // Channel logo: only when not condensed, only when the user enabled it, and only
        // when the channel actually has one.
        val showLogos = !condensed && ChannelsView.logosEnabled() && !Utils.isEmpty(channel.iconUrl)
        holder.iconFl?.visibility = if (showLogos) View.VISIBLE else View.GONE

        // Channel number: shown only when not condensed and numbers are enabled.
        ChannelsManager.shared().ensureChannelNumbers()
        holder.numberTv.text = channel.numUIStr
        holder.numberTv.visibility =
            if (condensed || !ChannelsView.numbersEnabled()) View.GONE else View.VISIBLE

        // The background is painted in every mode, including the condensed ones.
        applyRowBackground(holder, pos)

        if (showLogos) {
            // Paint the logo tile and pad it for this image before loading the logo.
            val logoPath = channel.imageFileName
            AnyPlayer2LogoCard.paint(holder.logoBg, logoPath)
            AnyPlayer2LogoCard.applyPadding(holder.iconFl, logoPath)
            Project.getProject().imageManager.putImage(logoPath, holder.iconIv, logoImageW, logoImageH)
        }

        // Text uses the on-accent palette exactly when applyRowBackground fills the row with the
        // accent colour.
        applyRowColors(holder, selectedHere(pos))

        // Condensed rows show no programme or timeline.
        if (condensed) {
            holder.detailsTv.visibility = View.GONE
            holder.timePb.visibility = View.GONE
            return
        }

        val epg = channel.getTVProgramLive()
        holder.detailsTv.visibility = View.VISIBLE
        // Show the live programme, or the placeholder with the timeline hidden when there is none.
        holder.detailsTv.text = epg?.title ?: noProgramText
        // INVISIBLE rather than GONE keeps the bar's space, so rows with and without a programme
        // lay out alike.
        holder.timePb.visibility = if (epg == null) View.INVISIBLE else View.VISIBLE
        holder.timePb.progress = epg?.progressLive ?: 0f
    }

    // The selection payload repaints only the row background and colours; a holder that
    // now shows another position gets a full bind.
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The payload list is searched, so the fast path is taken even when other payloads arrive
        // with it.
        if (payloads.contains("fast_recycler_standard_dpad_selection")) {
            val pos = correct(position)
            // A holder recycled to another position has stale title and logo, so it needs the full
            // bind.
            if (holder.contentPosition != pos) {
                onBindViewHolder(holder, position)
                return
            }
            applyRowBackground(holder, pos)
            applyRowColors(holder, selectedHere(pos))
            return
        }
        // Every other payload list, including an empty one, goes to the base adapter.
        super.onBindViewHolder(holder, position, payloads)
    }

    // The selection is painted only while the channel list UI (mode 2) is active.
    private fun selectedHere(pos: Int) =
        activeUI == 2 &&
            ChannelsManager.shared().getSelectedPos() == pos

    /**
     * Cases: current and selected in mode 2 gives an accent fill with no outline; current only
     * gives surface2 (dimSurface in mode 7) with a 1 dp accent outline; selected outside mode 2
     * gives surface2 with no outline; neither gives colour 0.
     */
    private fun applyRowBackground(vh: ViewHolder, pos: Int) {
        val current = ChannelsManager.shared().getCurrentPos() == pos
        val selected = ChannelsManager.shared().getSelectedPos() == pos
        val showSelection = activeUI == 2

        val background = when {
            // The selected row takes the accent colour only in the channel list UI.
            selected && showSelection -> AnyPlayer2Theme.accent()
            current || selected -> if (dimmed()) dimSurface else surface2
            else -> 0
        }
        vh.rowBg.setColor(background)
        // The current row gets an accent outline unless it is the accent-filled selected row.
        val focusedCurrent = current && (!selected || !showSelection)
        vh.rowBg.setStroke(
            if (focusedCurrent) strokeWidth else 0,
            if (focusedCurrent) AnyPlayer2Theme.accent() else 0
        )

        // Only the row selected in mode 2 is asked to scale, with a factor of 1.02.
        AnyPlayer2Motion.focusScale(vh.mainCl, selected && showSelection, 1.02f)
    }

    private fun applyRowColors(vh: ViewHolder, onAccent: Boolean) {
        val accentText = AnyPlayer2Theme.onAccent()
        vh.numberTv.setTextColor(LiveRowNumberColor.color(onAccent, textSecondary))
        vh.titleTv.setTextColor(
            if (onAccent) accentText
            else if (dimmed()) dimText else textPrimary
        )
        vh.detailsTv.setTextColor(
            if (onAccent) accentText
            else textSecondary
        )
        vh.detailsTv.alpha = if (onAccent) 0.80f else 1f
        // The bar's radii are reset on each bind along with its colours.
        vh.timePb.minRadius = 0.02f
        vh.timePb.maxRadius = 0.98f
        vh.timePb.setBgColor(if (onAccent) onAccentBarBg() else barBgColor)
        vh.timePb.setProgressColor(if (onAccent) onAccentStr() else barProgressColor)
    }

    private fun accentStr(): String {
        val accent = AnyPlayer2Theme.accent()
        if (accent != barAccent) {
            barAccent = accent
            barAccentStr = colorStr(accent)
        }

        return barAccentStr
    }

    private fun onAccentStr(): String {
        cacheOnAccent()
        return barOnAccentStr
    }

    private fun onAccentBarBg(): String {
        cacheOnAccent()
        return barOnAccentBgStr
    }

    /**
     * Both strings are rebuilt only when the theme's on-accent colour differs from the cached one.
     * The background keeps the colour's RGB at alpha 68 of 255, so white 0xFFFFFFFF becomes
     * "#44FFFFFF".
     */
    private fun cacheOnAccent() {
        val onAccent = AnyPlayer2Theme.onAccent()
        if (onAccent == barOnAccent) return

        barOnAccent = onAccent
        barOnAccentStr = colorStr(onAccent)
        barOnAccentBgStr = colorStr(
            Color.argb(
                68,
                Color.red(onAccent),
                Color.green(onAccent),
                Color.blue(onAccent)
            )
        )
    }

    /**
     * %08X prints the int's 32 bits as eight hex digits, so negative ARGB values such as opaque
     * black give "#FF000000"; Locale.ENGLISH keeps the digits ASCII.
     */
    private fun colorStr(color: Int) = String.format(Locale.ENGLISH, "#%08X", color)

    /**
     * The cast throws if the adapter is not attached to a FastRecyclerView.
     */
    private fun correct(position: Int): Int {
        val recyclerView = mRecyclerView as FastRecyclerView
        return recyclerView.reverseCorrection(position)
    }

    override fun getItemCount(): Int {
        return ChannelsManager.shared().channelsQty
    }

    // Shares the visible list height among the channels that fit, between the normal and
    // the maximum row height.
    private fun rowMinHeight(): Int {
        // Before the adapter is attached to a FastRecyclerView, rows fall back to the normal
        // height.
        val recyclerView = mRecyclerView as? FastRecyclerView ?: return normalRowHeight
        val channels = itemCount
        val visibleRect = Rect()
        // When no part of the list is on screen, getGlobalVisibleRect returns false and the full
        // view height is used instead.
        val visible = if (recyclerView.getGlobalVisibleRect(visibleRect))
            min(recyclerView.height, visibleRect.height())
        else recyclerView.height
        // The top padding and the dpad bottom padding are not shared among rows.
        val available = visible - recyclerView.paddingTop -
            recyclerView.standardDpadBasePaddingBottom

        // Example with 56 px normal rows and a 3 px gap: 600 px available fits 600/59 = 10 rows;
        // with 50 channels that gives 600/10 - 3 = 57 px, and with 4 channels 600/4 - 3 = 147 px,
        // clamped to 72. With only 30 px available, max(1, 0) gives 1 row of 27 px, raised to 56.
        val share = if (channels <= 0 || available <= 0) normalRowHeight else {
            val fittingRows = max(1, available / (normalRowHeight + rowGap))
            val visibleRows = min(channels, fittingRows)
            val distributed = available / visibleRows - rowGap
            distributed.coerceIn(normalRowHeight, maximumRowHeight)
        }

        return share
    }
}
