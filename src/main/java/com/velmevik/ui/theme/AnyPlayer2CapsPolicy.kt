package com.velmevik.ui.theme

/**
 * The pure rules behind [AnyPlayer2Caps].
 *
 * The preference is stored as an int; only [STORED_ON] counts as enabled.
 */
object AnyPlayer2CapsPolicy {

    const val STORED_ON = 1
    /**
     * Off is stored as 2, not 0, yet isEnabled treats every value but 1 as off, so 0 and 2 both
     * read as off.
     */
    const val STORED_OFF = 2

    /**
     * Treat only the recorded "on" value as enabled.
     */
    @JvmStatic
    fun isEnabled(storedValue: Int): Boolean = storedValue == STORED_ON

    /**
     * Translate the user's requested preference into the int representation persisted by {@link com.velmevik.main.Utils}.
     */
    @JvmStatic
    fun stored(enabled: Boolean): Int = if (enabled) STORED_ON else STORED_OFF

    /**
     * What a label needs doing, given the setting and its own state.
     *
     * Input and password fields are always kept. With caps on, a label is
     * capped unless it is already capped or marked; with caps off, only
     * labels marked as capped by us are cleared.
     */
    @JvmStatic
    fun changeFor(
        capsEnabled: Boolean,
        isInput: Boolean,
        isPassword: Boolean,
        alreadyAllCaps: Boolean,
        markedByUs: Boolean,
    ): Change = when {
        // This check runs first, so fields stay untouched even if they carry our mark.
        isInput || isPassword -> Change.KEEP
        // A label that is already capped is kept but not marked, so turning caps off later leaves
        // it capped.
        capsEnabled -> if (markedByUs || alreadyAllCaps) Change.KEEP else Change.APPLY
        else -> if (markedByUs) Change.CLEAR else Change.KEEP
    }

    enum class Change { APPLY, CLEAR, KEEP }
}
