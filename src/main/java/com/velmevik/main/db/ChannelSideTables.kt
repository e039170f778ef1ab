package com.velmevik.main.db

import java.util.Arrays

/**
 * Projections of the channel side tables, held in sorted flat arrays so that lookups need no boxed ids.
 */
class ChannelSideTables(
    favorites: Set<Int>,
    private val passwords: Map<Int, String>,
    hidden: Set<Int>,
    recent: Set<Int>
) {
    /**
     * Sorted once here so holds() can binary-search. Ids are copied out, so later changes to the
     * passed sets are not seen.
     */
    private val favorites: IntArray = favorites.toSortedIntArray()
    private val hidden: IntArray = hidden.toSortedIntArray()
    private val recent: IntArray = recent.toSortedIntArray()

    fun isFavorite(channelId: Int): Boolean = favorites.holds(channelId)
    /**
     * A missing id and a blank stored value both come back as "".
     */
    fun password(channelId: Int): String = if (passwords.isEmpty()) "" else orEmpty(passwords[channelId])
    /**
     * Inverted check: an id is shown unless it is listed as hidden, so EMPTY shows every channel.
     */
    fun isShown(channelId: Int): Boolean = !hidden.holds(channelId)
    fun isRecent(channelId: Int): Boolean = recent.holds(channelId)

    companion object {
        /** Holds nothing: no favorites, no passwords, nothing hidden, nothing recent. */
        @JvmField
        val EMPTY = ChannelSideTables(emptySet(), emptyMap(), emptySet(), emptySet())

        /** The channel's own id when there is a logo file, else 0. */
        @JvmStatic
        fun logoId(channelId: Int, logoFileName: String?): Int = if (logoFileName == null) 0 else channelId

        /** A null or blank value (only characters up to the space) reads as empty. */
        @JvmStatic
        fun orEmpty(value: String?): String =
            if (value != null && value.any { it > ' ' }) value else ""
    }

    private fun Set<Int>.toSortedIntArray(): IntArray {
        val out = IntArray(size)
        var i = 0
        for (id in this) out[i++] = id
        out.sort()
        return out
    }

    /**
     * binarySearch depends on the sort done in toSortedIntArray. Any non-negative index means
     * found.
     */
    private fun IntArray.holds(channelId: Int): Boolean =
        isNotEmpty() && Arrays.binarySearch(this, channelId) >= 0
}
