/*
 * Keeps each source's channel list in an SQLite table and gives every channel a numeric ID from a
 * fixed range. Writers first reserve IDs: reserveExisting claims IDs the caller already knows, and
 * allocate hands out the lowest free IDs in the range. Each reservation inserts a placeholder row.
 * replaceSnapshot then marks every row of the source absent and fills in the reserved rows it
 * receives. Each write call reads ownership from the whole table and throws unless a transaction
 * is open on the database; rows() only needs a non-blank source ID.
 */
package com.velmevik.main.playlist

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

class SourceChannelStore(
    private val db: SQLiteDatabase,
    private val firstAllocatedId: Int,
    lastAllocatedId: Int,
) {
    private val lastAllocatedId = lastAllocatedId

    /**
     * Default range runs from 1000000000 to Int.MAX_VALUE.
     */
    constructor(db: SQLiteDatabase) : this(db, 1000000000, Int.MAX_VALUE)

    data class Row(
        val channelId: Int,
        val sourceId: String,
        val position: Int,
        val tvgId: String,
        val streamUrl: String,
        val title: String,
        val present: Boolean = true,
        val groupName: String = "",
    ) {
        // Prints only the ID and presence flag, leaving out the URL, title and other text fields.
        override fun toString(): String = "SourceChannelStore.Row(channelId=$channelId, present=$present)"
    }

    init {
        require(firstAllocatedId > 0 && lastAllocatedId >= firstAllocatedId) { "invalid ID range" }
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS SourceChannels (channel_id INTEGER PRIMARY KEY NOT NULL CHECK(channel_id > 0), source_id TEXT NOT NULL, position INTEGER NOT NULL, tvg_id TEXT NOT NULL, stream_url TEXT NOT NULL, title TEXT NOT NULL, present INTEGER NOT NULL, group_name TEXT NOT NULL)"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_source_channels_owner ON SourceChannels(source_id)")
    }

    /**
     * Placeholder rows have position -1, so they sort ahead of filled rows.
     */
    fun rows(sourceId: String): List<Row> { requireSource(sourceId)
        return db.query("SourceChannels", null, "source_id=?", arrayOf(sourceId), null, null, "position ASC, channel_id ASC").use { c ->
            buildList { while (c.moveToNext()) add(Row(c.getInt(c.getColumnIndexOrThrow("channel_id")), sourceId, c.getInt(c.getColumnIndexOrThrow("position")), c.getString(c.getColumnIndexOrThrow("tvg_id")), c.getString(c.getColumnIndexOrThrow("stream_url")), c.getString(c.getColumnIndexOrThrow("title")), c.getInt(c.getColumnIndexOrThrow("present"))!=0, c.getString(c.getColumnIndexOrThrow("group_name")))) }
        }
    }

    fun reserveExisting(sourceId: String, ids: List<Int>) { requireWrite(sourceId)
        // IDs must be positive and unique within the list.
        require(ids.all { it > 0 } && ids.toSet().size == ids.size) { "invalid channel IDs" }
        val owners = owners()
        require(ids.none { it in owners && owners[it] != sourceId }) { "channel ID conflict" }
        // IDs this source already owns are skipped, so repeating the call adds nothing.
        ids.filterNot { it in owners }.forEach { insertReservation(sourceId, it) }
    }

    fun allocate(sourceId: String, count: Int, existingChannelIds: Set<Int>): List<Int> { requireWrite(sourceId)
        require(count >= 0) { "invalid allocation count" }
        val reserved = owners().keys + existingChannelIds
        // Long arithmetic keeps the count from overflowing: for the range 1..Int.MAX_VALUE the
        // capacity is 2147483648, which does not fit in an Int.
        val capacity = lastAllocatedId.toLong() - firstAllocatedId + 1
        // Only reserved IDs inside the range use up capacity; IDs outside it are ignored.
        val used = reserved.count { it in firstAllocatedId..lastAllocatedId }.toLong()
        check(count.toLong() <= capacity - used) { "channel ID space exhausted" }
        val ids = buildList {
            // Counting with a Long lets the loop step past Int.MAX_VALUE and stop, instead of
            // wrapping to a negative number.
            var id = firstAllocatedId.toLong()
            // Takes the lowest free IDs first, for example range 1..5 with {1,3} reserved and
            // count 2 gives [2,4].
            while (size < count && id <= lastAllocatedId) { val c = id.toInt(); if (c !in reserved) add(c); id += 1 }
        }
        check(ids.size == count) { "channel ID space exhausted" }
        ids.forEach { insertReservation(sourceId, it) }
        return ids
    }

    fun replaceSnapshot(sourceId: String, incoming: List<Row>) { requireWrite(sourceId)
        // Every incoming row must be marked present, have a non-negative position and have a
        // non-blank stream URL.
        require(incoming.all { it.sourceId == sourceId && it.channelId > 0 && it.position >= 0 && it.present && it.streamUrl.isNotBlank() }) { "invalid source snapshot" }
        require(incoming.map { it.channelId }.toSet().size == incoming.size && incoming.map { it.position }.toSet().size == incoming.size) { "duplicate snapshot identity" }
        val owners = owners(); require(incoming.all { owners[it.channelId] == sourceId }) { "unreserved channel ID" }
        // Rows missing from the snapshot are not deleted; they stay with present=0 and keep their
        // old fields.
        db.update("SourceChannels", ContentValues().apply { put("present", 0) }, "source_id=?", arrayOf(sourceId))
        // Each update must match exactly one row, so a reservation that disappears after the owner
        // check makes the call throw.
        incoming.forEach { row -> check(db.update("SourceChannels", ContentValues().apply { put("position", row.position); put("tvg_id", row.tvgId); put("stream_url", row.streamUrl); put("title", row.title); put("present", 1); put("group_name", row.groupName) }, "source_id=? AND channel_id=?", arrayOf(sourceId, row.channelId.toString())) == 1) { "channel reservation missing" } }
    }

    /**
     * Reads every row of the table, for all sources.
     */
    private fun owners(): Map<Int,String> = db.rawQuery("SELECT channel_id, source_id FROM SourceChannels", null).use { c -> buildMap { while(c.moveToNext()) put(c.getInt(0), c.getString(1)) } }
    // Placeholder row: not present and without position until a snapshot fills it.
    private fun insertReservation(sourceId: String, id: Int) { db.insertOrThrow("SourceChannels", null, ContentValues().apply { put("channel_id", id); put("source_id", sourceId); put("position", -1); put("tvg_id", ""); put("stream_url", ""); put("title", ""); put("present", 0); put("group_name", "") }) }
    private fun requireSource(sourceId: String) { require(sourceId.isNotBlank()) { "blank source identity" } }
    /**
     * A missing transaction raises IllegalStateException, while bad arguments raise
     * IllegalArgumentException.
     */
    private fun requireWrite(sourceId: String) { requireSource(sourceId); check(db.inTransaction()) { "source transaction required" } }
}
