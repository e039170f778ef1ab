package com.velmevik.ui.theme

/** Which card a channel logo wears and how much room it gets. Pure arithmetic, no android.*. */
object LogoCardPolicy {

    enum class Tone { TRANSPARENT, DARK, GRADIENT }

    /** A logo that is its own card wears none; a logo lost on light wears the dark one. */
    @JvmStatic
    fun tone(selfCard: Boolean, needsDark: Boolean): Tone = when {
        selfCard -> Tone.TRANSPARENT
        needsDark -> Tone.DARK
        else -> Tone.GRADIENT
    }

    /** A self-card logo fills the frame down to minPx; others keep their base padding, at least minPx. */
    @JvmStatic
    fun padding(base: Int, minPx: Int, selfCard: Boolean): Int =
        if (selfCard) minPx else maxOf(base, minPx)

    /** One colour for the tone; the gradient flattens to the mean of its ends. */
    @JvmStatic
    fun flatColor(tone: Tone, top: Int, bottom: Int, dark: Int): Int = when (tone) {
        Tone.TRANSPARENT -> 0
        Tone.DARK -> dark
        Tone.GRADIENT -> mean(top, bottom)
    }

    private fun mean(a: Int, b: Int): Int {
        var out = 0
        for (shift in intArrayOf(24, 16, 8, 0)) {
            out = out or ((((a ushr shift) and 0xFF) + ((b ushr shift) and 0xFF)) / 2 shl shift)
        }
        return out
    }
}
