package com.velmevik.ui.activities.main.setup.niceplayer

/**
 * Pure navigation + completion rules for the import flow.
 */
object NicePlayerFlowPolicy {

    /**
     * Total count of onboarding steps. Adult and tour screens report step 3 or 4 of this.
     */
    const val TOTAL_STEPS: Int = 4

    /** Adult-lock questions are the third step; the tour follows. */
    const val ADULT_STEP: Int = 3
    const val TOUR_STEP: Int = 4

    enum class Screen { ADULT_CHOICE, PIN_CREATE, PIN_REPEAT, PROTECTED, TOUR, FINISH }

    /**
     * All four adult-lock screens share step 3, so PIN entry does not advance the step label.
     */
    @JvmStatic fun stepOf(screen: Screen): Int = when (screen) {
        Screen.ADULT_CHOICE,
        Screen.PIN_CREATE,
        Screen.PIN_REPEAT,
        Screen.PROTECTED -> ADULT_STEP
        Screen.TOUR,
        Screen.FINISH -> TOUR_STEP
    }

    /** The adult question is shown only when there is something to lock and the
     *  library is currently open. */
    @JvmStatic fun initialScreen(hasAdultGroups: Boolean, alreadyLocked: Boolean): Screen =
        if (hasAdultGroups && !alreadyLocked) Screen.ADULT_CHOICE else Screen.TOUR

    /**
     * Where “back” goes from [screen], or `null` to leave the fragment. From the
     * tour, back returns to the adult question only when [adultAsked]: the flow showed it.
     */
    @JvmStatic fun backTarget(screen: Screen, adultAsked: Boolean): Screen? = when (screen) {
        // Null means back leaves the fragment.
        Screen.ADULT_CHOICE -> null
        // Back from the PIN screens steps back inside the adult question.
        Screen.PIN_CREATE, Screen.PIN_REPEAT, Screen.PROTECTED -> Screen.ADULT_CHOICE
        // Without adult groups, or with the library already locked, the flow starts at the tour,
        // so there is no earlier screen to return to.
        Screen.TOUR -> if (adultAsked) Screen.ADULT_CHOICE else null
        Screen.FINISH -> Screen.TOUR
    }

    /** Returns the next slide index, or `null` when already on the last slide. */
    @JvmStatic fun nextSlide(currentSlide: Int, slideCount: Int): Int? =
        if (currentSlide >= slideCount - 1) null else currentSlide + 1

    /**
     * previousSlide(0) is null and previousSlide(2) is 1. For nextSlide, nextSlide(2, 3) is null,
     * and with slideCount 0 it always returns null.
     */
    @JvmStatic fun previousSlide(currentSlide: Int): Int? =
        if (currentSlide <= 0) null else currentSlide - 1

    /**
     * Onboarding completes only once the user has explicitly accepted the import.
     */
    @JvmStatic fun canMarkOnboardingDone(importAccepted: Boolean): Boolean = importAccepted
}
