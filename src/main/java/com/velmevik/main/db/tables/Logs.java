/*
 * Describes the "Logs" table to DBBase. createSchema passes the table name and the four columns
 * from fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class Logs extends DBBase {

    public Logs(SQLiteDatabase db) {
        super(db);
    }

    public Logs(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Implicitly invokes DBBase's no-argument constructor; nothing is passed up.
     */
    public Logs() {
    }

    @Override
    protected void createSchema() {
        setTableName("Logs");
        setFields(Logs.fields());
    }

    /**
     * Builds a new list each call. "time" uses code 2, the same code as "text", not the code 8
     * that the dt_ms columns elsewhere use.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("time", 2, FALSE, allFields);
        addField("text", 2, FALSE, allFields);
        return allFields;
    }

}
