/*
 * Describes the "Favorites" table to DBBase. createSchema gives the base class the table name and
 * the four columns built by the static fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class Favorites extends DBBase {

    public Favorites(SQLiteDatabase db) {
        super(db);
    }

    public Favorites(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Implicitly invokes DBBase's no-argument constructor, passing neither database nor cursor.
     */
    public Favorites() {
    }

    @Override
    protected void createSchema() {
        setTableName("Favorites");
        setFields(Favorites.fields());
    }

    /**
     * Both "id" and "channel_id" use the longer overload with the extra TRUE, the only table here
     * besides Passwords with two such columns. "channel_name" uses code 2.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("channel_id", 1, FALSE, TRUE, allFields);
        addField("channel_name", 2, FALSE, allFields);
        return allFields;
    }
}
