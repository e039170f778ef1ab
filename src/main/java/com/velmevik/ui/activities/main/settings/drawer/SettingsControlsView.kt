/*
 * Builds a paged guide to the controls, made of a counter, a scrolling body with a drawn
 * illustration and text, and a footer with a progress strip and previous/next buttons. show moves
 * to a lesson. It clamps the index and refreshes the texts, the buttons, the progress page and the
 * illustration's scene. Next on the last lesson and back/escape both call complete, which runs
 * finish at most once. Key events go through handleKeyEvent first, so D-pad keys page and scroll
 * here. onMeasure switches the body between side-by-side and stacked layouts by width, and
 * Illustration draws each scene from fractions of its own size.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface

/**
 * Дружелюбное пошаговое руководство для мыши, сенсорного экрана и
 * пульта. Уроки описаны декларативно, а переключение изображения и
 * подписи выполняется через единый контракт [SettingsControlsLessons.Scene].
 */
@SuppressLint("ViewConstructor")
class SettingsControlsView(
    context: Context,
    private val touch: Boolean,
    private val string: (Int) -> String,
    private val accent: Int,
    private val textColor: Int,
    private val secondary: Int,
    private val panel: Int,
    private val onAccent: Int,
    private val font: Typeface,
    private val finish: () -> Unit,
    private val embedded: Boolean = false,
) : LinearLayout(context) {

    /**
     * Fixed at construction and must hold at least one lesson, because show(0) in init clamps into
     * lessons.indices, which needs a non-empty range.
     */
    private val lessons = SettingsControlsLessons.forDevice(touch)
    /**
     * Written only by show, so it always stays inside lessons.indices.
     */
    var index = 0
        private set
    private val counter = label(12f)
    private val heading = label(if (touch) 23f else 18f)
    private val description = label(if (touch) 15f else 12f)
    private val illustration = Illustration(context)
    private val body = LinearLayout(context)
    private val copy = LinearLayout(context)
    internal val scroll = ScrollView(context)
    internal val previous = button(R.string.niceplayer_tour_previous)
    internal val next = button(R.string.niceplayer_tour_next)
    internal val progress = SettingsControlsProgress(context, lessons.size, accent, secondary)
    private val footer = LinearLayout(context)
    /**
     * Once set by complete or dispose, further complete calls do nothing, and handleKeyEvent stops
     * acting on released keys while still consuming them.
     */
    private var completed = false
    /**
     * Null until the first measure, so the first onMeasure always installs the layout params for
     * the body.
     */
    private var wide: Boolean? = null

    init {
        orientation = VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(12))
        if (!embedded) {
            // Only a standalone view pads for system bars and cutouts; when embedded, the host
            // keeps the base padding.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
                )
                // Padding is rebuilt from the base values each time, so repeated inset passes
                // don't add up.
                view.setPadding(
                    dp(16) + bars.left,
                    dp(14) + bars.top,
                    dp(16) + bars.right,
                    dp(12) + bars.bottom,
                )
                // Insets are returned unconsumed, so children still receive them.
                insets
            }
        }
        setBackgroundColor(panel)
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        // The close button lives in the header, which is added only when not embedded. An embedded
        // guide is left through back/escape or the final next.
        val close = button(R.string.anyplayer2_controls_key_back).apply {
            setOnClickListener { complete() }
        }
        header.addView(
            label(if (touch) 25f else 22f).apply {
                text = string(R.string.anyplayer2_controls_title)
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
        )
        header.addView(close)
        if (!embedded) addView(header, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(
            counter,
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // With no header above it, the embedded counter needs no top gap.
                topMargin = if (embedded) 0 else dp(10)
                bottomMargin = dp(14)
            },
        )
        copy.orientation = VERTICAL
        copy.addView(heading, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        copy.addView(description, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        body.addView(illustration)
        body.addView(copy)
        scroll.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        scroll.isFillViewport = false
        // Zero height with weight 1 lets the scroll area take all the height between counter and
        // footer, and only the body scrolls.
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))
        footer.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        footer.setPadding(0, dp(12), 0, 0)
        footer.addView(
            progress,
            LayoutParams(0, dp(16), 1f).apply { marginEnd = dp(10) },
        )
        footer.addView(previous, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) })
        footer.addView(next, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        addView(footer, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // At lesson 0 this passes -1, which show clamps back to 0, and the button is disabled
        // there anyway.
        previous.setOnClickListener { show(index - 1) }
        // On the last lesson the same button finishes the guide instead of paging.
        next.setOnClickListener { if (index == lessons.lastIndex) complete() else show(index + 1) }
        show(0)
        // Without touch, focus starts on next, so center/enter work at once.
        if (!touch) next.requestFocus()
    }

    fun complete() {
        if (completed) return
        completed = true
        finish()
    }

    fun dispose() {
        completed = true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Checked before normal dispatch, so the listed keys never reach the focused child's own
        // handling.
        if (handleKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Any key outside this set returns false and goes through normal dispatch.
        if (event.keyCode !in setOf(
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE,
            )
        ) {
            return false
        }
        // Acts only on release, and down events and repeats are consumed below. A held key
        // therefore moves one step per release.
        if (event.action == KeyEvent.ACTION_UP && !completed) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> complete()
                KeyEvent.KEYCODE_DPAD_LEFT -> show(index - 1)
                // show clamps, so right on the last lesson just redraws it and, unlike the next
                // button, does not complete.
                KeyEvent.KEYCODE_DPAD_RIGHT -> show(index + 1)
                // Up and down scroll by half the visible scroll height.
                KeyEvent.KEYCODE_DPAD_UP -> scroll.smoothScrollBy(0, -scroll.height / 2)
                KeyEvent.KEYCODE_DPAD_DOWN -> scroll.smoothScrollBy(0, scroll.height / 2)
                else -> (findFocus()?.takeIf { it.isClickable && it.isEnabled } ?: next).performClick()
            }
            return true
        }
        // Остальные события этих клавиш тоже считаются перехваченными,
        // чтобы они не уходили дальше.
        return true
    }

    fun show(position: Int) {
        // Example with 4 lessons: show(5) sets index 3, the counter ends in "4 / 4", and next
        // shows the done label.
        index = position.coerceIn(lessons.indices)
        progress.page = index
        val lesson = lessons[index]
        heading.text = string(lesson.title)
        description.text = string(lesson.body)
        val source = string(
            if (touch) R.string.niceplayer_tour_touch else R.string.niceplayer_tour_tv,
        )
        counter.text = "$source · ${index + 1} / ${lessons.size}"
        previous.isEnabled = index > 0
        // The disabled previous button is dimmed to 0.42 alpha. Being disabled also makes the
        // center-key path skip it in favour of next.
        previous.alpha = if (previous.isEnabled) 1f else 0.42f
        next.text = string(
            if (index == lessons.lastIndex) R.string.niceplayer_tour_done
            else R.string.niceplayer_tour_next,
        )
        // scene is a plain field with no setter, so the explicit invalidate is what redraws the
        // new scene.
        illustration.scene = lesson.scene
        illustration.contentDescription = heading.text
        illustration.invalidate()
        // Each new lesson starts scrolled to the top.
        scroll.scrollTo(0, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width left after horizontal padding, kept at least 1.
        val available = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(1)
        // Without touch the layout is always wide. With touch, it is wide only from 650dp. For
        // example, a 600dp touch width stacks the illustration above the text.
        val nextWide = !touch || available >= dp(650)
        // Layout params are replaced only when the class changes, because assigning layoutParams
        // requests another layout and would otherwise do so on every measure.
        if (wide != nextWide) {
            wide = nextWide
            body.orientation = if (nextWide) HORIZONTAL else VERTICAL
            // На узких экранах иллюстрация занимает полную ширину и
            // стоит над описанием, на широких — слева от него.
            illustration.layoutParams = if (nextWide) {
                // Weights 1.15 to 1 give the illustration about 53% of the width left after the
                // text's 20dp start margin.
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.15f)
            } else {
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
            copy.layoutParams = if (nextWide) {
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(20) }
            } else {
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) }
            }
        }
        // Runs after the params are updated, so this same pass measures with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Shared text style for all labels and buttons: the given font and colour, no font padding,
     * and a 1.35 line-spacing multiplier.
     */
    private fun label(size: Float): TextView =
        TextView(context).apply {
            textSize = size
            typeface = font
            setTextColor(textColor)
            includeFontPadding = false
            setLineSpacing(0f, 1.35f)
        }

    /**
     * Buttons are focusable TextViews, also focusable in touch mode so keys and hover can move
     * focus. Their look follows focus through paint.
     */
    private fun button(textId: Int): TextView {
        val view = label(if (touch) 14f else 13f).apply {
            text = string(textId)
            gravity = Gravity.CENTER
            minHeight = dp(44)
            minWidth = dp(80)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            setOnFocusChangeListener { _, focused -> paint(this, focused) }
            // Наведение мыши только запрашивает фокус; нажатие
            // по-прежнему выполняется кликом или клавишей.
            setOnHoverListener { v, event ->
                if (event.actionMasked == MotionEvent.ACTION_HOVER_ENTER) v.requestFocus()
                // Returning false leaves hover events to normal handling.
                false
            }
        }
        // Applies the unfocused look before the first focus change.
        paint(view, false)
        return view
    }

    private fun paint(view: TextView, focused: Boolean) {
        // When focused, the text switches to onAccent over the surface from
        // AnyPlayer2ButtonSurface.paint, built from panel, secondary and accent.
        view.setTextColor(if (focused) onAccent else textColor)
        view.background = AnyPlayer2ButtonSurface.paint(
            view.context,
            focused,
            panel,
            secondary,
            accent,
        )
    }

    /**
     * Rounds to the nearest pixel. Example: 5dp at density 2.625 is 13.125 + 0.5, which truncates
     * to 13.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

    /**
     * Draws the current scene, with every shape placed by fractions of the view's width and
     * height.
     */
    private inner class Illustration(context: Context) : View(context) {
        // Stays REMOTE until show assigns the lesson's scene.
        var scene = SettingsControlsLessons.Scene.REMOTE
        // One paint shared by every helper. Each draw sets its colour (and text size and font)
        // first, and the pointer scene restores FILL style after stroking.
        private val brush = TextPaint(Paint.ANTI_ALIAS_FLAG)

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Height follows width and ignores the height spec. At 1000px wide it is 606px with
            // touch and 571px without.
            setMeasuredDimension(width, (width / if (touch) 1.65f else 1.75f).toInt())
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()
            box(canvas, w, h, 0f, 0f, 1f, 1f, secondary)
            // A secondary box with a panel box inset by 1% on top leaves a thin border.
            box(canvas, w, h, .01f, .01f, .99f, .99f, panel)
            when (scene) {
                SettingsControlsLessons.Scene.SEEK -> {
                    text(w, canvas, h, R.string.anyplayer2_controls_scheme_seek, .08f, .25f)
                    // Тонкая полоса-таймлайн.
                    box(canvas, w, h, .08f, .62f, .92f, .65f, secondary)
                    // Пройденная часть и ползунок.
                    box(canvas, w, h, .08f, .62f, .55f, .65f, accent)
                    // The knob is centred at 0.55, the end of the filled part.
                    box(canvas, w, h, .53f, .57f, .57f, .70f, accent)
                    // Бейдж с временем превью и стрелкой вниз к ползунку.
                    val preview = string(R.string.niceplayer_tour_seek_sample_time)
                    brush.typeface = font
                    brush.textSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics,
                    )
                    val pf = brush.fontMetrics
                    val pw = brush.measureText(preview)
                    // Badge half-width is half the text width plus 8dp of side padding.
                    val halfWidth = pw / 2f + dp(8)
                    val tipY = h * .55f
                    val cx = w * .55f
                    brush.color = accent
                    // The badge's bottom sits at tipY, and its height is one text line plus 12dp.
                    canvas.drawRoundRect(
                        cx - halfWidth, tipY - (pf.descent - pf.ascent) - dp(12), cx + halfWidth, tipY,
                        dp(5).toFloat(), dp(5).toFloat(),
                        brush,
                    )
                    val r = dp(5).toFloat()
                    // A triangle 10dp wide at the badge's bottom, tipping down to 0.60 of the
                    // height, inside the knob.
                    val tail = Path().apply {
                        moveTo(cx - r, tipY)
                        lineTo(cx + r, tipY)
                        lineTo(cx, h * .60f)
                        close()
                    }
                    canvas.drawPath(tail, brush)
                    brush.color = onAccent
                    // The baseline sits 6dp plus the descent above the badge bottom, so the text
                    // stays inside the badge.
                    canvas.drawText(preview, cx - pw / 2f, tipY - dp(6) - pf.descent, brush)
                }

                SettingsControlsLessons.Scene.REMOTE -> {
                    box(canvas, w, h, .10f, .16f, .42f, .86f, secondary)
                    text(w, canvas, h, R.string.anyplayer2_controls_key_up, .25f, .32f)
                    box(canvas, w, h, .19f, .43f, .34f, .59f, accent)
                    // selected switches the OK label to onAccent so it reads on the accent box.
                    text(w, canvas, h, R.string.anyplayer2_controls_key_ok, .22f, .54f, selected = true)
                    text(w, canvas, h, R.string.anyplayer2_controls_key_down, .25f, .76f)
                    rows(canvas, .52f, .90f)
                }

                // ACTIONS and WATCH share one drawing.
                SettingsControlsLessons.Scene.ACTIONS, SettingsControlsLessons.Scene.WATCH -> {
                    box(canvas, w, h, .05f, .60f, .43f, .85f, secondary)
                    text(w, canvas, h, R.string.anyplayer2_controls_scheme_screen, .08f, .74f, end = .42f)
                    rows(canvas, .5f, .94f)
                    // The positional true is selected, so the text uses onAccent. At y 0.27 it
                    // falls on the accent first row drawn by rows.
                    text(w, canvas, h, R.string.anyplayer2_controls_scheme_pause, .54f, .27f, true)
                }

                SettingsControlsLessons.Scene.LIBRARY -> {
                    rows(canvas, .05f, .30f)
                    // Three tiles each 0.16 wide, stepping 0.20 across, with the first in accent.
                    for (column in 0..2) box(canvas, w, h, .36f + column * .20f, .20f, .52f + column * .20f, .70f, if (column == 0) accent else secondary)
                    text(w, canvas, h, R.string.anyplayer2_controls_scheme_catalog, .36f, .84f)
                }

                // Остальные сцены: две колонки строк с заголовком,
                // для POINTER поверх рисуется курсор мыши.
                else -> {
                    rows(canvas, .05f, .48f)
                    rows(canvas, .54f, .95f)
                    // Scenes not named here, POINTER included, take the channel hint as their
                    // title.
                    val title = when (scene) {
                        SettingsControlsLessons.Scene.GROUPS -> R.string.niceplayer_tour_groups
                        SettingsControlsLessons.Scene.GUIDE -> R.string.niceplayer_tour_guide
                        SettingsControlsLessons.Scene.SETTINGS -> R.string.anyplayer2_controls_settings_title
                        else -> R.string.anyplayer2_player_hint_channels
                    }
                    text(w, canvas, h, title, .08f, .12f)
                    // The cursor is drawn twice: first a 3dp panel-coloured stroke as an outline,
                    // then a textColor fill.
                    if (scene == SettingsControlsLessons.Scene.POINTER) {
                        val cursor = Path().apply {
                            moveTo(w * .36f, h * .25f)
                            lineTo(w * .36f, h * .49f)
                            lineTo(w * .40f, h * .43f)
                            lineTo(w * .45f, h * .53f)
                            lineTo(w * .49f, h * .50f)
                            lineTo(w * .44f, h * .40f)
                            lineTo(w * .51f, h * .39f)
                            close()
                        }
                        brush.color = panel
                        brush.style = Paint.Style.STROKE
                        brush.strokeWidth = dp(3).toFloat()
                        canvas.drawPath(cursor, brush)
                        // Restores FILL because the shared paint is used as a fill by every other
                        // draw.
                        brush.style = Paint.Style.FILL
                        brush.color = textColor
                        canvas.drawPath(cursor, brush)
                    }
                }
            }
        }

        // Fractions are scaled by w and h, and corners are 5dp.
        private fun box(
            canvas: Canvas,
            w: Float,
            h: Float,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float,
            color: Int,
        ) {
            brush.color = color
            canvas.drawRoundRect(
                left * w,
                top * h,
                right * w,
                bottom * h,
                dp(5).toFloat(),
                dp(5).toFloat(),
                brush,
            )
        }

        // x and y are fractions, with y the text baseline. The text is ellipsized to end at the
        // fraction given by end. Example: x 0.08 and end 0.42 on a 600px-wide view leave 204px.
        private fun text(
            w: Float,
            canvas: Canvas,
            h: Float,
            id: Int,
            x: Float,
            y: Float,
            selected: Boolean = false,
            end: Float = .95f,
        ) {
            brush.typeface = font
            brush.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                11f,
                resources.displayMetrics,
            )
            brush.color = if (selected) onAccent else textColor
            // Clamped to 0 so that an end left of x gives no room instead of a negative width.
            val available = ((end - x) * w).coerceAtLeast(0f)
            val clipped = TextUtils.ellipsize(
                string(id),
                brush,
                available,
                TextUtils.TruncateAt.END,
            )
            canvas.drawText(clipped.toString(), x * w, y * h, brush)
        }

        // Four bars, each 0.13 of the height tall at a 0.18 step: the first spans 0.19 to 0.32 and
        // the last 0.73 to 0.86. The first bar is accent.
        private fun rows(canvas: Canvas, left: Float, right: Float) {
            for (row in 0..3) {
                brush.color = if (row == 0) accent else secondary
                canvas.drawRoundRect(
                    left * width,
                    height * (.19f + row * .18f),
                    right * width,
                    height * (.32f + row * .18f),
                    dp(4).toFloat(),
                    dp(4).toFloat(),
                    brush,
                )
            }
        }
    }
}
