package com.velmevik.ui.mobile

import android.content.res.Configuration

/** Shared layout facts for tablet-class mobile surfaces. */
object MobileTabletLayout {
    /** Minimum mobile-smallest-width used for tablet layouts. */
    const val MIN_WIDTH_DP = 600
    /** Login row width on tablets. */
    const val LOGIN_ROW_WIDTH_DP = 536
    /** Dialog card width on tablets. */
    const val DIALOG_CARD_WIDTH_DP = 430
    /** Maximum toast width. */
    const val TOAST_WIDTH_DP = 480
    /** Full-screen wizard reading column. */
    const val WIZARD_FULL_FRAME_CONTENT_DP = 512
    /** Tablet login card. */
    const val LOGIN_CARD_WIDTH_DP = 560
    const val LOGIN_CARD_HEIGHT_DP = 680
    /** Tablet restore card. */
    const val RESTORE_CARD_WIDTH_DP = 800
    const val RESTORE_CARD_HEIGHT_DP = 720
    /** General card-internal horizontal and vertical inset. */
    const val CARD_PAD_DP = 24
    const val CARD_BUTTON_WIDTH_DP = 160
    const val CARD_BUTTON_GAP_DP = 12
    const val CARD_EDGE_INSET_DP = 12

    /** Login card height and top offset, vertically centred in the viewport. */
    @JvmStatic
    fun loginCardFrame(viewportHeightDp: Int): LoginCardFrame {
        // Throws IllegalArgumentException for a zero or negative height before any size is
        // derived.
        require(viewportHeightDp > 0) { "Viewport height must be positive" }
        // Leaves CARD_PAD_DP of room on short viewports. A 640 viewport gives height 616 and top
        // 12, and a 900 viewport gives 680 and top 110.
        val height = minOf(LOGIN_CARD_HEIGHT_DP, viewportHeightDp - CARD_PAD_DP)
        return LoginCardFrame(height, (viewportHeightDp - height) / 2)
    }

    /**
     * Right-aligns the primary button inside the card padding. A 560 card puts it at 560 - 24 -
     * 160 = 376.
     */
    fun cardPrimaryStartDp(cardWidthDp: Int): Int {
        return cardWidthDp - CARD_PAD_DP - CARD_BUTTON_WIDTH_DP
    }

    fun cardSecondaryStartDp(cardWidthDp: Int): Int {
        // The secondary button sits one gap to the left of the primary, so a 560 card starts it at
        // 376 - 12 - 160 = 204.
        return cardPrimaryStartDp(cardWidthDp) - CARD_BUTTON_GAP_DP - CARD_BUTTON_WIDTH_DP
    }

    /** Tablet in landscape orientation. */
    fun isWideLandscape(configuration: Configuration): Boolean =
        DeviceClass.isTablet(configuration) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Tablet-class device in either orientation. */
    fun isTablet(configuration: Configuration): Boolean = DeviceClass.isTablet(configuration)

    fun isWizardCard(configuration: Configuration): Boolean =
        isWizardCard(configuration.screenWidthDp, configuration.screenHeightDp)

    fun isWizardCard(smallestScreenWidthDp: Int): Boolean = false

    @JvmStatic
    fun wizardFullFrame(widthDp: Int, heightDp: Int): Boolean {
        require(widthDp > 0 && heightDp > 0) { "Wizard viewport must be positive" }
        // Judged on the shorter side, so rotating the device does not change the result.
        return DeviceClass.isTablet(minOf(widthDp, heightDp))
    }

    /** Horizontal inset that centres the full-frame content column. */
    @JvmStatic
    fun wizardContentInsetDp(widthDp: Int): Int {
        require(widthDp > 0) { "Wizard viewport width must be positive" }
        // A 1000 width gives a 512 column and a 244 inset. A 540 width gives a 492 column and a 24
        // inset.
        return (widthDp - fullFrameContentWidthDp(widthDp)) / 2
    }

    @JvmStatic
    fun fullFrameContentWidthDp(widthDp: Int): Int {
        require(widthDp > 0) { "Wizard viewport width must be positive" }
        return minOf(WIZARD_FULL_FRAME_CONTENT_DP,
            (widthDp - CARD_PAD_DP * 2).coerceAtLeast(1))
    }

    @JvmStatic
    fun isWizardCard(widthDp: Int, heightDp: Int): Boolean =
        DeviceClass.isTablet(minOf(widthDp, heightDp)) && !wizardFullFrame(widthDp, heightDp)

    /** A fixed tablet layer is centered only while the content has viewport room to spare. */
    fun cardVerticallyCentered(screenHeightDp: Int, cardHeightDp: Int): Boolean =
        screenHeightDp >= cardHeightDp

    /** Dialog body width: fixed on TV, card width on tablets, otherwise the phone width. */
    fun dialogCardWidthDp(
        phone: Boolean,
        tablet: Boolean,
        phoneWidthDp: Int,
        tvWidthDp: Int
    ): Int = when {
        // Checked first, so any non-phone surface takes the TV width even when tablet is true.
        !phone -> tvWidthDp
        tablet -> DIALOG_CARD_WIDTH_DP
        else -> phoneWidthDp
    }

    /**
     * The height is below LOGIN_CARD_HEIGHT_DP only when the viewport forced the card to shrink.
     */
    data class LoginCardFrame(val heightDp: Int, val topDp: Int) {
        /** Shorter than the full login card height. */
        val isCompact: Boolean
            get() = heightDp < LOGIN_CARD_HEIGHT_DP
    }
}
