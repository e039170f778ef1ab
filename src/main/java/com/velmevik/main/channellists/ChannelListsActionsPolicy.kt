/*
 * Builds the Channel Lists action menu: an optional LIST section of actions on the selected list,
 * then a COMMON section that is always present; enabled() disables only SYNC_NOW while a sync
 * runs.
 */
package com.velmevik.main.channellists

object ChannelListsActionsPolicy {
    /** Reserved list id standing for the provider playlist. */
    const val PROVIDER_LIST_ID = "__anyplayer2_provider_playlist__"

    enum class Group { LIST, COMMON }
    enum class Action {
        ACTIVATE, EDIT, RENAME, DUPLICATE, DELETE,
        NEW, SYNC_NOW
    }

    data class Section(val group: Group, val actions: List<Action>)

    @JvmStatic
    fun sections(selected: Boolean, provider: Boolean, active: Boolean): List<Section> {
        val sections = mutableListOf<Section>()
        if (selected) {
            val actions = buildList {
                if (!active) add(Action.ACTIVATE)
                // The provider list offers at most ACTIVATE.
                if (!provider) {
                    add(Action.EDIT)
                    add(Action.RENAME)
                    add(Action.DUPLICATE)
                    add(Action.DELETE)
                }
            }
            // A selected provider list that is already active yields no actions, so the LIST
            // section is left out instead of shown empty.
            if (actions.isNotEmpty()) sections += Section(Group.LIST, actions)
        }
        sections += Section(Group.COMMON, listOf(Action.NEW, Action.SYNC_NOW))
        return sections
    }

    @JvmStatic
    fun enabled(action: Action, syncing: Boolean) = action != Action.SYNC_NOW || !syncing
}
