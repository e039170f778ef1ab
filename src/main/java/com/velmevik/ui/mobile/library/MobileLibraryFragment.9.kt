package com.velmevik.ui.mobile.library

import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.library.RecentProgress
import com.velmevik.main.library.content.IptvCatalogNavigation
import com.velmevik.main.library.content.NestedCatalogItem
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.library.LibraryEpisodeMarks
import com.velmevik.ui.activities.main.library.LibraryEpisodeRow
import com.velmevik.ui.activities.main.library.LibraryMarkDlgFragment
import com.velmevik.ui.activities.main.library.LibraryMarkWording
import com.velmevik.ui.activities.main.library.LibraryStartDlgFragment
import com.velmevik.ui.activities.main.library.LibraryTileMenus
import com.velmevik.ui.activities.main.library.LibraryTileState
import com.velmevik.ui.activities.main.library.LibraryTitleDetails
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter
import com.velmevik.ui.mobile.MobileDialogCard
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.theme.AnyPlayer2LocaleReload

/** Mobile library content: shared loaders and adapter plus native mobile tiles. */
class MobileLibraryFragment : BaseFragment(), AnyPlayer2LocaleReload.Listener {

    private var adapter: MobileLibraryAdapter? = null
    private var cardDetails: LibraryTitleDetails? = null
    private var cardItem: Item? = null
    private var dialogV: MobileDialogCard? = null
    private var nestedNav: IptvCatalogNavigation? = null
    private var rootCl: MobileGestureLayout? = null
    /**
     * Insertion order is kept so the most recently opened layer can be found, and re-adding a
     * layer keeps a single entry.
     */
    private val openLayers = linkedSetOf<MobileLibraryBackPolicy.Layer>()

    private var locale = ""
    private var nestedItems: List<NestedCatalogItem> = emptyList()
    private val playbackDelivery = MobileLibraryPlaybackDelivery()

    /** Plays an episode of the open title card, resuming from its saved mark. */
    private fun playEpisode(row: LibraryEpisodeRow) {
        val details = cardDetails
        val seasons = details?.seasons
        val serialId = com.velmevik.main.Utils.getValidIntFromString(details?.serialId)
        val item = cardItem
        // A serial id of 0 counts as missing, as does a season index at or past the season count;
        // the user then sees the empty-panel dialog.
        if (details == null || seasons == null || item == null || serialId == 0 ||
                row.seasonIndex >= seasons.size) {
            L.log("MobileLibraryFragment",
                "playEpisode(): Error! : \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u0430 \u043d\u0435\u043f\u043e\u043b\u043d\u0430\u044f : \u0441\u0435\u0437\u043e\u043d\u043e\u0432 = " +
                    (seasons?.size ?: -1) + " : id = " + serialId,
                "MOBILE", 4)
            showWrongDlg(getStringUI(R.string.anyplayer2_error),
                getStringUI(R.string.anyplayer2_library_panel_empty), "MobileLibraryFragment: playEpisode()") {}
            return
        }
        val episodes = details.seasonEpisodes[row.seasonIndex]
        // A season without an episode list, or an episode index past its end, is only logged, with
        // no dialog and no progress shown.
        if (episodes == null || row.episodeIndex >= episodes.size) {
            L.log("MobileLibraryFragment",
                "playEpisode(): Error! : \u0441\u0435\u0440\u0438\u0439 \u0441\u0435\u0437\u043e\u043d\u0430 \u043d\u0435\u0442 : " + row.seasonIndex,
                "MOBILE", 4)
            return
        }
        // Marks are keyed by 1-based numbers, so seasonIndex 0 and episodeIndex 2 look up season
        // 1, episode 3.
        val season = row.seasonIndex + 1
        val episode = row.episodeIndex + 1
        val marks = LibraryEpisodeMarks(
                Project.getProject().dbManager.getRecentSerialItemsInfo(serialId))
        val startMs = marks.resumeMs(season, episode)
        // begin() is called before the load starts, and the load result runs through the returned
        // deliver block rather than directly.
        val deliver = playbackDelivery.begin()
        showProgress(true)
        row.item.load(contentLocale()) { _, _, _, _, ex ->
            deliver {
                if (ex != null) {
                    L.log("MobileLibraryFragment",
                        "playEpisode(): Error! : " + ex.message,
                        "MOBILE", 4)
                    showProgress(false)
                    displayError(getStringUI(R.string.anyplayer2_library_error_loading))
                } else {
                    openPlayer(
                        snapshotItem = AnyPlayer2.PlaybackInfo.fromItem(item),
                        videoUrl = row.item.url,
                        serialId = serialId,
                        title = seriesTitle(),
                        poster = details.poster,
                        seasons = seasons,
                        episodeSeasonIndex = row.seasonIndex,
                        episodeIndex = row.episodeIndex,
                        startTimeMs = startMs)
                }
            }
        }
    }

