/*
 * Draws a mobile settings screen for choosing a server, and redraws it from snapshots supplied by
 * SettingsServerController. The layout is inflated once. The instance registers itself as a
 * controller listener when it is built. Each refresh or state change clears and rebuilds the path
 * rows, the manual server list or the speed-test rows, according to the snapshot's mode. The title
 * and badge text go back to the host through the two callbacks. After destroy the view is detached
 * and ignores further refreshes and snapshots, while setPanelWidthDp feeds the panel width into
 * every row's sizing and into the progress bar length.
 */
package com.velmevik.ui.mobile.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.SpeedTestResItem
import com.velmevik.main.speedtest.ServerRanking
import com.velmevik.main.speedtest.ServerResultRowPolicy
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog
import com.velmevik.ui.activities.main.settings.drawer.SettingsServerController
import com.velmevik.ui.activities.main.settings.drawer.SettingsServerController.Mode
import com.velmevik.ui.activities.main.settings.drawer.SettingsServerController.SelectionState
import com.velmevik.ui.activities.main.settings.drawer.SettingsServerController.Snapshot
import com.velmevik.ui.activities.main.settings.drawer.SettingsServerLabels
import com.velmevik.ui.mobile.MobileDialogCard
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2MobileSurfaces
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * onBadge gets the manual hint in MANUAL mode and the current server's label otherwise. onTitle
 * gets the per-mode title on every render.
 */
