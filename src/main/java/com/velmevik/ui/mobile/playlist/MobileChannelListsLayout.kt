package com.velmevik.ui.mobile.playlist

/**
 * Shared lists frame as pure data: the two visual variants differ in
 * chrome-part presence. Kept free of views so the part-presence rules are
 * testable.
 */
object MobileChannelListsLayout {
    /** Which frame is bound: first-run wizard vs. the Settings entry point. */
    enum class Frame { WIZARD, SETTINGS }

    /** Chrome-part presence for a frame. */
    data class Parts(
        val leadShown: Boolean,
        val availableHeaderShown: Boolean,
        val syncCaptionShown: Boolean,
        val providerOnlyHintShown: Boolean,
        val badgeShown: Boolean,
        val markShown: Boolean,
        val activeCardShown: Boolean,
        val swipeHintShown: Boolean,
        val createButtonShown: Boolean,
        val syncPlateShown: Boolean,
    )

    /**
     * @param wizardMode true in the setup-wizard context; false at the
     *   Settings entry point.
     */
    @JvmStatic
    fun frame(wizardMode: Boolean): Frame =
        if (wizardMode) Frame.WIZARD else Frame.SETTINGS

    /** Settings shows the Create button and the sync plate; the wizard shows the lead parts. */
    @JvmStatic
    fun parts(frame: Frame): Parts = when (frame) {
        // Each WIZARD flag is the negation of the same flag in SETTINGS, so every part shows in
        // exactly one frame.
        Frame.WIZARD -> Parts(
            leadShown = true,
            availableHeaderShown = true,
            syncCaptionShown = true,
            providerOnlyHintShown = true,
            badgeShown = true,
            markShown = false,
            activeCardShown = true,
            swipeHintShown = false,
            createButtonShown = false,
            syncPlateShown = false,
        )
        Frame.SETTINGS -> Parts(
            leadShown = false,
            availableHeaderShown = false,
            syncCaptionShown = false,
            providerOnlyHintShown = false,
            badgeShown = false,
            markShown = true,
            activeCardShown = false,
            swipeHintShown = true,
            createButtonShown = true,
            syncPlateShown = true,
        )
    }

    // Settings action-island geometry, in dp.
    val SETTINGS_FIRST_ROW_DP = 60
    /**
     * Later rows are 56 dp, 4 dp shorter than the 60 dp first row.
     */
    val SETTINGS_ROW_H_DP = 56
    val SETTINGS_BLOCK_GAP_DP = 12
    val SETTINGS_BUTTON_W_DP = 336
    val SETTINGS_BUTTON_H_DP = 48
}
