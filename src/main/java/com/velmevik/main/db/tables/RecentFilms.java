/*
 * Describes the "RecentFilms" table to DBBase. createSchema gives the base class the table name
 * and the seventeen columns built by the static fields().
 */
package com.velmevik.main.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmevik.main.db.DBBase;

import java.util.ArrayList;

public class RecentFilms extends DBBase {

    public RecentFilms(SQLiteDatabase db) {
        super(db);
    }

    public RecentFilms(SQLiteDatabase db, Cursor cursor) {
        super(db, cursor);
    }

    /**
     * Implicitly invokes DBBase's no-argument constructor, with no database or cursor.
     */
    public RecentFilms() {
    }

    @Override
    protected void createSchema() {
        setTableName("RecentFilms");
        setFields(RecentFilms.fields());
    }

    /**
     * Builds a fresh list each call, with columns appended in the order listed. Only "id" carries
     * the extra TRUE, so no other column here gets that flag.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> allFields = new ArrayList<>();
        addField("pk", 1, TRUE, allFields);
        addField("id", 1, FALSE, TRUE, allFields);
        addField("title", 2, FALSE, allFields);
        addField("url", 2, FALSE, allFields);
        addField("poster", 2, FALSE, allFields);
        addField("stream_url", 2, FALSE, allFields);
        // "length" uses code 2, while "duration", "updated_at", "dt_ms" and "video_time" use code
        // 8.
        addField("length", 2, FALSE, allFields);
        addField("season_num", 1, FALSE, allFields);
        addField("episode_num", 1, FALSE, allFields);
        addField("duration", 8, FALSE, allFields);
        // "progress" is the only column in the package that uses code 5.
        addField("progress", 5, FALSE, allFields);
        addField("viewed", 1, FALSE, allFields);
        addField("updated_at", 8, FALSE, allFields);
        addField("age", 2, FALSE, allFields);
        addField("locale", 2, FALSE, allFields);
        addField("dt_ms", 8, FALSE, allFields);
        addField("video_time", 8, FALSE, allFields);
        return allFields;
    }

}
