package com.velmevik.main.lifecycle

/** Tracks whether any activity of the app is currently started. */
class AppVisibility {
    enum class Exit { VISIBLE, BACKGROUND, CLOSED }

    private var startedActivities = 0

    /** Returns true only when the process leaves the background. */
    fun onActivityStarted(): Boolean {
        startedActivities++
        return startedActivities == 1
    }

    fun onActivityStopped(finishing: Boolean, changingConfigurations: Boolean): Exit {
        // Ignores an unmatched stop so the count never goes negative.
        if (startedActivities > 0) {
            startedActivities--
        }
        return when {
            startedActivities > 0 -> Exit.VISIBLE
            // A stop during a configuration change is never reported as leaving, even when
            // finishing.
            changingConfigurations -> Exit.VISIBLE
            finishing -> Exit.CLOSED
            else -> Exit.BACKGROUND
        }
    }

    fun isVisible(): Boolean = startedActivities > 0
}
