/*
 * Describes the "GroupsNum" table to DBBase. createSchema hands over the table name and the
 * columns from fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class GroupsNum extends DBBase {

    public GroupsNum(SQLiteDatabase db) {
        super(db);
    }

    public GroupsNum(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Runs DBBase's no-argument constructor implicitly, with no database or cursor.
     */
    public GroupsNum() {
    }

    @Override
    protected void createSchema() {
        setTableName("GroupsNum");
        setFields(GroupsNum.fields());
    }

    /**
     * Unlike the channel tables, this table has no "id" column. The extra TRUE goes on "title", a
     * code-2 column, and "num" uses code 1.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("title", 2, FALSE, TRUE, allFields);
        addField("num", 1, FALSE, allFields);
        return allFields;
    }

}
