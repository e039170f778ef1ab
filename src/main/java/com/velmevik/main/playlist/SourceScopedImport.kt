/*
 * Replaces the channels of one playlist source inside a transaction that the caller already holds.
 * It first checks the source and the parsed records, then matches the incoming records against the
 * rows the source already owns. A protection policy then decides whether locked channels or groups
 * would be disturbed. If the import goes ahead, it deletes the old channel rows, inserts the new
 * ones under reused or newly allocated ids, rewrites the source's snapshot and records the
 * successful import. Refusals return before any write, while bad input throws.
 */
package com.velmevik.main.playlist

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.velmevik.main.M3uListPolicy

object SourceScopedImport {
    /**
     * Limits how many bound "?" placeholders one DELETE gets, so 1,200 ids run as three statements
     * of 500, 500 and 200.
     */
    private const val MAX_IDS_PER_STATEMENT = 500
    private const val ERROR_NO_TRANSACTION = "scoped import requires an existing caller transaction"
    private const val ERROR_LEGACY_TARGET = "scoped import target must not be the inherited source"
    private const val ERROR_SOURCE_ID = "source id is blank"
    private const val ERROR_KIND_CHANGED = "stored source kind does not match"
    private const val ERROR_LOCATOR_CHANGED = "stored source locator does not match"
    private const val ERROR_LOCATOR = "source locator is blank"
    private const val ERROR_POSITION = "source position is negative"
    private const val ERROR_TIMESTAMP = "import timestamp is negative"
    private const val ERROR_EMPTY_DOCUMENT = "parsed document has no records"
    private const val ERROR_ENTRY_URL = "parsed record has no stream address"
    private const val ERROR_ENTRY_TITLE = "parsed record has no title"

    /**
     * Each refusal is returned before the first delete, so a refused import changes nothing in the
     * database.
     */
    enum class Refusal {
        MATCH_REJECTED,
        INVALID_MATCH,
        AMBIGUOUS_PROTECTED_IDENTITY,
        GROUP_LOCK_LOST
    }

    sealed class Outcome {
        class Applied(
            val matched: Int,
            val allocated: Int,
            val unmatchedOld: Int
        ) : Outcome() {
            override fun toString(): String =
                "Applied(matched=$matched, allocated=$allocated, unmatchedOld=$unmatchedOld)"
        }

        class Refused(val reason: Refusal) : Outcome() {
            override fun toString(): String = "Refused($reason)"
        }
    }

