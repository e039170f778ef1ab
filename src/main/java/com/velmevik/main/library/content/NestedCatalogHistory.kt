/*
 * Stores per-item playback history rows in a SQLite table that it creates on construction, with
 * one row per identity. save validates a Record and writes it as insert-or-replace, find and list
 * read rows back through the shared query and recordOf pair, markViewed rewrites the viewed flag
 * and clears the playback point, and delete removes a row. Every public method checks its key
 * arguments before touching the database, so bad keys raise IllegalArgumentException and never
 * reach SQL. The column order in COLUMNS must match the fixed cursor indexes in recordOf.
 */
package com.velmevik.main.library.content

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

class NestedCatalogHistory(private val db: SQLiteDatabase) {

    data class Record(
        val identity: String,
        val catalogKey: String,
        val title: String,
        val url: String,
        val poster: String,
        val duration: Long,
        val position: Long,
        val progress: Float,
        val viewed: Boolean,
        val updatedAt: Long,
        val age: String,
        val locale: String
    ) {
        /**
         * Prints only identity, locale, the viewed flag and the numeric fields; title, url,
         * poster, catalog key and age are left out of the text.
         */
        override fun toString(): String =
            "NestedCatalogHistory.Record($identity, locale=$locale, viewed=$viewed, position=$position, " +
                "duration=$duration, progress=$progress, updatedAt=$updatedAt)"
    }

