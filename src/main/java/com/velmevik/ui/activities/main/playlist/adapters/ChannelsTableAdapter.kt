/*
 * Lays out the channel list as a grid: each RecyclerView row is a horizontal LinearLayout of
 * square tiles, and each tile shows one channel fetched by position from ChannelsManager. Column
 * count, row height and tile side can be changed at runtime, and on-screen rows pick up new values
 * when they are next bound. Row holders are built with maxCols tiles, and tiles beyond the current
 * column count are hidden. A full bind fills each tile's text, icons and logo and then paints its
 * colors, while a bind carrying the dpad-selection payload only repaints visible tiles.
 */
package com.velmevik.ui.activities.main.playlist.adapters

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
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
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.recycler.FastRecyclerView
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter
import com.velmevik.ui.theme.AnyPlayer2LogoCard
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.math.max

class ChannelsTableAdapter(
        private val act: Activity,
        cols: Int
) : FastRecyclerViewAdapter<ChannelsTableAdapter.ViewHolder>() {

    private var activeUI = 0
    /**
     * Kept at least 1 so that getItemCount and the channel index arithmetic in the binds never
     * divide or multiply by zero columns.
     */
    private var cols = cols.coerceAtLeast(1)
    /**
     * Only ever grows and sets how many tiles each new row holds; for example, setCols(4) then
     * setCols(3) leaves it at 4, so rows keep four tiles and hide the fourth.
     */
    private var maxCols = this.cols
    /**
     * Stays WRAP_CONTENT until setRowHeight supplies a pixel height.
     */
    private var rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    private var tileSide = Utils.dpToPixels(TILE_SIDE_DP)
    private val tileGap = Utils.dpToPixels(TILE_GAP_DP)
    private val cellRadius = Utils.dpToPixels(CELL_RADIUS_DP).toFloat()
    private val cardRadius = Utils.dpToPixels(CARD_RADIUS_DP).toFloat()
    private val cardStroke = Utils.dpToPixels(CARD_STROKE_DP)
    private val currentCellColor = Utils.getColor(R.color.anyplayer2_surface_2)
    private val titleColor = Utils.getColor(R.color.anyplayer2_text_secondary)

    /**
     * Tiles are in left-to-right order, so a tile's index in the list is its column within the
     * row.
     */
    class ViewHolder(
            val mainCl: LinearLayout,
            val tiles: List<Tile>
    ) : RecyclerView.ViewHolder(mainCl)

    /**
     * Each tile gets its own GradientDrawable for the cell and for the logo card, so paintTile can
     * recolor one tile without affecting the others.
     */
    class Tile(
            val root: View,
            cellRadius: Float,
            cardRadius: Float
    ) {
        val logoCl: View = root.findViewById(R.id.logoCl_AnyPlayer2ChannelTile)
        val logoIv: ImageRView = root.findViewById(R.id.logoIv_AnyPlayer2ChannelTile)
        val numberTv: TextView = root.findViewById(R.id.numberTv_AnyPlayer2ChannelTile)
        val titleTv: TextView = root.findViewById(R.id.titleTv_AnyPlayer2ChannelTile)
        val favoritesIv: ImageView = root.findViewById(R.id.favoritesIv_AnyPlayer2ChannelTile)
        val passwordIv: ImageView = root.findViewById(R.id.passwordIv_AnyPlayer2ChannelTile)
        val cellBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cellRadius
        }
        val cardBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cardRadius
        }

        init {
            root.background = cellBg
            logoCl.background = cardBg
        }
    }

    fun setActiveUI(activeUI: Int) {
        this.activeUI = activeUI
    }

    /**
     * Only stores the value: getItemCount follows it at once, but rows already laid out keep their
     * tiles until they are bound again.
     */
    fun setCols(cols: Int) {
        this.cols = cols.coerceAtLeast(1)
        maxCols = max(maxCols, this.cols)
    }

    fun cols(): Int = cols

    // Holders are typed by the tile count they were built with, so rows built before maxCols grew
    // are not reused for wider rows.
    override fun getItemViewType(position: Int): Int = maxCols

    /**
     * Returns true only when the height actually changed, so callers can skip a refresh when it
     * did not.
     */
    fun setRowHeight(height: Int): Boolean {
        if (rowHeight == height) {
            return false
        }
        rowHeight = height
        return true
    }

    /**
     * A zero or negative side is ignored and reported as no change, in the same way as an
     * unchanged side.
     */
    fun setTileSide(side: Int): Boolean {
        if (side <= 0 || tileSide == side) {
            return false
        }
        tileSide = side
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(act)
        val row = inflater.inflate(R.layout.item_channels_table, parent, false) as LinearLayout
        // Clipping is turned off so that a tile enlarged by focusScale in paintTile can draw past
        // the row's bounds.
        row.clipChildren = false
        row.clipToPadding = false
        row.gravity = Gravity.TOP
        val tiles = ArrayList<Tile>(maxCols)

        repeat(maxCols) { index ->
            val tileView = inflater.inflate(R.layout.item_anyplayer2_channel_tile, row, false)
            val tileLp = tileView.layoutParams as LinearLayout.LayoutParams
            // Zero weight keeps every tile at its fixed side instead of stretching it to fill the
            // row.
            tileLp.weight = 0f
            // The last tile gets no end margin, so n tiles span n*side + (n-1)*gap; with the
            // defaults and 4 columns, that is 4*135 + 3*12 = 576 dp.
            tileLp.marginEnd = if (index == maxCols - 1) 0 else tileGap
            applyTileSide(tileView)
            row.addView(tileView)
            tiles.add(Tile(tileView, cellRadius, cardRadius))
        }

        return ViewHolder(row, tiles)
    }

    /**
     * Reassigns layout params only when the size differs, so a bind with an unchanged side does
     * not request a new layout.
     */
    private fun applyTileSide(view: View) {
        val lp = view.layoutParams as LinearLayout.LayoutParams
        if (lp.width == tileSide && lp.height == tileSide) {
            return
        }
        lp.width = tileSide
        lp.height = tileSide
        view.layoutParams = lp
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        var lp = holder.mainCl.layoutParams
        // Layout params can be null before the row is attached, in which case the height is left
        // for a later bind.
        if (lp != null && lp.height != rowHeight) {
            lp.height = rowHeight
            holder.mainCl.layoutParams = lp
        }
        holder.tiles.forEach { applyTileSide(it.root) }

        val recyclerView = mRecyclerView as FastRecyclerView
        // The row index comes from the FastRecyclerView's reverseCorrection of the adapter
        // position, and the row's first channel is cols*row; for example, with 4 columns, row 2
        // and tile 1 show channel 9.
        val row = recyclerView.reverseCorrection(position)

        holder.tiles.forEachIndexed { index, tile ->
            if (index >= cols) {
                // Surplus tiles left over from a wider maxCols are GONE, so they take up no space.
                tile.root.visibility = View.GONE
                return@forEachIndexed
            }

            val channelPos = cols * row + index
            val channelItem = ChannelsManager.shared().getChannelByPos(channelPos)
            if (channelItem == null) {
                // Tiles past the end of the list are INVISIBLE rather than GONE, so the last
                // partial row stays aligned with the columns above it.
                tile.root.visibility = View.INVISIBLE
                return@forEachIndexed
            }

            tile.root.visibility = View.VISIBLE
            bindTile(tile, channelItem, channelPos)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any bind without the dpad-selection payload is passed to the base class handling.
        if (!payloads.contains("fast_recycler_standard_dpad_selection")) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        val recyclerView = mRecyclerView as FastRecyclerView
        val row = recyclerView.reverseCorrection(position)

        holder.tiles.forEachIndexed { index, tile ->
            if (index >= cols || tile.root.visibility != View.VISIBLE) {
                return@forEachIndexed
            }

            val channelPos = cols * row + index
            val channelItem = ChannelsManager.shared().getChannelByPos(channelPos) ?: return@forEachIndexed
            paintTile(tile, channelItem, channelPos)
        }
    }

    private fun bindTile(tile: Tile, channelItem: ChannelItem, position: Int) {
        tile.titleTv.text = channelItem.title
        tile.favoritesIv.visibility = if (channelItem.isFavorite) View.VISIBLE else View.INVISIBLE
        // The password icon is GONE rather than INVISIBLE, so it frees its space when a channel
        // has no password.
        tile.passwordIv.visibility = if (Utils.isEmpty(channelItem.password)) View.GONE else View.VISIBLE

        val hasLogo = ChannelsView.logosEnabled() && !Utils.isEmpty(channelItem.iconUrl)
        tile.logoIv.visibility = if (hasLogo) View.VISIBLE else View.GONE
        // The number is shown only when there is no logo and numbers are enabled.
        tile.numberTv.visibility = if (hasLogo || !ChannelsView.numbersEnabled()) View.GONE else View.VISIBLE
        // Runs before numUIStr is read, so the text set below reflects the channel's current
        // number.
        ChannelsManager.shared().ensureChannelNumbers()
        tile.numberTv.text = channelItem.numUIStr

        if (hasLogo) {
            Project.getProject().imageManager.putImage(channelItem.imageFileName, tile.logoIv, 210, 210)
        }

        paintTile(tile, channelItem, position)
    }

    private fun paintTile(tile: Tile, channelItem: ChannelItem, position: Int) {
        // Selection takes priority over current playback for both the cell color and the title
        // color, while current playback alone adds a stroke to the card.
        val isSelected = ChannelsManager.shared().selectedPos == position
        val isCurrent = ChannelsManager.shared().currentPos == position
        val accent = AnyPlayer2Theme.accent()

        tile.cellBg.setColor(
                when {
                    isSelected -> accent
                    isCurrent -> currentCellColor
                    else -> Color.TRANSPARENT
                }
        )

        val hasLogo = ChannelsView.logosEnabled() && !Utils.isEmpty(channelItem.iconUrl)
        if (hasLogo) {
            AnyPlayer2LogoCard.paint(tile.cardBg, channelItem.imageFileName)
            AnyPlayer2LogoCard.applyPadding(tile.logoCl, channelItem.imageFileName, cardStroke)
        } else {
            val onAccent = AnyPlayer2Theme.onAccent()
            // Without a logo, a selected card is tinted with the on-accent color at alpha 0x22,
            // and an unselected card uses the same surface color as the current cell.
            tile.cardBg.setColor(if (isSelected) withAlpha(onAccent, 0x22) else currentCellColor)
            tile.numberTv.setTextColor(if (isSelected) onAccent else accent)
            AnyPlayer2LogoCard.applyPadding(tile.logoCl, null, cardStroke)
        }
        tile.cardBg.setStroke(if (isCurrent) cardStroke else 0, accent)

        tile.titleTv.setTextColor(
                when {
                    isSelected -> AnyPlayer2Theme.onAccent()
                    isCurrent -> accent
                    else -> titleColor
                }
        )

        // Setting TextView selection along with focus lets the title show its selected state only
        // on the highlighted tile.
        tile.titleTv.isSelected = isSelected
        AnyPlayer2Motion.focusScale(tile.root, isSelected, 1.02f)
    }

    override fun getItemCount(): Int {
        val channelsQty = ChannelsManager.shared().channelsQty
        // Ceiling division: 10 channels in 4 columns give 2 + 1 = 3 rows, and 0 channels give 0
        // rows.
        return if (channelsQty % cols == 0) {
            channelsQty / cols
        } else {
            channelsQty / cols + 1
        }
    }

    companion object {
        const val TAG = "ChannelsTableAdapter"

        private const val TILE_SIDE_DP = 135
        private const val TILE_GAP_DP = 12
        private const val CELL_RADIUS_DP = 14
        private const val CARD_RADIUS_DP = 14
        private const val CARD_STROKE_DP = 2

        /**
         * Keeps the color's RGB and replaces its alpha with the given value from 0 to 255.
         */
        private fun withAlpha(color: Int, alpha: Int): Int {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        }
    }

}
