package com.velmevik.ui.mobile

/**
 * Footer pair of a phone screen: a secondary (Back) button at the start and the primary one after
 * it, each half of the row; without Back the primary button takes the whole row.
 */
class MobileFooter(val backEnabled: Boolean, val primarySaves: Boolean) {

    fun secondaryWidthDp(rowWidthDp: Int): Int = if (backEnabled) halfWidthDp(rowWidthDp) else 0

    fun primaryWidthDp(rowWidthDp: Int): Int = if (backEnabled) halfWidthDp(rowWidthDp) else rowWidthDp

    fun primaryStartDp(rowWidthDp: Int): Int = if (backEnabled) pairPrimaryStartDp(rowWidthDp) else 0

    companion object {
        const val GAP_DP = 10

        @JvmStatic
        fun halfWidthDp(rowWidthDp: Int): Int = ((rowWidthDp - GAP_DP) / 2).coerceAtLeast(0)

        @JvmStatic
        fun secondaryStartDp(): Int = 0

        @JvmStatic
        fun pairPrimaryStartDp(rowWidthDp: Int): Int = halfWidthDp(rowWidthDp) + GAP_DP
    }
}
