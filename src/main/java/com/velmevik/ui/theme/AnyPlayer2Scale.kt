package com.velmevik.ui.theme

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import kotlin.math.roundToInt

/** Applies the UI scale (density) and text scale (font scale) chosen in the theme settings. */
object AnyPlayer2Scale {

    /** The base context, or one whose resources carry the scaled density and font scale. */
    @JvmStatic
    fun wrap(base: Context): Context {
        val current = base.resources.configuration
        val target = scaled(current)
        if (target.densityDpi == current.densityDpi && target.fontScale == current.fontScale) return base
        return base.createConfigurationContext(
            AnyPlayer2ConfigOverride.fontScale(target.fontScale).apply { densityDpi = target.densityDpi })
    }

    /** Re-applies both scales to the activity's resources, from the device's own (never scaled) values. */
    @JvmStatic
    fun refresh(activity: Activity) {
        val res = activity.resources
        val target = Configuration(res.configuration)
        val scaled = scaled(Resources.getSystem().configuration)
        if (target.densityDpi == scaled.densityDpi && target.fontScale == scaled.fontScale) return
        target.densityDpi = scaled.densityDpi
        target.fontScale = scaled.fontScale
        @Suppress("DEPRECATION")
        res.updateConfiguration(target, res.displayMetrics)
    }

    private fun scaled(base: Configuration): Configuration = Configuration().apply {
        densityDpi = (base.densityDpi * AnyPlayer2Theme.uiScale()).roundToInt()
        fontScale = base.fontScale * AnyPlayer2Theme.textScale()
    }
}
