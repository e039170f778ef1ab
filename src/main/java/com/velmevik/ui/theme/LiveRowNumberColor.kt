package com.velmevik.ui.theme

/** Channel number colour in a live row: the on-accent colour on the accent fill. */
object LiveRowNumberColor {
    @JvmStatic
    fun color(onAccent: Boolean, textSecondary: Int): Int =
        if (onAccent) AnyPlayer2Theme.onAccent() else textSecondary
}
