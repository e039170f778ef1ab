/*
 * Describes the "ChannelsShow" table to DBBase. createSchema passes the table name and the three
 * columns from fields(), following the same shape as ChannelsNum.
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class ChannelsShow extends DBBase {

    public ChannelsShow(SQLiteDatabase db) {
        super(db);
    }

    public ChannelsShow(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Implicitly calls DBBase's no-argument constructor, so no database or cursor is supplied.
     */
    public ChannelsShow() {
    }

    @Override
    protected void createSchema() {
        setTableName("ChannelsShow");
        setFields(ChannelsShow.fields());
    }

    /**
     * Builds a fresh list each call. "show" uses code 1 with no extra flag, while "id" alone
     * carries the extra TRUE.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("show", 1, FALSE, allFields);
        return allFields;
    }

}
