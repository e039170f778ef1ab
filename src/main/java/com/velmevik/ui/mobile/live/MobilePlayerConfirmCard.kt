package com.velmevik.ui.mobile.live

import com.velmevik.ui.mobile.library.MobileVodEndCard

import kotlin.jvm.JvmStatic

/** Drawn geometry for mobile playback confirm cards. */
object MobilePlayerConfirmCard {

    /** Portrait: 328dp card − 20dp padding each side = 288dp content width. */
    const val PORTRAIT_WIDTH_DP = 328
    const val PORTRAIT_PADDING_DP = 20
    const val BUTTON_HEIGHT_DP = 48
    const val BUTTON_GAP_DP = 10
    const val FULL_WIDTH = 0
    /** 0: size taken from the content. */
    const val BY_CONTENT = 0

    /** Width of a drawn confirm button. */
    @JvmStatic
    fun drawnButtonWidthDp(): Int = MobileLandscapeChrome.cardButtonWidthDp(420)

    @JvmStatic
    fun widthDp(landscape: Boolean): Int =
        if (landscape) 420 else PORTRAIT_WIDTH_DP

    /**
     * Landscape uses a fixed 191dp height. Portrait returns 0, meaning the height is taken from
     * the content.
     */
    @JvmStatic
    fun heightDp(landscape: Boolean): Int =
        if (landscape) 191 else BY_CONTENT

    /**
     * Padding is 20dp in both orientations, so the landscape flag has no effect here.
     */
    @JvmStatic
    fun paddingDp(landscape: Boolean): Int = PORTRAIT_PADDING_DP

    /**
     * Portrait: 328 − 2·20 = 288dp. Landscape: 420 − 2·20 = 380dp.
     */
    @JvmStatic
    fun contentWidthDp(landscape: Boolean): Int =
        widthDp(landscape) - paddingDp(landscape) * 2

    /** Whether both buttons fit side by side in the content width. */
    @JvmStatic
    fun buttonsInRow(landscape: Boolean): Boolean =
        MobileVodEndCard.pairFits(
            2,
            contentWidthDp(landscape),
            drawnButtonWidthDp(),
            BUTTON_GAP_DP
        )

    /** Fixed button width when the pair shares a row, otherwise sized by content. */
    @JvmStatic
    fun buttonWidthDp(landscape: Boolean): Int =
        if (buttonsInRow(landscape)) drawnButtonWidthDp() else BY_CONTENT
}
