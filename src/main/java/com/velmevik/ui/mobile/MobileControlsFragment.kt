/*
 * A phone tour that steps through MobileControlsPolicy slides and then shows finish cards. show()
 * draws a slide and restarts a 100 ms tick on the main-thread handler; the tick grows a progress
 * fill and moves to the next slide once AUTO_ADVANCE_MS has passed. Swipes seen by the root
 * MobileGestureLayout and the Next button also change slides, while showFinish() stops the tick.
 * index and finishing are fragment fields, so a recreated view reopens at the same place, and
 * onDestroyView drops any pending tick.
 */
package com.velmevik.ui.mobile

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import kotlin.math.roundToInt
import com.velmevik.main.Utils
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.SetupWizard
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Phone controls tour: one slide per screen with its gestures, advancing by itself or by a swipe,
 * then the finish cards.
 */
class MobileControlsFragment : BaseFragment(), OnboardingSurface, MobileOverlayScreen {

    private var wizard = false
    private var wizardBack: (() -> Unit)? = null
    /**
     * The current slide; showFinish() keeps it, so Back from the finish cards returns to that same
     * slide.
     */
    private var index = 0
    private var finishing = false
    /**
     * elapsedRealtime() at the latest show(), so the timing does not depend on the wall clock.
     */
    private var slideStartedAt = 0L
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var slideV: View
    private lateinit var finishV: View
    private lateinit var slideTitleTv: TextView
    private lateinit var illustrationIv: ImageView
    private lateinit var captionTv: TextView
    private lateinit var gesturesLl: LinearLayout
    private lateinit var dotsLl: LinearLayout
    private lateinit var fillV: View

    /**
     * Measures the time since the slide was shown. Past the limit it calls show(), which posts a
     * new tick, so this chain returns without reposting. Otherwise it sets the fill, for example
     * to progress(350) at 350 ms, and checks again 100 ms later.
     */
    private val tick = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.elapsedRealtime() - slideStartedAt
            if (elapsed >= MobileControlsPolicy.AUTO_ADVANCE_MS) {
                show(MobileControlsPolicy.nextIndex(index))
                return
            }
            setProgress(MobileControlsPolicy.progress(elapsed))
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun setWizardBack(back: () -> Unit): MobileControlsFragment {
        wizardBack = back
        return this
    }

