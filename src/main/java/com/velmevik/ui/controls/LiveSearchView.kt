/*
 * Runs a D-pad driven search overlay. An on-screen keyboard edits the query field, each edit
 * starts a background search of channels and programs, and the results appear as selectable rows
 * in a side panel. That side panel can be swapped for a list of keyboard languages. handleKeyEvent
 * sends OK to a hold detector and every other released key to the handler for the current region,
 * and pointer hover and click on keys, rows and accent variants set the same selection fields.
 * region, keyboardIndex, resultIndex, languageIndex and diacriticIndex are the selection state
 * that every render method reads, so each handler changes them first and then repaints. open
 * resets all of this and shows the view, close hides it and drops the listener, and
 * searchGeneration lets results from an older search be thrown away.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.lang.AnyPlayer2Languages
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.managers.TVProgramManager
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.main.playlist.adapters.ChannelLogoCard
import com.velmevik.ui.activities.main.playlist.channels.LiveSearchQuery
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.controls.edittext.TVEditText
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView
import com.velmevik.ui.controls.keyboard.LiveSearchKeyboards
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2LogoCard
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme
import com.velmevik.ui.theme.LiveRowNumberColor

/** Live search overlay: on-screen keyboard, channel/program results and a keyboard-language panel. */
class LiveSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {

    /**
     * Callbacks to the host. The view keeps the listener only between open and close, and the
     * chosen callbacks fire after close() has run, so the host always gets them with the overlay
     * already hidden.
     */
    interface Listener {
        fun onLiveSearchClosed()
        fun onChannelChosen(channel: ChannelItem)
        fun onProgramChosen(tvProgram: TVProgramItem, channel: ChannelItem)
        fun onLiveSearchHint(hintRes: Int)
    }

    /**
     * Which part of the overlay gets D-pad and OK keys. DIACRITICS is a temporary sub-state of the
     * keyboard, entered by holding OK, and LANGUAGE is active while the language list replaces the
     * results panel.
     */
    private enum class Region { KEYBOARD, RESULTS, LANGUAGE, DIACRITICS }

    /**
     * Every hover and click binding below goes through this bridge, keyed by the child view it was
     * bound to.
     */
    private val pointer = AnyPlayer2PointerBridge(this)
    /**
     * Background search results are posted back through this handler so lists and views are only
     * changed on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null while the overlay is closed; closing paths copy it to a local first because close()
     * clears it.
     */
    private var listener: Listener? = null

    private var region = Region.KEYBOARD
    /**
     * Index into keyboardKv.keys(); buildKeyboard resets it to the first focusable key whenever
     * the layout changes.
     */
    private var keyboardIndex = 0
    private var languageIndex = 0
    /**
     * One flat index over channels and then programs: with 3 channels and 2 programs, 0..2 are
     * channels and 4 is the second program.
     */
    private var resultIndex = 0
    private var diacriticIndex = 0
    /**
     * Picks the keyboard layout and its accent-variant map; open resets it from the saved app
     * language.
     */
    private var currentLanguageCode = "en"
    private var activeListTitle = ""
    /**
     * True while the language list is shown instead of the results; it changes what back does,
     * which hint is sent, and it blocks jumpToResults.
     */
    private var sidePanelShowingLanguage = false

    private var channelResults: List<ChannelItem> = emptyList()
    private var programResults: List<TVProgramItem> = emptyList()
    private val logoImageW = ChannelLogoCard.imageWidth(resources)
    private val logoImageH = ChannelLogoCard.imageHeight(resources)
    /**
     * Each search takes a new value of this counter, and its posted result is applied only if the
     * counter has not moved since. Typing again, closing or reopening all bump it, so older
     * results are dropped.
     */
    private var searchGeneration = 0

    // Hold-OK diacritics strip.
    private var diacriticVariants: List<Char> = emptyList()

    private val keyboardPanelLl: LinearLayout
    private val queryFieldFl: FrameLayout
    private val queryEt: TVEditText
    private val explanationTv: TextView
    private val diacriticsLl: LinearLayout
    private val keyboardKv: DrawnKeyboardView
    private val sidePanelFl: FrameLayout
    private val resultsSv: ScrollView
    private val channelsHeaderInc: View
    private val channelsResultsLl: LinearLayout
    private val programsDividerV: View
    private val programsHeaderInc: View
    private val programsResultsLl: LinearLayout
    private val languageLl: LinearLayout
    private val languageHeaderInc: View
    private val languageRowsLl: LinearLayout

