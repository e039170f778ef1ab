/*
 * Binds an inflated episodes-page layout to two RecyclerViews, one listing seasons and one listing
 * the episodes of the current season, together with a header, a status line and a detail text. A
 * host inflates the view with inflate and builds the page over it. It then calls applyWidth
 * whenever the viewport width changes and render whenever the details, selection or marks change.
 * Taps go back out through the constructor callbacks, and the adapters never move their own
 * highlight. applyWidth and render both write the episodes slot margins: render reads the width
 * stored by the last applyWidth, and applyWidth reads the seasons visibility set by the last
 * render, so the margins follow whichever call came last.
 */
package com.velmevik.ui.mobile.library

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.library.LibraryContinueLabels
import com.velmevik.ui.activities.main.library.LibraryEpisodeLabels
import com.velmevik.ui.activities.main.library.LibraryEpisodeMarks
import com.velmevik.ui.activities.main.library.LibraryEpisodeRow
import com.velmevik.ui.activities.main.library.LibrarySeasonEpisodeMap
import com.velmevik.ui.activities.main.library.LibraryTitleDetails
import com.velmevik.ui.activities.main.library.LibraryTitlePanelFacts
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.math.roundToInt

/**
 * Mobile Library episodes screen: a season rail (or stacked season chips on narrow widths),
 * the episode list and an optional detail pane, laid out by fixed viewport width buckets.
 */
