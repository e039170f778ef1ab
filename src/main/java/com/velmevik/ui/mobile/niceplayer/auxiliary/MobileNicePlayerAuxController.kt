/*
 * Tracks the shown aux section, the draft date and time text, and an invalid flag. Callers change
 * these only through the methods. Opening or saving the date, going back to time, or editing
 * either field clears the error. markInvalid raises it after a failed check.
 */
package com.velmevik.ui.mobile.niceplayer.auxiliary

class MobileNicePlayerAuxController(
    section: MobileNicePlayerAuxSection,
    dateText: String,
    timeText: String
) {

    var section: MobileNicePlayerAuxSection = section
        private set
    var dateText: String = dateText
        private set
    var timeText: String = timeText
        private set
    /**
     * Cleared by edits and the date-related transitions, but not by timezone moves.
     */
    var dateError: Boolean = false
        private set

    fun openTimezone() {
        section = MobileNicePlayerAuxSection.TIMEZONE
    }

    fun openDate() {
        section = MobileNicePlayerAuxSection.DATE
        dateError = false
    }

    fun backToTime() {
        section = MobileNicePlayerAuxSection.TIME
        dateError = false
    }

    /**
     * Unlike backToTime, this leaves dateError as it is.
     */
    fun afterZoneApplied() {
        section = MobileNicePlayerAuxSection.TIME
    }

    fun onDateSaved() {
        section = MobileNicePlayerAuxSection.TIME
        dateError = false
    }

    fun editDate(text: String) {
        dateText = text
        dateError = false
    }

    fun editTime(text: String) {
        timeText = text
        dateError = false
    }

    fun markInvalid() {
        dateError = true
    }
}
