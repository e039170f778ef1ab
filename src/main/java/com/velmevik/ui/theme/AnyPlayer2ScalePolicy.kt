package com.velmevik.ui.theme

/** The stored text scale, a whole percent; 0 or less means 100. */
object AnyPlayer2ScalePolicy {
    private const val DEFAULT_PERCENT = 100

    @JvmStatic
    fun percent(saved: Int): Int = if (saved <= 0) DEFAULT_PERCENT else saved

    @JvmStatic
    fun multiplier(saved: Int): Float = percent(saved) / 100f
}
