/*
 * Shows a vertical list of actions as a panel that slides in from the start edge by animating
 * translationX, with an optional caption/value footer below the list. Callers pick one of two row
 * styles with setSectionsDrawerGeometry, or adjust the standard style with setLiveGeometry, and
 * then call open with the items. open builds one row view per item, keeps a cursor on enabled
 * items and shows a scrim taken from the root view; close and hideNow hide the panel and give the
 * scrim back its earlier visibility. Key presses passed to onKeyUp move the cursor or run the
 * selected item, and clicks and hover on rows do the same.
 */
package com.velmevik.ui.controls

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Slide-in list panel for top-level player sections, with an optional footer and a
 * sections-drawer mode.
 */
class SectionMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * One menu row. run is invoked only when enabled is true. Disabled rows are skipped by the
     * cursor and drawn in the disabled text color. icon is read only by drawer-style rows;
     * standard rows hide their icon view.
     */
    class Item @JvmOverloads constructor(
        @JvmField val label: String,
        @JvmField val run: Runnable,
        @JvmField val enabled: Boolean = true,
        /** Optional [R.drawable] start icon for sections-drawer mode (0 = none). */
        @JvmField @DrawableRes val icon: Int = 0
    )

    /**
     * One caption/value pair, rendered as one footer row below the list. Footers are never shown
     * in sections-drawer mode.
     */
    class Footer(
        @JvmField val caption: String,
        @JvmField val value: String
    )

    /**
     * rowViews is built from this list in the same order, and render reads items[i] for each
     * rowViews[i], so the two must be rebuilt together.
     */
    private var items: List<Item> = emptyList()
    /**
     * Kept so that switching drawer mode while the panel is open can rebuild the footer without
     * the caller passing it again.
     */
    private var lastFooter: List<Footer>? = null
    /**
     * Position of the selected row in items. open sets it to the first enabled item, or 0 when no
     * item is enabled.
     */
    private var index = 0
    private var sectionsDrawer = false
    private var liveGeometry = false
    private val rowViews = mutableListOf<View>()
    /**
     * Cancelled before each new slide, so two animations never write translationX at the same
     * time.
     */
    private var slideAnimator: ValueAnimator? = null
    private var scrim: View? = null
    /**
     * Visibility the shared scrim had before this panel took it, restored when the panel hides.
     */
    private var scrimVisibilityBeforeOpen: Int = View.GONE
    private val rowsLl: LinearLayout
    private val footerLl: View
    private val footerRowsLl: LinearLayout
    private val titleTv: TextView
    private val liveHeaderInc: View
    private val hintTv: TextView
    private val sectionsHintBar: NicePlayerGuideCommandBar
    private var ownerDrawsHint = false
    /**
     * These four values are the layout's original footer padding and divider margins, captured at
     * construction so that leaving live geometry can restore them after the live insets were
     * applied.
     */
    private val footerPaddingStart: Int
    private val footerPaddingEnd: Int
    private val dividerMarginStart: Int
    private val dividerMarginEnd: Int

    /**
     * The layout must be inflated into this view before any findViewById lookup below. The panel
     * starts GONE, so isOpen is false until open is called.
     */
    init {
        orientation = VERTICAL
        visibility = GONE
        LayoutInflater.from(context).inflate(R.layout.view_section_menu, this, true)
        rowsLl = findViewById(R.id.rowsLl_SectionMenu)
        footerLl = findViewById(R.id.footerLl_SectionMenu)
        footerRowsLl = findViewById(R.id.footerRowsLl_SectionMenu)
        titleTv = findViewById(R.id.titleTv_SectionMenu)
        liveHeaderInc = findViewById(R.id.liveHeaderInc_SectionMenu)
        hintTv = findViewById(R.id.hintTv_SectionMenu)
        sectionsHintBar = findViewById(R.id.sectionsHintBar_SectionMenu)
        liveHeaderInc.visibility = GONE
        footerPaddingStart = footerRowsLl.paddingStart
        footerPaddingEnd = footerRowsLl.paddingEnd
        val dividerLp = findViewById<View>(R.id.footerDividerV_SectionMenu).layoutParams as ViewGroup.MarginLayoutParams
        dividerMarginStart = dividerLp.marginStart
        dividerMarginEnd = dividerLp.marginEnd
    }

    /**
     * True as soon as open sets VISIBLE, which includes the slide-in animation. It stays true
     * during close's slide-out until the end callback sets GONE.
     */
    val isOpen: Boolean
        get() = visibility == VISIBLE

    /** Hides the hint when the owner draws it or the sections drawer is active. */
    fun setOwnerDrawsHint(owner: Boolean) {
        ownerDrawsHint = owner
        hintTv.visibility = if (owner || sectionsDrawer) GONE else VISIBLE
    }

    /**
     * Sections drawer: full-height rows, command hint strip, no footer.
     * @param onBack Runnable for BACK hint (optional).
     */
    fun setSectionsDrawerGeometry(enabled: Boolean, onBack: Runnable? = null) {
        // Compared before the flag is overwritten, so rows are rebuilt only when the mode actually
        // flips.
        val changed = sectionsDrawer != enabled
        sectionsDrawer = enabled
        val scrollParams = findViewById<ScrollView>(R.id.rowsSv_SectionMenu).layoutParams as LayoutParams
        // Height 0 with weight 1 lets the scroll view take the remaining panel height in drawer
        // mode. Otherwise it wraps its content and has no weight.
        scrollParams.height = if (enabled) 0 else LayoutParams.WRAP_CONTENT
        scrollParams.weight = if (enabled) 1f else 0f
        scrollParams.marginStart =
            if (enabled) resources.getDimensionPixelSize(R.dimen.niceplayer_live_groups_hint_padding) else 0
        scrollParams.marginEnd = scrollParams.marginStart
        // The params object is reassigned so that the view requests a new layout with the changed
        // values.
        findViewById<ScrollView>(R.id.rowsSv_SectionMenu).layoutParams = scrollParams
        titleTv.visibility = if (enabled || liveGeometry) GONE else VISIBLE
        hintTv.visibility = if (enabled || liveGeometry || ownerDrawsHint) GONE else VISIBLE
        sectionsHintBar.visibility = if (enabled) VISIBLE else GONE
        // Outside drawer mode the header stays only for live geometry. In drawer mode it always
        // shows the menu title.
        if (!enabled) {
            liveHeaderInc.visibility = if (liveGeometry) VISIBLE else GONE
        } else {
            liveHeaderInc.visibility = VISIBLE
            val title = IPTVApplication.getStringUI(R.string.anyplayer2_section_menu_title)
            NicePlayerGroupsHeader.apply(liveHeaderInc, title)
            sectionsHintBar.setDrawerMode(true)
            // The hint bar gets an empty title and three commands. The OK command calls
            // runSelected, just as DPAD_CENTER does in onKeyUp. The BACK command runs onBack,
            // which may be null.
            sectionsHintBar.render(
                "",
                listOf(
                    NicePlayerGuideCommandBar.Command(
                        IPTVApplication.getStringUI(R.string.niceplayer_guide_key_vertical),
                        IPTVApplication.getStringUI(R.string.niceplayer_guide_command_selection),
                        null
                    ),
                    NicePlayerGuideCommandBar.Command(
                        IPTVApplication.getStringUI(R.string.niceplayer_guide_key_ok),
                        IPTVApplication.getStringUI(R.string.niceplayer_tv_sections_open),
                        Runnable { runSelected() }
                    ),
                    NicePlayerGuideCommandBar.Command(
                        IPTVApplication.getStringUI(R.string.niceplayer_guide_key_back),
                        IPTVApplication.getStringUI(R.string.niceplayer_guide_command_back),
                        onBack
                    )
                )
            )
        }
        // Drawer rows are plain TextViews and standard rows are inflated layouts, and render casts
        // rows according to the current mode. An open panel therefore needs new rows, footer and
        // colors. A closed panel gets fresh rows from its next open.
        if (changed && isOpen && items.isNotEmpty()) {
            inflateRows()
            renderFooter(lastFooter)
            render()
        }
    }

    fun setLiveGeometry(live: Boolean) {
        // Returns at once when nothing changes. Rows already built keep their old geometry until
        // the next inflateRows, for example on the next open.
        if (liveGeometry == live) return
        liveGeometry = live
        titleTv.visibility = if (live) GONE else VISIBLE
        liveHeaderInc.visibility = if (live) VISIBLE else GONE
        hintTv.visibility = if (live || ownerDrawsHint) GONE else VISIBLE
        LiveBlockHeader.bind(liveHeaderInc, IPTVApplication.getStringUI(R.string.anyplayer2_section_menu_title))
        // A single inset value sets both the footer padding and the divider margins in live mode.
        val inset = Utils.dpToPixels(LIVE_FOOTER_INSET_DP)
        footerRowsLl.setPaddingRelative(
            if (live) inset else footerPaddingStart,
            footerRowsLl.paddingTop,
            if (live) inset else footerPaddingEnd,
            footerRowsLl.paddingBottom
        )
        val footerDivider = findViewById<View>(R.id.footerDividerV_SectionMenu)
        val dividerParams = footerDivider.layoutParams as ViewGroup.MarginLayoutParams
        dividerParams.marginStart = if (live) inset else dividerMarginStart
        dividerParams.marginEnd = if (live) inset else dividerMarginEnd
        footerDivider.layoutParams = dividerParams
    }

    fun open(menuItems: List<Item>, footer: List<Footer>? = null) {
        items = menuItems
        lastFooter = footer
        // Items and footer are stored even when empty, but the rows are cleared and the panel
        // closes. onKeyUp then returns false for every key.
        if (items.isEmpty()) {
            inflateRows()
            close()
            return
        }
        inflateRows()
        renderFooter(footer)
        // indexOfFirst returns -1 when no item is enabled, and coerceAtLeast turns that into 0.
        // Example: for [disabled, enabled, enabled] the cursor starts at 1.
        index = items.indexOfFirst { it.enabled }.coerceAtLeast(0)
        render()
        slideAnimator?.cancel()
        // If the panel is already visible (opened again, or in the middle of closing), the slide
        // continues from the current offset. Otherwise it starts fully hidden at minus the slide
        // distance.
        val from = slideDistance().let { inset ->
            if (visibility == VISIBLE) {
                translationX
            } else {
                -inset
            }
        }
        translationX = from
        visibility = VISIBLE
        // The scrim is shown first, and bringToFront then moves the panel to the top of its
        // parent's children so it is drawn above them.
        showSharedScrim()
        bringToFront()
        slideAnimator = AnyPlayer2Motion.slide(from, 0f, { translationX = it })
    }

    /**
     * When the panel is already hidden, onEnd runs at once and synchronously. Otherwise it runs at
     * the end of the slide-out.
     */
    fun close(onEnd: Runnable? = null) {
        if (visibility != VISIBLE) {
            onEnd?.run()
            return
        }
        val drop = -slideDistance()
        slideAnimator?.cancel()
        // Setting GONE, restoring the scrim and running onEnd all happen in the slide's end
        // callback. isOpen therefore stays true while the panel slides out.
        slideAnimator = AnyPlayer2Motion.slide(translationX, drop, { translationX = it }, {
            visibility = GONE
            restoreSharedScrim()
            onEnd?.run()
        })
    }

    /**
     * Hides the panel at once with no animation. The cancelled animator is dropped, and the panel
     * is parked at its hidden offset.
     */
    fun hideNow() {
        slideAnimator?.cancel()
        slideAnimator = null
        visibility = GONE
        translationX = -slideDistance()
        restoreSharedScrim()
    }

    /**
     * The declared layout width is used when it is a fixed positive size. MATCH_PARENT and
     * WRAP_CONTENT are negative, so those fall back to the measured width, which is 0 before the
     * first layout. marginStart is added so the panel clears its margin too. Example: width 400 px
     * and marginStart 24 px give a distance of 424, so the hidden translationX is -424.
     */
    private fun slideDistance(): Float {
        val panelWidth = layoutParams.let { lp ->
            if (lp.width > 0) lp.width.toFloat() else width.toFloat()
        }
        val start = (layoutParams as? MarginLayoutParams)?.marginStart ?: 0
        return panelWidth + start
    }

    private fun renderFooter(footer: List<Footer>?) {
        // Cleared first so that repeated calls replace the footer rows rather than add to them.
        footerRowsLl.removeAllViews()
        if (sectionsDrawer || footer.isNullOrEmpty()) {
            footerLl.visibility = GONE
            return
        }
        val inflater = LayoutInflater.from(context)
        footer.forEachIndexed { i, f ->
            val row = inflater.inflate(
                R.layout.item_anyplayer2_section_menu_footer, footerRowsLl, false
            )
            // 14 dp of space separates footer rows, and none is added above the first row.
            if (i > 0) {
                (row.layoutParams as MarginLayoutParams).topMargin = Utils.dpToPixels(14)
            }
            row.findViewById<TextView>(R.id.captionTv_SectionMenuFooter).text = f.caption
            row.findViewById<TextView>(R.id.valueTv_SectionMenuFooter).text = f.value
            footerRowsLl.addView(row)
        }
        footerLl.visibility = VISIBLE
    }

    /**
     * Returns true for keys it consumes (up, down, center, enter) and false for any other key.
     * With no items it returns false for every key.
     */
    fun onKeyUp(keyCode: Int): Boolean {
        if (items.isEmpty()) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                moveCursor(-1)
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                moveCursor(1)
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                runSelected()
                true
            }
            else -> false
        }
    }

    /**
     * The cursor wraps around and skips disabled items, trying at most n positions. If no item is
     * enabled, index stays the same and nothing is redrawn. Kotlin's % keeps the sign of the
     * dividend, so n is added before the second %. Example: n=4, index 0, delta -1 gives ((-1 % 4)
     * + 4) % 4 = 3.
     */
    private fun moveCursor(delta: Int) {
        val n = items.size
        var next = index
        repeat(n) {
            next = ((next + delta) % n + n) % n
            if (items[next].enabled) {
                index = next
                render()
                return
            }
        }
    }

    /**
     * getOrNull covers an empty list or an index out of range. A disabled item does nothing.
     */
    private fun runSelected() {
        val item = items.getOrNull(index) ?: return
        if (!item.enabled) return
        item.run.run()
    }

    /**
     * rowViews and rowsLl are cleared together so the list stays parallel to items. The background
     * depends on both geometry flags, so it is rebuilt here. The list scrolls back to the top.
     */
    private fun inflateRows() {
        rowViews.clear()
        rowsLl.removeAllViews()
        if (sectionsDrawer) {
            inflateSectionsDrawerRows()
        } else {
            inflateLegacyRows()
        }
        background = panelBackground()
        findViewById<ScrollView>(R.id.rowsSv_SectionMenu).scrollTo(0, 0)
    }

    /** Panel background: drawer fill or legacy rounded list surface. */
    private fun panelBackground(): GradientDrawable =
        if (sectionsDrawer) {
            // The radius dimension is divided by density to turn the pixel value into
            // density-independent units before it is passed to fill.
            AnyPlayer2Focus.fill(
                context,
                resources.getDimension(R.dimen.niceplayer_live_groups_radius) /
                    resources.displayMetrics.density,
                Utils.getColor(R.color.niceplayer_live_groups_surface)
            )
        } else {
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                val radiusPx = Utils.dpToPixels(if (liveGeometry) 13 else 14).toFloat()
                if (liveGeometry) {
                    // GradientDrawable corner radii go top-left, top-right, bottom-right,
                    // bottom-left, one x/y pair each. Only the end-side corners are rounded here,
                    // so the start edge stays square.
                    cornerRadii = floatArrayOf(0f, 0f, radiusPx, radiusPx, radiusPx, radiusPx, 0f, 0f)
                } else {
                    cornerRadius = radiusPx
                }
                setColor(Utils.getColor(R.color.anyplayer2_surface_1))
            }
        }

    private fun inflateLegacyRows() {
        val inflater = LayoutInflater.from(context)
        items.forEachIndexed { i, item ->
            val row = inflater.inflate(
                R.layout.item_anyplayer2_player_action, rowsLl, false
            )
            // This shared row layout is reduced to its label; the icon and value views are hidden.
            row.findViewById<View>(R.id.iconTv_AnyPlayer2PlayerAction).visibility = GONE
            row.findViewById<View>(R.id.valueTv_AnyPlayer2PlayerAction).visibility = GONE
            row.findViewById<TextView>(R.id.labelTv_AnyPlayer2PlayerAction).apply {
                text = item.label
                maxLines = 2
                ellipsize = null
            }
            row.contentDescription = item.label
            if (liveGeometry) applyLiveRowGeometry(row, i)
            // setOnClickListener on the next line makes the view clickable again. The enabled
            // check inside the listener is what blocks disabled items.
            row.isClickable = item.enabled
            row.setOnClickListener {
                if (!item.enabled) return@setOnClickListener
                index = i
                render()
                item.run.run()
            }
            // Pointer hover moves the selection to an enabled row. Returning false leaves the
            // hover event to the default handling.
            row.setOnHoverListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_HOVER_ENTER && item.enabled) {
                    index = i
                    render()
                }
                false
            }
            rowsLl.addView(row)
            rowViews.add(row)
        }
    }

    /** Sections drawer rows: plain text rows with optional start icon, no filled box. */
    private fun inflateSectionsDrawerRows() {
        // Sizes are read once, before the loop, and are shared by every row.
        val iconPx = resources.getDimensionPixelSize(R.dimen.niceplayer_live_groups_entry_icon)
        val paddingH = resources.getDimensionPixelSize(R.dimen.niceplayer_live_groups_entry_padding_h)
        val rowH = resources.getDimensionPixelSize(R.dimen.niceplayer_tv_sections_row_h)
        val rowGap = resources.getDimensionPixelSize(R.dimen.niceplayer_tv_sections_row_gap)
        items.forEachIndexed { i, item ->
            val row = TextView(context).apply {
                text = item.label
                contentDescription = item.label
                isAllCaps = AnyPlayer2Caps.isEnabled()
                typeface = AnyPlayer2Theme.typeface(context)
                setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.niceplayer_tv_sections_row_text))
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                minHeight = rowH
                maxLines = 2
                ellipsize = null
                setPaddingRelative(paddingH, 0, paddingH, 0)
                compoundDrawablePadding =
                    resources.getDimensionPixelSize(R.dimen.niceplayer_live_groups_entry_icon_gap)
                if (item.icon != 0) {
                    // mutate gives this row its own drawable state, so the tint applied in render
                    // does not reach other users of the same resource.
                    val drawable = ContextCompat.getDrawable(context, item.icon)?.mutate()
                    drawable?.setBounds(0, 0, iconPx, iconPx)
                    setCompoundDrawablesRelative(drawable, null, null, null)
                }
            }
            val lp = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            ).apply {
                // The row gap goes above every row except the first.
                if (i > 0) topMargin = rowGap
            }
            row.layoutParams = lp
            row.setOnClickListener {
                if (!item.enabled) return@setOnClickListener
                index = i
                render()
                item.run.run()
            }
            // Set after setOnClickListener, so a disabled row stays unclickable. The listener also
            // checks enabled.
            row.isClickable = item.enabled
            row.setOnHoverListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_HOVER_ENTER && item.enabled) {
                    index = i
                    render()
                }
                false
            }
            rowsLl.addView(row)
            rowViews.add(row)
        }
    }

    /**
     * Standard rows get a fixed 46 dp height, 14 dp side insets, 8 dp above the first row and 6 dp
     * above each later row. Their inner padding is 16 dp on both sides, and the label's start
     * margin is zeroed.
     */
    private fun applyLiveRowGeometry(row: View, position: Int) {
        val lp = row.layoutParams as MarginLayoutParams
        lp.height = Utils.dpToPixels(LIVE_ROW_H_DP)
        lp.marginStart = Utils.dpToPixels(LIVE_ROW_INSET_DP)
        lp.marginEnd = Utils.dpToPixels(LIVE_ROW_INSET_DP)
        lp.topMargin = if (position == 0) {
            Utils.dpToPixels(LIVE_ROWS_TOP_DP)
        } else {
            Utils.dpToPixels(6)
        }
        row.layoutParams = lp
        row.setPaddingRelative(Utils.dpToPixels(16), 0, Utils.dpToPixels(16), 0)
        row.findViewById<TextView>(R.id.labelTv_AnyPlayer2PlayerAction).also { tv ->
            val tvLp = tv.layoutParams as MarginLayoutParams
            tvLp.marginStart = 0
            tv.layoutParams = tvLp
        }
    }

    private fun showSharedScrim() {
        // The scrim is looked up by id in the whole view tree, so other views may show it too. Its
        // earlier visibility is recorded only when a different scrim view is taken. Opening again
        // while open therefore does not record VISIBLE as the original state.
        val found = rootView.findViewById<View>(R.id.panelScrimV) ?: return
        if (scrim !== found) {
            scrim = found
            scrimVisibilityBeforeOpen = found.visibility
        }
        found.visibility = VISIBLE
    }

    /**
     * The saved state is restored and then forgotten, so the next open reads the scrim's
     * visibility again.
     */
    private fun restoreSharedScrim() {
        val s = scrim ?: return
        s.visibility = scrimVisibilityBeforeOpen
        scrim = null
        scrimVisibilityBeforeOpen = GONE
    }

    /**
     * Colors are chosen in this order: disabled, then selected, then drawer header color, then
     * primary text. The disabled check comes first, so a disabled item under the cursor still gets
     * the disabled text color.
     */
    private fun render() {
        val accent = AnyPlayer2Theme.accent()
        val onAccent = AnyPlayer2Theme.onAccent()
        rowViews.forEachIndexed { i, row ->
            val selected = i == index
            val labelTv = if (sectionsDrawer) {
                row as TextView
            } else {
                row.findViewById<TextView>(R.id.labelTv_AnyPlayer2PlayerAction)
            }
            val color = when {
                !items[i].enabled -> Utils.getColor(R.color.anyplayer2_text_disabled)
                selected -> onAccent
                sectionsDrawer -> Utils.getColor(R.color.niceplayer_live_groups_header_text)
                else -> Utils.getColor(R.color.anyplayer2_text_primary)
            }
            labelTv.setTextColor(color)
            // Standard rows use a flat accent fill when selected. Drawer rows use a rounded accent
            // shape, and unselected drawer rows have no background.
            if (!sectionsDrawer) {
                row.setBackgroundColor(if (selected) accent else Color.TRANSPARENT)
            } else {
                row.background = if (selected) {
                    AnyPlayer2Focus.fill(
                        context,
                        resources.getDimension(R.dimen.niceplayer_live_groups_entry_radius) /
                            resources.displayMetrics.density,
                        accent
                    )
                } else {
                    null
                }
                // Tint the start icon with the label color.
                val drawables = labelTv.compoundDrawablesRelative
                drawables.getOrNull(0)?.let { dr ->
                    DrawableCompat.setTint(dr.mutate(), color)
                }
            }
        }
    }

    /**
     * Sizes in dp for live-geometry rows and footer insets, converted to pixels with
     * Utils.dpToPixels wherever they are used.
     */
    private companion object {
        const val LIVE_ROW_H_DP = 46
        const val LIVE_ROW_INSET_DP = 14
        const val LIVE_ROW_STEP_DP = 52
        const val LIVE_ROWS_TOP_DP = 8
        const val LIVE_FOOTER_INSET_DP = 24
    }
}
