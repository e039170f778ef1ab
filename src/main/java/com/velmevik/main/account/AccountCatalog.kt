package com.velmevik.main.account

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest

/**
 * The channel census of one playlist as the account sees it, and the visibility an account
 * channel list asks for. List keys are `<playlist id>:<group name>` and `<playlist id>:<channel id>`.
 */
object AccountCatalog {

    class Row(val channelId: Int, val group: String?, val title: String?)

    class Group(val name: String, val channels: List<Row>)

    class Visibility(
        val shownChannels: Set<Int>,
        val hiddenChannels: Set<Int>,
        val shownGroups: Set<String>,
        val hiddenGroups: Set<String>,
    )

    /** Rows grouped by group name, in the order the groups first appear. */
    fun build(rows: List<Row>): List<Group> =
        rows.groupBy { it.group.orEmpty() }.map { (name, channels) -> Group(name, channels) }

    fun fingerprint(groups: List<Group>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (group in groups) {
            digest.update("g\u0001${group.name}\u0001".toByteArray())
            for (row in group.channels) digest.update("${row.channelId}\u0001${row.title.orEmpty()}\u0001".toByteArray())
        }
        return digest.digest().take(12).joinToString("") { "%02x".format(it) }
    }

    fun payload(playlistId: String, groups: List<Group>): JsonObject = JsonObject().apply {
        addProperty("playlist", playlistId)
        add("groups", JsonArray().apply {
            for (group in groups) add(JsonObject().apply {
                addProperty("name", group.name)
                add("channels", JsonArray().apply {
                    for (row in group.channels) add(JsonObject().apply {
                        addProperty("id", row.channelId)
                        addProperty("title", row.title.orEmpty())
                    })
                })
            })
        })
    }

    /** A group shows unless the list hides it (or hides groups by default); a channel follows its group unless named. */
    fun visibility(catalogs: Map<String, List<Group>>, list: AccountWire.ChannelList): Visibility {
        val shownChannels = LinkedHashSet<Int>()
        val hiddenChannels = LinkedHashSet<Int>()
        val shownGroups = LinkedHashSet<String>()
        val hiddenGroups = LinkedHashSet<String>()
        for ((playlistId, groups) in catalogs) for (group in groups) {
            val groupShown = list.groups["$playlistId:${group.name}"] ?: list.defaultGroup
            (if (groupShown) shownGroups else hiddenGroups) += group.name
            for (row in group.channels) {
                val shown = list.channels["$playlistId:${row.channelId}"] ?: groupShown
                (if (shown) shownChannels else hiddenChannels) += row.channelId
            }
        }
        // A group name shown in any playlist stays shown: the show tables key groups by title.
        hiddenGroups -= shownGroups
        return Visibility(shownChannels, hiddenChannels, shownGroups, hiddenGroups)
    }
}