    override fun isOnboardingSurface(): Boolean = wizard

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mobile_controls, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        slideV = view.findViewById(R.id.slideLl_MobileControlsFrag)
        finishV = view.findViewById(R.id.finishLl_MobileControlsFrag)
        slideTitleTv = view.findViewById(R.id.slideTitleTv_MobileControlsFrag)
        illustrationIv = view.findViewById(R.id.illustrationIv_MobileControlsFrag)
        captionTv = view.findViewById(R.id.captionTv_MobileControlsFrag)
        gesturesLl = view.findViewById(R.id.gesturesLl_MobileControlsFrag)
        dotsLl = view.findViewById(R.id.dotsLl_MobileControlsFrag)
        fillV = view.findViewById(R.id.fillV_MobileControlsFrag)
        view.findViewById<TextView>(R.id.stepTv_MobileControlsFrag).text =
            if (wizard) OnboardingSteps.label(OnboardingSteps.Screen.CONTROLS) else ""
        view.findViewById<View>(R.id.backTv_MobileControlsFrag).setOnClickListener { leaveBack() }
        view.findViewById<View>(R.id.nextTv_MobileControlsFrag).setOnClickListener {
            // On the last slide Next opens the finish cards instead of calling nextIndex.
            if (index == MobileControlsPolicy.slides.size - 1) showFinish() else show(MobileControlsPolicy.nextIndex(index))
        }
        view.findViewById<View>(R.id.startTv_MobileControlsFrag).setOnClickListener { complete() }
        buildFinish(view.findViewById(R.id.cardsLl_MobileControlsFrag))
        // The layout root must be a MobileGestureLayout, or this cast throws.
        bindSwipe(view as MobileGestureLayout)
        if (finishing) showFinish() else show(index)
    }

    /**
     * Drops pending ticks so none runs against the views after they are destroyed.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * DOWN records the start point; UP turns the drag into dp, so a 300 px drag at density 3
     * becomes 100 dp, and swipeStep maps it to 1, -1 or 0. Returning true makes the root cancel
     * the children's gesture, so a swipe does not also click a button. While finishing, the step
     * is 0 and touches pass through to the finish buttons.
     */
    private fun bindSwipe(root: MobileGestureLayout) {
        val density = resources.displayMetrics.density
        var downX = 0f
        var downY = 0f
        root.setProbe { event: MotionEvent ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; false }
                MotionEvent.ACTION_UP -> {
                    val step = if (finishing) 0 else MobileControlsPolicy.swipeStep((event.x - downX) / density, (event.y - downY) / density)
                    when (step) {
                        1 -> { show(MobileControlsPolicy.nextIndex(index)); true }
                        -1 -> { show(MobileControlsPolicy.previousIndex(index)); true }
                        else -> false
                    }
                }
                else -> false
            }
        }
    }

    private fun show(position: Int) {
        // Positions outside the slide list are ignored and leave the current slide as it is.
        val slide = MobileControlsPolicy.slides.getOrNull(position) ?: return
        index = position
        finishing = false
        slideV.visibility = View.VISIBLE
        finishV.visibility = View.GONE
        slideTitleTv.text = getStringUI(slide.titleRes)
        val art = MobileControlsPolicy.illustration(slide.titleRes)
        // An illustration value of 0 means the slide has no art.
        illustrationIv.visibility = if (art == 0) View.GONE else View.VISIBLE
        if (art != 0) illustrationIv.setImageResource(art)
        // The caption needs both captionVisible(art) and a non-zero openRes; its text is set only
        // when openRes exists.
        captionTv.visibility = if (MobileControlsPolicy.captionVisible(art) && slide.openRes != 0) View.VISIBLE else View.GONE
        if (slide.openRes != 0) captionTv.text = getStringUI(slide.openRes)
        gesturesLl.removeAllViews()
        for (gesture in slide.gestures) {
            val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_mobile_choice_row, gesturesLl, false)
            row.findViewById<TextView>(R.id.labelTv_MobileChoice).text = getStringUI(gesture.gesture)
            row.findViewById<TextView>(R.id.valueTv_MobileChoice).text = getStringUI(gesture.action)
            row.findViewById<View>(R.id.markV_MobileChoice).visibility = View.GONE
            gesturesLl.addView(row)
        }
        renderDots()
        // Removing the old tick before posting keeps a single chain running; without this, each
        // show would add another chain and the fill would advance faster.
        handler.removeCallbacks(tick)
        slideStartedAt = SystemClock.elapsedRealtime()
        setProgress(0f)
        handler.postDelayed(tick, TICK_MS)
    }

    private fun renderDots() {
        dotsLl.removeAllViews()
        for (i in 0 until MobileControlsPolicy.dotCount()) {
            // The active dot is drawn wider than the others; all dots share the same height.
            val active = i == index
            val dot = View(requireContext())
            dot.layoutParams = LinearLayout.LayoutParams(
                dp(if (active) MobileControlsPolicy.DOT_ACTIVE_W_DP else MobileControlsPolicy.DOT_SIZE_DP),
                dp(MobileControlsPolicy.DOT_SIZE_DP)
            ).apply { if (i > 0) marginStart = dp(MobileControlsPolicy.DOT_GAP_DP) }
            dot.background = AnyPlayer2Focus.fill(
                requireContext(), MobileControlsPolicy.DOT_SIZE_DP / 2f,
                if (active) AnyPlayer2Theme.accent() else Utils.getColor(R.color.anyplayer2_reminder_outline)
            )
            dotsLl.addView(dot)
        }
    }

    /**
     * The fill width is the fraction times the track width. Before layout the track width is 0, so
     * the fill stays empty until a later tick.
     */
    private fun setProgress(fraction: Float) {
        val track = (fillV.parent as View).width
        // Assigning layoutParams again requests a new layout; changing the width field alone would
        // not.
        fillV.layoutParams = fillV.layoutParams.also { it.width = (track * fraction).toInt() }
        fillV.background = AnyPlayer2Focus.fill(requireContext(), 2f, AnyPlayer2Theme.accent())
    }

    /**
     * Each card shows its title and gesture joined by a middle dot. The chevron is hidden because
     * no click listener is set on these cards.
     */
    private fun buildFinish(cardsLl: LinearLayout) {
        cardsLl.removeAllViews()
        for (card in MobileControlsPolicy.finishCards) {
            val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_mobile_settings_section, cardsLl, false)
            row.findViewById<TextView>(R.id.labelTv_MobileSettingsSection).text =
                getStringUI(card.titleRes) + " \u00b7 " + getStringUI(card.gesture)
            row.findViewById<TextView>(R.id.subTv_MobileSettingsSection).text = getStringUI(card.hintRes)
            row.findViewById<View>(R.id.chevronIv_MobileSettingsSection).visibility = View.GONE
            cardsLl.addView(row)
        }
    }

    /**
     * Stops the tick so the hidden slide does not advance while the finish cards show.
     */
    private fun showFinish() {
        handler.removeCallbacks(tick)
        finishing = true
        slideV.visibility = View.GONE
        finishV.visibility = View.VISIBLE
    }

    /** In the wizard the tour is the last step: setup is done and the root screen opens. */
    private fun complete() {
        if (wizard) {
            SetupWizard.markDone()
            backToRoot()
        } else {
            back()
        }
    }

    private fun leaveBack() {
        val route = wizardBack
        if (wizard && route != null) route() else back()
    }

    /**
     * From the finish cards, Back reopens the current slide and restarts its timer.
     */
    override fun consumeSystemBack(): Boolean {
        if (finishing) {
            show(index)
            return true
        }
        if (!wizard || wizardBack == null) return false
        leaveBack()
        return true
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    companion object {
        // Progress updates ten times a second.
        private const val TICK_MS = 100L

        @JvmStatic
        fun forWizard(): MobileControlsFragment = MobileControlsFragment().apply { wizard = true }
    }
}
