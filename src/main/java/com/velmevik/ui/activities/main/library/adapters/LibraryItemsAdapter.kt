/*
 * Shows a flat list of library items in a RecyclerView, either as rows of poster tiles or as text
 * rows, depending on `mode`. In tile mode each adapter position is one row of `cols` items, so a
 * cell's flat index is cols * row + col. The checked cell (the cursor) and the selected cell are
 * stored as row/column pairs, and the checked cell decides which tile or row is painted as
 * focused. Watch progress comes from a LibraryRecentProgress built in setRecentItems and looked up
 * by item id and url at bind time. A "fast_recycler_standard_dpad_selection" payload only repaints
 * focus and skips rebinding text, progress and posters.
 */
package com.velmevik.ui.activities.main.library.adapters

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.RecentFilmItem
import com.velmevik.main.library.content.NestedCatalogItem
import com.velmevik.main.managers.ImageManager
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.ui.activities.main.library.LibraryEpisodeLabels
import com.velmevik.ui.activities.main.library.LibraryFocusScalePolicy
import com.velmevik.ui.activities.main.library.LibraryRecentProgress
import com.velmevik.ui.activities.main.library.LibraryTileProgressColorPolicy
import com.velmevik.ui.activities.main.library.LibraryTileState
import com.velmevik.ui.activities.main.settings.LibraryView
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.recycler.FastRecyclerView
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Адаптер библиотеки: ряды плиток или список, с отметками недавно просмотренного.
 */
