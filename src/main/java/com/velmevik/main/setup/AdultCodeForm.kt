/*
 * Drives a four-digit code entry: digits arrive through digit and erase or by pressing the key
 * under cursor, and when the fourth digit lands advance decides the outcome for the current stage.
 * CREATE keeps the first code and moves to REPEAT, REPEAT compares against it, and VERIFY only
 * reports a full code for the caller to check and, if wrong, call rejectCode. Arrow moves walk the
 * KEYS grid by row and column and fall through to the CANCEL zone past an edge.
 */
package com.velmevik.main.setup

class AdultCodeForm(stage: Stage = Stage.CREATE) {

    enum class Stage { CREATE, REPEAT, VERIFY }
    enum class Zone { KEYPAD, CANCEL }
    enum class Outcome { NONE, ASK_REPEAT, SAVE, MISMATCH, VERIFY }

    /**
     * A negative digit marks the erase key; KEYS uses ERASE for it.
     */
    class Key(val row: Int, val column: Int, val digit: Int) {
        val erase get() = digit < 0
    }

    var stage = stage
        private set
    var zone = Zone.KEYPAD
        private set
    var cursor = 0
        private set
    var mismatch = false
        private set

    private val typed = StringBuilder()
    private var first = ""

    private val complete get() = typed.length == LENGTH

    val filled: Int get() = typed.length

    /** Index of the slot being filled, or -1 once all slots are filled. */
    val current: Int get() = if (typed.length < LENGTH) typed.length else -1

    fun digit(value: Int): Outcome {
        if (value !in 0..9) return Outcome.NONE
        mismatch = false
        // Once four digits are held, more digits are ignored until erase or a reset shortens the
        // code, though mismatch is still cleared above.
        if (complete) return Outcome.NONE
        typed.append(value)
        return if (complete) advance() else Outcome.NONE
    }

    fun erase() {
        mismatch = false
        if (typed.isEmpty()) return
        typed.setLength(typed.length - 1)
    }

    fun pressKey(): Outcome {
        val key = KEYS[cursor]
        if (key.erase) {
            erase()
            return Outcome.NONE
        }
        return digit(key.digit)
    }

    private fun advance(): Outcome = when (stage) {
        Stage.VERIFY -> Outcome.VERIFY
        Stage.CREATE -> {
            first = typed.toString()
            typed.setLength(0)
            stage = Stage.REPEAT
            mismatch = false
            zone = Zone.KEYPAD
            cursor = 0
            Outcome.ASK_REPEAT
        }
        // A mismatch clears only the typed repeat and keeps first and the REPEAT stage, so 1234
        // then 1243 yields MISMATCH and only the repeat is retyped.
        Stage.REPEAT ->
            if (typed.toString() == first) Outcome.SAVE
            else {
                typed.setLength(0)
                mismatch = true
                Outcome.MISMATCH
            }
    }

    /** The entered code. Empty until all four slots are filled. */
    fun code(): String = if (complete) typed.toString() else ""

    /** Wrong code while verifying. */
    fun rejectCode() {
        typed.setLength(0)
        mismatch = true
    }

    fun moveUp() {
        if (zone != Zone.KEYPAD) { zone = Zone.KEYPAD; return }
        keyAt(KEYS[cursor].row - 1, KEYS[cursor].column)?.let { cursor = it }
    }

    fun moveDown() {
        if (zone != Zone.KEYPAD) return
        val key = KEYS[cursor]
        // With no key below, focus drops to CANCEL: from 9 at row 2, column 2, row 3 has no column
        // 2, so down lands on cancel.
        keyAt(key.row + 1, key.column)?.let { cursor = it } ?: run { zone = Zone.CANCEL }
    }

    fun moveLeft() {
        when (zone) {
            Zone.CANCEL -> zone = Zone.KEYPAD
            Zone.KEYPAD -> keyAt(KEYS[cursor].row, KEYS[cursor].column - 1)?.let { cursor = it }
        }
    }

    fun moveRight() {
        when (zone) {
            // Right from the last column, or from 0 at row 3, column 1, leaves the grid for
            // CANCEL.
            Zone.KEYPAD -> keyAt(KEYS[cursor].row, KEYS[cursor].column + 1)?.let {
                cursor = it
            } ?: run { zone = Zone.CANCEL }
            Zone.CANCEL -> Unit
        }
    }

    fun focus(zone: Zone) {
        this.zone = zone
    }

    fun focusKey(index: Int) {
        if (index !in KEYS.indices) return
        zone = Zone.KEYPAD
        cursor = index
    }

    private fun keyAt(row: Int, column: Int): Int? {
        val index = KEYS.indexOfFirst { it.row == row && it.column == column }
        return if (index >= 0) index else null
    }

    companion object {
        const val LENGTH = 4
        const val ERASE = -1

        /** 3 x 3 digits, then the erase key and 0. "cancel" is not part of the grid. */
        val KEYS = listOf(
            Key(0, 0, 1), Key(0, 1, 2), Key(0, 2, 3),
            Key(1, 0, 4), Key(1, 1, 5), Key(1, 2, 6),
            Key(2, 0, 7), Key(2, 1, 8), Key(2, 2, 9),
            Key(3, 0, ERASE), Key(3, 1, 0),
        )
    }
}
