/*
 * Builds the source collection once from the existing Channels table as the inherited LEGACY
 * source, then guards it with a single marker row. initialize must run inside the caller's
 * transaction. If the marker already exists, initialize only validates it against the given legacy
 * id. Otherwise it requires both collection tables to be empty, then adds the source, reserves
 * historical ids, writes the channel snapshot and inserts the marker last. requireReady and
 * readySource read that marker and check it against the stored data.
 */
package com.velmevik.main.playlist

import android.database.sqlite.SQLiteDatabase

object SourceCollectionBootstrap {
    /**
     * Holds at most one row, enforced by the singleton=1 check, along with the legacy source id
     * and version 1.
     */
    private const val STATE = "SourceCollectionState"

    fun initialize(
        db: SQLiteDatabase,
        legacy: PlaylistSourceStore.Record,
        externalIds: Set<Int>,
    ) {
        // The caller's transaction lets the marker and all imported rows commit or roll back
        // together.
        check(db.inTransaction()) { "source bootstrap requires caller transaction" }
        require(legacy.kind == PlaylistSourceStore.Kind.LEGACY) { "inherited source must be legacy" }
        val existing = readySource(db)
        // A repeat call validates the existing marker instead of importing again; a different
        // legacy id throws.
        if (existing != null) {
            requireReady(db)
            check(existing == legacy.id) { "inherited source identity conflict" }
            check(
                PlaylistSourceStore(db).find(existing)?.kind ==
                    PlaylistSourceStore.Kind.LEGACY,
            ) { "collection marker has no inherited source" }
            return
        }

        val historical = SourceHistoricalIds.read(db, externalIds)
        // Only positive ids are copied, in pk order. Each row's position is the list size before
        // it is added, so the first row gets 0. Null columns become empty strings.
        val rows = db.rawQuery(
            "SELECT id, url, title, c_group FROM Channels WHERE id > 0 ORDER BY pk",
            null,
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        SourceChannelStore.Row(
                            c.getInt(0), legacy.id, size, "", c.getString(1).orEmpty(),
                            c.getString(2).orEmpty(), true, c.getString(3).orEmpty(),
                        )
                    )
                }
            }
        }
        // Two Channels rows with the same id would collide in the snapshot, so they throw.
        require(rows.map { it.channelId }.toSet().size == rows.size) {
            "duplicate inherited channel identity"
        }
        require(rows.none { it.streamUrl.isBlank() }) { "inherited channel has no stream" }

        val sources = PlaylistSourceStore(db)
        val channels = SourceChannelStore(db)
        // Rows without a marker mean a partial earlier run, so initialization stops rather than
        // merging.
        listOf("PlaylistSources", "SourceChannels").forEach { table ->
            db.rawQuery("SELECT COUNT(*) FROM $table", null).use { c ->
                check(c.moveToFirst() && c.getLong(0) == 0L) {
                    "uninitialized collection contains rows"
                }
            }
        }
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $STATE (" +
                "singleton INTEGER PRIMARY KEY CHECK(singleton=1), " +
                "legacy_source_id TEXT NOT NULL, version INTEGER NOT NULL)",
        )
        sources.add(legacy)
        channels.reserveExisting(legacy.id, historical.toList())
        channels.replaceSnapshot(legacy.id, rows)
        // Writing the marker last means readySource only finds it once every earlier write in this
        // transaction has succeeded.
        db.execSQL(
            "INSERT INTO $STATE (singleton, legacy_source_id, version) VALUES (1, ?, 1)",
            arrayOf(legacy.id),
        )
    }

    /**
     * Returns the legacy source id. It throws IllegalStateException when the marker is absent,
     * either table is missing, or the marker id has no LEGACY row.
     */
    fun requireReady(db: SQLiteDatabase): String {
        val id = readySource(db) ?: throw IllegalStateException(
            "source collection has not been initialized"
        )
        listOf("PlaylistSources", "SourceChannels").forEach { table ->
            check(
                db.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table)
                ).use { it.moveToFirst() },
            ) { "source collection storage is missing" }
        }
        db.rawQuery("SELECT kind FROM PlaylistSources WHERE id=?", arrayOf(id)).use { c ->
            check(c.moveToFirst() && c.getString(0) == "LEGACY") {
                "collection marker has no inherited source"
            }
        }
        return id
    }

    /**
     * Returns null when the marker table is missing or empty. A wrong singleton or version, a
     * blank id or a second row throws instead.
     */
    private fun readySource(db: SQLiteDatabase): String? {
        val exists = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(STATE)
        ).use { it.moveToFirst() }
        if (!exists) return null
        db.rawQuery(
            "SELECT singleton, legacy_source_id, version FROM $STATE", null
        ).use { c ->
            if (!c.moveToFirst()) return null
            check(c.getInt(0) == 1 && c.getInt(2) == 1) {
                "invalid source collection marker"
            }
            // Read the id before probing for a second row, which moves the cursor.
            val id = c.getString(1)
            check(!id.isNullOrBlank() && !c.moveToNext()) {
                "invalid source collection marker"
            }
            return id
        }
    }
}
