/*
 * Shows a full-screen overlay for the user's channel lists, driven by remote keys or touch. It
 * covers four flows: choosing a list and running actions on it, removing channels from one list,
 * adding the editor's picked channels to a list, and naming a list for the editor's save. Each
 * entry point (openManage, openPicker, openSaveAs) reads the repository state and the channel
 * catalogue, then sets a Mode and a focus Zone through show. Every handled key, click or
 * repository change ends in render, which re-reads the state and repaints every panel. The
 * highlight is kept in zone plus selectedListId, commandIndex, memberIndex, footerIndex and
 * modalIndex rather than in view focus, and the host must pair onHostStart with onHostStop so the
 * repository listener is attached only while running.
 */
package com.velmevik.ui.activities.main.playlist

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.text.format.DateFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.channellists.ChannelListsActionsPolicy
import com.velmevik.main.channellists.ChannelListsActionsPolicy.Action
import com.velmevik.main.channellists.ChannelListsReducer
import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.channellists.ChannelListsState
import com.velmevik.main.channellists.UserChannelList
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.setup.OnboardingApplyGate
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.util.Date

/**
 * The Channel Lists workspace laid over the channel editor: manage the user's lists (MANAGE, with
 * MEMBERS for one list's channels), pick a list for the editor's selected channels (PICKER) and
 * name a new list for the editor's save (SAVE_EDITOR). It shows [ChannelListsRepository]'s state
 * and writes through it; the sync to the channel-lists server is the repository's.
 */
