package com.velmevik.ui.controls

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

/**
 * Tap / hold / repeat controller for key presses. Returned `true` from [onKey] means the
 * controller consumed the key and the caller must not fall through to focus navigation.
 *
 * Two input dialects are handled:
 *   - Native delivery: one `DOWN`, then `DOWN`s with `repeatCount > 0`, then one `UP`.
 *   - Injected/HDMI delivery: a run of `DOWN` pulses. Pulses closer together than
 *     [streamGapMs] belong to one stream; the stream ends [streamGapMs] after its last `DOWN`.
 *
 * Which behaviour applies is set by the [Mode] the caller picks.
 */
class HoldRepeat private constructor(
    private val keyCodes: IntArray,
    private val tap: Action,
    private val hold: Action,
    private val mode: Mode,
    private val holdMs: Long,
    private val repeatMs: Long,
    private val streamGapMs: Long,
    private val scheduler: Scheduler,
) {

    constructor(tap: Action, hold: Action) : this(
        OK_KEY_CODES, tap, hold, Mode.TAP_OR_HOLD, HOLD_MS, REPEAT_MS, STREAM_GAP_MS, MainThreadScheduler(),
    )

    /**
     * Picks which behaviour a controller models. Explicit rather than inferred from the actions,
     * because a caller may pass the same action as tap and hold.
     */
    enum class Mode {
        /** A short press runs the tap action (after release); a press lasting [HOLD_MS] runs the
         *  hold action once. */
        TAP_OR_HOLD,
        /** Every press steps, and a held key keeps stepping. */
        REPEAT,
    }

    /** A seam so tests can drive timing without the real main looper. */
    interface Scheduler {
        /** Uptime clock, same time base as `KeyEvent.getEventTime`. */
        fun nowMs(): Long
        /** Run [action] after [delayMs]. */
        fun postDelayed(action: Runnable, delayMs: Long)
        /** Cancel pending posts of [action]. */
        fun remove(action: Runnable)
    }

    private class MainThreadScheduler : Scheduler {
        private val handler = Handler(Looper.getMainLooper())
        override fun nowMs(): Long = SystemClock.uptimeMillis()
        override fun postDelayed(action: Runnable, delayMs: Long) {
            handler.postDelayed(action, delayMs)
        }
        override fun remove(action: Runnable) {
            handler.removeCallbacks(action)
        }
    }

    /** A press action (a tap, a hold or a single step). */
    fun interface Action {
        fun run()
    }

    /** Whether a press or injected stream is currently in progress. */
    fun isActive(): Boolean = active

    /** KeyEvent convenience: classifies the event as injected/HDMI or native. */
    fun onKeyEvent(event: KeyEvent): Boolean = onKey(
        event.keyCode, event.action, event.repeatCount, event.eventTime,
        CecKeyStreamFilter.isInjectedOrHdmi(event),
    )

    /** Pure entry point: [injected] = the event is HDMI-CEC/injected rather than native. */
    fun onKey(keyCode: Int, action: Int, repeatCount: Int, eventTime: Long, injected: Boolean): Boolean {
        if (keyCode !in keyCodes) return false
        if (mode == Mode.REPEAT) {
            return if (injected) onPulseRepeat(action, eventTime) else onNativeRepeat(action, repeatCount, eventTime)
        }
        return if (injected) onPulseEvent(action, eventTime) else onNativeEvent(action, repeatCount, eventTime)
    }

    // --- TAP_OR_HOLD, native: DOWN, DOWN(repeat)... then UP ---
    /** The hold action runs once a repeated DOWN arrives [holdMs] after the press started; the
     *  key is consumed only if the press became a hold. */
    private fun onNativeEvent(action: Int, repeatCount: Int, eventTime: Long): Boolean {
        if (action == KeyEvent.ACTION_DOWN) {
            // Start a new press unless a native press is already in progress.
            if (!active || pulseStream) {
                cancel()
                active = true
                startedAt = eventTime
            }
            // `repeatCount > 0` keeps the first DOWN from ever holding. For a DOWN at 1000 with
            // repeats every 50 ms, the hold runs on the first repeat at or after 1600.
            if (!held && repeatCount > 0 && eventTime - startedAt >= holdMs) {
                held = true
                hold.run()
            }
            // Until the press becomes a hold, DOWN and UP return false, so the caller's own
            // handling still sees them.
            return held
        }
        // ACTION_UP
        if (action != KeyEvent.ACTION_UP) return held
        val wasHeld = held
        cancel()
        return wasHeld
    }

    // --- TAP_OR_HOLD, injected: a stream restarts on a DOWN gap larger than streamGapMs ---
    private fun onPulseEvent(action: Int, eventTime: Long): Boolean {
        // Injected non-DOWN events are swallowed. Only the release timer ends a stream.
        if (action != KeyEvent.ACTION_DOWN) return true
        // Clamping to lastDownAt stops out-of-order event times from making the gap negative.
        val now = maxOf(eventTime, lastDownAt)
        // With a 700 ms gap, DOWNs at 0, 500 and 1100 form one stream, and a DOWN at 1900 starts a
        // new one.
        val continuingStream = active && pulseStream && now - lastDownAt <= streamGapMs
        if (!continuingStream) {
            cancel()
            active = true
            pulseStream = true
            startedAt = now
        }
        lastDownAt = now
        // Re-arm the release timer so the stream ends streamGapMs after its last DOWN.
        scheduler.remove(finishPulse)
        // The delay is measured against the scheduler clock. With lastDownAt 1000 and now 1200 it
        // is 500 ms, and 0 if the deadline has already passed.
        val releaseDelay = (lastDownAt + streamGapMs - scheduler.nowMs()).coerceAtLeast(0L)
        scheduler.postDelayed(finishPulse, releaseDelay)
        // Hold is only checked when a DOWN arrives, so a single pulse never holds while holdMs >
        // 0.
        if (!held && now - startedAt >= holdMs) {
            held = true
            hold.run()
        }
        return true
    }

    // --- REPEAT, native: step on the first DOWN, then on repeated DOWNs once held past holdMs,
    // at most every repeatMs. ACTION_UP only resets. ---
    private fun onNativeRepeat(action: Int, repeatCount: Int, eventTime: Long): Boolean {
        if (action == KeyEvent.ACTION_UP) { cancel(); return true }
        if (action != KeyEvent.ACTION_DOWN) return true

        // A DOWN with repeatCount 0 always restarts the press and steps at once, even if a press
        // was already active.
        if (repeatCount == 0) {
            cancel()
            active = true
            startedAt = eventTime
            step(eventTime)
            return true
        } else if (active && !pulseStream) {
            // For a press at 0 with repeats every 50 ms, steps run at 0, 600, 850, 1100 and so on.
            if (eventTime - startedAt >= holdMs && eventTime - lastStepAt >= repeatMs) step(eventTime)
            return true
        }
        return true
    }

    // --- REPEAT, injected: every DOWN steps ---
    private fun onPulseRepeat(action: Int, eventTime: Long): Boolean {
        // No release timer is posted in this mode. A stream ends only when a DOWN arrives past
        // streamGapMs, a native DOWN arrives, or cancel() runs.
        if (action != KeyEvent.ACTION_DOWN) return true
        val now = maxOf(eventTime, lastDownAt)
        val continuingStream = active && pulseStream && now - lastDownAt <= streamGapMs
        if (!continuingStream) {
            cancel()
            active = true
            pulseStream = true
            startedAt = now
        }
        lastDownAt = now
        step(now)
        return true
    }

    /** Performs one step and marks the press as held. */
    private fun step(at: Long) {
        lastStepAt = at
        held = true
        hold.run()
    }

    /** Clears all state and any pending stream release timer. */
    fun cancel() {
        // Removing the timer first keeps an old release from ending a stream that starts after
        // this reset.
        scheduler.remove(finishPulse)
        resetState()
    }

    private fun resetState() {
        active = false
        held = false
        pulseStream = false
        startedAt = 0L
        lastDownAt = 0L
        lastStepAt = 0L
    }

    // Ends an injected stream; a stream that never became a hold counts as a tap.
    private val finishPulse = Runnable {
        // The release only acts on an injected stream that is still active.
        if (active && pulseStream) {
            val wasHeld = held
            // State is reset before tap runs, so the tap action sees an idle controller.
            resetState()
            if (!wasHeld) tap.run()
        }
    }

    private var held = false
    private var active = false
    private var pulseStream = false
    private var startedAt = 0L
    private var lastDownAt = 0L
    private var lastStepAt = 0L

    companion object {
        /** Press duration after which a press counts as a hold. */
        const val HOLD_MS = 600L

        /** Minimum interval between native repeat steps. */
        const val REPEAT_MS = 250L

        /** Largest gap between injected DOWNs that still belong to one stream. */
        const val STREAM_GAP_MS = 700L

        private val OK_KEY_CODES = intArrayOf(
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
        )

        /**
         * A controller for [keyCode] that runs [step] on each press and again while the key is
         * held (native repeats past [HOLD_MS], at most every [REPEAT_MS]; every injected DOWN).
         */
        @JvmStatic
        fun repeating(keyCode: Int, step: Action): HoldRepeat =
            repeating(keyCode, step, MainThreadScheduler())

        @JvmStatic
        fun repeating(keyCode: Int, step: Action, scheduler: Scheduler): HoldRepeat =
            HoldRepeat(intArrayOf(keyCode), step, step, Mode.REPEAT, HOLD_MS, REPEAT_MS, STREAM_GAP_MS, scheduler)

        @JvmStatic
        fun tapOrHold(
            tap: Action,
            hold: Action,
            scheduler: Scheduler,
        ): HoldRepeat =
            HoldRepeat(OK_KEY_CODES, tap, hold, Mode.TAP_OR_HOLD, HOLD_MS, REPEAT_MS, STREAM_GAP_MS, scheduler)
    }
}
