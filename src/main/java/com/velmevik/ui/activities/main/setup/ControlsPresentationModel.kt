/*
 * Holds the static data for an on-screen controls walkthrough, built once when the object
 * initialises. Each slide has a title and subtitle string resource, a base layout of rectangles,
 * and a list of keys. Each key pairs a key caption with an action text, a press kind and the
 * rectangles to show for it. Coordinates are fractions of the drawing area, and rowOf, columnOf,
 * sectionMenu and settingsRow compute them. Properties initialise top to bottom, so the base lists
 * and menu label lists must stay above slides, which reads them.
 */
package com.velmevik.ui.activities.main.setup

import com.velmevik.R

object ControlsPresentationModel {
    internal const val AUTO_ADVANCE_MS = 5000L
    internal const val VERTICAL_KEY_SELECTION_ENABLED = false

    // Part kinds
    internal const val BASE = 0
    /**
     * sectionMenu marks its first entry FOCUS and the rest BASE, while key parts in slides use
     * FOCUS or APPEAR.
     */
    internal const val FOCUS = 1
    internal const val APPEAR = 2

    // Directions an appearing part comes in from
    internal const val FROM_FADE = 0
    /**
     * Part.from defaults to FROM_FADE, so every part built without a direction, including all base
     * parts, carries 0.
     */
    internal const val FROM_LEFT = 1
    internal const val FROM_RIGHT = 2
    internal const val FROM_TOP = 3
    internal const val FROM_BOTTOM = 4

    enum class FooterAction { BACK, SKIP, NEXT }

    /**
     * Each Key names exactly one Press; UPDOWN and ARROWS stand for a group of keys rather than a
     * single one.
     */
    internal enum class Press { UP, DOWN, LEFT, RIGHT, UPDOWN, ARROWS, OK, OK_HOLD, BACK, CH }

    /**
     * l, t, r and b are fractions of the drawing area, all within 0..1 in the data below. label is
     * a string resource id, and 0 means no label. kind takes a part-kind constant and from takes a
     * direction constant, both as plain Ints.
     */
    internal data class Part(@JvmField val l: Float, @JvmField val t: Float, @JvmField val r: Float, @JvmField val b: Float,
                             @JvmField val label: Int = 0, @JvmField val kind: Int = BASE, @JvmField val from: Int = FROM_FADE)

    /**
     * key and action are string resource ids for the key caption and its description. show lists
     * the parts added while this key is demonstrated; the remote slide uses the empty default.
     */
    internal data class Key(@JvmField val key: Int, @JvmField val action: Int, @JvmField val press: Press, @JvmField val show: List<Part> = emptyList())

    /**
     * An empty base, as on the remote slide, means the slide draws only what its keys show.
     */
    internal data class Slide(@JvmField val title: Int, @JvmField val subtitle: Int, @JvmField val base: List<Part>, @JvmField val keys: List<Key>)

    /**
     * Splits l..r into count equal cells with gap between neighbours, so the last cell ends
     * exactly at r. For example, (4, 0.17, .., 0.96, gap 0.02) gives step = 0.81 / 4 = 0.2025.
     * Cell 0 spans 0.17..0.3525 and cell 3 ends at 0.96. Only cell 0 gets the label, and count 0
     * yields an empty list.
     */
    internal fun rowOf(count: Int, l: Float, t: Float, r: Float, b: Float, gap: Float, label: Int = 0) =
        (0 until count).map { i ->
            val step = (r - l + gap) / count
            Part(l + i * step, t, l + i * step + step - gap, b, if (i == 0) label else 0)
        }

    /**
     * Vertical twin of rowOf. For example, (6, top 0.10, bottom 0.92, gap 0.02) gives step = 0.84
     * / 6 = 0.14, so cell 0 spans 0.10..0.22 and cell 5 ends at 0.92.
     */
    internal fun columnOf(count: Int, l: Float, t: Float, r: Float, b: Float, gap: Float, label: Int = 0) =
        (0 until count).map { i ->
            val step = (b - t + gap) / count
            Part(l, t + i * step, r, t + i * step + step - gap, if (i == 0) label else 0)
        }

