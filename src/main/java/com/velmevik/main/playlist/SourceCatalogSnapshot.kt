/*
 * Loads playlist sources and channels from SQLite into a SourceCatalogScope, and tells whether a
 * channel belongs to a legacy source. Each public entry point runs its queries through
 * inSnapshotTransaction, which reuses a caller's open transaction or else opens its own. A missing
 * table is treated as having no rows, so queries return an empty list or null instead of failing.
 */
package com.velmevik.main.playlist

import android.database.sqlite.SQLiteDatabase
import kotlin.collections.emptyList
import kotlin.jvm.JvmStatic

object SourceCatalogSnapshot {

    private const val SOURCES_TABLE = "PlaylistSources"
    private const val CHANNELS_TABLE = "SourceChannels"
    private const val LEGACY_KIND = "LEGACY"

    // Reads sources and channels within one transaction so both come from
    // the same database snapshot.
    @JvmStatic
    fun read(db: SQLiteDatabase): SourceCatalogScope = inSnapshotTransaction(db) {
        SourceCatalogScope(readSources(db), readChannels(db))
    }

    @JvmStatic
    fun isLegacyChannel(db: SQLiteDatabase, id: Int): Boolean = inSnapshotTransaction(db) {
        val owner = readOwner(db, id)
        // A channel with no row in the channel table counts as legacy, as does a channel whose
        // owner's kind is exactly LEGACY; an owner whose source row is missing gets a null kind
        // and so is not legacy.
        owner == null || readKind(db, owner) == LEGACY_KIND
    }

    private fun readSources(db: SQLiteDatabase): List<SourceCatalogScope.Source> {
        // The tables may be absent, so the table check runs before every query that depends on
        // them.
        if (!tableExists(db, SOURCES_TABLE)) return emptyList()
        val result = ArrayList<SourceCatalogScope.Source>()
        db.rawQuery(
            "SELECT id, kind, enabled, position FROM $SOURCES_TABLE",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(
                    SourceCatalogScope.Source(
                        cursor.getString(0), cursor.getString(1) == LEGACY_KIND,
                        cursor.getInt(2) == 1, cursor.getInt(3)
                    )
                )
            }
        }
        return result
    }

    private fun readChannels(db: SQLiteDatabase): List<SourceCatalogScope.Channel> {
        if (!tableExists(db, CHANNELS_TABLE)) return emptyList()
        val result = ArrayList<SourceCatalogScope.Channel>()
        db.rawQuery(
            "SELECT channel_id, source_id, position, present, group_name " +
                "FROM $CHANNELS_TABLE", null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(
                    SourceCatalogScope.Channel(
                        cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3) == 1, cursor.getString(4)
                    )
                )
            }
        }
        return result
    }

    private fun readOwner(db: SQLiteDatabase, id: Int): String? {
        if (!tableExists(db, CHANNELS_TABLE)) return null
        db.rawQuery(
            "SELECT source_id FROM $CHANNELS_TABLE WHERE channel_id=?",
            arrayOf(id.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val source = cursor.getString(0)
            // A null or blank owner throws IllegalStateException, so the enclosing transaction is
            // not marked successful.
            check(!source.isNullOrBlank()) { "invalid source ownership" }
            return source
        }
    }

    private fun readKind(db: SQLiteDatabase, sourceId: String): String? {
        if (!tableExists(db, SOURCES_TABLE)) return null
        db.rawQuery(
            "SELECT kind FROM $SOURCES_TABLE WHERE id=?", arrayOf(sourceId)
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    private fun tableExists(db: SQLiteDatabase, table: String): Boolean =
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(table)
        ).use { it.moveToFirst() }

    private inline fun <T> inSnapshotTransaction(
        db: SQLiteDatabase, block: () -> T
    ): T {
        // When a transaction is already open, the block runs without starting a nested one, and
        // the caller's transaction decides whether it commits.
        if (db.inTransaction()) return block()
        db.beginTransactionNonExclusive()
        return try {
            // The transaction is marked successful only after the block returns; if the block
            // throws, endTransaction rolls it back.
            block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
}
