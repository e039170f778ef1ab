/*
 * A sheet view that collects a four-digit access PIN through an on-screen keypad and passes each
 * key press to an AccessPinController. show() stores the controller and renders it. Each key
 * handler calls the controller, then afterKey() either dismisses the sheet or re-renders it,
 * depending on whether the controller is still active. onMeasure fits the sheet and the key
 * heights to the viewport. dismiss() cancels the controller, clears it and calls onDismiss.
 */
package com.velmevik.ui.mobile.settings

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.settings.drawer.AccessPinController
import com.velmevik.ui.mobile.library.MobileLibraryPinPolicy
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2MobileSurfaces
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.math.max

/** Sheet hosting the access PIN entry. */
class MobilePinSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private companion object {
        /**
         * Corner radius for the grip handle's fill, passed to AnyPlayer2Focus.fill in render().
         */
        const val GRIP_RADIUS_DP = 2f
    }

    /**
     * Called once each time an open sheet is dismissed, after the sheet is hidden and the
     * controller is cancelled.
     */
    var onDismiss: (() -> Unit)? = null

    /**
     * Set only between show() and dismiss(). Every key handler and render() does nothing while it
     * is null.
     */
    private var controller: AccessPinController? = null

    // The layout must be inflated before the views below are looked up.
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.view_mobile_settings_pin, this, true)
    }

    private val scrimV: View = findViewById(R.id.scrimV_MobileSettingsPin)
    private val sheetCl: View = findViewById(R.id.sheetCl_MobileSettingsPin)
    private val gripV: View = findViewById(R.id.gripV_MobileSettingsPin)
    private val stepTv: TextView = findViewById(R.id.stepTv_MobileSettingsPin)
    private val fieldTv: TextView = findViewById(R.id.fieldTv_MobileSettingsPin)
    private val dotsLl: LinearLayout = findViewById(R.id.dotsLl_MobileSettingsPin)
    private val answerTv: TextView = findViewById(R.id.answerTv_MobileSettingsPin)
    private val keysGl: GridLayout = findViewById(R.id.keysGl_MobileSettingsPin)
    private val removeTv: TextView = findViewById(R.id.removeTv_MobileSettingsPin)

    init {
        scrimV.setOnClickListener { dismiss() }
        sheetCl.setOnClickListener {} // keep taps inside the sheet from dismissing
        removeTv.setOnClickListener { remove() }

        // The dots row has a live region, so accessibility services politely announce the progress
        // description that updateDots() rewrites.
        dotsLl.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        dotsLl.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        // The dots and keys are built only once. Later render() calls restyle these existing
        // children and never rebuild them. The sheet starts hidden, so isOpen stays false until
        // show().
        buildDots()
        buildKeys()
        visibility = View.GONE
    }

    /**
     * The sheet frame and key heights are set before super.onMeasure, so the changed layout params
     * count in this same measure pass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        applyFrame(availableWidth, availableHeight)
        val density = resources.displayMetrics.density
        // A viewport 500dp tall or less counts as short. For example, 900px at density 2 is 450dp,
        // which is short, so each key's minimum height is 44dp, or 88px.
        val shortViewport = availableHeight / density <= 500f
        for (i in 0 until keysGl.childCount) {
            val child = keysGl.getChildAt(i)
            val keyLabel = child.findViewById<TextView>(R.id.pinKeyTv_MobileLibraryFrag)
            val minimum = ((if (shortViewport) 44 else 52) * density + 0.5f).toInt()
            // The key height is the larger of the minimum and the label's font height plus 16dp.
            // For example, a 40px font at density 2 gives 40+32=72, so the 88px minimum wins.
            val labelHeight = (keyLabel.paint.fontMetricsInt.let { it.bottom - it.top }) +
                    (16f * density + 0.5f).toInt()
            child.layoutParams.height = max(minimum, labelHeight)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun applyFrame(availableWidth: Int, availableHeight: Int) {
        // A zero width, such as from an unspecified measure spec, leaves the previous frame in
        // place.
        if (availableWidth <= 0) return
        val density = resources.displayMetrics.density
        fun px(dp: Int): Int = (dp * density + 0.5f).toInt()
        val compactWidth = availableWidth / density < 700f
        val compactHeight = availableHeight / density <= 500f
        val margin = if (compactHeight) 8 else 24
        // On narrow screens the sheet spans the width, minus 16dp when the height is short.
        // Otherwise it is capped at 370dp. For example, 1600px at density 2 (800dp) with a tall
        // height gives min(740, 1600-96) = 740px.
        val maxWidth = if (compactWidth) {
            availableWidth - if (compactHeight) px(16) else 0
        } else {
            minOf(px(370), availableWidth - px(margin * 2))
        }.coerceAtLeast(1)
        (sheetCl.layoutParams as LayoutParams).apply {
            width = maxWidth
            // Narrow screens anchor the sheet to the bottom. On a tall narrow screen its bottom
            // margin is 0, so it sits flush with the bottom edge.
            gravity = if (compactWidth) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
            topMargin = px(margin)
            bottomMargin = if (compactWidth && !compactHeight) 0 else px(margin)
        }
        sheetCl.background = AnyPlayer2MobileSurfaces.settingsChoice(
            context, Utils.getColor(R.color.anyplayer2_live_panel),
            Utils.getColor(R.color.anyplayer2_live_panel_outline), compactWidth,
        )
        // The title size and margins shrink on short viewports, so the keypad still fits.
        val title = findViewById<TextView>(R.id.titleTv_MobileSettingsPin)
        title.textSize = if (compactHeight) 20f else if (compactWidth) 24f else 22f
        (title.layoutParams as LinearLayout.LayoutParams).topMargin =
            px(if (compactHeight) 10 else 18)
        val dotMargin = px(if (compactHeight) 4 else 12)
        (dotsLl.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = dotMargin
            bottomMargin = dotMargin
        }
    }

    val isOpen: Boolean get() = visibility == View.VISIBLE

    /**
     * The controller must be stored before render(), because render() returns early without one.
     */
    fun show(controller: AccessPinController) {
        this.controller = controller
        render()
        visibility = View.VISIBLE
    }

    fun dismiss() {
        // This guard makes repeated calls harmless, so cancel() and onDismiss run only once per
        // opening.
        if (!isOpen) return
        visibility = View.GONE
        controller?.cancel()
        controller = null
        onDismiss?.invoke()
    }

    private fun render() {
        val pin = controller ?: return
        // The flow step comes from the controller's current field label. That step then picks the
        // field text, the badge and whether the remove button shows.
        val step = MobilePinFlow.step(pin.fieldLabelRes())
        val codeTypeface = AnyPlayer2Theme.typeface(context)
        findViewById<TextView>(R.id.titleTv_MobileSettingsPin).apply {
            text = text(R.string.enter_passcode_for_channels)
            setTypeface(codeTypeface, Typeface.BOLD)
        }
        removeTv.text = text(R.string.delete_password)
        listOf(fieldTv, answerTv, removeTv).forEach { it.typeface = codeTypeface }
        stepTv.setTypeface(codeTypeface, Typeface.BOLD)
        // Children are indexed in the same order buildKeys() added them, so child i belongs to key
        // i.
        MobileLibraryPinPolicy.keys().forEachIndexed { i, key ->
            val child = keysGl.getChildAt(i)
            child.findViewById<TextView>(R.id.pinKeyTv_MobileLibraryFrag).typeface = codeTypeface
            val labelRes = when (key.kind) {
                MobileLibraryPinPolicy.KeyKind.DIGIT -> null
                MobileLibraryPinPolicy.KeyKind.ERASE -> R.string.anyplayer2_pin_key_backspace
                MobileLibraryPinPolicy.KeyKind.SUBMIT -> R.string.apply
            }
            if (labelRes != null) {
                child.findViewById<ImageView>(R.id.pinKeyIv_MobileLibraryFrag)
                    .contentDescription = text(labelRes)
            }
        }
        fieldTv.text = text(MobilePinFlow.fieldLabelRes(step))
        // The badge shows either a "step n of count" string or the controller's primary label.
        stepTv.text = when (MobilePinFlow.badge(step)) {
            MobilePinFlow.Badge.STEP -> Utils.getString(
                text(R.string.anyplayer2_mobile_pin_step),
                MobilePinFlow.number(step), MobilePinFlow.count(step),
            )
            MobilePinFlow.Badge.PRIMARY -> text(pin.primaryLabelRes())
        }
        val errorRes = pin.errorRes()
        // The answer line shows the error text only when MobilePinFlow accepts that error
        // resource. Otherwise it is empty and gone.
        answerTv.text = if (MobilePinFlow.showsAnswer(errorRes)) text(errorRes) else ""
        answerTv.visibility = if (MobilePinFlow.showsAnswer(errorRes)) View.VISIBLE else View.GONE
        removeTv.visibility = if (MobilePinFlow.showsRemove(step)) View.VISIBLE else View.GONE
        removeTv.background = AnyPlayer2ButtonSurface.paint(
            context, false, Utils.getColor(R.color.anyplayer2_button_surface),
            Utils.getColor(R.color.anyplayer2_button_outline),
        )

        // Before the first layout the width is 0, so compactWidth is true here. applyFrame()
        // repaints with the measured width on the next measure.
        val compactWidth = width / resources.displayMetrics.density < 700f
        sheetCl.background = AnyPlayer2MobileSurfaces.settingsChoice(
            context, Utils.getColor(R.color.anyplayer2_live_panel),
            Utils.getColor(R.color.anyplayer2_live_panel_outline), compactWidth,
        )
        gripV.background = AnyPlayer2Focus.fill(
            context, GRIP_RADIUS_DP, Utils.getColor(R.color.anyplayer2_reminder_outline),
        )
        updateDots()
    }

    // ---------- dots ----------
    private fun buildDots() {
        // Always exactly four dots, matching the four-digit count used in updateDots() and
        // digit().
        dotsLl.removeAllViews()
        val density = resources.displayMetrics.density
        // The dot size is 16dp rounded to pixels. For example, density 2.625 gives 42.5 + 0.5,
        // which becomes 43px.
        val d = (16 * density + 0.5f).toInt()
        val gap = (14 * density + 0.5f).toInt()
        for (i in 0 until 4) {
            val dot = View(context)
            dot.layoutParams = LinearLayout.LayoutParams(d, d).apply {
                if (i > 0) marginStart = gap
            }
            dotsLl.addView(dot)
        }
    }

    private fun updateDots() {
        // With no controller, filled is 0, so every dot is drawn in the outline color.
        val filled = controller?.filled() ?: 0
        dotsLl.contentDescription = Utils.getString(
            text(R.string.anyplayer2_settings_pin_progress), filled, 4,
        )
        val radius = 8f
        for (i in 0 until dotsLl.childCount) {
            // Dots with an index below filled use the accent color. For example, filled = 2 colors
            // dots 0 and 1.
            val color = if (i < filled) AnyPlayer2Theme.accent()
            else Utils.getColor(R.color.anyplayer2_reminder_outline)
            dotsLl.getChildAt(i).background = AnyPlayer2Focus.fill(context, radius, color)
        }
    }

    // ---------- keys ----------
    private fun buildKeys() {
        keysGl.removeAllViews()
        // Keys fill the grid row by row, three per row, in the order that
        // MobileLibraryPinPolicy.keys() returns them.
        keysGl.columnCount = 3
        MobileLibraryPinPolicy.keys().forEach { key ->
            when (key.kind) {
                MobileLibraryPinPolicy.KeyKind.DIGIT -> addKey(
                    label = key.digit.toString(), iconRes = null,
                ) { digit(key.digit) }
                MobileLibraryPinPolicy.KeyKind.ERASE -> addKey(
                    label = null, iconRes = R.drawable.ic_kb_delete,
                ) { erase() }
                MobileLibraryPinPolicy.KeyKind.SUBMIT -> addKey(
                    label = null, iconRes = R.drawable.ic_kb_enter_white,
                ) { submit() }
            }
        }
    }

    private fun addKey(label: String?, iconRes: Int?, onPress: () -> Unit) {
        val child = LayoutInflater.from(context)
            .inflate(R.layout.item_mobile_pin_key, keysGl, false)
        val keyLabel = child.findViewById<TextView>(R.id.pinKeyTv_MobileLibraryFrag)
        keyLabel.textSize = 17f
        val keyIcon = child.findViewById<ImageView>(R.id.pinKeyIv_MobileLibraryFrag)
        // A key with an icon is an action key. Only the submit icon gets the accent tint and the
        // "apply" description. Any other icon is treated as backspace.
        if (iconRes != null) {
            val isSubmit = iconRes == R.drawable.ic_kb_enter_white
            keyLabel.visibility = View.GONE
            keyIcon.visibility = View.VISIBLE
            keyIcon.setImageResource(iconRes)
            keyIcon.setColorFilter(
                if (isSubmit) AnyPlayer2Theme.accent()
                else Utils.getColor(R.color.anyplayer2_text_secondary)
            )
            keyIcon.contentDescription = text(
                if (isSubmit) R.string.apply else R.string.anyplayer2_pin_key_backspace
            )
        } else {
            keyLabel.text = label
            keyLabel.setTextColor(Utils.getColor(R.color.anyplayer2_text_primary))
        }
        child.background = AnyPlayer2Focus.fill(
            context,
            dimenDp(R.dimen.anyplayer2_mobile_lib_pin_key_radius),
            Utils.getColor(
                if (iconRes != null) R.color.anyplayer2_mobile_key_action_surface
                else R.color.anyplayer2_mobile_key_surface
            ),
        )
        child.setOnClickListener { onPress() }
        // The position comes from childCount before this key is added. For example, the fifth key
        // (childCount 4) goes to column 1 of row 1, with an end margin because its column is below
        // 2 and a top margin because it is not in the first row. Width 0 with weight 1 shares each
        // row equally.
        val lp = GridLayout.LayoutParams().apply {
            width = 0
            height = LayoutParams.WRAP_CONTENT
            columnSpec = GridLayout.spec(keysGl.childCount % 3, 1f)
            rowSpec = GridLayout.spec(keysGl.childCount / 3)
            val margin = (6 * resources.displayMetrics.density + 0.5f).toInt()
            if (keysGl.childCount % 3 < 2) marginEnd = margin
            if (keysGl.childCount >= 3) topMargin = margin
        }
        child.layoutParams = lp
        keysGl.addView(child)
    }

    // ---------- key handling ----------
    private fun digit(d: Int) {
        val pin = controller ?: return
        // When MobilePinFlow says entry restarts, for example after an error, the digits already
        // entered are erased first, so this digit starts a fresh PIN.
        if (MobilePinFlow.restartsEntry(pin.filled(), pin.errorRes())) {
            repeat(pin.filled()) { pin.erase() }
        }
        pin.digit(d)
        val step = MobilePinFlow.step(pin.fieldLabelRes())
        // On steps that allow it, the fourth digit submits at once. Other steps wait for the
        // submit key.
        if (pin.filled() >= 4 && MobilePinFlow.submitsOnFourthDigit(step)) {
            pin.submit()
        }
        afterKey()
    }

    private fun erase() {
        controller?.erase()
        afterKey()
    }

    private fun submit() {
        controller?.submit()
        afterKey()
    }

    private fun remove() {
        controller?.remove()
        afterKey()
    }

    private fun afterKey() {
        // An inactive or missing controller closes the sheet through dismiss(), which also cancels
        // it. Otherwise the sheet re-renders with the controller's new state.
        if (controller?.isActive != true) dismiss() else render()
    }

    // ---------- helpers ----------
    private fun dimen(res: Int) = resources.getDimensionPixelSize(res)
    /**
     * Turns a dimension back into dp for AnyPlayer2Focus.fill. For example, 24px at density 2
     * gives 12.
     */
    private fun dimenDp(res: Int) = resources.getDimension(res) / resources.displayMetrics.density
    /**
     * Strings come from the application's UI string lookup, not from this view's resources.
     */
    private fun text(res: Int): String = IPTVApplication.getStringUI(res)
}
