/*
 * Applies changes to the collection of playlist sources: adding, refreshing, recording failures,
 * enabling, removing and listing. Add and refresh map a parsed M3U result to a Result. They return
 * Failed before any import runs if parsing failed; otherwise they run the import inside
 * SourceCollectionTransactions with the legacy record. The other writes go through the local
 * inTransaction wrapper, which commits each action on its own. Of these, setEnabled and remove
 * first require the collection to have been bootstrapped.
 */
package com.velmevik.main.playlist

import android.database.sqlite.SQLiteDatabase
import com.velmevik.main.M3uListPolicy

object SourceCollectionActions {
    /**
     * Applied reports the matched plus allocated channel count, Refused wraps an import refusal,
     * and Failed wraps a parse failure mapped by errorOf.
     */
    sealed class Result {
        class Applied(val sourceId: String, val channels: Int) : Result()
        class Refused(val reason: SourceScopedImport.Refusal) : Result()
        class Failed(val error: PlaylistSourceStore.ImportError) : Result()
        object Unavailable : Result()
    }

    @JvmStatic
    fun add(
        db: SQLiteDatabase,
        newId: String,
        kind: PlaylistSourceStore.Kind,
        locator: String,
        label: String,
        parsed: M3uListPolicy.SourceResult,
        nowMs: Long,
    ): Result {
        // LEGACY sources come only from the bootstrap, so adding one throws
        // IllegalArgumentException.
        require(kind != PlaylistSourceStore.Kind.LEGACY) { "a new source cannot be inherited" }
        // With no stored row yet, a parse failure is only returned, never recorded.
        parsed.failure?.let { return Result.Failed(errorOf(it)) }
        return SourceCollectionTransactions.run(db, SourceCollectionLegacy.record()) {
            val store = PlaylistSourceStore(db)
            require(store.find(newId) == null) { "source id already exists" }
            // The new source goes after the highest existing position: positions 1 and 3 give 4,
            // and an empty collection gives 1.
            val position = (store.list().maxOfOrNull { it.position } ?: 0) + 1
            outcomeOf(
                newId,
                SourceScopedImport.importSource(
                    db, PlaylistSourceStore.Record(
                        newId,
                        kind,
                        locator,
                        label,
                        true,
                        position,
                        0,
                        PlaylistSourceStore.ImportError.NONE
                    ),
                    parsed.records, nowMs
                ),
            )
        }
    }

    @JvmStatic
    fun refresh(
        db: SQLiteDatabase,
        sourceId: String,
        parsed: M3uListPolicy.SourceResult,
        nowMs: Long,
    ): Result {
        // Unlike add, refresh stores the mapped error on the existing row in its own transaction,
        // so the failure persists although no import runs.
        parsed.failure?.let {
            val error = errorOf(it)
            recordFailure(db, sourceId, error)
            return Result.Failed(error)
        }
        return SourceCollectionTransactions.run(db, SourceCollectionLegacy.record()) {
            // An unknown id throws IllegalArgumentException.
            val record = PlaylistSourceStore(db).find(sourceId)
                ?: throw IllegalArgumentException("unknown source")
            outcomeOf(
                sourceId,
                SourceScopedImport.importSource(
                    db, record, parsed.records, nowMs
                ),
            )
        }
    }

    /**
     * Changes only lastError, copied onto the stored record; it does not check that the collection
     * is ready.
     */
    @JvmStatic
    fun recordFailure(
        db: SQLiteDatabase,
        sourceId: String,
        error: PlaylistSourceStore.ImportError,
    ) = inTransaction(db) {
        val store = PlaylistSourceStore(db)
        val record = store.find(sourceId) ?: throw IllegalArgumentException("unknown source")
        store.update(record.copy(lastError = error))
    }

    @JvmStatic
    fun setEnabled(db: SQLiteDatabase, sourceId: String, enabled: Boolean) = inTransaction(db) {
        SourceCollectionBootstrap.requireReady(db)
        PlaylistSourceStore(db).setEnabled(sourceId, enabled)
    }

    @JvmStatic
    fun remove(db: SQLiteDatabase, sourceId: String) = inTransaction(db) {
        val legacy = SourceCollectionBootstrap.requireReady(db)
        val store = PlaylistSourceStore(db)
        val record = store.find(sourceId) ?: throw IllegalArgumentException("unknown source")
        // The inherited playlist is protected twice: by its kind and by the id stored in the
        // collection marker.
        require(record.kind != PlaylistSourceStore.Kind.LEGACY && sourceId != legacy) {
            "the inherited playlist cannot be removed"
        }
        SourceChannelStore(db).replaceSnapshot(sourceId, emptyList())
        // Channel rows are chosen through the SourceChannels links of this source.
        db.execSQL(
            "DELETE FROM Channels WHERE id IN " +
                "(SELECT channel_id FROM SourceChannels WHERE source_id = ?)",
            arrayOf(sourceId),
        )
        // Exactly one row must go; otherwise check throws and the transaction rolls back.
        check(db.delete("PlaylistSources", "id = ?", arrayOf(sourceId)) == 1) { "source row missing" }
    }

    @JvmStatic
    fun list(db: SQLiteDatabase): List<PlaylistSourceStore.Record> {
        // Before bootstrap the PlaylistSources table may not exist, so listing then returns empty
        // instead of failing.
        val exists = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf("PlaylistSources"),
        ).use { it.moveToFirst() }
        return if (exists) PlaylistSourceStore(db).list() else emptyList()
    }

    /**
     * The channel count sums both import outcomes, for example 5 matched and 2 allocated report 7.
     */
    private fun outcomeOf(
        sourceId: String,
        outcome: SourceScopedImport.Outcome,
    ): Result = when (outcome) {
        is SourceScopedImport.Outcome.Applied -> Result.Applied(
            sourceId, outcome.matched + outcome.allocated,
        )
        is SourceScopedImport.Outcome.Refused -> Result.Refused(outcome.reason)
    }

    /**
     * Only EMPTY keeps its own error; every other failure becomes FORMAT.
     */
    @JvmStatic
    fun errorOf(failure: M3uListPolicy.SourceFailure): PlaylistSourceStore.ImportError = when (failure) {
        M3uListPolicy.SourceFailure.EMPTY -> PlaylistSourceStore.ImportError.EMPTY
        else -> PlaylistSourceStore.ImportError.FORMAT
    }

    /**
     * Refuses to join an open transaction. If block throws, setTransactionSuccessful is skipped,
     * so endTransaction rolls all of the action's writes back.
     */
    private inline fun inTransaction(db: SQLiteDatabase, block: () -> Unit) {
        check(!db.inTransaction()) { "source action must not nest in a SQLite transaction" }
        db.beginTransaction()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
