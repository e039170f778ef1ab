package com.velmevik.ui.mobile

import com.velmevik.main.setup.AdultCodeForm

/** Four-digit PIN typed on a touch keypad, kept in an [AdultCodeForm] in its VERIFY stage. */
class MobilePinEntry {
    enum class Event { IGNORED, CHANGED, READY }

    private var form = AdultCodeForm(AdultCodeForm.Stage.VERIFY)

    fun reset() {
        form = AdultCodeForm(AdultCodeForm.Stage.VERIFY)
    }

    fun filled(): Int = form.filled

    /** The full code; empty until four digits are in. */
    fun value(): String = form.code()

    /** The fourth digit makes the entry ready to check. */
    fun digit(value: Int): Event {
        val before = form.filled
        if (form.digit(value) == AdultCodeForm.Outcome.VERIFY) return Event.READY
        return if (form.filled != before) Event.CHANGED else Event.IGNORED
    }

    fun erase(): Event {
        if (form.filled == 0) return Event.IGNORED
        form.erase()
        return Event.CHANGED
    }

    fun submit(): Event = if (form.code().isEmpty()) Event.IGNORED else Event.READY

    /** A wrong PIN clears the entry for a new attempt. */
    fun rejected() = form.rejectCode()
}
