/*
 * Shows one reusable overlay sheet in three modes: radio-style pick lists (show, update), action
 * lists (showActions) and reports with intro, summary, progress bar and buttons (showReport). Each
 * opener resets the header layout, clears what another mode left behind, rebuilds the rows in
 * buildRows, repaints and then becomes visible. dismiss hides the sheet and then calls onDismiss.
 * Placement is decided at measure time by applyFrame in one of three ways: settings-choice style,
 * a fixed Panel card, or the default bottom drawer. setPanel and applyParts set per-section
 * margins, and settingsFrameWidth caches the last settings-style viewport, with -1 forcing a
 * recompute.
 */
package com.velmevik.ui.mobile

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2MobileSurfaces
import com.velmevik.ui.theme.AnyPlayer2Theme

import kotlin.math.min

/**
 * 手机/平板「点选类」弹层：标题 + 当前项 + 说明 + 可选预览 + 选项行，报告式另带摘要、进度条与按钮条。
 *
 * 无 [Panel] 时为底部抽屉（带抓手与遮罩）；有 [Panel] 时按其定位字贴右下；设置选择框样式按视口定宽与停靠。
 */
class MobileChoiceSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /** 一行选项。[value] 为右侧值文本；[accented] = 强调色显示、不画单选点；[enabled] = false 置灰；[onLongClick] 非空则行上可长按；[section] = 段落小标题；[readOnly] = 纯文本行：不可点、不画圆点。 */
    data class Item(
        val label: String,
        val value: String = "",
        val accented: Boolean = false,
        val enabled: Boolean = true,
        val onLongClick: (() -> Boolean)? = null,
        val section: Boolean = false,
        val readOnly: Boolean = false
    )

    /** 报告式底部按钮。 */
    data class Action(val label: CharSequence, val enabled: Boolean = true, val run: () -> Unit)

    /**
     * 卡片定位参数（像素）：宽、贴边距、左右内边距、行区内边距、标题顶距、分割线顶距、正文顶距、行区底垫。
     * 不传＝底部抽屉。
     */
    data class Panel(
        val widthPx: Int,
        val edgePx: Int,
        val sidePadPx: Int,
        val rowPadPx: Int,
        val titleTopPx: Int,
        val dividerTopPx: Int,
        val bodyTopPx: Int,
        val bottomPadPx: Int
    )

    /** 行上方预览：说明文字 [caption] + 往缩略框里绘制的 [paint]。 */
    data class Preview(val caption: CharSequence, val paint: (FrameLayout) -> Unit)

    private val scrimV: View
    private val sheetLl: LinearLayout
    private val gripV: View
    private val headerLl: View
    private val separatorV: View
    private val rowsSv: View
    private val titleTv: TextView
    private val chosenTv: TextView
    private val introTv: TextView
    private val previewFl: FrameLayout
    private val previewTv: TextView
    private val miniFl: FrameLayout
    private val rowsLl: LinearLayout
    private val hintTv: TextView
    private val summaryTv: TextView
    private val barPb: ProgressBar
    private val actionsLl: LinearLayout

    /**
     * Null means the default bottom drawer. Only setPanel changes it, and data-class equality
     * makes an identical Panel a no-op.
     */
    private var panel: Panel? = null
    /**
     * True while the open list uses settings-choice style. show copies it from
     * useNicePlayerSettingsChoices, and resetSettingsChoiceFrame clears it. applyFrame checks it
     * before the panel, so this style wins over a Panel.
     */
    private var settingsChoiceFrame = false

    /** 为 true 时点选类清单用设置选择框样式（居中/贴底卡片 + 设置选择行）。 */
    var useNicePlayerSettingsChoices = false
    /**
     * Viewport and font scale at the last settings-style layout. applyParts and paint set the
     * width to -1 so the next measure cannot hit the cache.
     */
    private var settingsFrameWidth = -1
    private var settingsFrameHeight = -1
    private var settingsFrameFontScale = -1f

    /** 当前弹层是否在显示。 */
    val isOpen: Boolean get() = visibility == VISIBLE

    /** 弹层自行收起时通知宿主。 */
    var onDismiss: (() -> Unit)? = null

    init {
        // attachToRoot is true, so the inflated views become children of this FrameLayout and the
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_mobile_choice_sheet, this, true)
        scrimV = findViewById(R.id.scrimV_MobileSheet)
        sheetLl = findViewById(R.id.sheetLl_MobileSheet)
        gripV = findViewById(R.id.gripV_MobileSheet)
        headerLl = findViewById(R.id.headerLl_MobileSheet)
        separatorV = findViewById(R.id.separatorV_MobileSheet)
        rowsSv = findViewById(R.id.rowsSv_MobileSheet)
        titleTv = findViewById(R.id.titleTv_MobileSheet)
        chosenTv = findViewById(R.id.chosenTv_MobileSheet)
        introTv = findViewById(R.id.introTv_MobileSheet)
        previewFl = findViewById(R.id.previewFl_MobileSheet)
        previewTv = findViewById(R.id.previewTv_MobileSheet)
        miniFl = findViewById(R.id.miniFl_MobileSheet)
        rowsLl = findViewById(R.id.rowsLl_MobileSheet)
        hintTv = findViewById(R.id.hintTv_MobileSheet)
        summaryTv = findViewById(R.id.summaryTv_MobileSheet)
        barPb = findViewById(R.id.barPb_MobileSheet)
        actionsLl = findViewById(R.id.actionsLl_MobileSheet)

        // 点遮罩收起；点卡片不穿透到遮罩。
        scrimV.setOnClickListener { dismiss() }
        // The empty listener makes the card clickable, so taps on its background are consumed here
        // instead of reaching the scrim behind it.
        sheetLl.setOnClickListener { /* 吞掉，不穿透到遮罩 */ }
        // Starts hidden; only the show methods make it visible.
        visibility = GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The sheet's layout params are rewritten before super.onMeasure, so the children are
        // measured with the new width, gravity and margins in this same pass.
        applyFrame(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** 弹层定位/尺寸：设置选择框按视口定宽与停靠；panel 非空＝贴右下卡片；否则底部抽屉。 */
    private fun applyFrame(viewportW: Int, viewportH: Int) {
        // A zero width is skipped, so nothing is derived from an empty viewport.
        if (viewportW <= 0) return
        val density = resources.displayMetrics.density
        val lp = sheetLl.layoutParams as LayoutParams
        if (settingsChoiceFrame) {
            val fontScale = resources.configuration.fontScale
            // When the viewport and font scale match the cached values, nothing is rewritten, so
            // repeated measures stay cheap.
            if (settingsFrameWidth == viewportW && settingsFrameHeight == viewportH &&
                settingsFrameFontScale == fontScale
            ) return
            settingsFrameWidth = viewportW
            settingsFrameHeight = viewportH
            settingsFrameFontScale = fontScale

            // Example: 1080px at density 3 is 360dp, so the viewport is compact; 2000px at density
            // 2 is 1000dp, so it is not. The height test works the same way: 500dp or less counts
            // as short.
            val compactWidth = viewportW / density < 700f
            val shortViewport = viewportH / density <= 500f
            // Short viewports use an 8dp margin; all others use 24dp.
            val marginDp = when {
                shortViewport -> 8
                compactWidth -> 24
                else -> 24
            }
            // On wide viewports the card is 440dp, capped by the viewport minus both margins; at
            // 1000dp that is min(440, 952) = 440dp. On compact viewports it is full width, or 16dp
            // narrower when the viewport is also short.
            lp.width = if (!compactWidth) {
                min(dp(440), viewportW - dp(marginDp * 2))
            } else {
                viewportW - if (shortViewport) dp(16) else 0
            }
            // Compact cards dock to the bottom centre; wide cards are centred on both axes.
            lp.gravity = if (compactWidth) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            else Gravity.CENTER
            lp.topMargin = dp(marginDp)
            // A compact, non-short card sits flush on the bottom edge. Every other case keeps the
            // margin below as well.
            lp.bottomMargin = if (compactWidth && !shortViewport) 0 else dp(marginDp)
            lp.leftMargin = 0
            lp.rightMargin = 0
            // In this style the grip is always hidden and the scrim always shown, whatever
            // applyParts set for the panel.
            gripV.visibility = GONE
            scrimV.visibility = VISIBLE

            // applyPart derives widths from lp.width, so it must run after the width is set above.
            // The rows get 16dp side margins, no top margin and 14dp of bottom padding.
            val side = dp(if (compactWidth) 16 else 20)
            applyPart(lp, headerLl, side, dp(if (shortViewport) 10 else 18))
            applyPart(lp, separatorV, side, dp(if (shortViewport) 10 else 14))
            applyPart(lp, rowsSv, dp(16), 0)
            rowsSv.setPadding(0, 0, 0, dp(14))

            // The header becomes a vertical stack: a full-width multi-line title with the current
            // item wrapping below it, 4dp lower. resetSettingsChoiceFrame undoes each of these
            // settings.
            val header = headerLl as LinearLayout
            header.orientation = LinearLayout.VERTICAL
            val titleLp = titleTv.layoutParams as LinearLayout.LayoutParams
            titleLp.width = LayoutParams.MATCH_PARENT
            titleLp.weight = 0f
            titleTv.isSingleLine = false
            titleTv.ellipsize = null
            // Short is tested first, so a short compact viewport gets 20sp rather than 24sp.
            titleTv.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                when {
                    shortViewport -> 20f
                    compactWidth -> 24f
                    else -> 22f
                }
            )
            val choseLp = chosenTv.layoutParams as LinearLayout.LayoutParams
            choseLp.width = LayoutParams.MATCH_PARENT
            choseLp.weight = 0f
            choseLp.marginStart = 0
            choseLp.topMargin = dp(4)
            chosenTv.gravity = Gravity.START
            chosenTv.isSingleLine = false
            chosenTv.ellipsize = null
            // The card background depends on the compact flag. paint overwrites it, which is why
            // paint also clears the cache so this runs again.
            sheetLl.background = AnyPlayer2MobileSurfaces.settingsChoice(
                context,
                Utils.getColor(R.color.anyplayer2_live_panel),
                Utils.getColor(R.color.anyplayer2_live_panel_outline),
                compactWidth
            )
            // Returning here skips the panel and drawer branches entirely.
            return
        }
        // The panel card has a fixed width and is pinned bottom-end, with edgePx on the top, right
        // and bottom. The left margin is left as it is.
        panel?.let {
            lp.width = it.widthPx
            lp.gravity = Gravity.BOTTOM or Gravity.END
            lp.topMargin = it.edgePx
            lp.rightMargin = it.edgePx
            lp.bottomMargin = it.edgePx
            return
        }
        // The drawer width is the viewport minus twice the MobileColumn side padding. The top
        // margin from sheetPeekPx limits how far the bottom-anchored card can grow upwards.
        val colW = viewportW - MobileColumn.sidePaddingPx(viewportW, density) * 2
        lp.width = colW
        lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        lp.topMargin = MobileColumn.sheetPeekPx(density)
        lp.rightMargin = 0
        lp.bottomMargin = 0
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.625 gives 26.25 + 0.5, which truncates to 26.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun applyPart(
        sheetLp: LayoutParams,
        view: View,
        sideMargin: Int,
        topMargin: Int
    ) {
        // The params are changed in place without calling setLayoutParams. This is enough because
        // the call runs inside onMeasure, before the children are measured.
        val lp = view.layoutParams as LinearLayout.LayoutParams
        // Width is the card width minus both side margins, clamped so it never goes below 0.
        lp.width = (sheetLp.width - sideMargin * 2).coerceAtLeast(0)
        lp.marginStart = sideMargin
        lp.topMargin = topMargin
    }

    /** 换定位参数后重排；与当前相同则不动。 */
    fun setPanel(p: Panel?) {
        if (panel == p) return
        panel = p
        // applyParts updates section margins, and requestLayout makes onMeasure run applyFrame
        // again for the new placement.
        applyParts()
        requestLayout()
    }

    /** 按 [panel] 定板内条纹/行的左右内边距、顶距与行区底垫（panel 为 null＝默认底部抽屉取值，切回时还原）。 */
    private fun applyParts() {
        // Clears the settings cache so a settings-style list laid out later is recomputed over
        // these values.
        settingsFrameWidth = -1
        val p = panel
        gripV.visibility = if (p == null) VISIBLE else GONE
        scrimV.visibility = if (p == null) VISIBLE else GONE
        if (p == null) {
            // Drawer defaults in dp: 26*2 + 308 and 12*2 + 336 both come to 360, so the header,
            // divider, summary and bar share one inset column, while the rows and actions use a
            // wider one.
            setPart(headerLl, left = 26, top = 10, width = 308)
            setPart(separatorV, left = 26, top = 14, width = 308)
            setPart(rowsSv, left = 12, top = 0, width = 336)
            rowsSv.setPadding(0, 0, 0, Utils.dpToPixels(28))
            setPart(summaryTv, left = 26, top = 6, width = 308)
            setPart(barPb, left = 26, top = 8, width = 308)
            setPart(actionsLl, left = 12, top = 12, width = 336)
            return
        }
        // Example separator margin: dividerTopPx 60, titleTopPx 16 and 22dp at density 2 (44px)
        // give 60 - 16 - 44 = 0.
        setPartPx(headerLl, p.sidePadPx, p.titleTopPx, p.widthPx - p.sidePadPx * 2)
        // 分割线顶距＝分割线位距减去标题顶距与 22dp 表头高。
        setPartPx(separatorV, p.sidePadPx, p.dividerTopPx - p.titleTopPx - Utils.dpToPixels(22), p.widthPx - p.sidePadPx * 2)
        setPartPx(rowsSv, p.rowPadPx, 0, p.widthPx - p.rowPadPx * 2)
        rowsSv.setPadding(0, 0, 0, p.bottomPadPx)
        setPartPx(summaryTv, p.sidePadPx, Utils.dpToPixels(6), p.widthPx - p.sidePadPx * 2)
        setPartPx(barPb, p.sidePadPx, Utils.dpToPixels(8), p.widthPx - p.sidePadPx * 2)
        setPartPx(actionsLl, p.rowPadPx, Utils.dpToPixels(12), p.widthPx - p.rowPadPx * 2)
    }

    /**
     * Converts the dp literals to pixels. setPartPx then reassigns layoutParams, which requests a
     * new layout.
     */
    private fun setPart(view: View, left: Int, top: Int, width: Int) =
        setPartPx(view, Utils.dpToPixels(left), Utils.dpToPixels(top), Utils.dpToPixels(width))

    private fun setPartPx(view: View, left: Int, top: Int, width: Int) {
        val lp = view.layoutParams as LinearLayout.LayoutParams
        lp.marginStart = left
        lp.topMargin = top
        lp.width = width
        view.layoutParams = lp
    }

    /** 行区顶距（dp）：无 panel 取默认值，否则按正文与分割线的间距折算。 */
    private fun rowsTopDp(): Int {
        val p = panel ?: return ROWS_TOP_DP
        // Example: bodyTopPx 120 and dividerTopPx 98 at density 2 give round(11) - 1 = 10dp.
        return Math.round((p.bodyTopPx - p.dividerTopPx) / resources.displayMetrics.density) - 1
    }

    /** 退出设置选择框样式：表头回横排、标题与当前项单行，再按 [panel] 重排各段。 */
    private fun resetSettingsChoiceFrame() {
        // Acts only when the settings style is active, so repeated calls do not rerun applyParts.
        if (!settingsChoiceFrame) return
        settingsChoiceFrame = false
        val header = headerLl as LinearLayout
        header.orientation = LinearLayout.HORIZONTAL
        val titleLp = titleTv.layoutParams as LinearLayout.LayoutParams
        titleLp.width = LayoutParams.WRAP_CONTENT
        titleLp.weight = 0f
        titleTv.isSingleLine = true
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        val choseLp = chosenTv.layoutParams as LinearLayout.LayoutParams
        choseLp.width = 0
        choseLp.weight = 1f
        choseLp.marginStart = Utils.dpToPixels(12)
        choseLp.topMargin = 0
        chosenTv.gravity = Gravity.END
        chosenTv.isSingleLine = true
        chosenTv.ellipsize = TextUtils.TruncateAt.END
        // Restores the section margins and widths that applyFrame overwrote in settings style.
        applyParts()
    }

    /** 打开单选清单：[chosen] 当前选项名（无则留空），[selected] 高亮的下标；点选回调 [onPick]。 */
    fun show(title: String, chosen: String, items: List<Item>, selected: Int, onPick: (Int) -> Unit) =
        show(title, chosen, items, selected, hint = null, onPick = onPick)

    /** 同上＋列表之上的说明行 [hint]。 */
    fun show(title: String, chosen: String, items: List<Item>, selected: Int, hint: String?, onPick: (Int) -> Unit) =
        show(title, chosen, items, selected, hint, null, onPick)

    /** 同上＋可选上方[preview]缩略图。 */
    fun show(title: String, chosen: String, items: List<Item>, selected: Int, hint: String?, preview: Preview?, onPick: (Int) -> Unit) {
        // Reset must run before the flag is copied, because it acts only while settingsChoiceFrame
        // is still true. When the flag stays true, the header keeps its settings layout.
        if (!useNicePlayerSettingsChoices) resetSettingsChoiceFrame()
        settingsChoiceFrame = useNicePlayerSettingsChoices
        titleTv.text = title
        chosenTv.text = chosen
        chosenTv.visibility = if (chosen.isEmpty()) GONE else VISIBLE
        setHint(hint)
        clearReport()   // 复用同一弹层，报告态留下的说明/按钮须整段清掉
        setPreview(preview)
        // Rows are built after clearReport and setPreview because buildRows reads the preview and
        // intro visibility to pick its top margin.
        buildRows(items, selected, ROW_HEIGHT_DP, showMarks = true, onPick)
        // paint also clears the settings cache, so the next measure reapplies the frame for this
        // content.
        paint()
        visibility = VISIBLE
    }

    /** 打开动作清单——行高 [rowHeightDp]、不画单选点，只点行执行。 */
    fun showActions(
        title: String,
        chosen: String,
        hint: String?,
        items: List<Item>,
        rowHeightDp: Int,
        onPick: (Int) -> Unit
    ) {
        // Action lists always use the default header layout, even when
        // useNicePlayerSettingsChoices is true.
        resetSettingsChoiceFrame()
        titleTv.text = title
        chosenTv.text = chosen
        chosenTv.visibility = if (chosen.isEmpty()) GONE else VISIBLE
        setHint(hint)
        clearReport()
        setPreview(null)
        // A selection of -1 highlights no row. With marks off, every mark is INVISIBLE, so it
        // still takes space and labels stay aligned with pick lists.
        buildRows(items, -1, rowHeightDp, showMarks = false, onPick)
        paint()
        visibility = VISIBLE
    }

    /** 打开报告式：标题+说明+行+进度/摘要+按钮条；[running] = 显示不确定进度条。行不响应点选。 */
    fun showReport(title: String, intro: String?, items: List<Item>, rowHeightDp: Int, summary: String?, running: Boolean, actions: List<Action>) {
        // Report mode does not call clearReport; instead it overwrites the intro, summary, bar and
        // actions below.
        resetSettingsChoiceFrame()
        titleTv.text = title
        chosenTv.visibility = GONE
        setHint(null)
        // The intro is set before buildRows, and the preview is cleared before it too, so a shown
        // intro gives the rows a 6dp top margin.
        setText(introTv, intro)
        setText(summaryTv, summary)
        barPb.visibility = if (running) VISIBLE else GONE
        // 进度条染强调色。
        barPb.indeterminateTintList = ColorStateList.valueOf(AnyPlayer2Theme.accent())
        setPreview(null)
        // Enabled, non-read-only rows still get a click listener, but the callback ignores the
        // index.
        buildRows(items, -1, rowHeightDp, showMarks = false) { _ -> }
        buildActions(actions)
        paint()
        visibility = VISIBLE
    }

    /** 收起弹层并通知宿主。 */
    fun dismiss() {
        // This guard stops onDismiss firing again, for example on a scrim tap when the sheet is
        // already hidden.
        if (!isOpen) return
        visibility = GONE
        // Called after hiding, so the host sees isOpen as false inside the callback.
        onDismiss?.invoke()
    }

    /** 弹层已开时刷新当前项、选中位与行。 */
    fun update(chosen: String, items: List<Item>, selected: Int, onPick: (Int) -> Unit) =
        update(chosen, items, selected, null, onPick)

    /** 同上＋刷新说明行。 */
    fun update(chosen: String, items: List<Item>, selected: Int, hint: String?, onPick: (Int) -> Unit) {
        // Does nothing while closed. It leaves the title, preview and frame mode unchanged and
        // always uses 48dp rows with marks.
        if (!isOpen) return
        chosenTv.text = chosen
        chosenTv.visibility = if (chosen.isEmpty()) GONE else VISIBLE
        setHint(hint)
        clearReport()   // 同 show：复用弹层，刷新前清掉残留的报告说明/按钮
        buildRows(items, selected, ROW_HEIGHT_DP, showMarks = true, onPick)
        paint()
    }

    /** 就地刷新已开弹层的行值：行数一致才更新并返回 true，否则不动。 */
    fun updateValues(values: List<String>): Boolean {
        // Compared with rowsLl children, which include section headers. Values are matched by
        // position, and section views have no value text, so the safe call skips them.
        if (!isOpen || values.size != rowsLl.childCount) return false
        values.forEachIndexed { i, v -> rowsLl.getChildAt(i).findViewById<TextView>(R.id.valueTv_MobileChoice)?.text = v }
        return true
    }

    private fun setPreview(preview: Preview?) {
        // The thumbnail frame is emptied each time, so paint always draws into an empty container
        // and a null preview leaves nothing behind.
        miniFl.removeAllViews()
        if (preview == null) { previewFl.visibility = GONE; return }
        previewFl.visibility = VISIBLE
        previewFl.background = AnyPlayer2Focus.fill(
            context,
            PREVIEW_RADIUS_DP,
            Utils.getColor(R.color.anyplayer2_live_panel),
            Utils.getColor(R.color.anyplayer2_live_panel_outline),
            PREVIEW_OUTLINE_DP
        )
        previewTv.text = preview.caption
        // The callback adds its own content to miniFl. The card border is already set on
        // previewFl.
        preview.paint(miniFl)
    }

    /** 设置说明行（有则显、无则收）。 */
    private fun setHint(hint: String?) {
        hintTv.text = hint ?: ""
        // Only null or empty text hides the hint, so whitespace still shows. setText below hides
        // blank text as well.
        hintTv.visibility = if (hint.isNullOrEmpty()) GONE else VISIBLE
    }

    /** 清掉报告式残留（说明/摘要/进度/按钮条）——同一弹层被两种形态复用。 */
    private fun clearReport() {
        setText(introTv, null)
        setText(summaryTv, null)
        barPb.visibility = GONE
        actionsLl.removeAllViews()
        actionsLl.visibility = GONE
    }

    /** 说明/摘要行：有内容才显、无则收。 */
    private fun setText(tv: TextView, text: CharSequence?) {
        tv.text = text
        // Hides on null, empty or whitespace-only text.
        tv.visibility = if (text.isNullOrBlank()) GONE else VISIBLE
    }

    /** 重建选项行：[showMarks] 画单选圆点（点选类）；不画＝动作清单；[onPick] 点行回调下标。 */
    private fun buildRows(
        items: List<Item>,
        selected: Int,
        rowHeightDp: Int,
        showMarks: Boolean,
        onPick: (Int) -> Unit
    ) {
        // The preview margin (10dp) takes precedence over the intro margin (6dp); otherwise
        // rowsTopDp is used. The margin is changed in place, and the view changes here trigger a
        // layout.
        rowsLl.removeAllViews()
        (rowsLl.layoutParams as LinearLayout.LayoutParams).topMargin =
            Utils.dpToPixels(
                when {
                    previewFl.visibility == VISIBLE -> ROWS_AFTER_PREVIEW_TOP_DP
                    introTv.visibility == VISIBLE -> ROWS_AFTER_INTRO_TOP_DP
                    else -> rowsTopDp()
                }
            )
        val inflater = LayoutInflater.from(context)
        items.forEachIndexed { i, item ->
            if (item.section) {
                val sec = inflater.inflate(R.layout.item_mobile_sheet_section, rowsLl, false)
                sec.findViewById<TextView>(R.id.titleTv_MobileSheetSection).text = item.label
                rowsLl.addView(sec)
                return@forEachIndexed
            }
            val itemRow = if (useNicePlayerSettingsChoices && showMarks && !item.readOnly) {
                NicePlayerSettingsChoiceRow.create(rowsLl)
            } else {
                inflater.inflate(R.layout.item_mobile_choice_row, rowsLl, false)
            }
            // Settings rows are used only in settings style, for marked lists and rows that are
            // not read-only. Their height is left to the row's own layout.
            val settingsChoiceRow = useNicePlayerSettingsChoices && showMarks && !item.readOnly
            if (!settingsChoiceRow) {
                itemRow.layoutParams.height = Utils.dpToPixels(rowHeightDp)
            }
            val label = itemRow.findViewById<TextView>(R.id.labelTv_MobileChoice)
            label.text = item.label
            label.setTextColor(
                if (item.accented) {
                    AnyPlayer2Theme.accent()
                } else {
                    Utils.getColor(R.color.anyplayer2_reminder_title)
                }
            )
            itemRow.findViewById<TextView>(R.id.valueTv_MobileChoice).text = item.value
            if (settingsChoiceRow) {
                label.typeface = AnyPlayer2Theme.typeface(context)
                itemRow.findViewById<TextView>(R.id.valueTv_MobileChoice).apply {
                    visibility = if (item.value.isEmpty()) GONE else VISIBLE
                    typeface = AnyPlayer2Theme.typeface(context)
                }
            }
            // Marks by case: settings rows show their selected state; read-only rows drop the
            // mark; marked lists show a radio, INVISIBLE if accented; action and report rows keep
            // an INVISIBLE mark. Accented rows never show as selected, so with selected = 2 and
            // item 2 accented, nothing is highlighted.
            val mark = itemRow.findViewById<View>(R.id.markV_MobileChoice)
            if (settingsChoiceRow) {
                NicePlayerSettingsChoiceRow.selected(
                    itemRow,
                    !item.accented && i == selected,
                    AnyPlayer2Theme.accent()
                )
            } else if (item.readOnly) {
                mark.visibility = GONE
            } else if (showMarks) {
                if (!item.accented) {
                    mark.visibility = VISIBLE
                    mark.background = AnyPlayer2MobileSurfaces.radio(context, i == selected)
                } else {
                    mark.visibility = INVISIBLE
                }
            } else {
                mark.visibility = INVISIBLE
            }
            // Disabled rows are still added, dimmed to 0.4 and left without click or long-click
            // listeners.
            itemRow.alpha = if (item.enabled) 1f else DISABLED_ALPHA
            itemRow.isClickable = item.enabled && !item.readOnly
            if (item.enabled && !item.readOnly) {
                itemRow.setOnClickListener { onPick(i) }
                // A long click is attached only to rows that accept clicks. The callback's Boolean
                // is returned to the view as the consumed flag.
                item.onLongClick?.let { cb -> itemRow.setOnLongClickListener { cb() } }
            }
            rowsLl.addView(itemRow)
        }
    }

    /** 重建报告式底部按钮条：有按钮才显、无则收；禁用按钮半透且不可点。 */
    private fun buildActions(actions: List<Action>) {
        actionsLl.removeAllViews()
        // With no actions, the bar is collapsed and the loop is skipped.
        actionsLl.visibility = if (actions.isEmpty()) GONE else VISIBLE
        if (actions.isEmpty()) return
        actions.forEachIndexed { i, action ->
            val btn = TextView(context).apply {
                text = action.label
                gravity = Gravity.CENTER
                isSingleLine = true
                includeFontPadding = false
                setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_TEXT_SP)
                setTextColor(Utils.getColor(R.color.anyplayer2_reminder_title))
                background = AnyPlayer2ButtonSurface.paint(
                    context,
                    false,
                    Utils.getColor(R.color.anyplayer2_button_surface),
                    Utils.getColor(R.color.anyplayer2_button_outline)
                )
                alpha = if (action.enabled) 1f else DISABLED_ALPHA
                isClickable = action.enabled
                // Disabled buttons get a null listener as well as no clickability.
                setOnClickListener(if (action.enabled) View.OnClickListener { action.run() } else null)
            }
            // Zero width with weight 1 splits the bar equally; three buttons each take a third of
            // the width left after the gaps.
            val lp = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            // The gap goes before each button except the first.
            if (i > 0) lp.marginStart = Utils.dpToPixels(buttonGapDp())
            actionsLl.addView(btn, lp)
        }
    }

    /** 铺卡片底色/描边与抓手圆点。 */
    private fun paint() {
        // Clears the settings cache so the next measure restores the settings background over the
        // one set here.
        settingsFrameWidth = -1
        // The panel card uses a drawable resource; the drawer uses a generated surface.
        if (panel != null) {
            sheetLl.setBackgroundResource(R.drawable.bg_tablet_live_panel)
        } else {
            sheetLl.background = AnyPlayer2MobileSurfaces.sheet(
                context,
                Utils.getColor(R.color.anyplayer2_live_panel),
                Utils.getColor(R.color.anyplayer2_live_panel_outline)
            )
        }
        // The grip is painted even while hidden, so it is ready when the drawer shows it again.
        gripV.background = AnyPlayer2Focus.fill(
            context,
            GRIP_RADIUS_DP,
            Utils.getColor(R.color.anyplayer2_reminder_outline)
        )
    }

    companion object {
        // 点选类行高 48dp；动作/报告式由调用方传行高。
        private const val ROW_HEIGHT_DP = 48

        // 按钮条文字 14sp。
        private const val BUTTON_TEXT_SP = 14f

        // 禁用行/按钮整体半透。
        private const val DISABLED_ALPHA = 0.4f

        // 抓手圆角半径 2dp。
        private const val GRIP_RADIUS_DP = 2f

        // 预览缩略框尺寸（dp）。
        @JvmField
        val PREVIEW_MINI_W_DP = 320f
        @JvmField
        val PREVIEW_MINI_H_DP = 100f
        private const val PREVIEW_RADIUS_DP = 14f
        private const val PREVIEW_OUTLINE_DP = 1f

        private const val SEPARATOR_HEIGHT_DP = 1
        private const val HEADER_HEIGHT_DP = 22
        private const val NOTHING_SELECTED = -1

        // 按钮条按钮间距（dp）。
        @JvmStatic
        fun buttonGapDp(): Int = MobileFooter.GAP_DP

        /**
         * Row top margin used by rowsTopDp when there is no panel.
         */
        @JvmField
        val ROWS_TOP_DP = 11        // 默认行区顶距
        @JvmField
        val ROWS_AFTER_PREVIEW_TOP_DP = 10   // 预览卡在上方时的行区顶距
        @JvmField
        val ROWS_AFTER_INTRO_TOP_DP = 6     // 有说明行时的行区顶距
        @JvmField
        val REPORT_ROW_HEIGHT_DP = 44       // 报告式行高

        // 底部抽屉各段默认尺寸（dp）。
        private const val PHONE_SIDE_PAD_DP = 26
        private const val PHONE_CONTENT_WIDTH_DP = 308
        private const val PHONE_HEADER_TOP_DP = 10
        private const val PHONE_SEPARATOR_TOP_DP = 14
        private const val PHONE_ROWS_PAD_DP = 12
        private const val PHONE_ROWS_WIDTH_DP = 336
        private const val PHONE_SUMMARY_TOP_DP = 6
        private const val PHONE_BAR_TOP_DP = 8
        private const val PHONE_ACTIONS_TOP_DP = 12
        private const val PHONE_ROWS_BOTTOM_DP = 28
    }
}
