/*
 * Runs a remote- and pointer-driven settings screen for choosing a time zone and configuring NTP
 * time sync. Two fields hold the state: place (zone list, server list or custom-server editor) and
 * activeUI (a focus ID, with keyboard keys mapped at UI_KEY and above). Every D-pad key, hover or
 * click changes that state and then calls render(), which repaints every panel from it and from
 * NtpTime and AnyPlayer2Time. buildRows() recreates the list rows whenever the place or the server
 * snapshot changes, and each rebuild rebinds all pointer targets. Each sync request carries a
 * generation number, so a result that arrives after a newer request, after teardown or after sync
 * is disabled is ignored.
 */
package com.velmevik.ui.activities.main.settings

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.SetupWizard
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.main.time.NtpTime
import com.velmevik.main.time.TimeOffsetRule
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.home.NicePlayerWizardBrand
import com.velmevik.ui.controls.edittext.TVEditText
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Cursor
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time zone + time source: a time-zone / NTP-server LIST panel that can switch
 * to an EDIT panel for adding a custom NTP server (input + drawn keyboard), a
 * CHECK card with the current times, and an NTP card (toggle, server row,
 * sync / manual time actions, status line).
 */
class TimeZoneFragment : BaseFragment(), OnboardingSurface {

    /**
     * Generation number of the sync request still waiting for a result, or null when none is
     * pending. It is cleared when the result is applied or the request is abandoned. Whether it is
     * non-null decides if abandoning also clears statusText.
     */
    private var runningSyncRequest: Long? = null
    /**
     * Incremented on every new sync, when sync is turned off, and in onDestroyView. A callback
     * applies its result only if the generation it captured still equals this value.
     */
    private var syncRequestGeneration = 0L

    // Sync progress / result line; null shows the hint or last-sync text.
    private var statusText: String? = null

    /**
     * Stays true until the setup wizard reports done. render() uses it to decide whether the
     * header shows the onboarding step label.
     */
    override fun isOnboardingSurface(): Boolean {
        return !SetupWizard.done()
    }

    private lateinit var titleTv: TextView
    private lateinit var stepTv: TextView

    // LIST place.
    private lateinit var listPanelLl: LinearLayout
    private lateinit var listTitleTv: TextView
    private lateinit var listChosenTv: TextView
    private lateinit var zonesSv: NestedScrollView
    private lateinit var zonesLl: LinearLayout

    // EDIT place.
    private lateinit var editCapTv: TextView
    private lateinit var ntpEt: TVEditText
    private lateinit var keyboardView: DrawnKeyboardView
    private lateinit var editCardLl: LinearLayout
    private lateinit var editCardCurrentTv: TextView
    private lateinit var editCardErrorTv: TextView

    // CHECK card.
    private lateinit var checkCardLl: LinearLayout
    private lateinit var bigTimeTv: TextView
    private lateinit var deviceTimeTv: TextView
    private lateinit var exactTimeTv: TextView
    private lateinit var statusIconTv: TextView
    private lateinit var statusTextTv: TextView

    // NTP disclosure.
    private lateinit var ntpCardLl: LinearLayout
    private lateinit var ntpToggleFl: FrameLayout
    private lateinit var ntpToggleThumbV: View
    private lateinit var ntpCapTv: TextView
    private lateinit var ntpServerRowLl: LinearLayout
    private lateinit var ntpServerNameTv: TextView
    private lateinit var ntpServerNoteTv: TextView
    private lateinit var ntpStatusTv: TextView

    private lateinit var syncBtnLl: LinearLayout
    private lateinit var syncIconTv: TextView
    private lateinit var syncLabelTv: TextView
    private lateinit var manualBtnLl: LinearLayout
    private lateinit var manualIconTv: TextView
    private lateinit var manualLabelTv: TextView

    private lateinit var dpadHintTv: TextView
    private lateinit var backTv: TextView
    private lateinit var addTv: TextView

