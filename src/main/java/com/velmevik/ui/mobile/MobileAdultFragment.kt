/*
 * Phone screen where the adult lock is set up through the main PIN. render() rebuilds the rules,
 * note, continue button and action rows from AdultLock.locked(), with MobileAdultPolicy deciding
 * what shows. Picking an action either finishes at once or opens a code sheet: keypad presses go
 * into an AdultCodeForm, and its SAVE or VERIFY outcomes call AccessSettings and then lock, unlock
 * or re-render. A VERIFY that leads to a further stage stores the verified PIN, so the following
 * SAVE changes that PIN rather than creating one. In the wizard, leaving follows the supplied
 * routes; otherwise the screen goes back.
 */
package com.velmevik.ui.mobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.velmevik.R
import kotlin.math.roundToInt
import com.velmevik.main.Utils
import com.velmevik.main.access.AdultLock
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.AdultSetupState
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Phone "adult content" step: lock the adult groups with the PIN or leave them open; once locked,
 * change the PIN or remove the lock. The code is typed on the keypad of [AdultCodeForm].
 */
class MobileAdultFragment : BaseFragment(), OnboardingSurface, MobileOverlayScreen {

    /**
     * Set only by forWizard(); it picks the step label, the exit routes and how system Back is
     * handled.
     */
    private var wizard = false
    /**
     * Both routes come from setWizardRoutes; while either one is null, the matching exit falls
     * back to back() even in the wizard.
     */
    private var wizardBack: (() -> Unit)? = null
    private var wizardNext: (() -> Unit)? = null

    /** The open code sheet and the action it serves; null while closed. */
    private var form: AdultCodeForm? = null
    /**
     * The action that opened the sheet; outcome() ignores keypad results while it is null.
     */
    private var formAction: AdultSetupState.Action? = null
    /**
     * PIN that passed VERIFY in the current sheet. When it is non-empty, SAVE calls changeMainPin
     * with it; when it is empty, SAVE calls createMainPin. closeCode() clears it.
     */
    private var verifiedPin = ""

    private lateinit var stepTv: TextView
    private lateinit var rulesLl: LinearLayout
    private lateinit var lockedNoteTv: TextView
    private lateinit var actionsLl: LinearLayout
    private lateinit var continueTv: TextView
    private lateinit var codeV: View
    private lateinit var codeLeadTv: TextView
    private lateinit var codeStatusTv: TextView
    private lateinit var pipsLl: LinearLayout
    private lateinit var keysGl: GridLayout

    fun setWizardRoutes(back: () -> Unit, next: () -> Unit): MobileAdultFragment {
        wizardBack = back
        wizardNext = next
        return this
    }

