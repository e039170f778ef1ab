/*
 * Shows a setup or settings screen where the user dials a date and time on five wrapping wheels
 * and applies it as the app's manual clock through AnyPlayer2Time.setManualNow. The selection
 * lives in the day, month, year, hour, minute and focus fields. D-pad keys through
 * dispatchKeyEvent and pointer input through the pointer bridge both lead to setFocus, increment
 * or select. Each change then calls render, which repaints every wheel, summary and button from
 * those fields. onViewCreated must find the views and restore state before it binds the pointer
 * and renders, and onDestroyView clears the bridge.
 */
package com.velmevik.ui.activities.main.settings

import android.graphics.Typeface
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
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.home.NicePlayerWizardBrand
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

open class ManualTimeFragment : BaseFragment(), OnboardingSurface {
    private lateinit var wheels: List<Wheel>
    private lateinit var title: TextView
    private lateinit var step: TextView
    private lateinit var datePanel: LinearLayout
    private lateinit var timePanel: LinearLayout
    private lateinit var dateSummary: TextView
    private lateinit var timeSummary: TextView
    private lateinit var noteIcon: TextView
    private lateinit var dpadHint: TextView
    private lateinit var backButton: TextView
    private lateinit var applyButton: TextView
    private var pointer: AnyPlayer2PointerBridge? = null
    /**
     * month holds Calendar's zero-based value, so JANUARY is 0. focus runs 0..6: values 0..4 are
     * wheel indices and 5 and 6 are the back and apply buttons.
     */
    private var day = 1
    private var month = Calendar.JANUARY
    private var year = 2026
    private var hour = 0
    private var minute = 0
    private var focus = FOCUS_DAY

