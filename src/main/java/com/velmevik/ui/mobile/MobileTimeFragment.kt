/*
 * Shows a phone overlay for the app's clock settings: a list of time zones, a line comparing the
 * device clock with server time, and the NTP controls. onViewCreated binds the views, wires the
 * clicks and then runs buildZoneRows, renderTexts and render, and onResume runs the same three
 * again. Each action writes to AnyPlayer2Time or NtpTime, or to the fields editing, addError and
 * statusText, and then calls render, which reads all of these back. The server sheet and the add
 * panel form a loop: the row past the server list opens the panel, and leaving or finishing the
 * panel reopens the sheet. Syncs answer asynchronously, and a generation counter drops any result
 * that belongs to a superseded request.
 */
package com.velmevik.ui.mobile

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Utils
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.SetupWizard
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.main.time.NtpTime
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.base.TextEntryScreen
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2MobileSurfaces
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** Phone time overlay: time zone choice, the device clock check, the NTP switch, server choice and
 *  sync, and a panel for adding a custom NTP server. */
open class MobileTimeFragment() : BaseFragment(), OnboardingSurface, TextEntryScreen, MobileOverlayScreen {

    private companion object {
        /** One minute, in milliseconds. */
        const val MINUTE_MS = 60_000L

        /** Device clock offsets below this count as exact. */
        const val EXACT_WINDOW_MS = MINUTE_MS

        /** Alpha of the NTP rows while NTP is off. */
        const val DIM = 0.38f

        /** Corner radii in dp of the NTP switch track, knob and grip. */
        const val TRACK_RADIUS_DP = 11f
        const val KNOB_RADIUS_DP = 8f
        const val GRIP_RADIUS_DP = 2f

        /** Corner radius and outline width in dp of the custom-server field. */
        const val FIELD_RADIUS_DP = 10f
        const val FIELD_OUTLINE_DP = 2f

        /** Format of the time in a successful sync status. */
        const val TIME_SECONDS = "HH:mm:ss"

        /** Format of the last sync time. */
        const val TIME_MINUTES = "HH:mm"

        /** Joins a value and its note. */
        const val SEPARATOR = " · "

        /** Prefix of the add-your-own server row. */
        const val PLUS = "+  "

        /** The host marked as recommended. */
        const val RECOMMENDED_HOST = "pool.ntp.org"

        /** Log tag. */
        const val N = "MobileTime"
    }

    /**
     * The screen counts as an onboarding step only until the setup wizard reports done. render
     * uses this to decide whether to show the step label.
     */
    override fun isOnboardingSurface(): Boolean = !SetupWizard.done()

    /**
     * Every view field is lateinit and bound in onViewCreated. Reading one before that throws
     * UninitializedPropertyAccessException, which is why the configuration hook checks for a view
     * first.
     */
    private lateinit var rootFl: FrameLayout
    private lateinit var pageSv: NestedScrollView
    private lateinit var contentCl: ConstraintLayout

    private lateinit var backIv: View
    private lateinit var titleTv: TextView
    private lateinit var stepTv: TextView

    private lateinit var zoneHdrLl: LinearLayout
    private lateinit var zoneTitleTv: TextView
    private lateinit var zoneChosenTv: TextView
    private lateinit var zoneSeparatorV: View
    private lateinit var zonesSv: NestedScrollView
    private lateinit var zonesLl: LinearLayout

    private lateinit var checkHdrTv: TextView
    private lateinit var checkSeparatorV: View
    private lateinit var deviceLabelTv: TextView
    private lateinit var deviceStateTv: TextView
    private lateinit var deviceVerdictTv: TextView

    private lateinit var ntpToggleRowLl: LinearLayout
    private lateinit var ntpToggleLabelTv: TextView
    private lateinit var ntpTrackFl: FrameLayout
    private lateinit var ntpKnobV: View
    private lateinit var ntpServerRowLl: LinearLayout
    private lateinit var ntpServerLabelTv: TextView
    private lateinit var ntpServerValueTv: TextView
    private lateinit var lastSyncTv: TextView
    private lateinit var syncBtnTv: TextView
    private lateinit var manualBtnTv: TextView
    private lateinit var backBtnTv: TextView

