package com.velmevik.ui.activities.main.playlist.channels

import com.velmevik.R

/** The live-TV header section content. */
object LiveSections {
    /** Section function id. */
    enum class Id { SEARCH, LIBRARY, SETTINGS, EXIT }

    /**
     * enabled is false only for a locked exit without a password.
     */
    class Item(@JvmField val id: Id, val titleRes: Int, @JvmField val enabled: Boolean)

    /**
     * The order is search, then library (only when libraryVisible), then settings, with exit
     * always last.
     */
    @JvmStatic
    fun items(exitLocked: Boolean, exitHasPassword: Boolean, libraryVisible: Boolean): List<Item> =
        buildList {
            add(Item(Id.SEARCH, R.string.anyplayer2_section_search, true))
            if (libraryVisible) {
                add(Item(Id.LIBRARY, R.string.anyplayer2_section_library, true))
            }
            add(Item(Id.SETTINGS, R.string.anyplayer2_player_action_settings, true))
            /**
             * Exit is disabled only when it is locked and has no password; a locked exit with a
             * password stays enabled.
             */
            add(
                Item(
                    Id.EXIT,
                    R.string.anyplayer2_item_exit,
                    !(exitLocked && !exitHasPassword)
                )
            )
        }

    /**
     * The live-tile footer captions: the current channel and the channel list.
     */
    @JvmStatic
    fun footerCaptions(): IntArray = intArrayOf(
        R.string.anyplayer2_live_search_now_watching,
        R.string.anyplayer2_live_search_channel_list
    )

    /**
     * This joins the list title and the channel count on a single caption line.
     */
    private const val SEPARATOR = " · "

    /**
     * For example, channelListValue("A", "5") returns "A · 5".
     */
    @JvmStatic
    fun channelListValue(listTitle: String, channelsQty: String): String =
        listTitle + SEPARATOR + channelsQty
}