    /**
     * Runs on every construction; IF NOT EXISTS leaves an existing table and its rows as they are,
     * so an instance can be created over a database that already holds history.
     */
    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (" +
                "$COLUMN_IDENTITY TEXT PRIMARY KEY NOT NULL, " +
                "$COLUMN_CATALOG_KEY TEXT NOT NULL, " +
                "$COLUMN_TITLE TEXT NOT NULL, " +
                "$COLUMN_URL TEXT NOT NULL, " +
                "$COLUMN_POSTER TEXT NOT NULL, " +
                "$COLUMN_DURATION INTEGER NOT NULL, " +
                "$COLUMN_POSITION INTEGER NOT NULL, " +
                "$COLUMN_PROGRESS REAL NOT NULL, " +
                "$COLUMN_VIEWED INTEGER NOT NULL, " +
                "$COLUMN_UPDATED_AT INTEGER NOT NULL, " +
                "$COLUMN_AGE TEXT NOT NULL, " +
                "$COLUMN_LOCALE TEXT NOT NULL)"
        )
        // The two indexes serve the catalog_key and locale filter that list uses.
        db.execSQL("CREATE INDEX IF NOT EXISTS $INDEX_CATALOG ON $TABLE($COLUMN_CATALOG_KEY)")
        db.execSQL("CREATE INDEX IF NOT EXISTS $INDEX_LOCALE ON $TABLE($COLUMN_LOCALE)")
    }

    /**
     * Validation runs before any write, so a rejected record leaves the table unchanged.
     */
    fun save(record: Record) {
        validate(record)
        val values = ContentValues().apply {
            put(COLUMN_IDENTITY, record.identity)
            put(COLUMN_CATALOG_KEY, record.catalogKey)
            put(COLUMN_TITLE, record.title)
            put(COLUMN_URL, record.url)
            put(COLUMN_POSTER, record.poster)
            put(COLUMN_DURATION, record.duration)
            put(COLUMN_POSITION, record.position)
            put(COLUMN_PROGRESS, record.progress)
            // Booleans are stored as 1 or 0, and recordOf reads only 1 as true.
            put(COLUMN_VIEWED, if (record.viewed) 1 else 0)
            put(COLUMN_UPDATED_AT, record.updatedAt)
            put(COLUMN_AGE, record.age)
            put(COLUMN_LOCALE, record.locale)
        }
        // identity is the primary key, so saving an existing identity replaces the whole row;
        // insertWithOnConflict returns -1 on failure, which is turned into an SQLiteException.
        if (db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            throw SQLiteException(ERROR_NOT_WRITTEN)
        }
    }

    fun find(identity: String): Record? {
        requireKey(identity, ERROR_IDENTITY)
        // The limit of one together with firstOrNull gives null when no row has this identity.
        return query("$COLUMN_IDENTITY = ?", arrayOf(identity), null, "1").firstOrNull()
    }

    /**
     * Only catalogKey is checked; locale is passed as given, so a blank locale matches rows that
     * were saved with a blank locale.
     */
    fun list(catalogKey: String, locale: String): List<Record> {
        requireKey(catalogKey, ERROR_CATALOG_KEY)
        // Newest first: a row updated at 9 comes before a row updated at 5, and rows with equal
        // updatedAt are ordered by identity ascending, so the order stays the same between calls.
        return query(
            "$COLUMN_CATALOG_KEY = ? AND $COLUMN_LOCALE = ?",
            arrayOf(catalogKey, locale),
            "$COLUMN_UPDATED_AT DESC, $COLUMN_IDENTITY ASC",
            null
        )
    }

    fun delete(identity: String) {
        requireKey(identity, ERROR_IDENTITY)
        // Deleting an identity that has no row is not an error; nothing changes.
        db.delete(TABLE, "$COLUMN_IDENTITY = ?", arrayOf(identity))
    }

    /**
     * Only viewed, position, progress and updatedAt change; every other column keeps its saved
     * value.
     */
    fun markViewed(identity: String, viewed: Boolean, updatedAt: Long) {
        requireKey(identity, ERROR_IDENTITY)
        requireAtLeastZero(updatedAt, ERROR_UPDATED_AT)
        val values = ContentValues().apply {
            put(COLUMN_VIEWED, if (viewed) 1 else 0)
            // Marking in either direction resets the playback point, so position and progress go
            // back to 0.
            put(COLUMN_POSITION, 0L)
            put(COLUMN_PROGRESS, 0F)
            put(COLUMN_UPDATED_AT, updatedAt)
        }
        // An identity with no row updates nothing and raises no error; no row is created.
        db.update(TABLE, values, "$COLUMN_IDENTITY = ?", arrayOf(identity))
    }

    /**
     * Reads every matching row into a list; use closes the cursor even when reading a row throws.
     */
    private fun query(
        selection: String,
        arguments: Array<String>,
        order: String?,
        limit: String?
    ): List<Record> = db.query(
        TABLE,
        COLUMNS,
        selection,
        arguments,
        null,
        null,
        order,
        limit
    ).use { cursor ->
        val records = ArrayList<Record>()
        while (cursor.moveToNext()) {
            records.add(recordOf(cursor))
        }
        records
    }

    /**
     * Indexes 0 to 11 follow the order of COLUMNS passed to db.query, so reordering either one
     * alone would mix up the fields.
     */
    private fun recordOf(cursor: Cursor): Record = Record(
        identity = cursor.getString(0),
        catalogKey = cursor.getString(1),
        title = cursor.getString(2),
        url = cursor.getString(3),
        poster = cursor.getString(4),
        duration = cursor.getLong(5),
        position = cursor.getLong(6),
        progress = cursor.getFloat(7),
        viewed = cursor.getInt(8) == 1,
        updatedAt = cursor.getLong(9),
        age = cursor.getString(10),
        locale = cursor.getString(11)
    )

    private fun validate(record: Record) {
        requireKey(record.identity, ERROR_IDENTITY)
        requireKey(record.catalogKey, ERROR_CATALOG_KEY)
        requireAtLeastZero(record.duration, ERROR_DURATION)
        requireAtLeastZero(record.position, ERROR_POSITION)
        requireAtLeastZero(record.updatedAt, ERROR_UPDATED_AT)
        requireProgress(record.progress)
    }

    private fun requireKey(value: String, message: String) {
        require(value.isNotBlank() && !value.contains("://")) { message }
    }

    private fun requireAtLeastZero(value: Long, message: String) {
        // Zero passes; only negative values are rejected.
        require(value >= 0L) { message }
    }

    private fun requireProgress(value: Float) {
        // The range is inclusive: 0 and 1 pass, while 1.01, -0.1, NaN and the infinities all fail.
        require(!value.isNaN() && !value.isInfinite() && value in 0F..1F) {
            ERROR_PROGRESS
        }
    }

    companion object {
        /**
         * TABLE is public, while the column names stay private to this class.
         */
        const val TABLE = "NestedCatalogHistory"
        private const val COLUMN_IDENTITY = "identity"
        private const val COLUMN_CATALOG_KEY = "catalog_key"
        private const val COLUMN_TITLE = "title"
        private const val COLUMN_URL = "url"
        private const val COLUMN_POSTER = "poster"
        private const val COLUMN_DURATION = "duration"
        private const val COLUMN_POSITION = "position"
        private const val COLUMN_PROGRESS = "progress"
        private const val COLUMN_VIEWED = "viewed"
        private const val COLUMN_UPDATED_AT = "updated_at"
        private const val COLUMN_AGE = "age"
        private const val COLUMN_LOCALE = "locale"
        private const val INDEX_CATALOG = "idx_nested_catalog_history_catalog"
        private const val INDEX_LOCALE = "idx_nested_catalog_history_locale"
        private const val ERROR_NOT_WRITTEN = "nested history row was not written"
        private const val ERROR_IDENTITY = "nested history identity is blank or is an address"
        private const val ERROR_CATALOG_KEY = "nested history catalog key is blank or is an address"
        private const val ERROR_DURATION = "nested history duration is negative"
        private const val ERROR_POSITION = "nested history position is negative"
        private const val ERROR_PROGRESS = "nested history progress is not a fraction of 0..1"
        private const val ERROR_UPDATED_AT = "nested history updated_at is negative"
        /**
         * Sets the read order that the cursor indexes in recordOf depend on.
         */
        private val COLUMNS = arrayOf(
            COLUMN_IDENTITY,
            COLUMN_CATALOG_KEY,
            COLUMN_TITLE,
            COLUMN_URL,
            COLUMN_POSTER,
            COLUMN_DURATION,
            COLUMN_POSITION,
            COLUMN_PROGRESS,
            COLUMN_VIEWED,
            COLUMN_UPDATED_AT,
            COLUMN_AGE,
            COLUMN_LOCALE
        )
    }
}