    /**
     * Two six-cell columns over the same height: a narrow labelled one on the left and a wide
     * unlabelled one on the right.
     */
    private val liveBase = columnOf(6, 0.03f, 0.10f, 0.22f, 0.92f, 0.02f, R.string.anyplayer2_live_categories) +
        columnOf(6, 0.25f, 0.10f, 0.96f, 0.92f, 0.02f)

    private val playerBase = listOf(Part(0.02f, 0.06f, 0.98f, 0.94f, R.string.anyplayer2_controls_scheme_screen))

    /**
     * A five-cell unlabelled column on the left and two rows of four on the right, with only the
     * upper row labelled.
     */
    private val libraryBase = columnOf(5, 0.03f, 0.10f, 0.13f, 0.92f, 0.02f) +
        rowOf(4, 0.17f, 0.10f, 0.96f, 0.49f, 0.02f, R.string.anyplayer2_controls_scheme_catalog) +
        rowOf(4, 0.17f, 0.53f, 0.96f, 0.92f, 0.02f)

    /**
     * A full-area part plus a thin unlabelled bar from 0.83 to 0.88, which lies inside the part
     * the VOD arrows key focuses.
     */
    private val vodBase = listOf(
        Part(0.02f, 0.06f, 0.98f, 0.94f, R.string.anyplayer2_controls_scheme_screen),
        Part(0.06f, 0.83f, 0.94f, 0.88f),
    )

    // Section menu entries stacked in the left column, the first one focused
    internal fun sectionMenu(labels: List<Int>): List<Part> {
        // Entries share the band 0.18..0.87, and each one gives up 0.02 at its bottom. With four
        // labels, step = 0.1725, entry 0 spans 0.18..0.3325 and the last ends at 0.85. An empty
        // list yields no parts, because mapIndexed never reads the infinite step.
        val step = 0.69f / labels.size
        return labels.mapIndexed { i, label -> Part(0f, 0.18f + i * step, 0.36f, 0.18f + (i + 1) * step - 0.02f, label, if (i == 0) FOCUS else BASE) }
    }

    /**
     * A six-cell content column on the right, a labelled title strip at the top left, and a
     * four-cell menu column beneath it.
     */
    private val sectionsBase = columnOf(6, 0.40f, 0.10f, 0.96f, 0.92f, 0.02f) +
        listOf(Part(0f, 0.07f, 0.36f, 0.16f, R.string.anyplayer2_section_menu_title)) +
        columnOf(4, 0f, 0.18f, 0.36f, 0.87f, 0.02f)

    /**
     * Passed to sectionMenu, so list order sets the vertical order and the first entry is the
     * focused one.
     */
    private val liveSectionMenu = listOf(
        R.string.anyplayer2_section_search,
        R.string.anyplayer2_section_library,
        R.string.anyplayer2_player_action_settings,
        R.string.anyplayer2_item_exit,
    )

    private val librarySectionMenu = listOf(
        R.string.anyplayer2_library_search_section,
        R.string.anyplayer2_section_live,
        R.string.anyplayer2_player_action_settings,
        R.string.anyplayer2_item_exit,
    )

    // Focused settings group row at the given index
    internal fun settingsRow(index: Int, label: Int): List<Part> {
        // Rows are placed from the index alone, with no range check. Each row is 0.118 tall, since
        // 0.148 - 0.03 = 0.118. Index 0 spans 0.14..0.258 and index 2 spans 0.436..0.554.
        val step = 0.148f
        return listOf(Part(0.04f, 0.14f + index * step, 0.43f, 0.14f + (index + 1) * step - 0.03f, label, FOCUS))
    }

    /**
     * A five-cell column of groups on the left and one labelled panel on the right.
     */
    private val settingsBase = columnOf(5, 0.05f, 0.14f, 0.42f, 0.88f, 0.025f) +
        listOf(Part(0.46f, 0.14f, 0.95f, 0.88f, R.string.anyplayer2_controls_scheme_section))

