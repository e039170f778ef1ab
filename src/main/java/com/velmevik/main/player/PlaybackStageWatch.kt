package com.velmevik.main.player

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Watches the playback stage: whenever a fragment resumes or its view is
 * destroyed, [onStageChanged] runs.
 */
class PlaybackStageWatch(
    private val fragments: FragmentManager,
    private val screenContainer: Int,
    private val panelContainer: Int,
    private val onStageChanged: Runnable
) {

    /**
     * Both arrivals and departures re-check the stage, so a removed surface is noticed as well as
     * a new one.
     */
    private val callbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            onStageChanged.run()
        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
            onStageChanged.run()
        }
    }

    fun start() {
        // Not recursive: fragments nested in child managers do not trigger a re-check.
        fragments.registerFragmentLifecycleCallbacks(callbacks, false)
    }

    /** The playback fragment now showing — the screen layer takes precedence. */
    fun surfaceOnStage(): Fragment? =
        onStage(
            fragments.findFragmentById(screenContainer),
            fragments.findFragmentById(panelContainer)
        )

    companion object {

        /** Screen layer first, then the panel layer. */
        @JvmStatic
        fun onStage(screen: Fragment?, panel: Fragment?): Fragment? = when {
            // When both layers hold an active surface, the screen layer wins.
            PlaybackSurface.active(screen) -> screen
            PlaybackSurface.active(panel) -> panel
            else -> null
        }
    }
}
