package com.velmevik.main.channelgroups

/**
 * Which editor menu actions appear, split into actions on the current
 * subject and common actions.
 *
 * [groupSections] gives a regular group rename/move first; the All and
 * Favorites groups get no subject actions, and only a regular group can be
 * deleted.
 *
 * [channelSections] always keeps [Action.CHANNEL_DELETE] on the menu; only
 * [Action.SELECTION_CLEAR] depends on there being a selection.
 */
object ChannelEditorActionsPolicy {

    enum class Action {
        GROUP_RENAME, GROUP_MOVE_UP, GROUP_MOVE_DOWN, GROUP_CREATE,
        GROUPS_OFF, GROUPS_ON,
        GROUP_SHOW_HIDE, GROUP_PASSCODE, GROUP_DELETE,
        CHANNEL_FAVORITE, CHANNEL_ADD_TO_LIST, CHANNEL_PASSCODE,
        CHANNEL_SHOW_HIDE, CHANNEL_MOVE_UP, CHANNEL_MOVE_DOWN,
        CHANNEL_ADD_TO_OWN_GROUP, SELECT_ALL, SELECTION_CLEAR,
        CHANNEL_DELETE
    }

    enum class Group { SUBJECT, COMMON }

    data class Section(val group: Group, val actions: List<Action>)

    /**
     * The SUBJECT section is left out when it has no actions, so All and Favorites get only a
     * COMMON section. Only one of GROUPS_OFF and GROUPS_ON is offered, the opposite of the current
     * setting.
     */
    @JvmStatic
    @JvmOverloads
    fun groupSections(all: Boolean, favorites: Boolean,
                      groupsEnabled: Boolean = true): List<Section> {
        val subject = mutableListOf<Action>()
        if (!all && !favorites) {
            subject.add(Action.GROUP_RENAME)
            subject.add(Action.GROUP_MOVE_UP)
            subject.add(Action.GROUP_MOVE_DOWN)
        }
        val common = mutableListOf(
            Action.GROUP_CREATE,
            if (groupsEnabled) Action.GROUPS_OFF else Action.GROUPS_ON)
        /**
         * All keeps only create and the groups toggle. Favorites also gets show/hide and passcode
         * but no delete.
         */
        if (!all) {
            common.add(Action.GROUP_SHOW_HIDE)
            common.add(Action.GROUP_PASSCODE)
            if (!favorites) common.add(Action.GROUP_DELETE)
        }
        return buildList {
            if (subject.isNotEmpty()) add(Section(Group.SUBJECT, subject))
            add(Section(Group.COMMON, common))
        }
    }

    /**
     * Always two sections. SUBJECT is never empty because its first four actions are
     * unconditional.
     */
    @JvmStatic
    fun channelSections(search: Boolean, groupsEnabled: Boolean,
                        ownGroups: Int, selection: Boolean): List<Section> {
        val subject = mutableListOf(
            Action.CHANNEL_FAVORITE, Action.CHANNEL_ADD_TO_LIST,
            Action.CHANNEL_PASSCODE, Action.CHANNEL_SHOW_HIDE)
        // Search mode removes only the move actions. The other subject actions still apply to
        // search results.
        if (!search) {
            // no reordering within search results
            subject.add(Action.CHANNEL_MOVE_UP)
            subject.add(Action.CHANNEL_MOVE_DOWN)
        }
        val common = mutableListOf<Action>()
        // This menu can turn groups on but never off. GROUPS_OFF is offered only by groupSections.
        if (!groupsEnabled) common.add(Action.GROUPS_ON)
        if (ownGroups > 0) common.add(Action.CHANNEL_ADD_TO_OWN_GROUP)
        common.add(Action.SELECT_ALL)
        if (selection) common.add(Action.SELECTION_CLEAR)
        common.add(Action.CHANNEL_DELETE)
        return listOf(Section(Group.SUBJECT, subject), Section(Group.COMMON, common))
    }
}
