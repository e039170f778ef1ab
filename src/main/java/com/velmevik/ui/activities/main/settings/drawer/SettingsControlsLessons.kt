/*
 * Holds two fixed, ordered lesson lists, one for touch devices and one for TV remotes. Each lesson
 * pairs a Scene with a title and a body string resource id. forDevice picks the list by the touch
 * flag.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.R

object SettingsControlsLessons {
    /**
     * Each list uses seven of the ten scenes. REMOTE, WATCH and POINTER appear only in the TV
     * list, and CHANNELS, GUIDE and SETTINGS only in the touch list.
     */
    enum class Scene {
        REMOTE, WATCH, GROUPS, ACTIONS, LIBRARY, SEEK,
        POINTER, CHANNELS, GUIDE, SETTINGS
    }

    /**
     * title and body are string resource ids, not text, so they still need resolving against
     * resources.
     */
    data class Lesson(val scene: Scene, val title: Int, val body: Int)

    fun forDevice(touch: Boolean): List<Lesson> = if (touch) touchLessons else tvLessons

    private val tvLessons = listOf(
        Lesson(Scene.REMOTE, R.string.anyplayer2_controls_remote_title, R.string.niceplayer_tour_tv_remote),
        Lesson(Scene.WATCH, R.string.anyplayer2_controls_player_title, R.string.niceplayer_tour_tv_watch),
        Lesson(Scene.GROUPS, R.string.niceplayer_tour_groups, R.string.niceplayer_tour_tv_groups),
        Lesson(Scene.ACTIONS, R.string.niceplayer_tour_actions, R.string.niceplayer_tour_tv_actions),
        Lesson(Scene.LIBRARY, R.string.anyplayer2_controls_library_title, R.string.niceplayer_tour_tv_library),
        Lesson(Scene.SEEK, R.string.anyplayer2_controls_scheme_seek, R.string.niceplayer_tour_tv_seek),
        Lesson(Scene.POINTER, R.string.niceplayer_tour_pointer, R.string.niceplayer_tour_tv_pointer),
    )

    private val touchLessons = listOf(
        Lesson(Scene.ACTIONS, R.string.niceplayer_tour_actions, R.string.niceplayer_tour_touch_actions),
        Lesson(Scene.CHANNELS, R.string.anyplayer2_player_hint_channels, R.string.niceplayer_tour_touch_channels),
        Lesson(Scene.GROUPS, R.string.niceplayer_tour_groups, R.string.niceplayer_tour_touch_groups),
        Lesson(Scene.GUIDE, R.string.niceplayer_tour_guide, R.string.niceplayer_tour_touch_guide),
        Lesson(Scene.LIBRARY, R.string.anyplayer2_controls_library_title, R.string.niceplayer_tour_touch_library),
        Lesson(Scene.SEEK, R.string.anyplayer2_controls_scheme_seek, R.string.niceplayer_tour_touch_seek),
        Lesson(Scene.SETTINGS, R.string.anyplayer2_controls_settings_title, R.string.niceplayer_tour_touch_settings),
    )
}