    @JvmStatic
    fun importSource(
        db: SQLiteDatabase,
        source: PlaylistSourceStore.Record,
        records: List<M3uListPolicy.SourceItem>,
        nowMs: Long
    ): Outcome {
        // The method never begins or commits a transaction. If a later step throws after the
        // deletes, the caller must roll back, or the partial writes would stay.
        if (!db.inTransaction()) throw IllegalStateException(ERROR_NO_TRANSACTION)
        val legacySourceId = SourceCollectionBootstrap.requireReady(db)
        // This kind check, together with the id comparison below, keeps the inherited source from
        // being a target by kind or by id.
        if (source.kind == PlaylistSourceStore.Kind.LEGACY) {
            throw IllegalArgumentException(ERROR_LEGACY_TARGET)
        }
        require(source.id.isNotBlank()) { ERROR_SOURCE_ID }
        require(source.id != legacySourceId) { ERROR_LEGACY_TARGET }
        require(source.locator.isNotBlank()) { ERROR_LOCATOR }
        require(source.position >= 0) { ERROR_POSITION }
        require(nowMs >= 0) { ERROR_TIMESTAMP }
        require(records.isNotEmpty()) { ERROR_EMPTY_DOCUMENT }
        require(records.all { it.url.isNotBlank() }) { ERROR_ENTRY_URL }
        require(records.all { it.entry.title.isNotBlank() }) { ERROR_ENTRY_TITLE }

        val sourceStore = PlaylistSourceStore(db)
        // A source that is already stored must keep its kind and locator. Reusing its id with a
        // different locator throws rather than silently replacing it.
        val storedSource = sourceStore.find(source.id)
        if (storedSource != null) {
            require(storedSource.kind == source.kind) { ERROR_KIND_CHANGED }
            require(storedSource.locator == source.locator) { ERROR_LOCATOR_CHANGED }
        }
        val registry = SourceChannelStore(db)
        val oldOwnedRows = registry.rows(source.id)
        val old = oldOwnedRows.map { row ->
            SourceChannelMatcher.OldRecord(
                source.id,
                row.channelId,
                row.tvgId,
                row.streamUrl,
                row.title
            )
        }
        val incoming = records.map { row ->
            SourceChannelMatcher.IncomingRecord(
                source.id,
                row.entry.tvgId,
                row.url,
                row.entry.title
            )
        }
        val matchOutcome = SourceChannelMatcher.match(source.id, old, incoming)
        val match = matchOutcome as? SourceChannelMatcher.Outcome.Matched
            ?: return Outcome.Refused(Refusal.MATCH_REJECTED)

        // Lock state is read for every previously owned channel and for each incoming record's
        // group, so the policy can compare protection before and after the import.
        val previous = oldOwnedRows.map { row ->
            SourceProtectionPolicy.Previous(
                row.channelId,
                channelLocked(db, row.channelId),
                groupLocked(db, row.groupName)
            )
        }
        val incomingGroupLocks = records.map { groupLocked(db, it.entry.group) }
        when (
            SourceProtectionPolicy.evaluate(previous, incomingGroupLocks, matchOutcome)
        ) {
            SourceProtectionPolicy.Decision.INVALID_MATCH -> {
                return Outcome.Refused(Refusal.INVALID_MATCH)
            }
            SourceProtectionPolicy.Decision.AMBIGUOUS_PROTECTED_IDENTITY -> {
                return Outcome.Refused(Refusal.AMBIGUOUS_PROTECTED_IDENTITY)
            }
            SourceProtectionPolicy.Decision.GROUP_LOCK_LOST -> {
                return Outcome.Refused(Refusal.GROUP_LOCK_LOST)
            }
            else -> Unit
        }

        // Asks for exactly one new id per unmatched incoming record and passes in the ids
        // currently present in Channels.
        val allocation = registry.allocate(
            source.id,
            match.unmatchedIncomingIndices.size,
            currentChannelIds(db)
        )
        // Keys are incoming positions. Matched records keep their old channel id, and unmatched
        // ones take allocated ids in order. For example, with four records where 1 and 3 match,
        // records 0 and 2 get allocation[0] and allocation[1].
        val targetIds = HashMap<Int, Int>(records.size)
        match.matchedChannelIds.forEach { (incomingIndex, channelId) ->
            targetIds[incomingIndex] = channelId
        }
        match.unmatchedIncomingIndices.forEachIndexed { offset, incomingIndex ->
            targetIds[incomingIndex] = allocation[offset]
        }

        // Old rows are deleted before any insert, so a reused id does not collide with its own
        // previous row in insertOrThrow.
        deleteOwnedChannels(db, oldOwnedRows.map { it.channelId })
        records.forEachIndexed { incomingIndex, item ->
            insertChannel(db, targetIds.getValue(incomingIndex), item)
        }
        val snapshotRows = records.mapIndexed { incomingIndex, item ->
            SourceChannelStore.Row(
                targetIds.getValue(incomingIndex),
                source.id,
                incomingIndex,
                item.entry.tvgId,
                item.url,
                item.entry.title,
                true,
                item.entry.group
            )
        }
        registry.replaceSnapshot(source.id, snapshotRows)

        // Starts from the stored record when one exists, so its other fields are kept and only the
        // import time and error state change.
        val accepted = (storedSource ?: source).copy(
            lastSuccessfulImportAt = nowMs,
            lastError = PlaylistSourceStore.ImportError.NONE
        )
        if (storedSource == null) {
            sourceStore.add(accepted)
        } else {
            sourceStore.update(accepted)
        }
        // unmatchedOld counts previously owned channels whose rows were deleted and whose ids were
        // not reused.
        return Outcome.Applied(
            match.matchedChannelIds.size,
            allocation.size,
            match.unmatchedOldChannelIds.size
        )
    }

    /**
     * A channel counts as locked if any of its Passwords rows holds a non-blank value. If there
     * are no rows, or only null or blank ones, the result is false.
     */
    private fun channelLocked(db: SQLiteDatabase, channelId: Int): Boolean {
        db.rawQuery(
            "SELECT password FROM Passwords WHERE channel_id = ?",
            arrayOf(channelId.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                if (!cursor.getString(0).isNullOrBlank()) return true
            }
        }
        return false
    }

    private fun groupLocked(db: SQLiteDatabase, groupName: String): Boolean =
        GroupPasswordStore.get(db, groupName).isNotBlank()

    /**
     * Only ids greater than zero are collected.
     */
    private fun currentChannelIds(db: SQLiteDatabase): Set<Int> =
        db.rawQuery("SELECT id FROM Channels WHERE id > 0", null).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) add(cursor.getInt(0))
            }
        }

    private fun deleteOwnedChannels(db: SQLiteDatabase, channelIds: List<Int>) {
        // An empty id list yields no chunks, so no DELETE runs.
        channelIds.chunked(MAX_IDS_PER_STATEMENT).forEach { group ->
            val placeholders = group.joinToString(",") { "?" }
            db.execSQL(
                "DELETE FROM Channels WHERE id IN ($placeholders)",
                group.toTypedArray<Any>()
            )
        }
    }

    private fun insertChannel(
        db: SQLiteDatabase,
        channelId: Int,
        item: M3uListPolicy.SourceItem
    ) {
        val entry = item.entry
        val values = ContentValues().apply {
            put("id", channelId)
            put("c_group", entry.group)
            put("title", entry.title)
            put("url", item.url)
            put("icon_url", entry.imageFileName)
            put("tvg_rec", entry.tvgRec)
            put("catchup_days", entry.catchupDays)
            put("catchup_type", entry.catchupType)
        }
        // Throws if the row cannot be inserted, for example when the id already exists; the
        // exception reaches the caller, which holds the transaction.
        db.insertOrThrow("Channels", null, values)
    }
}
