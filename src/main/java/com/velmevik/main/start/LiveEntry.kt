/*
 * Picks the channel to play when the live section is entered, based on how it was entered. The
 * public overload passes ChannelsManager and AutoStart calls to the internal one as lambdas.
 */
package com.velmevik.main.start

import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.activities.main.home.AutoStart

internal object LiveEntry {
    enum class Entry(val automatic: Boolean) {
        APP_START(true),
        PLAYLIST_LOADED(true),
        SECTION_MENU_LIVE(true),
        NAVIGATION_ROOT(true),
        REMINDER(true),
        /**
         * Only a direct channel pick keeps the user's existing channel choice.
         */
        CHANNEL_PICK(false),
        ;
    }

    @JvmStatic
    fun channelFor(entry: Entry): ChannelItem? =
        channelFor(
            entry = entry,
            clearConsent = { ChannelsManager.shared().clearUserChannelChoice() },
            chooseChannel = {
                if (entry == Entry.REMINDER) {
                    // A reminder prefers the current channel and uses the auto-start channel only
                    // when there is none.
                    ChannelsManager.shared().getCurrentChannel() ?: AutoStart.channelForAutoStart()
                } else {
                    AutoStart.channelForAutoStart()
                }
            },
        )

    // Automatic entries drop the user's manual channel choice before a channel is picked.
    internal fun channelFor(
        entry: Entry,
        clearConsent: () -> Unit,
        chooseChannel: () -> ChannelItem?,
    ): ChannelItem? {
        // The choice is cleared before chooseChannel runs.
        if (entry.automatic) clearConsent()
        return chooseChannel()
    }
}
