package com.velmevik.ui.theme

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells registered listeners that the AnyPlayer2 language changed, so they
 * can rebuild text they already drew.
 */
object AnyPlayer2LocaleReload {

    /** Something that can rebuild its own already-inflated text on a language change. */
    fun interface Listener {
        fun onAnyPlayer2LanguageChanged()
    }

    /**
     * Copy-on-write lets a listener remove itself during notification; the loop walks a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Listeners are held strongly; a listener is added only once.
     */
    @JvmStatic
    fun addListener(listener: Listener) {
        // Duplicates are judged by equals, so two separate lambda instances are both added.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun notifyLanguageChanged() {
        for (listener in listeners) {
            // Listeners are called in order on the caller's thread. A throwing listener stops the
            // ones after it.
            listener.onAnyPlayer2LanguageChanged()
        }
    }
}
