/*
 * Describes the "Settings" table to DBBase. createSchema passes the table name and the four
 * columns from fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class Settings extends DBBase {

    public Settings(SQLiteDatabase db) {
        super(db);
    }

    public Settings(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Falls through to DBBase's no-argument constructor implicitly, without a database or cursor.
     */
    public Settings() {
    }

    @Override
    protected void createSchema() {
        setTableName("Settings");
        setFields(Settings.fields());
    }

    /**
     * Returns a new list per call. "id" alone carries the extra TRUE, and "name" and "value" are
     * both plain code-2 columns.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("name", 2, FALSE, allFields);
        addField("value", 2, FALSE, allFields);
        return allFields;
    }

}
