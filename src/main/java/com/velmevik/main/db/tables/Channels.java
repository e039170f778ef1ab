/*
 * Describes the "Channels" table to the DBBase layer. createSchema passes the base class the table
 * name and the column list from the static fields(), which callers can also use without an
 * instance.
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class Channels extends DBBase {

    public Channels(SQLiteDatabase db) {
        super(db);
    }

    public Channels(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * With no arguments, this constructor implicitly runs DBBase's no-argument constructor, so no
     * SQLiteDatabase or Cursor is passed up.
     */
    public Channels() {
    }

    @Override
    protected void createSchema() {
        setTableName("Channels");
        setFields(Channels.fields());
    }

    /**
     * Builds a new list on each call, so callers never share it. The addField calls append to
     * allFields in order. Only "pk" gets TRUE as its third argument, and only "id" uses the longer
     * overload with an extra TRUE. Column list and order match NewChannels exactly.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("c_group", 2, FALSE, allFields);
        addField("title", 2, FALSE, allFields);
        addField("url", 2, FALSE, allFields);
        addField("icon_url", 2, FALSE, allFields);
        // "tvg_rec" and "catchup_days" use code 1, the same code as "id". The text-like columns
        // use code 2.
        addField("tvg_rec", 1, FALSE, allFields);
        addField("catchup_days", 1, FALSE, allFields);
        addField("catchup_type", 2, FALSE, allFields);
        return allFields;
    }

}
