/*
 * Steps through the remote-control lessons in ControlsPresentationModel.slides, one slide at a
 * time. showSlide() picks the slide, clears the lit row, redraws the dots and calls render().
 * render() lists the slide's key rows and, after layout, draws the scheme boxes for the slide plus
 * the lit row's extra parts. dispatchKeyEvent() turns a remote key into lesson presses and lights
 * the next matching row or changes slide. In wizard mode a delayed runnable pages on, and moving
 * past the last slide calls the wizard's next step; outside wizard mode, back() is called instead.
 */
package com.velmevik.ui.activities.main.setup

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.setup.ControlsPresentationModel.FooterAction
import com.velmevik.ui.activities.main.setup.ControlsPresentationModel.Press
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * The TV remote lessons: one slide per screen with a drawn scheme; a key on the remote lights the
 * matching lesson row and shows what it opens. In the setup wizard it pages on by itself and ends
 * in the wizard's next step.
 */
class ControlsFragment : BaseFragment(), OnboardingSurface {

    /**
     * Carries only the auto-advance runnable. onDestroyView() removes it, so it cannot fire
     * against cleared views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * After the last slide, showSlide() ends the lessons instead of showing anything.
     */
    private val advance = Runnable { showSlide(slide + 1) }
    private var wizardBack: (() -> Unit)? = null
    private var wizardNext: (() -> Unit)? = null
    private var slide = 0
    /**
     * Index of the lit key row on the current slide; -1 when no row is lit.
     */
    private var keyIndex = -1
    private var stepTv: TextView? = null
    private var slideTv: TextView? = null
    private var subtitleTv: TextView? = null
    private var schemeFl: FrameLayout? = null
    private var schemeCaptionTv: TextView? = null
    private var actionsLl: LinearLayout? = null
    private var dotsLl: LinearLayout? = null

    /**
     * Wizard mode depends only on whether a next callback was set. setWizardMode() must therefore
     * run before onViewCreated(), where footer visibility and the step label are fixed.
     */
    private val wizardMode get() = wizardNext != null

    /**
     * Returns this so a caller can chain it onto construction.
     */
    fun setWizardMode(back: () -> Unit, next: () -> Unit): ControlsFragment {
        wizardBack = back
        wizardNext = next
        return this
    }

