/*
 * Shows the last setup screen, with three hint cards and two buttons, back and start. One focus
 * field picks the highlighted button. D-pad left/right or pointer hover changes it, and render
 * repaints both buttons from it after each change. Confirming start calls complete, which marks
 * the setup wizard done only in wizard mode and then returns to the root; confirming back, or
 * pressing the back key, calls back. A fragment argument set by forWizard turns on wizard mode,
 * which also controls the brand, the step label and whether the fragment counts as an onboarding
 * surface.
 */
package com.velmevik.ui.activities.main.setup

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.SetupWizard
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.home.NicePlayerWizardBrand
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Theme

class SetupFinishFragment : BaseFragment(), OnboardingSurface {

    /**
     * The focus codes are START = 1 and BACK = 0. Focus starts on START, so the first render shows
     * the start button highlighted.
     */
    private val START = 1
    private val BACK = 0
    private var focus = START

    private lateinit var backBtn: TextView
    private lateinit var startBtn: TextView
    private lateinit var cardsLl: LinearLayout

    /**
     * This is read from the arguments on every access, and it is false when there are no
     * arguments, as with an instance not made by forWizard.
     */
    private val wizardMode: Boolean get() = arguments?.getBoolean(ARG_WIZARD_MODE) == true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_setup_finish, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (wizardMode) NicePlayerWizardBrand.install(view)
        backBtn = view.findViewById(R.id.backBtn_SetupFinish)
        startBtn = view.findViewById(R.id.startBtn_SetupFinish)
        cardsLl = view.findViewById(R.id.cardsLl_SetupFinish)

        view.findViewById<TextView>(R.id.setupHeaderTitle).text =
            getStringUI(R.string.anyplayer2_setup_finish_title)
        view.findViewById<TextView>(R.id.setupHeaderStep).apply {
            visibility = if (wizardMode) View.VISIBLE else View.GONE
            if (wizardMode) text = OnboardingSteps.label(OnboardingSteps.Screen.FINISH)
        }
        backBtn.text = getStringUI(R.string.anyplayer2_theme_back)
        startBtn.text = getStringUI(R.string.anyplayer2_setup_finish_start)

        // The three arrays are indexed by card position, so cardsLl must hold at most three
        // children, each with the three finish-card text views.
        val icons = arrayOf("▲▼", "◀", "OK")
        val titles = intArrayOf(
            R.string.anyplayer2_setup_finish_channels,
            R.string.anyplayer2_setup_finish_library,
            R.string.anyplayer2_setup_finish_actions,
        )
        val subs = intArrayOf(
            R.string.anyplayer2_setup_finish_channels_hint,
            R.string.anyplayer2_setup_finish_library_hint,
            R.string.anyplayer2_setup_finish_actions_hint,
        )
        for (i in 0 until cardsLl.childCount) {
            val card = cardsLl.getChildAt(i)
            card.findViewById<TextView>(R.id.iconTv_AnyPlayer2FinishCard).text = icons[i]
            card.findViewById<TextView>(R.id.titleTv_AnyPlayer2FinishCard).text = getStringUI(titles[i])
            card.findViewById<TextView>(R.id.subtitleTv_AnyPlayer2FinishCard).text = getStringUI(subs[i])
        }

        // In each bind, the first lambda runs on hover: it moves focus and repaints. The trailing
        // lambda runs on activation.
        val pointer = AnyPlayer2PointerBridge(pointerRoot())
        pointer.bind(backBtn, { focus = BACK; render() }) { back() }
        pointer.bind(startBtn, { focus = START; render() }) { complete() }
        render()
    }

    /**
     * Both buttons get the same fill and outline colours. The focus flag alone sets the
     * highlighted look, and the highlighted button's text uses the accent-contrast colour.
     */
    private fun render() {
        backBtn.background = AnyPlayer2ButtonSurface.paint(
            backBtn.context,
            focus == BACK,
            color(R.color.anyplayer2_button_surface),
            color(R.color.anyplayer2_button_outline),
        )
        backBtn.setTextColor(
            if (focus == BACK) AnyPlayer2Theme.onAccent() else color(R.color.anyplayer2_text_primary)
        )
        startBtn.background = AnyPlayer2ButtonSurface.paint(
            startBtn.context,
            focus == START,
            color(R.color.anyplayer2_button_surface),
            color(R.color.anyplayer2_button_outline),
        )
        startBtn.setTextColor(
            if (focus == START) AnyPlayer2Theme.onAccent() else color(R.color.anyplayer2_text_primary)
        )
    }

    /**
     * Outside wizard mode, finishing only navigates back to the root and records nothing.
     */
    private fun complete() {
        if (wizardMode) SetupWizard.markDone()
        backToRoot()
    }

    override fun isOnboardingSurface(): Boolean = wizardMode

    /**
     * Every event is consumed, key-down included, but only key-up acts, so a held key triggers
     * once on release. For example, left then center sets focus to BACK and calls back.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_UP) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> focus = BACK
            KeyEvent.KEYCODE_DPAD_RIGHT -> focus = START
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (focus == START) complete() else back()
            }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> back()
            else -> {}
        }
        // The repaint runs after any key-up, even unhandled keys, so the buttons always match
        // focus.
        render()
        return true
    }

    private fun color(res: Int): Int = Utils.getColor(res)

    private fun rounded(fill: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = Utils.dpToPixels(11).toFloat()
        setColor(fill)
        setStroke(Utils.dpToPixels(2), stroke)
    }

    companion object {
        private const val ARG_WIZARD_MODE = "wizardMode"

        /**
         * This is the only factory shown that sets the wizard-mode argument to true.
         */
        @JvmStatic
        fun forWizard() = SetupFinishFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_WIZARD_MODE, true) }
        }
    }
}