    /**
     * Counts as onboarding only until SetupWizard reports done, and render shows the step label
     * only in that case.
     */
    override fun isOnboardingSurface(): Boolean = !SetupWizard.done()
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View { val v = i.inflate(R.layout.fragment_manual_time, c, false); NicePlayerWizardBrand.install(v); return v }
    override fun onViewCreated(v: View, s: Bundle?) {
        super.onViewCreated(v, s)
        title = v.findViewById(R.id.setupHeaderTitle); step = v.findViewById(R.id.setupHeaderStep); datePanel = v.findViewById(R.id.datePanelLl_ManualTimeFrag); timePanel = v.findViewById(R.id.timePanelLl_ManualTimeFrag); dateSummary = v.findViewById(R.id.dateSummaryTv_ManualTimeFrag); timeSummary = v.findViewById(R.id.timeSummaryTv_ManualTimeFrag); noteIcon = v.findViewById(R.id.noteIconTv_ManualTimeFrag); dpadHint = v.findViewById(R.id.dpadHintTv_ManualTimeFrag); backButton = v.findViewById(R.id.backTv_ManualTimeFrag); applyButton = v.findViewById(R.id.applyTv_ManualTimeFrag)
        // The list order must match FOCUS_DAY..FOCUS_MINUTE, because bindPointer, increment and
        // paintWheel all use a wheel's list index as its focus value.
        wheels = listOf(
            wheel(v, R.id.dayWheel_ManualTimeFrag, R.string.anyplayer2_manual_time_day),
            wheel(v, R.id.monthWheel_ManualTimeFrag, R.string.anyplayer2_manual_time_month),
            wheel(v, R.id.yearWheel_ManualTimeFrag, R.string.anyplayer2_manual_time_year),
            wheel(v, R.id.hourWheel_ManualTimeFrag, R.string.anyplayer2_manual_time_hour),
            wheel(v, R.id.minuteWheel_ManualTimeFrag, R.string.anyplayer2_manual_time_minute),
        )
        // Must run before bindPointer and render, since render reads the date fields directly.
        restoreOrInitialize(s)
        // The index-to-string mapping repeats the label order given to the wheels list above.
        wheels.forEachIndexed { i, w -> AnyPlayer2Motion.allowOverflow(w.body, v); w.root.contentDescription = getStringUI(when (i) { 0 -> R.string.anyplayer2_manual_time_day; 1 -> R.string.anyplayer2_manual_time_month; 2 -> R.string.anyplayer2_manual_time_year; 3 -> R.string.anyplayer2_manual_time_hour; else -> R.string.anyplayer2_manual_time_minute
        }) }
        backButton.setOnClickListener { back() }
        applyButton.setOnClickListener { applyManualTime() }
        bindPointer(); render()
    }
    /**
     * bindPointer also clears any earlier bridge before it makes a new one.
     */
    override fun onDestroyView() { pointer?.clear(); pointer = null; super.onDestroyView() }
    /**
     * Uses the same keys that restoreOrInitialize reads back.
     */
    override fun onSaveInstanceState(outstate: Bundle) { super.onSaveInstanceState(outstate); outstate.putInt(STATE_DAY, day); outstate.putInt(STATE_MONTH, month); outstate.putInt(STATE_YEAR, year); outstate.putInt(STATE_HOUR, hour); outstate.putInt(STATE_MINUTE, minute); outstate.putInt(STATE_FOCUS, focus) }
    private fun wheel(view: View, id: Int, label: Int): Wheel { val root = view.findViewById<View>(id); return Wheel(root, root.findViewById<TextView>(R.id.labelTv_AnyPlayer2TimeWheel).apply { text = getStringUI(label) }, root.findViewById<LinearLayout>(R.id.wheelLl_AnyPlayer2TimeWheel), root.findViewById(R.id.upTv_AnyPlayer2TimeWheel), root.findViewById(R.id.previousTv_AnyPlayer2TimeWheel), root.findViewById(R.id.currentTv_AnyPlayer2TimeWheel), root.findViewById(R.id.nextTv_AnyPlayer2TimeWheel), root.findViewById(R.id.downTv_AnyPlayer2TimeWheel)) }
    /**
     * On restore, focus is forced into 0..6 and the day is clamped to the month, so a saved 31
     * with APRIL becomes 30. Without saved state the fields come from AnyPlayer2Time's current
     * time in its zone, and the year is forced into MIN_YEAR..MAX_YEAR.
     */
    private fun restoreOrInitialize(state: Bundle?) { if (state != null) { day = state.getInt(STATE_DAY, 1); month = state.getInt(STATE_MONTH, Calendar.JANUARY); year = state.getInt(STATE_YEAR, 2026); hour = state.getInt(STATE_HOUR, 0); minute = state.getInt(STATE_MINUTE, 0); focus = state.getInt(STATE_FOCUS, FOCUS_DAY).coerceIn(FOCUS_DAY, FOCUS_APPLY); clampDay(); return }
        val now = Calendar.getInstance(AnyPlayer2Time.zone()).apply { timeInMillis = AnyPlayer2Time.nowMs() }; day = now[Calendar.DAY_OF_MONTH]; month = now[Calendar.MONTH]; year = now[Calendar.YEAR].coerceIn(MIN_YEAR, MAX_YEAR); hour = now[Calendar.HOUR_OF_DAY]; minute = now[Calendar.MINUTE]
    }
    /**
     * Clicking a wheel body focuses it and steps its value up by one, the same as pressing center
     * on it. The two buttons focus themselves and run their action.
     */
    private fun bindPointer() { pointer?.clear(); pointer = AnyPlayer2PointerBridge(pointerRoot()); wheels.forEachIndexed { i, w -> pointer?.bind(w.body, { setFocus(i) }, { increment(i, 1) }) }; pointer?.bind(backButton, { setFocus(FOCUS_BACK) }, { back() }); pointer?.bind(applyButton, { setFocus(FOCUS_APPLY) }, { applyManualTime() }) }
    /**
     * Skips the repaint when the focus does not change.
     */
    private fun setFocus(next: Int) { if (focus != next) { focus = next; render() } }
    /**
     * Swallows every key event, including key-down and unhandled keys, and acts only on ACTION_UP.
     * Up steps a wheel by -1 and down by +1, and both do nothing while a button is focused.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_UP) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> moveLeft(); KeyEvent.KEYCODE_DPAD_RIGHT -> moveRight(); KeyEvent.KEYCODE_DPAD_UP -> if (focus <= FOCUS_MINUTE) increment(focus, -1); KeyEvent.KEYCODE_DPAD_DOWN -> if (focus <= FOCUS_MINUTE) increment(focus, 1); KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> select(); KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> back(); else -> return true
        }
        return true
    }
    /**
     * The day wheel is the left edge, and moving left from back lands on the minute wheel.
     */
    private fun moveLeft() { focus = when (focus) { FOCUS_APPLY -> FOCUS_BACK; FOCUS_BACK -> FOCUS_MINUTE; FOCUS_DAY -> FOCUS_DAY; else -> focus - 1 }; render() }
    /**
     * The minute wheel leads to back and then to apply, which is the right edge.
     */
    private fun moveRight() { focus = when (focus) { FOCUS_BACK, FOCUS_APPLY -> FOCUS_APPLY; FOCUS_MINUTE -> FOCUS_BACK; else -> focus + 1 }; render() }
    private fun select() { when (focus) { FOCUS_BACK -> back(); FOCUS_APPLY -> applyManualTime(); else -> increment(focus, 1) } }
    /**
     * Changing the month or year clamps the day afterwards. For example, 31 January 2026 moved one
     * month up becomes 28 February. The day wraps within the current month's length, so stepping
     * down from 1 gives its last day.
     */
    private fun increment(kind: Int, delta: Int) { when (kind) { FOCUS_DAY -> day = wrap(day + delta, 1, daysInMonth()); FOCUS_MONTH -> { month = wrap(month + delta, Calendar.JANUARY, Calendar.DECEMBER); clampDay() }; FOCUS_YEAR -> { year = wrap(year + delta, MIN_YEAR, MAX_YEAR); clampDay() }; FOCUS_HOUR -> hour = wrap(hour + delta, 0, 23); FOCUS_MINUTE -> minute = wrap(minute + delta, 0, 59) }; render() }
    private fun clampDay() { day = day.coerceIn(1, daysInMonth()) }
    /**
     * Uses the Gregorian rules for leap years, so FEBRUARY 2028 gives 29 and FEBRUARY 2026 gives
     * 28.
     */
    private fun daysInMonth(): Int = GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
    /**
     * This only jumps to the opposite end and does not take a modulus. That is enough because
     * every delta is ±1, as in wrap(0, 1, 31) giving 31 and wrap(60, 0, 59) giving 0.
     */
    private fun wrap(value: Int, min: Int, max: Int): Int = when { value < min -> max; value > max -> min; else -> value }
    private fun render() {
        // Rebuilds the whole screen from the fields on every call, so the views keep no state of
        // their own.
        val accent = AnyPlayer2Theme.accent(); val type = AnyPlayer2Theme.typeface(requireContext()); title.setTypeface(type, Typeface.NORMAL); title.text = getStringUI(R.string.anyplayer2_manual_time_title); step.text = if (isOnboardingSurface()) OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_TIME) else ""
        datePanel.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0); timePanel.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0); noteIcon.setTextColor(accent); dpadHint.setTypeface(AnyPlayer2Theme.typeface(requireContext()), Typeface.BOLD); dpadHint.setText(if (focus <= FOCUS_MINUTE) R.string.anyplayer2_manual_time_dpad_wheel else R.string.anyplayer2_manual_time_dpad_buttons)
        // The locale's month names are looked up by Calendar's 0..11 month index.
        val monthNames = DateFormatSymbols(AnyPlayer2Locale.current()).months
        // Each wheel shows its previous, current and next value with wrapping, so JANUARY shows
        // December, January, February. Years are padded to 4 digits and the other numbers to 2.
        paintWheel(0, numberLabels(day, 1, daysInMonth(), 2), accent); paintWheel(1, arrayOf(monthNames[wrap(month - 1, Calendar.JANUARY, Calendar.DECEMBER)], monthNames[month], monthNames[wrap(month + 1, Calendar.JANUARY, Calendar.DECEMBER)]).toList(), accent); paintWheel(2, numberLabels(year, MIN_YEAR, MAX_YEAR, 4), accent); paintWheel(3, numberLabels(hour, 0, 23, 2), accent); paintWheel(4, numberLabels(minute, 0, 59, 2), accent)
        // The date summary formats the selected fields in AnyPlayer2Time's zone with seconds set
        // to zero, which is the same instant applyManualTime would set. The time text uses
        // Locale.US so its digits stay ASCII.
        val selected = Calendar.getInstance(AnyPlayer2Time.zone()).apply { clear(); set(year, month, day, hour, minute, 0) }; dateSummary.text = SimpleDateFormat("d MMMM yyyy", AnyPlayer2Locale.current()).apply { timeZone = AnyPlayer2Time.zone() }.format(Date(selected.timeInMillis)); timeSummary.text = String.format(Locale.US, "%02d:%02d", hour, minute)
        renderStepButton(backButton, focus == FOCUS_BACK); renderStepButton(applyButton, focus == FOCUS_APPLY)
    }
    /**
     * The focused button takes the onAccent text colour and is scaled up slightly, and an
     * unfocused one uses the primary text colour.
     */
    private fun renderStepButton(button: TextView, focused: Boolean) { button.setTypeface(AnyPlayer2Theme.typeface(requireContext()), Typeface.BOLD); button.background = AnyPlayer2ButtonSurface.paint(button.context, focused, color(R.color.anyplayer2_button_surface), color(R.color.anyplayer2_button_outline)); button.setTextColor(if (focused) AnyPlayer2Theme.onAccent() else color(R.color.anyplayer2_text_primary)); AnyPlayer2Motion.focusScale(button, focused, 1.02f) }
    /**
     * A wheel counts as active when focus equals its index. The active wheel gets accent-coloured
     * arrows, value and outline and is scaled to 1.02.
     */
    private fun paintWheel(index: Int, labels: List<String>, accent: Int) { val w = wheels[index]; w.previous.text = labels[0]; w.current.text = labels[1]; w.next.text = labels[2]; val active = focus == index; val arrow = if (active) accent else color(R.color.anyplayer2_text_disabled); w.current.setTextColor(if (active) accent else color(R.color.anyplayer2_text_primary)); w.up.setTextColor(arrow); w.down.setTextColor(arrow); w.body.background = rounded(dp(12), color(R.color.anyplayer2_surface_2), if (active) accent else color(R.color.anyplayer2_outline)); AnyPlayer2Motion.focusScale(w.body, active, 1.02f) }
    /**
     * Gives the neighbours around value, wrapped at the ends, so (59, 0, 59, 2) gives ["58", "59",
     * "00"].
     */
    private fun numberLabels(value: Int, min: Int, max: Int, width: Int): List<String> = listOf(wrap(value - 1, min, max), value, wrap(value + 1, min, max)).map { String.format(Locale.US, "%0${width}d", it) }
    /**
     * Builds the same instant that render summarises and leaves the screen only when setManualNow
     * returns true. Otherwise the screen stays open with the selection kept.
     */
    private fun applyManualTime() { val target = Calendar.getInstance(AnyPlayer2Time.zone()).apply { clear(); set(year, month, day, hour, minute, 0) }; if (AnyPlayer2Time.setManualNow(target.timeInMillis)) back() }
    private fun color(id: Int) = Utils.getColor(id)
    private fun dp(value: Int) = Utils.dpToPixels(value)
    /**
     * A stroke of 0 means no border, and the date and time panels rely on that.
     */
    private fun rounded(radius: Int, fill: Int, stroke: Int) = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = radius.toFloat(); setColor(fill); if (stroke != 0) setStroke(dp(1), stroke) }
    /**
     * Holds the views of one wheel layout. previous, current and next show the three values, and
     * up and down are the arrow hints that render colours.
     */
    private data class Wheel(val root: View, val label: TextView, val body: LinearLayout, val up: TextView, val previous: TextView, val current: TextView, val next: TextView, val down: TextView)
    /**
     * FOCUS values 0..4 must equal the wheels list indices. The year bounds limit both the year
     * wheel and the starting year taken from the clock.
     */
    private companion object { const val MIN_YEAR = 2000; const val MAX_YEAR = 2099; const val FOCUS_DAY = 0; const val FOCUS_MONTH = 1; const val FOCUS_YEAR = 2; const val FOCUS_HOUR = 3; const val FOCUS_MINUTE = 4; const val FOCUS_BACK = 5; const val FOCUS_APPLY = 6; const val STATE_DAY = "manual_time_day"; const val STATE_MONTH = "manual_time_month"; const val STATE_YEAR = "manual_time_year"; const val STATE_HOUR = "manual_time_hour"; const val STATE_MINUTE = "manual_time_minute"; const val STATE_FOCUS = "manual_time_focus" }
}
