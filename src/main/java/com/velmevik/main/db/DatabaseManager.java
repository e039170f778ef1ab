package com.velmevik.main.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Utils;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class DatabaseManager {

    public static final String N = "DatabaseManager";
    private static final String DATA_CLASS = "com.velmevik.main.db.tables.";
    /**
     * Cached by getDB; makeNewDB leaves it alone.
     */
    private SQLiteDatabase mDb;
    private Context appContext = IPTVApplication.getAppContext();

    public DBHelper getDBHelper(){
        return new DBHelper(appContext);
    }


    public SQLiteDatabase getDB() {
        DatabaseOpenPolicy.Plan plan = DatabaseOpenPolicy.plan(mDb != null);
        if (plan.opensWritableDatabase()){
            DBHelper dbHelper = getDBHelper();
            mDb = dbHelper.getWritableDatabase();
            runPragma("pragma journal_mode = WAL;");
            runPragma("pragma synchronous = normal;");
            runPragma("pragma temp_store = memory;");
            runPragma("pragma mmap_size = 30000000000;");
        }
        return mDb;
    }

    private void runPragma(String sql) {
        Cursor c = mDb.rawQuery(sql, null);
        try {
            c.moveToFirst();
        } finally {
            c.close();
        }
    }


    public SQLiteDatabase makeNewDB(){
        DBHelper dbHelper = new DBHelper(appContext);
        return dbHelper.getWritableDatabase();
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell whether the statement ran.
     */
    public void executeSQL(String strSQL) {
        try {
            getDB().execSQL(strSQL);
        }
        catch (Exception ex){
            L.log(N, "executeSQL(): Error! : ex = " + ex.getMessage(), true, false, "SQL DB THREAD", 4);
        }
    }

    public void executeSQL(String strSQL, Object[] bindArgs) {
        try {
            getDB().execSQL(strSQL, bindArgs);
        }
        catch (Exception ex){
            L.log(N, "executeSQL(): Error! : ex = " + ex.getMessage(), true, false, "SQL DB THREAD", 4);
        }
    }

    public DBBase addItem(String tableName){
        return addItem(tableName, null);
    }

    public DBBase addItem(String tableName, JSONObject obj){

        String fullClassName =  DATA_CLASS.concat(tableName);
        return add(fullClassName, obj);
    }

    private DBBase add(String className, JSONObject obj){

        Utils.checkThread("add old methods");
        try{
            Class<?> cLass = Class.forName(className);
            // The subclass needs a public constructor taking an SQLiteDatabase, and that
            // constructor puts the record in insert mode.
            Constructor<?> constructor = cLass.getConstructor(SQLiteDatabase.class);
            DBBase person = (DBBase)constructor.newInstance(getDB());
            if(obj != null){
                person.setObject(obj);
            }
            person.createUID();
            // Nothing is written yet; the caller must call saveDB. Any reflection or JSON failure
            // ends in a null result instead.
            return person.insert();
        }
        catch(Exception err){
            err.printStackTrace();
            L.log(N, "add(): Error! : ex = " + err.getLocalizedMessage(), true, false, "SQL DB THREAD", 4);
        }
        return null;
    }

    /**
     * The returned cursor already sits on its first row and the caller must close it; null is
     * returned on error.
     */
    public Cursor getCursor(String strSQL){
        Utils.checkThread("getCursor " + strSQL);
        try{
            SQLiteDatabase db = getDB();
            Cursor c = db.rawQuery(strSQL, null);
            c.moveToFirst();
            return c;
        }
        catch(Exception err){
            err.printStackTrace();
            L.log(N, "getCursor(): Error! : ex = " + err.getLocalizedMessage(), true, false, "SQL DB THREAD", 4);
        }
        return null;
    }
}
