/*
 * Replaces the compatibility source's channel rows inside a transaction the caller already holds,
 * keeping the given ids. presentCount counts the channels that no other source claims, which are
 * the same rows apply deletes. apply validates its input, refuses duplicate or foreign ids, then
 * calls SourceChannelStore.reserveExisting, deletes those unclaimed channels, inserts the new rows
 * and finally replaces the source's snapshot.
 */
package com.velmevik.main.playlist

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Refreshes the compatibility source's rows in place, keeping their ids. */
object SourceLegacyRefresh {

    /** Counts channels that no source other than the given one claims. */
    @JvmStatic
    fun presentCount(db: SQLiteDatabase, legacyId: String): Int {
        // Channels with no SourceChannels row at all are counted too; for example, 5 channels of
        // which 2 are claimed by another source gives 3.
        db.rawQuery(
            "SELECT COUNT(*) FROM Channels WHERE id NOT IN (SELECT channel_id FROM SourceChannels WHERE source_id != ?)",
            arrayOf(legacyId)
        ).use {
            // An empty result gives 0.
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * Each field is written to the Channels column of the same name in apply, except group, which
     * goes to c_group.
     */
    data class Row(
        val id: Int,
        val group: String,
        val title: String,
        val url: String,
        val iconUrl: String,
        val tvgRec: Int,
        val catchupDays: Int,
        val catchupType: String
    )

    sealed class Outcome {
        class Applied(val count: Int) : Outcome()
        class Refused(val reason: Refusal) : Outcome()
    }

    enum class Refusal { FOREIGN_ID, DUPLICATE_ID }

    /** Ids already claimed by another source refuse the refresh before anything
     *  is written. Requires an open caller transaction and a ready identity. */
    @JvmStatic
    fun apply(db: SQLiteDatabase, legacyId: String, rows: List<Row>): Outcome {
        // The check and require calls throw before any write, so a bad call leaves the database
        // unchanged.
        check(db.inTransaction()) { "legacy refresh requires caller transaction" }
        check(SourceCollectionBootstrap.requireReady(db) == legacyId) {
            "inherited source identity conflict"
        }
        require(rows.isNotEmpty()) { "legacy refresh has no rows" }
        require(rows.all { it.id > 0 && it.url.isNotBlank() }) { "invalid legacy row" }

        val ids = rows.map { it.id }
        // For ids [3, 4, 3] the set has 2 ids against 3 rows, so the refresh is refused.
        if (ids.toSet().size != ids.size) return Outcome.Refused(Refusal.DUPLICATE_ID)
        val foreign = HashSet<Int>()
        db.rawQuery(
            "SELECT channel_id FROM SourceChannels WHERE source_id != ?",
            arrayOf(legacyId)
        ).use { while (it.moveToNext()) foreign.add(it.getInt(0)) }
        // Both refusals return before any write, so the caller's transaction holds no partial
        // changes.
        if (ids.any { it in foreign }) return Outcome.Refused(Refusal.FOREIGN_ID)

        val store = SourceChannelStore(db)
        store.reserveExisting(legacyId, ids)
        // Remove only the channels that no other source claims.
        db.execSQL(
            "DELETE FROM Channels WHERE id NOT IN (SELECT channel_id FROM SourceChannels WHERE source_id != ?)",
            arrayOf(legacyId)
        )
        // insertOrThrow throws on a failed insert, leaving the caller's transaction to undo the
        // earlier delete.
        for (r in rows) {
            db.insertOrThrow("Channels", null, ContentValues().apply {
                put("id", r.id)
                put("c_group", r.group)
                put("title", r.title)
                put("url", r.url)
                put("icon_url", r.iconUrl)
                put("tvg_rec", r.tvgRec)
                put("catchup_days", r.catchupDays)
                put("catchup_type", r.catchupType)
            })
        }
        // The third argument is each row's list index, 0 for the first row.
        store.replaceSnapshot(legacyId, rows.mapIndexed { index, r ->
            SourceChannelStore.Row(
                r.id, legacyId, index, "", r.url, r.title, true, r.group
            )
        })
        // The count is the number of input rows, all of which were inserted.
        return Outcome.Applied(rows.size)
    }
}