@SuppressLint("ViewConstructor")
class ChannelListsWorkspaceView(context: Context, val callbacks: Callbacks) :
    FrameLayout(context), ChannelListsRepository.Listener {

    /**
     * Within this class, show and close report visibility changes, close reports the close, and
     * activateRow reports a picker add after the repository call.
     */
    interface Callbacks {
        fun onChannelListsVisibilityChanged(open: Boolean)
        fun onChannelListsClosed()
        fun onChannelsAddedToList(added: Int, title: String, duplicate: Boolean)
        fun onEditorListSaved(created: Boolean)
    }

    /**
     * CLOSED keeps the view GONE and makes the key and back handlers return false. MEMBERS is
     * entered only through the EDIT action of MANAGE, and back returns from it to MANAGE.
     */
    enum class Mode { CLOSED, MANAGE, MEMBERS, PICKER, SAVE_EDITOR }
    /**
     * Decides which handler in consumeKeyEvent gets a key. MODAL is set while the box is shown and
     * overrides the other zones there.
     */
    private enum class Zone { LISTS, ACTIONS, MEMBERS, FOOTER, MODAL }

    /** One channel of the list shown in MEMBERS. */
    data class Membership(val channelId: Int, val title: String)

    /**
     * One row of the actions panel or one modal button. A null run marks a section header or an
     * info line: step skips it and no click listener is attached. A row with enabled false is
     * drawn disabled, and neither OK nor a click runs it.
     */
    private class Command(val label: String, val enabled: Boolean, val run: (() -> Unit)?)

    /**
     * Changed only by show, close and destroy.
     */
    var mode = Mode.CLOSED
        private set
    /**
     * The channel ids to add (PICKER) or to save (SAVE_EDITOR). openPicker filters and
     * de-duplicates them; openSaveAs only filters them.
     */
    var pickerIds: List<Int> = emptyList()
        private set
    /**
     * Key of the highlighted row: a list id, PROVIDER_LIST_ID (MANAGE and MEMBERS only) or
     * NEW_LIST_KEY (PICKER and SAVE_EDITOR only). render replaces a key that is no longer among
     * the rows with the first row's key, so deleting the highlighted list moves the highlight to
     * the top.
     */
    var selectedListId: String? = null
    /**
     * Refreshed on every open and at the start of every render, so the adapters and the commands
     * read one snapshot in each pass.
     */
    var currentState = ChannelListsRepository.state()
        private set

    private var zone = Zone.LISTS
    /**
     * Channel id to item, used only to title the member rows. An id missing here is shown as "#"
     * plus the id.
     */
    private var catalogue: Map<Int, ChannelItem> = emptyMap()
    /**
     * Set only by setSetupStep and never cleared here. It shows the footer in MANAGE, lets Down
     * leave the last row for the footer, and makes back go to the wizard.
     */
    private var setupStep = false
    private var setupCanGoBack = false
    private var setupBack: Runnable? = null
    private var setupNext: Runnable? = null
    /**
     * Stops a repeated onHostStart from registering the listener a second time.
     */
    private var listening = false

    /**
     * commandIndex indexes commands, header rows included, so it is moved with step to land only
     * on runnable rows.
     */
    private var commands: List<Command> = emptyList()
    private var commandIndex = 0
    /**
     * modalIndex is -1 while the name field holds the highlight; otherwise it indexes
     * modalCommands.
     */
    private var modalCommands: List<Command> = emptyList()
    private var modalIndex = 0
    /**
     * 0 is Back and 1 is Next. show resets it to Next, and Back can be reached only when
     * setupCanGoBack is true.
     */
    private var footerIndex = 1
    private var memberIndex = 0

    private val titleTv = text(24f, R.color.anyplayer2_text_primary)
    private val syncTv = text(14f, R.color.anyplayer2_text_secondary)
    private val listsHeaderTv = text(14f, R.color.anyplayer2_text_secondary)
    private val hintTv = text(14f, R.color.anyplayer2_text_tertiary)
    private val listsAdapter = ListsAdapter()
    private val membersAdapter = MembersAdapter()
    private val listsRv = recycler(listsAdapter)
    private val membersRv = recycler(membersAdapter)
    private val actionsLl = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val footerLl = LinearLayout(context).apply { gravity = Gravity.END }
    private val footerBackTv = button(IPTVApplication.getStringUI(R.string.back)) { setupBack?.run() }
    /**
     * Next first has the repository confirm the visible active list, then hands control to the
     * wizard's next step.
     */
    private val footerNextTv = button(IPTVApplication.getStringUI(R.string.next)) { confirmAndNext() }
    private val modalFl = FrameLayout(context)
    private val body = LinearLayout(context)
    private val left = LinearLayout(context)
    private val right = LinearLayout(context)
    private val modalTitleTv = text(20f, R.color.anyplayer2_text_primary)
    /**
     * One field is shared by every name box. showModal hides it for the delete and limit boxes.
     */
    private val modalField = EditText(context).apply {
        setSingleLine()
        setTextColor(Utils.getColor(R.color.anyplayer2_text_primary))
    }
    private val modalButtonsLl = LinearLayout(context).apply { gravity = Gravity.END }

    /**
     * Builds the view tree once. A page column holds a header row (title and sync status), a body
     * with the lists panel and the actions panel, and the setup footer. The modal frame is added
     * last so it draws over the page. The view starts GONE, and isClickable keeps taps from
     * falling through to the host views underneath.
     */
    init {
        visibility = GONE
        isClickable = true
        setBackgroundColor(Utils.getColor(R.color.anyplayer2_bg))
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(24), dp(32), dp(24))
        }
        page.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(titleTv, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(syncTv)
        })
        left.apply {
            orientation = LinearLayout.VERTICAL
            background = AnyPlayer2Focus.fill(context, 14f, Utils.getColor(R.color.anyplayer2_surface_1))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(listsHeaderTv)
            // Both recyclers take weight 1. render always hides one of them, so the visible one
            // fills the panel.
            addView(listsRv, LinearLayout.LayoutParams(MATCH, 0, 1f))
            addView(membersRv, LinearLayout.LayoutParams(MATCH, 0, 1f))
            addView(hintTv)
        }
        // Fixed panel widths side by side. onMeasure switches to a stacked layout on narrow
        // screens.
        body.addView(left, LinearLayout.LayoutParams(dp(ChannelListsWorkspacePresentation.LEFT_PANEL_DP), MATCH))
        right.apply {
            orientation = LinearLayout.VERTICAL
            background = AnyPlayer2Focus.fill(context, 14f,
                AnyPlayer2Theme.panelColor(Utils.getColor(R.color.anyplayer2_surface_1)))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(ScrollView(context).apply { addView(actionsLl) })
        }
        body.addView(right, LinearLayout.LayoutParams(dp(ChannelListsWorkspacePresentation.RIGHT_PANEL_DP), MATCH)
            .apply { marginStart = dp(ChannelListsWorkspacePresentation.GAP_DP) })
        page.addView(body, LinearLayout.LayoutParams(MATCH, 0, 1f).apply { topMargin = dp(16) })
        footerLl.addView(footerBackTv)
        footerLl.addView(footerNextTv)
        page.addView(footerLl, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(16) })
        addView(page, LayoutParams(MATCH, MATCH))

        // Keeps the RGB of the system background and replaces only its alpha byte with a fixed
        // partial opacity, so the page shows dimmed behind the box. The clickable frame takes taps
        // meant for the rows under it.
        modalFl.setBackgroundColor((Utils.getColor(R.color.anyplayer2_bg_system) and 0x00FFFFFF) or -0x27000000)
        modalFl.isClickable = true
        modalFl.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = AnyPlayer2Focus.fill(context, 14f, Utils.getColor(R.color.anyplayer2_surface_2))
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(modalTitleTv)
            addView(modalField, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })
            addView(modalButtonsLl, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(16) })
        }, LayoutParams(dp(560), WRAP, Gravity.CENTER))
        modalFl.visibility = GONE
        addView(modalFl, LayoutParams(MATCH, MATCH))
    }

    //----------------------------------------------------------------------------------------------
    // Host

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A screen narrower than the two panels side by side (a phone's)
        // puts the actions under the lists, and the name card within the column.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The 64 matches the page's 32dp start and end padding. For example, panels of 300dp and
        // 400dp with a 16dp gap stack on any screen narrower than 780dp.
        val stacked = width < dp(64 + ChannelListsWorkspacePresentation.LEFT_PANEL_DP +
                ChannelListsWorkspacePresentation.GAP_DP + ChannelListsWorkspacePresentation.RIGHT_PANEL_DP)
        // The switch happens once, because the orientation check skips later passes. Nothing here
        // turns the layout back to side by side if the width grows.
        if (stacked && body.orientation != LinearLayout.VERTICAL) {
            body.orientation = LinearLayout.VERTICAL
            left.layoutParams = LinearLayout.LayoutParams(MATCH, 0, 1f)
            right.layoutParams = LinearLayout.LayoutParams(MATCH, 0, 1f)
                .apply { topMargin = dp(ChannelListsWorkspacePresentation.GAP_DP) }
            // The card becomes the measured width minus 32dp, leaving 16dp on each side.
            modalFl.getChildAt(0).layoutParams = LayoutParams(width - dp(32), WRAP, Gravity.CENTER)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The flags and runnables stay for the life of the view. An open workspace redraws at once so
     * the footer and Back appear.
     */
    fun setSetupStep(canGoBack: Boolean, back: Runnable, next: Runnable) {
        setupStep = true
        setupCanGoBack = canGoBack
        setupBack = back
        setupNext = next
        if (isOpen()) render()
    }

    /**
     * Highlights the active list, or the provider row when no list is active (activeListId is
     * null).
     */
    fun openManage(channels: List<ChannelItem>) {
        currentState = ChannelListsRepository.state()
        catalogue = channels.associateBy { it.id }
        selectedListId = currentState.snapshot.activeListId ?: ChannelListsActionsPolicy.PROVIDER_LIST_ID
        show(Mode.MANAGE, Zone.LISTS)
    }

    /**
     * Returns without opening when no ids are left after filtering, so the picker never shows with
     * nothing to add. The first list is highlighted, or the new-list row when there are no lists
     * yet.
     */
    fun openPicker(ids: List<Int>, channels: List<ChannelItem>) {
        pickerIds = ids.filter(OpenPickerUniqueIdFilter).distinct()
        if (pickerIds.isEmpty()) return
        currentState = ChannelListsRepository.state()
        catalogue = channels.associateBy { it.id }
        selectedListId = currentState.snapshot.lists.firstOrNull()?.listId ?: NEW_LIST_KEY
        show(Mode.PICKER, Zone.LISTS)
    }

    /**
     * Opens straight into the name box, or into the limit box once MAX_LISTS lists exist.
     * hideModal closes the whole workspace in SAVE_EDITOR, so cancelling either box ends the flow.
     */
    fun openSaveAs(ids: List<Int>, channels: List<ChannelItem>) {
        pickerIds = ids.filter(OpenSaveAsIdFilter)
        currentState = ChannelListsRepository.state()
        catalogue = channels.associateBy { it.id }
        show(Mode.SAVE_EDITOR, Zone.LISTS)
        if (currentState.snapshot.lists.size >= ChannelListsReducer.MAX_LISTS) showLimitReached()
        else showNameEditor(null)
    }

    fun isOpen(): Boolean = mode != Mode.CLOSED

    /**
     * Only the first call after a stop registers the listener.
     */
    fun onHostStart() {
        if (listening) return
        listening = true
        ChannelListsRepository.addListener(this)
    }

    fun onHostStop() {
        listening = false
        ChannelListsRepository.removeListener(this)
    }

    /**
     * Sets CLOSED directly instead of calling close, so no callbacks fire and the visibility is
     * left as it is.
     */
    fun destroy() {
        onHostStop()
        mode = Mode.CLOSED
    }

    /**
     * A closed workspace ignores repository changes; it reads fresh state on its next open.
     */
    override fun onStateChanged(state: ChannelListsState) {
        if (isOpen()) render()
    }

    /** Back: the modal, then the open sub-screen, then the wizard's back or the workspace itself. */
    fun consumeSystemBack(): Boolean {
        // Returns false when closed, so the host handles back itself.
        if (!isOpen()) return false
        when {
            zone == Zone.MODAL -> hideModal()
            mode == Mode.MEMBERS -> show(Mode.MANAGE, Zone.LISTS)
            // From the actions panel or the footer, back only returns the highlight to the rows.
            zone == Zone.ACTIONS || zone == Zone.FOOTER -> closeActionsPanel()
            // In a setup step that cannot go back, back is still consumed and does nothing.
            setupStep -> if (setupCanGoBack) setupBack?.run()
            else -> close()
        }
        return true
    }

    /** Remote keys while open; they act on ACTION_UP and are all consumed. */
    fun consumeKeyEvent(event: KeyEvent): Boolean {
        if (!isOpen()) return false
        val key = event.keyCode
        // While the name field holds the highlight, keys other than the D-pad and Enter go to the
        // EditText on both down and up, so typing works. The D-pad still moves the highlight, and
        // Enter still acts as OK.
        if (zone == Zone.MODAL && modalField.visibility == VISIBLE && modalIndex < 0 && !isDpad(key)) {
            return modalField.dispatchKeyEvent(event)
        }
        // Down events and their auto-repeats are consumed without effect, so each press acts once,
        // on release.
        if (event.action != KeyEvent.ACTION_UP) return true
        val ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
        val dy = if (key == KeyEvent.KEYCODE_DPAD_UP) -1 else if (key == KeyEvent.KEYCODE_DPAD_DOWN) 1 else 0
        val dx = if (key == KeyEvent.KEYCODE_DPAD_LEFT) -1 else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else 0
        when (zone) {
            Zone.LISTS -> {
                val keys = rowKeys()
                val index = keys.indexOf(selectedListId)
                when {
                    ok || dx > 0 -> activateRow(selectedListId)
                    // If selectedListId is not among the rows, index is -1. Down then selects row
                    // 0, and Up does nothing.
                    dy != 0 && index + dy in keys.indices -> selectedListId = keys[index + dy]
                    // Reached only when Down cannot move: with rows [provider, A, B] and B
                    // highlighted, index 2 + 1 is out of range, so a setup step moves the
                    // highlight to the footer.
                    dy > 0 && setupStep -> zone = Zone.FOOTER
                }
            }
            Zone.ACTIONS -> when {
                // OK on a header row or a disabled action does nothing.
                ok -> commands.getOrNull(commandIndex)?.takeIf { it.enabled }?.run?.invoke()
                dx < 0 -> closeActionsPanel()
                // step skips header rows and stays put at either end.
                dy != 0 -> commandIndex = step(commands, commandIndex, dy)
            }
            Zone.MEMBERS -> {
                val size = membersAdapter.itemCount
                when {
                    // When there is no list or no member at memberIndex, removeAction returns
                    // RemoveNoOpAction instead of a removal.
                    ok -> membersAdapter.removeAction(memberIndex).invoke()
                    // Clamps to the member range. With 3 members, Down from index 2 stays at 2;
                    // with none, the range collapses to 0..0.
                    dy != 0 -> memberIndex = (memberIndex + dy).coerceIn(0, (size - 1).coerceAtLeast(0))
                }
            }
            Zone.FOOTER -> when {
                ok -> if (footerIndex == 0) setupBack?.run() else confirmAndNext()
                dy < 0 -> zone = Zone.LISTS
                dx < 0 && setupCanGoBack -> footerIndex = 0
                dx > 0 -> footerIndex = 1
            }
            Zone.MODAL -> when {
                // OK on the field runs ClaimFocusAction. Down from the field jumps to the last
                // button, which is OK in the name box because Cancel comes first. Up goes back to
                // the field only when the field is shown. Left and Right move between buttons and
                // are clamped at both ends.
                ok -> if (modalIndex < 0) ClaimFocusAction() else modalCommands.getOrNull(modalIndex)?.run?.invoke()
                dy > 0 && modalIndex < 0 -> modalIndex = modalCommands.lastIndex
                dy < 0 && modalField.visibility == VISIBLE -> modalIndex = -1
                dx != 0 && modalIndex >= 0 -> modalIndex = (modalIndex + dx).coerceIn(0, modalCommands.lastIndex)
            }
        }
        // Skipped when the key's action closed the workspace.
        if (isOpen()) render()
        return true
    }

    //----------------------------------------------------------------------------------------------
    // Members used by the list actions

    fun close() {
        // The guard keeps both callbacks from firing twice. They fire in order: the visibility
        // change, then the close.
        if (!isOpen()) return
        mode = Mode.CLOSED
        zone = Zone.LISTS
        modalFl.visibility = GONE
        visibility = GONE
        callbacks.onChannelListsVisibilityChanged(false)
        callbacks.onChannelListsClosed()
    }

    /** Hides the name, delete or limit box; in SAVE_EDITOR there is nothing under it, so the workspace closes. */
    fun hideModal() {
        modalFl.visibility = GONE
        if (mode == Mode.SAVE_EDITOR) { close(); return }
        // Returns the highlight to the screen under the box: the members in MEMBERS, the rows
        // otherwise.
        zone = if (mode == Mode.MEMBERS) Zone.MEMBERS else Zone.LISTS
        render()
    }

    fun closeActionsPanel() {
        zone = if (mode == Mode.MEMBERS) Zone.MEMBERS else Zone.LISTS
        render()
    }

    /**
     * Cancel comes first, and a box without a field starts at modalIndex 0, so Cancel is
     * highlighted when the box opens.
     */
    fun showDeleteConfirmation(list: UserChannelList) {
        showModal(IPTVApplication.getStringUI(R.string.anyplayer2_lists_delete_confirm, list.title), null, listOf(
            Command(IPTVApplication.getStringUI(R.string.cancel), true, ::hideModal),
            Command(IPTVApplication.getStringUI(R.string.anyplayer2_lists_delete), true, RemoveListAction(list, this))
        ))
    }

    fun showLimitReached() {
        showModal(IPTVApplication.getStringUI(R.string.anyplayer2_lists_limit), null, listOf(
            Command(IPTVApplication.getStringUI(R.string.anyplayer2_lists_ok), true, ::hideModal)
        ))
    }

    /**
     * Cuts the formatted copy title to MAX_TITLE characters, so a long source title loses its end.
     */
    fun copyName(title: String): String =
        IPTVApplication.getStringUI(R.string.anyplayer2_lists_copy, title).take(ChannelListsReducer.MAX_TITLE)

    //----------------------------------------------------------------------------------------------

    private fun show(next: Mode, nextZone: Zone) {
        // Resets the command, member and footer indexes on every mode change, while selectedListId
        // is kept. The visibility callback fires only on the step from closed to open.
        // bringToFront raises the workspace above its host's other children.
        val wasOpen = isOpen()
        mode = next
        zone = nextZone
        commandIndex = 0
        memberIndex = 0
        footerIndex = 1
        visibility = VISIBLE
        bringToFront()
        if (!wasOpen) callbacks.onChannelListsVisibilityChanged(true)
        render()
    }

    private fun showNameEditor(list: UserChannelList?) {
        // Rename prefills the current title; a new list starts empty. The cursor goes to the end.
        modalField.setText(list?.title ?: "")
        modalField.setSelection(modalField.text.length)
        val title = when {
            list != null -> R.string.anyplayer2_lists_rename
            mode == Mode.SAVE_EDITOR -> R.string.anyplayer2_lists_save_new
            else -> R.string.anyplayer2_lists_new
        }
        showModal(IPTVApplication.getStringUI(title), modalField, listOf(
            Command(IPTVApplication.getStringUI(R.string.cancel), true, ::hideModal),
            Command(IPTVApplication.getStringUI(R.string.anyplayer2_lists_ok), true,
                CommitAction(NameEditorCommit(modalField, list, this)))
        ))
        // Gives the EditText real view focus so it takes typed input. The drawn highlight still
        // comes from modalIndex being -1.
        modalField.requestFocus()
    }

    /**
     * field is checked only for null; the field shown is always modalField. modalIndex starts at
     * -1 on the field when there is one, or at the first button otherwise.
     */
    private fun showModal(title: String, field: View?, buttons: List<Command>) {
        modalTitleTv.text = title
        modalField.visibility = if (field == null) GONE else VISIBLE
        modalCommands = buttons
        modalIndex = if (field == null) 0 else -1
        zone = Zone.MODAL
        modalFl.visibility = VISIBLE
        modalFl.bringToFront()
        render()
    }

    /** OK on a row: MANAGE opens its actions, PICKER adds the channels to it (or names a new list). */
    private fun activateRow(key: String?) {
        selectedListId = key
        if (mode == Mode.MANAGE) {
            // Builds the commands for this row now, because render has not run yet for the new
            // selection. The highlight enters the actions only if a runnable command exists; it
            // lands on the first one (step from -1).
            renderCommands()
            if (commands.any { it.run != null }) {
                zone = Zone.ACTIONS
                commandIndex = step(commands, -1, 1)
            }
            return
        }
        if (key == NEW_LIST_KEY) {
            // Creating a new list from the picker obeys the same MAX_LISTS limit as the NEW
            // action.
            if (currentState.snapshot.lists.size >= ChannelListsReducer.MAX_LISTS) showLimitReached()
            else showNameEditor(null)
            return
        }
        val list = selectedList() ?: return
        // Computed before the add. It is true when the list already holds every picked id; for
        // example, list [1, 2] and picked [2] gives true.
        val duplicate = list.channelIds.containsAll(pickerIds)
        val added = ChannelListsRepository.addChannels(list.listId, pickerIds)
        // If nothing was added and the channels were not already there, the picker stays open with
        // no callback.
        if (added == 0 && !duplicate) return
        callbacks.onChannelsAddedToList(added, list.title, duplicate)
        close()
    }

    private fun runAction(action: Action) {
        val list = selectedList()
        when (action) {
            // ACTIVATE on the provider row clears the active user list and closes the workspace.
            Action.ACTIVATE -> if (selectedListId == ChannelListsActionsPolicy.PROVIDER_LIST_ID) {
                ChannelListsRepository.deactivateList()
                close()
            } else ActivateListAction(list, this)()
            // EDIT and RENAME need a real list; on the provider row selectedList is null and
            // nothing happens.
            Action.EDIT -> if (list != null) show(Mode.MEMBERS, Zone.MEMBERS)
            Action.RENAME -> if (list != null) showNameEditor(list)
            Action.DUPLICATE -> DuplicateListAction(list, this)()
            Action.DELETE -> DeleteListAction(list, this)()
            Action.NEW -> if (currentState.snapshot.lists.size >= ChannelListsReducer.MAX_LISTS) showLimitReached()
                else showNameEditor(null)
            Action.SYNC_NOW -> ChannelListsRepository.syncNow()
        }
    }

    /**
     * Null for the provider and new-list keys, and for an id no longer in the snapshot.
     */
    private fun selectedList(): UserChannelList? =
        currentState.snapshot.lists.firstOrNull { it.listId == selectedListId }

    /**
     * MANAGE and MEMBERS put the provider row first; PICKER and SAVE_EDITOR put the new-list row
     * last. For example, lists a and b give [provider, a, b] in MANAGE and [a, b, new] in PICKER.
     */
    private fun rowKeys(): List<String> {
        val ids = currentState.snapshot.lists.map { it.listId }
        return when (mode) {
            Mode.MANAGE, Mode.MEMBERS -> listOf(ChannelListsActionsPolicy.PROVIDER_LIST_ID) + ids
            else -> ids + NEW_LIST_KEY
        }
    }

    private fun confirmAndNext() {
        ChannelListsRepository.confirmVisibleActiveList()
        setupNext?.run()
    }

    //----------------------------------------------------------------------------------------------
    // Drawing

    private fun render() {
        // Reads the repository again, so changes made by the action that triggered this render are
        // shown.
        currentState = ChannelListsRepository.state()
        val state = currentState
        val keys = rowKeys()
        if (selectedListId !in keys) selectedListId = keys.firstOrNull()
        titleTv.text = IPTVApplication.getStringUI(
            if (mode == Mode.PICKER) R.string.anyplayer2_lists_picker_title else R.string.anyplayer2_lists_title)
        syncTv.text = syncText(state)

        val members = mode == Mode.MEMBERS
        listsRv.visibility = if (members) GONE else VISIBLE
        membersRv.visibility = if (members) VISIBLE else GONE
        // In MEMBERS the header shows the open list's title, or stays empty if that list is gone.
        listsHeaderTv.text = if (members) selectedList()?.title ?: "" else
            IPTVApplication.getStringUI(if (mode == Mode.PICKER) R.string.anyplayer2_lists_pick_hint
                else R.string.anyplayer2_lists_available)
        // The provider-only hint is shown only in MANAGE, when the presentation rules ask for it.
        hintTv.visibility = if (mode == Mode.MANAGE && ChannelListsWorkspacePresentation.showProviderOnlyHint(state))
            VISIBLE else GONE
        hintTv.text = IPTVApplication.getStringUI(R.string.anyplayer2_lists_provider_hint)
        listsAdapter.keys = keys
        listsAdapter.notifyDataSetChanged()
        // Keeps the highlighted row on screen; a key missing from the rows scrolls to 0.
        listsRv.scrollToPosition(keys.indexOf(selectedListId).coerceAtLeast(0))
        if (members) {
            membersAdapter.listId = selectedList()?.listId
            membersAdapter.items = selectedList()?.channelIds.orEmpty()
                .map { Membership(it, catalogue[it]?.title ?: "#$it") }
            // Clamps again after a removal shrinks the list, so the highlight stays on a real row.
            memberIndex = memberIndex.coerceIn(0, (membersAdapter.items.size - 1).coerceAtLeast(0))
            membersAdapter.notifyDataSetChanged()
            membersRv.scrollToPosition(memberIndex)
        }
        // Rebuilds the action rows on every render, so their highlight and enabled state follow
        // zone and syncing.
        renderCommands()

        // The footer appears only in a setup step, and only in MANAGE.
        footerLl.visibility = if (setupStep && mode == Mode.MANAGE) VISIBLE else GONE
        footerBackTv.visibility = if (setupCanGoBack) VISIBLE else GONE
        paintButton(footerBackTv, zone == Zone.FOOTER && footerIndex == 0)
        paintButton(footerNextTv, zone == Zone.FOOTER && footerIndex == 1)
        renderModal()
        // Repaints holders that are already bound, since notifyDataSetChanged rebinds them only on
        // the next layout pass.
        paintRows()
    }

    /**
     * A status label, followed by " · " and the last sync time in the device's time format when
     * the presentation rules allow it.
     */
    private fun syncText(state: ChannelListsState): String {
        val status = ChannelListsWorkspacePresentation.syncStatus(state, OnboardingApplyGate.allowed())
        val label = IPTVApplication.getStringUI(ChannelListsWorkspacePresentation.syncStatusRes(status))
        if (!ChannelListsWorkspacePresentation.showsSyncTime(state)) return label
        return label + " · " + DateFormat.getTimeFormat(context).format(Date(state.lastSyncMs))
    }

    /**
     * In MANAGE, each section becomes a header row (null run) followed by its action rows, with
     * enabled state taken from the policy and the syncing flag. In PICKER, a single info row shows
     * the picked count, such as 3 channels, through the plural resource. Other modes have no
     * commands.
     */
    private fun renderCommands() {
        val list = selectedList()
        commands = when (mode) {
            Mode.MANAGE -> {
                val provider = selectedListId == ChannelListsActionsPolicy.PROVIDER_LIST_ID
                // The provider row counts as active when no user list is active.
                val active = if (provider) currentState.snapshot.activeListId == null
                    else list != null && list.listId == currentState.snapshot.activeListId
                ChannelListsActionsPolicy.sections(provider || list != null, provider, active).flatMap { section ->
                    listOf(Command(IPTVApplication.getStringUI(
                        if (section.group == ChannelListsActionsPolicy.Group.LIST) R.string.anyplayer2_lists_group_list
                        else R.string.anyplayer2_lists_group_common), false, null)) +
                        section.actions.map { action ->
                            Command(IPTVApplication.getStringUI(label(action)),
                                ChannelListsActionsPolicy.enabled(action, currentState.syncing)) { runAction(action) }
                        }
                }
            }
            Mode.PICKER -> listOf(Command(IPTVApplication.getQuantityStringUI(
                R.plurals.anyplayer2_qty_channels, pickerIds.size), false, null))
            else -> emptyList()
        }
        // Clamps after the command count changes, for example when the highlight moves from the
        // provider row to a list with more actions.
        commandIndex = commandIndex.coerceIn(0, (commands.size - 1).coerceAtLeast(0))
        actionsLl.removeAllViews()
        commands.forEachIndexed { index, command ->
            val row = text(16f, if (command.run == null) R.color.anyplayer2_text_secondary
                else if (command.enabled) R.color.anyplayer2_text_primary else R.color.anyplayer2_text_disabled)
            row.text = command.label
            row.setPadding(dp(12), dp(10), dp(12), dp(10))
            if (command.run != null) {
                val focused = zone == Zone.ACTIONS && index == commandIndex
                row.background = AnyPlayer2Focus.fill(context, 9f, Utils.getColor(R.color.anyplayer2_surface_2),
                    if (focused) AnyPlayer2Theme.accent() else Color.TRANSPARENT, 2f)
                // Posted so the row has been laid out and has a size, then the ScrollView brings
                // it into view.
                if (focused) row.post { row.requestRectangleOnScreen(Rect(0, 0, row.width, row.height)) }
                row.setOnClickListener {
                    // Taps on disabled actions are ignored. Header rows never get a listener.
                    if (!command.enabled) return@setOnClickListener
                    commandIndex = index
                    command.run?.invoke()
                    if (isOpen()) render()
                }
            }
            actionsLl.addView(row, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(6) })
        }
    }

    /**
     * Rebuilds the buttons on every render so the highlight follows modalIndex. The field's border
     * is accented only while modalIndex is -1.
     */
    private fun renderModal() {
        modalButtonsLl.removeAllViews()
        modalCommands.forEachIndexed { index, command ->
            modalButtonsLl.addView(button(command.label) {
                modalIndex = index
                command.run?.invoke()
                if (isOpen()) render()
            }.also { paintButton(it, index == modalIndex) })
        }
        modalField.background = AnyPlayer2Focus.fill(context, 9f, Utils.getColor(R.color.anyplayer2_surface_1),
            if (modalIndex < 0) AnyPlayer2Theme.accent() else Color.TRANSPARENT, 2f)
    }

    private fun paintRows() {
        listsAdapter.holders.forEach { (key, holder) -> holder.paint(key) }
        membersAdapter.holders.forEach { (_, holder) -> holder.paint() }
    }

    private fun label(action: Action): Int = when (action) {
        Action.ACTIVATE -> R.string.anyplayer2_lists_activate
        Action.EDIT -> R.string.anyplayer2_lists_edit
        Action.RENAME -> R.string.anyplayer2_lists_rename
        Action.DUPLICATE -> R.string.anyplayer2_lists_duplicate
        Action.DELETE -> R.string.anyplayer2_lists_delete
        Action.NEW -> R.string.anyplayer2_lists_new
        Action.SYNC_NOW -> R.string.anyplayer2_lists_sync_now
    }

    /** The next row with an action in the direction of [dy], or [from] at the end. */
    private fun step(rows: List<Command>, from: Int, dy: Int): Int {
        var index = from + dy
        while (index in rows.indices) {
            if (rows[index].run != null) return index
            index += dy
        }
        return from.coerceAtLeast(0)
    }

    private fun paintButton(view: TextView, focused: Boolean) {
        view.background = AnyPlayer2Focus.fill(context, 19f,
            if (focused) AnyPlayer2Theme.accent() else Utils.getColor(R.color.anyplayer2_button_surface))
        view.setTextColor(if (focused) AnyPlayer2Theme.onAccent() else Utils.getColor(R.color.anyplayer2_text_primary))
    }

    private fun button(label: String, onClick: () -> Unit) = text(16f, R.color.anyplayer2_text_primary).apply {
        text = label
        gravity = Gravity.CENTER
        minWidth = dp(140)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = dp(12) }
    }

    private fun text(sizeSp: Float, color: Int) = TextView(context).apply {
        textSize = sizeSp
        setTextColor(Utils.getColor(color))
    }

    /**
     * With the item animator off, the full-change notifications on each key redraw at once,
     * without cross-fades.
     */
    private fun recycler(adapter: RecyclerView.Adapter<*>) = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        itemAnimator = null
        this.adapter = adapter
    }

    private fun dp(value: Int): Int = Utils.dpToPixels(value)

    //----------------------------------------------------------------------------------------------
    // Rows

    inner class ListHolder(val titleTv: TextView, val tagTv: TextView, row: LinearLayout) : RecyclerView.ViewHolder(row) {
        // The row stays highlighted while its actions panel holds the highlight, so it is clear
        // which list the actions apply to.
        fun paint(key: String) {
            val focused = key == selectedListId && (zone == Zone.LISTS || zone == Zone.ACTIONS)
            itemView.background = AnyPlayer2Focus.fill(context, 9f, Utils.getColor(R.color.anyplayer2_surface_2),
                if (focused) AnyPlayer2Theme.accent() else Color.TRANSPARENT, 2f)
        }
    }

    private inner class ListsAdapter : RecyclerView.Adapter<ListHolder>() {
        var keys: List<String> = emptyList()
        /**
         * Row key to bound holder, used by paintRows to repaint without a rebind.
         */
        val holders = HashMap<String, ListHolder>()

        override fun getItemCount() = keys.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListHolder {
            val title = text(16f, R.color.anyplayer2_text_primary).apply { setSingleLine() }
            val tag = text(14f, R.color.anyplayer2_text_secondary).apply {
                gravity = Gravity.END
                minWidth = dp(ChannelListsWorkspacePresentation.TAG_COLUMN_MIN_WIDTH_DP)
            }
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(title, LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(tag, LinearLayout.LayoutParams(
                    if (ChannelListsWorkspacePresentation.tagColumnUsesContentWidth()) WRAP
                    else dp(ChannelListsWorkspacePresentation.TAG_COLUMN_MIN_WIDTH_DP), WRAP))
                layoutParams = RecyclerView.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(6) }
            }
            return ListHolder(title, tag, row)
        }

        override fun onBindViewHolder(holder: ListHolder, position: Int) {
            val key = keys[position]
            // Before re-keying a recycled holder, drops the entries ListHolderMatcher matches for
            // it.
            holders.entries.removeAll(ListHolderMatcher(holder))
            holders[key] = holder
            val snapshot = currentState.snapshot
            val list = snapshot.lists.firstOrNull { it.listId == key }
            holder.titleTv.text = when (key) {
                ChannelListsActionsPolicy.PROVIDER_LIST_ID -> IPTVApplication.getStringUI(R.string.anyplayer2_lists_provider)
                NEW_LIST_KEY -> "+ " + IPTVApplication.getStringUI(R.string.anyplayer2_lists_new)
                else -> list?.title ?: ""
            }
            val active = if (key == ChannelListsActionsPolicy.PROVIDER_LIST_ID) snapshot.activeListId == null
                else list != null && list.listId == snapshot.activeListId
            // Null for the provider and new-list rows, so their tag shows only "active" or
            // nothing.
            val count = list?.let { IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_channels, it.channelIds.size) }
            holder.tagTv.text = listOfNotNull(
                if (active) IPTVApplication.getStringUI(R.string.anyplayer2_lists_active) else null, count
            ).joinToString(" · ")
            holder.itemView.setOnClickListener {
                // Rows ignore taps while the modal box is shown.
                if (zone == Zone.MODAL) return@setOnClickListener
                activateRow(key)
                if (isOpen()) render()
            }
            holder.paint(key)
        }
    }

    /**
     * Highlighted when the members have the highlight and the holder's adapter position equals
     * memberIndex.
     */
    inner class MemberHolder(val titleTv: TextView, row: LinearLayout) : RecyclerView.ViewHolder(row) {
        fun paint() {
            val focused = zone == Zone.MEMBERS && bindingAdapterPosition == memberIndex
            itemView.background = AnyPlayer2Focus.fill(context, 9f, Utils.getColor(R.color.anyplayer2_surface_2),
                if (focused) AnyPlayer2Theme.accent() else Color.TRANSPARENT, 2f)
        }
    }

    inner class MembersAdapter : RecyclerView.Adapter<MemberHolder>() {
        var listId: String? = null
        var items: List<Membership> = emptyList()
        val holders = HashMap<Int, MemberHolder>()

        /**
         * Uses RemoveNoOpAction when no list is open or index is outside items, and
         * RemoveMembershipAction otherwise.
         */
        fun removeAction(index: Int): () -> Unit {
            val membership = items.getOrNull(index)
            return if (listId == null || membership == null) RemoveNoOpAction
                else RemoveMembershipAction(this, membership)
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberHolder {
            val title = text(16f, R.color.anyplayer2_text_primary).apply { setSingleLine() }
            val remove = text(14f, R.color.anyplayer2_text_secondary).apply {
                text = IPTVApplication.getStringUI(R.string.anyplayer2_lists_remove)
            }
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(title, LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(remove)
                layoutParams = RecyclerView.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(6) }
            }
            return MemberHolder(title, row)
        }

        override fun onBindViewHolder(holder: MemberHolder, position: Int) {
            val membership = items[position]
            holders.entries.removeAll(MemberHolderMatcher(holder))
            holders[membership.channelId] = holder
            holder.titleTv.text = membership.title
            holder.itemView.setOnClickListener {
                // A tap moves the member highlight to this row, then removes it the same way OK
                // does.
                memberIndex = holder.bindingAdapterPosition
                removeAction(memberIndex)()
            }
            holder.paint()
        }
    }

    private companion object {
        /**
         * Row key of the "new list" row; it is compared with list ids in selectedListId, so it
         * must not equal any real list id.
         */
        const val NEW_LIST_KEY = "__anyplayer2_new_list__"
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        /**
         * Enter and D-pad center count here too, so in the name field they act as OK instead of
         * reaching the EditText.
         */
        fun isDpad(key: Int) = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN ||
            key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT ||
            key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
    }
}
