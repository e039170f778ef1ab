/*
 * Flips a channel's favourite mark from the remote. It looks the channel up, works out whether a
 * password guards it, lets FavoriteTogglePolicy pick the outcome, and writes the database before
 * updating the in-memory catalogue.
 */
package com.velmevik.main.access

import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.managers.ChannelsManager

/** Favourite from the remote: flips the channel in the database and in the channel catalogue. */
object FavoriteToggle {
    @JvmStatic
    fun run(channelId: Int, title: String?): FavoriteTogglePolicy.Result {
        val db = Project.getProject().dbManager
        val channel = ChannelsManager.shared().getChannelById(channelId)
        // A password counts as set on the channel itself or on its group; the group is checked
        // only when the channel was found.
        val locked = !Utils.isEmpty(db.getPasswordChannel(channelId))
                || (channel != null && !Utils.isEmpty(db.getPasswordGroup(channel.group)))
        val result = FavoriteTogglePolicy.decide(channel != null, locked, db.isNeedPasswordMain,
                db.isFavoritesChannel(channelId))
        // ASK_PASSWORD and NOT_FOUND return early, so neither the database nor the catalogue
        // changes.
        when (result) {
            FavoriteTogglePolicy.Result.ADDED -> db.setChannelFavorite(channelId, title)
            FavoriteTogglePolicy.Result.REMOVED -> db.deleteChannelFromFavorites(channelId)
            else -> return result
        }
        // Runs only after the database write, so the catalogue mirrors what was stored.
        ChannelsManager.shared().setFavoriteChannelAll(channelId, result == FavoriteTogglePolicy.Result.ADDED)
        return result
    }
}
