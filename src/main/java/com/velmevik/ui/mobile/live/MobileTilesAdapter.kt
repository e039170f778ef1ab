package com.velmevik.ui.mobile.live

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.ui.activities.main.playlist.adapters.ChannelLogoCard
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.theme.AnyPlayer2LogoCard
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Live channel list rendered as a tile grid.
 *
 * Each tile is the logo card + a below-the-card channel name + the row's
 * archive/favorite/lock marks.
 */
class MobileTilesAdapter(
    private val act: Activity,
    private val onTap: (ChannelItem) -> Unit,
    private val onLongTap: (ChannelItem) -> Unit,
) : RecyclerView.Adapter<MobileTilesAdapter.ViewHolder>() {

    private val items = ArrayList<ChannelItem>()
    /**
     * -1 outlines no tile unless an item's id is -1.
     */
    private var currentChannelId = -1

    private val cardRadius: Float = act.resources.getDimension(R.dimen.anyplayer2_mobile_live_tile_radius)

    /** Outline color of the current channel's card. */
    private val currentOutline = Utils.getColor(R.color.anyplayer2_outline)
    private val outlineWidth = Utils.dpToPixels(2)

    /** Archive/lock marks are muted – lower emphasis than the favorite star. */
    private val markMuted = Utils.getColor(R.color.anyplayer2_live_channel_program)

    private val logoImageW = ChannelLogoCard.imageWidth(act.resources, R.dimen.anyplayer2_mobile_live_tile_w)
    private val logoImageH = ChannelLogoCard.imageHeight(act.resources, R.dimen.anyplayer2_mobile_live_tile_w)

    fun submit(channels: List<ChannelItem>, currentId: Int) {
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        items.clear(); items.addAll(channels); currentChannelId = currentId
        notifyDataSetChanged()
    }

    fun itemAt(position: Int): ChannelItem? = items.getOrNull(position)
    /**
     * -1 when the current channel is not in the list.
     */
    fun currentPosition(): Int = items.indexOfFirst { it.id == currentChannelId }

    /** Move the current-channel ring, refreshing only the two affected tiles. */
    fun setCurrentId(currentId: Int) {
        if (currentChannelId == currentId) return
        // The old index must be looked up before currentChannelId changes, or both lookups would
        // find the new channel and the old ring would stay drawn.
        val was = items.indexOfFirst { it.id == currentChannelId }
        currentChannelId = currentId
        val now = items.indexOfFirst { it.id == currentId }
        if (was >= 0) notifyItemChanged(was)
        if (now >= 0) notifyItemChanged(now)
    }

    override fun getItemCount(): Int = items.size

    /** Fixed tile width in pixels; 0 keeps the layout's own width. */
    private var tileWidthPx = 0

    fun setTileWidthPx(px: Int) {
        // An unchanged width skips the full rebind.
        if (tileWidthPx == px) return
        tileWidthPx = px
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(act).inflate(R.layout.item_mobile_channel_tile, parent, false)
        // The width applies only when positive; a zero width leaves the inflated layout width.
        if (tileWidthPx > 0) view.layoutParams = view.layoutParams?.also { it.width = tileWidthPx }
        val holder = ViewHolder(view, cardRadius)
        holder.itemView.setOnClickListener {
            // bindingAdapterPosition is -1 while an update is pending, and getOrNull then yields
            // null, so a tap on a stale tile does nothing.
            itemAt(holder.bindingAdapterPosition)?.let(onTap)
        }
        holder.itemView.setOnLongClickListener {
            // Returning false leaves a long press on a stale tile unconsumed.
            val item = itemAt(holder.bindingAdapterPosition) ?: return@setOnLongClickListener false
            onLongTap(item)
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An out-of-range position leaves the holder as it was.
        val item = items.getOrNull(position) ?: return
        // Holders created before a width change pick up the new width here.
        val lp = holder.itemView.layoutParams
        if (tileWidthPx > 0 && lp != null && lp.width != tileWidthPx) {
            lp.width = tileWidthPx
            holder.itemView.layoutParams = lp
        }
        holder.nameTv.text = item.title

        // A channel with logos turned off or without an icon shows just the
        // empty card.
        val logosEnabled = ChannelsView.logosEnabled()
        val art = logosEnabled && !Utils.isEmpty(item.iconUrl)
        // INVISIBLE keeps the logo's space, so the card keeps its size with or without art; the
        // marks use GONE so they collapse.
        holder.logoIv.visibility = if (art) View.VISIBLE else View.INVISIBLE
        if (art) {
            AnyPlayer2LogoCard.paint(holder.cardBg, item.imageFileName)
            Project.getProject().imageManager.putImage(item.imageFileName, holder.logoIv,
                logoImageW, logoImageH)
        } else {
            AnyPlayer2LogoCard.paint(holder.cardBg, null)
        }

        // The current channel carries the outline.
        val current = item.id == currentChannelId
        // Holders are recycled, so a non-current tile must set width 0 explicitly to clear a ring
        // left from an earlier bind.
        holder.cardBg.setStroke(if (current) outlineWidth else 0,
                                if (current) currentOutline else 0)

        // The badge row (archive / favorite / lock). A channel with no
        // archive doesn't reserve an empty slot.
        val archive = item.catchupDays != 0
        val favorite = item.isFavorite()
        val locked = !Utils.isEmpty(item.password)
        holder.archiveIv.visibility = if (archive) View.VISIBLE else View.GONE
        holder.favoriteIv.visibility = if (favorite) View.VISIBLE else View.GONE
        holder.lockIv.visibility = if (locked) View.VISIBLE else View.GONE
        // Only the marks that are shown get a gap, none before the first.
        var gapped = 0
        // Gap order follows favorite, lock, archive, whatever the layout order. With only lock and
        // archive shown, lock gets 0 and archive gets the gap.
        if (favorite) { setMarkGap(holder.favoriteIv, gapped); gapped++ }
        if (locked) { setMarkGap(holder.lockIv, gapped); gapped++ }
        if (archive) setMarkGap(holder.archiveIv, gapped)
        // Mark palette: archive/lock muted, favorite in the theme accent.
        holder.archiveIv.setColorFilter(markMuted)
        holder.lockIv.setColorFilter(markMuted)
        holder.favoriteIv.setColorFilter(AnyPlayer2Theme.accent())
    }

    /** Gap between the marks that are shown, none before the first. */
    private fun setMarkGap(view: View, index: Int) {
        // This cast requires every mark's parent to be a LinearLayout.
        val lp = view.layoutParams as LinearLayout.LayoutParams
        lp.marginStart = if (index == 0) 0
                         else act.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_tile_mark_gap)
        view.layoutParams = lp
    }

    class ViewHolder(view: View, radius: Float) : RecyclerView.ViewHolder(view) {
        val cardFl: View = view.findViewById(R.id.cardFl_MobileChannelTile)
        val logoIv: ImageRView = view.findViewById(R.id.logoIv_MobileChannelTile)
        val nameTv: TextView = view.findViewById(R.id.nameTv_MobileChannelTile)
        val marksLl: LinearLayout = view.findViewById(R.id.marksLl_MobileChannelTile)
        val archiveIv: ImageView = view.findViewById(R.id.archiveIv_MobileChannelTile)
        val favoriteIv: ImageView = view.findViewById(R.id.favoriteIv_MobileChannelTile)
        val lockIv: ImageView = view.findViewById(R.id.lockIv_MobileChannelTile)

        /**
         * One rounded card background for the whole tile; the current-channel
         * outline is drawn on it, so the ring follows the rounded corners.
         */
        val cardBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
        }

        init { cardFl.background = cardBg }
    }
}