    init {
        // Inflates the layout into this view with attachToRoot set to true, so the findViewById
        // lookups below resolve inside the overlay.
        LayoutInflater.from(context).inflate(R.layout.view_live_search, this, true)
        keyboardPanelLl = findViewById(R.id.keyboardPanelLl_LiveSearch)
        queryFieldFl = findViewById(R.id.queryFieldFl_LiveSearch)
        queryEt = findViewById(R.id.queryEt_LiveSearch)
        explanationTv = findViewById(R.id.explanationTv_LiveSearch)
        diacriticsLl = findViewById(R.id.diacriticsLl_LiveSearch)
        keyboardKv = findViewById(R.id.keyboardKv_LiveSearch)
        sidePanelFl = findViewById(R.id.sidePanelFl_LiveSearch)
        resultsSv = findViewById(R.id.resultsSv_LiveSearch)
        channelsHeaderInc = findViewById(R.id.channelsHeaderInc_LiveSearch)
        channelsResultsLl = findViewById(R.id.channelsResultsLl_LiveSearch)
        programsDividerV = findViewById(R.id.programsDividerV_LiveSearch)
        programsHeaderInc = findViewById(R.id.programsHeaderInc_LiveSearch)
        programsResultsLl = findViewById(R.id.programsResultsLl_LiveSearch)
        languageLl = findViewById(R.id.languageLl_LiveSearch)
        languageHeaderInc = findViewById(R.id.languageHeaderInc_LiveSearch)
        languageRowsLl = findViewById(R.id.languageRowsLl_LiveSearch)
        // Starts hidden; isOpen is derived from this visibility.
        visibility = GONE

        // The system keyboard is off, so text reaches the field only through DrawnKeyboardView and
        // the accent-variant strip.
        queryEt.setSystemKeyboardAllowed(false)
        queryEt.setListener(object : TVEditText.TVEditTextListener {
            override fun onSearchKey() {}
            override fun onDownKey() {}
            override fun onBackKey() {
                // Back pressed inside the text field goes through the same back cascade as
                // handleKeyEvent, but only while the overlay is visible.
                if (isOpen) onBackPressed()
            }
        })
        // All three panels get the translucent variant of the surface colour.
        setPanelBackground(keyboardPanelLl, opaque = false)
        setPanelBackground(resultsSv, opaque = false)
        setPanelBackground(languageLl, opaque = false)
        applyFieldBackground()
    }

