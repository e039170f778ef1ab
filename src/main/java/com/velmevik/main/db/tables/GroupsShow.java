/*
 * Describes the "GroupsShow" table to DBBase. createSchema gives the base class the table name and
 * the three columns built by fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class GroupsShow extends DBBase {

    public GroupsShow(SQLiteDatabase db) {
        super(db);
    }

    public GroupsShow(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Implicitly runs DBBase's no-argument constructor; no database or cursor is passed.
     */
    public GroupsShow() {
    }

    @Override
    protected void createSchema() {
        setTableName("GroupsShow");
        setFields(GroupsShow.fields());
    }

    /**
     * Builds a new list per call, with "title" (code 2) as the column carrying the extra TRUE, as
     * in GroupsNum. "show" is a plain code-1 column.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("title", 2, FALSE, TRUE, allFields);
        addField("show", 1, FALSE, allFields);
        return allFields;
    }

}