    /** Handles a tile tap: opens a nested level, the episode list, the continue dialog, or plays. */
    internal fun onTap(item: com.velmevik.main.managers.library.objects.Item) {
        if (item is NestedCatalogItem) {
            openNestedIndex(MobileNestedRoute.indexOfIdentity(nestedItems, item.id))
            return
        }
        // Without an adapter state, the tile is treated as LibraryTileState.of(false, false, 0L).
        val state = adapter?.stateOf(item) ?: LibraryTileState.of(false, false, 0L)
        when (LibraryTileMenus.ok(state, LibraryItemsAdapter.isSerial(item))) {
            LibraryTileMenus.Ok.EPISODES -> openEpisodes(item)
            LibraryTileMenus.Ok.ASK -> askContinue(item)
            LibraryTileMenus.Ok.PLAY -> play(item, 0L)
            else -> {}
        }
    }

    /** The start/continue dialog for a tile with saved progress. */
    private fun askContinue(item: com.velmevik.main.managers.library.objects.Item) {
        val activity = getActivity() ?: return
        val record = adapter?.recordOf(item)
        // With no saved record there is nothing to resume, so the title plays from the start
        // without asking.
        if (record == null) {
            play(item, 0L)
            return
        }
        val resumeMs = RecentProgress.resumePosition(
            record.videoTime, record.duration, record.progress)
        LibraryStartDlgFragment.newInstance(item.name, resumeMs, record.duration) { action ->
            if (action == 1) play(item, resumeMs)
            if (action == 2) play(item, 0L)
        }.show(activity.supportFragmentManager, "LibraryStartDlgFragment")
    }

    /** Shows the mark dialog card for a tile. */
    internal fun onLongTap(item: com.velmevik.main.managers.library.objects.Item) {
        val nestedFolder = item as? NestedCatalogItem
        // Folders get no mark card.
        if (nestedFolder?.run { isFolder } == true) return
        // Nested items carry id 0 and go through onNestedMark; other items need a nonzero parsed
        // id.
        val id = if (nestedFolder != null) 0 else Utils.getValidIntFromString(item.id)
        if (nestedFolder == null && id == 0) {
            L.log("MobileLibraryFragment",
                "onLongTap(): Error! : id = 0 <- ${item.id}", "MOBILE")
            return
        }
        val card = dialogCard() ?: return
        val state = adapter?.stateOf(item) ?: LibraryTileState.of(false, false, 0L)
        val record = adapter?.recordOf(item)
        val resumeMs = record?.run { RecentProgress.resumePosition(videoTime, duration, progress) } ?: 0L
        val durationMs = record?.duration ?: 0L
        val actions = LibraryTileMenus.marks(state).map { mark ->
            MobileDialogCard.Action(getStringUI(LibraryTileMenus.label(mark))) {
                // The card is closed before the mark is applied, so the reload that follows runs
                // with the dialog layer already removed.
                closeLayer(MobileLibraryBackPolicy.Layer.DIALOG)
                if (nestedFolder != null) onNestedMark(nestedFolder, LibraryMarkDlgFragment.action(mark))
                else onMark(item, id, LibraryMarkDlgFragment.action(mark))
            }
        }
        // The layer is registered before showing, so a back press while the card is up closes it.
        openLayers += MobileLibraryBackPolicy.Layer.DIALOG
        syncLayerVisibility()
        card.show(null,
            LibraryMarkWording.title(
                getStringUI(if (nestedFolder == null && LibraryItemsAdapter.isSerial(item)) R.string.serial else R.string.film),
                item.name),
            LibraryMarkWording.state(state, resumeMs, durationMs,
                LibraryMarkWording.texts { getStringUI(it) }),
            actions)
        // Keeps the card above views added to the root after it.
        card.bringToFront()
    }

