/*
 * Binds a phone settings panel with language, time, timezone and date sections onto an already
 * inflated root, and keeps which section is open plus the draft date and time text in a
 * controller. The constructor restores that state from a Bundle, or falls back to initialSection
 * and the gateway's current time formatted in its zone and locale. It then wires insets,
 * width-based spacing, choice rows, click listeners and text watchers before the first render.
 * Each user action updates the controller or calls the gateway, then calls render(), which shows
 * the active section, fills it, and relabels and repaints the footer buttons. The host is expected
 * to call saveState, consumeSystemBack and applyGutter when the matching platform events occur.
 */
package com.velmevik.ui.mobile.niceplayer.auxiliary

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.ui.controls.NicePlayerBrandView
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2MobileSurfaces

import kotlin.math.roundToInt

/**
 * The phone NicePlayer auxiliary panel, bound once on top of an already
 * inflated root view.
 *
 * Flow control lives in [MobileNicePlayerAuxController]; this view
 * renders the controller's state and delegates data and actions to
 * [MobileNicePlayerAuxGateway].
 */
class MobileNicePlayerAuxiliaryView(
    private val root: View,
    private val gateway: MobileNicePlayerAuxGateway,
    savedState: Bundle?,
    initialSection: MobileNicePlayerAuxSection,
    private val onLeave: () -> Unit
) {
    /**
     * Views are looked up once, when the object is built, so the layout bound to root has to
     * contain each of these ids.
     */
    private val headerLl: LinearLayout = root.findViewById(R.id.headerLl_NicePlayerAux)
    private val brandV: NicePlayerBrandView = root.findViewById(R.id.brandV_NicePlayerAux)
    private val titleTv: TextView = root.findViewById(R.id.titleTv_NicePlayerAux)
    /**
     * Container of the four section groups; only the left and right padding is changed here, by
     * applyGutter.
     */
    private val sectionsFl: ViewGroup = root.findViewById(R.id.sectionsFl_NicePlayerAux)
    private val footerLl: LinearLayout = root.findViewById(R.id.footerLl_NicePlayerAux)

    private val languageLl: View = root.findViewById(R.id.languageLl_NicePlayerAux)
    private val languageIntroTv: TextView = root.findViewById(R.id.languageIntroTv_NicePlayerAux)
    private val languageRowsLl: LinearLayout = root.findViewById(R.id.languageRowsLl_NicePlayerAux)

    private val timeLl: View = root.findViewById(R.id.timeLl_NicePlayerAux)
    private val timePanelTitleTv: TextView = root.findViewById(R.id.timePanelTitleTv_NicePlayerAux)
    private val timeNowTv: TextView = root.findViewById(R.id.timeNowTv_NicePlayerAux)
    private val timeZoneRowLl: View = root.findViewById(R.id.timeZoneRowLl_NicePlayerAux)
    private val timeZoneLabelTv: TextView = root.findViewById(R.id.timeZoneLabelTv_NicePlayerAux)
    private val timeZoneSubTv: TextView = root.findViewById(R.id.timeZoneSubTv_NicePlayerAux)
    private val timeDateRowLl: View = root.findViewById(R.id.timeDateRowLl_NicePlayerAux)
    private val timeDateLabelTv: TextView = root.findViewById(R.id.timeDateLabelTv_NicePlayerAux)
    private val timeDateSubTv: TextView = root.findViewById(R.id.timeDateSubTv_NicePlayerAux)
    private val timeHintTitleTv: TextView = root.findViewById(R.id.timeHintTitleTv_NicePlayerAux)
    private val timeHintZoneTv: TextView = root.findViewById(R.id.timeHintZoneTv_NicePlayerAux)
    private val timeHintClockTv: TextView = root.findViewById(R.id.timeHintClockTv_NicePlayerAux)

    private val timezoneLl: View = root.findViewById(R.id.timezoneLl_NicePlayerAux)
    private val timezoneRowsLl: LinearLayout = root.findViewById(R.id.timezoneRowsLl_NicePlayerAux)
    private val timezoneHintTitleTv: TextView = root.findViewById(R.id.timezoneHintTitleTv_NicePlayerAux)
    private val timezoneHintBodyTv: TextView = root.findViewById(R.id.timezoneHintBodyTv_NicePlayerAux)

    private val dateLl: View = root.findViewById(R.id.dateLl_NicePlayerAux)
    private val dateLabelDateTv: TextView = root.findViewById(R.id.dateLabelDateTv_NicePlayerAux)
    private val dateEt: EditText = root.findViewById(R.id.dateEt_NicePlayerAux)
    private val dateLabelTimeTv: TextView = root.findViewById(R.id.dateLabelTimeTv_NicePlayerAux)
    private val timeEt: EditText = root.findViewById(R.id.timeEt_NicePlayerAux)
    private val dateErrorTv: TextView = root.findViewById(R.id.dateErrorTv_NicePlayerAux)
    private val dateHintTitleTv: TextView = root.findViewById(R.id.dateHintTitleTv_NicePlayerAux)
    private val dateHintBodyTv: TextView = root.findViewById(R.id.dateHintBodyTv_NicePlayerAux)
    private val dateHintCancelTv: TextView = root.findViewById(R.id.dateHintCancelTv_NicePlayerAux)

    /**
     * Footer buttons. The secondary button reads Back or Cancel depending on the section, and the
     * primary button is Save and is shown only in the DATE section.
     */
    private val secondaryBtnTv: TextView = root.findViewById(R.id.secondaryBtnTv_NicePlayerAux)
    private val primaryBtnTv: TextView = root.findViewById(R.id.primaryBtnTv_NicePlayerAux)

    /**
     * Holds the open section, the draft date and time strings, and the error flag; render() reads
     * only from here and from the gateway.
     */
    private val controller: MobileNicePlayerAuxController
    /**
     * Set to true only inside setEditTexts. This works because setText runs the watchers
     * synchronously, before the flag is cleared again.
     */
    private var suppressEditWatchers = false

    init {
        // An unknown or renamed section name makes valueOf throw; runCatching turns that into
        // null, so the constructor falls back to initialSection.
        val restored = savedState?.getString(STATE_SECTION)?.let {
            runCatching { MobileNicePlayerAuxSection.valueOf(it) }.getOrNull()
        }
        // The current time, formatted in the gateway's zone and locale, is used only for text that
        // the Bundle does not hold.
        val (defaultDate, defaultTime) = gateway.format(gateway.nowMs())
        controller = MobileNicePlayerAuxController(
            section = restored ?: initialSection,
            dateText = savedState?.getString(STATE_DATE_TEXT) ?: defaultDate,
            timeText = savedState?.getString(STATE_TIME_TEXT) ?: defaultTime
        )
        // The error flag is restored after construction because the controller constructor takes
        // no error argument.
        if (savedState?.getBoolean(STATE_DATE_ERROR) == true) controller.markInvalid()

        // Insets and spacing are applied and rows are built before the listeners and the first
        // render. This lets renderLanguageSelection and renderTimezoneSelection find their rows
        // already in place.
        applyWindowInsets()
        applyGutter(root.resources.configuration)
        // Rows are built once, from the gateway counts at this moment; later changes to those
        // counts are not reflected until the rows are rebuilt.
        buildLanguageRows()
        buildTimezoneRows()

        timeZoneRowLl.setOnClickListener { openTimezone() }
        timeDateRowLl.setOnClickListener { openDate() }
        secondaryBtnTv.setOnClickListener { onSecondaryClicked() }
        primaryBtnTv.setOnClickListener { onSaveDateClicked() }

        // User edits feed the controller; programmatic text updates are
        // skipped while suppressEditWatchers is set.
        dateEt.addTextChangedListener(simpleWatcher { text ->
            if (!suppressEditWatchers) controller.editDate(text)
        })
        timeEt.addTextChangedListener(simpleWatcher { text ->
            if (!suppressEditWatchers) controller.editTime(text)
        })

        // Fixed labels are set once here; render() sets only the text and visibility that depend
        // on the section.
        renderTexts()
        render()
    }

    /**
     * Returns (date, time) strings. Because zone() is read on every call, the same millis can give
     * different strings after a zone change.
     */
    private fun MobileNicePlayerAuxGateway.format(millis: Long): Pair<String, String> =
        MobileNicePlayerAuxDateFormat.format(millis, zone(), dateLocale())

    /**
     * Writes the four keys that init reads back. The host must call this from its own state-saving
     * callback, or a recreated panel starts at initialSection with fresh text.
     */
    fun saveState(outState: Bundle) {
        outState.putString(STATE_SECTION, controller.section.name)
        outState.putString(STATE_DATE_TEXT, controller.dateText)
        outState.putString(STATE_TIME_TEXT, controller.timeText)
        outState.putBoolean(STATE_DATE_ERROR, controller.dateError)
    }

    // ---- Flow wiring ---------------------------------------------------

    private fun openTimezone() {
        controller.openTimezone()
        render()
    }

    private fun openDate() {
        // Pushes the controller's draft text into the fields with the watchers muted, so the
        // fields show the draft rather than stale input.
        controller.openDate()
        setEditTexts(controller.dateText, controller.timeText)
        render()
    }

    private fun onSecondaryClicked() {
        // In LANGUAGE and TIME this button leaves the panel through onLeave. In TIMEZONE and DATE
        // it stays in the panel and returns to TIME.
        when (controller.section) {
            MobileNicePlayerAuxSection.LANGUAGE,
            MobileNicePlayerAuxSection.TIME -> onLeave()
            MobileNicePlayerAuxSection.TIMEZONE,
            MobileNicePlayerAuxSection.DATE -> {
                controller.backToTime()
                render()
            }
        }
    }

    private fun onSaveDateClicked() {
        // Parsing uses the same zone and locale as format(), so the default text from init parses
        // back. A null result marks the draft invalid and keeps the DATE section open, which shows
        // dateErrorTv on render.
        val millis = MobileNicePlayerAuxDateFormat.parse(
            controller.dateText, controller.timeText, gateway.zone(), gateway.dateLocale()
        )
        if (millis == null) {
            controller.markInvalid()
            render()
        } else {
            // The time is applied through the gateway before the controller is told it was saved,
            // so a section change made by onDateSaved renders the new time.
            gateway.applyManualDateTime(millis)
            controller.onDateSaved()
            render()
        }
    }

    /**
     * System Back: returns from the timezone or date section to the time
     * section — `true` when consumed by the panel.
     */
    fun consumeSystemBack(): Boolean {
        // LANGUAGE and TIME return false, which leaves Back to the host. This differs from the
        // footer button, which calls onLeave itself in those sections.
        val showing = controller.section == MobileNicePlayerAuxSection.TIMEZONE ||
            controller.section == MobileNicePlayerAuxSection.DATE
        if (!showing) return false
        controller.backToTime()
        render()
        return true
    }

    // ---- Layout: insets + three-breakpoint scale -----------------------

    private fun applyWindowInsets() {
        // Pads the root by the system bars, display cutout and IME insets;
        // the IME is included because the date section edits text.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            // Padding is replaced on all four sides, so any padding set on root in XML is
            // overwritten. The insets are returned unconsumed, so child views still receive them.
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom)
            insets
        }
        // Asks for an insets pass right away, so the padding is set without waiting for the next
        // dispatch.
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Only the left and right padding is set, from the tier. For example, width 700dp gives tier 1
     * and a 36dp gutter, which is 72px at density 2.0. Top and bottom padding are left unchanged
     * here.
     */
    fun applyGutter(configuration: Configuration) {
        val width = configuration.screenWidthDp
        val gutter = dp(gutterDp(width))
        headerLl.setPadding(gutter, headerLl.paddingTop, gutter, headerLl.paddingBottom)
        sectionsFl.setPadding(gutter, sectionsFl.paddingTop, gutter, sectionsFl.paddingBottom)
        footerLl.setPadding(gutter, footerLl.paddingTop, gutter, footerLl.paddingBottom)
        // Runs after the gutter because it reads back headerLl's left and right padding, which
        // were just set.
        applyHeaderMetrics(width)
    }

    /**
     * The tier indexes every metrics array. For example, width 1000dp gives tier 2: header padding
     * 30/30dp, brand 168×44dp, title 30sp and title margin 24dp.
     */
    private fun applyHeaderMetrics(width: Int) {
        val tier = breakpointTier(width)
        headerLl.setPadding(
            headerLl.paddingLeft, dp(HEADER_PAD_TOP_DP[tier]),
            headerLl.paddingRight, dp(HEADER_PAD_BOTTOM_DP[tier])
        )
        brandV.layoutParams = brandV.layoutParams.apply {
            this.width = dp(BRAND_W_DP[tier])
            height = dp(BRAND_H_DP[tier])
        }
        brandV.requestLayout()
        // The single-float overload of setTextSize treats the value as sp.
        titleTv.setTextSize(TITLE_SP[tier])
        (titleTv.layoutParams as LinearLayout.LayoutParams).topMargin = dp(TITLE_MARGIN_DP[tier])
        titleTv.requestLayout()
    }

    /**
     * Converts dp to px and rounds to the nearest pixel. For example, 5dp at density 2.625 is
     * 13.125, which rounds to 13px.
     */
    private fun dp(v: Int): Int = (v * root.resources.displayMetrics.density).roundToInt()

    // ---- Rendering -----------------------------------------------------

    private fun renderTexts() {
        primaryBtnTv.text = s(R.string.niceplayer_mobile_aux_save)
        languageIntroTv.text = s(R.string.niceplayer_mobile_aux_language_intro)
        timePanelTitleTv.text = s(R.string.niceplayer_mobile_aux_title_time)
        timeZoneLabelTv.text = s(R.string.niceplayer_mobile_aux_title_timezone)
        timeDateLabelTv.text = s(R.string.niceplayer_mobile_aux_title_date)
        timeHintTitleTv.text = s(R.string.niceplayer_mobile_aux_time_hint_title)
        timeHintZoneTv.text = s(R.string.niceplayer_mobile_aux_time_hint_zone)
        timeHintClockTv.text = s(R.string.niceplayer_mobile_aux_time_hint_clock)
        timezoneHintTitleTv.text = s(R.string.niceplayer_mobile_aux_timezone_hint_title)
        timezoneHintBodyTv.text = s(R.string.niceplayer_mobile_aux_timezone_hint_body)
        dateLabelDateTv.text = s(R.string.niceplayer_mobile_aux_date_label_date)
        dateLabelTimeTv.text = s(R.string.niceplayer_mobile_aux_date_label_time)
        dateErrorTv.text = s(R.string.niceplayer_mobile_aux_date_error)
        dateHintTitleTv.text = s(R.string.niceplayer_mobile_aux_date_hint_title)
        dateHintBodyTv.text = s(R.string.niceplayer_mobile_aux_date_hint_body)
        dateHintCancelTv.text = s(R.string.niceplayer_mobile_aux_date_hint_cancel)
    }

    /**
     * Public so the host can refresh the panel. Every section is set either VISIBLE or GONE, so
     * exactly one section group is shown.
     */
    fun render() {
        titleTv.text = when (controller.section) {
            MobileNicePlayerAuxSection.LANGUAGE -> s(R.string.niceplayer_mobile_aux_title_language)
            MobileNicePlayerAuxSection.TIME -> s(R.string.niceplayer_mobile_aux_title_time)
            MobileNicePlayerAuxSection.TIMEZONE -> s(R.string.niceplayer_mobile_aux_title_timezone)
            MobileNicePlayerAuxSection.DATE -> s(R.string.niceplayer_mobile_aux_title_date)
        }
        languageLl.visibility = sectionVisibility(MobileNicePlayerAuxSection.LANGUAGE)
        timeLl.visibility = sectionVisibility(MobileNicePlayerAuxSection.TIME)
        timezoneLl.visibility = sectionVisibility(MobileNicePlayerAuxSection.TIMEZONE)
        dateLl.visibility = sectionVisibility(MobileNicePlayerAuxSection.DATE)

        when (controller.section) {
            MobileNicePlayerAuxSection.LANGUAGE -> renderLanguageSelection()
            MobileNicePlayerAuxSection.TIME -> renderTimePanel()
            MobileNicePlayerAuxSection.TIMEZONE -> renderTimezoneSelection()
            MobileNicePlayerAuxSection.DATE -> renderDateSection()
        }

        secondaryBtnTv.text = when (controller.section) {
            MobileNicePlayerAuxSection.DATE -> s(R.string.niceplayer_mobile_aux_cancel)
            else -> s(R.string.niceplayer_mobile_aux_back)
        }
        // The 5dp gap after the secondary button exists only when Save sits beside it; otherwise
        // the margin is reset to 0.
        val showPrimary = controller.section == MobileNicePlayerAuxSection.DATE
        primaryBtnTv.visibility = if (showPrimary) View.VISIBLE else View.GONE
        (secondaryBtnTv.layoutParams as LinearLayout.LayoutParams).marginEnd =
            if (showPrimary) dp(5) else 0
        secondaryBtnTv.requestLayout()
        // Runs after primaryBtnTv's visibility is set, so paintButtons sees this render's value.
        paintButtons()
    }

    /**
     * Selection marks are only painted once the application context is
     * registered.
     */
    private fun themingReady(): Boolean = IPTVApplication.getAppContext() != null

    /**
     * Backgrounds are rebuilt on every render from the gateway's current colours. The primary
     * button is painted only while it is visible.
     */
    private fun paintButtons() {
        val ctx = root.context
        secondaryBtnTv.background = AnyPlayer2Focus.fill(
            ctx,
            11f,
            gateway.buttonSurfaceColor(),
            gateway.buttonOutlineColor(),
            2f
        )
        if (primaryBtnTv.visibility == View.VISIBLE) {
            primaryBtnTv.background = AnyPlayer2Focus.fill(
                ctx,
                11f,
                gateway.accentColor()
            )
            primaryBtnTv.setTextColor(gateway.onAccentColor())
        }
    }

    private fun sectionVisibility(section: MobileNicePlayerAuxSection): Int =
        if (controller.section == section) View.VISIBLE else View.GONE

    /**
     * Row i matches gateway index i because the rows were built in gateway order. A selected index
     * outside 0 until childCount marks no row. If theming is not ready, the method returns early
     * and leaves the marks as they were.
     */
    private fun renderLanguageSelection() {
        val selected = gateway.currentLanguageIndex()
        if (!themingReady()) return
        for (i in 0 until languageRowsLl.childCount) {
            languageRowsLl.getChildAt(i).findViewById<View>(R.id.markV_MobileChoice)
                .background = AnyPlayer2MobileSurfaces.radio(root.context, i == selected)
        }
    }

    private fun renderTimePanel() {
        // The clock text is a snapshot taken at render time and changes only when render() runs
        // again.
        val zoneIndex = gateway.currentZoneIndex()
        val (date, time) = gateway.format(gateway.nowMs())
        timeNowTv.text = time
        timeZoneSubTv.text = gateway.zoneValue(zoneIndex)
        // The summary is filled from the date and time, passed as format arguments to the pair
        // string.
        timeDateSubTv.text = s(R.string.niceplayer_mobile_aux_summary_pair, date, time)
    }

    private fun renderTimezoneSelection() {
        val selected = gateway.currentZoneIndex()
        if (!themingReady()) return
        for (i in 0 until timezoneRowsLl.childCount) {
            timezoneRowsLl.getChildAt(i).findViewById<View>(R.id.markV_MobileChoice)
                .background = AnyPlayer2MobileSurfaces.radio(root.context, i == selected)
        }
    }

    private fun renderDateSection() {
        setEditTexts(controller.dateText, controller.timeText)
        // The error line follows the controller flag, so an error restored from the Bundle
        // reappears.
        dateErrorTv.visibility = if (controller.dateError) View.VISIBLE else View.GONE
    }

    /**
     * Text is set only when it differs, which avoids resetting the cursor while the user types and
     * avoids extra watcher calls.
     */
    private fun setEditTexts(date: String, time: String) {
        suppressEditWatchers = true
        if (dateEt.text.toString() != date) dateEt.setText(date)
        if (timeEt.text.toString() != time) timeEt.setText(time)
        suppressEditWatchers = false
    }

    // ---- Choice rows ---------------------------------------------------

    private fun buildLanguageRows() {
        // Existing children are cleared first, so a second call does not add duplicate rows. Each
        // row's listener captures its own index i.
        languageRowsLl.removeAllViews()
        val inflater = LayoutInflater.from(root.context)
        for (i in 0 until gateway.languageCount()) {
            // Passing the parent with attachToRoot false gives the row its layout params; addView
            // then attaches it.
            val row = inflater.inflate(R.layout.item_mobile_choice_row, languageRowsLl, false)
            row.findViewById<TextView>(R.id.labelTv_MobileChoice).text = gateway.languageTitle(i)
            row.findViewById<TextView>(R.id.valueTv_MobileChoice).text =
                gateway.languageCode(i).uppercase()
            row.setOnClickListener { selectLanguage(i) }
            languageRowsLl.addView(row)
        }
    }

    private fun buildTimezoneRows() {
        timezoneRowsLl.removeAllViews()
        val inflater = LayoutInflater.from(root.context)
        for (i in 0 until gateway.zoneCount()) {
            val row = inflater.inflate(R.layout.item_mobile_choice_row, timezoneRowsLl, false)
            row.findViewById<TextView>(R.id.labelTv_MobileChoice).text = gateway.zoneLabel(i)
            row.findViewById<TextView>(R.id.valueTv_MobileChoice).text = gateway.zoneValue(i)
            row.setOnClickListener { selectZone(i) }
            timezoneRowsLl.addView(row)
        }
    }

    /**
     * The panel leaves right after applying the language, without calling render().
     */
    private fun selectLanguage(index: Int) {
        gateway.applyLanguage(index)
        onLeave()
    }

    private fun selectZone(index: Int) {
        gateway.applyZoneIndex(index)
        // The panel renders after the zone is applied, so the time section shows the clock and
        // zone value in the new zone.
        controller.afterZoneApplied()
        render()
    }

    /** Resolves a UI string through the gateway. */
    private fun s(resId: Int, vararg args: Any): String = gateway.stringUI(resId, *args)

    /**
     * Only afterTextChanged reports, and a null Editable is reported as an empty string.
     */
    private fun simpleWatcher(onChanged: (String) -> Unit): TextWatcher =
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = onChanged(s?.toString().orEmpty())
        }

    companion object {
        /**
         * Bundle keys shared by saveState and init; renaming one drops that piece of saved state.
         */
        private const val STATE_SECTION = "niceplayer_mobile_aux_section"
        private const val STATE_DATE_TEXT = "niceplayer_mobile_aux_date_text"
        private const val STATE_TIME_TEXT = "niceplayer_mobile_aux_time_text"
        private const val STATE_DATE_ERROR = "niceplayer_mobile_aux_date_error"

        // Width breakpoints, in dp.
        private const val BREAK_WIDE_DP = 650
        private const val BREAK_WIDEST_DP = 950

        // Side gutters per tier — Compact 20 → Wide 36 → Widest 48, in dp.
        private const val SIDE_DP = 20
        private const val GUTTER_WIDE_DP = 36
        private const val GUTTER_WIDEST_DP = 48

        /**
         * The lower bounds are inclusive: 649 gives 0, 650 gives 1, 949 gives 1, and 950 gives 2.
         */
        private fun breakpointTier(widthDp: Int): Int = when {
            widthDp >= BREAK_WIDEST_DP -> 2
            widthDp >= BREAK_WIDE_DP -> 1
            else -> 0
        }

        /**
         * Maps the tier to side padding. For example, width 400dp gives tier 0 and 20dp.
         */
        private fun gutterDp(widthDp: Int): Int = when (breakpointTier(widthDp)) {
            2 -> GUTTER_WIDEST_DP
            1 -> GUTTER_WIDE_DP
            else -> SIDE_DP
        }

        // Header metrics per tier: top padding, bottom padding, brand
        // size, title size and title top margin.
        private val HEADER_PAD_TOP_DP = intArrayOf(20, 28, 30)
        /**
         * Each array is indexed by breakpointTier, which returns only 0, 1 or 2, so every array
         * must keep exactly three entries. The Wide and Widest entries differ only in header
         * padding.
         */
        private val HEADER_PAD_BOTTOM_DP = intArrayOf(24, 28, 30)
        private val BRAND_W_DP = intArrayOf(138, 168, 168)
        private val BRAND_H_DP = intArrayOf(36, 44, 44)
        private val TITLE_SP = floatArrayOf(25f, 30f, 30f)
        private val TITLE_MARGIN_DP = intArrayOf(18, 24, 24)
    }
}
