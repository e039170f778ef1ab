package com.velmevik.ui.activities.base

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velmevik.R
import com.velmevik.main.mobile.MobileSurface
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy
import com.velmevik.ui.controls.AnyPlayer2Accessibility
import com.velmevik.ui.dialogs.BaseDialog
import com.velmevik.ui.mobile.MobileTabletLayout
import com.velmevik.ui.pointer.AnyPlayer2Pointer
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.pointer.PointerFocusJumpPolicy
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

import kotlin.math.roundToInt

/**
 * AnyPlayer2 message dialog host.
 *
 * The card is built from pointer-focusable buttons.
 *
 * Used for:
 *  - messages and confirmations,
 *  - progress dialogs, through [setProgress],
 *  - info dialogs with optional remote-only hints.
 *
 * Callers provide [title], [text], [buttons], and optional [hint]. Remote hints are shown only where the
 * surface shows remote hints. Custom content is placed through [contentLayoutId].
 */
abstract class AnyPlayer2MessageDlgFragment : BaseDialogFragment() {

    /** One button. [action] null dismisses the dialog. */
    class Btn @JvmOverloads constructor(val label: String, val action: (() -> Unit)? = null) {
        /**
         * This lets Java callers pass a Runnable.
         */
        constructor(label: String, action: Runnable) : this(label, { action.run() })
    }

    protected abstract fun title(): String
    protected open fun text(): String? = null
    protected open fun hint(): String? = null

    protected open fun icon(): Int? = null

    /**
     * The default close button has no action, so it dismisses.
     */
    protected open fun buttons(): List<Btn> = listOf(Btn(getStringUI(R.string.close)))

    /** A custom content layout placed between text and buttons. 0 keeps the text-only message form. */
    protected open fun contentLayoutId(): Int = 0

    protected open fun onContentCreated(content: View) {}

    protected open fun onContentClick() {}

    // Card width in dp for phone or television; the screen side margins are applied in applyCardWidth.
    protected open fun cardWidthDp(): Int = MobileTabletLayout.dialogCardWidthDp(
        phoneCard(), MobileTabletLayout.isTablet(resources.configuration),
        PHONE_CARD_W_DP, TV_CARD_W_DP
    )

    /**
     * Arranges the buttons side by side, on phone cards only.
     */
    protected open fun buttonsInRow(): Boolean = false

    /**
     * Every non-television surface, tablets included, uses the phone card.
     */
    private fun phoneCard(): Boolean = !MobileSurface.isTelevision(resources.configuration.uiMode)

    private fun remoteHint(): Boolean = MobileSurface.showsRemoteHint(resources.configuration.uiMode)

    protected open fun cardShape(cardWidthDp: Int): MessageCardShape =
        if (phoneCard()) PHONE else MessageCardShape.TV

    protected open fun cardColor(): Int = color(R.color.anyplayer2_surface_2)

    protected open fun initialIndex(items: List<Btn>): Int = 0

    /**
     * Whether the confirm key is consumed without running the selected button.
     */
    protected open fun consumeInitialConfirm(): Boolean = false

    /**
     * Aligns the title and text to start instead of centering them.
     */
    protected open fun actionCardContent(): Boolean = false

    /**
     * Back runs the last button, or dismisses the dialog when there are no buttons.
     */
    protected open fun onBack() {
        // The last button acts as the back choice.
        if (items.isEmpty()) dismiss() else runButton(items.lastIndex)
    }

    private var cardLl: LinearLayout? = null
    private var iconIv: ImageView? = null
    private var titleTv: TextView? = null
    private var textTv: TextView? = null
    private var trackFl: FrameLayout? = null
    private var fillV: View? = null
    private var percentTv: TextView? = null
    private var captionUnderTv: TextView? = null
    private var contentFl: FrameLayout? = null
    private var btnsLl: LinearLayout? = null
    private var hintDividerV: View? = null
    private var hintTv: TextView? = null
    private var items: List<Btn> = emptyList()
    private var views: List<TextView> = emptyList()
    /**
     * This is an index into [items] in declared order.
     */
    private var selected = 0
    private var pointer: AnyPlayer2PointerBridge? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_anyplayer2_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a window no views are looked up, so every later step that needs them returns
        // early.
        val win = dialog?.window ?: return
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // This keeps the soft keyboard hidden while the dialog is shown.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setBlur(win)
        view.setBackgroundColor(panelScrimColor())
        cardLl = view.findViewById(R.id.cardLl_AnyPlayer2MsgDlg)
        iconIv = view.findViewById(R.id.iconIv_AnyPlayer2MsgDlg)
        titleTv = view.findViewById(R.id.titleTv_AnyPlayer2MsgDlg)
        textTv = view.findViewById(R.id.textTv_AnyPlayer2MsgDlg)
        trackFl = view.findViewById(R.id.trackFl_AnyPlayer2MsgDlg)
        fillV = view.findViewById(R.id.fillV_AnyPlayer2MsgDlg)
        percentTv = view.findViewById(R.id.percentTv_AnyPlayer2MsgDlg)
        contentFl = view.findViewById(R.id.contentFl_AnyPlayer2MsgDlg)
        btnsLl = view.findViewById(R.id.btnsLl_AnyPlayer2MsgDlg)
        hintDividerV = view.findViewById(R.id.hintDividerV_AnyPlayer2MsgDlg)
        hintTv = view.findViewById(R.id.hintTv_AnyPlayer2MsgDlg)
        captionUnderTv = view.findViewById(R.id.captionUnderTv_AnyPlayer2MsgDlg)

