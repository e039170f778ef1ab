/*
 * Builds a vertical progress block out of plain views inside a caller-supplied LinearLayout, then
 * rebinds or recolours it later without a relayout. render adds a fixed-height title row (the
 * title plus an optional percent label), an optional detail text and an optional horizontal bar,
 * and tags each of those views. update and paintRowFocus find those views by tag alone, so they
 * only act on a block that render has already filled. Sizes come from one of two Metric presets
 * and are resolved to pixels at render time. Texts, colour and percent come from a Model, and
 * update changes nothing when the Model would need a view that is missing or would drop one that
 * exists.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Builds and rebinds the download progress block: a title row with an optional
 * percent label, an optional detail line and an optional progress bar.
 *
 * Views are found again by their tags, so [update] and [paintRowFocus] work on a
 * block that [render] built earlier.
 */
object AnyPlayer2ProgressBlock {

  /**
   * Every dimension resource the block uses.
   */
  data class Metric(
    val titleSize: Int,
    val percentSize: Int,
    val detailSize: Int,
    val percentWidth: Int,
    val titleRowHeight: Int,
    val detailGap: Int,
    val barGap: Int,
    /** 0 means match-parent. */
    val barWidth: Int,
    val barHeight: Int,
    val barRadius: Int,
  )

  /**
   * This preset has its own bar width resource, so the detail line and the bar get that fixed
   * pixel width.
   */
  @JvmField
  val PANEL =
    Metric(
      titleSize = R.dimen.anyplayer2_prog_panel_ts_title,
      percentSize = R.dimen.anyplayer2_prog_panel_ts_percent,
      detailSize = R.dimen.anyplayer2_prog_ts_detail,
      percentWidth = R.dimen.anyplayer2_prog_percent_w,
      titleRowHeight = R.dimen.anyplayer2_prog_panel_title_h,
      detailGap = R.dimen.anyplayer2_prog_panel_detail_gap,
      barGap = R.dimen.anyplayer2_prog_panel_bar_gap,
      barWidth = R.dimen.anyplayer2_prog_panel_bar_w,
      barHeight = R.dimen.anyplayer2_prog_bar_h,
      barRadius = R.dimen.anyplayer2_prog_bar_radius,
    )

  /**
   * A barWidth of 0 makes the detail line and the bar stretch across the host. Apart from that,
   * the preset shares the detail size, percent width, bar height and radius with PANEL.
   */
  @JvmField
  val PLATE =
    Metric(
      titleSize = R.dimen.anyplayer2_prog_plate_ts_title,
      percentSize = R.dimen.anyplayer2_prog_plate_ts_percent,
      detailSize = R.dimen.anyplayer2_prog_ts_detail,
      percentWidth = R.dimen.anyplayer2_prog_percent_w,
      titleRowHeight = R.dimen.anyplayer2_prog_plate_title_h,
      detailGap = R.dimen.anyplayer2_prog_plate_detail_gap,
      barGap = R.dimen.anyplayer2_prog_plate_bar_gap,
      barWidth = 0,
      barHeight = R.dimen.anyplayer2_prog_bar_h,
      barRadius = R.dimen.anyplayer2_prog_bar_radius,
    )

  /** What differs between renders of the same block: words, not geometry. */
  data class Model @JvmOverloads constructor(
    val title: String,
    val detail: String? = null,
    /** null = indeterminate bar and no "%" label. */
    val percent: Int? = null,
    val bar: Boolean = true,
    val detailLines: Int = 1,
    /** Overrides the title's primary text colour when set. */
    val titleColor: Int? = null,
  )

  /**
   * update and paintRowFocus locate views only through these tags, which render and bar attach.
   */
  const val TAG_TITLE = "progress-title"
  const val TAG_PERCENT = "progress-percent"
  const val TAG_BAR = "progress-bar"
  const val TAG_DETAIL = "progress-detail"

  /**
   * The integer percent the block shows, or null for the indeterminate bar.
   */
  @JvmStatic
  fun percentOf(progress: Float): Int? =
    if (progress < 0) null else Math.round(progress.coerceAtMost(1f) * 100f)