    private lateinit var editCapTv: TextView
    private lateinit var ntpEt: EditText
    private lateinit var editCurrentTv: TextView
    private lateinit var editHintTv: TextView
    private lateinit var editErrorTv: TextView
    private lateinit var editBackBtnTv: TextView
    private lateinit var editAddBtnTv: TextView

    /**
     * The server choice sheet. Its picks arrive as indexes into displayedNtpSnapshot.servers, and
     * the index just past that list means the add-your-own row.
     */
    private lateinit var sheetV: MobileChoiceSheetView

    /** Generation of the sync whose result this screen still waits for, or null. */
    private var runningSyncRequest: Long? = null

    /** Advanced on every sync start and stop; a sync result whose generation no longer matches is
     *  ignored. */
    private var syncRequestGeneration: Long = 0L

    /** The server snapshot last shown; sheet picks are indexes into its server list. */
    private var displayedNtpSnapshot = NtpTime.ServerSnapshot(emptyList(), "")

    /** Status line shown instead of the last-sync summary, or null. */
    private var statusText: String? = null

    /** True while the custom-server panel is shown instead of the main content. */
    private var editing: Boolean = false

    /** The last add attempt was refused. */
    private var addError: Boolean = false

    /**
     * Passing the container without attaching lets the layout's root params resolve against it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mobile_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.log(N, "onViewCreated()", "Settings", 1)

        rootFl = view.findViewById(R.id.rootFl_MobileTime)
        pageSv = view.findViewById(R.id.pageSv_MobileTime)
        contentCl = view.findViewById(R.id.contentCl_MobileTime)
        backIv = view.findViewById(R.id.backIv_MobileTime)
        titleTv = view.findViewById(R.id.titleTv_MobileTime)
        stepTv = view.findViewById(R.id.stepTv_MobileTime)
        zoneHdrLl = view.findViewById(R.id.zoneHdrLl_MobileTime)
        zoneTitleTv = view.findViewById(R.id.zoneTitleTv_MobileTime)
        zoneChosenTv = view.findViewById(R.id.zoneChosenTv_MobileTime)
        zoneSeparatorV = view.findViewById(R.id.zoneSeparatorV_MobileTime)
        zonesSv = view.findViewById(R.id.zonesSv_MobileTime)
        zonesLl = view.findViewById(R.id.zonesLl_MobileTime)
        checkHdrTv = view.findViewById(R.id.checkHdrTv_MobileTime)
        checkSeparatorV = view.findViewById(R.id.checkSeparatorV_MobileTime)
        deviceLabelTv = view.findViewById(R.id.deviceLabelTv_MobileTime)
        deviceStateTv = view.findViewById(R.id.deviceStateTv_MobileTime)
        deviceVerdictTv = view.findViewById(R.id.deviceVerdictTv_MobileTime)
        ntpToggleRowLl = view.findViewById(R.id.ntpToggleRowLl_MobileTime)
        ntpToggleLabelTv = view.findViewById(R.id.ntpToggleLabelTv_MobileTime)
        ntpTrackFl = view.findViewById(R.id.ntpTrackFl_MobileTime)
        ntpKnobV = view.findViewById(R.id.ntpKnobV_MobileTime)
        ntpServerRowLl = view.findViewById(R.id.ntpServerRowLl_MobileTime)
        ntpServerLabelTv = view.findViewById(R.id.ntpServerLabelTv_MobileTime)
        ntpServerValueTv = view.findViewById(R.id.ntpServerValueTv_MobileTime)
        lastSyncTv = view.findViewById(R.id.lastSyncTv_MobileTime)
        syncBtnTv = view.findViewById(R.id.syncBtnTv_MobileTime)
        manualBtnTv = view.findViewById(R.id.manualBtnTv_MobileTime)
        backBtnTv = view.findViewById(R.id.backBtnTv_MobileTime)
        editCapTv = view.findViewById(R.id.editCapTv_MobileTime)
        ntpEt = view.findViewById(R.id.ntpEt_MobileTime)
        editCurrentTv = view.findViewById(R.id.editCurrentTv_MobileTime)
        editHintTv = view.findViewById(R.id.editHintTv_MobileTime)
        editErrorTv = view.findViewById(R.id.editErrorTv_MobileTime)
        editBackBtnTv = view.findViewById(R.id.editBackBtnTv_MobileTime)
        editAddBtnTv = view.findViewById(R.id.editAddBtnTv_MobileTime)
        sheetV = view.findViewById(R.id.sheetV_MobileTime)
        // Any dismissal of the sheet, however it happens, re-renders the screen so its state
        // matches the stores again.
        sheetV.onDismiss = { render() }

        // Insets and column width are set before the first render, so the first layout already has
        // its final size.
        applyWindowInsets(view)
        applyColumn(resources.configuration)

        backIv.setOnClickListener { backKey() }
        backBtnTv.setOnClickListener { backKey() }
        ntpToggleRowLl.setOnClickListener { toggleNtpEnabled() }
        ntpServerRowLl.setOnClickListener { openServers() }
        syncBtnTv.setOnClickListener { syncNow() }
        manualBtnTv.setOnClickListener { openManualTime() }
        editBackBtnTv.setOnClickListener { stopEditing() }
        editAddBtnTv.setOnClickListener { applyCustomServer() }
        // The event counts as handled only for the Done action, which also adds the server. Other
        // IME actions keep their default behaviour.
        ntpEt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) applyCustomServer(); actionId == EditorInfo.IME_ACTION_DONE
        }

        // The zone rows must exist before render, because markZoneRows marks existing rows by
        // their child index.
        buildZoneRows()
        renderTexts()
        render()
    }

    /** A sync still running is dropped together with the view. */
    override fun onDestroyView() {
        // Raising the generation makes any pending sync callback fail its generation check, even
        // one that posts after the view is gone.
        syncRequestGeneration++
        if (runningSyncRequest != null) {
            // Clears only a running status, so a recreated view shows the last-sync summary rather
            // than a stale running line. Other status texts are kept.
            runningSyncRequest = null
            statusText = null
        }
        super.onDestroyView()
    }

