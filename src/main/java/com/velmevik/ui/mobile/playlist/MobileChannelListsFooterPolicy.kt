package com.velmevik.ui.mobile.playlist

import com.velmevik.ui.mobile.MobileFooter

/**
 * Pure footer/header chrome decision for the production mobile lists surface.
 * Wizard keeps the footer row; entered from Settings the row is hidden
 * entirely (null) and the header back arrow alone handles back.
 */
object MobileChannelListsFooterPolicy {
    /** Footer pair in wizard mode; null in Settings mode. */
    @JvmStatic
    fun footer(wizardMode: Boolean, backEnabled: Boolean): MobileFooter? =
        if (wizardMode) MobileFooter(backEnabled, primarySaves = true) else null

    /** The header back arrow: always in Settings mode, in wizard mode only when back is enabled. */
    @JvmStatic
    fun headerBackArrow(wizardMode: Boolean, backEnabled: Boolean): Boolean =
        !wizardMode || backEnabled

    /** Secondary width: half of the row. */
    @JvmStatic
    fun secondaryWidthDp(rowWidthDp: Int): Int =
        MobileFooter.halfWidthDp(rowWidthDp)

    /** Primary width: the footer's own, or half of the row without a [footer]. */
    @JvmStatic
    fun primaryWidthDp(footer: MobileFooter?, rowWidthDp: Int): Int =
        footer?.primaryWidthDp(rowWidthDp) ?: MobileFooter.halfWidthDp(rowWidthDp)

    /** Primary start: the footer's own, or the pair's primary start without a [footer]. */
    @JvmStatic
    fun primaryStartDp(footer: MobileFooter?, rowWidthDp: Int): Int =
        footer?.primaryStartDp(rowWidthDp)
            ?: MobileFooter.pairPrimaryStartDp(rowWidthDp)
}
