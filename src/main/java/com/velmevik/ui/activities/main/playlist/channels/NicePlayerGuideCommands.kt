/*
 * Turns the guide's current area and flags into a context caption and an ordered list of key,
 * label and action entries, then draws them on a NicePlayerGuideCommandBar. present makes every
 * decision without touching views: it starts with a selection entry, adds the LEFT, RIGHT and OK
 * entries for the area, and ends with BACK. render resolves each string resource through
 * TextResolver and wraps each non-null action in a Runnable that calls ActionHandler. renderDrawer
 * skips present and sends a fixed three-command bar in drawer mode.
 */
package com.velmevik.ui.activities.main.playlist.channels

import com.velmevik.R
import com.velmevik.ui.controls.NicePlayerGuideCommandBar

/**
 * The NicePlayer guide bottom command row: the visible equivalent of the D-pad
 * functions. Which commands are shown — and what LEFT/RIGHT do right now — is
 * decided by the guide area the user currently works in
 * (channels / programme / date / details / groups).
 */
object NicePlayerGuideCommands {

    /**
     * Receives the Action of a triggered command; it is reached only through the Runnables built
     * in render and renderDrawer, so entries with a null action never call it.
     */
    interface ActionHandler {
        fun run(action: Action)
    }

    /**
     * Turns a string resource id into text; it is used for the context line and for every key and
     * label.
     */
    interface TextResolver {
        fun resolve(resource: Int): String
    }

    /** Which function; the runner decides what actually happens. */
    enum class Action { GROUPS, PROGRAMME, CHANNELS, DATE, DETAILS, CENTER, BACK, SECTIONS }

    enum class Area { CHANNELS, PROGRAMME, DATE, DETAILS, GROUPS }

    /**
     * area picks the branch in present; programmePanelOpen only matters in CHANNELS, and table
     * only when the area is CHANNELS. hasProgramme, future, reminded and right only matter in
     * PROGRAMME, and detailsLeftDate only in DETAILS.
     */
    data class State(
        val area: Area,
        val table: Boolean = false,
        val programmePanelOpen: Boolean = false,
        val hasProgramme: Boolean = true,
        val future: Boolean = false,
        val reminded: Boolean = false,
        val right: Right = Right.NONE,
        val detailsLeftDate: Boolean = false
    )

    /**
     * Which command RIGHT offers in PROGRAMME, and only when a programme exists.
     */
    enum class Right { NONE, DATE, DETAILS }

    /**
     * key and label are string resource ids; a null action makes the entry a display-only hint
     * with no Runnable.
     */
    data class Entry(val key: Int, val label: Int, val action: Action?)

    data class Presentation(val context: Int, val commands: List<Entry>)

    /** Renders the state into a bar; display only, every label is resolved once. */
    @JvmStatic
    fun render(bar: NicePlayerGuideCommandBar, state: State, text: TextResolver, handler: ActionHandler) {
        /**
         * All decisions come from present, so this method only resolves strings and wraps actions.
         */
        val presentation = present(state)
        bar.render(
            text.resolve(presentation.context),
            presentation.commands.map {
                val action = it.action
                NicePlayerGuideCommandBar.Command(
                    text.resolve(it.key), text.resolve(it.label),
                    if (action == null) null else Runnable { handler.run(action) }
                )
            }
        )
    }

    /** The drawer position: drawer mode, no context line. */
    @JvmStatic
    fun renderDrawer(bar: NicePlayerGuideCommandBar, text: TextResolver, handler: ActionHandler) {
        // Drawer mode is set before rendering; the context is an empty string because the drawer
        // has no context line.
        bar.setDrawerMode(true)
        bar.render(
            "",
            listOf(
                NicePlayerGuideCommandBar.Command(
                    text.resolve(R.string.niceplayer_guide_key_left),
                    text.resolve(R.string.niceplayer_guide_command_sections),
                    Runnable { handler.run(Action.SECTIONS) }
                ),
                NicePlayerGuideCommandBar.Command(
                    text.resolve(R.string.niceplayer_guide_key_ok),
                    text.resolve(R.string.niceplayer_guide_command_selection),
                    null
                ),
                NicePlayerGuideCommandBar.Command(
                    text.resolve(R.string.niceplayer_guide_key_back),
                    text.resolve(R.string.niceplayer_guide_command_back),
                    Runnable { handler.run(Action.BACK) }
                )
            )
        )
    }

