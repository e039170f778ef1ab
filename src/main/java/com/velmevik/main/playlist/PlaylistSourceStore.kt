/*
 * Keeps playlist source records in one SQLite table, creating the table and its position index
 * when the store is built. Every full write runs validate and then mutableValuesOf: add inserts a
 * new row with its id, while update matches an existing row by id. setEnabled changes only the
 * enabled column of a row found by id. Reads go through query, whose cursor rows toRecord maps
 * back by column index, so COLUMNS and those indexes must stay in the same order.
 */
package com.velmevik.main.playlist

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Persists the ordered, enabled flags, and the last successful import time of the playlist sources.
 */
class PlaylistSourceStore(
    private val db: SQLiteDatabase
) {

    /**
     * Stored by name, so renaming a constant makes existing rows fail Kind.valueOf when read.
     */
    enum class Kind {
        LEGACY
        , LINK
        , FILE
    }

    /**
     * Also stored by name; a renamed constant breaks ImportError.valueOf for existing rows.
     */
    enum class ImportError {
        NONE
        , NETWORK
        , ACCESS
        , FORMAT
        , EMPTY
    }

    data class Record(
        val id: String
        , val kind: Kind
        , val locator: String
        , val label: String
        , val enabled: Boolean
        , val position: Int
        , val lastSuccessfulImportAt: Long
        , val lastError: ImportError
    ) {
        /**
         * Leaves out locator and label, printing the id without a field name.
         */
        override fun toString(): String {
            return "PlaylistSourceStore.Record(" +
                    "$id, kind=$kind, enabled=$enabled, position=$position, " +
                    "lastSuccessfulImportAt=$lastSuccessfulImportAt, lastError=$lastError)"
        }
    }

    init {
        // IF NOT EXISTS keeps an existing table as it is, so column changes here never reach a
        // database that already has the table.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (" +
                    "$COLUMN_ID TEXT PRIMARY KEY NOT NULL, " +
                    "$COLUMN_KIND TEXT NOT NULL, " +
                    "$COLUMN_LOCATOR TEXT NOT NULL, " +
                    "$COLUMN_LABEL TEXT NOT NULL, " +
                    "$COLUMN_ENABLED INTEGER NOT NULL, " +
                    "$COLUMN_POSITION INTEGER NOT NULL, " +
                    "$COLUMN_LAST_IMPORT_AT INTEGER NOT NULL, " +
                    "$COLUMN_LAST_ERROR TEXT NOT NULL)"
        )
        // Serves the position ordering that list asks for.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS $INDEX_POSITION " +
                    "ON $TABLE($COLUMN_POSITION)"
        )
    }

    fun add(record: Record) {
        validate(record)
        // mutableValuesOf omits the id so that update can never change the primary key; only add
        // supplies it.
        val values = mutableValuesOf(record).apply {
            put(COLUMN_ID, record.id)
        }
        // A duplicate id breaks the primary key, and insertOrThrow then throws SQLException.
        db.insertOrThrow(TABLE, null, values)
    }

    fun update(record: Record) {
        validate(record)
        val updated = db.update(
            TABLE
            , mutableValuesOf(record)
            , "$COLUMN_ID = ?"
            , arrayOf(record.id)
        )
        // The count is the number of matched rows; zero means the id is unknown and check throws
        // IllegalStateException. Invalid input has already thrown IllegalArgumentException before
        // any write.
        check(updated != 0) {
            ERROR_UNKNOWN_ID
        }
    }

    fun setEnabled(id: String, enabled: Boolean) {
        requireId(id)
        // Only the enabled column is written, so the other fields of the row stay as they were.
        val values = ContentValues().apply {
            put(COLUMN_ENABLED, if (enabled) 1 else 0)
        }
        val updated = db.update(
            TABLE
            , values
            , "$COLUMN_ID = ?"
            , arrayOf(id)
        )
        check(updated != 0) {
            ERROR_UNKNOWN_ID
        }
    }

    fun find(id: String): Record? {
        requireId(id)
        // The id is the primary key, so at most one row matches; none gives null.
        return query("$COLUMN_ID = ?", arrayOf(id), null).firstOrNull()
    }

    fun list(): List<Record> {
        // Positions need not be unique, so ties fall back to id: records "b" and "a" both at
        // position 0 list as "a", then "b".
        return query(
            null
            , null
            , "$COLUMN_POSITION ASC, $COLUMN_ID ASC"
        )
    }

    private fun query(
        selection: String?
        , selectionArgs: Array<String>?
        , orderBy: String?
    ): List<Record> {
        return db.query(
            TABLE
            , COLUMNS
            , selection
            , selectionArgs
            , null
            , null
            , orderBy
        ).use {
            buildList {
                while (it.moveToNext()) add(it.toRecord())
            }
        }
    }

    /**
     * Indexes 0 to 7 follow the COLUMNS order; enabled is true only for a stored 1.
     */
    private fun Cursor.toRecord(): Record {
        return Record(
            id = getString(0)
            , kind = Kind.valueOf(getString(1))
            , locator = getString(2)
            , label = getString(3)
            , enabled = getInt(4) == 1
            , position = getInt(5)
            , lastSuccessfulImportAt = getLong(6)
            , lastError = ImportError.valueOf(getString(7))
        )
    }

    private fun mutableValuesOf(record: Record): ContentValues {
        return ContentValues().apply {
            put(COLUMN_KIND, record.kind.name)
            put(COLUMN_LOCATOR, record.locator)
            put(COLUMN_LABEL, record.label)
            put(COLUMN_ENABLED, if (record.enabled) 1 else 0)
            put(COLUMN_POSITION, record.position)
            put(COLUMN_LAST_IMPORT_AT, record.lastSuccessfulImportAt)
            put(COLUMN_LAST_ERROR, record.lastError.name)
        }
    }

    /**
     * The label is not checked and may be blank.
     */
    private fun validate(record: Record) {
        requireId(record.id)
        require(record.locator.isNotBlank()) {
            ERROR_LOCATOR
        }
        require(record.position >= 0) {
            ERROR_POSITION
        }
        require(record.lastSuccessfulImportAt >= 0L) {
            ERROR_LAST_IMPORT_AT
        }
    }

    private fun requireId(id: String) {
        require(id.isNotBlank()) {
            ERROR_ID
        }
    }

    companion object {
        const val TABLE = "PlaylistSources"
        private const val COLUMN_ID = "id"
        private const val COLUMN_KIND = "kind"
        private const val COLUMN_LOCATOR = "locator"
        private const val COLUMN_LABEL = "label"
        private const val COLUMN_ENABLED = "enabled"
        private const val COLUMN_POSITION = "position"
        private const val COLUMN_LAST_IMPORT_AT = "last_import_at"
        private const val COLUMN_LAST_ERROR = "last_error"
        private const val INDEX_POSITION = "idx_playlist_sources_position"
        private const val ERROR_ID = "playlist source id is blank"
        private const val ERROR_LOCATOR = "playlist source locator is blank"
        private const val ERROR_POSITION = "playlist source position is negative"
        private const val ERROR_LAST_IMPORT_AT = "playlist source lastSuccessfulImportAt is negative"
        private const val ERROR_UNKNOWN_ID = "playlist source id is not known to this store"
        /**
         * Its order fixes the cursor indexes that toRecord reads.
         */
        private val COLUMNS = arrayOf(
            COLUMN_ID
            , COLUMN_KIND
            , COLUMN_LOCATOR
            , COLUMN_LABEL
            , COLUMN_ENABLED
            , COLUMN_POSITION
            , COLUMN_LAST_IMPORT_AT
            , COLUMN_LAST_ERROR
        )
    }
}