  /**
   * Mounts the block's views into [host], which the caller reserved.
   */
  fun render(
    host: LinearLayout,
    model: Model,
    metric: Metric,
  ) {
    val context = host.context

    // The title row is always added first, with a height taken from titleRowHeight, even when the
    // title text is empty.
    host.addView(
      LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        // The title takes zero width and weight 1, so it fills whatever the percent label leaves
        // and ellipsizes at its end instead of pushing the label out.
        addView(
          text(
            context,
            model.title,
            metric.titleSize,
            R.color.anyplayer2_text_primary,
            bold = true,
          ).apply {
            tag = TAG_TITLE
            // When set, this overrides the primary colour that text() applied. When it is null,
            // update resets the title to primary.
            model.titleColor?.let { setTextColor(it) }
          },
          LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        val percent = model.percent
        // The label exists only when there is a percent, and update relies on exactly this to
        // detect a shape change.
        if (percent != null) {
          addView(
            text(
              context,
              percentLabel(percent),
              metric.percentSize,
              R.color.anyplayer2_text_primary,
              bold = true,
            ).apply {
              tag = TAG_PERCENT
              gravity = Gravity.END
              // The accent replaces the primary colour passed to text(), which only gives the
              // starting style.
              setTextColor(AnyPlayer2Theme.accent())
            },
            LinearLayout.LayoutParams(dimen(context, metric.percentWidth), ViewGroup.LayoutParams.WRAP_CONTENT),
          )
        }
      },
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dimen(context, metric.titleRowHeight),
      ),
    )

    val detail = model.detail
    // A whitespace-only detail counts as absent, the same test update uses, so it adds no view.
    if (!detail.isNullOrBlank()) {
      host.addView(
        text(context, detail, metric.detailSize, R.color.anyplayer2_text_tertiary, bold = false).apply {
          tag = TAG_DETAIL
          // This replaces the single line that text() sets, so with detailLines = 2 the detail can
          // wrap once before it ellipsizes.
          maxLines = model.detailLines
        },
        LinearLayout.LayoutParams(
          barWidth(context, metric),
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dimen(context, metric.detailGap) },
      )
    }

