/*
 * Describes the "Images" table to DBBase. createSchema hands the base class the table name and the
 * five columns built by fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class Images extends DBBase {

    public Images(SQLiteDatabase db) {
        super(db);
    }

    public Images(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Implicitly calls DBBase's no-argument constructor, without a database or cursor.
     */
    public Images() {
    }

    @Override
    protected void createSchema() {
        setTableName("Images");
        setFields(Images.fields());
    }

    /**
     * Both "id" and "url" take the extra TRUE through the longer overload. "filename" is a plain
     * code-2 column, and "downloaded" uses code 1.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("filename", 2, FALSE, allFields);
        addField("downloaded", 1, FALSE, allFields);
        addField("url", 2, FALSE, TRUE, allFields);
        return allFields;
    }

}
