package com.velmevik.ui.mobile.library

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.mobile.MobileColumn
import com.velmevik.ui.mobile.MobileUi
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2LocaleReload
import java.util.LinkedHashSet

class MobileLibraryFragment : BaseFragment(), AnyPlayer2LocaleReload.Listener {

  private var adapter: MobileLibraryAdapter? = null
  private var catalogRv: RecyclerView? = null
  private var categoriesV: View? = null
  private var episodesItem: Item? = null
  private var filtersSheet: MobileLibrarySheet? = null
  private var valuesSheet: MobileLibrarySheet? = null
  private var card: MobileLibraryCard? = null
  /**
   * Insertion order is kept and a layer added twice appears once.
   */
  internal val openLayers = LinkedHashSet<MobileLibraryBackPolicy.Layer>()

  private var tabletFrame = false
  private var tabletPortrait = false
  private var tabletTileWidthPx = 0
  // The frame the layout was last applied for; an identical frame skips the pass.
  private var appliedTablet: Boolean? = null
  private var appliedPortrait = false
  private var appliedPinned = false
  private var appliedWidthDp = 0
  // Frame width in dp used by the pinned-column policy.
  private var frameWidthDp = 0

  /**
   * Centres the list column on phone frames. Tablet frames and grouped content
   * get no side inset.
   */
  private fun centreColumn(view: View, width: Int = view.width) {
    // Grouped content (episodesItem set) and both tablet frames fill the width, with no side
    // inset.
    val pad = if (episodesItem != null || tabletFrame || tabletPortrait) 0
      else MobileColumn.side(width, dimen(R.dimen.anyplayer2_mobile_column_w))
    // An unchanged inset returns early, and top and bottom padding are always kept.
    if (view.paddingLeft == pad && view.paddingRight == pad) return
    view.setPadding(pad, view.paddingTop, pad, view.paddingBottom)
  }

  /**
   * An unknown width (0) never pins the column.
   */
  private fun columnPinned(): Boolean =
    tabletFrame && frameWidthDp > 0 && TabletLibraryLayout.columnPinned(frameWidthDp)

  private fun panelFrame(): Boolean =
    TabletLibraryLayout.overlayPanelFrame(tabletFrame, tabletPortrait)

  // Frame width in dp, from the laid-out view width or the configuration width.
  private fun frameWidthDp(view: View, config: Configuration, allowConfigFallback: Boolean): Int {
    // Float division, then rounding. For example, 1080px at density 2.625 is 411.43, which gives
    // 411dp.
    return TabletLibraryLayout.frameSizeDp(
      Math.round(view.width / resources.displayMetrics.density),
      config.screenWidthDp,
      allowConfigFallback,
    )
  }

  private fun frameHeightDp(view: View, config: Configuration, allowConfigFallback: Boolean): Int {
    return TabletLibraryLayout.frameSizeDp(
      Math.round(view.height / resources.displayMetrics.density),
      config.screenHeightDp,
      allowConfigFallback,
    )
  }

