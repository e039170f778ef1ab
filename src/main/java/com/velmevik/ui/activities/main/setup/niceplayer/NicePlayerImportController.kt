package com.velmevik.ui.activities.main.setup.niceplayer

import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerFlowPolicy.Screen

/**
 * State machine behind the import flow. It owns the current
 * [NicePlayerFlowPolicy.Screen] plus every per-screen input (adult-choice
 * focus, PIN form, slide index) and exposes one method per user action.
 */
class NicePlayerImportController(
    private val gateway: NicePlayerImportGateway,
    initialScreen: NicePlayerFlowPolicy.Screen =
        NicePlayerFlowPolicy.initialScreen(gateway.hasAdultGroups(), gateway.isLocked()),
    initialTourSlide: Int = 0,
) {

    var screen: NicePlayerFlowPolicy.Screen = initialScreen
        private set

    /** Whether the flow began on the adult question, so back from the tour may return to it. */
    private val adultAsked = NicePlayerFlowPolicy.stepOf(initialScreen) == NicePlayerFlowPolicy.ADULT_STEP

    /** 0 = lock with PIN, 1 = leave open, 2 = back. */
    var adultChoiceFocus: Int = 0
        private set

    /**
     * Set only when entering PIN_CREATE. It is cleared on cancel, on a saved PIN, or on back from
     * a PIN screen.
     */
    var adultForm: AdultCodeForm? = null
        private set

    /**
     * Not checked against the slide count here.
     */
    var tourSlide: Int = initialTourSlide
        private set

    init {
        // PIN_CREATE / PIN_REPEAT require an active form.
        if (screen == Screen.PIN_CREATE || screen == Screen.PIN_REPEAT) {
            // adultForm is always null at construction, so a PIN screen passed in as the initial
            // screen falls back to the adult question.
            if (adultForm == null) screen = Screen.ADULT_CHOICE
        }
    }

    // -------------------------------------------------------------------------
    // Screen 3: the adult-lock question
    // -------------------------------------------------------------------------

    fun moveAdultFocusUp() {
        // Clamped at FOCUS_LOCK, the top option.
        adultChoiceFocus = (adultChoiceFocus - 1).coerceAtLeast(0)
    }

    fun moveAdultFocusDown() {
        // Three options: focus may reach 0, 1 and 2.
        adultChoiceFocus = (adultChoiceFocus + 1).coerceAtMost(FOCUS_BACK)
    }

    /**
     * Absolute focus placement, e.g. from a pointer hovering a button.
     */
    fun setAdultFocus(focus: Int) {
        // Not clamped. Any value other than FOCUS_LOCK or FOCUS_OPEN activates as back.
        adultChoiceFocus = focus
    }

    /**
     * Activate the focused adult option. Returns true when “back” was
     * chosen (the fragment should pop itself), false otherwise.
     */
    fun activateAdultChoice(): Boolean = when (adultChoiceFocus) {
        FOCUS_LOCK -> {
            onLockWithPin()
            false
        }
        FOCUS_OPEN -> {
            onLeaveOpen()
            false
        }
        else -> true
    }

    fun onLeaveOpen() {
        // The library is unlocked before moving on, even if it was locked earlier.
        gateway.unlock()
        screen = Screen.TOUR
    }

    fun onLockWithPin() {
        // An existing main PIN is reused: the library locks at once and no new code is asked for.
        if (gateway.hasMainPin()) {
            gateway.lock()
            screen = Screen.PROTECTED
        } else {
            adultForm = AdultCodeForm(AdultCodeForm.Stage.CREATE)
            screen = Screen.PIN_CREATE
        }
    }

    fun cancelPin() {
        adultForm = null
        screen = Screen.ADULT_CHOICE
    }

    fun submitPinDigit(value: Int) {
        // With no active form the outcome is null and nothing happens.
        applyPinOutcome(adultForm?.digit(value))
    }

    fun submitPinKeyPress() {
        applyPinOutcome(adultForm?.pressKey())
    }

    /** Handles ASK_REPEAT and SAVE; every other outcome needs no transition. */
    private fun applyPinOutcome(outcome: AdultCodeForm.Outcome?) {
        when (outcome) {
            AdultCodeForm.Outcome.ASK_REPEAT -> screen = Screen.PIN_REPEAT
            AdultCodeForm.Outcome.SAVE -> {
                val code = adultForm?.code().orEmpty()
                // Lock only after the PIN has been stored, so the library is never locked behind a
                // PIN that failed to save.
                if (gateway.createMainPin(code)) {
                    gateway.lock()
                    adultForm = null
                    screen = Screen.PROTECTED
                } else {
                    // On a rejected save, screen and form stay as they are. The form is only told
                    // to reject the code.
                    adultForm?.rejectCode()
                }
            }
            else -> Unit
        }
    }

    fun continueFromProtected() {
        screen = Screen.TOUR
    }

    // -------------------------------------------------------------------------
    // Screen 4: the tour
    // -------------------------------------------------------------------------

    /** Returns false when already on the first slide (left does nothing). */
    fun tourManualLeft(): Boolean {
        val prev = NicePlayerFlowPolicy.previousSlide(tourSlide) ?: return false
        tourSlide = prev
        return true
    }

    /** Returns false when already on the last slide (right does nothing). */
    fun tourManualRight(): Boolean {
        val next = NicePlayerFlowPolicy.nextSlide(tourSlide, NicePlayerTourSlide.SLIDES.size)
            ?: return false
        tourSlide = next
        return true
    }

    /** Timer progression: advances to the next slide and returns true, or moves
     *  on to FINISH after the last slide and returns false. */
    fun tourTimeout(): Boolean {
        // The timer advances slides. After the last slide it ends the tour instead of wrapping.
        val next = NicePlayerFlowPolicy.nextSlide(tourSlide, NicePlayerTourSlide.SLIDES.size)
        if (next != null) {
            tourSlide = next
            return true
        }
        tourSkip()
        return false
    }

    /** Skip: straight to the FINISH screen. */
    fun tourSkip() {
        screen = Screen.FINISH
    }

    // -------------------------------------------------------------------------
    // Back + completion
    // -------------------------------------------------------------------------

    /**
     * Steps back one screen. Returns true when there is no earlier screen and
     * the caller should leave the fragment.
     */
    fun back(): Boolean {
        // When leaving, screen and form are left untouched.
        val target = NicePlayerFlowPolicy.backTarget(screen, gateway.hasAdultGroups() && adultAsked) ?: return true
        // A half-entered PIN is discarded, so re-entering PIN entry starts a new CREATE form.
        if (screen == Screen.PIN_CREATE || screen == Screen.PIN_REPEAT) adultForm = null
        screen = target
        return false
    }

    /**
     * Marks onboarding done only when the user explicitly accepted the import.
     * Returns whether it was marked.
     */
    fun attemptComplete(importAccepted: Boolean): Boolean {
        // Without acceptance the gateway is never called.
        if (!NicePlayerFlowPolicy.canMarkOnboardingDone(importAccepted)) return false
        gateway.markOnboardingDone()
        return true
    }

    companion object {
        /**
         * Back has the highest value, so moving focus down stops there.
         */
        const val FOCUS_BACK = 2
        const val FOCUS_LOCK = 0
        const val FOCUS_OPEN = 1
    }
}
