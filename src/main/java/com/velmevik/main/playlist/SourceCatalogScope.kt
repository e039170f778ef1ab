/*
 * Checks sources and channels once at construction and indexes them by id. Ownership, visibility,
 * ordering and group questions are then answered from those maps. An id with no channel record is
 * treated as belonging to the single legacy source, if one exists. Construction throws
 * IllegalArgumentException on blank or duplicate ids, negative source positions, non-positive
 * channel ids, or more than one legacy source.
 */
package com.velmevik.main.playlist

class SourceCatalogScope(
    sources: List<Source>,
    channels: List<Channel>,
) {
    data class Source(
        val id: String,
        val legacy: Boolean,
        val enabled: Boolean,
        val position: Int,
    )

    data class Channel(
        val id: Int,
        val sourceId: String,
        val position: Int,
        val present: Boolean,
        val groupName: String = "",
    )

    private val sourcesById: Map<String, Source>
    private val channelsById: Map<Int, Channel>
    private val legacySource: Source?

    companion object {
        private const val EMPTY = ""
        private const val ERROR_SOURCE_ID = "source id is blank"
        private const val ERROR_SOURCE_POSITION = "source position is negative"
        private const val ERROR_DUPLICATE_SOURCE = "duplicate source id"
        private const val ERROR_MULTIPLE_LEGACY = "more than one legacy source"
        private const val ERROR_CHANNEL_ID = "channel id is not positive"
        private const val ERROR_DUPLICATE_CHANNEL = "duplicate channel id"
        private const val ERROR_UNKNOWN_SOURCE = "source id is not known to this scope"
    }

    private val channels = channels.toList()

    init {
        require(sources.all { it.id.isNotBlank() }) { ERROR_SOURCE_ID }
        require(sources.all { it.position >= 0 }) { ERROR_SOURCE_POSITION }
        require(sources.map { it.id }.distinct().size == sources.size) { ERROR_DUPLICATE_SOURCE }
        require(sources.count { it.legacy } <= 1) { ERROR_MULTIPLE_LEGACY }
        require(channels.all { it.id > 0 }) { ERROR_CHANNEL_ID }
        require(channels.map { it.id }.distinct().size == channels.size) { ERROR_DUPLICATE_CHANNEL }
        sourcesById = sources.associateBy { it.id }
        channelsById = channels.associateBy { it.id }
        legacySource = sources.firstOrNull { it.legacy }
    }

    fun isLegacyChannel(id: Int): Boolean {
        // An id with no channel record counts as legacy even when no legacy source exists, while a
        // recorded channel whose sourceId matches no known source does not.
        val channel = channelsById[id] ?: return true
        return sourcesById[channel.sourceId]?.legacy == true
    }

    fun owns(sourceId: String, id: Int): Boolean {
        // An unknown source id throws IllegalArgumentException; a legacy source also claims every
        // id that has no channel record.
        val source = requireNotNull(sourcesById[sourceId]) { ERROR_UNKNOWN_SOURCE }
        val channel = channelsById[id]
        return if (source.legacy) {
            channel == null || channel.sourceId == sourceId
        } else {
            channel?.sourceId == sourceId
        }
    }

    fun visible(id: Int): Boolean {
        // Unrecorded ids follow the legacy source's enabled flag and are visible when there is no
        // legacy source; a channel whose source is unknown is hidden.
        val channel = channelsById[id] ?: return legacySource?.enabled ?: true
        if (!channel.present) return false
        return sourcesById[channel.sourceId]?.enabled == true
    }

    // Sorts by owning source position, then owning source id, then channel position;
    // legacy channels and channels without a valid position keep their input order.
    fun ordered(ids: List<Int>): List<Int> = ids.indices
        .sortedWith(
            compareBy(
                { ownerOf(ids[it])?.position ?: Int.MAX_VALUE },
                { ownerOf(ids[it])?.id ?: channelsById[ids[it]]?.sourceId ?: legacySource?.id ?: EMPTY },
                { index ->
                    if (isLegacyChannel(ids[index])) {
                        // Legacy ids use their input index as the key, so legacy ids 7 and 3 given
                        // as [7, 3] compare 0 against 1 and stay in that order.
                        index
                    } else {
                        // A missing or negative position falls back to the input index, which is
                        // then compared against real positions in the same source.
                        channelsById[ids[index]]?.position?.takeIf { it >= 0 } ?: index
                    }
                },
            ),
        )
        .map { ids[it] }

    private fun ownerOf(id: Int): Source? {
        val channel = channelsById[id]
        // A recorded channel whose sourceId is unknown gets null here, so it sorts after every
        // known source but still groups by its own sourceId.
        return sourcesById[channel?.sourceId ?: legacySource?.id ?: return null]
    }

    fun isLocalOnlyGroup(
        group: String,
        legacyGroupNames: Set<String>,
    ): Boolean {
        if (group.isBlank()) return false
        if (group in legacyGroupNames) return false
        // Any channel of the group under a legacy source makes it shared; a channel of an unknown
        // source counts as non-legacy in both checks.
        if (channels.any { it.groupName == group && sourcesById[it.sourceId]?.legacy == true }) return false
        return channels.any { it.groupName == group && sourcesById[it.sourceId]?.legacy != true }
    }
}
