/*
 * Describes the "NewChannels" table to DBBase. createSchema gives the base class the table name
 * and the columns from the static fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class NewChannels extends DBBase {

    public NewChannels(SQLiteDatabase db) {
        super(db);
    }

    public NewChannels(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Runs DBBase's no-argument constructor implicitly, with no database or cursor supplied.
     */
    public NewChannels() {
    }

    @Override
    protected void createSchema() {
        setTableName("NewChannels");
        setFields(NewChannels.fields());
    }

    /**
     * Builds the same nine columns, in the same order and with the same codes and flags, as
     * Channels.fields(). A column changed in one list has to be changed in the other for the two
     * tables to stay alike.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("c_group", 2, FALSE, allFields);
        addField("title", 2, FALSE, allFields);
        addField("url", 2, FALSE, allFields);
        addField("icon_url", 2, FALSE, allFields);
        addField("tvg_rec", 1, FALSE, allFields);
        addField("catchup_days", 1, FALSE, allFields);
        addField("catchup_type", 2, FALSE, allFields);
        return allFields;
    }

}