class LibraryItemsAdapter(private val act: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Views of one poster cell. The ring is a rounded rectangle set as the background of ringV,
     * and paintTile recolors and resizes its stroke on every paint.
     */
    class Tile(val root: View, ringRadius: Float) {
        val posterCv: CardView = root.findViewById(R.id.posterCv_AnyPlayer2LibraryTile)
        val posterIv: ImageRView = root.findViewById(R.id.posterIv_AnyPlayer2LibraryTile)
        val stubTv: TextView = root.findViewById(R.id.stubTv_AnyPlayer2LibraryTile)
        val titleTv: TextView = root.findViewById(R.id.titleTv_AnyPlayer2LibraryTile)
        val metaTv: TextView = root.findViewById(R.id.metaTv_AnyPlayer2LibraryTile)
        val resumeProgressPb: ProgressBar = root.findViewById(R.id.resumeProgressPb_AnyPlayer2LibraryTile)
        val ringV: View = root.findViewById(R.id.ringV_AnyPlayer2LibraryTile)

        /**
         * True when the bound item has a recent-watch marker. It is reset to false for empty cells
         * so a reused tile does not keep an old value.
         */
        var hasResume: Boolean = false

        /**
         * The transparent fill leaves only the stroke visible, and paintTile adds that stroke, so
         * the ring stays invisible until the tile is first painted.
         */
        val ring: GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = ringRadius
            setColor(Color.TRANSPARENT)
        }

        init {
            ringV.background = ring
        }
    }

    /**
     * Одна строка на весь ряд плиток.
     *
     * [tiles] - все плитки ряда; показываются первые [cols], остальные прячутся.
     */
    class TilesViewHolder(val row: LinearLayout, val tiles: List<Tile>) : RecyclerView.ViewHolder(row)

    /**
     * The root view must be a LinearLayout, because the cast throws ClassCastException for any
     * other layout.
     */
    class ListViewHolder(view: View, rowRadius: Float) : RecyclerView.ViewHolder(view) {
        val root: LinearLayout = view as LinearLayout
        val titleTv: TextView = view.findViewById(R.id.titleTv_AnyPlayer2LibraryRow)
        val metaTv: TextView = view.findViewById(R.id.metaTv_AnyPlayer2LibraryRow)
        val resumeTimeTv: TextView = view.findViewById(R.id.resumeTimeTv_AnyPlayer2LibraryRow)
        val resumeProgressPb: ProgressBar = view.findViewById(R.id.resumeProgressPb_AnyPlayer2LibraryRow)

        var hasResume: Boolean = false

        /** Фон строки; цвет задаёт [paintListRow]. */
        val rowBg: GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = rowRadius
        }

        init {
            root.background = rowBg
        }
    }

    /**
     * Stays null until setItems. addItems casts this to MutableList, so adding fails with
     * UnsupportedOperationException if the list given to setItems cannot grow.
     */
    private var items: List<Item>? = null
    private var recentItems: List<RecentFilmItem> = emptyList()
    /**
     * Starts with no records, so every lookup returns no marker until setRecentItems is called.
     */
    private var recentProgress: LibraryRecentProgress = LibraryRecentProgress(null)

    /**
     * Read once from the saved library view settings when the adapter is built. After that only
     * setColumns changes cols.
     */
    private var mode: Int = LibraryView.mode()
    private var cols: Int = LibraryView.gridColumns()

    /** Столько плиток создаётся в каждом ряду. */
    private var maxCols: Int = cols

    /** Высота одного ряда плиток. */
    private var rowHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Both paint methods treat the value 1 as the strong state: the cursor cell gets the accent
     * color and the focus scale for that state.
     */
    private var activeUI = 0

    /**
     * The checked position drives painting and getCheckedItem. The selected position is read only
     * by getSelectedItem.
     */
    private var checkedRow = 0
    private var checkedCol = 0
    private var selectedRow = 0
    private var selectedCol = 0

    private var recycler: RecyclerView? = null

    private fun px(dimen: Int): Int = act.resources.getDimensionPixelSize(dimen)

    private val tileGap = px(R.dimen.anyplayer2_library_panel_gap)
    private val tileRadius = px(R.dimen.anyplayer2_library_tile_radius).toFloat()
    private val tileRing = px(R.dimen.anyplayer2_library_tile_ring)
    private val tileRingFocused = px(R.dimen.anyplayer2_library_tile_ring_focused)
    private val rowRadius = Utils.dpToPixels(8).toFloat()

    private val surface2 = Utils.getColor(R.color.anyplayer2_surface_2)
    private val textPrimary = Utils.getColor(R.color.anyplayer2_text_primary)
    private val textSecondary = Utils.getColor(R.color.anyplayer2_text_secondary)
    private val textTertiary = Utils.getColor(R.color.anyplayer2_text_tertiary)
    private val outline = Utils.getColor(R.color.anyplayer2_outline)
    private val outlineSubtle = Utils.getColor(R.color.anyplayer2_outline_subtle)

    /**
     * Lower and upper limits for the list-row minimum height worked out in rowMinHeight. The gap
     * is subtracted per row there.
     */
    private val normalRowHeight = Utils.dpToPixels(56)
    private val maximumRowHeight = Utils.dpToPixels(72)
    private val rowGap = Utils.dpToPixels(3)

    /**
     * Moves both the cursor and the selection back to the first cell at (0, 0).
     */
    fun setStartParameters(activeUI: Int) {
        this.activeUI = activeUI
        checkedRow = 0
        checkedCol = 0
        selectedRow = 0
        selectedCol = 0
    }

    fun setActiveUI(activeUI: Int) {
        this.activeUI = activeUI
    }

    fun mode(): Int = mode

    fun cols(): Int = cols

    /**
     * The lower bound of 1 keeps the division in getItemCount away from zero. maxCols also changes
     * the view type, so rows already created with a different number of tiles are not reused.
     */
    fun setColumns(columns: Int) {
        cols = columns.coerceAtLeast(1)
        maxCols = cols
    }

    /**
     * Меняет высоту рядов плиток.
     *
     * @return изменилась ли высота.
     */
    fun setRowHeight(height: Int): Boolean {
        // Returning false lets the caller skip a relayout when the height did not change.
        if (rowHeight == height) return false
        rowHeight = height
        return true
    }

    fun setItems(items: List<Item>?) {
        this.items = items
    }

    /**
     * Null input is ignored, and nothing is added while no list has been set yet.
     */
    fun addItems(items: List<Item>?) {
        if (items == null) return
        this.items?.let {
            (it as MutableList<Item>).addAll(items)
        }
    }

    /**
     * Only resets state; no RecyclerView change notification is sent here.
     */
    fun clear() {
        items = null
        checkedRow = 0
        checkedCol = 0
        selectedRow = 0
        selectedCol = 0
    }

    fun loadedCount(): Int = items?.size ?: 0

    /**
     * A null list or an index out of range gives null, which is how trailing cells of a short last
     * row are found.
     */
    private fun getItem(pos: Int): Item? = items?.let { list ->
        if (pos >= 0 && pos < list.size) list[pos] else null
    }

    /**
     * Example: with cols 5, row 2 and column 3 map to index 13.
     */
    private fun itemIndex(row: Int, col: Int): Int = cols * row + col

    fun getSelectedItem(): Item? = getItem(itemIndex(selectedRow, selectedCol))

    fun getCheckedItem(): Item? = getItem(itemIndex(checkedRow, checkedCol))

    /** Индекс под курсором в плоском списке. */
    fun checkedIndex(): Int = itemIndex(checkedRow, checkedCol)

    /** Ставит отмеченную и выбранную ячейку таблицы. */
    fun checkAndSelectItem(rowCh: Int, colCh: Int, row: Int, col: Int) {
        setCheckedPos(rowCh, colCh)
        setSelectedPos(row, col)
    }

    fun setCheckedPos(row: Int, col: Int) {
        checkedRow = row
        checkedCol = col
    }

    fun setSelectedPos(row: Int, col: Int) {
        selectedRow = row
        selectedCol = col
    }

    /**
     * Prefetches images for the rows after `row`, preferring the poster and falling back to the
     * logo. This is the reverse of the order putTilePoster uses. The batch is sent early as soon
     * as 13 urls are collected; otherwise whatever was collected, possibly nothing, is sent after
     * the loops.
     */
    fun downloadImagesForRow(row: Int) {
        val downloadImages = ArrayList<String>().also { imageUrls ->        // постеры следующих рядов, не больше 13 адресов
            for (i in row + 1 until getItemCount()) {
                for (j in 0 until cols) {
                    getItem(itemIndex(i, j))?.let { item ->
                        var url = item.poster
                        if (Utils.isEmpty(url))
                            url = item.logo

                        if (!Utils.isEmpty(url)) {
                            imageUrls.add(url)
                            // A size above 12 means the thirteenth url was just added, so the
                            // batch is sent and the method returns before the final call.
                            if (imageUrls.size > 12) {
                                Project.getProject().imageManager.downloadImages(
                                    imageUrls, 140, false
                                )
                                return
                            }
                        }
                    }
                }
            }
        }
        Project.getProject().imageManager.downloadImages(downloadImages, 140, false)
    }

    /**
     * Null becomes an empty list, and the lookup is rebuilt so later binds see the new records.
     */
    fun setRecentItems(items: List<RecentFilmItem>?) {
        recentItems = items.orEmpty()
        recentProgress = LibraryRecentProgress(recentItems)
    }

    /**
     * Null when there is no checked item or when that item has no marker.
     */
    fun getCheckedRecentItem(): RecentFilmItem? = getCheckedItem()
        ?.let { recentProgress.marker(it.id, it.url) }
        ?.recent

    fun getCheckedRecord(): RecentFilmItem? = getCheckedItem()
        ?.let { recentProgress.record(it.id, it.url) }

    /**
     * Falls back to a state built from false, false and 0 when the cursor is past the loaded
     * items.
     */
    fun getCheckedState(): LibraryTileState = getCheckedItem()
        ?.let { recentProgress.state(it.id, it.url) }
        ?: LibraryTileState.of(false, false, 0L)

    fun startedAt(item: Item?): Long? = item
        ?.let { recentProgress.startedAt(it.id, it.url) }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recycler = recyclerView
    }

    /**
     * Example: maxCols 4 gives type 0 + 3 * 4 = 12. Once setColumns has run, maxCols is at least
     * 1, so tile types are 3 or more and never equal VIEW_LIST (2).
     */
    override fun getItemViewType(position: Int): Int =
        // The tile type carries maxCols, so rows built with a different tile count are not reused.
        if (mode == 0) VIEW_LIST else VIEW_TILES + (VIEW_LIST + 1) * maxCols

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(act)

        if (viewType == VIEW_LIST) {
            val view = inflater.inflate(R.layout.item_anyplayer2_library_row, parent, false)
            return ListViewHolder(view, rowRadius)
        }

        // Each cell is inflated with the row as parent but not attached, so it gets LinearLayout
        // params that can take a margin. It is then added by hand.
        val row = inflater.inflate(R.layout.item_anyplayer2_library_tile_row, parent, false) as LinearLayout
        // Ряд не обрезает плитки; плиток создаётся на maxCols колонок, лишние прячет bindTilesRow.
        row.clipChildren = false
        row.clipToPadding = false
        row.gravity = Gravity.TOP
        val tiles = ArrayList<Tile>(maxCols)
        for (col in 0 until maxCols) {
            val cell = inflater.inflate(R.layout.item_anyplayer2_library_tile, row, false)
            // A start margin goes only between cells, so the first cell sits flush with the row
            // start.
            if (col > 0) {
                (cell.layoutParams as? LinearLayout.LayoutParams)?.marginStart = tileGap
            }
            row.addView(cell)
            tiles.add(Tile(cell, tileRadius))
        }
        return TilesViewHolder(row, tiles)
    }

    /**
     * Clears motion state from the row and each tile, then returns true so RecyclerView recycles
     * the holder anyway.
     */
    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        AnyPlayer2Motion.releaseForRecycle(holder.itemView)
        if (holder is TilesViewHolder) {
            holder.tiles.forEach { AnyPlayer2Motion.releaseForRecycle(it.root) }
        }
        return true
    }

    /**
     * Ceiling division. Example: 11 items with cols 4 give 2 full rows plus 1 partial row, so 3.
     */
    override fun getItemCount(): Int {
        val loaded = loadedCount()
        return if (loaded % cols != 0) loaded / cols + 1 else loaded / cols
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (recycler as? FastRecyclerView)?.responseDone()
        if (holder is TilesViewHolder) bindTilesRow(holder, position)
        else if (holder is ListViewHolder) bindListRow(holder, position)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Only the selection payload takes the repaint path. Any other payload falls through to
        // super, which does a full bind.
        if (payloads.contains("fast_recycler_standard_dpad_selection").not()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        // Only tiles that are visible and inside the current column count are repainted. Hidden
        // extras and invisible empty cells keep their state.
        if (holder is TilesViewHolder) {
            holder.tiles.forEachIndexed { col, tile ->
                if (col < cols && tile.root.visibility == View.VISIBLE) {
                    paintTile(tile, position, col)
                }
            }
        } else if (holder is ListViewHolder) {
            paintListRow(holder, position)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Ряд плиток красит каждую колонку отдельно.
     */
    private fun bindTilesRow(holder: TilesViewHolder, position: Int) {
        // The params are assigned again only when the height differs, because setting layoutParams
        // requests a new layout.
        holder.row.layoutParams?.let { lp ->
            if (lp.height != rowHeight) {
                lp.height = rowHeight
                holder.row.layoutParams = lp
            }
        }
        // Columns at or past cols are hidden. Real items fill the rest, and cells with no item are
        // emptied.
        holder.tiles.forEachIndexed { col, tile ->
            if (col >= cols) {
                // Лишняя плитка просто прячется.
                tile.root.visibility = View.GONE
                return@forEachIndexed
            }

            val item = getItem(itemIndex(position, col))
            if (item == null) {
                // Недобор последней строки. INVISIBLE, а не GONE - место ячейки сохраняется.
                tile.root.visibility = View.INVISIBLE
                tile.hasResume = false
                tile.resumeProgressPb.visibility = View.GONE
                return@forEachIndexed
            }

            tile.root.visibility = View.VISIBLE
            tile.titleTv.text = item.name
            tile.metaTv.text = meta(item)

            bindTileProgress(tile, item)
            putTilePoster(item, tile)
            paintTile(tile, position, col)
        }
    }

    /**
     * Покраска одной колонки: кольцо, цвета текста, полоса прогресса и масштаб фокуса.
     */
    private fun paintTile(tile: Tile, row: Int, col: Int) {
        // Focus follows the checked cell, not the selected cell. The strong state adds activeUI ==
        // 1 on top of focus.
        val focused = isCursorAt(row, col)
        val strong = focused && activeUI == 1

        val accent = AnyPlayer2Theme.accent()

        // A focused tile gets the thicker stroke. Its color is the accent in the strong state,
        // secondary text color when merely focused, and the subtle outline otherwise.
        tile.ring.setStroke(
            if (focused) tileRingFocused else tileRing,
            when {
                strong -> accent
                focused -> textSecondary
                else -> outlineSubtle
            },
        )

        tile.titleTv.setTextColor(if (focused) textPrimary else textSecondary)
        tile.metaTv.setTextColor(if (focused) textSecondary else textTertiary)

        // The progress color comes from the policy for the strong state, and the track always uses
        // the outline color.
        tile.resumeProgressPb.progressTintList = ColorStateList.valueOf(
            LibraryTileProgressColorPolicy.color(accent, textPrimary, strong)
        )
        tile.resumeProgressPb.progressBackgroundTintList = ColorStateList.valueOf(outline)
        tile.stubTv.setTextColor(textSecondary)

        AnyPlayer2Motion.focusScaleTo(tile.root, LibraryFocusScalePolicy.scale(focused, activeUI == 1))
    }

    private fun bindListRow(holder: ListViewHolder, position: Int) {
        // Recomputed on every bind from the recycler's current visible height, so rows stretch to
        // fill short lists.
        holder.root.minimumHeight = rowMinHeight()

        val item = getItem(itemIndex(position, 0))
        // An empty row is still painted so a highlight left from an earlier bind is cleared.
        if (item == null) {
            holder.titleTv.text = null
            holder.metaTv.text = null
            holder.hasResume = false
            holder.resumeTimeTv.visibility = View.GONE
            holder.resumeProgressPb.visibility = View.GONE
            paintListRow(holder, position)
            return
        }

        holder.titleTv.text = item.name
        holder.metaTv.text = meta(item)
        bindListProgress(holder, item)
        paintListRow(holder, position)
    }

    private fun paintListRow(holder: ListViewHolder, position: Int) {
        val focused = isCursorAt(position, 0)
        val strong = focused && activeUI == 1

        // Only the focused row gets a background: the accent in the strong state, surface2
        // otherwise. Other rows are transparent.
        holder.rowBg.setColor(
            when {
                strong -> AnyPlayer2Theme.accent()
                focused -> surface2
                else -> Color.TRANSPARENT
            }
        )

        val onAccent = AnyPlayer2Theme.onAccent()

        // In the strong state every text and the progress bar switch to the on-accent color so
        // they stay readable on the accent background.
        holder.titleTv.setTextColor(if (strong) onAccent else textPrimary)
        holder.metaTv.setTextColor(if (strong) onAccent else textSecondary)
        holder.resumeTimeTv.setTextColor(if (strong) onAccent else AnyPlayer2Theme.accent())
        holder.resumeProgressPb.progressTintList = ColorStateList.valueOf(
            if (strong) onAccent else AnyPlayer2Theme.accent()
        )
        holder.resumeProgressPb.progressBackgroundTintList = ColorStateList.valueOf(outline)

        // The title's selected state follows the cursor. A TextView marquee, if the layout enables
        // one, runs only while selected.
        holder.titleTv.isSelected = focused

        AnyPlayer2Motion.focusScaleTo(holder.root, LibraryFocusScalePolicy.scale(focused, activeUI == 1))
    }

    private fun isCursorAt(row: Int, col: Int) = row == checkedRow && col == checkedCol

    private fun meta(item: Item): String = metaLine(item)

    /**
     * No marker hides the bar. A marker with zero permille also keeps it hidden, while hasResume
     * stays true.
     */
    private fun bindTileProgress(tile: Tile, item: Item) {
        val marker = recentProgress.marker(item.id, item.url)

        tile.hasResume = marker != null
        if (marker == null) {
            tile.resumeProgressPb.visibility = View.GONE
            return
        }
        tile.resumeProgressPb.progress = marker.progressPermille
        tile.resumeProgressPb.visibility =
            if (marker.progressPermille > 0) View.VISIBLE else View.GONE
    }

    /**
     * Unlike tiles, list rows also show the resume time whenever a marker exists, even if the
     * progress is zero.
     */
    private fun bindListProgress(holder: ListViewHolder, item: Item) {
        val marker = recentProgress.marker(item.id, item.url)

        holder.hasResume = marker != null
        if (marker == null) {
            holder.resumeTimeTv.visibility = View.GONE
            holder.resumeProgressPb.visibility = View.GONE
            return
        }

        // The resume point is formatted with Utils.getTimeStrUI after a play symbol.
        holder.resumeTimeTv.text = "\u25B6 ${Utils.getTimeStrUI(marker.resumeMs)}"
        holder.resumeTimeTv.visibility = View.VISIBLE

        holder.resumeProgressPb.progress = marker.progressPermille
        holder.resumeProgressPb.visibility =
            if (marker.progressPermille > 0) View.VISIBLE else View.GONE
    }

    /**
     * Постер в ячейке: сначала логотип, затем постер; без картинки показывается название.
     */
    private fun putTilePoster(item: Item, tile: Tile) {
        // The logo is tried first, then the poster. With neither, the name is shown as a text stub
        // in place of the image.
        var url = item.logo
        if (Utils.isEmpty(url)) url = item.poster

        if (Utils.isEmpty(url)) {
            tile.posterIv.visibility = View.GONE
            tile.stubTv.text = item.name
            tile.stubTv.visibility = View.VISIBLE
            return
        }

        tile.stubTv.visibility = View.GONE
        tile.posterIv.visibility = View.VISIBLE
        // The same 140 by 210 size goes to the view and to the image manager request.
        tile.posterIv.setUrl(url, 140, 210)
        Project.getProject().imageManager.putImage(tile.posterIv as ImageManager.ImageTarget, 140, 210)
    }

    /**
     * Минимальная высота строки списка: видимая высота делится на число строк, которые
     * помещаются при обычной высоте, в пределах от обычной до максимальной.
     */
    private fun rowMinHeight(): Int {
        // Without a FastRecyclerView, which supplies the bottom padding used below, the normal
        // height is used.
        val recyclerView = recycler as? FastRecyclerView ?: return normalRowHeight
        val count = getItemCount()
        val visibleBounds = Rect()
        // The global visible rect covers the part not clipped by parents or the screen. If none of
        // it is visible, the full height is used.
        val visibleHeight = if (recyclerView.getGlobalVisibleRect(visibleBounds)) {
            minOf(recyclerView.height, visibleBounds.height())
        } else {
            recyclerView.height
        }
        // Example in pixels, with normal 56, gap 3 and maximum 72: available 600 gives a stride of
        // 59 and 10 fitting rows. With 4 items, 600 / 4 - 3 = 147 is clamped to 72. With 20 items,
        // 600 / 10 - 3 = 57.
        val available = visibleHeight - recyclerView.paddingTop - recyclerView.standardDpadBasePaddingBottom
        if (count > 0 && available > 0) {
            val normalStride = normalRowHeight + rowGap
            val fitting = maxOf(1, available / normalStride)
            val rows = minOf(count, fitting)
            return (available / rows - rowGap).coerceIn(normalRowHeight, maximumRowHeight)
        }
        return normalRowHeight
    }

    companion object {
        const val LOG_TAG = "LibraryItemsAdapter"

        /** Плитки меняют число в ряду, строки всегда одна на фильм. */
        private const val VIEW_TILES = 0
        private const val VIEW_LIST = 2

        @JvmStatic
        fun typeName(item: Item?): String = contentTypeName(item?.type).orEmpty()

        /**
         * Строка под названием: тип, год и первый жанр.
         */
        @JvmStatic
        fun metaLine(item: Item?): String {
            // A null item gives an empty line.
            if (item == null) return ""

            // Parts are type, year and first genre. Any that are missing are skipped, so no
            // doubled separators appear.
            val parts = ArrayList<String>(3)
            contentTypeName(item.type)?.let(parts::add)
            if (!Utils.isEmpty(item.year)) parts.add(item.year)

            // Takes the text before the first comma of the genres. LibraryEpisodeLabels.realText
            // decides what counts as a real genre, and an empty result adds nothing.
            val genre = LibraryEpisodeLabels.realText(item.genres?.split(",")?.getOrNull(0))
            if (genre.isNotEmpty()) parts.add(genre)

            return parts.joinToString(separator = METADATA_SEPARATOR)
        }

        /**
         * An empty type gives no label. "folder" and the film names get their own labels, and any
         * other non-empty type is shown as a serial.
         */
        private fun contentTypeName(type: String?): String? = when {
            Utils.isEmpty(type) -> null
            type == "folder" ->
                IPTVApplication.getStringUI(R.string.anyplayer2_library_folder)

            type in FILM_TYPES ->
                IPTVApplication.getStringUI(R.string.film)

            else -> IPTVApplication.getStringUI(R.string.serial)
        }

        /**
         * Matched exactly and case-sensitively, so any other spelling counts as a serial in both
         * contentTypeName and isSerial.
         */
        private val FILM_TYPES = setOf("Фильм", "Film", "Der Film", "Movie", "Filmas", "Filma")

        @JvmStatic
        fun isSerial(item: Item?): Boolean {
            // Null items, empty types and nested catalog entries are never serials, whatever their
            // type string.
            if (item == null || Utils.isEmpty(item.type)) return false
            if (item is NestedCatalogItem) return false

            return !FILM_TYPES.contains(item.type)
        }

        private const val METADATA_SEPARATOR = " · "
    }
}