  /**
   * Resolves the frame to phone, portrait tablet or tablet, and whether the
   * tablet column is pinned, then re-applies the header, catalog, state views,
   * categories column, tiles and panels when the frame changed.
   */
  private fun applyTabletLayout(
    root: View? = view,
    config: Configuration = resources.configuration,
    allowConfigFallback: Boolean = true,
  ) {
    val v = root ?: return
    val frameWidthDp = frameWidthDp(v, config, allowConfigFallback)
    val frameHeightDp = frameHeightDp(v, config, allowConfigFallback)
    // Orientation comes from the measured frame only when the fallback is allowed and both sizes
    // are known. Otherwise the configuration decides.
    val portraitFrame =
      if (allowConfigFallback && frameWidthDp > 0 && frameHeightDp > 0) {
        frameHeightDp > frameWidthDp
      } else {
        MobileUi.isPortrait(config)
      }
    val isPhone = MobileUi.isPhoneLayer(config)
    val tabletFrame = TabletLibraryLayout.tabletFrame(
      isPhone,
      portraitFrame,
      config.smallestScreenWidthDp,
      frameWidthDp,
    )
    val tabletPortrait = TabletLibraryLayout.portraitFrame(
      isPhone,
      portraitFrame,
      config.smallestScreenWidthDp,
    )
    // Stored before the skip check so that centreColumn, columnPinned and panelFrame see the
    // current frame even when the pass below is skipped.
    this.tabletFrame = tabletFrame
    this.tabletPortrait = tabletPortrait
    this.frameWidthDp = frameWidthDp
    // Pinning requires a tablet frame, so phone frames always show the menu button.
    val pinned = tabletFrame && TabletLibraryLayout.columnPinned(frameWidthDp)

    // An identical frame skips the whole pass.
    if (
      appliedTablet == tabletFrame &&
      appliedPortrait == tabletPortrait &&
      appliedPinned == pinned &&
      appliedWidthDp == frameWidthDp
    ) return
    // appliedTablet starts as null, which never equals a Boolean, so the first call always runs
    // the full pass.
    appliedTablet = tabletFrame
    appliedPortrait = tabletPortrait
    appliedPinned = pinned
    appliedWidthDp = frameWidthDp

    applyEpisodesWidth(frameWidthDp)
    applyTabletHeader(v, tabletFrame, tabletPortrait, pinned, frameWidthDp)
    applyHeaderSquareSize(v, frameWidthDp)
    applyHeaderCounterVisibility(v, frameWidthDp)
    applyTabletCatalog(v, tabletFrame, pinned)
    applyTabletStates(v, tabletFrame, pinned)
    applyTabletColumn(pinned)
    applyTabletTile(tabletFrame, tabletPortrait)
    // panelFrame reads the fields set above, so it must run after them.
    val overlay = panelFrame()
    filtersSheet?.applyTablet(overlay, pinned)
    valuesSheet?.applyTablet(overlay, pinned)
    card?.applyTablet(overlay, pinned)
  }

  /** Tablet header: the menu hides on a pinned column, the title block is
   *  placed beside the menu or at the start, and the rule is sized to the
   *  frame. A phone frame restores the phone header. */
  private fun applyTabletHeader(view: View, tablet: Boolean, portrait: Boolean, pinned: Boolean, frameWidthDp: Int) {
    // The pinned column is always open, so the menu button hides.
    view.findViewById<View>(R.id.menuTv_MobileLibraryFrag).visibility =
      if (pinned) View.GONE else View.VISIBLE
    // A phone frame is neither tablet nor portrait tablet. It gets the phone header, and the menu
    // stays visible because pinned is false.
    if (!tablet && !portrait) {
      resetPhoneHeader(view)
      return
    }

    val titleLl = view.findViewById<View>(R.id.titleLl_MobileLibraryFrag)
    val titleLp = titleLl.layoutParams as ConstraintLayout.LayoutParams
    if (pinned) {
      // No menu: anchor straight to the parent.
      titleLp.startToEnd = -1
      titleLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      titleLp.marginStart = dp(TabletLibraryLayout.headerTitleLeftDp(true))
    } else {
      chainTitleAfterMenu(titleLp)
    }
    titleLp.topMargin = dp(
      TabletLibraryLayout.headerTopDp(
        phoneDp(R.dimen.anyplayer2_mobile_lib_header_top),
        portrait,
      )
    )
    // 0 = match constraints.
    titleLp.width = 0
    titleLl.layoutParams = titleLp

    val divider = view.findViewById<View>(R.id.headerDividerV_MobileLibraryFrag)
    setBoxDp(
      divider,
      leftDp = TabletLibraryLayout.headerDividerLeftDp(pinned),
      topDp = 0,
      widthDp = TabletLibraryLayout.headerDividerWidthDp(frameWidthDp, pinned),
    )
  }

