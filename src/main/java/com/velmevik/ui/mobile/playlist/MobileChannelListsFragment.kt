/*
 * Shows the provider's list and the user's own channel lists as rows, marks the active one, and
 * runs list actions through a choice sheet, inside either a wizard frame or a settings frame.
 * ChannelListsRepository holds the data. The fragment listens to it from onViewCreated to
 * onDestroyView and re-renders from its current state after every change and every action. The
 * wizard flag and the routes must be set before the view is created, because onViewCreated reads
 * them to pick the frame, footer and back arrow. In the wizard a row tap activates the list, in
 * settings it opens the actions sheet, and in both a swipe accepted by
 * MobileChannelListsGesturePolicy opens that sheet.
 */
package com.velmevik.ui.mobile.playlist

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.velmevik.IPTVApplication
import com.velmevik.R
import kotlin.math.roundToInt
import com.velmevik.main.Utils
import com.velmevik.main.channellists.ChannelListsActionsPolicy
import com.velmevik.main.channellists.ChannelListsActionsPolicy.Action
import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.channellists.ChannelListsState
import com.velmevik.main.channellists.UserChannelList
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.mobile.MobileChoiceSheetView
import com.velmevik.ui.mobile.MobileColumn
import com.velmevik.ui.mobile.MobileOverlayScreen
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * The user's channel lists on a phone: the provider's list and the own lists, which one is active,
 * and their actions. In the wizard a footer leads back or on; from settings a Create button and
 * the sync plate show instead.
 */
class MobileChannelListsFragment : BaseFragment(), OnboardingSurface, MobileOverlayScreen, ChannelListsRepository.Listener {

    /**
     * Set only through forWizard, before the view exists.
     */
    private var wizard = false
    /**
     * Together with wizard, decides whether the header back arrow shows and what the footer looks
     * like.
     */
    private var canGoBack = true
    private var wizardBack: (() -> Unit)? = null
    private var wizardNext: (() -> Unit)? = null
    /**
     * EDIT calls this when set; otherwise it opens the editor fragment over this one.
     */
    private var openEditor: (() -> Unit)? = null

    private lateinit var listsLl: LinearLayout
    private lateinit var activeCardTv: TextView
    private lateinit var syncPlateTv: TextView
    private lateinit var sheetV: MobileChoiceSheetView

    /**
     * Returns this so the call can be chained onto forWizard().
     */
    fun setWizardRoutes(canGoBack: Boolean, back: () -> Unit, next: () -> Unit, openEditor: () -> Unit): MobileChannelListsFragment {
        this.canGoBack = canGoBack
        wizardBack = back
        wizardNext = next
        this.openEditor = openEditor
        return this
    }