    override fun isOnboardingSurface(): Boolean = wizard

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mobile_adult, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MobileWizardCard.apply(
            view.findViewById<NestedScrollView>(R.id.pageSv_MobileAdultFrag),
            view.findViewById<ConstraintLayout>(R.id.contentCl_MobileAdultFrag),
            resources.configuration,
        )
        stepTv = view.findViewById(R.id.stepTv_MobileAdultFrag)
        rulesLl = view.findViewById(R.id.rulesLl_MobileAdultFrag)
        lockedNoteTv = view.findViewById(R.id.lockedNoteTv_MobileAdultFrag)
        actionsLl = view.findViewById(R.id.actionsLl_MobileAdultFrag)
        continueTv = view.findViewById(R.id.continueTv_MobileAdultFrag)
        codeV = view.findViewById(R.id.codeV_MobileAdultFrag)
        codeLeadTv = view.findViewById(R.id.codeLeadTv_MobileAdultFrag)
        codeStatusTv = view.findViewById(R.id.codeStatusTv_MobileAdultFrag)
        pipsLl = view.findViewById(R.id.pipsLl_MobileAdultFrag)
        keysGl = view.findViewById(R.id.keysGl_MobileAdultFrag)
        view.findViewById<View>(R.id.backTv_MobileAdultFrag).setOnClickListener { leaveBack() }
        view.findViewById<View>(R.id.codeCancelTv_MobileAdultFrag).setOnClickListener { closeCode() }
        view.findViewById<View>(R.id.codeScrimV_MobileAdultFrag).setOnClickListener { closeCode() }
        continueTv.setOnClickListener { leave() }
        // The rules and keypad are static and built once; render() runs last, after every view
        // field is bound.
        buildRules()
        buildKeys()
        render()
    }

    private fun render() {
        stepTv.text = if (wizard) OnboardingSteps.label(OnboardingSteps.Screen.ADULT) else ""
        // Read fresh on each render, so calling render() after a lock or an unlock updates the
        // rows.
        val locked = AdultLock.locked()
        rulesLl.visibility = if (MobileAdultPolicy.showsRules(locked)) View.VISIBLE else View.GONE
        lockedNoteTv.visibility = if (MobileAdultPolicy.showsLockedNote(locked)) View.VISIBLE else View.GONE
        continueTv.visibility = if (MobileAdultPolicy.showsContinue(locked)) View.VISIBLE else View.GONE
        continueTv.background = button(true)
        // Cleared first so repeated renders do not stack duplicate action rows.
        actionsLl.removeAllViews()
        for (action in MobileAdultPolicy.actions(locked)) {
            val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_mobile_settings_section, actionsLl, false)
            row.findViewById<TextView>(R.id.labelTv_MobileSettingsSection).text = getStringUI(MobileAdultPolicy.actionTitle(action))
            row.findViewById<TextView>(R.id.subTv_MobileSettingsSection).text = getStringUI(MobileAdultPolicy.actionNote(action))
            row.minimumHeight = dp(MobileAdultPolicy.ACTION_H_DP)
            row.background = button(false)
            (row.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(MobileAdultPolicy.NOTE_GAP_DP)
            row.setOnClickListener { choose(action) }
            actionsLl.addView(row)
        }
        renderCode()
    }

    private fun buildRules() {
        rulesLl.removeAllViews()
        for ((label, value) in MobileAdultPolicy.rules) {
            val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_mobile_choice_row, rulesLl, false)
            row.layoutParams.height = dp(MobileAdultPolicy.RULE_H_DP)
            row.findViewById<TextView>(R.id.labelTv_MobileChoice).text = getStringUI(label)
            row.findViewById<TextView>(R.id.valueTv_MobileChoice).text = getStringUI(value)
            row.findViewById<View>(R.id.markV_MobileChoice).visibility = View.GONE
            rulesLl.addView(row)
        }
    }

    /**
     * Lays the keys out on a 3-column grid, each at its own row and column spec. The end and
     * bottom margins are the step minus the key size, so the start of one key sits a full step
     * from the start of the next.
     */
    private fun buildKeys() {
        keysGl.removeAllViews()
        keysGl.columnCount = 3
        for (key in MobileAdultPolicy.keys) {
            val child = LayoutInflater.from(requireContext()).inflate(R.layout.item_mobile_pin_key, keysGl, false)
            val label = child.findViewById<TextView>(R.id.pinKeyTv_MobileLibraryFrag)
            // The erase key hides the text label and shows the delete icon with a spoken
            // description instead.
            if (key.erase) {
                label.visibility = View.GONE
                child.findViewById<android.widget.ImageView>(R.id.pinKeyIv_MobileLibraryFrag).apply {
                    visibility = View.VISIBLE
                    setImageResource(R.drawable.ic_kb_delete)
                    contentDescription = getStringUI(R.string.anyplayer2_pin_key_backspace)
                }
            } else {
                label.text = key.digit.toString()
            }
            child.background = AnyPlayer2Focus.fill(requireContext(), 10f, Utils.getColor(R.color.anyplayer2_mobile_key_surface))
            child.layoutParams = GridLayout.LayoutParams(GridLayout.spec(key.row), GridLayout.spec(key.column)).apply {
                width = dp(MobileAdultPolicy.KEY_W_DP)
                height = dp(MobileAdultPolicy.KEY_H_DP)
                setMargins(0, 0, dp(MobileAdultPolicy.KEY_STEP_X_DP - MobileAdultPolicy.KEY_W_DP),
                    dp(MobileAdultPolicy.KEY_STEP_Y_DP - MobileAdultPolicy.KEY_H_DP))
            }
            child.setOnClickListener { press(key) }
            keysGl.addView(child)
        }
    }

    /**
     * sheetStage gives a stage when the action needs a code, depending on whether a main PIN
     * already exists; null means the action completes here.
     */
    private fun choose(action: AdultSetupState.Action) {
        val stage = MobileAdultPolicy.sheetStage(action, AccessSettings.hasMainPin())
        if (stage != null) {
            openCode(action, stage)
            return
        }
        // Locking with an existing PIN needs no code; leaving open needs nothing at all.
        if (action == AdultSetupState.Action.LOCK_WITH_PIN) AdultLock.lock()
        // Every code-free action ends the step through leave(), which also marks the step as
        // offered.
        leave()
    }

    /**
     * A fresh form for each opening, so digits or a mismatch from an earlier sheet never carry
     * over.
     */
    private fun openCode(action: AdultSetupState.Action, stage: AdultCodeForm.Stage) {
        formAction = action
        form = AdultCodeForm(stage)
        renderCode()
    }

    /**
     * Resets the form, the action and the verified PIN together, so the next sheet starts without
     * a verified PIN.
     */
    private fun closeCode() {
        form = null
        formAction = null
        verifiedPin = ""
        renderCode()
    }

    /**
     * Presses are dropped while no sheet is open. Erase yields no outcome; a digit's outcome goes
     * to outcome(). The sheet is redrawn after every press, including a rejected code.
     */
    private fun press(key: AdultCodeForm.Key) {
        val code = form ?: return
        if (key.erase) code.erase() else outcome(code, code.digit(key.digit))
        renderCode()
    }

    /**
     * Reacts to a completed code. A failed save or verify calls rejectCode and keeps the sheet
     * open for another try.
     */
    private fun outcome(code: AdultCodeForm, outcome: AdultCodeForm.Outcome) {
        val action = formAction ?: return
        when (outcome) {
            AdultCodeForm.Outcome.SAVE -> {
                // Reads verifiedPin before closeCode() clears it.
                val result = if (verifiedPin.isEmpty()) AccessSettings.createMainPin(code.code())
                else AccessSettings.changeMainPin(verifiedPin, code.code())
                if (result != AccessSettings.PinResult.OK) {
                    code.rejectCode()
                    return
                }
                // Locks before closing, so leave() happens with the lock already in place. Other
                // saves only re-render, since the lock state may now show different actions.
                if (action == AdultSetupState.Action.LOCK_WITH_PIN) AdultLock.lock()
                closeCode()
                if (action == AdultSetupState.Action.LOCK_WITH_PIN) leave() else render()
            }
            AdultCodeForm.Outcome.VERIFY -> {
                if (AccessSettings.verifyMainPin(code.code()) != AccessSettings.PinResult.OK) {
                    code.rejectCode()
                    return
                }
                // A non-null next stage keeps the sheet open for a second code, for example a new
                // PIN after the old one was verified.
                val next = MobileAdultPolicy.afterVerify(action)
                if (next != null) {
                    // Taken from the old form before it is replaced, because the new form starts
                    // empty; formAction stays the same.
                    verifiedPin = code.code()
                    form = AdultCodeForm(next)
                    return
                }
                // With no further stage, a verified PIN removes the lock and the screen re-renders
                // in its unlocked state.
                AdultLock.unlock()
                closeCode()
                render()
            }
            else -> Unit
        }
    }

    /**
     * Hides the sheet when no form is open. Otherwise it brings the sheet to the front, above the
     * rows that render() rebuilt, and redraws its texts and pips.
     */
    private fun renderCode() {
        val code = form
        codeV.visibility = if (code == null) View.GONE else View.VISIBLE
        if (code == null) return
        codeV.bringToFront()
        // The lead text depends on both the stage and the action that opened the sheet.
        codeLeadTv.text = getStringUI(MobileAdultPolicy.codeLead(code.stage, formAction))
        // The mismatch flag picks both the status text and whether it shows in the error colour or
        // the secondary colour.
        codeStatusTv.text = getStringUI(MobileAdultPolicy.codeStatus(code.stage, code.mismatch))
        codeStatusTv.setTextColor(
            if (MobileAdultPolicy.statusIsError(code.mismatch)) Utils.getColor(R.color.anyplayer2_mobile_time_off)
            else Utils.getColor(R.color.anyplayer2_text_secondary)
        )
        pipsLl.removeAllViews()
        // One pip per code digit. With filled = 2, pips 0 and 1 take the accent colour and the
        // rest take the outline colour.
        for (i in 0 until AdultCodeForm.LENGTH) {
            val pip = View(requireContext())
            pip.layoutParams = LinearLayout.LayoutParams(dp(MobileAdultPolicy.PIP_SIZE_DP), dp(MobileAdultPolicy.PIP_SIZE_DP)).apply {
                // The gap goes only between pips, never before the first one.
                if (i > 0) marginStart = dp(MobileAdultPolicy.PIP_GAP_DP)
            }
            pip.background = AnyPlayer2Focus.fill(
                requireContext(), MobileAdultPolicy.PIP_SIZE_DP / 2f,
                if (i < code.filled) AnyPlayer2Theme.accent() else Utils.getColor(R.color.anyplayer2_reminder_outline)
            )
            pipsLl.addView(pip)
        }
    }

    /** The step is offered once; the wizard moves on, elsewhere the screen closes. */
    private fun leave() {
        // Marked in both branches, so the step counts as offered whichever way the screen is left.
        AdultLock.markOffered()
        val next = wizardNext
        if (wizard && next != null) next() else back()
    }

    private fun leaveBack() {
        val route = wizardBack
        if (wizard && route != null) route() else back()
    }

    /**
     * An open sheet is closed first. Outside the wizard, or with no back route, it returns false
     * and the activity handles Back.
     */
    override fun consumeSystemBack(): Boolean {
        if (form != null) {
            closeCode()
            return true
        }
        if (!wizard || wizardBack == null) return false
        leaveBack()
        return true
    }

    /**
     * Only the continue button is primary; action rows use the secondary look.
     */
    private fun button(primary: Boolean) = AnyPlayer2ButtonSurface.paint(
        requireContext(), primary,
        Utils.getColor(R.color.anyplayer2_button_surface),
        Utils.getColor(R.color.anyplayer2_button_outline)
    )

    /**
     * Converts dp to whole pixels with rounding; for example, 48 dp at density 2.625 is 126 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    companion object {
        // The flag is set before the view exists, so onViewCreated and render already see it.
        @JvmStatic
        fun forWizard(): MobileAdultFragment = MobileAdultFragment().apply { wizard = true }
    }
}