    // With bar = false, no bar is added, but a percent still produces its label.
    if (model.bar) {
      host.addView(
        bar(context, metric, model.percent),
        LinearLayout.LayoutParams(
          barWidth(context, metric),
          dimen(context, metric.barHeight),
        ).apply { topMargin = dimen(context, metric.barGap) },
      )
    }
  }

  /**
   * Rebinds what [render] built in place.
   *
   * Returns false, WITHOUT touching anything, when the model describes a
   * different shape (percent, detail or bar appeared or disappeared); the caller
   * then rebuilds the block instead.
   */
  fun update(
    block: View,
    model: Model,
  ): Boolean {
    // Without a title view there is no rendered block to rebind, so the caller must build one.
    val title = block.findViewWithTag<TextView>(TAG_TITLE) ?: return false
    val percent = block.findViewWithTag<TextView>(TAG_PERCENT)
    val detail = block.findViewWithTag<TextView>(TAG_DETAIL)
    val bar = block.findViewWithTag<ProgressBar>(TAG_BAR)
    // Each check compares whether the model wants a view with whether that view exists. For
    // example, a percent going from null to 40 on a block with no label returns false before any
    // text changes.
    if ((model.percent == null) != (percent == null)) return false
    if ((!model.detail.isNullOrBlank()) != (detail != null)) return false
    if (model.bar != (bar != null)) return false

    title.text = model.title
    // The colour is set on every call, so a titleColor dropped from the model falls back to
    // primary instead of keeping the old override.
    title.setTextColor(model.titleColor ?: Utils.getColor(R.color.anyplayer2_text_primary))
    detail?.text = model.detail
    // The same bar switches between indeterminate and determinate, since its presence was already
    // checked above.
    bar?.isIndeterminate = model.percent == null
    model.percent?.let {
      percent?.text = percentLabel(it)
      // This matches the max of 100 set in bar(), so a percent of 40 fills 40% of the track.
      bar?.progress = it
    }
    return true
  }

  /**
   * The percent is formatted through the application's language resources, not the block's
   * context.
   */
  private fun percentLabel(percent: Int): String =
    IPTVApplication.getLanguageResources()
      .getString(R.string.anyplayer2_update_downloading_percent, percent)

  /**
   * Paints focus colours onto an already-rendered block. Colours only, never
   * relayout.
   *
   * When [onAccent] is null, the resting colours are used.
   */
  @JvmStatic
  fun paintRowFocus(
    block: View,
    onAccent: Int?,
    restingTitle: Int?,
  ) {
    // If the block has no title view, nothing is recoloured at all.
    val title = block.findViewWithTag<TextView>(TAG_TITLE) ?: return
    val accent = AnyPlayer2Theme.accent()
    // The title colour is chosen in this order: the focus colour, then the caller's resting
    // colour, then the primary text colour.
    title.setTextColor(onAccent ?: restingTitle ?: Utils.getColor(R.color.anyplayer2_text_primary))
    // Without focus, the label goes back to the accent, as render painted it.
    block.findViewWithTag<TextView>(TAG_PERCENT)?.setTextColor(onAccent ?: accent)
    block.findViewWithTag<TextView>(TAG_DETAIL)?.setTextColor(
      onAccent ?: Utils.getColor(R.color.anyplayer2_text_tertiary),
    )

    block.findViewWithTag<ProgressBar>(TAG_BAR)?.let {
      // The fill is the focus colour or else the accent. On a focused row, the track keeps
      // onAccent's RGB bits and takes TRACK_ALPHA as its alpha, so 0xFF2196F3 gives a track of
      // 0x4D2196F3.
      val fill = onAccent ?: accent
      // On the accent row the track is the same fill, dimmed.
      val track =
        if (onAccent == null) {
          // The resting track uses the same outline colour that bar() starts with.
          Utils.getColor(R.color.anyplayer2_outline)
        } else {
          (onAccent and 0x00FFFFFF) or TRACK_ALPHA
        }
      // Retinting finds the layers by the ids that bar() assigns. If the progress drawable is not
      // a LayerDrawable, only the indeterminate tint below is applied.
      val layers = it.progressDrawable as? LayerDrawable
      layers?.findDrawableByLayerId(android.R.id.background)?.setTint(track)
      layers?.findDrawableByLayerId(android.R.id.progress)?.setTint(fill)
      it.indeterminateTintList = ColorStateList.valueOf(fill)
    }
  }

  private fun bar(
    context: Context,
    metric: Metric,
    percent: Int?,
  ): ProgressBar {
    // The pixel radius is divided by the screen density, so the value handed to fill is in dp. For
    // example, 12 px at density 2 gives 6.
    val radiusDp = dimen(context, metric.barRadius) / context.resources.displayMetrics.density
    val accent = AnyPlayer2Theme.accent()
    val track = Utils.getColor(R.color.anyplayer2_outline)
    return ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
      tag = TAG_BAR
      // The clip layer reveals its fill from the start edge in proportion to progress, on top of
      // the full-width track layer.
      progressDrawable =
        LayerDrawable(
          arrayOf<Drawable>(
            AnyPlayer2Focus.fill(context, radiusDp, track),
            ClipDrawable(
              AnyPlayer2Focus.fill(context, radiusDp, accent),
              Gravity.START,
              ClipDrawable.HORIZONTAL,
            ),
          ),
        ).apply {
          // These ids are what paintRowFocus looks up to retint the track and the fill separately.
          setId(0, android.R.id.background)
          setId(1, android.R.id.progress)
        }
      // With a max of 100, progress takes the percent value directly.
      max = 100
      isIndeterminate = percent == null
      indeterminateTintList = ColorStateList.valueOf(accent)
      percent?.let { progress = it }
    }
  }

  /**
   * Any value other than 0 is treated as a dimension resource and resolved to pixels, so it cannot
   * be a raw pixel count.
   */
  private fun barWidth(
    context: Context,
    metric: Metric,
  ): Int = if (metric.barWidth == 0) ViewGroup.LayoutParams.MATCH_PARENT else dimen(context, metric.barWidth)

  private fun text(
    context: Context,
    value: String,
    size: Int,
    colorResource: Int,
    bold: Boolean,
  ): TextView =
    TextView(context).apply {
      text = value
      // The size is applied in raw pixels from getDimension, so the resource's own unit scaling is
      // used once and not converted again.
      setTextSize(
        android.util.TypedValue.COMPLEX_UNIT_PX,
        context.resources.getDimension(size),
      )
      setTextColor(Utils.getColor(colorResource))
      setTypeface(AnyPlayer2Theme.typeface(context), if (bold) Typeface.BOLD else Typeface.NORMAL)
      includeFontPadding = false
      // Every text view starts as a single ellipsized line, and only the detail view raises
      // maxLines afterwards.
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
    }

  /**
   * getDimensionPixelSize rounds the resource to whole pixels for layout parameters.
   */
  private fun dimen(
    context: Context,
    resource: Int,
  ): Int = context.resources.getDimensionPixelSize(resource)

  // Alpha of the dimmed track on an accent row.
  private const val TRACK_ALPHA = 0x4D000000
}
