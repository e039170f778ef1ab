package com.velmevik.ui.activities.main.library

import com.velmevik.R

/** Library top-level sections. */
object LibrarySections {

    enum class Id { SEARCH, LIVE, SETTINGS, EXIT }

    class Item(@JvmField val id: Id, @JvmField val titleRes: Int, @JvmField val enabled: Boolean)

    /**
     * Exit is enabled when unlocked, or when locked with a password set. It is disabled only when
     * locked with no password.
     */
    @JvmStatic
    fun items(exitLocked: Boolean, exitHasPassword: Boolean): List<Item> = listOf(
        Item(Id.SEARCH, R.string.anyplayer2_library_search_section, enabled = true),
        Item(Id.LIVE, R.string.anyplayer2_section_live, enabled = true),
        Item(Id.SETTINGS, R.string.anyplayer2_player_action_settings, enabled = true),
        // Exit is disabled when it is locked and no password is set.
        Item(Id.EXIT, R.string.anyplayer2_item_exit, enabled = !exitLocked || exitHasPassword)
    )
}