    // The search field stays neutral, with the theme accent as its stroke.
    private fun applyFieldBackground() {
        queryFieldFl.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = resources.getDimension(R.dimen.anyplayer2_live_search_field_radius)
            setColor(Utils.getColor(R.color.anyplayer2_surface_2))
            setStroke(resources.getDimensionPixelSize(R.dimen.anyplayer2_live_search_field_stroke),
                AnyPlayer2Theme.accent())
        }
    }

    val isOpen: Boolean get() = visibility == VISIBLE

    /**
     * Clears the selection, the side-panel state and the results before any rendering, so nothing
     * from the last session is shown.
     */
    fun open(searchListener: Listener) {
        listener = searchListener
        region = Region.KEYBOARD
        resultIndex = 0
        languageIndex = 0
        sidePanelShowingLanguage = false
        channelResults = emptyList()
        programResults = emptyList()
        // Makes any search still running from the previous session discard its result.
        searchGeneration++
        // Re-read the accent every time the overlay opens.
        applyFieldBackground()

        // The keyboard starts in the saved app language when AnyPlayer2Languages supports it, and
        // in "en" otherwise.
        val saved = Project.getProject().dbManager.getSettingsValue("app_language")
        currentLanguageCode = if (AnyPlayer2Languages.isSupported(saved)) saved else "en"

        // Must run before renderAll, because keyboardIndex is set here.
        buildKeyboard()
        // Clears the field without calling onQueryChanged; the result lists were already emptied
        // above.
        queryEt.setText("")
        activeListTitle = resolveActiveListTitle()
        buildLanguageRows()
        diacriticsLl.visibility = GONE
        languageLl.visibility = GONE
        resultsSv.visibility = VISIBLE
        // With both lists empty, this removes old rows and leaves both header counters blank.
        renderResults()
        renderAll()
        visibility = VISIBLE
        // Draws the overlay above its siblings before the field takes focus.
        bringToFront()
        queryEt.requestFocus()
    }

    fun close() {
        // Stops a pending OK hold so it cannot fire after the overlay has closed.
        okHold.cancel()
        visibility = GONE
        diacriticsLl.visibility = GONE
        listener = null
        // Invalidates any search in flight, so its posted result is not applied to a hidden
        // overlay.
        searchGeneration++
    }

    /**
     * Handles every key while the overlay is open. ENTER and DPAD_CENTER are always consumed and
     * offered to okHold first; if okHold does not take the event, a release counts as a tap.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (okHold.onKeyEvent(event)) return true
                if (event.action == KeyEvent.ACTION_UP) onOkTap()
                return true
            }
        }

        // Key-down and repeat events for all other keys are consumed here, so every action below
        // fires on release.
        if (event.action != KeyEvent.ACTION_UP) return true

        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                onBackPressed()
                return true
            }
        }

        // Each region handler returns false for keys it ignores, which is the only way this method
        // lets the host see a key.
        return when (region) {
            Region.KEYBOARD -> onKeyboardKey(keyCode)
            Region.RESULTS -> onResultsKey(keyCode)
            Region.LANGUAGE -> onLanguageKey(keyCode)
            Region.DIACRITICS -> onDiacriticsKey(keyCode)
        }
    }

    private fun onBackPressed() {
        // Back steps out one level at a time: first the accent strip, then the language panel, and
        // only then the whole overlay.
        when {
            region == Region.DIACRITICS -> cancelDiacritics()
            sidePanelShowingLanguage -> closeLanguagePanel()
            else -> closeAndNotify()
        }
    }

    private fun closeAndNotify() {
        // The listener is copied first because close() sets it to null.
        val cb = listener
        close()
        cb?.onLiveSearchClosed()
    }

    private fun onOkTap() {
        // The meaning of a tap depends on the focused region.
        when (region) {
            Region.KEYBOARD -> onKeyboardOkTap()
            Region.RESULTS -> activateSelectedResult()
            Region.LANGUAGE -> activateSelectedLanguage()
            Region.DIACRITICS -> confirmDiacritic()
        }
    }

    /**
     * Taps and holds of OK are reported through these two callbacks, from the events
     * handleKeyEvent passes to onKeyEvent.
     */
    private val okHold = HoldRepeat(tap = { onOkTap() }, hold = { onOkHold() })

    /** Hold OK: accented variants on the keyboard, a plain tap elsewhere. */
    private fun onOkHold() {
        // Outside the keyboard a hold does the same as a tap, so holding OK on a result still
        // opens it.
        if (region == Region.KEYBOARD) onKeyboardOkHold() else onOkTap()
    }

    // --- Keyboard ----------------------------------------------------------

    private fun buildKeyboard() {
        val layout = LiveSearchKeyboards.forLanguage(currentLanguageCode)
        // Replaces the keys with the rows and widths for the current language.
        keyboardKv.setLiveKeys(layout.rows, layout.keyWidthDp, layout.keyWidthsDp, layout.rowWidthDp)
        // coerceAtLeast(0) keeps the index valid if firstFocusable reports a negative value.
        keyboardIndex = keyboardKv.firstFocusable().coerceAtLeast(0)
        // Keys are bound again after every rebuild, so the new layout responds to the pointer.
        bindKeyboardPointer()
    }

    // On-screen keys respond to pointer hover/click as well as the D-pad,
    // with the hovered key taking selection.
    private fun bindKeyboardPointer() {
        keyboardKv.keys().forEachIndexed { i, key ->
            if (!keyboardKv.focusable(i)) return@forEachIndexed
            pointer.bind(key,
                onHover = {
                    region = Region.KEYBOARD
                    keyboardIndex = i
                    renderAll()
                },
                onClick = {
                    region = Region.KEYBOARD
                    keyboardIndex = i
                    onKeyboardOkTap()
                },
            )
        }
    }

    private fun onKeyboardKey(keyCode: Int): Boolean {
        // Left and right give dx of -1 and 1, up and down give dy; any other key leaves both at 0.
        val dx = when (keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> -1; KeyEvent.KEYCODE_DPAD_RIGHT -> 1; else -> 0 }
        val dy = when (keyCode) { KeyEvent.KEYCODE_DPAD_UP -> -1; KeyEvent.KEYCODE_DPAD_DOWN -> 1; else -> 0 }
        if (dx != 0 || dy != 0) {
            // A negative result means there is no key in that direction. The selection then stays
            // put, but the key is still consumed.
            val next = keyboardKv.neighbour(keyboardIndex, dx, dy)
            if (next >= 0) {
                keyboardIndex = next
                keyboardKv.renderKeys(keyboardIndex)
            }
            return true
        }
        // Keys other than the four directions go back to the host.
        return false
    }

    private fun onKeyboardOkTap() {
        val key = keyboardKv.keyAt(keyboardIndex)
        // Two special keys open the language panel or move to the results, and every other key
        // edits the query text.
        when (key) {
            "\uD83C\uDF10" -> openLanguagePanel() // globe
            "\u2713" -> jumpToResults()            // check
            else -> {
                // keyboardKv.apply edits the field text for the selected key, then the search is
                // refreshed. If the text is null, nothing is typed and no search starts.
                queryEt.text?.let { keyboardKv.apply(keyboardIndex, it); onQueryChanged() }
            }
        }
    }

    /** Hold-OK: show accented variants for a single-char key, else type. */
    private fun onKeyboardOkHold() {
        val key = keyboardKv.keyAt(keyboardIndex)
        // Only single-character keys can have variants; the character is lowercased so the shifted
        // and plain forms share one entry in the diacritics map.
        val base = key.singleOrNull()?.lowercaseChar()
        val variants = base?.let { LiveSearchKeyboards.forLanguage(currentLanguageCode).diacritics[it] }
        // With no variants, a hold acts like a tap and types the key.
        if (variants.isNullOrEmpty()) {
            onKeyboardOkTap()
        } else {
            showDiacritics(variants)
        }
    }

    private fun jumpToResults() {
        val count = combinedResultsCount()
        // Does nothing when there are no results or when the language panel hides them.
        if (count == 0 || sidePanelShowingLanguage) return
        region = Region.RESULTS
        resultIndex = 0
        renderAll()
    }

    // --- Diacritics --------------------------------------------------------

    private fun showDiacritics(variants: List<Char>) {
        // Selects the first variant and sends D-pad keys to the strip until it is confirmed or
        // cancelled.
        diacriticVariants = variants
        diacriticIndex = 0
        region = Region.DIACRITICS
        renderDiacritics()
    }

    private fun onDiacriticsKey(keyCode: Int): Boolean {
        when (keyCode) {
            // Left and right stop at the ends of the strip, up and down dismiss it, and other keys
            // are not consumed.
            KeyEvent.KEYCODE_DPAD_LEFT -> diacriticIndex = (diacriticIndex - 1).coerceAtLeast(0)
            KeyEvent.KEYCODE_DPAD_RIGHT -> diacriticIndex = (diacriticIndex + 1).coerceAtMost(diacriticVariants.lastIndex)
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { cancelDiacritics(); return true }
            else -> return false
        }
        renderDiacritics()
        return true
    }

    private fun confirmDiacritic() {
        // getOrNull copes with an empty variant list; the strip still closes and a search still
        // runs.
        val ch = diacriticVariants.getOrNull(diacriticIndex)
        if (ch != null) {
            // Case follows the shift state at confirm time, matching how renderDiacritics showed
            // the variant.
            queryEt.text?.let { DrawnKeyboardView.insertAtCaret(it, (if (keyboardKv.isShifted) ch.uppercaseChar() else ch).toString()) }
        }
        // The keyboard region is restored before the search refresh so focus stays on the
        // keyboard.
        cancelDiacritics()
        onQueryChanged()
    }

    private fun cancelDiacritics() {
        diacriticsLl.visibility = GONE
        // Removes the strip's views, so the next showDiacritics builds from an empty strip.
        diacriticsLl.removeAllViews()
        region = Region.KEYBOARD
        keyboardKv.renderKeys(keyboardIndex)
    }

    private fun renderDiacritics() {
        // The whole strip is rebuilt on every move, and pointer bindings are recreated with it.
        diacriticsLl.removeAllViews()
        val shifted = keyboardKv.isShifted
        val accent = AnyPlayer2Theme.accent()
        val onAccent = AnyPlayer2Theme.onAccent()
        val surface2 = Utils.getColor(R.color.anyplayer2_surface_2)
        val textPrimary = Utils.getColor(R.color.anyplayer2_text_primary)
        for ((i, variant) in diacriticVariants.withIndex()) {
            val selected = i == diacriticIndex
            val display = if (shifted) variant.uppercaseChar() else variant
            val tv = TextView(context).apply {
                text = display.toString()
                textSize = 17f
                gravity = Gravity.CENTER
                setTextColor(if (selected) onAccent else textPrimary)
                val pad = Utils.dpToPixels(8)
                setPadding(pad, pad / 2, pad, pad / 2)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { if (i > 0) marginStart = Utils.dpToPixels(6) }
                // The selected variant is filled with the accent colour and the others with the
                // surface colour.
                background = rounded(9f, if (selected) accent else surface2)
            }
            diacriticsLl.addView(tv)
            pointer.bind(tv,
                onHover = { diacriticIndex = i; renderDiacritics() },
                onClick = { diacriticIndex = i; confirmDiacritic() },
            )
        }
        diacriticsLl.visibility = VISIBLE
        // Keeps the strip drawn above the keyboard it covers.
        diacriticsLl.bringToFront()
        placeDiacriticsOverKey()
    }

    /** Position the strip over the key that opened it, once it has been laid out. */
    private fun placeDiacriticsOverKey() {
        val key = keyboardKv.keys().getOrNull(keyboardIndex) ?: return
        // Posted so the strip has been measured before its width and height are used; the
        // visibility check skips this if the strip was dismissed first.
        diacriticsLl.post {
            if (diacriticsLl.visibility != VISIBLE) return@post
            val panel = keyboardPanelLl
            val x = offsetInSearch(key, horizontal = true)
            val y = offsetInSearch(key, horizontal = false)
            // Centres the strip on the key: a key at x=100 and 60 px wide with a strip 180 px wide
            // gives tx = 100 + (60 - 180) / 2 = 40.
            var tx = x + (key.width - diacriticsLl.width) / 2f
            val minX = panel.paddingStart.toFloat()
            val maxX = (panel.width - panel.paddingEnd - diacriticsLl.width).toFloat()
            // maxOf keeps the range valid when the strip is wider than the panel: maxX then falls
            // below minX and the strip is pinned at minX.
            tx = tx.coerceIn(minX, maxOf(minX, maxX))
            // Places the strip's bottom edge 4 dp above the top of the key.
            val ty = y - diacriticsLl.height - Utils.dpToPixels(4)
            diacriticsLl.translationX = tx
            diacriticsLl.translationY = ty.toFloat()
        }
    }

    /** Sum of left/top offsets from [view] up to this view (ancestor coords). */
    private fun offsetInSearch(view: View, horizontal: Boolean): Int {
        // Walks up the parent chain adding each left or top, and stops at this view or at a parent
        // that is not a View. Scroll and translation are not counted: left values of 20, 30 and 16
        // on the way up give 66.
        var sum = 0
        var current: View? = view
        while (current != null && current !== this) {
            sum += if (horizontal) current.left else current.top
            current = current.parent as? View
        }
        return sum
    }

    // --- Language panel ----------------------------------------------------

    private fun openLanguagePanel() {
        // The language list takes the results panel's place, and its selection starts on the
        // current language.
        sidePanelShowingLanguage = true
        resultsSv.visibility = GONE
        languageLl.visibility = VISIBLE
        region = Region.LANGUAGE
        languageIndex = AnyPlayer2Languages.indexOf(currentLanguageCode)
        renderAll()
    }

    private fun closeLanguagePanel() {
        // Shows the results again and returns focus to the keyboard.
        sidePanelShowingLanguage = false
        languageLl.visibility = GONE
        resultsSv.visibility = VISIBLE
        region = Region.KEYBOARD
        renderAll()
    }

    private fun onLanguageKey(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> languageIndex = (languageIndex - 1).coerceAtLeast(0)
            // Up and down stop at the ends of the list, left closes the panel, and other keys,
            // including right, are not consumed.
            KeyEvent.KEYCODE_DPAD_DOWN -> languageIndex = (languageIndex + 1).coerceAtMost(AnyPlayer2Languages.count() - 1)
            KeyEvent.KEYCODE_DPAD_LEFT -> { closeLanguagePanel(); return true }
            else -> return false
        }
        // Only the row highlight changes here; the hint is left as it is.
        renderLanguageRows()
        return true
    }

    private fun activateSelectedLanguage() {
        val lang = AnyPlayer2Languages.at(languageIndex)
        // The new layout is built before closeLanguagePanel runs renderAll, so the repaint already
        // shows the new keys.
        currentLanguageCode = lang.code
        buildKeyboard() // rebuild with the new language's layout before closing
        closeLanguagePanel()
    }

    private fun buildLanguageRows() {
        languageHeaderInc.findViewById<TextView>(R.id.liveHeaderLeftTv)
            .setText(IPTVApplication.getStringUI(R.string.anyplayer2_live_search_keyboard_language))
        languageHeaderInc.findViewById<TextView>(R.id.liveHeaderRightTv)
            .setText(AnyPlayer2Languages.count().toString())
        // Rows are rebuilt on every open, one per entry of AnyPlayer2Languages.ALL.
        languageRowsLl.removeAllViews()
        val inflater = LayoutInflater.from(context)
        for ((i, lang) in AnyPlayer2Languages.ALL.withIndex()) {
            val row = inflater.inflate(R.layout.item_anyplayer2_player_action, languageRowsLl, false)
            // Language rows reuse a player-action row with its icon and value hidden, so only the
            // label shows.
            row.findViewById<View>(R.id.iconTv_AnyPlayer2PlayerAction).visibility = GONE
            row.findViewById<View>(R.id.valueTv_AnyPlayer2PlayerAction).visibility = GONE
            row.findViewById<TextView>(R.id.labelTv_AnyPlayer2PlayerAction).text = lang.title
            languageRowsLl.addView(row)
            // Language rows are hover/click targets like the rest of the overlay.
            pointer.bind(row,
                onHover = { languageIndex = i; renderLanguageRows() },
                onClick = { languageIndex = i; activateSelectedLanguage() },
            )
        }
        renderLanguageRows()
    }

    private fun renderLanguageRows() {
        val accent = AnyPlayer2Theme.accent()
        val onAccent = AnyPlayer2Theme.onAccent()
        val textPrimary = Utils.getColor(R.color.anyplayer2_text_primary)
        for (i in 0 until languageRowsLl.childCount) {
            val row = languageRowsLl.getChildAt(i)
            // A row is highlighted only while the language region is active, so no row stays
            // highlighted after the panel closes.
            val selected = region == Region.LANGUAGE && i == languageIndex
            row.setBackgroundColor(if (selected) accent else Color.TRANSPARENT)
            row.findViewById<TextView>(R.id.labelTv_AnyPlayer2PlayerAction).setTextColor(if (selected) onAccent else textPrimary)
            AnyPlayer2Motion.focusScale(row, selected, 1.02f)
        }
    }

    // --- Results -----------------------------------------------------------

    private fun combinedResultsCount(): Int = channelResults.size + programResults.size

    // UP/DOWN move across channel rows then program rows; LEFT returns to the keyboard.
    private fun onResultsKey(keyCode: Int): Boolean {
        // Up and down stop at the first and last combined row and do nothing when there are no
        // results. Left returns to the keyboard, and right is consumed without moving.
        val count = combinedResultsCount()
        val before = resultIndex
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if (count > 0) resultIndex = (resultIndex - 1).coerceAtLeast(0)
            KeyEvent.KEYCODE_DPAD_DOWN -> if (count > 0) resultIndex = (resultIndex + 1).coerceAtMost(count - 1)
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                region = Region.KEYBOARD
                renderAll()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> return true
            else -> return false
        }
        // Only the highlight and headers repaint; the row views are kept.
        renderResultsSelection()
        return true
    }

    private fun activateSelectedResult() {
        val idx = resultIndex
        // Indexes below channelResults.size are channels and open at once.
        if (idx < channelResults.size) {
            val channel = channelResults[idx]
            val cb = listener
            close()
            cb?.onChannelChosen(channel)
            return
        }
        // For a program, the channel count is subtracted from the index to find the row.
        val program = programResults.getOrNull(idx - channelResults.size) ?: return
        // A program that has not started yet, a channel that cannot be found, or a channel whose
        // tvgRec is 0 leaves the overlay open and does nothing.
        if (program.start > AnyPlayer2Time.nowMs()) return
        val channel = ChannelsManager.shared().getChannelById(program.channelId) ?: return
        if (channel.tvgRec == 0) return
        val cb = listener
        close()
        cb?.onProgramChosen(program, channel)
    }

    private fun onQueryChanged() {
        // Surrounding whitespace is trimmed, and a null text counts as an empty query.
        val query = queryEt.text?.toString()?.trim().orEmpty()
        // The new generation is taken before the empty check, so clearing the field also
        // invalidates a search that is still running.
        val generation = ++searchGeneration

        // An empty query clears the results at once, without starting a thread.
        if (query.isEmpty()) {
            channelResults = emptyList()
            programResults = emptyList()
            resultIndex = 0
            renderResults()
            return
        }

        // Search off the main thread, then render on main.
        Thread {
            // Channels are matched against the full channel list; the program search gets the
            // query and the number 30.
            val channels = LiveSearchQuery.channels(ChannelsManager.shared().channels, query)
            val programs = TVProgramManager.shared().search(query, 30)
            mainHandler.post {
                // A result is applied only if no newer query, close or open has bumped the
                // generation since this search started.
                if (generation != searchGeneration) return@post
                channelResults = channels
                programResults = programs
                // Each new result set starts with the selection on the first row.
                resultIndex = 0
                renderResults()
            }
        }.start()
    }

    private fun renderResults() {
        // Every rebuild drops the old rows and their pointer bindings.
        channelsResultsLl.removeAllViews()
        for ((i, channel) in channelResults.withIndex()) {
            val row = buildChannelRow(channel, i)
            channelsResultsLl.addView(row)
        }
        programsResultsLl.removeAllViews()
        // Program rows are built after channelResults is set, so each row's combined index uses
        // the current channel count.
        for ((i, program) in programResults.withIndex()) {
            programsResultsLl.addView(buildProgramRow(program, i))
        }
        // The divider shows only when both groups have rows.
        programsDividerV.visibility = if (channelResults.isNotEmpty() && programResults.isNotEmpty()) VISIBLE else GONE
        renderResultsSelection()
    }

    private fun renderResultsSelection() {
        // Rows are highlighted only while the results list has focus.
        val listFocused = region == Region.RESULTS
        // The single flat resultIndex spans channelResults then programResults,
        // mirroring combinedResultsCount().
        channelResults.forEachIndexed { i, _ ->
            val row = channelsResultsLl.getChildAt(i)
            paintRow(row, listFocused && resultIndex == i)
        }
        programResults.forEachIndexed { i, _ ->
            val row = programsResultsLl.getChildAt(i)
            paintRow(row, listFocused && resultIndex == channelResults.size + i)
        }
        // Headers show "position/total"; the position follows the selection only
        // while the results list is focused, otherwise it stays on the first row.
        val channelPos = when {
            channelResults.isEmpty() -> 0
            // Example: with 3 channels and 2 programs and resultIndex 4 focused, the channel
            // header shows 1 and the program header shows 2.
            listFocused && resultIndex < channelResults.size -> resultIndex + 1
            else -> 1
        }
        val programPos = when {
            programResults.isEmpty() -> 0
            listFocused && resultIndex >= channelResults.size -> resultIndex - channelResults.size + 1
            else -> 1
        }
        setHeader(channelsHeaderInc, R.string.anyplayer2_live_search_channels,
            channelPos, channelResults.size)
        setHeader(programsHeaderInc, R.string.anyplayer2_live_search_programs,
            programPos, programResults.size)
        // Scrolling only follows the selection while the list has focus, so hover-free typing does
        // not move the list.
        if (listFocused) scrollToSelectedResult()
    }

    private fun scrollToSelectedResult() {
        val row = if (resultIndex < channelResults.size) {
            channelsResultsLl.getChildAt(resultIndex)
        } else {
            programsResultsLl.getChildAt(resultIndex - channelResults.size)
        } ?: return
        // Posted so the row has a size; the parent check skips rows removed by a rebuild in the
        // meantime.
        resultsSv.post {
            if (row.parent == null) return@post
            row.requestRectangleOnScreen(Rect(0, 0, row.width, row.height), false)
        }
    }

    private fun setHeader(root: View, labelRes: Int, position: Int, total: Int) {
        root.findViewById<TextView>(R.id.liveHeaderLeftTv).setText(IPTVApplication.getStringUI(labelRes))
        // With no rows the counter is blank; otherwise the position and total are formatted with
        // the header string.
        root.findViewById<TextView>(R.id.liveHeaderRightTv)
            .setText(if (total == 0) "" else IPTVApplication.getLanguageResources()
                .getString(R.string.anyplayer2_live_header_position, position, total))
    }

    private fun paintRow(row: View?, selected: Boolean) {
        if (row == null) return
        // Only rows whose background is a GradientDrawable are painted, and both row builders set
        // one through rounded().
        val bg = row.background as? GradientDrawable ?: return
        // Unselected rows get colour 0, which is fully transparent.
        bg.setColor(if (selected) AnyPlayer2Theme.accent() else 0)
        AnyPlayer2Motion.focusScale(row, selected, 1.02f)
        val onAccent = AnyPlayer2Theme.onAccent()
        val textPrimary = Utils.getColor(R.color.anyplayer2_text_primary)
        val textSecondary = Utils.getColor(R.color.anyplayer2_text_secondary)
        // Channel and program rows use different view ids, so the safe calls recolour only the
        // text views a row actually has.
        row.findViewById<TextView>(R.id.titleTv_ChannelsListSputnikItem)?.setTextColor(if (selected) onAccent else textPrimary)
        row.findViewById<TextView>(R.id.numberTv_ChannelsListSputnikItem)
            ?.setTextColor(LiveRowNumberColor.color(selected, textSecondary))
        // Program rows.
        row.findViewById<TextView>(R.id.titleTv_LiveSearchProgramItem)?.setTextColor(if (selected) onAccent else textPrimary)
        row.findViewById<TextView>(R.id.subTv_LiveSearchProgramItem)?.setTextColor(if (selected) onAccent else textSecondary)
    }

    /**
     * Channels come first in the flat index, so indexInGroup is also the row's resultIndex.
     */
    private fun buildChannelRow(channel: ChannelItem, indexInGroup: Int): View {
        val row = LayoutInflater.from(context).inflate(R.layout.item_channels_list, channelsResultsLl, false)
        val logoFl = row.findViewById<View>(R.id.iconFl_ChannelsListSputnikItem)
        val logoIv = row.findViewById<ImageRView>(R.id.iconIv_ChannelsListSputnikItem)
        val number = row.findViewById<TextView>(R.id.numberTv_ChannelsListSputnikItem)
        val title = row.findViewById<TextView>(R.id.titleTv_ChannelsListSputnikItem)
        val fav = row.findViewById<View>(R.id.favoritesIv_ChannelsListSputnikItem)
        val pwd = row.findViewById<View>(R.id.passwordIv_ChannelsListSputnikItem)
        // Make sure channel numbers are computed before showing numUIStr.
        ChannelsManager.shared().ensureChannelNumbers()
        number.text = channel.numUIStr
        // Whether numbers and logos show follows the ChannelsView settings.
        number.visibility = if (ChannelsView.numbersEnabled()) VISIBLE else GONE
        title.text = channel.title
        fav.visibility = if (channel.isFavorite) VISIBLE else GONE
        pwd.visibility = if (channel.password.isNotEmpty()) VISIBLE else GONE
        // Logo: card background + padding from AnyPlayer2LogoCard, image loaded by ImageManager.
        val showLogo = ChannelsView.logosEnabled() && channel.iconUrl.isNotEmpty()
        logoFl.visibility = if (showLogo) VISIBLE else GONE
        if (showLogo) {
            ChannelLogoCard.apply(logoFl, resources)
            val pictId = channel.imageFileName
            logoFl.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = Utils.dpToPixels(6).toFloat()
                AnyPlayer2LogoCard.paint(this, pictId)
            }
            AnyPlayer2LogoCard.applyPadding(logoFl, pictId)
            // The logo is loaded at the card size read once into logoImageW and logoImageH.
            Project.getProject().imageManager.putImage(pictId, logoIv, logoImageW, logoImageH)
        }
        // A transparent rounded background lets paintRow recolour the row in place.
        row.background = rounded(8f, Color.TRANSPARENT)
        pointer.bind(row,
            onHover = { region = Region.RESULTS; resultIndex = indexInGroup; renderResultsSelection() },
            onClick = { region = Region.RESULTS; resultIndex = indexInGroup; activateSelectedResult() },
        )
        return row
    }

    private fun buildProgramRow(program: TVProgramItem, indexInGroup: Int): View {
        val row = LayoutInflater.from(context).inflate(R.layout.item_live_search_program, programsResultsLl, false)
        val title = row.findViewById<TextView>(R.id.titleTv_LiveSearchProgramItem)
        val sub = row.findViewById<TextView>(R.id.subTv_LiveSearchProgramItem)
        title.text = program.title
        // If the channel id cannot be found, the subtitle gets an empty channel title.
        val channelTitle = ChannelsManager.shared().getChannelById(program.channelId)?.title.orEmpty()
        val dateTime = LiveSearchQuery.programSubtitle(program.date, program.time, channelTitle)
        sub.text = dateTime
        row.background = rounded(8f, Color.TRANSPARENT)
        // Program rows are offset by the channel count at build time, matching the flat
        // resultIndex.
        val combinedIndex = channelResults.size + indexInGroup
        pointer.bind(row,
            onHover = { region = Region.RESULTS; resultIndex = combinedIndex; renderResultsSelection() },
            onClick = { region = Region.RESULTS; resultIndex = combinedIndex; activateSelectedResult() },
        )
        return row
    }

    /**
     * Title of the active channel list; falls back to the provider label when
     * there is no active list or it has no title.
     */
    private fun resolveActiveListTitle(): String {
        val activeId = ChannelListsRepository.activeListId()
        if (activeId == null) {
            return IPTVApplication.getStringUI(R.string.anyplayer2_lists_provider)
        }
        val list = ChannelListsRepository.state().snapshot.lists.firstOrNull { it.listId == activeId }
        // Falls back to the provider label when the active id matches no list or the list has no
        // title.
        return list?.title ?: IPTVApplication.getStringUI(R.string.anyplayer2_lists_provider)
    }

    // --- Painting ----------------------------------------------------------

    private fun renderAll() {
        // -1 means no key is highlighted; the keyboard shows its selection only while it has
        // focus.
        keyboardKv.renderKeys(if (region == Region.KEYBOARD) keyboardIndex else -1)
        renderResultsSelection()
        // All three selection painters run, so a region change clears the highlight in the others.
        renderLanguageRows()
        updateHint()
    }

    private fun updateHint() {
        // Nothing is sent when no listener is set, for example while the overlay is closed.
        listener?.onLiveSearchHint(
            if (sidePanelShowingLanguage) R.string.anyplayer2_live_search_hint_language
            else R.string.anyplayer2_live_search_hint_default
        )
    }

    private fun setPanelBackground(view: View, opaque: Boolean) {
        val base = Utils.getColor(R.color.anyplayer2_surface_1)
        // Opaque panels use the surface colour as it is; otherwise AnyPlayer2Theme.panelColor
        // derives the colour from it.
        val color = if (opaque) base else AnyPlayer2Theme.panelColor(base)
        view.background = rounded(13f, color)
    }

    private fun rounded(radiusDp: Float, color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is cut to whole dp before conversion, so 9.5f would become 9 dp.
            cornerRadius = Utils.dpToPixels(radiusDp.toInt()).toFloat()
            setColor(color)
        }
}