    override fun isOnboardingSurface(): Boolean = wizardMode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_controls, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stepTv = view.findViewById(R.id.stepTv_ControlsFrag)
        slideTv = view.findViewById(R.id.slideTv_ControlsFrag)
        subtitleTv = view.findViewById(R.id.subtitleTv_ControlsFrag)
        schemeFl = view.findViewById(R.id.schemeFl_ControlsFrag)
        schemeCaptionTv = view.findViewById(R.id.schemeCaptionTv_ControlsFrag)
        actionsLl = view.findViewById(R.id.actionsLl_ControlsFrag)
        dotsLl = view.findViewById(R.id.dotsLl_ControlsFrag)
        // Back on the first slide asks for slide -1, which showSlide() clamps back to 0.
        footer(view.findViewById(R.id.backBtn_ControlsFrag), FooterAction.BACK, R.string.back) { showSlide(slide - 1) }
        footer(view.findViewById(R.id.skipBtn_ControlsFrag), FooterAction.SKIP, R.string.anyplayer2_setup_restore_skip) { finishLessons() }
        footer(view.findViewById(R.id.nextBtn_ControlsFrag), FooterAction.NEXT, R.string.anyplayer2_controls_next) { showSlide(slide + 1) }
        stepTv?.text = if (wizardMode) OnboardingSteps.label(OnboardingSteps.Screen.CONTROLS) else ""
        showSlide(0)
    }

    override fun onDestroyView() {
        handler.removeCallbacks(advance)
        // After these are cleared, the null-safe calls elsewhere become no-ops until a new view is
        // created.
        stepTv = null; slideTv = null; subtitleTv = null; schemeFl = null
        schemeCaptionTv = null; actionsLl = null; dotsLl = null
        super.onDestroyView()
    }

    private fun footer(button: TextView, action: FooterAction, label: Int, click: () -> Unit) {
        button.visibility = if (ControlsPresentationModel.showsFooterAction(action, wizardMode)) View.VISIBLE else View.GONE
        button.text = getStringUI(label)
        button.setOnClickListener { click() }
    }

    private fun showSlide(index: Int) {
        val slides = ControlsPresentationModel.slides
        // An index past the end finishes the lessons rather than wrapping to the first slide.
        if (index >= slides.size) {
            finishLessons()
            return
        }
        // Clamping keeps the index in range. For example, Left with no matching row on slide 0
        // asks for -1 and shows slide 0 again.
        slide = index.coerceAtLeast(0)
        keyIndex = -1
        val current = slides[slide]
        slideTv?.text = getStringUI(current.title)
        subtitleTv?.text = getStringUI(current.subtitle)
        dotsLl?.removeAllViews()
        // A filled dot marks the current slide and hollow dots the others; with 4 slides and slide
        // 1 current, the dots read ○●○○.
        slides.indices.forEach { i -> dotsLl?.addView(label(if (i == slide) "\u25CF" else "\u25CB")) }
        render()
        // The timer restarts on every slide change, so auto-advance counts from the latest change.
        handler.removeCallbacks(advance)
        if (wizardMode) handler.postDelayed(advance, ControlsPresentationModel.AUTO_ADVANCE_MS)
    }

    private fun render() {
        val current = ControlsPresentationModel.slides[slide]
        val accent = AnyPlayer2Theme.accent()
        actionsLl?.removeAllViews()
        current.keys.forEachIndexed { i, key ->
            val row = label(getStringUI(key.key) + "   " + getStringUI(key.action))
            if (i == keyIndex) row.setTextColor(accent)
            actionsLl?.addView(row)
        }
        // getOrNull(-1) is null, so with no lit row the caption is empty and only the slide's base
        // parts are drawn.
        val shown = current.keys.getOrNull(keyIndex)
        schemeCaptionTv?.text = shown?.let { getStringUI(it.action) } ?: ""
        val scheme = schemeFl ?: return
        // Posting waits for layout so the frame's width and height are measured. The isAdded check
        // skips drawing when the fragment was detached in the meantime.
        scheme.post { if (isAdded) drawScheme(scheme, current.base + (shown?.show ?: emptyList())) }
    }

    /**
     * l, t, r and b are fractions of the frame. For example, l = 0.1 and r = 0.5 on a 400 px wide
     * frame give a box 160 px wide with a 40 px left margin.
     */
    private fun drawScheme(scheme: FrameLayout, parts: List<ControlsPresentationModel.Part>) {
        scheme.removeAllViews()
        val w = scheme.width
        val h = scheme.height
        parts.forEach { part ->
            val box = label(if (part.label != 0) getStringUI(part.label) else "")
            box.gravity = Gravity.CENTER
            box.background = GradientDrawable().apply {
                cornerRadius = 8f
                val accent = AnyPlayer2Theme.accent()
                when (part.kind) {
                    // The mask caps the alpha byte, so an opaque accent becomes 0x66 alpha, a
                    // translucent fill.
                    ControlsPresentationModel.APPEAR -> setColor(accent and 0x66FFFFFF)
                    ControlsPresentationModel.FOCUS -> setStroke(3, accent)
                    else -> setStroke(2, getColor(R.color.anyplayer2_outline))
                }
            }
            val lp = FrameLayout.LayoutParams(((part.r - part.l) * w).toInt(), ((part.b - part.t) * h).toInt())
            lp.leftMargin = (part.l * w).toInt()
            lp.topMargin = (part.t * h).toInt()
            scheme.addView(box, lp)
        }
    }

    private fun label(text: String): TextView = TextView(requireContext()).apply {
        this.text = text
        setTextColor(getColor(R.color.anyplayer2_text_primary))
        // This padding is in raw pixels, not dp.
        setPadding(8, 6, 8, 6)
    }

    /** A remote key lights the first lesson row of this slide that it presses. */
    private fun pressOf(code: Int): List<Press> = when (code) {
        // Each key lists every press kind it satisfies. Up matches rows marked UP, UPDOWN or
        // ARROWS, so one key can light rows of several kinds.
        KeyEvent.KEYCODE_DPAD_UP -> listOf(Press.UP, Press.UPDOWN, Press.ARROWS)
        KeyEvent.KEYCODE_DPAD_DOWN -> listOf(Press.DOWN, Press.UPDOWN, Press.ARROWS)
        KeyEvent.KEYCODE_DPAD_LEFT -> listOf(Press.LEFT, Press.ARROWS)
        KeyEvent.KEYCODE_DPAD_RIGHT -> listOf(Press.RIGHT, Press.ARROWS)
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> listOf(Press.OK)
        KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> listOf(Press.CH)
        else -> emptyList()
    }

    private fun finishLessons() {
        handler.removeCallbacks(advance)
        val next = wizardNext
        // Outside wizard mode, finishing simply leaves through back().
        if (next != null) next() else back()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            // Back is consumed on both down and up but acts only on up. invoke() yields Unit, so
            // back() runs only when no wizard callback is set.
            if (event.action == KeyEvent.ACTION_UP) wizardBack?.invoke() ?: back()
            return true
        }
        val presses = pressOf(code)
        // Keys without a lesson meaning fall through to default handling.
        if (presses.isEmpty()) return false
        // Down events and repeats are swallowed. Acting only on release lets the hold time of OK
        // be measured.
        if (event.action != KeyEvent.ACTION_UP) return true
        // A long OK goes on to the wizard's next step.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER && event.eventTime - event.downTime > LONG_PRESS_MS) {
            // Only DPAD_CENTER is timed. A long ENTER lights the OK row just as a short press
            // does.
            finishLessons()
            return true
        }
        val keys = ControlsPresentationModel.slides[slide].keys
        val match = keys.indices.filter { keys[it].press in presses }
        // Cycles through the matching rows. With matches at indices 1 and 3, the first press
        // lights 1, the next lights 3, and the next wraps back to 1.
        keyIndex = match.firstOrNull { it > keyIndex } ?: match.firstOrNull() ?: -1
        // With no matching row on this slide, Left steps back a slide and any other lesson key
        // steps forward.
        if (keyIndex < 0) showSlide(slide + if (code == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1)
        else {
            render()
            // Restarting the timer gives the user the full AUTO_ADVANCE_MS after their last key
            // before the wizard pages on.
            handler.removeCallbacks(advance)
            if (wizardMode) handler.postDelayed(advance, ControlsPresentationModel.AUTO_ADVANCE_MS)
        }
        return true
    }

    private companion object {
        /**
         * Hold time in ms, measured from key down to key up, beyond which OK finishes the lessons.
         */
        const val LONG_PRESS_MS = 1000L
    }
}