class MobileLibraryEpisodesPage(
    private val act: Activity,
    private val root: View,
    private val onBack: () -> Unit,
    private val onSelectSeason: (Int) -> Unit,
    private val onSelectEpisode: (LibraryEpisodeRow) -> Unit
) {
    companion object {
        /** At or below this width the seasons stack above the episodes as chips. */
        const val WIDTH_STACK_DP: Int = 640

        /** From this width the detail pane is shown and the wide season rail is used. */
        const val WIDTH_DETAIL_DP: Int = 1000
        /**
         * Inflates without attaching, so the caller decides where the page goes; parent is passed
         * so the root's layout params are resolved against it.
         */
        fun inflate(act: Activity, parent: ViewGroup): View {
            return LayoutInflater.from(act).inflate(
                R.layout.view_mobile_library_episodes_page,
                parent,
                false
            )
        }
    }

    /**
     * All views are looked up once, at construction, so root must carry these ids, as the view
     * returned by inflate is expected to.
     */
    private val backIv = root.findViewById<ImageView>(R.id.episodesPageBackIv_MobileLibraryEpisodesPage)
    private val headerLl = root.findViewById<View>(R.id.episodesPageHeaderLl_MobileLibraryEpisodesPage)
    private val eyebrowTv = root.findViewById<TextView>(R.id.episodesPageEyebrowTv_MobileLibraryEpisodesPage)
    private val titleTv = root.findViewById<TextView>(R.id.episodesPageTitleTv_MobileLibraryEpisodesPage)
    private val bodyLl = root.findViewById<LinearLayout>(R.id.episodesPageBodyLl_MobileLibraryEpisodesPage)
    private val seasonsSlotFl = root.findViewById<FrameLayout>(R.id.episodesPageSeasonsSlotFl_MobileLibraryEpisodesPage)
    private val seasonsRv = root.findViewById<RecyclerView>(R.id.episodesPageSeasonsRv_MobileLibraryEpisodesPage)
    private val episodesSlotFl = root.findViewById<View>(R.id.episodesPageEpisodesSlotFl_MobileLibraryEpisodesPage)
    private val episodesRv = root.findViewById<RecyclerView>(R.id.episodesPageEpisodesRv_MobileLibraryEpisodesPage)
    private val statusTv = root.findViewById<TextView>(R.id.episodesPageStatusTv_MobileLibraryEpisodesPage)
    private val detailSlotFl = root.findViewById<View>(R.id.episodesPageDetailSlotFl_MobileLibraryEpisodesPage)
    private val detailTv = root.findViewById<TextView>(R.id.episodesPageDetailTv_MobileLibraryEpisodesPage)

    /**
     * The item decoration below reads this manager's orientation at offset time, and applyWidth
     * flips it between a vertical rail and a horizontal chip row.
     */
    private val seasonsLayoutManager = LinearLayoutManager(act, RecyclerView.VERTICAL, false)
    private val seasonsAdapter = SeasonAdapter(act) { onSelectSeason(it) }
    private val episodesLayoutManager = LinearLayoutManager(act, RecyclerView.VERTICAL, false)
    private val episodesAdapter = EpisodeAdapter(act) { onSelectEpisode(it) }
    /**
     * Starts at WIDTH_DETAIL_DP, so a render before any applyWidth treats the page as wide: the
     * episodes column then gets a side gap, never a top gap.
     */
    private var widthDp = WIDTH_DETAIL_DP

    init {
        backIv.setOnClickListener { onBack() }

        seasonsRv.layoutManager = seasonsLayoutManager
        seasonsRv.adapter = seasonsAdapter
        // Item animations are turned off; each submit rebinds every item in place through
        // notifyDataSetChanged.
        seasonsRv.itemAnimator = null
        seasonsRv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Gaps go only between items. The last item (itemCount - 1) and views with no
                // adapter position get no offset; with 3 seasons, items 0 and 1 get a gap and item
                // 2 none.
                val pos = parent.getChildAdapterPosition(view)
                if (pos == RecyclerView.NO_POSITION || pos >= state.itemCount - 1)
                    return
                // The gap follows the current orientation: 8 dp to the right of each chip in the
                // stacked row, or 6 dp under each row in the rail. applyWidth invalidates
                // decorations after switching, so these offsets are recomputed.
                if (seasonsLayoutManager.orientation == RecyclerView.HORIZONTAL) {
                    outRect.right = dp(8)
                } else {
                    outRect.bottom = dp(6)
                }
            }
        })

        episodesRv.layoutManager = episodesLayoutManager
        episodesRv.adapter = episodesAdapter
        episodesRv.itemAnimator = null
        episodesRv.setPadding(dp(2), dp(2), dp(2), dp(2))
        episodesRv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val pos = parent.getChildAdapterPosition(view)
                if (pos == RecyclerView.NO_POSITION || pos >= state.itemCount - 1)
                    return
                // The episode list is always vertical, so only a 4 dp bottom gap separates rows.
                outRect.bottom = dp(4)
            }
        })

        headerLl.setPadding(dp(2), 0, dp(2), dp(9))
        applyLocaleAndFont()
    }

    /**
     * Sets the fixed title text, the theme typeface on every text view (bold for the title) and
     * the back button's content description, then runs AnyPlayer2Caps over the whole root. render
     * calls this on every pass, so UI strings and typeface are fetched again each time.
     */
    private fun applyLocaleAndFont() {
        val typeface = AnyPlayer2Theme.typeface(act)
        titleTv.text = IPTVApplication.getStringUI(R.string.niceplayer_library_seasons_page_title)
        titleTv.setTypeface(typeface, Typeface.BOLD)
        eyebrowTv.setTypeface(typeface)
        statusTv.setTypeface(typeface)
        detailTv.setTypeface(typeface)
        backIv.contentDescription =
            IPTVApplication.getStringUI(R.string.anyplayer2_theme_back)
        AnyPlayer2Caps.apply(root)
    }

    /**
     * Lays the page out for the given viewport width in dp: stacked at or below
     * [WIDTH_STACK_DP], side by side above it, with the detail pane from [WIDTH_DETAIL_DP].
     */
    fun applyWidth(widthDp: Int) {
        this.widthDp = widthDp
        // Two thresholds make three buckets. At 640 the page is stacked with no detail pane; at
        // 800 it is side by side with the compact rail; at 1000 it is side by side with the wide
        // rail and the detail pane. Because WIDTH_STACK_DP is below WIDTH_DETAIL_DP, stack and
        // detail are never both true.
        val stack = widthDp <= WIDTH_STACK_DP
        val detail = widthDp >= WIDTH_DETAIL_DP
        bodyLl.orientation = if (stack) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        seasonsLayoutManager.orientation =
            if (stack) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
        // In chip mode the adapter rebinds season items at wrap width with a minimum width,
        // instead of full-width rows.
        seasonsAdapter.setChipMode(stack)

        // The casts require both slots and the body to sit directly inside LinearLayouts; any
        // other parent type throws ClassCastException here.
        val seasonsLp = seasonsSlotFl.layoutParams as LinearLayout.LayoutParams
        val seasonsRvLp = seasonsRv.layoutParams
        // Stacked: the seasons become a full-width strip as tall as the chips, with zero weight so
        // they take no share of the body height.
        if (stack) {
            seasonsLp.width = ViewGroup.LayoutParams.MATCH_PARENT
            seasonsLp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            seasonsLp.weight = 0f
            seasonsRvLp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            // Side by side: a fixed-width rail filling the body height, wide when the detail pane
            // shows and compact otherwise.
            seasonsLp.width = dimen(
                if (detail) R.dimen.niceplayer_touch_library_episodes_rail_w
                else R.dimen.niceplayer_touch_library_episodes_rail_w_compact
            )
            seasonsLp.height = ViewGroup.LayoutParams.MATCH_PARENT
            seasonsRvLp.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Reassigning the params, rather than only mutating them, makes each view request a new
        // layout.
        seasonsSlotFl.layoutParams = seasonsLp
        seasonsRv.layoutParams = seasonsRvLp
        // Side padding of 2 dp exists only in the stacked chip row; the rail has none.
        seasonsRv.setPadding(
            if (stack) dp(2) else 0,
            0,
            if (stack) dp(2) else 0,
            0
        )
        // Recomputes the decoration offsets so gaps switch between right and bottom along with the
        // new orientation.
        seasonsRv.invalidateItemDecorations()

        val episodesLp = episodesSlotFl.layoutParams as LinearLayout.LayoutParams
        // Stacked: height 0 with weight 1 gives the episodes all the height left under the chips.
        // The top gap applies only while render has left the seasons slot visible.
        if (stack) {
            episodesLp.width = ViewGroup.LayoutParams.MATCH_PARENT
            episodesLp.height = 0
            episodesLp.weight = 1f
            episodesLp.topMargin =
                if (seasonsSlotFl.visibility == View.VISIBLE)
                    dimen(R.dimen.niceplayer_touch_library_episodes_body_gap_compact)
                else 0
            episodesLp.marginStart = 0
        } else {
            // Side by side: width 0 with weight 1 gives the episodes the width left beside the
            // rail, with a column gap only when the rail is visible.
            episodesLp.width = 0
            episodesLp.height = ViewGroup.LayoutParams.MATCH_PARENT
            episodesLp.weight = 1f
            episodesLp.topMargin = 0
            episodesLp.marginStart =
                if (seasonsSlotFl.visibility == View.VISIBLE)
                    dimen(R.dimen.niceplayer_touch_library_episodes_column_gap)
                else 0
        }
        episodesSlotFl.layoutParams = episodesLp
        detailSlotFl.visibility = if (detail) View.VISIBLE else View.GONE
        // Header minimum height and body top margin both switch between compact and regular
        // dimensions on the stacked flag.
        headerLl.minimumHeight = dimen(
            if (stack) R.dimen.niceplayer_touch_library_episodes_header_min_h_compact
            else R.dimen.niceplayer_touch_library_episodes_header_min_h
        )
        val bodyLp = bodyLl.layoutParams as LinearLayout.LayoutParams
        bodyLp.topMargin = dimen(
            if (stack) R.dimen.niceplayer_touch_library_episodes_body_gap_compact
            else R.dimen.niceplayer_touch_library_episodes_body_gap
        )
        bodyLl.layoutParams = bodyLp
    }

    /**
     * Redraws the whole page from one snapshot: header texts, the season list, the rows of
     * currentSeasonIndex with currentEpisodePosition highlighted, and the detail text. Both
     * indexes are 0-based.
     */
    fun render(
        details: LibraryTitleDetails,
        currentSeasonIndex: Int,
        currentEpisodePosition: Int,
        titleName: String,
        marks: LibraryEpisodeMarks?,
        detailText: String?
    ) {
        applyLocaleAndFont()
        eyebrowTv.text = Utils.orEmpty(titleName)

        // A null seasons list counts as zero seasons.
        val seasonCount = details.seasons?.size ?: 0
        val map = LibrarySeasonEpisodeMap(details.episodes, details.nextSeason)
        // The season list shows only for two or more seasons; a title with a single season hides
        // the slot along with its gap.
        val showSeasons = seasonCount > 1
        seasonsSlotFl.visibility = if (showSeasons) View.VISIBLE else View.GONE
        val episodesLp = episodesSlotFl.layoutParams as LinearLayout.LayoutParams
        // Repeats the margin rules of applyWidth, because the seasons visibility may have just
        // changed. With 3 seasons, width 800 gives a start margin of the column gap and no top
        // margin, while width 600 gives the compact body gap on top instead; a single-season title
        // gets neither.
        episodesLp.marginStart =
            if (showSeasons && widthDp > WIDTH_STACK_DP)
                dimen(R.dimen.niceplayer_touch_library_episodes_column_gap)
            else 0
        episodesLp.topMargin =
            if (showSeasons && widthDp <= WIDTH_STACK_DP)
                dimen(R.dimen.niceplayer_touch_library_episodes_body_gap_compact)
            else 0
        episodesSlotFl.layoutParams = episodesLp
        if (showSeasons) {
            seasonsAdapter.submit(seasonCount, currentSeasonIndex)
            // The scroll target is clamped to 0..seasonCount-1 (seasonCount is at least 2 here),
            // but submit gets the raw index, so an out-of-range index scrolls to an edge and
            // highlights no chip.
            seasonsRv.scrollToPosition(currentSeasonIndex.coerceIn(0, seasonCount - 1))
        } else {
            // A zero count empties the season list while it is hidden.
            seasonsAdapter.submit(0, 0)
        }

        // Rows are requested for the raw season index, without clamping.
        val rows = map.rowsForSeason(currentSeasonIndex)
        if (rows.isEmpty()) {
            // Clears the adapter so the rows of a previous season are not kept behind the status
            // text.
            episodesAdapter.submit(emptyList(), null, 0)
            episodesRv.visibility = View.GONE
            statusTv.visibility = View.VISIBLE
            // A failure always reads as unavailable. The loading text shows only while loading and
            // before this season is processed; every other empty case, including a processed but
            // empty season, also reads as unavailable.
            statusTv.text = IPTVApplication.getStringUI(
                when {
                    details.failed -> R.string.niceplayer_library_season_unavailable
                    details.loading && !map.isSeasonProcessed(currentSeasonIndex) ->
                        R.string.niceplayer_library_season_loading
                    else -> R.string.niceplayer_library_season_unavailable
                }
            )
        } else {
            statusTv.visibility = View.GONE
            episodesRv.visibility = View.VISIBLE
            // rows is non-empty here, so the range is valid: with 5 rows, position 7 becomes 4 and
            // -1 becomes 0, and the same index is highlighted and scrolled to.
            val checked = currentEpisodePosition.coerceIn(0, rows.size - 1)
            episodesAdapter.submit(rows, marks, checked)
            episodesRv.scrollToPosition(checked)
        }
        detailTv.text = Utils.orEmpty(detailText)
    }

    /**
     * Resolves a dimension resource to whole pixels.
     */
    private fun dimen(@DimenRes res: Int): Int = act.resources.getDimensionPixelSize(res)

    /**
     * Converts dp to pixels with the screen density, rounded to nearest: 8 dp at density 2.75
     * gives 22 px.
     */
    private fun dp(v: Int): Int = (v * act.resources.displayMetrics.density).roundToInt()

    private class SeasonAdapter(
        private val act: Activity,
        private val onTap: (Int) -> Unit
    ) : RecyclerView.Adapter<SeasonAdapter.Holder>() {
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val tv: TextView = view.findViewById(R.id.seasonRowTv_MobileLibraryEpisodesPage)
        }

        // Seasons are held only as a count; each label is derived from its position.
        private var seasonCount = 0
        private var checkedPos = 0

        /**
         * `false` renders full-width rail rows; `true` (stacked layout) renders wrap-width chips
         * with a minimum width.
         */
        private var chipMode = false

        // checked is stored as given. A value outside 0..count-1 matches no position, so no season
        // is highlighted.
        fun submit(count: Int, checked: Int) {
            seasonCount = count
            checkedPos = checked
            notifyDataSetChanged()
        }

        // Skips the full rebind when the mode is unchanged, so repeated applyWidth calls within
        // one bucket cost nothing here.
        fun setChipMode(enabled: Boolean) {
            if (chipMode == enabled)
                return
            chipMode = enabled
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = seasonCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(act).inflate(
                R.layout.item_niceplayer_touch_library_episodes_season,
                parent,
                false
            )
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val checked = position == checkedPos
            val tf = AnyPlayer2Theme.typeface(act)
            holder.tv.setTypeface(tf)
            // Positions are 0-based and labels 1-based: position 0 is formatted as season 1.
            holder.tv.text = Utils.getString(
                IPTVApplication.getStringUI(R.string.anyplayer2_vodplayer_season),
                position + 1
            )
            holder.tv.setTextColor(
                if (checked) AnyPlayer2Theme.onAccent()
                else Utils.getColor(R.color.anyplayer2_text_secondary)
            )
            holder.tv.background = seasonButtonSurface(act, checked)
            // Width is set on every bind because holders are reused across mode switches;
            // setChipMode's notifyDataSetChanged rebinds the visible items with the new width.
            val lp = holder.tv.layoutParams
            if (chipMode) {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                holder.tv.minWidth = act.resources.getDimensionPixelSize(
                    R.dimen.niceplayer_touch_library_episodes_season_chip_min_w
                )
            } else {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                holder.tv.minWidth = 0
            }
            holder.tv.layoutParams = lp
            AnyPlayer2Caps.apply(holder.tv)
            // The listener reads the holder's adapter position at tap time, not the bound one. It
            // ignores taps while the holder is unbound or past a count that a later submit has
            // shrunk, and it only reports the index.
            holder.tv.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION && pos < seasonCount) {
                    onTap(pos)
                }
            }
        }

        private companion object {
            const val RADIUS_DP = 8f
            const val OUTLINE_DP = 1f

            /**
             * Background of a season button: accent fill for the selected season, outlined idle
             * surface otherwise.
             */
            fun seasonButtonSurface(act: Activity, selected: Boolean): GradientDrawable {
                val accent = AnyPlayer2Theme.accent()
                val idleFill = Utils.getColor(R.color.anyplayer2_button_surface)
                val outline = Utils.getColor(R.color.anyplayer2_button_outline)
                // Both states share the RADIUS_DP corners. The selected season gets the accent
                // colour with no outline colour and zero outline width, and idle seasons get the
                // button surface colour with the outline colour at OUTLINE_DP.
                val spec = if (selected) {
                    AnyPlayer2ButtonSurface.Spec(RADIUS_DP, accent, null, 0f)
                } else {
                    AnyPlayer2ButtonSurface.Spec(
                        RADIUS_DP,
                        idleFill,
                        outline,
                        OUTLINE_DP
                    )
                }
                return AnyPlayer2ButtonSurface.paint(act, spec)
            }
        }
    }

    private class EpisodeAdapter(
        private val act: Activity,
        private val onTap: (LibraryEpisodeRow) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.Holder>() {
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val numberTv: TextView = view.findViewById(R.id.episodeNumberTv_MobileLibraryEpisodesPage)
            val titleTv: TextView = view.findViewById(R.id.episodeTitleTv_MobileLibraryEpisodesPage)
            val subTv: TextView = view.findViewById(R.id.episodeSubTv_MobileLibraryEpisodesPage)
            val progressPb: ProgressBar = view.findViewById(R.id.episodeProgressPb_MobileLibraryEpisodesPage)
            val markIv: ImageView = view.findViewById(R.id.episodeMarkIv_MobileLibraryEpisodesPage)
        }

        /**
         * These two colours are read once, when the adapter is created, whereas accent and
         * typeface are fetched on every bind.
         */
        private val selectedFill = Utils.getColor(R.color.anyplayer2_surface_2)
        private val outline = Utils.getColor(R.color.anyplayer2_outline)
        private var rows: List<LibraryEpisodeRow> = emptyList()
        private var marks: LibraryEpisodeMarks? = null
        private var checkedPos = 0

        fun submit(rows: List<LibraryEpisodeRow>, marks: LibraryEpisodeMarks?, checked: Int) {
            this.rows = rows
            this.marks = marks
            checkedPos = checked
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(act).inflate(
                R.layout.item_niceplayer_touch_library_episodes_episode,
                parent,
                false
            )
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            val checked = position == checkedPos
            val tf = AnyPlayer2Theme.typeface(act)
            holder.numberTv.setTypeface(tf)
            holder.titleTv.setTypeface(tf, Typeface.BOLD)
            holder.subTv.setTypeface(tf)
            // The row's 0-based episodeIndex is shown as a 1-based number.
            holder.numberTv.text = (row.episodeIndex + 1).toString()
            holder.titleTv.text = LibraryEpisodeLabels.realText(row.item.name)
            // Marks are keyed by 1-based season and episode numbers, while rows carry 0-based
            // indexes: season index 0 with episode index 4 is looked up as (1, 5).
            val mark = marks?.of(row.seasonIndex + 1, row.episodeIndex + 1)
            val real = LibraryTitlePanelFacts.real(row.item.length)
            // The subtitle prefers progress text for a started episode and falls back to the
            // formatted length. It is hidden when neither exists.
            val progress = if (mark?.started == true) progressText(row, mark) else null
            holder.subTv.text = progress ?: real.takeIf { it.isNotEmpty() }.orEmpty()
            holder.subTv.visibility =
                if (progress != null || real.isNotEmpty()) View.VISIBLE else View.GONE
            // The bar is scaled in permille: max 1000, so a progressPermille of 250 fills a
            // quarter. Unstarted rows use INVISIBLE, which keeps the bar's space reserved.
            if (mark?.started == true) {
                holder.progressPb.max = 1000
                holder.progressPb.progress = mark.progressPermille
                holder.progressPb.progressTintList =
                    ColorStateList.valueOf(AnyPlayer2Theme.accent())
                holder.progressPb.progressBackgroundTintList =
                    ColorStateList.valueOf(outline)
                holder.progressPb.visibility = View.VISIBLE
            } else {
                holder.progressPb.visibility = View.INVISIBLE
            }
            holder.markIv.visibility =
                if (mark?.viewed == true) View.VISIBLE else View.GONE
            // Only the checked row gets the surface fill; every other row is reset to transparent,
            // since holders are reused.
            holder.itemView.setBackgroundColor(if (checked) selectedFill else Color.TRANSPARENT)
            AnyPlayer2Caps.apply(holder.itemView)
            // The row is looked up at tap time with getOrNull, so a stale position after a shorter
            // submit is dropped instead of throwing.
            holder.itemView.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                val current = if (pos == RecyclerView.NO_POSITION) null else rows.getOrNull(pos)
                if (current != null) onTap(current)
            }
        }

        /**
         * Builds the watched label from resumeMs rounded to whole minutes, never below 0: 90,000
         * ms is 1.5 minutes, which rounds to 2. The total duration comes from the adapter's marks
         * record under the same 1-based keys, defaulting to 0. When minutesLeft gives 0 or less,
         * only the watched label is formatted; otherwise the remaining time is added too.
         */
        private fun progressText(
            row: LibraryEpisodeRow,
            mark: LibraryEpisodeMarks.Mark
        ): String {
            val minuteOne = IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_duration_min)
            val hourPattern = IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_duration_hour)
            val watched = LibraryContinueLabels.duration(
                ((mark.resumeMs / MINUTE_MS.toDouble()).roundToInt()).coerceAtLeast(0),
                minuteOne,
                hourPattern
            )
            val durationMs = marks?.recordOf(row.seasonIndex + 1, row.episodeIndex + 1)?.duration ?: 0L
            val left = LibraryContinueLabels.minutesLeft(mark.resumeMs, durationMs)
            if (left <= 0) {
                return IPTVApplication.getStringUI(R.string.niceplayer_library_episode_progress, watched)
            }
            val leftLabel = LibraryContinueLabels.duration(left, minuteOne, hourPattern)
            return IPTVApplication.getStringUI(
                R.string.niceplayer_library_episode_progress_left,
                watched,
                leftLabel
            )
        }

        private companion object {
            /**
             * One minute in milliseconds, used to turn the resume position into minutes.
             */
            const val MINUTE_MS = 60_000L
        }
    }
}
