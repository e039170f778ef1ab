/*
 * Drives the phone live screen: it builds the channel list or tile grid, the categories drawer,
 * the sections panel, search, the programmes panel, the programme sheet and the dialog card, then
 * routes taps, swipes and the back key between them. Each overlay is a Layer. showLayer records it
 * in openLayers and brings its view to the front, closeLayer drops it and hides or dismisses its
 * view, and back asks MobileLiveBackPolicy which recorded layer to close. Channel data comes from
 * the shared ChannelsManager, and renderChannels reads whatever group it last loaded. A played
 * channel either goes to the tablet's side window or opens a new VideoFragment on top.
 */
package com.velmevik.ui.mobile.live

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.access.SettingsLock
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.GroupItem
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.mobile.MobileSurface
import com.velmevik.main.mobile.SettingsEntry
import com.velmevik.main.playlist.LibraryAccessPolicy
import com.velmevik.main.start.LastSection
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.home.ExitConfirmPolicy
import com.velmevik.ui.activities.main.playlist.VideoFragment
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment
import com.velmevik.ui.activities.main.playlist.channels.LiveReminders
import com.velmevik.ui.activities.main.playlist.channels.LiveSections
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.mobile.MobileChannelActionsCard
import com.velmevik.ui.mobile.MobileDialogCard
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.mobile.MobileOverlayScreen
import com.velmevik.ui.mobile.settings.MobileSettingsFragment
import com.velmevik.ui.mobile.live.MobileLiveBackPolicy.Layer
import com.velmevik.ui.mobile.playlist.MobileEditorFragment
import kotlin.jvm.internal.Ref

/**
 * The phone live tab and root screen: the current group's channels as a list or tiles, with the
 * categories and sections drawers, search, a channel's programmes, the programme sheet and the
 * long-tap action cards over it. A tapped channel opens the player on top.
 */
class MobileLiveFragment : BaseFragment(), MobileOverlayScreen {

    companion object {
        /**
         * Passed with the log call in playChannel and as the caller name to the PIN dialogs opened
         * here.
         */
        const val N = "MobileLiveFragment"
        /**
         * The view-mode button shows the mode a tap switches to: tiles mode shows ICON_LIST and
         * list mode shows ICON_GRID.
         */
        private const val ICON_GRID = "grid_view"
        private const val ICON_LIST = "format_list_bulleted"
        /**
         * A group with this title opens the channel editor instead of switching the list to it.
         */
        private const val EDITOR_GROUP = "constructor_not_group"
    }

    /** Insertion order is kept and a layer cannot appear twice. */
    internal val openLayers = LinkedHashSet<Layer>()

