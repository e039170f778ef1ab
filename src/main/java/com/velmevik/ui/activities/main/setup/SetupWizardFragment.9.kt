package com.velmevik.ui.activities.main.setup

import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.access.AdultLock
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.AdultSetupState
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2PinPad
import com.velmevik.ui.theme.AnyPlayer2Theme

class SetupWizardFragment : BaseFragment(), OnboardingSurface {

    private val buttonViews = ArrayList<View>()

    private var focus = 0

    /**
     * -1 means no step yet, so keys fall through to the general handling below.
     */
    private var step = -1

    private var pointer: AnyPlayer2PointerBridge? = null

    private var adultZone = AREA_CONTENT

    private var adultCursor = 0

    private var adultForm: AdultCodeForm? = null

    private lateinit var stepTv: TextView

    private lateinit var bodySv: NestedScrollView

    private lateinit var buttonsLl: LinearLayout

    private lateinit var noteLl: LinearLayout

    private var visibleButtons: List<Button> = emptyList()

    /**
     * Handles a key while the adult-lock step is on screen.
     */
    private fun handleAdultKey(event: KeyEvent): Boolean {
        val locked = AdultLock.locked()
        val actions = AdultSetupState.availableActions(locked)
        val lastIndex = actions.size - 1
        val canContinue = AdultSetupState.showsContinue(locked)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (adultZone != AREA_CONTENT) {
                    adultZone = AREA_CONTENT
                    // Coming back up from the footer lands on the last content row; with no
                    // actions the cursor stays at 0.
                    adultCursor = lastIndex.coerceAtLeast(0)
                } else if (adultCursor > 0) {
                    adultCursor--
                }
                renderAdult()
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (adultZone == AREA_CONTENT) {
                    when {
                        // Down walks the content rows first, then drops to Back when there is a
                        // previous step, otherwise to Continue. With neither, focus stays on the
                        // last row.
                        adultCursor < lastIndex -> adultCursor++
                        hasPreviousStep() -> adultZone = AREA_BACK
                        canContinue -> adultZone = AREA_CONTINUE
                    }
                }
                renderAdult()
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                when (adultZone) {
                    // Left from Continue skips Back when there is no previous step.
                    AREA_CONTINUE -> adultZone = if (hasPreviousStep()) AREA_BACK else AREA_CONTENT
                    AREA_BACK -> adultZone = AREA_CONTENT
                }
                renderAdult()
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when {
                    adultZone == AREA_CONTENT && hasPreviousStep() -> adultZone = AREA_BACK
                    adultZone == AREA_CONTENT && canContinue -> adultZone = AREA_CONTINUE
                    adultZone == AREA_BACK && canContinue -> adultZone = AREA_CONTINUE
                }
                renderAdult()
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                -> when (adultZone) {
                AREA_CONTINUE -> leaveAdultStep()
                AREA_BACK -> previousStep()
                else -> activateAdultRow(adultCursor)
            }

            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> previousStep()
        }
        // Every key is consumed on this step, including unhandled ones.
        return true
    }

    /**
     * Handles a key while the on-screen keypad is the thing on screen.
     *
     * Back leaves the code entry instead of the whole wizard.
     */
    private fun handleAdultCodeKey(event: KeyEvent): Boolean {
        // Without an open form the key is still consumed.
        val form = adultForm ?: return true

        // A non-negative result is a digit key, which is entered directly whatever zone has focus.
        val digit = AnyPlayer2PinPad.digitForKeyCode(event.keyCode)
        if (digit >= 0) {
            onAdultCodeOutcome(form.digit(digit))
            return true
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> form.moveUp()
            KeyEvent.KEYCODE_DPAD_DOWN -> form.moveDown()
            KeyEvent.KEYCODE_DPAD_LEFT -> form.moveLeft()
            KeyEvent.KEYCODE_DPAD_RIGHT -> form.moveRight()
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                when (form.zone) {
                    AdultCodeForm.Zone.CANCEL -> leaveAdultCode()
                    AdultCodeForm.Zone.KEYPAD -> onAdultCodeOutcome(form.pressKey())
                }
                // Returns before the renderAdultCode call at the end of this method.
                return true
            }

            KeyEvent.KEYCODE_DEL -> form.erase()
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                leaveAdultCode()
                return true
            }
        }
        renderAdultCode()
        return true
    }

    /**
     * Binds every button to the pointer bridge.
     *
     * Hovering a button hands it the focus; clicking runs the button's action.
     */
    private fun bindPointer() {
        // Any earlier bridge is cleared before a new one is bound to the current buttons.
        pointer?.clear()
        val bridge = AnyPlayer2PointerBridge(pointerRoot())
        pointer = bridge
        buttonViews.forEachIndexed { index, view ->
            bridge.bind(
                view,
                {
                    // Re-renders only when hovering actually moves focus.
                    if (focus != index) {
                        focus = index
                        render()
                    }
                },
                {
                    // getOrNull leaves a click with no button at that index doing nothing.
                    visibleButtons.getOrNull(index)?.action?.invoke()
                },
            )
        }
    }

    private fun render() {
        val accent = AnyPlayer2Theme.accent()
        val onAccent = AnyPlayer2Theme.onAccent()

        stepTv.text = OnboardingSteps.label(this.scaleScreen())

        noteLl.background = rounded(
            dp(17),
            color(R.color.anyplayer2_surface_2),
            0
        )

        buttonViews.forEachIndexed { index, view ->
            val focused = index == focus
            // Assumes visibleButtons has at least as many entries as buttonViews; a shorter list
            // throws here.
            val button = visibleButtons[index]
            val content = button.placement == Placement.CONTENT

            // Content rows get a rounded outline that takes the accent colour while focused;
            // footer buttons use the shared button surface.
            view.background =
                if (content) {
                    rounded(
                        dp(if (button.style == ContentStyle.CARD) 16 else 12),
                        color(R.color.anyplayer2_surface_2),
                        if (focused) {
                            accent
                        } else {
                            color(R.color.anyplayer2_outline)
                        }
                    )
                } else {
                    AnyPlayer2ButtonSurface.paint(
                        buttonViews[index].context,
                        focused,
                        color(R.color.anyplayer2_button_surface),
                        color(R.color.anyplayer2_button_outline)
                    )
                }

            buttonViews[index].findViewById<TextView?>(R.id.labelTv_AnyPlayer2SetupButton)?.setTextColor(
                when {
                    content -> color(R.color.anyplayer2_text_primary)
                    // Content labels stay primary; footer labels switch to onAccent only while
                    // focused.
                    focused -> onAccent
                    else -> color(R.color.anyplayer2_text_primary)
                }
            )
            buttonViews[index].findViewById<TextView?>(R.id.checkTv_AnyPlayer2SetupButton)?.setTextColor(
                if (content) accent else if (focused) onAccent else accent
            )
            buttonViews[index].findViewById<TextView?>(R.id.iconTv_AnyPlayer2SetupChoice)?.setTextColor(accent)
            buttonViews[index].findViewById<TextView?>(R.id.checkTv_AnyPlayer2SetupChoice)?.setTextColor(
                if (button.checked == true) accent else color(R.color.anyplayer2_text_tertiary)
            )

            AnyPlayer2Motion.focusScale(buttonViews[index], focused, 1.02f)
        }

        revealFocused()
    }

    /**
     * Keeps the focused content row inside the scroll viewport.
     *
     * Footer buttons are left alone.
     */
    private fun revealFocused() {
        if (visibleButtons.getOrNull(focus)?.placement != Placement.CONTENT) {
            return
        }
        val target = buttonViews.getOrNull(focus) ?: return

        // Walks up from the focused view to its ancestor that is a direct child of buttonsLl, so
        // the scroll below works on the whole row. If the view is not inside buttonsLl, nothing
        // scrolls.
        val row = generateSequence(target) { it.parent as? View }
            .firstOrNull { it.parent === buttonsLl }
            ?: return

        // Posted so the scroll view has been laid out and its height is known. The fragment may be
        // detached by the time this runs, and a zero viewport means there is no layout yet.
        bodySv.post {
            if (!isAdded) return@post
            val viewport = bodySv.height - bodySv.paddingTop - bodySv.paddingBottom
            if (viewport <= 0) return@post
            when {
                // Scrolls only as far as needed: a row above the viewport is aligned to the top, a
                // row below it to the bottom. For example, a viewport of 500, scrollY 0 and a row
                // bottom of 620 scroll to 120.
                row.top < bodySv.scrollY -> bodySv.smoothScrollTo(0, row.top)
                row.bottom > bodySv.scrollY + viewport ->
                    bodySv.smoothScrollTo(0, row.bottom - viewport)
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key releases act, so one press moves focus or runs an action once. Every other
        // action, including key down and repeats, is consumed here and never reaches default
        // handling.
        if (event.action != KeyEvent.ACTION_UP) {
            return true
        }

        // Steps 3 and 4 take their keys from the restore handler.
        if (step == 3 || step == 4) {
            return handleRestoreKey(event)
        }

        // Step 2 is the adult-lock step.
        if (step == 2) {
            // While the code form is open, keys go to the keypad instead of the step's rows.
            return if (adultForm != null) handleAdultCodeKey(event) else handleAdultKey(event)
        }

        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Focus is clamped to the button range and never wraps; left and right move it the
                // same way as up and down.
                if (focus > 0) focus--
                render()
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (focus < buttonViews.size - 1) focus++
                render()
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (focus > 0) focus--
                render()
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (focus < buttonViews.size - 1) focus++
                render()
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                visibleButtons.getOrNull(focus)?.action?.invoke()
            }

            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                previousStep()
            }
        }
        return true
    }

    private fun color(resId: Int): Int {
        return Utils.getColor(resId)
    }

    private fun dp(value: Int): Int {
        return Utils.dpToPixels(value)
    }

    private fun rounded(radiusPx: Int, fill: Int, stroke: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx.toFloat()
            setColor(fill)
            // A stroke of 0 means no outline, so a colour value of 0 can never be drawn as a
            // stroke.
            if (stroke != 0) {
                setStroke(dp(1), stroke)
            }
        }
    }

    /**
     * One wizard button.
     *
     * [placement] decides how it is drawn: CONTENT rows sit in the scrolling body with a
     * rounded outline, FOOTER buttons use the shared button surface.
     *
     * [checked] colours the choice check mark: the accent colour when true, the tertiary
     * text colour otherwise.
     */
    private class Button(
        val label: String,
        val subtitle: String = "",
        val icon: String = "",
        val value: String = "",
        val checked: Boolean? = null,
        val placement: Placement = Placement.FOOTER,
        val style: ContentStyle = ContentStyle.ROW,
        val action: () -> Unit
    )

    /**
     * How a content row is drawn: a CARD gets a larger corner radius than a ROW.
     */
    private enum class ContentStyle { ROW, CARD }

    private enum class Placement { CONTENT, FOOTER }

    companion object {

        // Focus zones of the adult-lock step.
        private const val AREA_CONTENT = 0
        private const val AREA_BACK = 1
        private const val AREA_CONTINUE = 2
    }
}
