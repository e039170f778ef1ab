package com.velmevik.ui.mobile

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.velmevik.R
import com.velmevik.ui.activities.main.setup.ControlsPresentationModel

/**
 * Rules for the mobile controls tour.
 *
 * Content (titles) comes from the shared [ControlsPresentationModel]; this
 * object only adds what is phone-specific: the gesture map for each screen,
 * which slides are dropped, the auto-advance cadence, and the
 * dot/progress/swipe maths.
 */
object MobileControlsPolicy {

    /** One screen of the phone tour. [titleRes] comes from the shared model. */
    data class Slide(
        @StringRes val titleRes: Int,
        @StringRes val openRes: Int,
        val gestures: List<Gesture>,
    )

    /** A single gesture line: what to do → what it does. */
    data class Gesture(
        @StringRes val gesture: Int,
        @StringRes val action: Int,
    )

    /** One card on the finish screen. */
    data class FinishCard(
        @StringRes val gesture: Int,
        @StringRes val titleRes: Int,
        @StringRes val hintRes: Int,
    )

    /** Milliseconds of screen time before the tour advances by itself. */
    val AUTO_ADVANCE_MS: Long = 5_000L

    // -- Dot geometry (dp) ------------------------------------------------------
    val DOT_SIZE_DP = 6
    val DOT_ACTIVE_W_DP = 18
    val DOT_GAP_DP = 8
    /** Top of the dot row. */
    val DOTS_TOP_DP = 720
    /** Top of the auto-advance progress strip. */
    val BAR_TOP_DP = 748

    /**
     * Keyed by the shared title resource. A title missing here makes illustration() return 0,
     * which in turn makes captionVisible() true for that slide.
     */
    private val ILLUSTRATION = mapOf(
        R.string.anyplayer2_controls_remote_title to R.drawable.ill_tour_1_remote,
        R.string.anyplayer2_controls_live_title to R.drawable.ill_tour_2_live,
        R.string.anyplayer2_controls_player_title to R.drawable.ill_tour_3_channel,
        R.string.anyplayer2_controls_sections_title to R.drawable.ill_tour_4_sections,
        R.string.anyplayer2_controls_library_title to R.drawable.ill_tour_5_library,
        R.string.anyplayer2_controls_vod_title to R.drawable.ill_tour_6_vod,
        R.string.anyplayer2_controls_settings_title to R.drawable.ill_tour_7_settings,
    )

    /**
     * The remote title has no entry here, so a remote slide that passes isPhoneSlide gets openRes
     * 0. Each key must be the exact shared title resource, or the lookup misses.
     */
    private val OPEN = mapOf(
        R.string.anyplayer2_controls_live_title to R.string.anyplayer2_mobile_controls_open_live,
        R.string.anyplayer2_controls_player_title to R.string.anyplayer2_mobile_controls_open_player,
        R.string.anyplayer2_controls_sections_title to R.string.anyplayer2_mobile_controls_open_sections,
        R.string.anyplayer2_controls_library_title to R.string.anyplayer2_mobile_controls_open_library,
        R.string.anyplayer2_controls_vod_title to R.string.anyplayer2_mobile_controls_open_vod,
        R.string.anyplayer2_controls_settings_title to R.string.anyplayer2_mobile_controls_open_settings,
    )

    /**
     * Keys must be the exact shared title resources. Each list is copied as is into
     * Slide.gestures, so the order written here is the order the slide carries. The remote title
     * has no entry and would get an empty list.
     */
    private val GESTURES = mapOf(
        R.string.anyplayer2_controls_live_title to listOf(
            Gesture(R.string.anyplayer2_mobile_gesture_swipe_right, R.string.anyplayer2_mobile_controls_live_categories),
            Gesture(R.string.anyplayer2_mobile_gesture_swipe_left, R.string.anyplayer2_mobile_controls_live_programs),
            Gesture(R.string.anyplayer2_mobile_gesture_tap, R.string.anyplayer2_mobile_controls_live_play),
            Gesture(R.string.anyplayer2_mobile_gesture_back, R.string.anyplayer2_mobile_controls_live_back),
        ),
        R.string.anyplayer2_controls_player_title to listOf(
            Gesture(R.string.anyplayer2_mobile_gesture_tap_center, R.string.anyplayer2_mobile_controls_player_actions),
            Gesture(R.string.anyplayer2_mobile_gesture_swipe_updown, R.string.anyplayer2_mobile_controls_player_all),
            Gesture(R.string.anyplayer2_mobile_gesture_tap_sides, R.string.anyplayer2_mobile_controls_player_panels),
            Gesture(R.string.anyplayer2_mobile_gesture_back, R.string.anyplayer2_mobile_controls_player_back),
        ),
        R.string.anyplayer2_controls_sections_title to listOf(
            Gesture(R.string.anyplayer2_mobile_gesture_menu, R.string.anyplayer2_mobile_controls_sections_open),
            Gesture(R.string.anyplayer2_mobile_gesture_list, R.string.anyplayer2_mobile_controls_sections_list),
            Gesture(R.string.anyplayer2_mobile_gesture_tap, R.string.anyplayer2_mobile_controls_sections_tap),
        ),
        R.string.anyplayer2_controls_library_title to listOf(
            Gesture(R.string.anyplayer2_mobile_gesture_swipe_right, R.string.anyplayer2_mobile_controls_library_filters),
            Gesture(R.string.anyplayer2_mobile_gesture_swipe_left_poster, R.string.anyplayer2_mobile_controls_library_card),
            Gesture(R.string.anyplayer2_mobile_gesture_tap, R.string.anyplayer2_mobile_controls_library_play),
        ),
        R.string.anyplayer2_controls_vod_title to listOf(
            Gesture(R.string.anyplayer2_mobile_gesture_tap_sides, R.string.anyplayer2_mobile_controls_vod_seek),
            Gesture(R.string.anyplayer2_mobile_gesture_tap_center, R.string.anyplayer2_mobile_controls_vod_actions),
            Gesture(R.string.anyplayer2_mobile_gesture_swipe_down, R.string.anyplayer2_mobile_controls_vod_episodes),
            Gesture(R.string.anyplayer2_mobile_gesture_swipe_up, R.string.anyplayer2_mobile_controls_vod_bar),
        ),
        R.string.anyplayer2_controls_settings_title to listOf(
            Gesture(R.string.anyplayer2_mobile_gesture_list, R.string.anyplayer2_mobile_controls_settings_list),
            Gesture(R.string.anyplayer2_mobile_gesture_tap, R.string.anyplayer2_mobile_controls_settings_open),
            Gesture(R.string.anyplayer2_mobile_gesture_back, R.string.anyplayer2_mobile_controls_settings_back),
        ),
    )

