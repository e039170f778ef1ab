/*
 * Replaces the legacy-channel rows of the favorites table, or of one channel-setting table, with a
 * new list, inside a transaction the caller must already hold. Each replace method checks for that
 * transaction, then deletes every existing row whose id passes scope.isLegacyChannel, then inserts
 * only the list entries whose id passes the same test. Rows for other ids are left as they are.
 */
package com.velmevik.main.playlist

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object SourceSettingsSync {

    /**
     * Each constant pairs the table that replaceChannels writes with its value column. Both tables
     * key their rows by the id column.
     */
    enum class ChannelField(internal val table: String, internal val column: String) {
        SHOW("ChannelsShow", "show"),
        NUM("ChannelsNum", "num")
    }

    data class Favorite(val id: Int, val name: String) {
        /**
         * The name is left out, so logs show only the id.
         */
        override fun toString(): String = "Favorite(id=$id)"
    }

    data class NumberSetting(val id: Int, val value: Int) {
        /**
         * The value is left out, so logs show only the id.
         */
        override fun toString(): String = "NumberSetting(id=$id)"
    }

    @JvmStatic
    fun replaceFavorites(
        db: SQLiteDatabase,
        scope: SourceCatalogScope,
        values: List<Favorite>
    ) {
        // The check runs before any delete, so a missing transaction throws IllegalStateException
        // and no rows change.
        requireCallerTransaction(db)
        deleteLegacyRows(db, scope, TABLE_FAVORITES, COLUMN_CHANNEL_ID)
        for (item in values) {
            // Only legacy channels are written; other entries are skipped.
            if (scope.isLegacyChannel(item.id)) {
                val values = ContentValues().apply {
                    put(COLUMN_CHANNEL_ID, item.id)
                    put("channel_name", item.name)
                }
                // insertOrThrow raises SQLException on failure, so rolling back the earlier delete
                // is up to the caller's transaction.
                db.insertOrThrow(TABLE_FAVORITES, null, values)
            }
        }
    }

    @JvmStatic
    fun replaceChannels(
        db: SQLiteDatabase,
        scope: SourceCatalogScope,
        field: ChannelField,
        values: List<NumberSetting>
    ) {
        requireCallerTransaction(db)
        deleteLegacyRows(db, scope, field.table, COLUMN_ID)
        for (item in values) {
            // Only legacy channels are written; other entries are skipped.
            if (scope.isLegacyChannel(item.id)) {
                val values = ContentValues().apply {
                    put(COLUMN_ID, item.id)
                    put(field.column, item.value)
                }
                db.insertOrThrow(field.table, null, values)
            }
        }
    }

    private fun requireCallerTransaction(db: SQLiteDatabase) {
        check(db.inTransaction()) { "SourceSettingsSync requires an existing caller transaction" }
    }

    private fun deleteLegacyRows(
        db: SQLiteDatabase,
        scope: SourceCatalogScope,
        table: String,
        idColumn: String
    ) {
        // Every row's pk and id are read, and the rows are filtered in Kotlin, because the legacy
        // test is a method on scope rather than an SQL condition.
        val legacyPks = mutableListOf<Long>()
        db.query(
            table,
            arrayOf(COLUMN_PK, idColumn),
            null,
            null,
            null,
            null,
            null
        ).use { cursor ->
            val pkIndex = cursor.getColumnIndexOrThrow(COLUMN_PK)
            val idIndex = cursor.getColumnIndexOrThrow(idColumn)
            while (cursor.moveToNext()) {
                val id = cursor.getInt(idIndex)
                if (scope.isLegacyChannel(id)) {
                    legacyPks.add(cursor.getLong(pkIndex))
                }
            }
        }
        // Delete in batches of at most MAX_PKS_PER_DELETE keys.
        for (chunk in legacyPks.chunked(MAX_PKS_PER_DELETE)) {
            // For example, 1,201 keys give chunks of 500, 500 and 201, each chunk with one "?" per
            // key. An empty list runs no DELETE.
            val placeholders = chunk.joinToString(",") { "?" }
            db.execSQL(
                "DELETE FROM $table WHERE $COLUMN_PK IN ($placeholders)",
                chunk.toTypedArray()
            )
        }
    }

    private const val COLUMN_PK = "pk"
    private const val COLUMN_ID = "id"
    private const val COLUMN_CHANNEL_ID = "channel_id"
    private const val MAX_PKS_PER_DELETE = 500
    private const val TABLE_FAVORITES = "Favorites"
}
