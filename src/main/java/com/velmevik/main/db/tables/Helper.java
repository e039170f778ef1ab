/*
 * Describes the "Helper" table to DBBase. createSchema passes the table name and the three columns
 * returned by fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class Helper extends DBBase {

    public Helper(SQLiteDatabase db) {
        super(db);
    }

    public Helper(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Falls through to DBBase's no-argument constructor implicitly, with no database or cursor.
     */
    public Helper() {
    }

    @Override
    protected void createSchema() {
        setTableName("Helper");
        setFields(Helper.fields());
    }

    /**
     * Returns a fresh list on each call. "id" alone carries the extra TRUE, and "title" is a plain
     * code-2 column.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("title", 2, FALSE, allFields);
        return allFields;
    }

}