    /**
     * Rebuilds the zone rows and rereads all texts and state, so changes made on another screen
     * (for example the manual time screen) show on return.
     */
    override fun onResume() {
        super.onResume()
        buildZoneRows()
        renderTexts()
        render()
    }

    /** Pads the root by the system bars, the display cutout and the keyboard. */
    private fun applyWindowInsets(root: View) {
        // Pads by the union of bars, cutout and keyboard. While the custom-server field is typed
        // into, the content therefore sits above the keyboard. The insets are returned unconsumed
        // so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        // Asks for a fresh dispatch so the padding applies even if the insets already arrived
        // before the listener was set.
        ViewCompat.requestApplyInsets(root)
    }

    /** Sizes the content column for the screen width and places the footer buttons in it. */
    private fun applyColumn(configuration: Configuration) {
        // MobileColumn gives the column width in dp for the screen width; dp() turns it into
        // pixels for the layout params.
        val column = MobileColumn.widthDp(configuration.screenWidthDp)
        val margins = contentCl.layoutParams
        margins.width = dp(column)
        contentCl.layoutParams = margins

        // Splits the column into two footer slots side by side. Sync and Back from the panel take
        // the secondary slot; Manual and Add take the primary slot.
        val halves = MobileFooter(true, true)

        setRowBox(syncBtnTv, MobileFooter.secondaryStartDp(), halves.secondaryWidthDp(column))
        setRowBox(manualBtnTv, halves.primaryStartDp(column), halves.primaryWidthDp(column))
        setRowBox(editBackBtnTv, MobileFooter.secondaryStartDp(), halves.secondaryWidthDp(column))
        setRowBox(editAddBtnTv, halves.primaryStartDp(column), halves.primaryWidthDp(column))

        // The lone Back button takes half the column.
        setRowBox(backBtnTv, MobileFooter.secondaryStartDp(), MobileFooter.halfWidthDp(column))
    }

    private fun setRowBox(button: View, startDp: Int, widthDp: Int) {
        // The cast requires each button to be a direct child of a ConstraintLayout; any other
        // parent throws ClassCastException.
        val target = button.layoutParams as ConstraintLayout.LayoutParams
        target.marginStart = dp(startDp)
        target.width = dp(widthDp)
        // Reassigning the params is what makes the view lay out again with the new margin and
        // width.
        button.layoutParams = target
    }

