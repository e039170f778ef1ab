package com.velmevik.main.playlist

import android.database.sqlite.SQLiteDatabase

/**
 * Читает историческое пространство идентификаторов каналов.
 *
 * Положительные идентификаторы берутся из таблиц Channels, ChannelsNum, ChannelsShow, Favorites,
 * Passwords, RecentChannels, Images и из настройки `checked_channel_id`, к ним добавляются внешние
 * идентификаторы. Нарушение формата либо типа приводит к исключению, а не к частичному результату.
 */
public object SourceHistoricalIds {
    /** Возвращает видимую в [db] и [externalIds] историю. */
    @JvmStatic
    public fun read(db: SQLiteDatabase, externalIds: Collection<Int>): Set<Int> {
        check(db.inTransaction()) { ERROR_NO_TRANSACTION }
        require(externalIds.all { it > 0 }) { ERROR_NON_POSITIVE }

        val ids = mutableSetOf<Int>()
        db.readPositiveIdColumn(ids, "Channels")
        db.readPositiveIdColumn(ids, "ChannelsNum")
        db.readPositiveIdColumn(ids, "ChannelsShow")
        db.readPositiveIdColumn(ids, "Favorites", "channel_id")
        db.readPositiveIdColumn(ids, "Passwords", "channel_id")
        db.readPositiveIdColumn(ids, "RecentChannels")
        db.readPositiveIdColumn(ids, "Images")
        db.readCheckedChannelId(ids)
        ids += externalIds
        return ids.toSet()
    }

    private fun SQLiteDatabase.readPositiveIdColumn(
        into: MutableSet<Int>,
        table: String,
        columnName: String = "id",
    ) {
        // Имя таблицы и столбца являются константами исходного кода, а не пользовательским текстом.
        rawQuery("SELECT CAST($columnName AS TEXT) FROM $table WHERE $columnName > 0", null).use { cursor ->
            while (cursor.moveToNext()) {
                // Отсутствующий, нецелый или неположительный идентификатор считается повреждением базы.
                into.add(cursor.getString(0)?.toIntOrNull()?.takeIf { it > 0 } ?: error(ERROR_MALFORMED_ID))
            }
        }
    }

    private fun SQLiteDatabase.readCheckedChannelId(into: MutableSet<Int>) {
        rawQuery("SELECT value FROM Settings WHERE name=?", arrayOf("checked_channel_id")).use { cursor ->
            while (cursor.moveToNext()) {
                val value = cursor.getString(0) ?: continue
                if (value.isBlank()) continue
                val checkedId = value.toIntOrNull() ?: error(ERROR_MALFORMED_CHECKED)
                if (checkedId == 0) continue
                if (checkedId < 0) error(ERROR_MALFORMED_CHECKED)
                into.add(checkedId)
            }
        }
    }

    private const val ERROR_NO_TRANSACTION: String = "caller must already be inside a transaction"
    private const val ERROR_NON_POSITIVE: String = "external historical id is not positive"
    private const val ERROR_MALFORMED_ID: String =
        "channel id column contains a value that is not a positive Int"
    private const val ERROR_MALFORMED_CHECKED: String = "checked_channel_id setting is malformed"
}
