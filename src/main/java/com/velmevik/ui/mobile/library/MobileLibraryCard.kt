/*
 * Drives a title detail sheet whose views are looked up once from a root view. open() fills the
 * header, film facts, resume bar and buttons straight from the item and its tile state, and resets
 * any earlier details and season. onDetails() later adds the description or the season and episode
 * list, but only when its url matches the item passed to the last open(). Until open() has run,
 * details are dropped. applyTablet() sets margins and sizes for tablet or phone and refits the
 * height. setResume() stores the position that a Continue click hands to onWatch.
 */
package com.velmevik.ui.mobile.library

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.library.content.NestedCatalogFilmIdentity
import com.velmevik.main.managers.library.objects.Film
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.ui.activities.main.library.LibraryContinueLabels
import com.velmevik.ui.activities.main.library.LibraryEpisodeRow
import com.velmevik.ui.activities.main.library.LibraryTileState
import com.velmevik.ui.activities.main.library.LibraryTitleDetails
import com.velmevik.ui.activities.main.library.LibraryTitlePanelFacts
import com.velmevik.ui.activities.main.library.NestedCatalogDescription
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.progressbar.NVProgressBarShort
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.util.Locale

/** Mobile title sheet: poster/film facts + full synopsis text, series seasons/episodes list. */
class MobileLibraryCard(
    private val act: Activity,
    root: View,
    private val onWatch: (resumeMs: Long) -> Unit,
    private val onEpisode: (LibraryEpisodeRow) -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * Every lookup casts to the declared type, so the root layout must contain all of these ids
     * with matching view classes, or construction fails.
     */
    private val panel: View = root.findViewById(R.id.cardCl_MobileLibraryFrag)
    private val titleTv: TextView = root.findViewById(R.id.cardTitleTv_MobileLibraryFrag)
    private val kindTv: TextView = root.findViewById(R.id.cardKindTv_MobileLibraryFrag)
    private val posterCv: View = root.findViewById(R.id.cardPosterCv_MobileLibraryFrag)
    private val posterIv: ImageRView = root.findViewById(R.id.cardPosterIv_MobileLibraryFrag)
    private val factsTv: TextView = root.findViewById(R.id.cardFactsTv_MobileLibraryFrag)
    private val genresTv: TextView = root.findViewById(R.id.cardGenresTv_MobileLibraryFrag)
    private val audioTv: TextView = root.findViewById(R.id.cardAudioTv_MobileLibraryFrag)
    private val resumePb: NVProgressBarShort = root.findViewById(R.id.cardResumePb_MobileLibraryFrag)
    private val leftTv: TextView = root.findViewById(R.id.cardLeftTv_MobileLibraryFrag)
    private val textTv: TextView = root.findViewById(R.id.cardTextTv_MobileLibraryFrag)
    private val primaryTv: TextView = root.findViewById(R.id.cardPrimaryTv_MobileLibraryFrag)
    private val secondaryTv: TextView = root.findViewById(R.id.cardSecondaryTv_MobileLibraryFrag)
    private val hintTv: TextView = root.findViewById(R.id.cardHintTv_MobileLibraryFrag)
    private val statusTv: TextView = root.findViewById(R.id.cardStatusTv_MobileLibraryFrag)
    private val seriesMetaTv: TextView = root.findViewById(R.id.cardSeriesMetaTv_MobileLibraryFrag)
    private val seasonPrevTv: TextView = root.findViewById(R.id.cardSeasonPrevTv_MobileLibraryFrag)
    private val seasonTv: TextView = root.findViewById(R.id.cardSeasonTv_MobileLibraryFrag)
    private val seasonNextTv: TextView = root.findViewById(R.id.cardSeasonNextTv_MobileLibraryFrag)
    private val episodesCountTv: TextView = root.findViewById(R.id.cardEpisodesCountTv_MobileLibraryFrag)
    private val episodesTitleTv: TextView = root.findViewById(R.id.cardEpisodesTitleTv_MobileLibraryFrag)
    private val episodesDividerV: View = root.findViewById(R.id.cardEpisodesDividerV_MobileLibraryFrag)
    private val episodesRv: RecyclerView = root.findViewById(R.id.cardEpisodesRv_MobileLibraryFrag)
    private val scrimV: View = root.findViewById(R.id.cardScrimV_MobileLibraryFrag)
    private val gripV: View = root.findViewById(R.id.cardGripV_MobileLibraryFrag)
    private val dividerV: View = root.findViewById(R.id.cardDividerV_MobileLibraryFrag)
    /**
     * The adapter is built once and reused; renderSeries resubmits it with the current season's
     * episodes.
     */
    private val episodesAdapter: MobileLibraryEpisodesAdapter = MobileLibraryEpisodesAdapter(act, onEpisode)
    /**
     * The item of the last open(); onDetails compares its url so details for another title are
     * ignored, and stays silent while this is null.
     */
    private var shown: Item? = null
    /**
     * Null from each open() until matching details arrive; while null, film descriptions and
     * series lists render their loading state.
     */
    private var details: LibraryTitleDetails? = null
    /**
     * Read only by the Continue click handler. It is set by setResume, not by open, whose resume
     * value drives just the progress bar.
     */
    private var resumeMs: Long = 0L
    /**
     * The state, resume and duration given to open are kept so onDetails can render the film views
     * again with the same values.
     */
    private var openState: LibraryTileState? = null
    private var openResumeMs: Long = 0L
    private var openDurationMs: Long = 0L
    /**
     * Zero-based index of the shown season; it is shown to the user as season + 1.
     */
    private var season: Int = 0
    /**
     * Read by dividerTop, setHeight and renderFilm, so applyTablet stores it before it lays
     * anything out.
     */
    private var tablet: Boolean = false

    init {
        scrimV.setOnClickListener { onDismiss() }
        panel.setOnClickListener {} // swallow taps on the panel
        episodesRv.layoutManager = LinearLayoutManager(act)
        episodesRv.adapter = episodesAdapter
        // With no item animator, a new season's list replaces the rows without change animations.
        episodesRv.itemAnimator = null
        // Both arrows stay clickable at the ends; moveSeason drops any move that leaves the range
        // of known seasons.
        seasonPrevTv.setOnClickListener { moveSeason(-1) }
        seasonNextTv.setOnClickListener { moveSeason(1) }
    }

    /** Open for this item. Poster/film facts are known right away (except the description);
     *  the description and the series seasons/episodes fill in via [onDetails]. */
    fun open(item: Item, state: LibraryTileState, serial: Boolean, resumeMs: Long, durationMs: Long) {
        shown = item
        // Clearing details and season first stops a previous title's description or season index
        // from showing for the new item.
        details = null
        season = 0
        openState = state
        openResumeMs = resumeMs
        openDurationMs = durationMs
        // renderFilm and renderSeries both write statusTv. For a film, renderSeries returns before
        // touching it, and for a serial renderFilm does, so each path sets the status only once.
        renderHead(item, serial)
        renderFilm(item, state, resumeMs, durationMs, serial)
        renderSeries(serial)
        setHeight(serial)
    }

    /** Title details landed. Ignored when they belong to a different title. */
    fun onDetails(loaded: LibraryTitleDetails) {
        val item = shown ?: return
        if (loaded.url != item.url) return
        details = loaded
        // The serial flag from the loaded details wins over the one passed to open, so the kind
        // label, height and visible blocks are redone with it.
        val serial = loaded.isSerial
        renderHead(item, serial)
        setHeight(serial)
        if (serial) {
            // Rendering the film views as serial hides the poster, facts, text, buttons and resume
            // bar in case open had shown them.
            openState?.let { renderFilm(item, it, openResumeMs, openDurationMs, true) }
            renderSeries(true)
        } else {
            // The film views are rendered again with the values passed to open, then the
            // description is set.
            renderSeries(false)
            openState?.let { renderFilm(item, it, openResumeMs, openDurationMs, false) }
            // The status line is hidden even when the description comes back empty.
            textTv.text = descriptionText(loaded.film)
            statusTv.visibility = View.GONE
        }
    }

    /** Lay the panel and its content out for a tablet or a phone, then refit its height. */
    fun applyTablet(tablet: Boolean, columnPinned: Boolean) {
        this.tablet = tablet
        // Panel placement, scrim and grip handling are delegated before the inner margins are set.
        TabletLibraryPanel.apply(act, panel, scrimV, gripV, tablet, columnPinned)
        // These hold dimension resource ids, resolved to pixels by dimen.
        val sidePx = if (tablet) R.dimen.anyplayer2_tablet_lib_panel_pad
        else R.dimen.anyplayer2_mobile_live_sheet_pad
        val titleTop = if (tablet) R.dimen.anyplayer2_tablet_lib_panel_title_top
        else R.dimen.anyplayer2_mobile_live_sheet_title_top
        val pad = dimen(sidePx)
        setBox(titleTv, marginStart = pad, top = dimen(titleTop))
        setEnd(kindTv, pad)
        setBox(dividerV, marginStart = pad, top = dividerTop(), marginEnd = pad)
        applyTabletFilm(tablet, pad)
        applyTabletSeries(pad)
        // Before details arrive this counts as a film, so the film height is used until onDetails
        // refits it.
        setHeight(details?.isSerial == true)
    }

    /** The film layout: a poster left, the textual facts stacked right of it — facts/genres/audio
     *  lines, the resume block — and the description and Watch buttons under them. Tablet and
     *  phone each take their own offsets (`anyplayer2_tablet_lib_card_*`,
     *  `anyplayer2_mobile_lib_card_*`). */
    private fun applyTabletFilm(tablet: Boolean, pad: Int) {
        // The layout params are changed in place and assigned back so the view is laid out again
        // with the new size.
        val posterLp = posterCv.layoutParams
        posterLp.width = dimen(
            if (tablet) R.dimen.anyplayer2_tablet_lib_card_poster_w
            else R.dimen.anyplayer2_mobile_lib_card_poster_w,
        )
        posterLp.height = dimen(
            if (tablet) R.dimen.anyplayer2_tablet_lib_card_poster_h
            else R.dimen.anyplayer2_mobile_lib_card_poster_h,
        )
        posterCv.layoutParams = posterLp
        // On a phone the poster's top uses the facts top dimension, so the poster and the first
        // facts line start at the same height.
        setBox(
            posterCv,
            marginStart = pad,
            top = dimen(
                if (tablet) R.dimen.anyplayer2_tablet_lib_card_poster_top
                else R.dimen.anyplayer2_mobile_lib_card_facts_top,
            ),
        )
        val rightStart = dimen(
            if (tablet) R.dimen.anyplayer2_tablet_lib_card_facts_start
            else R.dimen.anyplayer2_mobile_lib_card_facts_start,
        )
        setBox(
            factsTv,
            marginStart = rightStart,
            top = tabletOrPhone(tablet, R.dimen.anyplayer2_tablet_lib_card_facts_top,
                R.dimen.anyplayer2_mobile_lib_card_facts_top),
            marginEnd = pad,
        )
        setBox(
            genresTv,
            marginStart = rightStart,
            top = tabletOrPhone(tablet, R.dimen.anyplayer2_tablet_lib_card_genres_top,
                R.dimen.anyplayer2_mobile_lib_card_genres_top),
            marginEnd = pad,
        )
        setBox(
            audioTv,
            marginStart = rightStart,
            top = tabletOrPhone(tablet, R.dimen.anyplayer2_tablet_lib_card_audio_top,
                R.dimen.anyplayer2_mobile_lib_card_audio_top),
            marginEnd = pad,
        )
        setBox(
            resumePb,
            marginStart = rightStart,
            top = tabletOrPhone(tablet, R.dimen.anyplayer2_tablet_lib_card_bar_top,
                R.dimen.anyplayer2_mobile_lib_card_bar_top),
            marginEnd = pad,
        )
        setBox(
            leftTv,
            marginStart = rightStart,
            top = tabletOrPhone(tablet, R.dimen.anyplayer2_tablet_lib_card_left_top,
                R.dimen.anyplayer2_mobile_lib_card_left_top),
            marginEnd = pad,
        )
        setBox(
            textTv,
            marginStart = pad,
            top = tabletOrPhone(tablet, R.dimen.anyplayer2_tablet_lib_card_text_top,
                R.dimen.anyplayer2_mobile_lib_card_text_top),
            marginEnd = pad,
        )
        // The buttons share the action-region side inset.
        val actionPad = dimen(
            if (tablet) R.dimen.anyplayer2_tablet_lib_panel_action_pad
            else R.dimen.anyplayer2_mobile_live_side,
        )
        setBox(
            primaryTv,
            marginStart = actionPad,
            top = tabletOrPhone(tablet, R.dimen.anyplayer2_tablet_lib_card_button_top,
                R.dimen.anyplayer2_mobile_lib_card_button_top),
            marginEnd = actionPad,
        )
        // The secondary button's top is the button-gap dimension on both tablet and phone.
        setBox(
            secondaryTv,
            marginStart = actionPad,
            top = dimen(R.dimen.anyplayer2_mobile_lib_card_button_gap),
            marginEnd = actionPad,
        )
    }

    /** The series block's offsets are the phone's, shifted by how far the divider moved from
     *  its phone position. */
    private fun applyTabletSeries(pad: Int) {
        // On a phone the shift is 0. For example, a tablet divider top of 40px against a phone
        // divider top of 24px gives a shift of 16, so a phone meta top of 60px becomes 76px.
        val shift = dividerTop() - dimen(R.dimen.anyplayer2_mobile_live_sheet_divider_top)
        setBox(seriesMetaTv, marginStart = pad,
            top = dimen(R.dimen.anyplayer2_mobile_lib_series_meta_top) + shift, marginEnd = pad)
        setBox(seasonPrevTv, marginStart = pad,
            top = dimen(R.dimen.anyplayer2_mobile_lib_series_chips_top) + shift)
        // Only the end margin changes here; the count label's start and top stay as laid out.
        setEnd(episodesCountTv, pad)
        setBox(episodesTitleTv, marginStart = pad,
            top = dimen(R.dimen.anyplayer2_mobile_lib_series_head_top) + shift, marginEnd = pad)
        setBox(episodesDividerV, marginStart = pad,
            top = dimen(R.dimen.anyplayer2_mobile_lib_series_divider_top) + shift, marginEnd = pad)
        setTop(episodesRv, dimen(R.dimen.anyplayer2_mobile_lib_series_list_top) + shift)
    }

    /** The title-separator divider's top offset — the anchor the series offsets are
     *  relative to. */
    private fun dividerTop(): Int = dimen(
        if (tablet) R.dimen.anyplayer2_tablet_lib_panel_divider_top
        else R.dimen.anyplayer2_mobile_live_sheet_divider_top,
    )

    /**
     * Both arguments are dimension resource ids despite their names; the chosen one is resolved to
     * pixels.
     */
    private fun tabletOrPhone(tablet: Boolean, tablet_px: Int, phone_px: Int): Int =
        dimen(if (tablet) tablet_px else phone_px)

    /** Tablet: the series panel height is capped by the available height, a film takes a fixed
     *  height. Phone keeps the fixed sheet heights. */
    private fun setHeight(serial: Boolean) {
        if (tablet) {
            // A serial's height comes from the height available to the panel in dp; a film passes
            // a fixed value.
            TabletLibraryPanel.setHeight(
                act, panel,
                if (serial) TabletLibraryLayout.seriesPanelHeightDp(frameHeightDp()) else 514,
            )
            return
        }
        val heightPx = act.resources.getDimensionPixelSize(
            if (serial) R.dimen.anyplayer2_mobile_lib_series_sheet_h
            else R.dimen.anyplayer2_mobile_lib_card_sheet_h,
        )
        val lp = panel.layoutParams
        // When the height already matches, nothing is written back, so no new layout is requested.
        if (lp.height == heightPx) return
        lp.height = heightPx
        panel.layoutParams = lp
    }

    /**
     * The available height in dp that sizes the tablet series panel.
     */
    private fun frameHeightDp(): Int = TabletLibraryPanel.availableHeightDp(act, panel)

    private fun dimen(res: Int): Int = act.resources.getDimensionPixelSize(res)

    /**
     * Start and top margins are always written. The end margin is written only when positive, so
     * callers that omit it, such as the title and poster, keep the end margin from the layout.
     */
    private fun setBox(view: View, marginStart: Int, top: Int, marginEnd: Int = 0) {
        val lp = view.layoutParams as ConstraintLayout.LayoutParams
        lp.marginStart = marginStart
        lp.topMargin = top
        if (marginEnd > 0) lp.marginEnd = marginEnd
        view.layoutParams = lp
    }

    private fun setEnd(view: View, margin: Int) {
        val lp = view.layoutParams as ConstraintLayout.LayoutParams
        lp.marginEnd = margin
        view.layoutParams = lp
    }

    /** Set the element's top margin and keep its other edges untouched. */
    private fun setTop(view: View, top: Int) {
        val lp = view.layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = top
        view.layoutParams = lp
    }

    private fun renderHead(item: Item, serial: Boolean) {
        // The title comes from the item; the kind label follows the serial flag given here, which
        // onDetails may change.
        titleTv.text = item.name
        kindTv.text = IPTVApplication.getStringUI(
            if (serial) R.string.serial else R.string.film,
        )
    }

    private fun renderFilm(item: Item, state: LibraryTileState, resumeMs: Long, durationMs: Long, serial: Boolean) {
        // The film block's text views and poster frame are hidden for serials. The hint line
        // follows only the device type: it shows on phones and never on tablets.
        val show = if (serial) View.GONE else View.VISIBLE
        posterCv.visibility = show
        factsTv.visibility = show
        genresTv.visibility = show
        textTv.visibility = show
        hintTv.visibility = if (tablet) View.GONE else View.VISIBLE
        // The audio line is hidden on every path.
        audioTv.visibility = View.GONE
        if (serial) {
            primaryTv.visibility = View.GONE
            secondaryTv.visibility = View.GONE
            resumePb.visibility = View.GONE
            leftTv.visibility = View.GONE
            return
        }
        putPoster(item)
        // Empty facts are dropped before joining. A year of 2019, an empty age rating and a length
        // of 120 min give "2019 · 120 min".
        factsTv.text = listOf(
            LibraryTitlePanelFacts.real(item.year),
            LibraryTitlePanelFacts.real(item.ageMpaa),
            LibraryTitlePanelFacts.real(item.length),
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        genresTv.text = LibraryTitlePanelFacts.real(item.genres)
        // The description is known only once the details are loaded; until then a loading
        // status shows.
        textTv.text = descriptionText(details?.film)
        // The status line shows, with the loading text, only while the description is empty.
        statusTv.visibility = if (textTv.text.isNullOrEmpty()) View.VISIBLE else View.GONE
        statusTv.text = IPTVApplication.getStringUI(R.string.anyplayer2_library_panel_loading)
        renderResume(state, resumeMs, durationMs)
        renderButtons(state)
    }

    private fun renderResume(state: LibraryTileState, resumeMs: Long, durationMs: Long) {
        // The bar stays hidden until playback has started and a positive duration is known; the
        // duration check also keeps the division below from using zero.
        if (!state.started || durationMs <= 0L) {
            resumePb.visibility = View.GONE
            leftTv.visibility = View.GONE
            return
        }
        resumePb.visibility = View.VISIBLE
        resumePb.setBgColor(colorStr(Utils.getColor(R.color.anyplayer2_live_channel_program_bar)))
        resumePb.setProgressColor(colorStr(AnyPlayer2Theme.accent()))
        // A 30-minute resume in a 120-minute film gives 0.25; a resume past the end is clamped to
        // 1.
        val fraction = (resumeMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        resumePb.setProgress(fraction)
        val minutesLeft = LibraryContinueLabels.minutesLeft(resumeMs, durationMs)
        // When no whole minutes remain, only the bar shows and the "left" label stays hidden.
        if (minutesLeft <= 0) {
            leftTv.visibility = View.GONE
            return
        }
        val left = LibraryContinueLabels.duration(
            minutesLeft,
            IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_duration_min),
            IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_duration_hour),
        )
        leftTv.visibility = View.VISIBLE
        leftTv.setTextColor(AnyPlayer2Theme.accent())
        leftTv.text = Utils.getString(
            IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_left), left,
        )
    }

    private fun renderButtons(state: LibraryTileState) {
        // The state decides up to two buttons; a missing first or second entry hides that view.
        val buttons = MobileLibraryCardButtons.buttons(state)
        bindButton(primaryTv, buttons.getOrNull(0))
        bindButton(secondaryTv, buttons.getOrNull(1))
    }

    private fun bindButton(view: TextView, button: MobileLibraryCardButtons.Button?) {
        if (button == null) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        view.text = IPTVApplication.getStringUI(
            when (button) {
                MobileLibraryCardButtons.Button.WATCH -> R.string.anyplayer2_library_card_watch
                MobileLibraryCardButtons.Button.CONTINUE -> R.string.anyplayer2_library_start_continue
                MobileLibraryCardButtons.Button.RESTART -> R.string.anyplayer2_library_start_over
            },
        )
        // Outline + transparent fill.
        view.background = AnyPlayer2Focus.fill(act, BUTTON_RADIUS_DP, Color.TRANSPARENT,
            Utils.getColor(R.color.anyplayer2_outline), BUTTON_STROKE_DP)
        view.setOnClickListener {
            // Continue sends the resume field as it stands at click time, so a later setResume
            // still applies. Watch and Restart send 0 to start from the beginning.
            onWatch(if (button == MobileLibraryCardButtons.Button.CONTINUE) resumeMs else 0L)
        }
    }

    /**
     * For films this only hides the series views and returns, leaving the status line as
     * renderFilm set it.
     */
    private fun renderSeries(serial: Boolean) {
        // Series chrome shows only for serials.
        val show = if (serial) View.VISIBLE else View.GONE
        seriesMetaTv.visibility = show
        seasonPrevTv.visibility = show
        seasonTv.visibility = show
        seasonNextTv.visibility = show
        episodesCountTv.visibility = show
        episodesTitleTv.visibility = show
        episodesDividerV.visibility = show
        episodesRv.visibility = show
        if (!serial) return
        // The meta line uses the shown item's year, age and genres, dropping empty ones as the
        // film facts line does.
        val item = shown
        // Facts of the shown item only.
        seriesMetaTv.text = listOf(
            LibraryTitlePanelFacts.real(item?.year),
            LibraryTitlePanelFacts.real(item?.ageMpaa),
            LibraryTitlePanelFacts.real(item?.genres),
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        val loaded = details
        // Until details arrive there are no seasons, so both arrows render dimmed and the list is
        // empty.
        val seasons = loaded?.seasons ?: emptyList()
        seasonTv.text = Utils.getString(
            IPTVApplication.getStringUI(R.string.anyplayer2_vodplayer_season), season + 1,
        )
        // The arrows are dimmed at the first and last season. With three seasons and season index
        // 2, next is dimmed and prev is not.
        seasonPrevTv.alpha = if (season > 0) 1f else DISABLED_ALPHA
        seasonNextTv.alpha = if (season + 1 < seasons.size) 1f else DISABLED_ALPHA
        // Episodes are matched on their zero-based season index against the current season.
        val episodes = (loaded?.episodes ?: emptyList()).filter { it.seasonIndex == season }
        episodesCountTv.text = Utils.getString(
            IPTVApplication.getStringUI(R.string.anyplayer2_vodplayer_episodes_header),
            episodes.size.toString(),
        )
        episodesAdapter.submit(episodes)
        // With no episodes, the status line shows the loading text while details are missing or
        // still loading, and the empty text after that.
        statusTv.visibility = if (episodes.isEmpty()) View.VISIBLE else View.GONE
        statusTv.text = IPTVApplication.getStringUI(
            if (loaded == null || loaded.loading)
                R.string.anyplayer2_vodplayer_episodes_loading
            else
                R.string.anyplayer2_vodplayer_episodes_empty,
        )
    }

    private fun moveSeason(delta: Int) {
        // Without loaded details the arrows do nothing.
        val seasons = details?.seasons ?: return
        val next = season + delta
        // With three seasons, index 2 plus 1 gives 3, which is outside 0..2, so the move is
        // ignored and nothing is rendered again.
        if (next !in seasons.indices) return
        season = next
        renderSeries(true)
    }

    /** The resume position is only remembered here and read back when a Continue button is
     *  clicked. */
    fun setResume(resumeMs: Long) {
        this.resumeMs = resumeMs
    }

    private fun putPoster(item: Item) {
        // The logo is preferred; the poster is used only when the logo is empty, and with neither
        // the image view is hidden.
        val url = if (!Utils.isEmpty(item.logo)) item.logo else item.poster
        if (Utils.isEmpty(url)) {
            posterIv.visibility = View.GONE
            return
        }
        posterIv.visibility = View.VISIBLE
        // The same 140 by 210 size is given to the view and to the image manager's request.
        posterIv.setUrl(url, 140, 210)
        Project.getProject().imageManager.putImage(
            posterIv, 140, 210,
        )
    }

    private companion object {
        const val BUTTON_RADIUS_DP = 11f
        const val BUTTON_STROKE_DP = 2f
        const val DISABLED_ALPHA = 0.4f

        /** The film's description; nested-catalog films format theirs. */
        fun descriptionText(film: Film?): String {
            // Nested-catalog films have their description formatted by NestedCatalogDescription;
            // other films, and a null film, go through LibraryTitlePanelFacts.real.
            if (film is NestedCatalogFilmIdentity) return NestedCatalogDescription.text(film.description)
            return LibraryTitlePanelFacts.real(film?.description)
        }

        fun colorStr(color: Int): String {
            // Writes the ARGB int as eight uppercase hex digits, so 0xFF112233 becomes
            // "#FF112233". The fixed locale keeps the digits ASCII.
            return String.format(Locale.ENGLISH, "#%08X", color)
        }
    }
}