    /** Lazily creates the dialog card on the root layout. */
    private fun dialogCard(): MobileDialogCard? {
        // The card is created once and reused; it stays null until both an activity and the root
        // layout exist.
        dialogV?.let { return it }
        val activity = getActivity() ?: return null
        val root = rootCl ?: return null
        return MobileDialogCard(activity).apply {
            layoutParams = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT,
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT)
            // Dismissal from any path drops the dialog layer, so back handling stops targeting it.
            setOnDismiss {
                openLayers -= MobileLibraryBackPolicy.Layer.DIALOG
                syncLayerVisibility()
            }
            root.addView(this)
            dialogV = this
        }
    }

    /** Applies a viewed/unviewed mark, then reloads recents and content. */
    private fun onMark(
        item: com.velmevik.main.managers.library.objects.Item,
        id: Int,
        action: Int
    ) {
        // Action 0 or id 0 changes nothing and triggers no reload.
        if (action == 0 || id == 0) return
        val viewed = action == 1
        val db = Project.getProject().dbManager
        // A viewed mark on an unknown id first creates the recent record; an unviewed mark always
        // goes to markRecentViewed, even for an unknown id.
        if (viewed && !db.isRecentItemKnown(id)) {
            db.saveRecentItem(id, item.name ?: "", item.url ?: "",
                item.poster ?: "", "", item.length ?: "", 0, 0, 0L, 0f,
                1, item.ageMpaa ?: "", locale, 0L)
        } else {
            db.markRecentViewed(id, viewed)
        }
        // Recents are reloaded before content, so the content load sees the new mark.
        reloadRecents()
        loadContent()
    }

    /** Loads a title and opens the player. */
    private fun play(item: com.velmevik.main.managers.library.objects.Item, startMs: Long) {
        if (item is NestedCatalogItem) {
            playNestedLeaf(item, startMs)
            return
        }
        val deliver = playbackDelivery.begin()
        showProgress(true)
        // A fresh Item is loaded from the tile's url; the player still takes id, name and poster
        // from the tapped tile.
        Item().load(item.url, contentLocale()) { _, _, _, _, ex ->
            deliver {
                if (ex != null) {
                    L.log("MobileLibraryFragment",
                        "play(): Error! : " + ex.message,
                        "MOBILE", 4)
                    showProgress(false)
                    displayError(getStringUI(R.string.anyplayer2_library_error_loading))
                } else {
                    openPlayer(
                        snapshotItem = AnyPlayer2.PlaybackInfo.fromItem(item),
                        videoUrl = item.url,
                        serialId = item.id,
                        title = item.name,
                        poster = item.poster,
                        assetsLoc = item.assetsLoc,
                        startTimeMs = startMs)
                }
            }
        }
    }

    /** The language to load content in: the app language setting, else [locale]. */
    private fun contentLocale(): String {
        val override = Project.getProject().dbManager.getSettingsValue("app_language")
        // An empty setting falls back to [locale].
        return override.ifEmpty { locale }
    }

    override fun onBackKeyEvent(): Boolean = consumeSystemBack()

    fun consumeSystemBack(): Boolean {
        val layerAction = MobileLibraryBackPolicy.action(openLayers)
        // Read before back() runs, so it reflects whether a request was pending when back was
        // pressed.
        val cancelling = nestedNav?.pending != null
        // When the top layer is to be closed, nested navigation is not moved, because back() is
        // never reached.
        val nestedMoved = layerAction != MobileLibraryBackPolicy.Action.CLOSE_LAYER &&
            nestedActive() && nestedNav?.back() == true
        when (MobileNestedRoute.back(layerAction, nestedMoved)) {
            MobileNestedRoute.Back.CLOSE_LAYER -> MobileLibraryBackPolicy.topLayer(openLayers)?.let(::closeLayer)
            MobileNestedRoute.Back.PARENT -> {
                cancelNestedRequest()
                showProgress(false)
                // A pending request keeps the current scroll; otherwise the parent's saved scroll
                // is restored.
                showNestedLevel(if (cancelling) MobileNestedRoute.Scroll.KEEP else MobileNestedRoute.Scroll.RESTORE)
            }
            MobileNestedRoute.Back.LIVE -> (getActivity() as? MainActivity)?.let(::goLive)
            else -> {}
        }
        // Always true, so the back press is never passed on, even when no case above applies.
        return true
    }

    companion object

    private class SourceTicket(
        val request: Int,
        val view: Int,
        val source: String
    )
}
