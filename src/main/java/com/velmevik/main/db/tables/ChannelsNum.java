/*
 * Describes the "ChannelsNum" table to DBBase. createSchema hands over the table name and the
 * three columns built by fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class ChannelsNum extends DBBase {

    public ChannelsNum(SQLiteDatabase db) {
        super(db);
    }

    public ChannelsNum(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Runs DBBase's no-argument constructor implicitly, without a database or cursor.
     */
    public ChannelsNum() {
    }

    @Override
    protected void createSchema() {
        setTableName("ChannelsNum");
        setFields(ChannelsNum.fields());
    }

    /**
     * Returns a new list per call. "pk" takes the TRUE flag, "id" takes the extra TRUE through the
     * longer overload, and "num" takes neither. All three use code 1.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("num", 1, FALSE, allFields);
        return allFields;
    }

}