    /** Pure decision, no views involved. */
    @JvmStatic
    fun present(state: State): Presentation {
        // The list order is the order handed to the bar: selection entry, area entries, then BACK.
        val commands = ArrayList<Entry>()
        val context: Int
        // The grid key appears only for a table in CHANNELS; the label is scroll in DETAILS and
        // selection elsewhere, with no action attached.
        commands.add(
            Entry(
                if (state.table && state.area == Area.CHANNELS) R.string.niceplayer_guide_key_grid
                else R.string.niceplayer_guide_key_vertical,
                if (state.area == Area.DETAILS) R.string.niceplayer_guide_command_scroll
                else R.string.niceplayer_guide_command_selection,
                null
            )
        )
        // Each branch must assign context, because it is a val without an initializer.
        when (state.area) {
            Area.CHANNELS -> {
                context = R.string.niceplayer_guide_command_channels
                commands.add(Entry(R.string.niceplayer_guide_key_left, R.string.niceplayer_guide_command_groups, Action.GROUPS))
                commands.add(Entry(R.string.niceplayer_guide_key_right, R.string.niceplayer_guide_command_programme, Action.PROGRAMME))
                // In a table with the programme panel closed, OK reads as programme, otherwise as
                // watch; both run CENTER.
                commands.add(
                    Entry(
                        R.string.niceplayer_guide_key_ok,
                        if (state.table && !state.programmePanelOpen) R.string.niceplayer_guide_command_programme
                        else R.string.niceplayer_guide_command_watch,
                        Action.CENTER
                    )
                )
            }
            Area.PROGRAMME -> {
                context = R.string.niceplayer_guide_command_programme
                commands.add(Entry(R.string.niceplayer_guide_key_left, R.string.niceplayer_guide_command_channels, Action.CHANNELS))
                // Without a programme, PROGRAMME shows only LEFT between the selection entry and
                // BACK.
                if (state.hasProgramme) {
                    when (state.right) {
                        Right.DATE -> commands.add(
                            Entry(R.string.niceplayer_guide_key_right, R.string.niceplayer_guide_command_date, Action.DATE)
                        )
                        Right.DETAILS -> commands.add(
                            Entry(R.string.niceplayer_guide_key_right, R.string.niceplayer_guide_command_details, Action.DETAILS)
                        )
                        Right.NONE -> Unit
                    }
                    // Example: future = false gives watch whatever reminded is; future = true with
                    // reminded = true gives remove reminder.
                    val okLabel = when {
                        !state.future -> R.string.niceplayer_guide_command_watch
                        state.reminded -> R.string.niceplayer_guide_command_remove_reminder
                        else -> R.string.niceplayer_guide_command_remind
                    }
                    commands.add(Entry(R.string.niceplayer_guide_key_ok, okLabel, Action.CENTER))
                }
            }
            Area.DATE -> {
                context = R.string.niceplayer_guide_command_date
                commands.add(Entry(R.string.niceplayer_guide_key_left, R.string.niceplayer_guide_command_programme, Action.PROGRAMME))
                commands.add(Entry(R.string.niceplayer_guide_key_ok, R.string.niceplayer_guide_command_to_programme, Action.CENTER))
            }
            Area.DETAILS -> {
                context = R.string.niceplayer_guide_command_details
                // DETAILS has no RIGHT or OK entry; LEFT returns to date or programme depending on
                // detailsLeftDate.
                if (state.detailsLeftDate) {
                    commands.add(Entry(R.string.niceplayer_guide_key_left, R.string.niceplayer_guide_command_date, Action.DATE))
                } else {
                    commands.add(Entry(R.string.niceplayer_guide_key_left, R.string.niceplayer_guide_command_programme, Action.PROGRAMME))
                }
            }
            Area.GROUPS -> {
                context = R.string.niceplayer_guide_command_groups
                commands.add(Entry(R.string.niceplayer_guide_key_left, R.string.niceplayer_guide_command_sections, Action.SECTIONS))
                commands.add(Entry(R.string.niceplayer_guide_key_right, R.string.niceplayer_guide_command_channels, Action.CHANNELS))
                commands.add(Entry(R.string.niceplayer_guide_key_ok, R.string.niceplayer_guide_command_choose, Action.CENTER))
            }
        }
        // BACK ends every presentation; for GROUPS the full list is selection, sections, channels,
        // choose, back.
        commands.add(Entry(R.string.niceplayer_guide_key_back, R.string.niceplayer_guide_command_back, Action.BACK))
        return Presentation(context, commands)
    }
}
