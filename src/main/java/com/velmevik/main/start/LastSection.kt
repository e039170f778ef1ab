/*
 * Saves and restores which start section, live or library, was last shown, as a string preference.
 */
package com.velmevik.main.start

import com.velmevik.main.Utils

internal object LastSection {
    enum class Section {
        LIVE,
        LIBRARY,
    }

    private const val PREF = "anyplayer2_last_section"
    private const val LIBRARY_VALUE = "library"

    @JvmStatic
    fun decode(value: String?): Section =
        if (value == LIBRARY_VALUE) Section.LIBRARY else Section.LIVE

    @JvmStatic
    fun restored(): Section = decode(Utils.getStringPref(PREF))

    @JvmStatic
    fun rememberLive() {
        Utils.putStringPref(PREF, "live")
    }

    @JvmStatic
    fun rememberLibrary() {
        Utils.putStringPref(PREF, LIBRARY_VALUE)
    }
}
