package com.velmevik.ui.mobile.library

/**
 * The pure decisions behind the PIN affordances, separated from the dialog: which age a PIN is
 * for and what the keypad holds.
 */
object MobileLibraryPinPolicy {

    /** What a PIN is being asked or answered for. */
    enum class Subject { FILM, SETTING }

    /**
     * The film's own age is used when it has one; otherwise the setting is the subject.
     */
    @JvmStatic
    fun subject(filmAge: String?): Subject =
        if (filmAge.isNullOrBlank()) Subject.SETTING else Subject.FILM

    /** The age whose limit must be passed. Empty means the item is not gated at all. */
    @JvmStatic
    fun age(filmAge: String?, settingAge: String?): String =
        (if (filmAge.isNullOrBlank()) settingAge.orEmpty() else filmAge).trim()

    enum class KeyKind { DIGIT, ERASE, SUBMIT }

    data class Key(val kind: KeyKind, val digit: Int = NO_DIGIT)

    /** Number of keypad columns. */
    const val COLUMNS = 3

    /**
     * Marks non-digit keys; it cannot collide with 0-9.
     */
    const val NO_DIGIT = -1

    /** 1-9, then erase, 0, submit, in layout order. */
    @JvmStatic
    fun keys(): List<Key> = buildList {
        // List order is layout order: 12 keys read row by row in COLUMNS give four rows of three,
        // so reordering moves buttons.
        for (d in 1..9) add(Key(KeyKind.DIGIT, d))
        add(Key(KeyKind.ERASE))
        add(Key(KeyKind.DIGIT, 0))
        add(Key(KeyKind.SUBMIT))
    }
}