        val layoutId = contentLayoutId()
        // With no custom layout, the content frame takes no space.
        contentFl?.visibility = if (layoutId == 0) View.GONE else View.VISIBLE
        if (layoutId != 0) {
            val content = LayoutInflater.from(view.context).inflate(layoutId, contentFl, false)
            contentFl?.addView(content)
            // A tap on the content goes to the same hook as confirm with no buttons.
            content.setOnClickListener { onContentClick() }
            onContentCreated(content)
        }

        applyCardWidth(phoneCard())
        cardLl?.background = AnyPlayer2Focus.fill(requireContext(), 18f, cardColor())
        trackFl?.background = AnyPlayer2Focus.fill(requireContext(), 3f, color(R.color.anyplayer2_surface_3))
        fillV?.background = AnyPlayer2Focus.fill(requireContext(), 3f, AnyPlayer2Theme.accent())

        // The initial index is clamped in build if out of range.
        build(initialIndex(buttons()))
        AnyPlayer2Motion.dialogEnter(cardLl)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Until onViewCreated has found the card there is nothing to resize or rebuild.
        if (cardLl == null) return
        applyCardWidth(phoneCard())
        // The current selection is kept across the rebuild rather than reset to the initial index.
        build(selected)
    }

    private fun applyCardWidth(phone: Boolean) {
        val card = cardLl ?: return
        val side = if (phone) PHONE_CARD_MARGIN_DP * 2 else TV_CARD_MARGIN_DP * 2
        // The card is the smaller of its declared width and the screen minus both margins, but
        // never below 280dp. At density 2 on a 600px screen with phone margins, 600 - 64 = 536 is
        // raised to 560, so min(656, 560) = 560.
        val widthPx = minOf(
            dp(cardWidthDp()),
            (resources.displayMetrics.widthPixels - dp(side)).coerceAtLeast(dp(280))
        )
        card.layoutParams = card.layoutParams.apply { width = widthPx }
        val shape = cardShape(dpOf(widthPx))
        // A shape with no padding keeps the layout's own padding.
        if (shape.padDp > 0) {
            val pad = dp(shape.padDp)
            card.setPadding(pad, pad, pad, pad)
        }
        applyTitleTop(shape)
    }

    /** Applies the shape's title gap as the title's top margin. */
    private fun applyTitleTop(shape: MessageCardShape) {
        // Shapes without a title top keep the layout's margin.
        if (shape.titleTopDp <= 0) return
        val title = titleTv ?: return
        val params = title.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val gap = dp(shape.titleGapDp())
        // Skipping an unchanged margin avoids an extra layout request.
        if (params.topMargin == gap) return
        params.topMargin = gap
        title.layoutParams = params
    }

    /** The shape is recomputed from the card's layout width each time; the fragment never caches it. */
    private fun shape(): MessageCardShape {
        val width = cardLl?.layoutParams?.width ?: dp(cardWidthDp())
        return cardShape(dpOf(width))
    }

    /**
     * Rebuilds the card from [buttons] and selects the first button.
     */
    protected fun rebuild() = build(0)

    /**
     * Replays the card's entrance motion.
     */
    protected fun playCardEntrance() = AnyPlayer2Motion.dialogEnter(cardLl)

    private fun build(cursor: Int) {
        val container = btnsLl ?: return
        items = buttons()
        // The cursor is clamped to the current buttons. Five with three buttons gives 2, and an
        // empty list gives 0.
        selected = cursor.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        titleTv?.text = title()
        text(textTv, text())
        val hintText = if (remoteHint()) hint() else null
        text(hintTv, hintText)
        hintDividerV?.visibility = if (hintText == null) View.GONE else View.VISIBLE

        // Action cards align their content to start; other cards center it.
        val gravity = if (actionCardContent()) Gravity.START else Gravity.CENTER
        titleTv?.gravity = gravity
        textTv?.gravity = gravity

        val iconRes = icon()
        iconIv?.visibility = if (iconRes == null) View.GONE else View.VISIBLE
        if (iconRes != null) {
            iconIv?.setImageDrawable(ContextCompat.getDrawable(requireContext(), iconRes))
            iconIv?.imageTintList = ColorStateList.valueOf(AnyPlayer2Theme.accent())
        }

        // build runs again on rebuild and configuration change, so old buttons are removed before
        // new ones are added.
        AnyPlayer2Accessibility.removeAllViewsSafely(container)
        container.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        val shape = shape()
        val declaredRow = phoneCard() && buttonsInRow()
        val useRow = declaredRow || shape.buttonsInRow
        container.orientation = if (useRow) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        val inflater = LayoutInflater.from(container.context)
        views = items.mapIndexed { index, btn ->
            (inflater.inflate(R.layout.item_anyplayer2_message_btn, container, false) as TextView).also {
                sizeButton(it, shape, useRow, index)
                it.text = btn.label
            }
        }
        // A declared row takes the policy's display order; otherwise the buttons keep their declared order.
        val displayOrder = if (declaredRow) {
            // Display order can differ from declared order. [selected], key navigation and
            // [runButton] keep using declared indices.
            DialogButtonsPolicy.rowOrder(views.size)
        } else {
            views.indices.toList()
        }
        displayOrder.forEachIndexed { displayIndex, index ->
            val params = views[index].layoutParams as? LinearLayout.LayoutParams
            if (useRow && params != null) {
                // The first displayed button gets no leading gap.
                params.marginStart = if (displayIndex == 0) 0 else dp(shape.buttonGapDp)
                views[index].layoutParams = params
            }
            container.addView(views[index])
        }
        AnyPlayer2Motion.allowOverflow(container, cardLl)
        bindPointer()
        render(false)
    }

    /**
     * Sizes one button to the card shape. A declared height fixes the button height, and a row divides
     * the card width between the buttons. A button without a declared height keeps wrapping.
     */
    private fun sizeButton(btn: TextView, shape: MessageCardShape, row: Boolean, index: Int) {
        val params = btn.layoutParams as? LinearLayout.LayoutParams ?: return
        if (shape.buttonHeightDp > 0) params.height = dp(shape.buttonHeightDp)
        if (row) {
            params.width = 0
            params.weight = 1f
        } else if (shape.buttonGapDp > 0) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.weight = 0f
            params.marginStart = 0
            // Only buttons after the first get the vertical gap.
            if (index > 0) params.topMargin = dp(shape.buttonGapDp)
        }
        btn.layoutParams = params
    }

    private fun bindPointer() {
        // The previous bridge is cleared so views from an earlier build keep no bindings.
        pointer?.clear()
        pointer = AnyPlayer2PointerBridge(pointerRoot()).also { bridge ->
            views.forEachIndexed { index, view ->
                bridge.bind(view, {
                    // Moving over the already selected button causes no re-render.
                    if (selected != index) {
                        selected = index
                        render(true)
                    }
                }, { runButton(index) })
            }
            // A click on the card surface runs the content click or the focused button, as the policy decides.
            bridge.bindWindowClick(cardLl) {
                when (
                    PointerFocusJumpPolicy.clickOnCard(
                        items.isNotEmpty(),
                        AnyPlayer2Pointer.isCursorVisible()
                    )
                ) {
                    PointerFocusJumpPolicy.Action.CONTENT -> onContentClick()
                    PointerFocusJumpPolicy.Action.FOCUSED_BUTTON -> runButton(selected)
                    else -> Unit
                }
            }
        }
    }

    protected fun runButton(index: Int) {
        // A null action or an index outside [items] dismisses instead. The invoked action returns
        // Unit, never null, so a real action never also dismisses.
        items.getOrNull(index)?.action?.invoke() ?: dismiss()
    }

    protected fun selectedIndex(): Int = selected

    private fun render(reveal: Boolean) {
        val muted = color(R.color.anyplayer2_text_secondary)
        // On a phone no button shows the focus frame.
        val remote = !phoneCard()
        views.forEachIndexed { index, view ->
            val focused = index == selected && remote
            view.background = AnyPlayer2ButtonSurface.paint(
                view.context, focused, color(R.color.anyplayer2_button_surface), color(R.color.anyplayer2_button_outline)
            )
            view.setTextColor(if (focused) AnyPlayer2Theme.onAccent() else muted)
            BaseDialog.renderButtonFocus(view, focused)
        }
        // Only navigation scrolls. The initial render does not.
        if (reveal) reveal(views.getOrNull(selected))
    }

    /** Asks the parents to scroll the focused button into view. */
    private fun reveal(btn: View?) {
        val target = btn ?: return
        // This is posted so the button has its laid-out size.
        target.post {
            target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), false)
        }
    }

    /**
     * Shows (progress non-null, 0..1) or hides the progress bar. [progress] null hides both the bar and the
     * caption; [caption] non-null shows it.
     *
     * [cardShape] chooses where the caption goes: in the percentage line, or under the card.
     * An under-card caption is not a child of the card, so it is shifted to rest by the card's bottom
     * edge once the card has been laid out.
     */
    protected fun setProgress(progress: Float?, caption: String? = null) {
        val show = progress != null
        trackFl?.visibility = if (show) View.VISIBLE else View.GONE
        val underCard = shape().captionUnderCard
        // The caption shows only while progress is shown.
        text(if (underCard) captionUnderTv else percentTv, if (show) caption else null)
        // The other caption view is cleared and hidden.
        text(if (underCard) percentTv else captionUnderTv, null)
        // This must follow the text() calls, since placement skips a caption that is not visible.
        if (underCard) placeCaptionUnderCard()
        val p = progress ?: return
        val track = trackFl ?: return
        val fill = fillV ?: return
        track.post {
            // This is posted so the track has its measured width. A track of 400px at 0.25 gives
            // 100px, and out-of-range progress is clamped first.
            fill.layoutParams = fill.layoutParams.apply { width = (track.width * p.coerceIn(0f, 1f)).toInt() }
            fill.requestLayout()
        }
    }

    /**
     * Shifts a visible under-card caption so it rests by the card's bottom edge.
     * The shift is posted, so the card and caption heights are known.
     */
    private fun placeCaptionUnderCard() {
        val card = cardLl ?: return
        val caption = captionUnderTv ?: return
        if (caption.visibility != View.VISIBLE) return
        val gap = dp(shape().captionGapDp)
        caption.post {
            caption.translationY = MessageCardShape.captionShiftPx(card.height, caption.height, gap)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key event is consumed, so none reaches the default dialog handling. Only key-up
        // acts, so a held key fires once on release.
        if (event.action != KeyEvent.ACTION_UP) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> onBack()
            else -> {
                // With no buttons, only a confirm key does anything, and it goes to the content
                // click. Arrow keys are ignored.
                if (items.isEmpty()) {
                    if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        onContentClick()
                    }
                    return true
                }
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Up wraps from the first button to the last. With three buttons, 0 goes
                        // to 2.
                        selected = (if (selected <= 0) items.size else selected) - 1
                        render(true)
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down wraps from the last button to the first. With three buttons, 2 goes
                        // to 0.
                        selected = if (selected >= items.size - 1) 0 else selected + 1
                        render(true)
                    }

                    // While consumeInitialConfirm() is true, confirm keys never run a button.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (!consumeInitialConfirm()) runButton(
                        selected
                    )
                }
            }
        }
        return true
    }

    private fun text(tv: TextView?, s: String?) {
        if (tv == null) return
        tv.text = s ?: ""
        tv.visibility = if (s == null) View.GONE else View.VISIBLE
    }

    /**
     * The result truncates, so 5dp at density 1.5 gives 7px.
     */
    protected fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The result truncates, so 561px at density 2 gives 280dp.
     */
    private fun dpOf(px: Int): Int = (px / resources.displayMetrics.density).toInt()

    private fun color(resId: Int): Int = ContextCompat.getColor(requireContext(), resId)

    /** The scrim alpha shrinks as the panel transparency setting grows. */
    private fun panelScrimColor(): Int {
        // Transparency 0 gives alpha 158, 50 gives 79, and 100 gives 0. Values past 100 clamp to
        // 0.
        val alpha = ((100 - AnyPlayer2Theme.panelTransparencyPercent()) * 158f / 100f).roundToInt().coerceIn(0, 255)
        return Color.argb(alpha, 10, 10, 13)
    }

    private companion object {
        /** Phone card width. */
        const val PHONE_CARD_W_DP = 328

        /** Television card width and side margin. */
        const val TV_CARD_W_DP = 430
        const val TV_CARD_MARGIN_DP = 24

        /** Phone card side margin. */
        const val PHONE_CARD_MARGIN_DP = 16

        /** Inner inset the content keeps off the card edge, and the phone button height. */
        const val PHONE_CARD_PAD_DP = 20
        const val PHONE_BTN_H_DP = 48

        /** Horizontal gap between phone buttons sharing a row, and vertical gap when stacked. */
        const val PHONE_BTN_GAP_DP = 10

        /**
         * The phone card shape.
         */
        val PHONE = MessageCardShape(
            padDp = PHONE_CARD_PAD_DP,
            buttonHeightDp = PHONE_BTN_H_DP,
            buttonGapDp = PHONE_BTN_GAP_DP,
            buttonsInRow = false,
            captionGapDp = PHONE_BTN_GAP_DP,
            titleTopDp = 0
        )
    }
}