  /** Docks the title block to the end of the phone menu. */
  private fun chainTitleAfterMenu(titleLp: ConstraintLayout.LayoutParams) {
    titleLp.startToStart = ConstraintLayout.LayoutParams.UNSET
    titleLp.startToEnd = R.id.menuTv_MobileLibraryFrag
    titleLp.marginStart = dimen(R.dimen.anyplayer2_mobile_lib_header_gap)
  }

  /** Restores the phone header's margins, title chain and divider. */
  private fun resetPhoneHeader(view: View) {
    setBoxRes(view.findViewById(R.id.menuTv_MobileLibraryFrag), R.dimen.anyplayer2_mobile_lib_header_menu_start)
    val titleLl = view.findViewById<View>(R.id.titleLl_MobileLibraryFrag)
    val titleLp = titleLl.layoutParams as ConstraintLayout.LayoutParams
    chainTitleAfterMenu(titleLp)
    titleLp.topMargin = dimen(R.dimen.anyplayer2_mobile_lib_header_top)
    titleLp.width = 0
    titleLl.layoutParams = titleLp

    setBoxRes(view.findViewById(R.id.searchTv_MobileLibraryFrag), R.dimen.anyplayer2_mobile_lib_header_gap)
    setBoxRes(view.findViewById(R.id.viewTv_MobileLibraryFrag), R.dimen.anyplayer2_mobile_lib_header_view_end)
    val divider = view.findViewById<View>(R.id.headerDividerV_MobileLibraryFrag)
    val dividerLp = divider.layoutParams as ConstraintLayout.LayoutParams
    dividerLp.width = 0
    dividerLp.marginStart = 0
    dividerLp.marginEnd = 0
    dividerLp.topMargin = 0
    divider.layoutParams = dividerLp
  }

  /** The header buttons are fixed squares; a frame from 1 to 350dp wide gets
   *  the narrow size, any other frame the full size. */
  private fun applyHeaderSquareSize(view: View, frameWidthDp: Int) {
    // A width of 0 (not yet known) falls outside the range and gets the full size.
    val side = if (frameWidthDp in 1..350) {
      dimen(R.dimen.anyplayer2_mobile_lib_header_square_narrow)
    } else {
      dimen(R.dimen.anyplayer2_mobile_lib_header_square)
    }
    HEADER_SQUARE_IDS.forEach { id ->
      view.findViewById<View>(id).apply {
        minimumWidth = side
        minimumHeight = side
      }
    }
  }

  /** Hides the count on a frame from 1 to 640dp wide. */
  private fun applyHeaderCounterVisibility(view: View, frameWidthDp: Int) {
    view.findViewById<View>(R.id.countTv_MobileLibraryFrag).visibility =
      if (frameWidthDp in 1..640) View.GONE else View.VISIBLE
  }

  /** Insets the catalog list for the tablet column, or gives it the phone
   *  side padding. */
  private fun applyTabletCatalog(view: View, tablet: Boolean, pinned: Boolean) {
    val list = catalogRv ?: return
    val listEdge = dimen(R.dimen.anyplayer2_mobile_live_side)
    val lp = list.layoutParams as ConstraintLayout.LayoutParams
    // The start inset depends on whether the column is pinned. The tablet end margin is 12dp,
    // matching the state views.
    lp.marginStart = if (tablet) dp(TabletLibraryLayout.catalogLeftDp(pinned)) else 0
    lp.marginEnd = if (tablet) dp(12) else 0
    list.layoutParams = lp
    // Keep the phone-style content inset on phone/drawer, but clear it on tablet.
    list.setPaddingRelative(
      /* start = */ if (tablet) 0 else listEdge,
      /* top = */ list.paddingTop,
      /* end = */ if (tablet) 0 else listEdge,
      /* bottom = */ list.paddingBottom,
    )
    // The grab handle is hidden on the pinned column.
    view.findViewById<View>(R.id.handleTv_MobileLibraryFrag).visibility =
      if (pinned) View.GONE else View.VISIBLE
  }

