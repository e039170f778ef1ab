/*
 * Describes the "Passwords" table to DBBase. createSchema hands over the table name and the seven
 * columns from fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class Passwords extends DBBase {

    public Passwords(SQLiteDatabase db) {
        super(db);
    }

    public Passwords(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Implicitly calls DBBase's no-argument constructor, so neither database nor cursor is passed.
     */
    public Passwords() {
    }

    @Override
    protected void createSchema() {
        setTableName("Passwords");
        setFields(Passwords.fields());
    }

    /**
     * Returns a fresh list per call. "id" and "channel_id" both carry the extra TRUE, the name and
     * password columns use code 2, and "dt_ms" uses code 8.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("channel_id", 1, FALSE, TRUE, allFields);
        addField("channel_name", 2, FALSE, allFields);
        addField("group_name", 2, FALSE, allFields);
        addField("password", 2, FALSE, allFields);
        addField("dt_ms", 8, FALSE, allFields);
        return allFields;
    }

}
