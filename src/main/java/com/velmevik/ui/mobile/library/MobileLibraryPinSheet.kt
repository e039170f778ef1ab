/*
 * Shows a PIN keypad sheet that gates either a library item or a locked live channel. The
 * constructor wires the scrim and builds the dot row and key grid once. Each later render or
 * renderChannel call resets the shared MobilePinEntry, fills the header texts and resizes the
 * existing panel, dots and keys for the current mode. Every key press goes through press, which
 * redraws the dots and, once the entry reports READY, checks the value with
 * AccessSettings.verifyMainPin, then calls onAccepted or hands the failure to entry.rejected.
 * Sizes come from dimension resources in pixels, while landscape sizes are computed in dp and
 * converted with dp().
 */
package com.velmevik.ui.mobile.library

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.mobile.MobilePinEntry
import com.velmevik.ui.mobile.live.MobileLandscapeChrome
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.math.max

/**
 * Bottom-sheet PIN-клавиатура для гейта каталога и закрытых каналов. Ввод — [MobilePinEntry];
 * решение — [AccessSettings.verifyMainPin]: верный PIN дёргает [onAccepted], неверный —
 * [MobilePinEntry.rejected]. Тап по scrim вызывает [onDismiss].
 */
class MobileLibraryPinSheet(
    private val act: Activity,
    root: View,
    private val onAccepted: Answer,
    private val onDismiss: Answer,
) {
    fun interface Answer {
        fun onAnswer()
    }

    private val panel: View = root.findViewById(R.id.pinCl_MobileLibraryFrag)
    private val gripV: View = root.findViewById(R.id.pinGripV_MobileLibraryFrag)
    private val titleTv: TextView = root.findViewById(R.id.pinTitleTv_MobileLibraryFrag)
    private val ageTv: TextView = root.findViewById(R.id.pinAgeTv_MobileLibraryFrag)
    private val textTv: TextView = root.findViewById(R.id.pinTextTv_MobileLibraryFrag)
    private val dotsLl: LinearLayout = root.findViewById(R.id.pinDotsLl_MobileLibraryFrag)
    private val keysGl: GridLayout = root.findViewById(R.id.pinKeysGl_MobileLibraryFrag)

    /**
     * One entry serves both gates, so each render method resets it first; otherwise digits typed
     * at a previous gate would stay filled.
     */
    private val entry = MobilePinEntry()

    init {
        // scrim: dismiss без ответа.
        root.findViewById<View>(R.id.pinScrimV_MobileLibraryFrag).setOnClickListener { onDismiss.onAnswer() }
        // тап по панели поглощается и не доходит до scrim.
        panel.setOnClickListener { }

        // Dots and keys are created only here; the render methods only restyle and re-measure
        // these existing children, so the resize loops depend on the grid already being populated.
        buildDots()
        buildKeys()
    }

    /** Поднять гейт библиотеки: возраст фильма против лимита из настроек. */
    fun render(filmAge: String?) {
        entry.reset()
        val limit = AccessSettings.ageLabel()
        // The same age string fills ageTv and is the format argument of the explanatory text
        // below.
        val age = MobileLibraryPinPolicy.age(filmAge, limit)
        titleTv.setText(R.string.enter_passcode_for_library)
        ageTv.text = age
        // renderChannel hides this text, so it must be made visible again whenever the library
        // gate is shown after a channel gate.
        textTv.visibility = View.VISIBLE
        textTv.text = when (MobileLibraryPinPolicy.subject(filmAge)) {
            MobileLibraryPinPolicy.Subject.FILM ->
                Utils.getString(text(R.string.anyplayer2_mobile_lib_pin_film), age)
            MobileLibraryPinPolicy.Subject.SETTING ->
                Utils.getString(text(R.string.anyplayer2_mobile_lib_pin_setting), age)
        }
        applyMetrics(
            R.dimen.anyplayer2_mobile_lib_pin_sheet_h,
            R.dimen.anyplayer2_mobile_lib_pin_dots_top,
            R.dimen.anyplayer2_mobile_lib_pin_keys_top,
        )
        updateDots()
    }

    /** Поднять гейт закрытого канала Live-TV: тот же PIN и тот же [entry]. */
    fun renderChannel(channelName: String, landscape: Boolean) {
        entry.reset()
        titleTv.setText(R.string.anyplayer2_mobile_pin_channel_title)
        ageTv.text = channelName
        textTv.visibility = View.GONE
        // Landscape uses a centred panel sized from the screen height, and portrait uses the
        // live-TV bottom-sheet dimensions.
        if (landscape) applyLandscapeMetrics()
        else applyMetrics(
            R.dimen.anyplayer2_mobile_live_pin_sheet_h,
            R.dimen.anyplayer2_mobile_live_pin_dots_top,
            R.dimen.anyplayer2_mobile_live_pin_keys_top,
        )
        updateDots()
    }

    /** Landscape: панель фиксированной ширины по центру, клавиши пересчитываются под её высоту. */
    private fun applyLandscapeMetrics() {
        // screenHeightDp is already in dp, so all landscape arithmetic stays in dp and is
        // converted to pixels only when the params are set.
        val frameHeight = act.resources.configuration.screenHeightDp
        val panelH = MobileLandscapeChrome.panelHeightDp(frameHeight)
        val keyH = dimenDp(R.dimen.anyplayer2_mobile_lib_pin_key_h).toInt()
        val keyGap = 12
        val maxW = 300
        val width = MobileLandscapeChrome.pinKeyWidthDp(maxW, 3, keyGap)
        // Rows assume three columns, for example 12 keys give 4 rows; an empty grid still counts
        // as one row so the key-top calculation has a positive row count.
        val rows = (keysGl.childCount / 3).coerceAtLeast(1)
        val keysTop = MobileLandscapeChrome.pinKeysTopDp(panelH, rows, keyH, keyGap)
        // The cast requires the panel's parent to be a FrameLayout; applyMetrics makes the same
        // assumption.
        val params = panel.layoutParams as FrameLayout.LayoutParams
        params.width = dp(maxW)
        params.height = dp(panelH)
        params.gravity = Gravity.CENTER
        panel.layoutParams = params
        // The grip is hidden for the centred panel, and applyMetrics shows it again for the bottom
        // sheet.
        gripV.visibility = View.GONE
        setTopMargin(dotsLl, dp(dotsTopDp(keysTop)))
        setTopMargin(keysGl, dp(keysTop))
        resizeKeys(dp(width), dp(keyGap))
    }

    private fun dotsTopDp(keysTopDp: Int): Int {
        val titleHeaderH = dimenDp(R.dimen.anyplayer2_mobile_live_sheet_divider_top).toInt()
        val dotH = dimenDp(R.dimen.anyplayer2_mobile_lib_pin_dot).toInt()
        // Centres the dots between the header bottom and the key top, but never above the header.
        // For example, a header of 60, dot 12 and keysTop 120 give 60 + 24 = 84. With keysTop 65,
        // the formula gives 57, so max returns 60.
        return max(
            titleHeaderH,
            titleHeaderH + (keysTopDp - titleHeaderH - dotH) / 2,
        )
    }

    private fun resizeKeys(width: Int, gap: Int) {
        for (i in 0 until keysGl.childCount) {
            val key = keysGl.getChildAt(i)
            val params = key.layoutParams as GridLayout.LayoutParams
            params.width = width
            // The index maps to a column by i % 3, so only the second and third columns get a
            // start gap and only rows after the first get a top gap. This matches the three
            // columns set in buildKeys.
            params.marginStart = if (i % 3 > 0) gap else 0
            params.topMargin = if (i >= 3) gap else 0
            key.layoutParams = params
        }
    }

    private fun applyMetrics(sheetH: Int, dotsTop: Int, keysTop: Int) {
        val params = panel.layoutParams as FrameLayout.LayoutParams
        params.width = FrameLayout.LayoutParams.MATCH_PARENT
        params.height = dimen(sheetH)
        params.gravity = Gravity.BOTTOM
        panel.layoutParams = params
        gripV.visibility = View.VISIBLE
        setTopMargin(dotsLl, dimen(dotsTop))
        setTopMargin(keysGl, dimen(keysTop))
        resizeKeys(
            dimen(R.dimen.anyplayer2_mobile_lib_pin_key_w),
            dimen(R.dimen.anyplayer2_mobile_lib_pin_key_gap_x),
        )
        // resizeKeys gave later rows the horizontal gap as their top margin, so this loop must run
        // after it to replace that with the vertical gap.
        val gapY = dimen(R.dimen.anyplayer2_mobile_lib_pin_key_gap_y)
        for (i in 3 until keysGl.childCount) setTopMargin(keysGl.getChildAt(i), gapY)
    }

    private fun setTopMargin(view: View, top: Int) {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = top
        view.layoutParams = params
    }

    private fun buildDots() {
        dotsLl.removeAllViews()
        val size = dimen(R.dimen.anyplayer2_mobile_lib_pin_dot)
        val gap = dimen(R.dimen.anyplayer2_mobile_lib_pin_dot_gap)
        // The dot row has a fixed count of four views, independent of the key grid.
        for (i in 0 until 4) {
            val dot = View(act)
            val p = LinearLayout.LayoutParams(size, size)
            if (i > 0) p.marginStart = gap
            dot.layoutParams = p
            dotsLl.addView(dot)
        }
    }

    /** Точки значения: первые [MobilePinEntry.filled] — акцентные, остальные — контурные. */
    private fun updateDots() {
        // Dots with index below filled are accented. For example, filled = 2 colours dots 0 and 1
        // and leaves dots 2 and 3 outlined.
        val filled = entry.filled()
        // The radius is half the dot size in dp, passed in the same unit as the key corner radius
        // in addKey.
        val radius = dimenDp(R.dimen.anyplayer2_mobile_lib_pin_dot) / 2f
        for (i in 0 until dotsLl.childCount) {
            val color = if (i < filled) AnyPlayer2Theme.accent()
            else Utils.getColor(R.color.anyplayer2_reminder_outline)
            dotsLl.getChildAt(i).background = AnyPlayer2Focus.fill(act, radius, color)
        }
    }

    private fun buildKeys() {
        keysGl.removeAllViews()
        keysGl.columnCount = 3
        for (key in MobileLibraryPinPolicy.keys()) {
            when (key.kind) {
                MobileLibraryPinPolicy.KeyKind.DIGIT -> addKey(key.digit.toString(), null) { press(entry.digit(key.digit)) }
                MobileLibraryPinPolicy.KeyKind.ERASE -> addKey(null, R.drawable.ic_kb_delete) { press(entry.erase()) }
                MobileLibraryPinPolicy.KeyKind.SUBMIT -> addKey(null, R.drawable.ic_kb_enter_white) { press(entry.submit()) }
                else -> Unit
            }
        }
    }

    private fun addKey(label: String?, iconRes: Int?, onPress: () -> Unit) {
        val view = LayoutInflater.from(act).inflate(R.layout.item_mobile_pin_key, keysGl, false)
        val keyTv = view.findViewById<TextView>(R.id.pinKeyTv_MobileLibraryFrag)
        val keyIv = view.findViewById<ImageView>(R.id.pinKeyIv_MobileLibraryFrag)
        if (iconRes != null) {
            keyTv.visibility = View.GONE
            keyIv.visibility = View.VISIBLE
            keyIv.setImageResource(iconRes)
            // Only the submit icon gets the accent tint; any other icon, such as erase, uses the
            // secondary text colour.
            keyIv.setColorFilter(
                if (iconRes == R.drawable.ic_kb_enter_white) AnyPlayer2Theme.accent()
                else Utils.getColor(R.color.anyplayer2_text_secondary),
            )
        } else {
            keyTv.text = label
            keyTv.setTextColor(Utils.getColor(R.color.anyplayer2_text_primary))
        }
        // Icon keys use the action surface colour to set them apart from digit keys.
        val keyColor = if (iconRes != null) R.color.anyplayer2_mobile_key_action_surface
        else R.color.anyplayer2_mobile_key_surface
        view.background = AnyPlayer2Focus.fill(
            act,
            dimenDp(R.dimen.anyplayer2_mobile_lib_pin_key_radius),
            Utils.getColor(keyColor),
        )
        view.setOnClickListener { onPress() }

        val p = GridLayout.LayoutParams()
        p.width = dimen(R.dimen.anyplayer2_mobile_lib_pin_key_w)
        p.height = dimen(R.dimen.anyplayer2_mobile_lib_pin_key_h)
        // childCount is read before addView, so it is this key's position, and the gap rule
        // matches the one in resizeKeys.
        val index = keysGl.childCount
        if (index % 3 > 0) p.marginStart = dimen(R.dimen.anyplayer2_mobile_lib_pin_key_gap_x)
        if (index >= 3) p.topMargin = dimen(R.dimen.anyplayer2_mobile_lib_pin_key_gap_y)
        view.layoutParams = p
        keysGl.addView(view)
    }

    private fun press(event: MobilePinEntry.Event) {
        // Ignored presses change nothing, so the dots are not redrawn.
        if (event == MobilePinEntry.Event.IGNORED) return
        updateDots()
        // Verification runs only when the entry reports READY; other events just refresh the dots.
        if (event != MobilePinEntry.Event.READY) return
        if (AccessSettings.verifyMainPin(entry.value()) == AccessSettings.PinResult.OK) {
            onAccepted.onAnswer()
        } else {
            // The dots are redrawn after rejected so they show whatever state rejected leaves in
            // the entry.
            entry.rejected()
            updateDots()
        }
    }

    /**
     * Returns the resource size in whole pixels.
     */
    private fun dimen(res: Int): Int = act.resources.getDimensionPixelSize(res)

    /**
     * Converts dp to pixels by truncation, with at least 1 pixel; for example, 300 dp at density
     * 2.75 gives 825.
     */
    private fun dp(value: Int): Int =
        (value * act.resources.displayMetrics.density).toInt().coerceAtLeast(1)

    /**
     * Returns the resource size in dp as a float, the unit used by the landscape calculations and
     * the fill radii.
     */
    private fun dimenDp(res: Int): Float =
        act.resources.getDimension(res) / act.resources.displayMetrics.density

    private fun text(res: Int): String = IPTVApplication.getStringUI(res)
}