  /** Gives the full-area state views the catalog's inset plus their own side
   *  inset. */
  private fun applyTabletStates(view: View, tablet: Boolean, pinned: Boolean) {
    val side = if (tablet) dp(TabletLibraryLayout.catalogLeftDp(pinned)) else 0
    val end = if (tablet) dp(12) else 0
    STATE_VIEWS.forEach { (id, paddingRes) ->
      val padding = if (paddingRes == 0) 0 else dimen(paddingRes)
      val state = view.findViewById<View>(id)
      val lp = state.layoutParams as ConstraintLayout.LayoutParams
      // The start margin is the catalog inset plus the view's own padding. The spinner gets only
      // the catalog inset.
      lp.marginStart = side + padding
      lp.marginEnd = end + padding
      state.layoutParams = lp
    }
  }

  /** The pinned column pane: 232dp wide, 12dp off the top and bottom, shown
   *  without the scrim, with its menu opening the sections. An unpinned frame
   *  restores the phone drawer. */
  private fun applyTabletColumn(pinned: Boolean) {
    if (!pinned) {
      restorePhoneColumn()
      return
    }
    val drawer = categoriesLayer() ?: return
    drawer.visibility = View.VISIBLE
    drawer.findViewById<View>(R.id.categoriesScrimV_MobileLibraryFrag).visibility = View.GONE

    val panel = drawer.findViewById<View>(R.id.categoriesCl_MobileLibraryFrag)
    // 232dp at density 2 is 464px.
    val requestedWidth = dp(232)
    val margin = dp(12)
    val lp = panel.layoutParams as ViewGroup.MarginLayoutParams
    lp.width = requestedWidth
    lp.setMargins(
      dp(TabletLibraryLayout.columnLeftDp()), margin, 0, margin,
    )
    // Set after setMargins so the start margin follows the layout direction instead of the plain
    // left margin.
    lp.marginStart = dp(TabletLibraryLayout.columnLeftDp())
    panel.layoutParams = lp

    panel.setBackgroundResource(R.drawable.bg_tablet_live_panel)
    val expand = drawer.findViewById<TextView>(R.id.categoriesMenuTv_MobileLibraryFrag)
    expand.visibility = View.VISIBLE
    // Every pinned pass sets this listener again, replacing the previous one.
    expand.setOnClickListener { openSections() }
    drawer.findViewById<View>(R.id.categoriesSwitchTv_MobileLibraryFrag).visibility = View.GONE
    drawer.findViewById<View>(R.id.categoriesTitleTv_MobileLibraryFrag).also { title ->
      setBoxRes(
        title,
        R.dimen.anyplayer2_tablet_lib_col_title_start,
        R.dimen.anyplayer2_tablet_lib_col_title_top,
      )
    }
  }

  private fun restorePhoneColumn() {
    val drawer = categoriesV ?: return
    // A drawer the user has open stays visible when the column unpins. Only a closed one is
    // hidden.
    if (MobileLibraryBackPolicy.Layer.CATEGORIES !in openLayers) {
      drawer.visibility = View.GONE
    }
    drawer.findViewById<View>(R.id.categoriesScrimV_MobileLibraryFrag).visibility = View.VISIBLE
    drawer.findViewById<View>(R.id.categoriesMenuTv_MobileLibraryFrag).visibility = View.GONE
    drawer.findViewById<View>(R.id.categoriesSwitchTv_MobileLibraryFrag).visibility = View.VISIBLE
    val panel = drawer.findViewById<View>(R.id.categoriesCl_MobileLibraryFrag)
    applyPhoneCategoriesDrawer(panel)
    drawer.findViewById<View>(R.id.categoriesTitleTv_MobileLibraryFrag).also { title ->
      setBoxRes(title, R.dimen.anyplayer2_mobile_live_panel_pad, R.dimen.anyplayer2_mobile_live_panel_title_top)
    }
  }