    override fun isOnboardingSurface(): Boolean = wizard

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mobile_channel_lists, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listsLl = view.findViewById(R.id.listsLl_MobileChannelListsFrag)
        activeCardTv = view.findViewById(R.id.activeCardTv_MobileChannelListsFrag)
        syncPlateTv = view.findViewById(R.id.syncPlateTv_MobileChannelListsFrag)
        sheetV = view.findViewById(R.id.sheetV_MobileChannelListsFrag)
        // The frame picks which parts of the layout are visible; each pair below is a view id and
        // its visibility.
        val parts = MobileChannelListsLayout.parts(MobileChannelListsLayout.frame(wizard))
        mapOf(
            R.id.leadTv_MobileChannelListsFrag to parts.leadShown,
            R.id.availableHeaderTv_MobileChannelListsFrag to parts.availableHeaderShown,
            R.id.syncCaptionTv_MobileChannelListsFrag to parts.syncCaptionShown,
            R.id.providerHintTv_MobileChannelListsFrag to parts.providerOnlyHintShown,
            R.id.activeCardTv_MobileChannelListsFrag to parts.activeCardShown,
            R.id.swipeHintTv_MobileChannelListsFrag to parts.swipeHintShown,
            R.id.createTv_MobileChannelListsFrag to parts.createButtonShown,
            R.id.syncPlateTv_MobileChannelListsFrag to parts.syncPlateShown,
        ).forEach { (id, shown) -> view.findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE }
        view.findViewById<TextView>(R.id.stepTv_MobileChannelListsFrag).text =
            if (wizard) OnboardingSteps.label(OnboardingSteps.Screen.CHANNEL_LISTS) else ""
        view.findViewById<View>(R.id.backIv_MobileChannelListsFrag).apply {
            visibility = if (MobileChannelListsFooterPolicy.headerBackArrow(wizard, canGoBack)) View.VISIBLE else View.GONE
            setOnClickListener { goBack() }
        }
        view.findViewById<View>(R.id.createTv_MobileChannelListsFrag).apply {
            background = button(false)
            // The Create button runs the same NEW action as the sheet.
            setOnClickListener { run(Action.NEW, null) }
        }
        bindFooter(view)
        // The listener is added before the first render, and that render runs at once rather than
        // waiting for a change.
        ChannelListsRepository.addListener(this)
        render(ChannelListsRepository.state())
    }

    override fun onDestroyView() {
        ChannelListsRepository.removeListener(this)
        super.onDestroyView()
    }

    override fun onStateChanged(state: ChannelListsState) {
        val view = view ?: return
        // Posted to the view's thread, and rendered only if the same view is still attached; it
        // reads the repository's current state, not the passed one, so every posted render shows
        // the latest data.
        view.post { if (this.view === view) render(ChannelListsRepository.state()) }
    }

    private fun bindFooter(view: View) {
        val footer = MobileChannelListsFooterPolicy.footer(wizard, canGoBack)
        val row = view.findViewById<View>(R.id.footerCl_MobileChannelListsFrag)
        // With no footer the row is hidden and nothing is bound.
        row.visibility = if (footer == null) View.GONE else View.VISIBLE
        if (footer == null) return
        // Button sizes are worked out from a column width derived from the screen width in dp.
        val column = MobileColumn.widthDp(resources.configuration.screenWidthDp)
        val backTv = view.findViewById<TextView>(R.id.backBtnTv_MobileChannelListsFrag)
        val primaryTv = view.findViewById<TextView>(R.id.primaryBtnTv_MobileChannelListsFrag)
        backTv.visibility = if (footer.backEnabled) View.VISIBLE else View.GONE
        box(backTv, 0, MobileChannelListsFooterPolicy.secondaryWidthDp(column))
        box(primaryTv, MobileChannelListsFooterPolicy.primaryStartDp(footer, column), MobileChannelListsFooterPolicy.primaryWidthDp(footer, column))
        primaryTv.text = getStringUI(if (footer.primarySaves) R.string.anyplayer2_mobile_lists_save else R.string.anyplayer2_mobile_lists_next)
        backTv.background = button(false)
        primaryTv.background = button(true)
        backTv.setOnClickListener { goBack() }
        // Confirms the visible active list before moving on, so the choice is kept.
        primaryTv.setOnClickListener {
            ChannelListsRepository.confirmVisibleActiveList()
            wizardNext?.invoke()
        }
    }

    private fun box(view: View, startDp: Int, widthDp: Int) {
        // The cast requires the button's parent to be a ConstraintLayout.
        val lp = view.layoutParams as ConstraintLayout.LayoutParams
        lp.marginStart = dp(startDp)
        lp.width = dp(widthDp)
        view.layoutParams = lp
    }

    private fun render(state: ChannelListsState) {
        val snapshot = state.snapshot
        // When no own list matches activeListId, the active card names the provider's list.
        val active = snapshot.lists.firstOrNull { it.listId == snapshot.activeListId }
        activeCardTv.text = getStringUI(R.string.anyplayer2_mobile_lists_active, active?.title ?: getStringUI(R.string.anyplayer2_lists_provider))
        syncPlateTv.text = getStringUI(
            when {
                state.syncing -> R.string.anyplayer2_lists_syncing
                state.error != null -> R.string.anyplayer2_lists_server_error
                state.pendingChanges > 0 -> R.string.anyplayer2_lists_pending
                else -> R.string.anyplayer2_lists_synced
            }
        )
        // Rows are rebuilt from scratch on every render; the provider row comes first and is
        // marked active when no own list is.
        listsLl.removeAllViews()
        addRow(null, active == null)
        snapshot.lists.forEach { addRow(it, it.listId == snapshot.activeListId) }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun addRow(list: UserChannelList?, active: Boolean) {
        val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_mobile_settings_row, listsLl, false)
        row.findViewById<TextView>(R.id.labelTv_MobileSettingsRow).text = list?.title ?: getStringUI(R.string.anyplayer2_lists_provider)
        // The provider row shows no channel count.
        row.findViewById<TextView>(R.id.valueTv_MobileSettingsRow).text =
            if (list == null) "" else IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_channels, list.channelIds.size)
        row.findViewById<View>(R.id.swatchV_MobileSettingsRow).visibility = View.GONE
        row.findViewById<View>(R.id.switchFl_MobileSettingsRow).visibility = View.GONE
        // The chevron shows only outside the wizard, where a tap opens actions.
        row.findViewById<View>(R.id.chevronIv_MobileSettingsRow).visibility = if (wizard) View.GONE else View.VISIBLE
        row.findViewById<View>(R.id.radioV_MobileSettingsRow).background = AnyPlayer2Focus.fill(
            requireContext(), 9f, if (active) AnyPlayer2Theme.accent() else Utils.getColor(R.color.anyplayer2_reminder_outline)
        )
        row.setOnClickListener { if (wizard) activate(list) else openActions(list, active) }
        val density = resources.displayMetrics.density
        // These start positions are captured per row, so each row measures its own swipe.
        var downX = 0f
        var downY = 0f
        row.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Returning false on down lets the normal click still happen.
                MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; false }
                MotionEvent.ACTION_UP ->
                    if (MobileChannelListsGesturePolicy.opensActions((event.x - downX) / density, (event.y - downY) / density)) {
                        openActions(list, active)
                        // Consuming the up event stops the click, so a swipe does not also
                        // activate or open the row a second time.
                        true
                    } else false
                else -> false
            }
        }
        listsLl.addView(row)
    }

    private fun activate(list: UserChannelList?) {
        // A null list is the provider's list, which is chosen by deactivating any own list.
        if (list == null) ChannelListsRepository.deactivateList() else ChannelListsRepository.activateList(list.listId)
        render(ChannelListsRepository.state())
    }

    private fun openActions(list: UserChannelList?, active: Boolean) {
        val state = ChannelListsRepository.state()
        val items = ArrayList<MobileChoiceSheetView.Item>()
        // Kept in step with items, with null at each header, so a picked index maps straight to
        // its action.
        val actions = ArrayList<Action?>()
        for (section in ChannelListsActionsPolicy.sections(true, list == null, active)) {
            items += MobileChoiceSheetView.Item(
                getStringUI(if (section.group == ChannelListsActionsPolicy.Group.LIST) R.string.anyplayer2_mobile_lists_group_list
                else R.string.anyplayer2_mobile_lists_group_common),
                section = true
            )
            actions += null
            for (action in section.actions) {
                // An action can be greyed out while a sync runs, as ChannelListsActionsPolicy
                // decides.
                items += MobileChoiceSheetView.Item(getStringUI(label(action)), enabled = ChannelListsActionsPolicy.enabled(action, state.syncing))
                actions += action
            }
        }
        sheetV.showActions(list?.title ?: getStringUI(R.string.anyplayer2_lists_provider), "", null, items, ACTION_ROW_DP) { index ->
            val action = actions.getOrNull(index) ?: return@showActions
            sheetV.dismiss()
            run(action, list)
        }
    }

    private fun label(action: Action): Int = when (action) {
        Action.ACTIVATE -> R.string.anyplayer2_mobile_lists_activate
        Action.EDIT -> R.string.anyplayer2_mobile_lists_edit
        Action.RENAME -> R.string.anyplayer2_mobile_lists_rename
        Action.DUPLICATE -> R.string.anyplayer2_mobile_lists_duplicate
        Action.DELETE -> R.string.anyplayer2_lists_delete
        Action.NEW -> R.string.anyplayer2_mobile_lists_new
        Action.SYNC_NOW -> R.string.anyplayer2_mobile_lists_sync
    }

    private fun run(action: Action, list: UserChannelList?) {
        when (action) {
            Action.ACTIVATE -> activate(list)
            // Prefers the wizard's editor route when one was given.
            Action.EDIT -> openEditor?.invoke() ?: changeFragment(MobileEditorFragment(), "MobileEditorFragment")
            // Rename, duplicate and delete need an own list and do nothing for the provider row.
            Action.RENAME -> list?.let { askTitle(it.title) { title -> ChannelListsRepository.renameList(it.listId, title) } }
            Action.DUPLICATE -> list?.let { ChannelListsRepository.duplicateList(it.listId, getStringUI(R.string.anyplayer2_mobile_lists_copy, it.title)) }
            Action.DELETE -> list?.let { ChannelListsRepository.deleteList(it.listId) }
            Action.NEW -> askTitle("") { title -> ChannelListsRepository.createList(title) }
            Action.SYNC_NOW -> ChannelListsRepository.syncNow()
        }
        // Renders at once; for actions that ask for a title, the dialog renders again after the
        // title is applied.
        render(ChannelListsRepository.state())
    }

    private fun askTitle(current: String, apply: (String) -> Unit) {
        val field = EditText(requireContext()).apply { setText(current); setSingleLine() }
        AlertDialog.Builder(requireContext())
            .setTitle(getStringUI(R.string.anyplayer2_mobile_lists_name))
            .setView(field)
            .setPositiveButton(getStringUI(R.string.apply)) { _, _ ->
                val title = field.text.toString().trim()
                if (title.isNotEmpty()) apply(title)
                render(ChannelListsRepository.state())
            }
            .setNegativeButton(getStringUI(R.string.cancel), null)
            .show()
    }

    private fun goBack() {
        val route = wizardBack
        // Uses the wizard's back route when there is one; otherwise the fragment's own back.
        if (wizard && route != null) route() else back()
    }

    override fun consumeSystemBack(): Boolean {
        // An open sheet takes back first.
        if (sheetV.isOpen) {
            sheetV.dismiss()
            return true
        }
        // Outside the wizard, or without a back route, returns false and leaves back to the host.
        if (!wizard || wizardBack == null) return false
        goBack()
        return true
    }

    private fun button(primary: Boolean) = AnyPlayer2ButtonSurface.paint(
        requireContext(), primary,
        Utils.getColor(R.color.anyplayer2_button_surface),
        Utils.getColor(R.color.anyplayer2_button_outline)
    )

    /**
     * Rounds to the nearest pixel: 52 dp at density 2.625 is 136.5, which becomes 137.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    companion object {
        // Row height in dp for the actions sheet.
        private const val ACTION_ROW_DP = 52

        @JvmStatic
        fun forWizard(): MobileChannelListsFragment = MobileChannelListsFragment().apply { wizard = true }
    }
}
