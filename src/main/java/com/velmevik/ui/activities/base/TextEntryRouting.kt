package com.velmevik.ui.activities.base

/**
 * <p><h2>Which screen gets the hardware keys.</h2></p>
 *
 * Key routing kept apart so it can be tested without an Android stack: only a
 * screen that owns a text entry field ([TextEntryScreen]) receives the keys.
 */
internal object TextEntryRouting {

    /**
     * Whether a key should reach [screen].
     *
     * @param screen an opaque handle to the screen.
     * @return {@code true} for an entry screen.
     */
    @JvmStatic
    fun deliverKeys(screen: Any?): Boolean = screen is TextEntryScreen
}