  private fun applyPhoneCategoriesDrawer(panel: View) {
    val margin = dimen(R.dimen.anyplayer2_mobile_lib_drawer_margin)
    val maxWidth = dimen(R.dimen.anyplayer2_mobile_lib_drawer_w)
    val lp = panel.layoutParams as ViewGroup.MarginLayoutParams
    lp.width = if (frameWidthDp > 0) {
      // Clamped to at least 1px because a negative width would be read as MATCH_PARENT or
      // WRAP_CONTENT. For example, a 600px maximum with 24px margins on a 300dp frame at density 2
      // gives min(600, 600 - 48) = 552px. An unknown width (0) uses the maximum.
      minOf(maxWidth, dp(frameWidthDp) - margin * 2).coerceAtLeast(1)
    } else maxWidth
    lp.setMargins(margin, margin, 0, margin)
    // Same as above: the start margin overrides the left margin set just before, so RTL layouts
    // are placed from the start edge.
    lp.marginStart = margin
    panel.layoutParams = lp
    val context = panel.context
    val density = context.resources.displayMetrics.density
    panel.background = AnyPlayer2Focus.fill(
      context,
      context.resources.getDimension(R.dimen.anyplayer2_mobile_lib_drawer_radius) / density,
      ContextCompat.getColor(
        context,
        R.color.anyplayer2_library_categories_drawer_bg,
      ),
    )
  }

  /** Re-applies tile sizing, spacing and columns when the tile width changes. */
  private fun applyTabletTile(tablet: Boolean, portrait: Boolean) {
    val width = tilePx()
    // The adapter, spacing and columns are only touched when the tile width really changes.
    if (width == tabletTileWidthPx) return
    tabletTileWidthPx = width
    adapter?.setTablet(tablet, portrait)
    val list = catalogRv ?: return
    // Tile spacing applies only to the grid layout. A linear list keeps its own spacing.
    if (list.layoutManager is GridLayoutManager) attachTileSpacing(list)
    applyTileColumns()
  }

  /** ConstraintLayout box placement from dp / dimension-resource values. */
  private fun setBoxDp(view: View, leftDp: Int, topDp: Int, widthDp: Int = 0) {
    val lp = view.layoutParams as ConstraintLayout.LayoutParams
    lp.marginStart = dp(leftDp)
    lp.topMargin = dp(topDp)
    // A width of 0 leaves the current width unchanged.
    if (widthDp > 0) lp.width = dp(widthDp)
    view.layoutParams = lp
  }

  private fun setBoxRes(view: View, startRes: Int, topRes: Int? = null, widthRes: Int = 0) {
    val lp = view.layoutParams as ConstraintLayout.LayoutParams
    lp.marginStart = dimen(startRes)
    // A null top resource keeps the current top margin.
    topRes?.let { lp.topMargin = dimen(it) }
    // Resource id 0 leaves the current width unchanged.
    if (widthRes != 0) lp.width = dimen(widthRes)
    view.layoutParams = lp
  }

  /**
   * Rounded to whole pixels. For example, 12dp at density 2.625 is 31.5, which gives 32px.
   */
  private fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

  private fun dimen(res: Int): Int = resources.getDimensionPixelSize(res)

  /**
   * Converts a dimension back to dp. For example, 42px at density 2.625 is 16dp.
   */
  private fun phoneDp(res: Int): Int =
    Math.round(resources.getDimension(res) / resources.displayMetrics.density)


  companion object {
    /* View state -------------------------------------------------------------------- */

    // Every full-area state view, paired with its own side-inset resource (0 = none).
    private val STATE_VIEWS: List<Pair<Int, Int>> = listOf(
      R.id.loadingTv_MobileLibraryFrag to R.dimen.anyplayer2_mobile_live_panel_pad,
      R.id.errorTv_MobileLibraryFrag to R.dimen.anyplayer2_mobile_live_panel_pad,
      R.id.emptyTv_MobileLibraryFrag to R.dimen.anyplayer2_mobile_live_panel_pad,
      R.id.spinnerPb_MobileLibraryFrag to 0,
    )

    // The square header buttons.
    private val HEADER_SQUARE_IDS: List<Int> = listOf(
      R.id.menuTv_MobileLibraryFrag,
      R.id.searchTv_MobileLibraryFrag,
      R.id.viewTv_MobileLibraryFrag,
    )

  }
}
