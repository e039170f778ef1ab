/*
 * Shows a full-screen overlay made of a scrim and a detail card, and stays hidden until show is
 * called. Each show resizes the card for phone or tablet and fills in the icon, title and text. It
 * then renders the optional countdown bar, the toggle row and the button row, and only then makes
 * the overlay visible. A tap on the scrim, or a call to dismiss, hides the overlay, clears the
 * buttons and fires onDismiss. Title, text, toggle row, bar and buttons all take their width from
 * one content width, so their edges line up.
 */
package com.velmevik.ui.mobile

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * 移动端统一弹窗卡片：遮罩 + 详情卡片 + 可选的倒计时/开关/按钮行。
 */
class MobileDialogCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** 卡片底部按钮：[label] 为按钮文案；[enabled] 为 false 时变淡且不可点击。 */
    data class Action(val label: CharSequence, val enabled: Boolean = true, val run: () -> Unit)

    /** 卡片内的开关行：[label] 为前置文案，[checked] 为当前状态，[onToggle] 为点击后以相反状态回调。 */
    data class Check(val label: CharSequence, val checked: Boolean, val onToggle: (Boolean) -> Unit)

    /**
     * 显示入参：[countdownPercent] 不为 [NO_COUNTDOWN] 时显示倒计时进度条（按 0..100 截取），为 [NO_COUNTDOWN] 时隐藏；
     * [check] 为 null 时隐藏开关行；[buttonsInRow] 为 true 时按钮并排（平分内容宽），否则上下排列（铺满内容区）。
     */
    data class Extras(
        val countdownPercent: Int = NO_COUNTDOWN,
        val check: Check? = null,
        val buttonsInRow: Boolean = false
    )

    /**
     * These view references are assigned once in init from the inflated layout and are never
     * reassigned.
     */
    private val scrimV: View
    private val cardLl: LinearLayout
    private val iconTv: TextView
    private val titleTv: TextView
    private val textTv: TextView
    private val barFl: View
    private val fillV: View
    private val checkLl: LinearLayout
    private val checkTv: TextView
    private val checkBoxV: View
    private val actionsLl: LinearLayout

    /** 当前是否打开（可见）。 */
    val isOpen: Boolean get() = visibility == VISIBLE

    /** 关闭（[dismiss]）时调用。 */
    var onDismiss: (() -> Unit)? = null

    /**
     * The layout is inflated with attachToRoot set to true, so its children become children of
     * this FrameLayout and the findViewById calls below can find them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_mobile_dialog_card, this, true)
        scrimV = findViewById(R.id.scrimV_MobileDialog)
        cardLl = findViewById(R.id.cardLl_MobileDialog)
        iconTv = findViewById(R.id.iconTv_MobileDialog)
        titleTv = findViewById(R.id.titleTv_MobileDialog)
        textTv = findViewById(R.id.textTv_MobileDialog)
        barFl = findViewById(R.id.barFl_MobileDialog)
        fillV = findViewById(R.id.fillV_MobileDialog)
        checkLl = findViewById(R.id.checkLl_MobileDialog)
        checkTv = findViewById(R.id.checkTv_MobileDialog)
        checkBoxV = findViewById(R.id.checkV_MobileDialog)
        actionsLl = findViewById(R.id.actionsLl_MobileDialog)

        // 点遮罩关闭弹窗；点卡片本身不关闭（消费掉事件）。
        scrimV.setOnClickListener { dismiss() }
        cardLl.setOnClickListener { }
        // The overlay starts hidden, so isOpen is false and dismiss does nothing until the first
        // show.
        visibility = GONE
    }

    /** 显示卡片（无倒计时/开关、按钮上下排列）。 */
    fun show(icon: String?, title: CharSequence, text: CharSequence?, actions: List<Action>) {
        show(icon, title, text, Extras(), actions)
    }

    /**
     * This can be called while the overlay is already open. It re-renders every part and replaces
     * the buttons without firing onDismiss.
     */
    fun show(icon: String?, title: CharSequence, text: CharSequence?, extras: Extras, actions: List<Action>) {
        // Widths are recomputed on every show, so a change in tablet configuration between shows
        // is picked up.
        applyTabletWidth()
        // 图标块：有图标文字时显示（文字色与底色用主题色），无则隐藏。
        val hasIcon = !icon.isNullOrBlank()
        iconTv.visibility = if (hasIcon) VISIBLE else GONE
        if (hasIcon) {
            iconTv.text = icon
            iconTv.setTextColor(AnyPlayer2Theme.accent())
            iconTv.background = AnyPlayer2Focus.fill(
                context,
                ICON_RADIUS_DP,
                ColorUtils.setAlphaComponent(AnyPlayer2Theme.accent(), ICON_BACKDROP_ALPHA)
            )
        }
        titleTv.text = title
        textTv.text = text
        // The text is assigned even when it is blank, but a null or blank value hides the view.
        textTv.visibility = if (text.isNullOrBlank()) GONE else VISIBLE
        // 每次显示都重新设置卡片背景（表面色 + 描边）。
        cardLl.background = AnyPlayer2Focus.fill(
            context,
            CARD_RADIUS_DP,
            Utils.getColor(R.color.anyplayer2_button_surface),
            Utils.getColor(R.color.anyplayer2_reminder_outline),
            CARD_STROKE_DP
        )

        renderCountdown(extras.countdownPercent)
        renderCheck(extras.check)
        renderActions(actions, extras.buttonsInRow)
        visibility = VISIBLE
    }

    /** 按百分比（0..100）设置倒计时进度条；[NO_COUNTDOWN] 隐藏。百分比=0 为空，100 为满。 */
    private fun renderCountdown(percent: Int) {
        val show = percent != NO_COUNTDOWN
        barFl.visibility = if (show) VISIBLE else GONE
        fillV.visibility = if (show) VISIBLE else GONE
        if (!show) return
        // 每次渲染都重新设置底槽色与填充色。
        barFl.background = AnyPlayer2Focus.fill(
            context,
            BAR_RADIUS_DP,
            Utils.getColor(R.color.anyplayer2_live_channel_program_bar)
        )
        fillV.background = AnyPlayer2Focus.fill(context, BAR_RADIUS_DP, AnyPlayer2Theme.accent())
        // 填充段占底槽的 percent%（percent=100 时为全宽）。
        val fillWidth = dp(contentWidthDp()) * percent.coerceIn(0, PERCENT_FULL) / PERCENT_FULL
        val lp = fillV.layoutParams
        lp.width = fillWidth
        fillV.layoutParams = lp
    }

    /** 渲染“label + 开关”行；[check] 为 null 隐藏。 */
    private fun renderCheck(check: Check?) {
        checkLl.visibility = if (check == null) GONE else VISIBLE
        if (check == null) return
        checkTv.text = check.label
        checkBoxV.background = AnyPlayer2Focus.fill(
            context,
            CHECK_RADIUS_DP,
            if (check.checked) AnyPlayer2Theme.accent() else Utils.getColor(R.color.anyplayer2_button_surface),
            if (check.checked) AnyPlayer2Theme.accent() else Utils.getColor(R.color.anyplayer2_button_outline),
            CARD_STROKE_DP
        )
        // The box background changes only when renderCheck runs again. The toggle callback
        // receives the inverted state, and the box shows the new state only after the caller calls
        // show with an updated Check.
        checkLl.setOnClickListener { check.onToggle(!check.checked) }
    }

    /** 渲染底部按钮。[inRow] 为 true 时并排；否则上下排列。 */
    private fun renderActions(actions: List<Action>, inRow: Boolean) {
        actionsLl.orientation = if (inRow) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // Clearing first keeps repeated show calls from piling up buttons from earlier calls.
        actionsLl.removeAllViews()
        actions.forEachIndexed { i, action ->
            val button = TextView(context).apply {
                text = action.label
                gravity = Gravity.CENTER
                isSingleLine = true
                includeFontPadding = false
                setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_TEXT_SP)
                setTextColor(Utils.getColor(R.color.anyplayer2_reminder_title))
                // 背景用当前主题的按钮表面；启用/禁用共用同一表面。
                background = AnyPlayer2ButtonSurface.paint(
                    context,
                    false,
                    Utils.getColor(R.color.anyplayer2_button_surface),
                    Utils.getColor(R.color.anyplayer2_button_outline)
                )
                alpha = if (action.enabled) 1f else DISABLED_ALPHA
                isClickable = action.enabled
                // An enabled button only runs its action and does not hide the overlay. Closing it
                // is left to action.run, which can call dismiss.
                setOnClickListener(if (action.enabled) View.OnClickListener { action.run() } else null)
            }
            // 横排两等宽按钮（扣掉间距后各占一半）；竖排则按钮铺满内容区、上下排。
            val lp = if (inRow) {
                // Row buttons get a fixed width of half the content width after the gap. On a
                // phone that is (288 - 10) / 2 = 139dp each, and on a tablet (390 - 10) / 2 =
                // 190dp. Two buttons plus one gap exactly fill the content width.
                LinearLayout.LayoutParams(dp(rowButtonWidthDp(contentWidthDp())), dp(BUTTON_HEIGHT_DP))
            } else {
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(BUTTON_HEIGHT_DP))
            }
            // The gap goes between buttons only. It is a start margin in a row and a top margin in
            // a column, and the first button never gets one.
            if (i > 0) {
                if (inRow) lp.marginStart = dp(BUTTON_GAP_DP) else lp.topMargin = dp(BUTTON_GAP_DP)
            }
            actionsLl.addView(button, lp)
        }
    }

    /** 关闭弹窗（no-op 当未打开）：隐藏、清空按钮、回调 [onDismiss]。 */
    fun dismiss() {
        // The guard means onDismiss fires at most once per open, even if the scrim is tapped or
        // dismiss is called again after the overlay is hidden.
        if (!isOpen) return
        visibility = GONE
        actionsLl.removeAllViews()
        onDismiss?.invoke()
    }

    /**
     * The result is truncated to whole pixels and floored at 1, so a small dp value never
     * collapses to zero width or height.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
            .toInt().coerceAtLeast(1)

    /**
     * 手机内容宽 288dp，平板 390dp。卡片宽为内容宽加两侧内边距；标题/正文、开关行、
     * 按钮行共用同一内容宽。
     */
    private fun applyTabletWidth() {
        // The card is the content width plus padding on both sides. That gives 288 + 2 * 20 =
        // 328dp on a phone and 390 + 40 = 430dp on a tablet.
        val content = contentWidthDp()
        val card = content + CARD_PADDING_DP * 2
        val cardLp = cardLl.layoutParams
        cardLp.width = dp(card)
        cardLl.layoutParams = cardLp

        for (view in listOf(titleTv, textTv, actionsLl)) {
            val lp = view.layoutParams
            lp.width = dp(content)
            view.layoutParams = lp
        }
        // The toggle row gets the same content width as the title, text and buttons, so its label
        // and box line up with them.
        val checkLp = checkLl.layoutParams
        checkLp.width = dp(content)
        checkLl.layoutParams = checkLp

        // 倒计时槽宽同步为内容宽。
        val barLp = barFl.layoutParams
        // The bar track matches the content width, which is the same base that renderCountdown
        // uses for the fill, so percent 100 fills the track exactly.
        barLp.width = dp(content)
        barFl.layoutParams = barLp
    }

    private fun contentWidthDp(): Float {
        // The tablet check reads the current resources configuration on each call, so every caller
        // in one show sees the same answer unless the configuration changes.
        return if (MobileTabletLayout.isTablet(resources.configuration)) 390f else PHONE_CONTENT_WIDTH_DP
    }

    /**
     * The public constants and rowButtonWidthDp can be used from outside the class.
     * CONTENT_WIDTH_DP and the default argument of rowButtonWidthDp both use the phone width, not
     * the tablet width.
     */
    companion object {
        /** 倒计时不显示的占位值（百分比取值域之外）。 */
        const val NO_COUNTDOWN = -1

        @JvmField
        val PHONE_CONTENT_WIDTH_DP = 288f
        @JvmField
        val CONTENT_WIDTH_DP = PHONE_CONTENT_WIDTH_DP
        private const val CARD_PADDING_DP = 20f
        const val BUTTON_HEIGHT_DP = 48f
        private const val BUTTON_TEXT_SP = 14f
        /** 底部两按钮的水平间距（dp）；横排时两按钮各占 (内容宽 - 间距)/2。 */
        @JvmField
        val BUTTON_GAP_DP = 10f
        private const val CARD_RADIUS_DP = 14f
        private const val CARD_STROKE_DP = 1f
        private const val ICON_RADIUS_DP = 10f
        private const val BAR_RADIUS_DP = 2f
        private const val CHECK_RADIUS_DP = 4f
        /**
         * Disabled buttons keep the same surface as enabled ones and are only faded with this
         * alpha, in addition to losing their click handling.
         */
        private const val DISABLED_ALPHA = 0.4f
        /** 主题色做图标底色时的 alpha（≈ 0.16）。 */
        private const val ICON_BACKDROP_ALPHA = 0x29
        /**
         * This is the divisor that turns a 0..100 percent into a fraction of the bar width in
         * renderCountdown.
         */
        private const val PERCENT_FULL = 100

        /** 横排按钮宽：内容宽扣掉间距后平分。 */
        @JvmStatic
        @JvmOverloads
        fun rowButtonWidthDp(contentWidthDp: Float = PHONE_CONTENT_WIDTH_DP): Float =
            (contentWidthDp - BUTTON_GAP_DP) / 2f
    }
}
