package com.velmevik.main.playlist

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/**
 * Lookup and mutation of the group-to-password map in the Passwords table.
 */
object GroupPasswordStore {
    private const val TABLE = "Passwords"
    private const val COLUMN_GROUP_NAME = "group_name"
    private const val COLUMN_PASSWORD = "password"

    /** Return the stored code, or an empty string when the group has no row. */
    @JvmStatic
    fun get(db: SQLiteDatabase, groupName: String): String {
        // The group name is bound as a parameter. A NULL password column also reads as "", so get
        // cannot tell a blank code from a missing row.
        return db.rawQuery(
            "SELECT $COLUMN_PASSWORD FROM $TABLE WHERE $COLUMN_GROUP_NAME = ?",
            arrayOf(groupName)
        ).use { cursor ->
            if (!cursor.moveToFirst()) ""
            else cursor.getString(0) ?: ""
        }
    }

    /** True when a row exists, even if its stored code is blank. */
    @JvmStatic
    fun exists(db: SQLiteDatabase, groupName: String): Boolean {
        // Use this, not get, to tell a missing row from one whose code is blank.
        return db.rawQuery(
            "SELECT 1 FROM $TABLE WHERE $COLUMN_GROUP_NAME = ? LIMIT 1",
            arrayOf(groupName)
        ).use { cursor -> cursor.moveToFirst() }
    }

    /** Insert or replace one group row. */
    @JvmStatic
    fun set(db: SQLiteDatabase, groupName: String, password: String) {
        val values = ContentValues().apply {
            put(COLUMN_PASSWORD, password)
        }
        // An existing row is updated in place; the insert runs only when zero rows matched.
        val updated = db.update(TABLE, values, "$COLUMN_GROUP_NAME = ?", arrayOf(groupName))
        if (updated > 0) return

        val insertValues = ContentValues().apply {
            put(COLUMN_GROUP_NAME, groupName)
            put(COLUMN_PASSWORD, password)
        }
        // A failed insert throws SQLException rather than returning -1.
        db.insertOrThrow(TABLE, null, insertValues)
    }

    /** Remove one group row. */
    @JvmStatic
    fun delete(db: SQLiteDatabase, groupName: String) {
        // Every row with this group name is removed; an unknown group is a no-op.
        db.delete(TABLE, "$COLUMN_GROUP_NAME = ?", arrayOf(groupName))
    }
}