    @JvmField
    internal val slides: List<Slide> = listOf(
        Slide(R.string.anyplayer2_controls_remote_title, R.string.anyplayer2_controls_remote_sub, emptyList(), listOf(
            Key(R.string.anyplayer2_controls_key_arrows, R.string.anyplayer2_controls_remote_arrows, Press.ARROWS),
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_controls_remote_updown, Press.UPDOWN),
            Key(R.string.anyplayer2_controls_key_ok, R.string.anyplayer2_controls_remote_ok, Press.OK),
            Key(R.string.anyplayer2_controls_key_back, R.string.anyplayer2_controls_remote_back, Press.BACK),
            Key(R.string.anyplayer2_controls_key_channel, R.string.anyplayer2_controls_remote_channel, Press.CH),
        )),
        Slide(R.string.anyplayer2_controls_live_title, R.string.anyplayer2_controls_live_sub, liveBase, listOf(
            Key(R.string.anyplayer2_controls_key_left, R.string.anyplayer2_controls_live_left, Press.LEFT,
                listOf(Part(0.02f, 0.08f, 0.23f, 0.94f, R.string.anyplayer2_live_categories, FOCUS))),
            Key(R.string.anyplayer2_controls_key_right, R.string.anyplayer2_controls_live_right, Press.RIGHT,
                listOf(Part(0.64f, 0.08f, 0.97f, 0.94f, R.string.anyplayer2_live_programs_header, APPEAR, FROM_RIGHT))),
            Key(R.string.anyplayer2_controls_key_ok, R.string.anyplayer2_controls_live_ok, Press.OK,
                listOf(Part(0.02f, 0.05f, 0.98f, 0.95f, R.string.anyplayer2_controls_scheme_playing, APPEAR))),
            Key(R.string.anyplayer2_controls_key_back, R.string.anyplayer2_controls_live_back, Press.BACK,
                listOf(Part(0.02f, 0.05f, 0.98f, 0.95f, R.string.anyplayer2_controls_scheme_playing, APPEAR))),
        )),
        Slide(R.string.anyplayer2_controls_player_title, R.string.anyplayer2_controls_player_sub, playerBase, listOf(
            Key(R.string.anyplayer2_controls_key_ok, R.string.anyplayer2_controls_player_ok, Press.OK,
                listOf(Part(0.30f, 0.20f, 0.70f, 0.90f, R.string.anyplayer2_action_menu_title, APPEAR, FROM_BOTTOM))),
            Key(R.string.anyplayer2_controls_key_up, R.string.anyplayer2_controls_player_up, Press.UP,
                listOf(Part(0.04f, 0.08f, 0.96f, 0.36f, R.string.anyplayer2_controls_scheme_chrome, APPEAR, FROM_TOP))),
            Key(R.string.anyplayer2_controls_key_down, R.string.anyplayer2_controls_player_down, Press.DOWN,
                listOf(Part(0.02f, 0.06f, 0.98f, 0.94f, R.string.anyplayer2_section_live, APPEAR, FROM_BOTTOM))),
            Key(R.string.anyplayer2_controls_key_arrows, R.string.anyplayer2_controls_player_arrows, Press.ARROWS, listOf(
                Part(0.02f, 0.08f, 0.30f, 0.92f, R.string.anyplayer2_player_channels_history_title, APPEAR, FROM_LEFT),
                Part(0.66f, 0.08f, 0.97f, 0.92f, R.string.anyplayer2_player_channels_title, APPEAR, FROM_RIGHT),
            )),
            Key(R.string.anyplayer2_controls_key_channel, R.string.anyplayer2_controls_player_channel, Press.CH,
                listOf(Part(0.04f, 0.10f, 0.38f, 0.32f, R.string.anyplayer2_controls_scheme_next, APPEAR))),
        )),
        Slide(R.string.anyplayer2_controls_sections_title, R.string.anyplayer2_controls_sections_sub, sectionsBase, listOf(
            Key(R.string.anyplayer2_controls_key_left, R.string.anyplayer2_section_menu_title, Press.LEFT,
                listOf(Part(0f, 0.07f, 0.36f, 0.87f, R.string.anyplayer2_section_menu_title, FOCUS, FROM_LEFT))),
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_section_search, Press.UPDOWN, sectionMenu(liveSectionMenu)),
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_library_search_section, Press.UPDOWN, sectionMenu(librarySectionMenu)),
        )),
        Slide(R.string.anyplayer2_controls_library_title, R.string.anyplayer2_controls_library_sub, libraryBase, listOf(
            Key(R.string.anyplayer2_controls_key_left, R.string.anyplayer2_controls_library_left, Press.LEFT,
                listOf(Part(0.02f, 0.06f, 0.34f, 0.94f, R.string.anyplayer2_controls_scheme_filters, APPEAR, FROM_LEFT))),
            Key(R.string.anyplayer2_controls_key_ok, R.string.anyplayer2_controls_library_ok, Press.OK,
                listOf(Part(0.02f, 0.06f, 0.98f, 0.94f, R.string.anyplayer2_controls_scheme_card, APPEAR))),
            Key(R.string.anyplayer2_controls_key_down, R.string.anyplayer2_controls_library_down, Press.DOWN,
                listOf(Part(0.02f, 0.42f, 0.98f, 0.94f, R.string.anyplayer2_controls_scheme_episodes, APPEAR, FROM_BOTTOM))),
        )),
        Slide(R.string.anyplayer2_controls_vod_title, R.string.anyplayer2_controls_vod_sub, vodBase, listOf(
            Key(R.string.anyplayer2_controls_key_arrows, R.string.anyplayer2_controls_vod_arrows, Press.ARROWS,
                listOf(Part(0.05f, 0.78f, 0.95f, 0.92f, R.string.anyplayer2_controls_scheme_seek, FOCUS))),
            Key(R.string.anyplayer2_controls_key_up, R.string.anyplayer2_controls_vod_up, Press.UP,
                listOf(Part(0.28f, 0.08f, 0.72f, 0.76f, R.string.anyplayer2_action_menu_title, APPEAR, FROM_TOP))),
            Key(R.string.anyplayer2_controls_key_down, R.string.anyplayer2_controls_vod_down, Press.DOWN,
                listOf(Part(0.02f, 0.40f, 0.98f, 0.94f, R.string.anyplayer2_controls_scheme_episodes, APPEAR, FROM_BOTTOM))),
            Key(R.string.anyplayer2_controls_key_ok, R.string.anyplayer2_controls_vod_ok, Press.OK,
                listOf(Part(0.40f, 0.38f, 0.60f, 0.62f, R.string.anyplayer2_controls_scheme_pause, APPEAR))),
        )),
        Slide(R.string.anyplayer2_controls_settings_title, R.string.anyplayer2_controls_settings_sub, settingsBase, listOf(
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_controls_settings_watch, Press.UPDOWN, settingsRow(0, R.string.anyplayer2_group_watch)),
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_controls_settings_channels, Press.UPDOWN, settingsRow(1, R.string.anyplayer2_group_channels)),
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_controls_settings_theme, Press.UPDOWN, settingsRow(2, R.string.anyplayer2_theme_title)),
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_controls_settings_data, Press.UPDOWN, settingsRow(3, R.string.anyplayer2_group_updates)),
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_controls_settings_access, Press.UPDOWN, settingsRow(4, R.string.anyplayer2_group_security)),
            Key(R.string.anyplayer2_controls_key_updown, R.string.anyplayer2_controls_settings_app, Press.UPDOWN, settingsRow(5, R.string.anyplayer2_group_app)),
        )),
    )

    /**
     * The centre footer button reads SKIP in wizard mode and NEXT otherwise.
     */
    fun centerAction(wizardMode: Boolean) = if (wizardMode) FooterAction.SKIP else FooterAction.NEXT

    /**
     * This parses as (action == SKIP) == wizardMode. In wizard mode only SKIP is shown; otherwise
     * BACK and NEXT are shown and SKIP is not. For example, NEXT with wizardMode true gives false
     * == true, which is false.
     */
    fun showsFooterAction(action: FooterAction, wizardMode: Boolean) =
        action == FooterAction.SKIP == wizardMode
}