class MobileServerView(
    private val context: Context,
    private val controller: SettingsServerController,
    private val onBadge: (String) -> Unit,
    private val onTitle: (CharSequence) -> Unit
) : SettingsCatalog.CustomContent, SettingsServerController.Listener {

    /**
     * Inflated without a parent, so init has to set the layout params itself.
     */
    private val root = LayoutInflater.from(context)
        .inflate(R.layout.view_mobile_server, null, false)

    private val currentTv =
        root.findViewById<TextView>(R.id.currentTv_MobileServer)
    private val statusTv =
        root.findViewById<TextView>(R.id.statusTv_MobileServer)
    private val testLl =
        root.findViewById<View>(R.id.testLl_MobileServer)
    private val testCaptionTv =
        root.findViewById<TextView>(R.id.testCaptionTv_MobileServer)
    private val testCountTv =
        root.findViewById<TextView>(R.id.testCountTv_MobileServer)
    private val testBarFl =
        root.findViewById<FrameLayout>(R.id.testBarFl_MobileServer)
    private val testFillV =
        root.findViewById<View>(R.id.testFillV_MobileServer)
    private val pathsLl =
        root.findViewById<LinearLayout>(R.id.pathsLl_MobileServer)
    private val captionLl =
        root.findViewById<View>(R.id.captionLl_MobileServer)
    private val captionTv =
        root.findViewById<TextView>(R.id.captionTv_MobileServer)
    private val captionSeparatorV =
        root.findViewById<View>(R.id.captionSeparatorV_MobileServer)
    private val rowsLl =
        root.findViewById<LinearLayout>(R.id.rowsLl_MobileServer)
    private val scrollSv =
        root.findViewById<View>(R.id.scrollSv_MobileServer)
    private val actionTv =
        root.findViewById<TextView>(R.id.actionTv_MobileServer)
    private val dialogV =
        root.findViewById<MobileDialogCard>(R.id.dialogV_MobileServer)

    /**
     * Stays 0 until setPanelWidthDp is first called with another value, so rows built before that
     * are sized with width 0.
     */
    private var panelWidthDp = 0
    /**
     * Set once by destroy and never cleared. It stops renders from both refresh and controller
     * callbacks.
     */
    private var destroyed = false

    override fun view(): View = root
    override fun fillViewport(): Boolean = true
    override fun requestInitialFocus() = Unit

    /**
     * Kotlin runs initializers in textual order, so every view lookup above finishes before attach
     * can deliver a callback. Moving this block higher would let a render touch views that are not
     * yet initialized.
     */
    init {
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        controller.attach(this)
    }

    fun setPanelWidthDp(widthDp: Int) {
        // Repeating the same width costs nothing. Because the field starts at 0, a first call with
        // 0 also skips the frame and the rebuild.
        if (panelWidthDp == widthDp) return
        panelWidthDp = widthDp
        applyFrame()
        // A full rebuild is needed because rows and the progress fill take the width only when
        // they are created.
        refresh()
    }

    private fun applyFrame() {
        listOf(
            currentTv, statusTv, testCaptionTv, testCountTv, testBarFl,
            captionTv, captionSeparatorV
        ).forEach { TabletSettingsPanel.applySide(it, panelWidthDp) }
        // The footer button is sized as a row, unlike the side-sized text and bar views above.
        TabletSettingsPanel.applyRow(actionTv, panelWidthDp)
    }

    override fun refresh() {
        if (!destroyed) render(controller.snapshot())
    }

    /**
     * Safe to call twice, and the controller is detached only once.
     */
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        controller.detach(this)
    }

    override fun onServerStateChanged(snapshot: Snapshot) {
        if (!destroyed) render(snapshot)
    }

    /**
     * Returns true only when an open dialog was closed, so the host handles back itself in every
     * other case.
     */
    fun consumeBack(): Boolean {
        if (!dialogV.isOpen) return false
        dialogV.dismiss()
        return true
    }

    /**
     * Every render resets all sections and dismisses any dialog before the mode branch fills in
     * what that mode needs. Rows from an earlier mode therefore never survive, and error modes
     * reopen their dialog each time.
     */
    private fun render(snapshot: Snapshot) {
        onTitle(text(MobileServerPathPlan.titleRes(snapshot.mode)))
        val selection = selectionStatus(snapshot)
        currentTv.text = text(
            R.string.anyplayer2_server_current,
            Utils.getServerLabel(snapshot.currentServer)
        )
        // A selection status replaces the current-server line in every mode.
        currentTv.visibility = when {
            selection != null -> View.GONE
            MobileServerPathPlan.showsCurrentServer(snapshot.mode) -> View.VISIBLE
            else -> View.GONE
        }
        onBadge(
            if (snapshot.mode == Mode.MANUAL) text(R.string.anyplayer2_server_manual_hint)
            else Utils.getServerLabel(snapshot.currentServer)
        )

        pathsLl.removeAllViews()
        rowsLl.removeAllViews()
        // The selection status is set first. Because showStatus leaves a visible status alone, in
        // LIST_LOADING or TEST_RUNNING a pending or sending message wins over the mode's own hint.
        statusTv.show(selection)
        testLl.visibility = View.GONE
        captionLl.visibility = View.GONE
        renderFooter(snapshot.mode)
        dialogV.dismiss()

        when (snapshot.mode) {
            Mode.LIST_LOADING -> showStatus(text(R.string.anyplayer2_server_loading))
            Mode.LIST_ERROR -> showFailure(
                R.string.anyplayer2_server_list_error,
                R.string.repeat,
                controller::retryList
            )
            Mode.MENU_READY -> renderPaths(snapshot)
            Mode.MANUAL -> renderManual(snapshot)
            Mode.TEST_RUNNING -> renderRunning(snapshot)
            Mode.TEST_ERROR -> showFailure(
                R.string.anyplayer2_server_test_error,
                R.string.anyplayer2_server_test_repeat
            ) { controller.startTest() }
            Mode.TEST_RESULTS -> renderResults(snapshot)
            else -> Unit
        }
    }

    /**
     * Checked in order: SUBMITTING, then ERROR, then pending. With state ERROR and a non-empty
     * pendingServer, the send-error text is shown, not the pending one.
     */
    private fun selectionStatus(snapshot: Snapshot): String? = when {
        snapshot.selectionState == SelectionState.SUBMITTING ->
            text(R.string.anyplayer2_server_sending)
        snapshot.selectionState == SelectionState.ERROR ->
            text(R.string.anyplayer2_server_send_error)
        snapshot.selectionState == SelectionState.ACCEPTED_PENDING ||
            snapshot.pendingServer.isNotEmpty() ->
            text(R.string.anyplayer2_server_pending, serverName(snapshot, snapshot.pendingServer))
        else -> null
    }

    private fun renderPaths(snapshot: Snapshot) {
        // While a selection is being submitted, the rows are still drawn but dimmed and not
        // clickable.
        val actionable = snapshot.selectionState != SelectionState.SUBMITTING
        // Servers are compared by SettingsServerLabels.code, not by raw string, so two strings
        // with the same code count as the same server.
        if (snapshot.cdnServer.isNotEmpty()) {
            addRow(
                pathsLl,
                text(R.string.anyplayer2_server_cdn),
                text(R.string.anyplayer2_server_cdn_hint),
                selected = SettingsServerLabels.code(snapshot.currentServer) ==
                    SettingsServerLabels.code(snapshot.cdnServer),
                chevron = false,
                enabled = actionable,
                onClick = controller::selectCdn
            )
        }
        // When the list is empty, the unknown-count hint is used instead of a hint formatted with
        // 0.
        addRow(
            pathsLl,
            text(R.string.anyplayer2_server_by_test),
            if (snapshot.servers.isEmpty()) text(R.string.anyplayer2_server_by_test_hint_unknown)
            else text(R.string.anyplayer2_server_by_test_hint, snapshot.servers.size),
            enabled = actionable,
            onClick = controller::startTest
        )
        // Ручной выбор доступен только при загруженном списке серверов.
        addRow(
            pathsLl,
            text(R.string.anyplayer2_server_manual),
            text(R.string.anyplayer2_server_manual_hint),
            enabled = actionable && snapshot.servers.isNotEmpty(),
            onClick = controller::showManual
        )
    }

    /**
     * Every server gets a radio and no chevron. Tapping a row selects it directly with no
     * confirmation.
     */
    private fun renderManual(snapshot: Snapshot) {
        val current = SettingsServerLabels.code(snapshot.currentServer)
        snapshot.servers.forEach { server ->
            addRow(
                rowsLl,
                SettingsServerLabels.title(server),
                null,
                selected = SettingsServerLabels.code(server.server) == current,
                chevron = false,
                onClick = { controller.selectVisibleServer(server.server) }
            )
        }
    }

    /**
     * Rows drawn during a running test are not terminal, so they show only progress states and
     * cannot be clicked.
     */
    private fun renderRunning(snapshot: Snapshot) {
        showStatus(text(R.string.anyplayer2_server_test_running_hint))
        testLl.visibility = View.VISIBLE
        testCaptionTv.text = text(R.string.anyplayer2_server_test_checked)
        testCountTv.text = text(
            R.string.anyplayer2_server_test_count,
            SettingsServerLabels.completed(snapshot.testItems),
            snapshot.testItems.size
        )
        // Полоса проверки: трек и заполнение акцентным цветом.
        testBarFl.background = AnyPlayer2Focus.fill(
            context, BAR_RADIUS_DP, color(R.color.anyplayer2_live_channel_program_bar)
        )
        testFillV.background = AnyPlayer2Focus.fill(
            context, BAR_RADIUS_DP, AnyPlayer2Theme.accent()
        )
        // The bar is as long as the panel's side width, converted to pixels.
        val barWidthPx = dp(TabletSettingsPanel.sideWidthDp(panelWidthDp))
        testFillV.layoutParams =
            testFillV.layoutParams.apply {
                // The fill is the progress fraction of the bar, clamped. For example, with a 300
                // px bar, progress 0.5 gives 150, 1.2 is held at 300 and a negative value at 0.
                width = (barWidthPx * snapshot.progress).toInt()
                    .coerceIn(0, barWidthPx)
            }
        snapshot.testItems.forEach { server -> addResult(server, snapshot, false, null) }
    }

    private fun renderResults(snapshot: Snapshot) {
        // The path rows go into pathsLl and the results into rowsLl, so both show together.
        renderPaths(snapshot)
        // The best mark goes to the first available item in testItems order. The order of that
        // list therefore decides which server is marked.
        val best = snapshot.testItems.firstOrNull { ServerRanking.isAvailable(it) }
        captionLl.visibility = View.VISIBLE
        captionTv.text = text(R.string.anyplayer2_server_results_caption)
        snapshot.testItems.forEach { server ->
            addResult(server, snapshot, true, best)
        }
    }

    /**
     * Each button closes the dialog before running its action. An action that triggers a new
     * snapshot re-renders, and that render dismisses the dialog again anyway.
     */
    private fun showFailure(messageRes: Int, actionRes: Int, action: () -> Unit) {
        dialogV.show(
            "error",
            text(messageRes),
            null,
            listOf(
                MobileDialogCard.Action(text(actionRes)) {
                    dialogV.dismiss()
                    action()
                },
                MobileDialogCard.Action(text(R.string.back)) {
                    dialogV.dismiss()
                }
            )
        )
    }

    /**
     * If selected is null the radio is hidden. false shows an empty radio and true a filled one. A
     * null or empty value becomes INVISIBLE rather than GONE, so the label keeps its place.
     */
    private fun addRow(
        into: LinearLayout,
        label: String,
        value: String?,
        selected: Boolean? = null,
        chevron: Boolean = true,
        enabled: Boolean = true,
        onClick: () -> Unit
    ) {
        val row = LayoutInflater.from(context)
            .inflate(R.layout.item_mobile_settings_row, into, false)
        TabletSettingsPanel.applyRow(row, panelWidthDp)
        row.findViewById<View>(R.id.swatchV_MobileSettingsRow).visibility = View.GONE
        row.findViewById<View>(R.id.switchFl_MobileSettingsRow).visibility = View.GONE
        row.findViewById<TextView>(R.id.labelTv_MobileSettingsRow).text = label
        row.findViewById<TextView>(R.id.valueTv_MobileSettingsRow).apply {
            text = value
            visibility = if (value.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }
        row.findViewById<View>(R.id.chevronIv_MobileSettingsRow).visibility =
            if (chevron) View.VISIBLE else View.GONE
        row.findViewById<View>(R.id.radioV_MobileSettingsRow).apply {
            visibility = if (selected == null) View.GONE else View.VISIBLE
            if (selected != null) background = AnyPlayer2MobileSurfaces.radio(context, selected)
        }
        row.alpha = if (enabled) 1f else DISABLED_ALPHA
        row.isClickable = enabled
        // A disabled row gets a null listener as well as isClickable false, so a listener from an
        // earlier state cannot fire.
        row.setOnClickListener(if (enabled) View.OnClickListener { onClick() } else null)
        into.addView(row)
    }

    /**
     * terminal is true only for finished results. It controls the failure colour, the best mark
     * and whether the row can be clicked.
     */
    private fun addResult(
        server: SpeedTestResItem,
        snapshot: Snapshot,
        terminal: Boolean,
        best: SpeedTestResItem?
    ) {
        val row = LayoutInflater.from(context)
            .inflate(R.layout.item_mobile_server_result, rowsLl, false)
        TabletSettingsPanel.applyRow(row, panelWidthDp)
        val available = ServerRanking.isAvailable(server)
        row.findViewById<TextView>(R.id.labelTv_MobileServerResult).text =
            SettingsServerLabels.title(server)
        row.findViewById<TextView>(R.id.valueTv_MobileServerResult).apply {
            text = stateValue(server, snapshot, terminal, available)
            setTextColor(
                color(
                    if (terminal && !available) R.color.anyplayer2_playlist_failed
                    else R.color.anyplayer2_live_say_hint
                )
            )
        }
        row.findViewById<TextView>(R.id.markTv_MobileServerResult).apply {
            // The check uses identity (===), so only the exact object chosen as best is marked,
            // even if another item is equal to it.
            visibility = if (terminal && best === server) View.VISIBLE else View.GONE
            if (terminal && best === server) {
                text = BEST_MARK
                setTextColor(AnyPlayer2Theme.accent())
            }
        }
        // Only finished, available results can be selected. Pending and unavailable rows are
        // dimmed to DISABLED_ALPHA.
        val rowSelectable = terminal && available
        row.alpha = if (rowSelectable) 1f else DISABLED_ALPHA
        row.isClickable = rowSelectable
        row.setOnClickListener(
            if (!rowSelectable) null
            else View.OnClickListener { controller.selectVisibleServer(server.server) }
        )
        rowsLl.addView(row)
    }

    /**
     * An item whose res equals "anyplayer2_not_tested" counts as untested. Any policy state other
     * than METRICS, WAITING or NOT_TESTED shows the unavailable text.
     */
    private fun stateValue(
        server: SpeedTestResItem,
        snapshot: Snapshot,
        terminal: Boolean,
        available: Boolean
    ): String = when (
        ServerResultRowPolicy.state(
            terminal,
            available,
            "anyplayer2_not_tested" == server.res
        )
    ) {
        // Passes two format strings, the current locale, download, ping, jitter and the tier label
        // chosen with snapshot.mpeg to the policy, which builds the text.
        ServerResultRowPolicy.State.METRICS -> ServerResultRowPolicy.metrics(
            text(R.string.anyplayer2_server_result_value_jitter),
            text(R.string.anyplayer2_server_result_value),
            AnyPlayer2Locale.current(),
            server.download,
            server.ping,
            server.jitter,
            text(SettingsServerLabels.tierRes(server, snapshot.mpeg))
        )
        ServerResultRowPolicy.State.WAITING ->
            text(R.string.anyplayer2_server_waiting)
        ServerResultRowPolicy.State.NOT_TESTED ->
            text(R.string.anyplayer2_server_not_tested)
        else ->
            text(R.string.anyplayer2_server_unavailable)
    }

    /**
     * Whether the cancel button shows is decided by MobileServerPathPlan for each mode. The scroll
     * padding is chosen to match the button's visibility.
     */
    private fun renderFooter(mode: Mode) {
        val visible = MobileServerPathPlan.showsFooter(mode)
        actionTv.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            actionTv.text = text(R.string.anyplayer2_server_test_cancel)
            actionTv.background = AnyPlayer2ButtonSurface.paint(
                context,
                false,
                color(R.color.anyplayer2_button_surface),
                color(R.color.anyplayer2_button_outline)
            )
            // The listener is replaced on each render and cleared when the button is hidden, so a
            // hidden button never keeps an old handler.
            actionTv.setOnClickListener { controller.cancelTest() }
        } else {
            actionTv.setOnClickListener(null)
        }
        val bottomPadding = dp(MobileServerPathPlan.scrollBottomDp(visible))
        // Padding is set only when it changes, which avoids a layout request on every render.
        if (scrollSv.paddingBottom != bottomPadding) {
            scrollSv.setPadding(
                scrollSv.paddingLeft,
                scrollSv.paddingTop,
                scrollSv.paddingRight,
                bottomPadding
            )
        }
    }

    /**
     * A status that is already visible is never overwritten. This is what gives the selection
     * message priority over the mode hints.
     */
    private fun showStatus(value: String) {
        if (statusTv.visibility == View.VISIBLE) return
        statusTv.show(value)
    }

    private fun TextView.show(value: String?) {
        text = value.orEmpty()
        // A null, empty or blank value hides the view, and the text is stored as empty rather than
        // null.
        visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Looks in servers first and then in testItems, matching by code. If nothing matches, the raw
     * code is shown, so a pending server missing from both lists still gets a label.
     */
    private fun serverName(snapshot: Snapshot, server: String): String {
        val code = SettingsServerLabels.code(server)
        return (snapshot.servers + snapshot.testItems)
            .firstOrNull { SettingsServerLabels.code(it.server) == code }
            ?.let(SettingsServerLabels::title)
            ?: code
    }

    private fun color(resource: Int): Int = Utils.getColor(resource)

    private fun dp(value: Int): Int = Utils.dpToPixels(value)

    /**
     * All strings come from IPTVApplication.getLanguageResources(). Strings without arguments use
     * the plain getString, so a literal percent sign in them is not read as a format specifier.
     */
    private fun text(resource: Int, vararg arguments: Any): String =
        if (arguments.isEmpty()) IPTVApplication.getLanguageResources().getString(resource)
        else IPTVApplication.getLanguageResources().getString(resource, *arguments)

    /**
     * BAR_RADIUS_DP sets the corner radius of both the bar track and the fill. DISABLED_ALPHA dims
     * rows that cannot be clicked. BEST_MARK is the text shown next to the best result.
     */
    private companion object {
        const val BAR_RADIUS_DP = 2f
        const val DISABLED_ALPHA = 0.4f
        const val BEST_MARK = "✓"
    }
}