    /**
     * A slide belongs to the phone tour iff its
     * [ControlsPresentationModel.Slide.base] is not empty.
     */
    @JvmStatic
    internal fun isPhoneSlide(slide: ControlsPresentationModel.Slide): Boolean =
        slide.base.isNotEmpty()

    /** Shared slides that pass [isPhoneSlide], mapped to phone slides. */
    @JvmStatic
    val slides: List<Slide> by lazy {
        // Phone slides keep the order of the shared model. A title with no entry in OPEN gets
        // openRes 0, and one with no entry in GESTURES gets an empty gesture list, so a shared
        // slide added later still shows up without crashing. The list is built on first access and
        // then fixed.
        ControlsPresentationModel.slides.filter(::isPhoneSlide).map { s ->
            Slide(
                titleRes = s.title,
                openRes = OPEN[s.title] ?: 0,
                gestures = GESTURES[s.title] ?: emptyList(),
            )
        }
    }

    /**
     * The dot count is the same slides.size that nextIndex and previousIndex wrap on, so the
     * active dot always matches the current index. With no slides this returns 0.
     */
    @JvmStatic
    fun dotCount(): Int = slides.size

    /** Cards shown on the finish screen. */
    @JvmStatic
    val finishCards: List<FinishCard> = listOf(
        FinishCard(
            R.string.anyplayer2_mobile_gesture_swipe_updown,
            R.string.anyplayer2_setup_finish_channels,
            R.string.anyplayer2_mobile_finish_channels_hint,
        ),
        FinishCard(
            R.string.anyplayer2_mobile_gesture_menu,
            R.string.anyplayer2_setup_finish_library,
            R.string.anyplayer2_mobile_finish_library_hint,
        ),
        FinishCard(
            R.string.anyplayer2_mobile_gesture_tap_center,
            R.string.anyplayer2_setup_finish_actions,
            R.string.anyplayer2_mobile_finish_actions_hint,
        ),
    )

    /** Local drawable for [titleRes], or 0 if there is none. */
    @JvmStatic
    @DrawableRes
    fun illustration(@StringRes titleRes: Int): Int =
        ILLUSTRATION[titleRes] ?: 0

    /** The caption is shown iff there is no illustration (0). */
    @JvmStatic
    fun captionVisible(@DrawableRes illustrationRes: Int): Boolean =
        illustrationRes == 0

    /** Auto-advance progress strip width fraction after [elapsedMs] of screen time. */
    @JvmStatic
    fun progress(elapsedMs: Long): Float =
        (elapsedMs.toFloat() / AUTO_ADVANCE_MS).coerceIn(0f, 1f)

    /** Wrap-around next index (0 when there are no slides). */
    @JvmStatic
    fun nextIndex(index: Int): Int =
        if (slides.isEmpty()) 0 else (index + 1) % slides.size

    /** Wrap-around previous index (0 when there are no slides). */
    @JvmStatic
    fun previousIndex(index: Int): Int =
        if (slides.isEmpty()) 0 else (index - 1 + slides.size) % slides.size

    /**
     * Resolve a finished horizontal drag to a slide step: -1 previous,
     * 0 none, +1 next. Must travel 40dp and stay horizontal (dominance over
     * the vertical component), so a tall diagonal is ignored, not mis-stepped.
     */
    @JvmStatic
    fun swipeStep(travelXDp: Float, travelYDp: Float): Int {
        // Exactly 40dp of horizontal travel is enough; anything shorter is treated as no swipe
        // whatever its direction.
        if (kotlin.math.abs(travelXDp) < 40f) return 0
        // Ties count as horizontal: only a drag strictly taller than it is wide is dropped, so
        // 50dp across by 60dp down gives 0, while 50dp by 50dp still steps.
        if (kotlin.math.abs(travelYDp) > kotlin.math.abs(travelXDp)) return 0
        // A leftward drag (negative x) moves to the next slide and a rightward drag to the
        // previous one, so -55dp gives +1 and +55dp gives -1.
        return if (travelXDp < 0f) 1 else -1
    }
}