    /**
     * The root, both RecyclerViews and the panels are nulled in onDestroyView, so the methods that
     * use them return early through ?: return once the view is gone.
     */
    private var rootCl: MobileGestureLayout? = null
    private var channelsRv: RecyclerView? = null
    private var categoriesRv: RecyclerView? = null
    /**
     * Both adapters are built once; renderChannels only swaps which one the channels RecyclerView
     * shows.
     */
    private var listAdapter: MobileChannelsAdapter? = null
    private var tilesAdapter: MobileTilesAdapter? = null
    private var groupsAdapter: MobileGroupsAdapter? = null
    /**
     * Kept so the next render can remove this decoration before adding a new one; otherwise the
     * tile gaps would stack on each render.
     */
    private var tileSpacing: MobileTileSpacing? = null
    private var scrollCue: LiveCategoriesScrollCue? = null
    private var programsPanel: MobileLiveProgramsPanel? = null
    private var searchPanel: MobileLiveSearchPanel? = null
    private var sectionsPanel: MobileLiveSectionsPanel? = null
    private var programSheet: MobileLiveProgramSheet? = null
    private var dialogCard: MobileDialogCard? = null
    /**
     * The sheet's callbacks read these at tap time, so they always act on the programme and
     * channel of the last openProgramSheet.
     */
    private var sheetProgram: TVProgramItem? = null
    private var sheetChannel: ChannelItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LastSection.rememberLive()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_mobile_live, container, false)
        // The cast throws if the layout's root is not a MobileGestureLayout, which the gesture
        // probe and onDestroyView rely on.
        val root = view as MobileGestureLayout
        rootCl = root
        val act = requireActivity()
        channelsRv = view.findViewById(R.id.channelsRv_MobileLiveFrag)
        categoriesRv = view.findViewById(R.id.categoriesRv_MobileLiveFrag)
        listAdapter = MobileChannelsAdapter(act, ListPlayChannelRef(this), ListLongTapRef(this), ListOpenProgramsRef(this))
        tilesAdapter = MobileTilesAdapter(act, ListPlayChannelRef2(this), ListLongTapRef2(this))
        groupsAdapter = MobileGroupsAdapter(act, CategoryPickRef(this), CategoryLongTapRef(this))
        categoriesRv?.layoutManager = LinearLayoutManager(act)
        // The search row comes before the groups in this list, which is why openCategories scrolls
        // to the selected group's position plus one.
        categoriesRv?.adapter = ConcatAdapter(MobileLiveCategoryNavigation.SearchAdapter(OpenSearchRef2(this)), groupsAdapter!!)
        // Attached here and disposed in onDestroyView.
        scrollCue = LiveCategoriesScrollCue(
            categoriesRv!!,
            view.findViewById(R.id.categoriesTrackV_MobileLiveFrag),
            view.findViewById(R.id.categoriesThumbV_MobileLiveFrag),
            view.findViewById(R.id.categoriesEdgeTopV_MobileLiveFrag),
            view.findViewById(R.id.categoriesEdgeBottomV_MobileLiveFrag),
        ).also { it.attach() }
        MobileLiveCategoryNavigation.bindSections(view, LibraryAccessPolicy.visible(), OpenSectionsRef(this))
        // Tapping the scrim beside the drawer closes the categories layer.
        view.findViewById<View>(R.id.categoriesScrimV_MobileLiveFrag).setOnClickListener { closeLayer(Layer.CATEGORIES) }
        // The trailing lambda runs when the panel closes itself, so the PROGRAMS layer is dropped
        // from openLayers as well.
        programsPanel = MobileLiveProgramsPanel(act, view, ::playChannel, ArchivePlayRef(this), ProgramSheetRef(this)) {
            closeLayer(Layer.PROGRAMS)
        }
        // Search results already carry their channel, so they go straight to the two-argument
        // openProgramSheet without a channel lookup.
        searchPanel = MobileLiveSearchPanel(act, view, ::playChannel) { program, channel -> openProgramSheet(program, channel) }
        view.findViewById<View>(R.id.searchBackTv_MobileLiveFrag).setOnClickListener { closeLayer(Layer.SEARCH) }
        sectionsPanel = MobileLiveSectionsPanel(view, ::openSection) { closeLayer(Layer.SECTIONS) }
        // Archive playback needs both sheet fields to be set; if either is missing the tap does
        // nothing.
        programSheet = MobileLiveProgramSheet(
            view,
            onWatchChannel = { sheetChannel?.let(::playChannel) },
            onDismiss = { closeLayer(Layer.PROGRAM_DETAILS) },
            onPlayArchive = { val c = sheetChannel; val p = sheetProgram; if (c != null && p != null) playArchive(c, p) },
            onReminderToggle = ::toggleSheetReminder,
        )
        // Uses hideLayer, not closeLayer, so the record is dropped without calling dismiss on the
        // card a second time.
        dialogCard = view.findViewById<MobileDialogCard>(R.id.dialogV_MobileLiveFrag).also {
            it.onDismiss = { hideLayer(Layer.DIALOG) }
        }
        view.findViewById<NicePlayerTouchGuideFooter>(R.id.footerV_MobileLiveFrag).apply {
            setOnGroupsClickListener { openCategories() }
            setOnSectionsClickListener { openSections() }
            // Does nothing when ChannelsManager has no current channel.
            setOnWatchClickListener { ChannelsManager.shared().getCurrentChannel()?.let(::playChannel) }
        }
        MobileLiveHeaderLayout.bindTaps(view, ::openSections, ::openCategories, OpenSearchRef(this), ::toggleViewMode)
        val density = resources.displayMetrics.density
        MobileLiveHeaderLayout.applyGeometry(
            view, false, density,
            MobileLiveHeaderLayout.Metrics(
                dimen(R.dimen.anyplayer2_mobile_live_header_icon),
                dimen(R.dimen.anyplayer2_mobile_live_side),
                dimen(R.dimen.anyplayer2_mobile_live_header_control_gap),
                dimen(R.dimen.anyplayer2_mobile_live_side),
            ),
        )
        // The probe is detached again in onDestroyView, so it never outlives the view.
        root.setProbe(GestureTouchHandler(Ref.FloatRef(), Ref.FloatRef(), this, density))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setWindowFlagNoLimits()
        // Loads the group's channels before renderChannels reads getCurrentChannels.
        ChannelsManager.shared().getChannelsByGroup()
        renderChannels()
    }

    override fun onResume() {
        super.onResume()
        listAdapter?.refreshPrograms()
        // Marks the current channel in both adapters, not only the attached one.
        currentChannelId().let { listAdapter?.setCurrentId(it); tilesAdapter?.setCurrentId(it) }
        programsPanel?.refreshReminders()
        // Runs last, so a requested layer opens over a list that is already refreshed.
        openHandoffLayer()
    }

    /** Opens the layer the player asked for (Categories, Guide, Search): on resume, or from the tablet's window beside. */
    fun openHandoffLayer() {
        when (MobileLiveHandoff.consumeLayer()) {
            MobileLiveHandoff.Layer.CATEGORIES -> openCategories()
            // The programmes layer needs a current channel; without one nothing opens.
            MobileLiveHandoff.Layer.PROGRAMS -> ChannelsManager.shared().getCurrentChannel()?.let(::openPrograms)
            MobileLiveHandoff.Layer.SEARCH -> openSearch()
            // No requested layer leaves the screen as it is.
            null -> Unit
        }
    }

    override fun onDestroyView() {
        scrollCue?.dispose()
        scrollCue = null
        rootCl?.setProbe(null)
        rootCl = null
        channelsRv = null
        categoriesRv = null
        programsPanel = null
        searchPanel = null
        sectionsPanel = null
        programSheet = null
        dialogCard = null
        // The layer views go with the view, so the next view starts with no layer recorded as
        // open.
        openLayers.clear()
        super.onDestroyView()
    }

    // ---------- channels ----------

    private fun currentChannelId(): Int =
        ChannelsManager.shared().getCurrentChannel()?.id ?: MobileChannelsAdapter.NO_CHANNEL

    private fun renderChannels() {
        val view = view ?: return
        val rv = channelsRv ?: return
        val channels = ChannelsManager.shared().getCurrentChannels()
        val tiles = ChannelsView.mode() == ChannelsView.MODE_TILES
        // The decoration is removed on every render, so list mode ends up with none and tiles mode
        // with exactly one.
        tileSpacing?.let { rv.removeItemDecoration(it) }
        tileSpacing = null
        if (tiles) {
            val tilePx = dimen(R.dimen.anyplayer2_mobile_live_tile_w)
            // Before the first layout rv.width is 0, so the screen width is used instead;
            // coerceAtLeast(1) keeps at least one column when a tile is wider than the space.
            val width = if (rv.width > 0) rv.width - rv.paddingStart - rv.paddingEnd else resources.displayMetrics.widthPixels
            rv.layoutManager = GridLayoutManager(requireContext(), MobileTileGridPolicy.columns(width, tilePx).coerceAtLeast(1))
            tileSpacing = MobileTileSpacing(tilePx, dimen(R.dimen.anyplayer2_mobile_live_tile_gap_y)).also { rv.addItemDecoration(it) }
            tilesAdapter?.submit(channels, currentChannelId())
            rv.adapter = tilesAdapter
        } else {
            rv.layoutManager = LinearLayoutManager(requireContext())
            listAdapter?.submit(channels, currentChannelId())
            rv.adapter = listAdapter
        }
        view.findViewById<TextView>(R.id.viewTv_MobileLiveFrag).text = if (tiles) ICON_LIST else ICON_GRID
        // The empty label shows only when the group has no channels.
        view.findViewById<View>(R.id.emptyTv_MobileLiveFrag).visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
        MobileLiveHeaderLayout.bindCategoryPicker(view, ChannelsManager.shared().currentGroupTitle())
        // A null or negative position means the current channel is not in this list, so nothing
        // scrolls.
        val position = if (tiles) tilesAdapter?.currentPosition() else listAdapter?.currentPosition()
        if (position != null && position >= 0) rv.scrollToPosition(position)
    }

    private fun toggleViewMode() {
        // The mode is stored through ChannelsView first, so renderChannels reads the new one.
        ChannelsView.setMode(if (ChannelsView.mode() == ChannelsView.MODE_TILES) ChannelsView.MODE_LIST else ChannelsView.MODE_TILES)
        renderChannels()
    }

    /** The tablet's live window plays the channel beside the list; elsewhere the player opens on top. */
    fun playChannel(channel: ChannelItem) {
        val activity = activity as? MainActivity ?: return
        // If the channel cannot be selected, nothing plays and the highlight stays as it was.
        if (!ChannelsManager.shared().selectChannelAcrossGroups(channel)) return
        L.log(N, "playChannel(): " + Utils.getCIN(channel), "MOBILE")
        val window = activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) as? VideoFragment
        // On a tablet the list stays on screen beside the window, which is why the highlight is
        // refreshed here and the player does not open on top.
        if (window != null && activity.isTabletLiveWindow(window)) {
            window.playChannelInTabletWindow(channel)
            currentChannelId().let { listAdapter?.setCurrentId(it); tilesAdapter?.setCurrentId(it) }
            return
        }
        val player = VideoFragment()
        // Replaces this screen with the player under MobileLiveEntryPolicy.TV_ROOT_TAG.
        changeFragment(player, MobileLiveEntryPolicy.TV_ROOT_TAG)
        // A new player's first start skips a locked channel: the running player is handed it and asks its PIN sheet.
        val db = Project.getProject().dbManager
        // Returns unless the channel has a password and the main password is required.
        if (Utils.isEmpty(db.getPasswordChannel(channel.id)) || !db.isNeedPasswordMain) return
        // Runs the pending transaction, so the new player is attached before it is handed the
        // channel.
        activity.supportFragmentManager.executePendingTransactions()
        player.playChannelFromReminder(channel)
    }

    /** The player takes the programme from the handoff and plays it from the archive. */
    fun playArchive(channel: ChannelItem, program: TVProgramItem) {
        // The request is stored before playChannel, so the programme is already waiting when the
        // player starts.
        MobileLiveHandoff.requestArchive(program)
        playChannel(channel)
    }

    fun onChannelLongTap(channel: ChannelItem) {
        val activity = activity as? MainActivity ?: return
        val card = dialogCard ?: return
        // Changes made in the card re-read the channels, and favourite changes also refresh the
        // favourite groups in the drawer.
        MobileChannelActionsCard.showChannel(card, activity, channel, ::refreshChannels, { hideLayer(Layer.DIALOG) }) {
            groupsAdapter?.refreshFavoriteGroups()
        }
        // The card is filled first, then recorded and brought to the front.
        showLayer(Layer.DIALOG)
    }

    private fun refreshChannels() {
        ChannelsManager.shared().getChannelsByGroup()
        renderChannels()
    }

    // ---------- categories ----------

    private fun openCategories() {
        // Groups are reloaded on every open, together with the number of new-channel titles.
        groupsAdapter?.submit(ChannelsManager.shared().getGroups(false), ChannelsManager.shared().newChannelsTitles().size)
        // The position is shifted by one for the search row; a negative position, meaning no
        // selected group, skips the scroll.
        groupsAdapter?.selectedPosition()?.takeIf { it >= 0 }?.let { categoriesRv?.scrollToPosition(it + 1) }
        showLayer(Layer.CATEGORIES)
        // Refreshed after the drawer is shown, so the cue sees the current list.
        scrollCue?.refresh()
    }

    fun pickGroup(group: GroupItem) {
        // The drawer closes first, then the editor replaces this screen.
        if (group.title == EDITOR_GROUP) {
            closeLayer(Layer.CATEGORIES)
            changeFragment(MobileEditorFragment(), "MobileEditorFragment")
            return
        }
        val db = Project.getProject().dbManager
        val activity = activity
        // Groups without a password, or with the main password not required, switch at once.
        if (Utils.isEmpty(db.getPasswordGroup(group.title)) || !db.isNeedPasswordMain || activity == null) {
            applyGroup(group)
            return
        }
        // An empty password from the dialog leaves the group unchanged; any other result stamps
        // setPasswordMainTime and switches.
        AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0, group.title, N) { _, password ->
            if (Utils.isEmpty(password)) return@newInstanceVerifyMain
            db.setPasswordMainTime()
            applyGroup(group)
        }.show(activity.supportFragmentManager, "PasswordDlgFragment")
    }

    private fun applyGroup(group: GroupItem) {
        // The picked group is saved under current_group before its channels are loaded.
        Project.getProject().dbManager.setSettingsValue("current_group", group.title)
        ChannelsManager.shared().getChannelsByGroup(group.title)
        closeLayer(Layer.CATEGORIES)
        renderChannels()
        // Runs after renderChannels has scrolled to the current channel, so a newly picked group
        // opens at its first row.
        channelsRv?.scrollToPosition(0)
    }

    fun onGroupLongTap(group: GroupItem) {
        val activity = activity as? MainActivity ?: return
        val card = dialogCard ?: return
        // The card gets this group's channels, taken from the full channel list by matching title.
        val channels = ChannelsManager.shared().getChannels().filter { it.group == group.title }
        MobileChannelActionsCard.showGroup(card, activity, group, channels, {
            groupsAdapter?.refreshFavoriteGroups()
            refreshChannels()
        }) { hideLayer(Layer.DIALOG) }
        showLayer(Layer.DIALOG)
    }

    // ---------- sections ----------

    fun openSections() {
        // Closes the categories drawer first, so only one drawer stays open.
        closeLayer(Layer.CATEGORIES)
        sectionsPanel?.render()
        showLayer(Layer.SECTIONS)
    }

    private fun openSection(id: LiveSections.Id) {
        // The sections layer closes even when the activity is gone and nothing else runs.
        closeLayer(Layer.SECTIONS)
        val activity = activity as? MainActivity ?: return
        when (id) {
            LiveSections.Id.SEARCH -> openSearch()
            LiveSections.Id.LIBRARY -> activity.openLibrary(false)
            LiveSections.Id.SETTINGS -> openSettings(activity)
            // EXIT goes through exitAppFromSections, not straight to showExitConfirm.
            LiveSections.Id.EXIT -> exitAppFromSections()
        }
    }

    private fun openSettings(activity: MainActivity) {
        // Without a settings code, settings open at once; otherwise they open only after the PIN
        // dialog returns a non-empty password.
        if (!SettingsLock.needsCode()) {
            showSettings(activity)
            return
        }
        AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0, "", N) { _, password ->
            if (Utils.isEmpty(password)) return@newInstanceVerifyMain
            Project.getProject().dbManager.setPasswordMainTime()
            showSettings(activity)
        }.show(activity.supportFragmentManager, "PasswordDlgFragment")
    }

    private fun showSettings(activity: MainActivity) {
        // The UI mode decides whether settings replace this screen as a phone page or slide in as
        // the activity's drawer.
        if (MobileSurface.settingsEntry(resources.configuration.uiMode) == SettingsEntry.PHONE_PAGE) {
            changeFragment(MobileSettingsFragment(), "MobileSettingsFragment")
        } else {
            activity.openSettingsDrawer()
        }
    }

    override fun showExitConfirm() {
        // With no card to ask in, the app exits at once through exitAppWithLock.
        val card = dialogCard ?: return exitAppWithLock()
        card.show(
            null,
            getStringUI(ExitConfirmPolicy.questionRes()),
            null,
            listOf(
                MobileDialogCard.Action(getStringUI(R.string.yes_), run = ExitConfirmRef(card, this)),
                MobileDialogCard.Action(getStringUI(R.string.no_), run = DismissCardRef(card)),
            ),
        )
        // Recorded as DIALOG, so back or the card's own dismissal clears it.
        showLayer(Layer.DIALOG)
    }

    // ---------- search, programmes, sheet ----------

    fun openSearch() {
        // Both drawers close first; closeLayer does nothing for a layer that is not open.
        closeLayer(Layer.CATEGORIES)
        closeLayer(Layer.SECTIONS)
        val panel = searchPanel ?: return
        panel.open()
        showLayer(Layer.SEARCH)
        // The keyboard opens last, once the search view has been shown.
        showKeyboard(panel.editor())
    }

    fun openPrograms(channel: ChannelItem) {
        val panel = programsPanel ?: return
        panel.open(channel)
        // The programmes layer is recorded only once the panel is attached and open.
        showLayer(Layer.PROGRAMS)
    }

    fun openProgramSheet(program: TVProgramItem) {
        // A programme whose channel id is unknown opens no sheet.
        val channel = ChannelsManager.shared().getChannelById(program.channelId) ?: return
        openProgramSheet(program, channel)
    }

    private fun openProgramSheet(program: TVProgramItem, channel: ChannelItem) {
        val sheet = programSheet ?: return
        sheetProgram = program
        sheetChannel = channel
        // The sheet can open from search while the keyboard is up, so the keyboard is hidden
        // first.
        hideKeyboard(view)
        // The archive action depends on tvgRec being non-zero, and the reminder state comes from
        // the reminder keys at the current time.
        sheet.render(program, channel.tvgRec != 0, LiveReminders.has(LiveReminders.keys(AnyPlayer2Time.nowMs()), program))
        showLayer(Layer.PROGRAM_DETAILS)
    }

    private fun toggleSheetReminder() {
        val program = sheetProgram ?: return
        val channel = sheetChannel ?: return
        // One timestamp is used for the toggle and for the re-read after it, so both look up the
        // same keys.
        val now = AnyPlayer2Time.nowMs()
        LiveReminders.toggle(requireActivity(), program, LiveReminders.has(LiveReminders.keys(now), program), now)
        // Only the actions are redrawn, with the reminder state read again after the toggle.
        programSheet?.refreshActions(channel.tvgRec != 0, LiveReminders.has(LiveReminders.keys(now), program))
        // The programmes panel shows reminders too, so it is refreshed as well.
        programsPanel?.refreshReminders()
    }

    // ---------- gestures, layers, back ----------

    /** Runs a swipe of the live tab; a swipe to the left opens the programmes of the channel under it. */
    fun runGesture(action: MobileLiveGesturePolicy.Action, downX: Float, downY: Float): Boolean = when (action) {
        MobileLiveGesturePolicy.Action.OPEN_SECTIONS -> { openSections(); true }
        MobileLiveGesturePolicy.Action.OPEN_CATEGORIES -> { openCategories(); true }
        // Uses the channel under the finger, falls back to the current channel, and returns false
        // if there is neither.
        MobileLiveGesturePolicy.Action.OPEN_PROGRAMS ->
            (channelUnder(downX, downY) ?: ChannelsManager.shared().getCurrentChannel())?.let { openPrograms(it); true } ?: false
        MobileLiveGesturePolicy.Action.NONE -> false
    }

    private fun channelUnder(x: Float, y: Float): ChannelItem? {
        val rv = channelsRv ?: return null
        // findChildViewUnder takes the RecyclerView's own coordinates, so its offset is
        // subtracted: for example, x 200 with rv.left 80 becomes 120.
        val child = rv.findChildViewUnder(x - rv.left, y - rv.top) ?: return null
        val position = rv.getChildAdapterPosition(child)
        // A child that is leaving or not yet bound has no adapter position and gives no channel.
        if (position == RecyclerView.NO_POSITION) return null
        // The attached adapter, compared by identity, decides which adapter's item is read.
        return if (rv.adapter === tilesAdapter) tilesAdapter?.itemAt(position) else listAdapter?.itemAt(position)
    }

    private fun layerView(layer: Layer): View? = view?.findViewById(
        when (layer) {
            // PIN and DIALOG share the one dialog card view.
            Layer.PIN, Layer.DIALOG -> R.id.dialogV_MobileLiveFrag
            Layer.PROGRAM_DETAILS -> R.id.sheetV_MobileLiveFrag
            Layer.PROGRAMS -> R.id.programsV_MobileLiveFrag
            Layer.CATEGORIES -> R.id.categoriesV_MobileLiveFrag
            Layer.SECTIONS -> R.id.sectionsV_MobileLiveFrag
            Layer.SEARCH -> R.id.searchV_MobileLiveFrag
        }
    )

    private fun showLayer(layer: Layer) {
        // LinkedHashSet keeps a layer that is shown again at its first position, so the order
        // MobileLiveBackPolicy sees does not change.
        openLayers.add(layer)
        // bringToFront draws the newest layer above the others.
        layerView(layer)?.let { it.visibility = View.VISIBLE; it.bringToFront() }
    }

    /** Forgets a layer whose view has already closed itself. */
    private fun hideLayer(layer: Layer) {
        // Does nothing for a layer that is not recorded, so a second dismissal is harmless.
        if (!openLayers.remove(layer)) return
        // The dialog card hides its own view, so only the other layer views are set to GONE here.
        if (layer != Layer.DIALOG) layerView(layer)?.visibility = View.GONE
    }

    private fun closeLayer(layer: Layer) {
        // An unrecorded layer is ignored, which lets openSearch and openSections close drawers
        // that may not be open.
        if (!openLayers.remove(layer)) return
        when (layer) {
            // The record is removed first, so if the card reports back through onDismiss,
            // hideLayer finds nothing left to do.
            Layer.DIALOG, Layer.PIN -> dialogCard?.dismiss()
            // Search also drops the keyboard it opened.
            Layer.SEARCH -> { hideKeyboard(view); layerView(layer)?.visibility = View.GONE }
            else -> layerView(layer)?.visibility = View.GONE
        }
    }

    /**
     * The back key follows the same path as the system back gesture.
     */
    override fun onBackKeyEvent(): Boolean = consumeSystemBack()

    /** Back closes the top layer; with none open it sends the app to the background. */
    override fun consumeSystemBack(): Boolean {
        // CLOSE_LAYER closes only the layer MobileLiveBackPolicy puts on top; COLLAPSE_APP moves
        // the whole task to the background.
        when (MobileLiveBackPolicy.action(openLayers)) {
            MobileLiveBackPolicy.Action.CLOSE_LAYER -> MobileLiveBackPolicy.topLayer(openLayers)?.let(::closeLayer)
            MobileLiveBackPolicy.Action.COLLAPSE_APP -> activity?.moveTaskToBack(true)
        }
        // Always returns true, so back never falls through to the activity.
        return true
    }

    /**
     * Pixel size of a dimension resource.
     */
    private fun dimen(res: Int): Int = resources.getDimensionPixelSize(res)
}