    /**
     * Rounds to the nearest pixel. For example, 160 dp at density 2.75 gives 440 px.
     */
    private fun dp(value: Int): Int =
        Math.round(value * resources.displayMetrics.density)

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change can arrive while no view exists, and the lateinit views are then
        // unbound.
        if (view != null) applyColumn(newConfig)
    }

    /**
     * Sets the fixed labels only. The changing texts (chosen zone, device clock, server, status)
     * are set in render.
     */
    private fun renderTexts() {
        titleTv.text = getStringUI(R.string.anyplayer2_time_title)
        zoneTitleTv.text = getStringUI(R.string.anyplayer2_tz_title)
        checkHdrTv.text = getStringUI(R.string.anyplayer2_time_check)
        deviceLabelTv.text = getStringUI(R.string.anyplayer2_wrong_time_device)
        ntpToggleLabelTv.text = getStringUI(R.string.anyplayer2_ntp_toggle)
        ntpServerLabelTv.text = getStringUI(R.string.anyplayer2_ntp_server_label)
        syncBtnTv.text = getStringUI(R.string.anyplayer2_ntp_sync_now)
        manualBtnTv.text = getStringUI(R.string.anyplayer2_time_manual)
        backBtnTv.text = getStringUI(R.string.anyplayer2_theme_back)

        editCapTv.text = getStringUI(R.string.anyplayer2_ntp_add_value)
        // The same add hint serves as the field's placeholder and as the line under the field.
        ntpEt.hint = getStringUI(R.string.anyplayer2_ntp_add_hint)
        editHintTv.text = getStringUI(R.string.anyplayer2_ntp_add_hint)
        editErrorTv.text = getStringUI(R.string.anyplayer2_ntp_add_error)
        editBackBtnTv.text = getStringUI(R.string.anyplayer2_theme_back)
        editAddBtnTv.text = getStringUI(R.string.anyplayer2_ntp_add)
    }

    /**
     * Redraws the whole screen from the stores and from editing, addError and statusText. Call it
     * after every state change.
     */
    private fun render() {
        val accent = AnyPlayer2Theme.accent()
        // Without a context the fragment is detached, so nothing is drawn. The accent is read
        // before this check but then goes unused.
        val stylerContext = context ?: return

        // Outside onboarding the step label is cleared rather than hidden.
        stepTv.text = if (isOnboardingSurface()) OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_TIME) else ""

        // Both places are rendered on every pass. Each sets its own visibility from editing, so
        // only one of them shows at a time.
        renderMainPlace(accent)
        renderEditPlace(stylerContext)

        // The footer buttons are repainted on every render from the current color resources.
        for (button in listOf(syncBtnTv, manualBtnTv, backBtnTv, editBackBtnTv, editAddBtnTv)) {
            button.background = AnyPlayer2ButtonSurface.paint(
                stylerContext,
                false,
                Utils.getColor(R.color.anyplayer2_button_surface),
                Utils.getColor(R.color.anyplayer2_button_outline)
            )
        }

        // While NTP is off the server row, the last sync line and the sync button are dimmed and disabled.
        val toggle = NtpTime.enabled()
        // For example, with NTP off the three views drop to 0.38 alpha. With NTP on they return to
        // full opacity.
        val dim = if (toggle) 1f else DIM
        ntpServerRowLl.alpha = dim
        lastSyncTv.alpha = dim
        syncBtnTv.alpha = dim
        // Only the server row and the sync button stop taking clicks; the last-sync line is text
        // and is only dimmed.
        ntpServerRowLl.isEnabled = toggle
        syncBtnTv.isEnabled = toggle
    }

    /** The main content: zones, device clock check and the NTP rows; hidden while editing. */
    private fun renderMainPlace(accent: Int) {
        // The footer buttons are in this list so the add panel's own buttons can take the same
        // spot while editing.
        val main = if (editing) View.GONE else View.VISIBLE
        for (part in listOf(
            zoneHdrLl, zoneSeparatorV, zonesSv,
            checkHdrTv, checkSeparatorV, deviceLabelTv,
            deviceStateTv, deviceVerdictTv, ntpToggleRowLl,
            ntpServerRowLl, lastSyncTv, syncBtnTv,
            manualBtnTv, backBtnTv
        )) {
            part.visibility = main
        }
        // While editing, the hidden main content is not refilled.
        if (editing) return

        zoneChosenTv.text = getStringUI(
            R.string.anyplayer2_time_chosen, AnyPlayer2Time.zoneLabel(AnyPlayer2Time.zoneIndex())
        )
        renderDeviceClock()

        renderToggle(NtpTime.enabled(), accent)
        // The shown snapshot is stored so that later sheet picks and the panel's current-server
        // line refer to exactly what the user saw.
        displayedNtpSnapshot = NtpTime.serverSnapshot()
        ntpServerValueTv.text = serverValue(displayedNtpSnapshot.selected)
        // A status text (running, result, removed or added) takes priority over the last-sync
        // summary until something clears it.
        lastSyncTv.text = statusText ?: lastSyncText()
        markZoneRows(AnyPlayer2Time.zoneIndex())
    }

    /** States how far the device clock is off from the server time, in whole minutes. */
    private fun renderDeviceClock() {
        // The offset comes from AnyPlayer2Time.serverOffsetMs; its sign decides ahead or behind
        // below.
        val offset = AnyPlayer2Time.serverOffsetMs()
        // An offset under one minute either way counts as exact, so 59_999 ms still reads as
        // exact.
        if (abs(offset) < EXACT_WINDOW_MS) {
            deviceStateTv.text = getStringUI(R.string.anyplayer2_mobile_time_exact)
            deviceVerdictTv.text = getStringUI(R.string.anyplayer2_wrong_time_correct)
            deviceVerdictTv.setTextColor(Utils.getColor(R.color.anyplayer2_success))
            return
        }

        // The offset is rounded to whole minutes. For example, 90_000 ms becomes 1.5, which rounds
        // to 2, and 61_000 ms becomes 1. Since abs(offset) is at least a minute here, the floor of
        // 1 holds anyway.
        val minutes = (abs(offset).toDouble() / MINUTE_MS).roundToLong().toInt().coerceAtLeast(1)
        // A negative offset is reported as the device clock running ahead; a positive one as
        // behind.
        val ahead = offset < 0
        // Both lines take plurals, so the wording follows the minute count.
        deviceStateTv.text = IPTVApplication.getQuantityStringUI(
            if (ahead) R.plurals.anyplayer2_mobile_time_ahead else R.plurals.anyplayer2_mobile_time_behind,
            minutes
        )
        deviceVerdictTv.text = IPTVApplication.getQuantityStringUI(
            if (ahead) R.plurals.anyplayer2_mobile_time_off_ahead else R.plurals.anyplayer2_mobile_time_off_behind,
            minutes
        )
        deviceVerdictTv.setTextColor(Utils.getColor(R.color.anyplayer2_mobile_time_off))
    }

    /** Paints the NTP switch: when on, an accent track with the knob at the end. */
    private fun renderToggle(enabled: Boolean, accent: Int) {
        val stylerContext = context ?: return
        ntpTrackFl.background = AnyPlayer2Focus.fill(
            stylerContext, TRACK_RADIUS_DP,
            if (enabled) accent else Utils.getColor(R.color.anyplayer2_reminder_outline)
        )

        val knob = ntpKnobV.layoutParams as FrameLayout.LayoutParams
        // The knob rests at the end of the track when on and at the start when off, and is always
        // vertically centred.
        knob.gravity = (if (enabled) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        // The params must be reassigned for the new gravity to take effect.
        ntpKnobV.layoutParams = knob
        ntpKnobV.background = AnyPlayer2Focus.fill(
            stylerContext, KNOB_RADIUS_DP,
            if (enabled) AnyPlayer2Theme.onAccent() else Utils.getColor(R.color.anyplayer2_reminder_countdown)
        )
    }

    /** The custom-server panel, shown only while editing. */
    private fun renderEditPlace(stylerContext: Context) {
        for (part in listOf(editCapTv, ntpEt, editCurrentTv, editHintTv, editBackBtnTv, editAddBtnTv)) {
            part.visibility = if (editing) View.VISIBLE else View.GONE
        }
        // The error line shows only inside the panel and only after a refused add; startEditing
        // and stopEditing both reset it.
        editErrorTv.visibility = if (editing && addError) View.VISIBLE else View.GONE
        if (!editing) return

        ntpEt.background = AnyPlayer2Focus.fill(
            stylerContext, FIELD_RADIUS_DP,
            Utils.getColor(R.color.anyplayer2_live_say_surface),
            AnyPlayer2Theme.accent(), FIELD_OUTLINE_DP
        )
        // Shows the server that is selected in the displayed snapshot, not the text being typed.
        editCurrentTv.text = getStringUI(R.string.anyplayer2_ntp_server_label) +
            SEPARATOR + getStringUI(R.string.anyplayer2_ntp_current, displayedNtpSnapshot.selected)
    }

    /**
     * Removing all rows first means the calls from both onViewCreated and onResume never duplicate
     * rows.
     */
    private fun buildZoneRows() {
        val stylerContext = context ?: return
        zonesLl.removeAllViews()
        val inflater = LayoutInflater.from(stylerContext)
        for (index in 0 until AnyPlayer2Time.zoneCount()) {
            val row = inflater.inflate(R.layout.item_mobile_choice_row, zonesLl, false)
            row.findViewById<TextView>(R.id.labelTv_MobileChoice).text = AnyPlayer2Time.zoneLabel(index)
            row.findViewById<TextView>(R.id.valueTv_MobileChoice).text = AnyPlayer2Time.zoneValue(index)
            // Each listener captures its own index, which is the same index that
            // AnyPlayer2Time.zoneLabel and zoneValue used.
            row.setOnClickListener { selectZone(index) }
            zonesLl.addView(row)
        }
    }

    private fun markZoneRows(selected: Int) {
        val stylerContext = context ?: return
        // This relies on the child order matching the zone indexes from buildZoneRows; only the
        // row whose index equals selected gets the checked radio.
        for (index in 0 until zonesLl.childCount) {
            zonesLl.getChildAt(index).findViewById<View>(R.id.markV_MobileChoice).background =
                AnyPlayer2MobileSurfaces.radio(stylerContext, index == selected)
        }
    }

    /** The sheet rows: one per server, each with a remove action, then the add-your-own row. */
    private fun serverItems(snapshot: NtpTime.ServerSnapshot): List<MobileChoiceSheetView.Item> {
        // A long press tries to remove the host; removeCustomServer refuses any host that is not a
        // custom one.
        val items = snapshot.servers.map { host ->
            MobileChoiceSheetView.Item(
                label = host,
                value = serverNote(host),
                onLongClick = { removeCustomServer(host) }
            )
        }
        // The add row comes last, so its index equals servers.size; pickServer treats any index
        // without a server as this row.
        return items + MobileChoiceSheetView.Item(
            label = PLUS + getStringUI(R.string.anyplayer2_ntp_add_own),
            accented = true
        )
    }

    /**
     * Matching ignores case. The !! asserts that the string lookup returns a value.
     */
    private fun serverNote(host: String): String =
        if (host.equals(RECOMMENDED_HOST, ignoreCase = true)) getStringUI(R.string.anyplayer2_ntp_recommended)!!
        else ""

    /**
     * Only the recommended host gets the separator and the note, for example "pool.ntp.org · "
     * followed by the note; other hosts show bare.
     */
    private fun serverValue(host: String): String {
        val note = serverNote(host)
        return if (note.isEmpty()) host else host + SEPARATOR + note
    }

    /**
     * Choosing a zone saves it, clears any status and leaves the screen through back().
     */
    private fun selectZone(index: Int) {
        AnyPlayer2Time.setZoneIndex(index)
        statusText = null
        back()
    }

    protected fun openServers() {
        // No sheet opens while NTP is off; the server row is also disabled then.
        if (!NtpTime.enabled()) return
        val snapshot = NtpTime.serverSnapshot()
        displayedNtpSnapshot = snapshot
        val items = serverItems(snapshot)
        // The preselected row is the first server that matches the selection, ignoring case, or -1
        // when none does.
        sheetV.show(
            getStringUI(R.string.anyplayer2_ntp_server_label),
            getStringUI(R.string.anyplayer2_time_chosen, snapshot.selected),
            items,
            snapshot.servers.indexOfFirst { it.equals(snapshot.selected, ignoreCase = true) }
        ) { pickServer(it) }
        render()
    }

    private fun closeServers() {
        sheetV.dismiss()
        render()
    }

    /** A sheet pick: a listed server is chosen at once, the row past the list opens the add panel. */
    private fun pickServer(index: Int) {
        // getOrNull gives null for the add row and for any other index outside the list, so any
        // such index opens the add panel.
        val host = displayedNtpSnapshot.servers.getOrNull(index)
        if (host == null) {
            startEditing()      // the add-your-own row
            return
        }
        // Choosing a server clears the status; no sync starts until Sync is pressed.
        NtpTime.setServer(host)
        statusText = null
        closeServers()
    }

    /** Removes a custom server and refreshes the open sheet; false when the host is not a custom one. */
    private fun removeCustomServer(host: String): Boolean {
        // The check ignores case and looks only at custom servers, so other listed servers are
        // never removed.
        if (NtpTime.customServers().none { it.equals(host, ignoreCase = true) }) return false
        NtpTime.removeCustomServer(host)
        statusText = getStringUI(R.string.anyplayer2_ntp_removed, host)
        val snapshot = NtpTime.serverSnapshot()
        displayedNtpSnapshot = snapshot
        // The open sheet gets new rows and a new preselection in place rather than closing. The
        // selection is read again after the removal.
        sheetV.update(
            getStringUI(R.string.anyplayer2_time_chosen, snapshot.selected),
            serverItems(snapshot),
            snapshot.servers.indexOfFirst { it.equals(snapshot.selected, ignoreCase = true) }
        ) { pickServer(it) }
        render()
        return true
    }

    /** Turning NTP on syncs at once; turning it off drops a running sync and closes the sheet. */
    private fun toggleNtpEnabled() {
        // The new state is read back from NtpTime rather than assumed, before deciding what to do.
        NtpTime.setEnabled(!NtpTime.enabled())
        // Turning NTP on starts a sync at once; syncNow does its own render.
        if (NtpTime.enabled()) syncNow()
        else {
            // Raising the generation voids the result of any sync still in flight.
            syncRequestGeneration++
            runningSyncRequest = null
            statusText = null
            sheetV.dismiss()
            render()
        }
    }

    private fun startEditing() {
        // The sheet is dismissed first. Its dismiss hook may render before editing is set, so
        // render runs again below.
        sheetV.dismiss()
        editing = true
        addError = false
        // The field starts empty on each opening; the current server is shown on its own line
        // instead.
        ntpEt.setText("")
        render()
        ntpEt.requestFocus()
        // Posting defers the keyboard until after the focus request and the relayout that shows
        // the panel.
        ntpEt.post { showKeyboard() }
    }

    /** Back from the add panel closes the keyboard and reopens the server sheet. */
    private fun stopEditing() {
        editing = false
        addError = false
        closeKeyboard()
        // openServers draws the main screen again and reopens the sheet the panel came from.
        openServers()
    }

    private fun closeKeyboard() {
        ntpEt.clearFocus()
        hideKeyboard(ntpEt)
    }

    /** Adds the typed host, selects it and reopens the sheet; a refused host shows the error. */
    private fun applyCustomServer() {
        // Surrounding spaces are trimmed. Whether the host is accepted is decided by
        // NtpTime.addCustomServer.
        val host = ntpEt.text.toString().trim()
        if (!NtpTime.addCustomServer(host)) {
            addError = true
            render()
            return
        }
        // The status shows the host as typed, while the selection below uses its lowercase form.
        statusText = getStringUI(R.string.anyplayer2_ntp_add_done, host)
        // Lowercasing with Locale.US keeps the result independent of the device locale.
        NtpTime.setServer(host.lowercase(Locale.US))
        editing = false
        addError = false
        closeKeyboard()
        openServers()
    }

    private fun openManualTime() {
        // Opens the manual time screen under a fixed tag; onResume refreshes this screen on
        // return.
        changeFragment(MobileManualTimeFragment(), "MobileManualTimeFragment")
    }

    /** Syncs with the chosen server. Only the newest request's result is shown, and only while the
     *  same view is up and NTP is still on. */
    protected fun syncNow() {
        // Even with NTP off the generation is raised, so an older request cannot post its result.
        if (!NtpTime.enabled()) {
            syncRequestGeneration++
            if (runningSyncRequest != null) {
                runningSyncRequest = null
                statusText = null
            }
            render()
            return
        }
        // The host is read once and used for the running text, the request and the result text,
        // even if the selection changes meanwhile.
        val host = NtpTime.server()
        syncRequestGeneration++
        val requestGeneration = syncRequestGeneration
        // The request is marked as running so that onDestroyView and the NTP-off path know to
        // clear its status.
        runningSyncRequest = requestGeneration
        statusText = getStringUI(R.string.anyplayer2_ntp_sync_running, host)
        render()

        // The callback may arrive on any thread, and after the view is gone it is dropped.
        NtpTime.sync(host) { result, error ->
            val contentView = view ?: return@sync
            // Posting moves the work onto the view's UI thread before any field or view is
            // touched.
            contentView.post {
                // Three checks guard the result: the view must be the same instance, the
                // generation the newest, and NTP still on. For example, two taps make generations
                // 4 and 5, so the reply to request 4 is ignored.
                if (contentView !== view || requestGeneration != syncRequestGeneration || !NtpTime.enabled()) {
                    return@post
                }

                runningSyncRequest = null
                statusText = if (result != null) {
                    // The shown time is the app's current time in the chosen zone, formatted when
                    // the result is handled.
                    val synced = SimpleDateFormat(TIME_SECONDS, Locale.US).apply {
                        timeZone = AnyPlayer2Time.zone()
                    }.format(AnyPlayer2Time.now())
                    getStringUI(
                        R.string.anyplayer2_ntp_sync_ok,
                        synced, offsetText(result.offsetMs), host
                    )
                } else {
                    // The error may be null, and Utils.orEmpty turns it into text for the message.
                    getStringUI(R.string.anyplayer2_ntp_sync_fail, host, Utils.orEmpty(error))
                }
                render()
            }
        }
    }

    /** The last sync time and offset, or the never-synced text. */
    private fun lastSyncText(): String {
        // A value of zero or below means no sync has been recorded.
        val last = NtpTime.lastSyncMs()
        if (last <= 0L) return getStringUI(R.string.anyplayer2_ntp_never)

        // The last sync time is shown in the chosen zone, not the device zone.
        val at = SimpleDateFormat(TIME_MINUTES, Locale.US).apply { timeZone = AnyPlayer2Time.zone() }
            .format(Date(last))
        return getStringUI(
            R.string.anyplayer2_ntp_last, at, offsetText(NtpTime.lastOffsetMs())
        )
    }

    /** Offset wording; an exact offset needs no sign or amount. */
    private fun offsetText(offsetMs: Long): String {
        // MobileTimePlan picks the wording; only a non-exact offset is filled in with a sign and
        // an amount.
        val res = MobileTimePlan.offsetRes(offsetMs)
        return if (MobileTimePlan.exact(offsetMs)) getStringUI(res) else String.format(
            Locale.US, getStringUI(res), MobileTimePlan.offsetSign(offsetMs), MobileTimePlan.offsetAmount(offsetMs)
        )
    }

    /** Closes the server sheet first, then the add panel; otherwise leaves back to the base. */
    override fun consumeSystemBack(): Boolean = when {
        // An open sheet closes first; closeServers also re-renders the screen.
        sheetV.isOpen -> { closeServers(); true }
        // The add panel comes next; stopEditing reopens the server sheet.
        editing -> { stopEditing(); true }  // back to the list it came from, as the Back button does
        else -> false
    }

    /**
     * The back icon and the Back button go through the same steps as the system back, so the sheet
     * and the panel close before the screen is left.
     */
    private fun backKey() {
        if (!consumeSystemBack()) back()
    }
}