    /**
     * Row views currently in zonesLl, in the same order as rowLabels(). In the server place the
     * last entry is the add-server row, so listFocus indexes both this list and
     * displayedNtpSnapshot.servers.
     */
    private val rows = ArrayList<View>()
    /**
     * One of the PLACE_* values. It selects the row source in rowLabels() and changes how back,
     * left, right and select behave.
     */
    private var place = PLACE_ZONES
    /**
     * Index of the focused row in rows. buildRows() and moveList() keep it within 0 until
     * rows.size, or at 0 when there are no rows.
     */
    private var listFocus = 0
    /**
     * Focus ID. It holds one of the UI_* constants, or UI_KEY plus a keyboard key index, so any
     * value >= UI_KEY means a drawn key has focus.
     */
    private var activeUI = UI_LIST
    /**
     * Set when addCustomServer rejects the input, and it shows the edit card's error line. It is
     * cleared when a key changes the text and when editing starts, stops or succeeds.
     */
    private var addError = false
    /**
     * Set when the edit field's own listener has already handled a DOWN key. dispatchKeyEvent then
     * skips its next DOWN once, so focus does not move twice.
     */
    private var downKeyConsumed = false
    /**
     * Replaced on every bindPointer() call, and cleared and dropped in onDestroyView.
     */
    private var pointer: AnyPlayer2PointerBridge? = null
    /**
     * The server list and selected host that the rows were last built from. render() compares a
     * fresh snapshot with it and rebuilds the server rows only when they differ. It starts with no
     * servers and an empty selection.
     */
    private var displayedNtpSnapshot = NtpTime.ServerSnapshot(emptyList(), "")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_time_zone, container, false)
        // Applies the wizard branding to the inflated tree before onViewCreated looks up its
        // views.
        NicePlayerWizardBrand.install(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Caches every view the render methods touch. All of these lateinit fields must be
        // assigned before setupEditField(), buildRows() and render() run below.
        titleTv = view.findViewById(R.id.setupHeaderTitle)
        stepTv = view.findViewById(R.id.setupHeaderStep)

        listPanelLl = view.findViewById(R.id.listPanelLl_TimeZoneFrag)
        listTitleTv = view.findViewById(R.id.listTitleTv_TimeZoneFrag)
        listChosenTv = view.findViewById(R.id.listChosenTv_TimeZoneFrag)
        zonesSv = view.findViewById(R.id.zonesSv_TimeZoneFrag)
        zonesLl = view.findViewById(R.id.zonesLl_TimeZoneFrag)

        editCapTv = view.findViewById(R.id.editCapTv_TimeZoneFrag)
        ntpEt = view.findViewById(R.id.ntpEt_TimeZoneFrag)
        keyboardView = view.findViewById(R.id.keyboardLl_TimeZoneFrag)
        editCardLl = view.findViewById(R.id.editCardLl_TimeZoneFrag)
        editCardCurrentTv = view.findViewById(R.id.editCardCurrentTv_TimeZoneFrag)
        editCardErrorTv = view.findViewById(R.id.editCardErrorTv_TimeZoneFrag)

        checkCardLl = view.findViewById(R.id.checkCardLl_TimeZoneFrag)
        bigTimeTv = view.findViewById(R.id.bigTimeTv_TimeZoneFrag)
        deviceTimeTv = view.findViewById(R.id.deviceTimeTv_TimeZoneFrag)
        exactTimeTv = view.findViewById(R.id.exactTimeTv_TimeZoneFrag)
        statusIconTv = view.findViewById(R.id.statusIconTv_TimeZoneFrag)
        statusTextTv = view.findViewById(R.id.statusTextTv_TimeZoneFrag)

        ntpCardLl = view.findViewById(R.id.ntpCardLl_TimeZoneFrag)
        ntpToggleFl = view.findViewById(R.id.ntpToggleFl_TimeZoneFrag)
        ntpToggleThumbV = view.findViewById(R.id.ntpToggleThumbV_TimeZoneFrag)
        ntpCapTv = view.findViewById(R.id.ntpCapTv_TimeZoneFrag)
        ntpServerRowLl = view.findViewById(R.id.ntpServerRowLl_TimeZoneFrag)
        ntpServerNameTv = view.findViewById(R.id.ntpServerNameTv_TimeZoneFrag)
        ntpServerNoteTv = view.findViewById(R.id.ntpServerNoteTv_TimeZoneFrag)
        ntpStatusTv = view.findViewById(R.id.ntpStatusTv_TimeZoneFrag)
        syncBtnLl = view.findViewById(R.id.syncBtnLl_TimeZoneFrag)
        syncIconTv = view.findViewById(R.id.syncIconTv_TimeZoneFrag)
        syncLabelTv = view.findViewById(R.id.syncLabelTv_TimeZoneFrag)
        manualBtnLl = view.findViewById(R.id.manualBtnLl_TimeZoneFrag)
        manualIconTv = view.findViewById(R.id.manualIconTv_TimeZoneFrag)
        manualLabelTv = view.findViewById(R.id.manualLabelTv_TimeZoneFrag)

        dpadHintTv = view.findViewById(R.id.dpadHintTv_TimeZoneFrag)
        backTv = view.findViewById(R.id.backTv_TimeZoneFrag)
        addTv = view.findViewById(R.id.addTv_TimeZoneFrag)

        // Each control that render() scales with focusScale is passed to allowOverflow against the
        // root view, and the row container is passed against its scroll view.
        listOf(
            ntpToggleFl, ntpServerRowLl, syncBtnLl, manualBtnLl,
            backTv, addTv
        ).forEach { AnyPlayer2Motion.allowOverflow(it, view) }
        AnyPlayer2Motion.allowOverflow(zonesLl, zonesSv)

        // Order matters here. Keys must be set on the keyboard before buildRows() calls
        // bindPointer(), which walks keyboardView.size(). Rows must exist before render() paints
        // them.
        setupEditField()
        buildRows()
        render()

        // An optional int argument chooses a start action: 1 opens the server list and 2 starts a
        // sync. Any other value, including a missing argument (read as -1), stays on the zone
        // list. Both actions run only while auto-sync is enabled.
        val entryKey = "niceplayer_time_destination"
        val destination = arguments?.getInt(entryKey, -1) ?: -1
        // The argument is removed once read, so a later onViewCreated on the same fragment reads
        // -1 and does not repeat the action.
        arguments?.remove(entryKey)
        when (destination) {
            1 -> if (NtpTime.enabled()) openServers()
            2 -> if (NtpTime.enabled()) syncNow()
        }
    }

    override fun onDestroyView() {
        // Bumping the generation makes any sync callback still in flight drop its result. A
        // pending running message is also cleared, so a recreated view does not show it.
        syncRequestGeneration++
        if (runningSyncRequest != null) {
            runningSyncRequest = null
            statusText = null
        }
        pointer?.clear()
        pointer = null
        super.onDestroyView()
    }

    /** Rebuild the LIST rows for the current place: zones, or the NTP-server list
     *  plus the add-server row. */
    private fun buildRows(ntpSnapshot: NtpTime.ServerSnapshot = NtpTime.serverSnapshot()) {
        // Rows are recreated from scratch each time, which leaves earlier pointer bindings
        // pointing at discarded views. The bindPointer() call at the end replaces them.
        zonesLl.removeAllViews()
        rows.clear()
        // Recorded before the labels are built, so rowLabels() and later selectedRow() calls index
        // into the same server list the rows show.
        displayedNtpSnapshot = ntpSnapshot
        val inflater = LayoutInflater.from(context)
        val labels = rowLabels(ntpSnapshot)
        for (i in labels.indices) {
            val row = inflater.inflate(R.layout.item_anyplayer2_setup_row, zonesLl, false)
            row.findViewById<TextView>(R.id.labelTv_AnyPlayer2SetupRow).text = labels[i].first
            row.findViewById<TextView>(R.id.valueTv_AnyPlayer2SetupRow).apply {
                text = labels[i].second
                isVisible = labels[i].second.isNotEmpty()
            }
            val lp = row.layoutParams as LinearLayout.LayoutParams
            // The gap goes between rows only, never above the first.
            if (i > 0) lp.topMargin = dpRes(R.dimen.anyplayer2_setup_row_gap)
            row.layoutParams = lp
            zonesLl.addView(row)
            rows.add(row)
        }
        AnyPlayer2Motion.allowOverflow(zonesLl, zonesSv)
        // Clamps focus when the list has shrunk. For example, focus 5 with 5 rows becomes 4, and
        // an empty list gives 0.
        if (listFocus >= rows.size) listFocus = (rows.size - 1).coerceAtLeast(0)
        bindPointer()
    }

    /** Label/value pairs for the zone rows or the NTP-server rows. */
    private fun rowLabels(ntpSnapshot: NtpTime.ServerSnapshot): List<Pair<String, String>> =
        if (place == PLACE_ZONES) {
            (0 until AnyPlayer2Time.zoneCount()).map { zoneRowLabel(it) to AnyPlayer2Time.zoneValue(it) }
        } else {
            // Server rows come first in snapshot order, followed by one add-server row with an
            // empty value. With n servers there are n+1 rows and the add row is at index n, which
            // addRowIndex() relies on.
            ntpSnapshot.servers.map { host -> host to serverValue(host) } +
                (PLUS + getStringUI(R.string.anyplayer2_ntp_add_own) to "")
        }

    /**
     * Row 0 shows the zone's id, while every other row shows its label.
     */
    private fun zoneRowLabel(index: Int): String =
        if (index == 0) AnyPlayer2Time.zoneAt(0).id else AnyPlayer2Time.zoneLabel(index)

    /**
     * Server rows reuse the NTP card's note, so only RECOMMENDED_HOST gets a value column.
     */
    private fun serverValue(host: String): String = serverNote(host)

    /** Index of the add-server row, the last row of the NTP-server list. */
    private fun addRowIndex(): Int = rows.size - 1

    /**
     * For zones, this is the stored zone index. For servers, it is the position of the selected
     * host in the displayed list, compared case-insensitively. The result is -1 when the host is
     * not listed, and then no row is marked as chosen.
     */
    private fun selectedRow(): Int = when (place) {
        PLACE_ZONES -> AnyPlayer2Time.zoneIndex()
        else -> displayedNtpSnapshot.servers.indexOfFirst { it.equals(displayedNtpSnapshot.selected, ignoreCase = true) }
    }

    /**
     * Rebuilds the bridge completely. Every row, every NTP and footer control and each focusable
     * drawn key gets a hover handler that moves focus and a click handler that activates. It must
     * run again whenever rows or keys change, which is why buildRows(), startEditing() and onKey()
     * call it.
     */
    private fun bindPointer() {
        pointer?.clear()
        pointer = AnyPlayer2PointerBridge(pointerRoot())
        for (i in rows.indices) pointer?.bind(rows[i], { hoverRow(i) }, { clickRow(i) })
        pointer?.bind(ntpToggleFl, { hoverSide(UI_TOGGLE) }, { clickAt(UI_TOGGLE) })
        pointer?.bind(ntpServerRowLl, { hoverSide(UI_SERVER) }, { clickAt(UI_SERVER) })
        pointer?.bind(syncBtnLl, { hoverSide(UI_SYNC) }, { clickAt(UI_SYNC) })
        pointer?.bind(manualBtnLl, { hoverSide(UI_MANUAL) }, { clickAt(UI_MANUAL) })
        pointer?.bind(backTv, { hoverSide(UI_BACK) }, { clickAt(UI_BACK) })
        pointer?.bind(addTv, { hoverSide(UI_ADD) }, { clickAt(UI_ADD) })
        for (i in 0 until keyboardView.size()) {
            if (keyboardView.focusable(i)) {
                // Key index i maps to focus ID UI_KEY + i in hoverKey.
                pointer?.bind(keyboardView.keys()[i], { hoverKey(i) }, { onKey(i) })
            }
        }
    }

    /**
     * Rows are hidden in EDIT place, so hovering them there is ignored. Hovering the already
     * focused row returns without a re-render.
     */
    private fun hoverRow(index: Int) {
        if (place == PLACE_EDIT) return
        if (activeUI == UI_LIST && listFocus == index) return
        activeUI = UI_LIST
        listFocus = index
        render()
    }

    private fun clickRow(index: Int) {
        // Moves focus to the clicked row first, so select() acts on that index.
        hoverRow(index)
        if (place == PLACE_EDIT) return
        select()
    }

    private fun hoverSide(next: Int) {
        if (activeUI == next) return
        // In EDIT place only the footer Back and Add take pointer focus, because the NTP card is
        // hidden there.
        if (place == PLACE_EDIT && next != UI_BACK && next != UI_ADD) return
        activeUI = next
        render()
    }

    private fun clickAt(next: Int) {
        hoverSide(next)
        // If hoverSide refused the focus, the click does nothing.
        if (activeUI != next) return
        select()
    }

    private fun hoverKey(index: Int) {
        if (place != PLACE_EDIT) return
        val uiIndex = UI_KEY + index
        if (activeUI == uiIndex) return
        activeUI = uiIndex
        render()
    }

    /**
     * Repaints the whole screen from place, activeUI and the stored time and NTP state. Each
     * handler calls this after changing state.
     */
    private fun render() {
        val accent = AnyPlayer2Theme.accent()
        val typeface = AnyPlayer2Theme.typeface(requireContext())
        val editing = place == PLACE_EDIT

        titleTv.setTypeface(typeface, Typeface.NORMAL)
        titleTv.text = getStringUI(R.string.anyplayer2_time_title)
        // The step label is shown only during onboarding.
        stepTv.text = if (isOnboardingSurface()) {
            OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_TIME)
        } else {
            ""
        }

        val ntpSnapshot = NtpTime.serverSnapshot()
        // In the server list, a snapshot that differs from the one the rows were built from
        // triggers a rebuild. Outside the server list, the stored snapshot is just refreshed so
        // the NTP card and edit card show current data. In EDIT place the rows are left untouched.
        if (!editing && place == PLACE_SERVERS && ntpSnapshot != displayedNtpSnapshot) {
            buildRows(ntpSnapshot)
        } else if (place != PLACE_SERVERS) {
            displayedNtpSnapshot = ntpSnapshot
        }

        // Each render method sets its own panel's visibility from editing. LIST, CHECK and NTP
        // show outside EDIT, and the editor shows only inside it.
        renderListPlace(accent, editing)
        renderEditPlace(editing)
        renderCheckCard(accent, editing)
        renderNtpCard(accent, editing)
        renderFooter(typeface, editing)
    }

    private fun renderListPlace(accent: Int, editing: Boolean) {
        listPanelLl.isVisible = !editing
        if (editing) return
        listPanelLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        listTitleTv.setText(if (place == PLACE_ZONES) R.string.anyplayer2_tz_title else R.string.anyplayer2_ntp_server_label)
        listChosenTv.text = getStringUI(R.string.anyplayer2_time_chosen, chosenLabel())
        val selected = selectedRow()
        // The selected row gets the tick and the accent label, and the focused row gets the accent
        // outline and scale. One row can carry both.
        for (i in rows.indices) paintRow(rows[i], i == selected, activeUI == UI_LIST && listFocus == i, accent)
    }

    private fun chosenLabel(): String = when (place) {
        PLACE_ZONES -> AnyPlayer2Time.zoneLabel(AnyPlayer2Time.zoneIndex())
        else -> displayedNtpSnapshot.selected
    }

    private fun renderEditPlace(editing: Boolean) {
        editCapTv.isVisible = editing
        ntpEt.isVisible = editing
        keyboardView.isVisible = editing
        editCardLl.isVisible = editing
        if (!editing) return
        // The field outline is highlighted while either the field or any drawn key has focus.
        ntpEt.background = rounded(
            dp(12), color(R.color.anyplayer2_surface_1),
            if (activeUI == UI_FIELD || activeUI >= UI_KEY) color(R.color.anyplayer2_text_primary) else color(R.color.anyplayer2_outline)
        )
        AnyPlayer2Cursor.apply(ntpEt)
        keyboardView.background = rounded(dp(16), color(R.color.anyplayer2_surface_1), color(R.color.anyplayer2_outline_subtle))
        // Passes the focused key index, or -1 when no key is focused.
        keyboardView.renderKeys(if (activeUI >= UI_KEY) activeUI - UI_KEY else -1)
        editCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        editCardLl.clipToOutline = true
        editCardCurrentTv.text = getStringUI(R.string.anyplayer2_ntp_current, displayedNtpSnapshot.selected)
        // isInvisible keeps the error line's layout space, so the card's height does not change
        // when the error appears.
        editCardErrorTv.isInvisible = !addError
    }

    private fun renderCheckCard(accent: Int, editing: Boolean) {
        checkCardLl.isVisible = !editing
        if (editing) return
        checkCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        checkCardLl.clipToOutline = true
        val zone = AnyPlayer2Time.zoneAt(AnyPlayer2Time.zoneIndex())
        // All three times are formatted as HH:mm in the chosen zone. The device line uses the
        // system clock, and the other two use AnyPlayer2Time.now().
        val fmt = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = zone }
        bigTimeTv.text = fmt.format(AnyPlayer2Time.now())
        deviceTimeTv.text = fmt.format(Date(System.currentTimeMillis()))
        exactTimeTv.text = fmt.format(AnyPlayer2Time.now())

        // Shows the warning style when AnyPlayer2Time reports the device clock as wrong, and the
        // success style otherwise.
        if (AnyPlayer2Time.deviceTimeWrong()) {
            statusIconTv.text = "schedule"
            statusIconTv.setTextColor(accent)
            statusTextTv.text = getStringUI(R.string.anyplayer2_tz_server_time)
            statusTextTv.setTextColor(color(R.color.anyplayer2_warning))
        } else {
            statusIconTv.text = "check"
            statusIconTv.setTextColor(color(R.color.anyplayer2_success))
            statusTextTv.text = getStringUI(R.string.anyplayer2_ntp_sync_exact)
            statusTextTv.setTextColor(color(R.color.anyplayer2_text_tertiary))
        }
    }

    private fun renderNtpCard(accent: Int, editing: Boolean) {
        ntpCardLl.isVisible = !editing
        if (editing) return
        ntpCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        ntpCardLl.clipToOutline = true

        val enabled = NtpTime.enabled()
        paintToggle(enabled, activeUI == UI_TOGGLE, accent)
        ntpServerNameTv.text = displayedNtpSnapshot.selected
        ntpServerNoteTv.text = serverNote(displayedNtpSnapshot.selected)
        // The note is hidden whenever it is empty, which is the case for every host except
        // RECOMMENDED_HOST.
        ntpServerNoteTv.isVisible = ntpServerNoteTv.text.isNullOrEmpty().not()
        ntpServerRowLl.background = rounded(dp(10), color(R.color.anyplayer2_surface_2), if (activeUI == UI_SERVER) accent else 0)
        AnyPlayer2Motion.focusScale(ntpServerRowLl, activeUI == UI_SERVER, 1.02f)
        // A running, finished, added or removed message takes priority. Without one, the line
        // shows the remove hint or the last-sync text.
        ntpStatusTv.text = statusText ?: hintOrLastSync()

        paintActionButton(syncBtnLl, syncIconTv, syncLabelTv, activeUI == UI_SYNC, accent)
        paintActionButton(manualBtnLl, manualIconTv, manualLabelTv, activeUI == UI_MANUAL, accent)

        // Dim the NTP caption, server row, status and sync button while auto-sync is off.
        val dimEnabled = if (enabled) 1f else DIM
        ntpCapTv.alpha = dimEnabled
        ntpServerRowLl.alpha = dimEnabled
        ntpStatusTv.alpha = dimEnabled
        syncBtnLl.alpha = dimEnabled
    }

    private fun renderFooter(typeface: Typeface, editing: Boolean) {
        // The hint text depends on the focused control first and on the place second.
        dpadHintTv.setTypeface(typeface, Typeface.BOLD)
        dpadHintTv.setText(dpadHint())

        backTv.setTypeface(typeface, Typeface.BOLD)
        renderStepButton(backTv, activeUI == UI_BACK)
        // Add exists only in EDIT place. isInvisible keeps its layout space, so Back does not
        // shift position.
        addTv.isInvisible = !editing
        addTv.setTypeface(typeface, Typeface.BOLD)
        renderStepButton(addTv, activeUI == UI_ADD)
    }

    private fun renderStepButton(button: TextView, focused: Boolean) {
        val ctx = button.context
        button.background = AnyPlayer2ButtonSurface.paint(
            ctx,
            focused,
            color(R.color.anyplayer2_button_surface),
            color(R.color.anyplayer2_button_outline)
        )
        button.setTextColor(if (focused) AnyPlayer2Theme.onAccent() else color(R.color.anyplayer2_text_primary))
        AnyPlayer2Motion.focusScale(button, focused, 1.02f)
    }

    /** D-pad hint text per focused UI element and place. */
    private fun dpadHint(): Int = when {
        // Footer focus wins over place, so focusing Back shows the Back hint even while editing.
        activeUI == UI_BACK -> R.string.anyplayer2_time_dpad_back
        activeUI == UI_ADD -> R.string.anyplayer2_time_dpad_add
        place == PLACE_EDIT -> R.string.anyplayer2_time_dpad_edit
        place == PLACE_SERVERS -> R.string.anyplayer2_time_dpad_servers
        else -> R.string.anyplayer2_time_dpad_zones
    }

    private fun paintRow(row: View, selected: Boolean, focused: Boolean, accent: Int) {
        // The selected row gets a different fill, and the focused row gets an accent stroke. A
        // stroke of 0 means no outline.
        row.background = rounded(dp(10), color(if (selected) R.color.anyplayer2_surface_3 else R.color.anyplayer2_surface_2), if (focused) accent else 0)
        row.findViewById<TextView>(R.id.labelTv_AnyPlayer2SetupRow)
            .setTextColor(if (selected) accent else color(R.color.anyplayer2_text_primary))
        row.findViewById<TextView>(R.id.tickTv_AnyPlayer2SetupRow).apply {
            setTextColor(accent)
            isInvisible = !selected
        }
        AnyPlayer2Motion.focusScale(row, focused, 1.02f)
    }

    private fun paintActionButton(button: LinearLayout, icon: TextView, label: TextView, focused: Boolean, accent: Int) {
        button.background = rounded(dp(10), color(R.color.anyplayer2_surface_2), if (focused) accent else color(R.color.anyplayer2_outline))
        icon.setTextColor(accent)
        label.setTextColor(color(R.color.anyplayer2_text_primary))
        AnyPlayer2Motion.focusScale(button, focused, 1.02f)
    }

    /** The pill toggle with the knob at the start (OFF) or end (ON). */
    private fun paintToggle(enabled: Boolean, focused: Boolean, accent: Int) {
        // The pill is filled with the accent while sync is on and with surface_3 while it is off.
        // It gets an accent outline only while focused.
        ntpToggleFl.background = pill(
            fill = if (enabled) accent else color(R.color.anyplayer2_surface_3),
            stroke = if (focused) accent else 0
        )
        ntpToggleThumbV.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color(if (enabled) R.color.anyplayer2_on_accent else R.color.anyplayer2_text_tertiary))
        }
        (ntpToggleThumbV.layoutParams as FrameLayout.LayoutParams).apply {
            // The knob moves by changing its gravity inside the FrameLayout. Reassigning
            // layoutParams makes the view lay out again with the new gravity.
            gravity = (if (enabled) android.view.Gravity.END else android.view.Gravity.START) or
                android.view.Gravity.CENTER_VERTICAL
            ntpToggleThumbV.layoutParams = this
        }
        AnyPlayer2Motion.focusScale(ntpToggleFl, focused, 1.02f)
    }

    /** The remove hint while a custom server row is focused in the server list,
     *  else the last-sync line. */
    private fun hintOrLastSync(): String {
        // Only real server rows, those below the add row, can show the remove hint, and only for
        // hosts in the custom list. Built-in hosts fall through to the last-sync text.
        if (place == PLACE_SERVERS && listFocus < addRowIndex()) {
            val host = displayedNtpSnapshot.servers.getOrNull(listFocus)
            if (host != null && NtpTime.customServers().any { it.equals(host, ignoreCase = true) }) {
                return getStringUI(R.string.anyplayer2_ntp_remove_hint)
            }
        }
        return lastSyncText()
    }

    /** The recommended note for the recommended host, else empty. */
    private fun serverNote(host: String): String =
        if (host.equals(RECOMMENDED_HOST, ignoreCase = true)) getStringUI(R.string.anyplayer2_ntp_recommended) else ""

    private fun lastSyncText(): String {
        val last = NtpTime.lastSyncMs()
        // A non-positive timestamp means no sync has been recorded.
        if (last <= 0L) return getStringUI(R.string.anyplayer2_ntp_never)
        // The last-sync time is shown in the chosen zone, not the device zone.
        val fmt = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = AnyPlayer2Time.zone() }
        return getStringUI(R.string.anyplayer2_ntp_last, fmt.format(Date(last)), offsetText(NtpTime.lastOffsetMs()))
    }

    private fun offsetText(offset: Long): String {
        // TimeOffsetRule chooses the string resource. The exact-sync resource is used as is. Any
        // other resource gets the sign and amount formatted into it with Locale.US.
        val res = TimeOffsetRule.unitRes(offset)
        if (res == R.string.anyplayer2_ntp_sync_exact) return getStringUI(res)
        return String.format(
            Locale.US,
            getStringUI(res),
            TimeOffsetRule.sign(offset),
            TimeOffsetRule.amount(offset)
        )
    }

    // region navigation
    private fun openServers() {
        // Switches to the server list, rebuilds the rows from a fresh snapshot, and focuses the
        // selected host's row. Focus goes to row 0 when that host is not listed.
        place = PLACE_SERVERS
        buildRows()
        listFocus = selectedRow().coerceAtLeast(0)
        activeUI = UI_LIST
        render()
    }

    private fun selectZone(index: Int) {
        // Stores the zone and clears any status line, then calls back().
        AnyPlayer2Time.setZoneIndex(index)
        statusText = null
        back()
    }

    private fun selectNtpServer(index: Int) {
        // An index with no server, such as the add row, returns without any change.
        val host = displayedNtpSnapshot.servers.getOrNull(index) ?: return
        NtpTime.setServer(host)
        statusText = null
        leaveServers()
    }

    /**
     * Returns to the zone list with control focus on the NTP card's server row and list focus on
     * the current zone's row.
     */
    private fun leaveServers() {
        place = PLACE_ZONES
        activeUI = UI_SERVER
        listFocus = AnyPlayer2Time.zoneIndex()
        buildRows()
        render()
    }

    /** Flip auto-sync ON/OFF; turning it on syncs immediately, turning it off drops
     *  any running request and the status line. */
    private fun toggleNtpEnabled() {
        // The branch below reads the state back from NtpTime after the flip. Enabling starts a
        // sync, and disabling cancels one.
        NtpTime.setEnabled(!NtpTime.enabled())
        if (NtpTime.enabled()) {
            syncNow()
        } else {
            // Same cancellation as in syncNow(): any in-flight callback now sees a newer
            // generation and ignores its result.
            syncRequestGeneration++
            runningSyncRequest = null
            statusText = null
            render()
        }
    }

    /** Remove the focused server row if it is a custom server. */
    private fun removeFocusedServerInList() {
        // Acts only in the server list on a real server row. The add row is ignored.
        if (place != PLACE_SERVERS || listFocus >= addRowIndex()) return
        val host = displayedNtpSnapshot.servers.getOrNull(listFocus) ?: return
        // Only hosts in the custom list can be removed, matched case-insensitively.
        if (NtpTime.customServers().none { it.equals(host, ignoreCase = true) }) return
        NtpTime.removeCustomServer(host)
        statusText = getStringUI(R.string.anyplayer2_ntp_removed, host)
        buildRows()
        // Keeps focus no further than the add row. For example, with focus 2 on c in [a, b, c, +],
        // the rows after removal are [a, b, +], so focus 2 now lands on the add row.
        if (listFocus > addRowIndex()) listFocus = addRowIndex()
        render()
    }

    // region edit place
    private fun setupEditField() {
        // The field takes input only from the drawn keyboard. The system keyboard is disallowed,
        // and the field stays disabled until startEditing().
        keyboardView.setKeys(DrawnKeyboardView.WIZARD_KEYS)
        ntpEt.setSystemKeyboardAllowed(false)
        ntpEt.isEnabled = false
        ntpEt.setKeyboardOpen(false)
        ntpEt.setListener(object : TVEditText.TVEditTextListener {
            override fun onDownKey() {
                // The field handled DOWN itself. Focus moves here, and the flag makes
                // dispatchKeyEvent skip its next DOWN.
                downKeyConsumed = true
                moveDown()
            }

            override fun onBackKey() {
                backKey()
            }

            override fun onSearchKey() {
                // The field's search action submits the entry just like Add.
                applyCustomServer()
            }
        })
    }

    /** Enter EDIT place with a blank input. */
    private fun startEditing() {
        place = PLACE_EDIT
        addError = false
        activeUI = UI_FIELD
        // Input starts blank every time, so a previously rejected entry is not kept.
        ntpEt.setText("")
        ntpEt.isEnabled = true
        ntpEt.requestFocus()
        // Rebinds so that pointer targets match the keyboard keys currently drawn.
        bindPointer()
        render()
    }

    /**
     * Leaves the editor without saving and returns to the server list with focus on the add row.
     */
    private fun stopEditing() {
        ntpEt.clearFocus()
        ntpEt.isEnabled = false
        downKeyConsumed = false
        addError = false
        place = PLACE_SERVERS
        buildRows()
        listFocus = addRowIndex()
        activeUI = UI_LIST
        render()
    }

    private fun onKey(index: Int) {
        // A key whose label equals that literal submits the entry instead of editing the text.
        if ("\u2713" == keyboardView.keyAt(index)) {
            applyCustomServer()
            return
        }
        // When apply() returns true, focus resets to UI_KEY (key 0) if its index is now at or
        // beyond keyboardView.size(). The error is also cleared and pointer targets are rebound to
        // the current keys. render() runs in every case.
        if (keyboardView.apply(index, ntpEt.text)) {
            if (activeUI - UI_KEY >= keyboardView.size()) {
                activeUI = UI_KEY
            }
            addError = false
            bindPointer()
        }
        render()
    }

    /** Save the typed custom server, select it (lowercased) and return to the
     *  server list; an invalid entry shows the error instead. */
    private fun applyCustomServer() {
        // The input is trimmed before validation, so leading and trailing spaces never reach
        // NtpTime.
        val input = ntpEt.text.toString().trim()
        // A rejected entry keeps EDIT place open and shows the error line.
        if (!NtpTime.addCustomServer(input)) {
            addError = true
            render()
            return
        }
        statusText = getStringUI(R.string.anyplayer2_ntp_add_done, input)
        // The host is selected in lowercase, so input "Ab.Cd" selects "ab.cd". selectedRow() then
        // finds it case-insensitively.
        NtpTime.setServer(input.lowercase(Locale.ROOT))
        ntpEt.clearFocus()
        ntpEt.isEnabled = false
        downKeyConsumed = false
        addError = false
        place = PLACE_SERVERS
        buildRows()
        // Focus lands on the newly selected host if the rebuilt list contains it, and on row 0
        // otherwise.
        listFocus = selectedRow().coerceAtLeast(0)
        activeUI = UI_LIST
        render()
    }
    // endregion

    private fun openManualTime() {
        changeFragment(ManualTimeFragment(), "ManualTimeFragment")
    }

    private fun syncNow() {
        // With sync off, this only cancels. The generation bump invalidates any in-flight
        // callback, and a pending running message is dropped.
        if (!NtpTime.enabled()) {
            syncRequestGeneration++
            if (runningSyncRequest != null) {
                runningSyncRequest = null
                statusText = null
            }
            render()
            return
        }
        // The host is captured now, so the result text names the server that was queried even if
        // the selection changes before the result arrives.
        val host = NtpTime.server()
        // Each request takes the next generation. For example, going from 3 to 4 means a late
        // result for request 3 fails the check below and is discarded.
        val generation = ++syncRequestGeneration
        runningSyncRequest = generation
        statusText = getStringUI(R.string.anyplayer2_ntp_sync_running, host)
        render()
        NtpTime.sync(host) { result, error ->
            val parent = view ?: return@sync
            parent.post {
                // Ignore results for a destroyed view, a newer request or disabled sync.
                if (parent != view ||
                    generation != syncRequestGeneration ||
                    !NtpTime.enabled()
                ) return@post
                // The request is finished, so the status text below replaces the running message.
                runningSyncRequest = null
                // A null result means failure, and the text names the host and the error. On
                // success, the text shows the corrected current time with seconds, the offset text
                // and the host.
                statusText = if (result == null) {
                    getStringUI(R.string.anyplayer2_ntp_sync_fail, host, Utils.orEmpty(error))
                } else {
                    val fmt = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = AnyPlayer2Time.zone() }
                    getStringUI(R.string.anyplayer2_ntp_sync_ok, fmt.format(AnyPlayer2Time.now()), offsetText(result.offsetMs), host)
                }
                render()
            }
        }
    }
    // endregion

    // region remote (dispatchKeyEvent)
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-up events act. Every event, including key-down and unhandled codes, is reported
        // as consumed.
        if (event.action != KeyEvent.ACTION_UP) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> moveUp()
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Skips one DOWN after the field's own listener has already moved focus.
                if (downKeyConsumed) downKeyConsumed = false else moveDown()
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> moveHorizontal(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> moveHorizontal(1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> select()
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> backKey()
        }
        return true
    }

    /** Up: keys → neighbour; footer → keyboard bottom (EDIT) or NTP actions;
     *  NTP controls step up toward the toggle; the field stays put. */
    private fun moveUp() {
        when {
            activeUI >= UI_KEY -> moveKey(0, -1)
            activeUI == UI_FIELD -> Unit
            activeUI == UI_BACK || activeUI == UI_ADD -> {
                // From the footer: in EDIT place, focus goes to the last focusable key of the
                // bottom row. Otherwise it goes to SYNC, or to MANUAL TIME while auto-sync is off.
                if (place == PLACE_EDIT) focusKeyboardBottom() else setUI(if (!NtpTime.enabled()) UI_MANUAL else UI_SYNC)
            }

            activeUI == UI_LIST -> moveList(-1)
            // MANUAL TIME goes up to the toggle while auto-sync is off.
            activeUI == UI_MANUAL -> setUI(if (!NtpTime.enabled()) UI_TOGGLE else UI_SERVER)
            activeUI == UI_SYNC -> setUI(UI_SERVER)
            activeUI == UI_SERVER -> setUI(UI_TOGGLE)
        }
    }

    /** Down: mirrors [moveUp] toward the footer; field → first keyboard key. While
     *  auto-sync is off, the toggle moves straight to MANUAL TIME. */
    private fun moveDown() {
        when {
            activeUI >= UI_KEY -> moveKey(0, 1)
            activeUI == UI_FIELD -> focusKeyboard()
            activeUI == UI_LIST -> moveList(1)
            activeUI == UI_TOGGLE -> setUI(if (NtpTime.enabled()) UI_SERVER else UI_MANUAL)
            activeUI == UI_SERVER -> setUI(UI_SYNC)
            // SYNC and MANUAL TIME both continue to the footer.
            activeUI == UI_SYNC || activeUI == UI_MANUAL -> setUI(UI_BACK)
        }
    }

    private fun moveHorizontal(delta: Int) {
        // With a key focused, left and right move inside the keyboard grid instead.
        if (activeUI >= UI_KEY) {
            moveKey(delta, 0)
            return
        }
        if (delta > 0) moveRight() else moveLeft()
    }

    /** Right: server list row → remove a custom server, zone row → toggle;
     *  sync → manual; Back → Add in EDIT place. */
    private fun moveRight() {
        when (activeUI) {
            // In the server list, RIGHT removes the focused custom server instead of moving focus.
            UI_LIST -> if (place == PLACE_SERVERS) removeFocusedServerInList() else setUI(UI_TOGGLE)
            UI_SYNC -> setUI(UI_MANUAL)
            // Back to Add applies only while editing, because Add is invisible elsewhere.
            UI_BACK -> if (place == PLACE_EDIT) setUI(UI_ADD)
            UI_FIELD -> Unit
        }
    }

    /** Left: Add → Back; manual → sync (or list while sync is off); server list →
     *  zone list; Back → list outside EDIT place; field stays; anything else → list. */
    private fun moveLeft() {
        when (activeUI) {
            UI_ADD -> setUI(UI_BACK)
            UI_MANUAL -> if (NtpTime.enabled()) setUI(UI_SYNC) else setUI(UI_LIST)
            // LEFT on a zone row does nothing. On a server row it returns to the zone list.
            UI_LIST -> if (place == PLACE_SERVERS) leaveServers()
            UI_BACK -> if (place != PLACE_EDIT) setUI(UI_LIST)
            UI_FIELD -> Unit
            else -> setUI(UI_LIST)
        }
    }

    private fun moveList(delta: Int) {
        val next = listFocus + delta
        // A move outside the row range keeps focus where it is but still re-renders.
        if (next in 0 until rows.size) {
            listFocus = next
            // Scrolls the newly focused row toward the middle of the viewport.
            scrollTo(zonesSv, rows[listFocus])
        }
        render()
    }

    private fun setUI(next: Int) {
        activeUI = next
        render()
    }

    private fun moveKey(dx: Int, dy: Int) {
        // neighbour() returns a negative index when there is no key in that direction.
        val next = keyboardView.neighbour(activeUI - UI_KEY, dx, dy)
        if (next < 0) {
            // UP off the top row returns focus to the field; DOWN off the bottom jumps
            // to the footer BACK; LEFT/RIGHT off an edge are no-ops.
            when {
                dy < 0 -> focusField()
                dy > 0 -> setUI(UI_BACK)
            }
            return
        }
        setUI(UI_KEY + next)
    }

    /**
     * Scans the bottom row from its last key backwards and focuses the first focusable key. For
     * example, a bottom row starting at 30 with 6 keys is checked from 35 down to 30. Nothing
     * changes if no key is focusable or there are no rows.
     */
    private fun focusKeyboardBottom() {
        // This local count shadows the rows field inside this method.
        val rows = keyboardView.rowCount()
        if (rows <= 0) return
        val starts = keyboardView.rowStarts()
        val sizes = keyboardView.rowSizes()
        for (i in starts[rows - 1] + sizes[rows - 1] - 1 downTo starts[rows - 1]) {
            if (keyboardView.focusable(i)) {
                activeUI = UI_KEY + i
                // The field view keeps Android focus while a drawn key is highlighted.
                ntpEt.requestFocus()
                render()
                return
            }
        }
    }

    private fun focusKeyboard() {
        // A negative result means no focusable key, and focus then stays where it is.
        val start = keyboardView.firstFocusable()
        if (start < 0) return
        activeUI = UI_KEY + start
        ntpEt.requestFocus()
        render()
    }

    private fun focusField() {
        activeUI = UI_FIELD
        ntpEt.requestFocus()
        render()
    }

    /**
     * Steps back one level: EDIT goes to the server list, the server list goes to the zone list,
     * and the zone list calls back().
     */
    private fun backKey() {
        when (place) {
            PLACE_SERVERS -> leaveServers()
            PLACE_EDIT -> stopEditing()
            else -> back()
        }
    }

    /**
     * Shared activation for center/Enter and pointer clicks. Keys are handled first, then the
     * action is routed by focus ID.
     */
    private fun select() {
        if (activeUI >= UI_KEY) {
            onKey(activeUI - UI_KEY)
            return
        }
        when (activeUI) {
            UI_LIST -> when {
                place == PLACE_ZONES -> selectZone(listFocus)
                // In the server list the last row starts adding a server, and any other row
                // selects that host.
                listFocus == addRowIndex() -> startEditing()
                else -> selectNtpServer(listFocus)
            }

            UI_TOGGLE -> toggleNtpEnabled()
            UI_SERVER -> openServers()
            UI_SYNC -> syncNow()
            UI_MANUAL -> openManualTime()
            UI_BACK -> backKey()
            UI_ADD -> applyCustomServer()
            // Enter on the field moves focus into the keyboard.
            UI_FIELD -> focusKeyboard()
        }
    }
    // endregion

    // region helpers
    private fun scrollTo(scroll: NestedScrollView, row: View?) {
        if (row == null) return
        val target = row
        // Posting defers the measurement until after pending work. The offset centers the row: top
        // 400, viewport 300 and row height 60 give a scroll to 280.
        target.post { scroll.smoothScrollTo(0, target.top - scroll.height / 2 + target.height / 2) }
    }

    private fun color(res: Int) = Utils.getColor(res)
    private fun dp(value: Int) = Utils.dpToPixels(value)
    private fun dpRes(res: Int) = resources.getDimensionPixelSize(res)

    /**
     * The stroke is 1dp and is drawn only for a non-zero color, so passing 0 means no outline.
     */
    private fun rounded(radiusPx: Int, fill: Int, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx.toFloat()
            setColor(fill)
            if (stroke != 0) setStroke(dp(1), stroke)
        }

    // Rounded shape with a 16dp radius for the toggle.
    private fun pill(fill: Int, stroke: Int): GradientDrawable = rounded(dp(16), fill, stroke)

    companion object {
        // Public tag for the fragment.
        const val TAG = "TimeZoneFragment"

        // Values of place: zone list, server list and custom-server editor.
        private const val PLACE_ZONES = 0
        private const val PLACE_SERVERS = 1
        private const val PLACE_EDIT = 2

        /** Focus IDs of the list, NTP controls and footer buttons. */
        private const val UI_LIST = 0
        private const val UI_TOGGLE = 1
        private const val UI_SERVER = 2
        private const val UI_SYNC = 3
        private const val UI_MANUAL = 4
        private const val UI_BACK = 5
        private const val UI_ADD = 6

        /** The input field itself owns focus in EDIT place. */
        private const val UI_FIELD = 7

        /** Keyboard keys occupy focus IDs UI_KEY + key index. */
        private const val UI_KEY = 100

        /** Alpha of the NTP controls while auto-sync is off. */
        private const val DIM = 0.38f

        /** The host shown with the recommended note. */
        private const val RECOMMENDED_HOST = "pool.ntp.org"

        /** Prefix of the add-server row label. */
        private const val PLUS = "+  "
    }
    // endregion
}
