/*
 * Maps per-pack progress onto one overall 0..1 fraction, giving each pack an equal slice: the
 * download share comes first and laying fills the rest.
 */
package com.velmevik.main.managers

internal object ChannelLogoPackProgress {

    /**
     * For example, pack 1 of 4 with a share of 0.5 at 50% gives (1 + 0.25) / 4 = 0.3125.
     */
    @JvmStatic
    fun downloading(
        packIndex: Int,
        packCount: Int,
        percent: Int,
        downloadShare: Float,
    ): Float = fraction(packIndex, packCount, downloadShare * percent.coerceIn(0, 100) / 100f)

    @JvmStatic
    fun laying(
        packIndex: Int,
        packCount: Int,
        laid: Int,
        files: Int,
        downloadShare: Float,
    ): Float {
        val layingPercent =
            if (files <= 0) 1f else laid.toFloat() / files
        return fraction(packIndex, packCount, downloadShare + (1f - downloadShare) * layingPercent)
    }

    /**
     * A packCount of 0 or less yields 0.
     */
    private fun fraction(
        packIndex: Int,
        packCount: Int,
        packFraction: Float,
    ): Float = if (packCount <= 0) 0f
        else ((packIndex + packFraction.coerceIn(0f, 1f)) / packCount).coerceIn(0f, 1f)
}
