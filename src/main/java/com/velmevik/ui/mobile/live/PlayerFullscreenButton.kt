package com.velmevik.ui.mobile.live

import kotlin.jvm.JvmStatic

/**
 * Corner fullscreen toggle on the single-player video frame: a [SIZE_DP]
 * button at the bottom trailing corner, floating [GAP_DP] off the frame edges.
 * Shown on phone layers only, and only while the chrome is visible.
 */
object PlayerFullscreenButton {

    /**
     * Whether the button belongs on screen: phone layers + visible chrome.
     *
     * @param phoneLayer phone LIVE or AUDIO layer in view
     * @param chromeShown the HUD chrome is visible on the overlay frame
     */
    @JvmStatic
    fun visible(phoneLayer: Boolean, chromeShown: Boolean): Boolean =
        phoneLayer && chromeShown

    /**
     * Glyph for the current state: a fullscreen ENTER icon while windowed
     * ("open_in_full"), an EXIT icon while fullscreen ("close_fullscreen").
     *
     * @param windowed true when the window is not in actual fullscreen
     */
    @JvmStatic
    fun icon(windowed: Boolean): String =
        if (windowed) "open_in_full" else "close_fullscreen"

    /**
     * Bottom margin (px) that floats the button [gapPx] above whatever is
     * CURRENTLY the frame's bottom chrome: the part of the frame below the
     * video or the chrome inset, whichever is larger.
     *
     * @param frameBottomY frame bottom edge, activity coordinates
     * @param videoBottomY video letterbox bottom (0 when no video frame yet)
     * @param chromeInsetPx bottom chrome inset
     * @param gapPx the floating gap above the chrome
     */
    @JvmStatic
    fun bottomMarginPx(
        frameBottomY: Int,
        videoBottomY: Int,
        chromeInsetPx: Int,
        gapPx: Int,
    ): Int {
        // A non-positive video bottom means there is no video frame yet, so only the chrome inset
        // counts.
        val underVideo = if (videoBottomY <= 0) 0 else frameBottomY - videoBottomY
        // The zero floor keeps the result at least gapPx. Example: frame bottom 1000, video bottom
        // 900, inset 60 and gap 24 give 100 + 24 = 124.
        val lift = maxOf(0, underVideo, chromeInsetPx)
        return lift + gapPx
    }

    /** Button size in dp. */
    @JvmField
    val SIZE_DP = 40

    /** Margin from the frame's bottom-end corner in dp. */
    @JvmField
    val GAP_DP = 12
}
