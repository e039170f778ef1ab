package com.velmevik.ui.theme

import android.content.res.Configuration
import java.util.Locale

/**
 * Named constructors for [android.content.res.Configuration] deltas that AnyPlayer2
 * applies via {@code createConfigurationContext}.
 */
object AnyPlayer2ConfigOverride {

    /**
     * A font scale of 0 marks the scale as undefined in a delta, so the base context keeps its own
     * scale.
     */
    @JvmField
    val UNSET_FONT_SCALE = 0f

    /** Locale-only override; font scale stays “unset”. */
    @JvmStatic
    fun locale(target: Locale): Configuration =
        Configuration().apply {
            // This is set explicitly, so the locale delta never carries a scale of its own.
            fontScale = UNSET_FONT_SCALE
            setLocale(target)
        }

    /** Font-scale-only override; locale unchanged in the returned delta. */
    @JvmStatic
    fun fontScale(target: Float): Configuration =
        Configuration().apply { fontScale = target }
}
