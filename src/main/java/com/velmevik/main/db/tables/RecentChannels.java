/*
 * Describes the "RecentChannels" table to DBBase. createSchema passes the table name and the four
 * columns built by fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class RecentChannels extends DBBase {

    public RecentChannels(SQLiteDatabase db) {
        super(db);
    }

    public RecentChannels(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Implicitly runs DBBase's no-argument constructor, with no database or cursor.
     */
    public RecentChannels() {
    }

    @Override
    protected void createSchema() {
        setTableName("RecentChannels");
        setFields(RecentChannels.fields());
    }

    /**
     * Builds a new list on each call. "id" alone takes the extra TRUE, and "dt_ms" uses code 8, as
     * it does in Passwords and RecentFilms.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("title", 2, FALSE, allFields);
        addField("dt_ms", 8, FALSE, allFields);
        return allFields;
    }

}
