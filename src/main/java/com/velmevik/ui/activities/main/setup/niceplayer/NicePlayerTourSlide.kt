package com.velmevik.ui.activities.main.setup.niceplayer

import androidx.annotation.StringRes
import com.velmevik.R

/**
 * The content of the post-import control tour: seven slides, each with a title, an explainer, a
 * how-to line, the remote keys that do the thing, and an illustration of the screen.
 *
 * The actions are NOT hardcoded: each key slot names the string resource of the action it performs.
 *
 * This object is the slide content and the timing policy as pure data — no Context, no View.
 */
internal object NicePlayerTourSlide {

    /**
     * A key on the remote: the glyph that stands for it and the action it performs, both as string
     * resources.
     */
    data class Key(
        @StringRes val glyphRes: Int,
        @StringRes val actionRes: Int,
    )

    /**
     * What the viewer is looking at while the slide is read, described as data.
     */
    sealed class Illustration {
        /** The live channels screen. */
        object Live : Illustration()

        /** The library screen. */
        object Library : Illustration()

        /** A menu: its header, its rows, and whether it is aligned to the end edge. */
        data class Menu(
            @StringRes val headerRes: Int,
            val rowRes: List<Int>,
            val alignEnd: Boolean,
        ) : Illustration()

        /** A movie's screen. */
        object Movie : Illustration()

        /** The remote itself — the slide with no screen to show. */
        object Remote : Illustration()
    }

    /**
     * titleRes, textRes and howRes are string resources for the title, the explainer and the
     * how-to line. The keys keep the order they are listed in. Each slide's content is fixed data,
     * with no Context.
     */
    data class Slide(
        @StringRes val titleRes: Int,
        @StringRes val textRes: Int,
        @StringRes val howRes: Int,
        val keys: List<Key>,
        val illustration: Illustration,
    )

    /**
     * The slides, in the order the viewer walks through them.
     */
    @JvmField
    val SLIDES: List<Slide> = listOf(
        Slide(
            R.string.niceplayer_tv_post_import_slide1_title,
            R.string.niceplayer_tv_post_import_slide1_text,
            R.string.niceplayer_tv_post_import_slide1_how,
            listOf(
                Key(R.string.anyplayer2_controls_key_arrows, R.string.niceplayer_tv_post_import_slide1_action_move),
                Key(R.string.anyplayer2_controls_key_ok, R.string.niceplayer_tv_post_import_slide1_action_select),
                Key(R.string.anyplayer2_controls_key_back, R.string.niceplayer_tv_post_import_slide1_action_back),
                Key(R.string.anyplayer2_controls_key_channel, R.string.niceplayer_tv_post_import_slide1_action_channel),
            ),
            Illustration.Remote,
        ),
        Slide(
            R.string.niceplayer_tv_post_import_slide2_title,
            R.string.niceplayer_tv_post_import_slide2_text,
            R.string.niceplayer_tv_post_import_slide2_how,
            listOf(
                Key(R.string.anyplayer2_controls_key_updown, R.string.niceplayer_tv_post_import_slide2_action_select),
                Key(R.string.anyplayer2_controls_key_ok, R.string.niceplayer_tv_post_import_slide2_action_open),
                Key(R.string.anyplayer2_controls_key_arrows, R.string.niceplayer_tv_post_import_slide2_action_columns),
            ),
            Illustration.Live,
        ),
        Slide(
            R.string.niceplayer_tv_post_import_slide3_title,
            R.string.niceplayer_tv_post_import_slide3_text,
            R.string.niceplayer_tv_post_import_slide3_how,
            listOf(
                Key(R.string.anyplayer2_controls_key_ok, R.string.niceplayer_tv_post_import_slide3_action_open),
                Key(R.string.anyplayer2_controls_key_left, R.string.niceplayer_tv_post_import_slide3_action_recent),
                Key(R.string.anyplayer2_controls_key_right, R.string.niceplayer_tv_post_import_slide3_action_group),
            ),
            Illustration.Menu(
                R.string.anyplayer2_action_menu_title,
                listOf(
                    R.string.anyplayer2_player_action_live,
                    R.string.anyplayer2_player_action_restart,
                    R.string.anyplayer2_player_action_stats,
                    R.string.anyplayer2_player_action_settings,
                ),
                true,
            ),
        ),
        Slide(
            R.string.niceplayer_tv_post_import_slide4_title,
            R.string.niceplayer_tv_post_import_slide4_text,
            R.string.niceplayer_tv_post_import_slide4_how,
            listOf(
                Key(R.string.anyplayer2_controls_key_updown, R.string.niceplayer_tv_post_import_slide4_action_select),
                Key(R.string.anyplayer2_controls_key_ok, R.string.niceplayer_tv_post_import_slide4_action_open),
                Key(R.string.anyplayer2_controls_key_back, R.string.niceplayer_tv_post_import_slide4_action_back),
            ),
            Illustration.Menu(
                R.string.anyplayer2_section_menu_title,
                listOf(
                    R.string.anyplayer2_section_live,
                    R.string.anyplayer2_section_library,
                    R.string.anyplayer2_player_action_settings,
                ),
                false,
            ),
        ),
        Slide(
            R.string.niceplayer_tv_post_import_slide5_title,
            R.string.niceplayer_tv_post_import_slide5_text,
            R.string.niceplayer_tv_post_import_slide5_how,
            listOf(
                Key(R.string.anyplayer2_controls_key_arrows, R.string.niceplayer_tv_post_import_slide5_action_select),
                Key(R.string.anyplayer2_controls_key_ok, R.string.niceplayer_tv_post_import_slide5_action_open),
                Key(R.string.anyplayer2_controls_key_back, R.string.niceplayer_tv_post_import_slide5_action_back),
            ),
            Illustration.Library,
        ),
        Slide(
            R.string.niceplayer_tv_post_import_slide6_title,
            R.string.niceplayer_tv_post_import_slide6_text,
            R.string.niceplayer_tv_post_import_slide6_how,
            listOf(
                Key(R.string.anyplayer2_controls_key_up, R.string.niceplayer_tv_post_import_slide6_action_menu),
                Key(R.string.anyplayer2_controls_key_down, R.string.niceplayer_tv_post_import_slide6_action_episodes),
                Key(R.string.anyplayer2_controls_key_back, R.string.niceplayer_tv_post_import_slide6_action_back),
            ),
            Illustration.Movie,
        ),
        Slide(
            R.string.niceplayer_tv_post_import_slide7_title,
            R.string.niceplayer_tv_post_import_slide7_text,
            R.string.niceplayer_tv_post_import_slide7_how,
            listOf(
                Key(R.string.anyplayer2_controls_key_updown, R.string.niceplayer_tv_post_import_slide7_action_select),
                Key(R.string.anyplayer2_controls_key_ok, R.string.niceplayer_tv_post_import_slide7_action_open),
                Key(R.string.anyplayer2_controls_key_back, R.string.niceplayer_tv_post_import_slide7_action_back),
            ),
            Illustration.Menu(
                R.string.anyplayer2_settings_title,
                listOf(
                    R.string.anyplayer2_settings_playback,
                    R.string.anyplayer2_settings_clock,
                    R.string.anyplayer2_settings_channel_editor,
                ),
                true,
            ),
        ),
    )

    /**
     * Delay before the tour pages forward on its own.
     */
    const val AUTO_ADVANCE_MS: Long = 5_000L
}
