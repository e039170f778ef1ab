/*
 * Maps one table row to an in-memory record whose columns are described by a schema Bundle. The
 * schema holds the table name and a list of per-field Bundles: name, type, key and index flags,
 * plus value and is_null once set. Subclasses fill the schema in createSchema, and the chosen
 * constructor fixes the starting mode: none, insert for a fresh row, or update for a row read from
 * a cursor. Typed getters, setters and setObject edit values by field name. saveDB turns the mode
 * into an insert, update or delete keyed on the auto-increment field, and an inserted record then
 * switches to update. create and createIndexes emit DDL that TableSchemaPolicy builds from the
 * same field list.
 */
package com.velmevik.main.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;

import com.velmevik.main.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class DBBase {

    public static final Boolean FALSE = false;
    public static final Boolean TRUE = true;

    /**
     * Modes select what saveDB does; in NONE mode it writes nothing.
     */
    private static final int DATABASE_MODE_NONE = 0;
    private static final int DATABASE_MODE_INSERT = 1;
    private static final int DATABASE_MODE_UPDATE = 2;
    private static final int DATABASE_MODE_DELETE = 3;

    /**
     * Type codes stored under "type"; a code with no matching case is skipped on load, on write
     * and on JSON import.
     */
    public static final int FIELD_TYPE_INT = 1;
    public static final int FIELD_TYPE_TEXT = 2;
    public static final int FIELD_TYPE_DATE = 3;
    private static final int FIELD_TYPE_BOOL = 4;
    public static final int FIELD_TYPE_FLOAT = 5;
    public static final int FIELD_TYPE_DOUBLE = 7;
    public static final int FIELD_TYPE_LONG = 8;

    /**
     * Set by the constructor, moved to UPDATE once the insert branch of saveDB has run, and to
     * DELETE by delete.
     */
    private int mode;
    /**
     * Handle used by the no-argument saveDB; it stays null for records built with the no-argument
     * constructor.
     */
    private SQLiteDatabase mDB = null;

    /**
     * Holds "name" for the table and "fields" for the ordered field list; that order defines the
     * cursor column positions read in loadValues.
     */
    private Bundle schema = new Bundle();

    /**
     * Working reference that each method walking the fields reloads from the schema first, so it
     * carries nothing between calls.
     */
    private ArrayList<Parcelable> fields;

    /**
     * Called from each constructor before any subclass field initializers run, so an
     * implementation can rely only on setTableName, setFields and addField, not on its own
     * instance fields.
     */
    abstract protected void createSchema();

    /**
     * Schema-only instance in NONE mode with no database handle; saveDB() on it writes nothing.
     */
    public DBBase(){
        mode = DATABASE_MODE_NONE;
        createSchema();
    }

    /**
     * New record in INSERT mode; nothing is written until saveDB is called.
     */
    public DBBase(SQLiteDatabase db){
        mode = DATABASE_MODE_INSERT;
        mDB = db;
        createSchema();
    }

    /**
     * Existing record in UPDATE mode, filled from the cursor's current row.
     */
    public DBBase(SQLiteDatabase db, Cursor c){
        mode = DATABASE_MODE_UPDATE;
        mDB = db;
        createSchema();
        loadValues(c);
    }


    /**
     * Column i of the cursor is read into field i, so the query must return columns in schema
     * order, as a SELECT * on the table built by create does. The cursor must already sit on a
     * row. A type with no case leaves its field without a value.
     */
    private void loadValues(Cursor c) {

        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++)
        {
            Bundle field = (Bundle)fields.get(i);
            switch (field.getInt("type"))
            {
                case FIELD_TYPE_INT:
                    field.putInt("value", c.getInt(i));
                    break;
                case FIELD_TYPE_TEXT:
                    field.putString("value", c.getString(i));
                    break;
                case FIELD_TYPE_FLOAT:
                    field.putFloat("value", c.getFloat(i));
                    break;
                case FIELD_TYPE_DOUBLE:
                    field.putDouble("value", c.getDouble(i));
                    break;
                case FIELD_TYPE_LONG:
                    field.putDouble("value", c.getLong(i));
                    break;
                case FIELD_TYPE_DATE:
                    Date date_result = Utils.getDateTimeFromString(c.getString(i));
                    field.putSerializable("value", date_result);
                    break;
                case FIELD_TYPE_BOOL:
                    // Any non-zero integer reads as true, so 1 and 2 both give true.
                    field.putBoolean("value", (c.getInt(i) != 0));
                    break;
            }
        }
    }


    /**
     * Forces INSERT mode so the next saveDB adds a row; it returns this so DatabaseManager can
     * hand back the record directly.
     */
    DBBase insert(){
        mode = DATABASE_MODE_INSERT;
        return this;
    }

    /**
     * Deletes by the current value of the auto-increment key; the mode stays DELETE, so later
     * saveDB calls issue the same delete again.
     */
    public void delete(){
        mode = DATABASE_MODE_DELETE;
        saveDB();
    }

    public void saveDB(){
       saveDB(mDB);
    }


    /**
     * Performs at most one write per call, chosen by mode. The blocks run in the order update,
     * insert, delete, so the switch to UPDATE at the end of the insert block does not also trigger
     * an update in the same call.
     */
    public void saveDB(SQLiteDatabase db){

        String table_name =  schema.getString("name");

        // These defaults apply when no field is flagged auto_increment_key, giving the where
        // clause id=0.
        int primary_key_value = 0;
        String primary_key_field = "id";

        // Key lookup for update and delete: the first flagged field wins, and a schema with no
        // field list aborts the save.
        if(mode != DATABASE_MODE_INSERT){
            fields = schema.getParcelableArrayList("fields");
            if(fields == null){
                return;
            }
            for(int i = 0; i < fields.size(); i++) {
                Bundle field = (Bundle)fields.get(i);
                if (field.getBoolean("auto_increment_key")) {
                    primary_key_field = field.getString("name");
                    primary_key_value = field.getInt("value");
                    break;
                }
            }
        }

        if(mode == DATABASE_MODE_UPDATE){

            // Updates include the key column, rewritten with its current value.
            ContentValues contentValues = values(FALSE);
            String strSQL =  primary_key_field + "=?";
            String[] whereArgs = new String[]{ String.valueOf(primary_key_value) };
            db.update(table_name, contentValues, strSQL, whereArgs);
        }

        if(mode == DATABASE_MODE_INSERT){

            fields = schema.getParcelableArrayList("fields");

            if(fields == null){
                return;
            }

            // The key is left out so that SQLite assigns it.
            ContentValues contentValues = values(TRUE);
            // The new row id is narrowed to int; SQLiteDatabase.insert returns -1 when the insert
            // fails, and that value is then stored as the key.
            primary_key_value = (int) db.insert(table_name, null, contentValues);

            for(int i = 0; i < fields.size(); i++){
                Bundle field = (Bundle)fields.get(i);
                if(field.getBoolean("auto_increment_key")){
                    int field_value =  field.getInt("value");
                    if(field_value != primary_key_value){
                        field.putInt("value", primary_key_value);
                    }
                    break;
                }
            }
            // Later saveDB calls update the row just inserted; for example, a record inserted as
            // id 12 is next saved with where id=12.
            mode = DATABASE_MODE_UPDATE;
        }

        if(mode == DATABASE_MODE_DELETE){

            String strSQL =  primary_key_field + "=?";
            String[] whereArgs = new String[]{ String.valueOf(primary_key_value) };
            db.delete(table_name, strSQL, whereArgs);
        }
    }

    /**
     * Only fields holding a "value" key are written. Fields never set or loaded are omitted, so an
     * insert leaves them to SQLite's column defaults and an update leaves them unchanged.
     */
    private ContentValues values(Boolean isInsert){
        ContentValues contentValues = new ContentValues();
        fields = schema.getParcelableArrayList("fields");
        if(fields == null){
            return contentValues;
        }

        for(int i = 0; i < fields.size(); i++) {

            Bundle field = (Bundle)fields.get(i);

            if(!field.containsKey("value")){
                continue;
            }

            // On insert the key is skipped even when it already holds a value.
            if(isInsert && field.getBoolean("auto_increment_key")){
                continue;
            }
            // setNull stores both is_null and a null value, so the containsKey check above passes
            // and the column is written as NULL; any typed setter clears the flag again.
            if(field.getBoolean("is_null")){
                contentValues.putNull(field.getString("name"));
                continue;
            }
            switch (field.getInt("type"))
            {
                case FIELD_TYPE_INT:
                    contentValues.put(field.getString("name"), field.getInt("value"));
                    break;
                case FIELD_TYPE_TEXT:
                    contentValues.put(field.getString("name"), field.getString("value"));
                    break;
                case FIELD_TYPE_FLOAT:
                    // If reading a float fails, the value is retried as a double; if both fail,
                    // the column is left out.
                    try {
                        contentValues.put(field.getString("name"), field.getFloat("value"));
                    }
                    catch (Exception err){
                        try {
                            contentValues.put(field.getString("name"), field.getDouble("value"));
                        }catch (Exception err2) {}
                    }
                    break;
                case FIELD_TYPE_DOUBLE:
                    contentValues.put(field.getString("name"), field.getDouble("value"));
                    break;
                case FIELD_TYPE_LONG:
                    // long values are held in the bundle as doubles
                    contentValues.put(field.getString("name"), (long) field.getDouble("value"));
                    break;
                case FIELD_TYPE_BOOL:
                    // ContentValues keeps the Boolean, and SQLite stores it as 1 or 0.
                    contentValues.put(field.getString("name"), field.getBoolean("value"));
                    break;
                case FIELD_TYPE_DATE:
                    Date date_result = (Date)field.getSerializable("value");
                    // Dates are written as text in the format Utils produces, and loadValues
                    // parses them back with Utils.
                    String dateString = Utils.getStringFromDateTime(date_result);
                    contentValues.put(field.getString("name"), dateString);
                    break;
            }
        }
        return contentValues;
    }

    protected void setTableName(String table_name) {
        schema.putString("name", table_name);
    }

    /**
     * Stores the list under "fields"; the cast is unchecked and relies on Bundle being a
     * Parcelable.
     */
    protected void setFields(ArrayList<Bundle> fields) {
        schema.putParcelableArrayList("fields", (ArrayList<? extends Parcelable>) fields);
    }

    protected static void addField(String name, int type, ArrayList<Bundle> fields) {
        addField(name, type, FALSE, FALSE, fields);
    }

    protected static void addField(String name, int type, Boolean auto_increment_key, ArrayList<Bundle> fields) {
        addField(name, type, auto_increment_key, FALSE, fields);
    }

    /**
     * Appends a field descriptor without a value; value and is_null are added later by the
     * setters, loadValues or setObject.
     */
    protected static void addField(String name, int type, Boolean auto_increment_key, Boolean is_index, ArrayList<Bundle> fields) {
        Bundle field = new Bundle();
        field.putInt("type", type);
        field.putString("name", name);
        field.putBoolean("auto_increment_key", auto_increment_key);
        field.putBoolean("is_index", is_index);
        fields.add(field);
    }


    /**
     * Runs the CREATE TABLE statement first and then each index statement, so the indexes find
     * their table.
     */
    public void create(SQLiteDatabase db){
        db.execSQL(getCreateSQL());
        createIndexes(db);
    }


    /**
     * Returns an empty string when the schema has no field list.
     */
    private String getCreateSQL(){
        fields = schema.getParcelableArrayList("fields");
        if(fields == null){
            return "";
        }
        return TableSchemaPolicy.createTableSql(schema.getString("name"), schemaFields(fields));
    }


    public void createIndexes(SQLiteDatabase db){
        fields = schema.getParcelableArrayList("fields");
        if(fields == null){
            return;
        }
        for(String strSQL : TableSchemaPolicy.indexSql(schema.getString("name"), schemaFields(fields))){
            db.execSQL(strSQL);
        }
    }

    /**
     * Copies each field's name, type, key flag and index flag, in schema order, into
     * TableSchemaPolicy.Field values; stored values are not carried over.
     */
    private static ArrayList<TableSchemaPolicy.Field> schemaFields(ArrayList<Parcelable> fields) {
        ArrayList<TableSchemaPolicy.Field> schemaFields = new ArrayList<>();
        for (Parcelable parcelable : fields) {
            Bundle field = (Bundle) parcelable;
            schemaFields.add(new TableSchemaPolicy.Field(
                    field.getString("name"),
                    field.getInt("type"),
                    field.getBoolean("auto_increment_key"),
                    field.getBoolean("is_index")
            ));
        }
        return schemaFields;
    }


    /**
     * Name matching here and in the typed accessors ignores case and stops at the first match; an
     * unknown name changes nothing.
     */
    public void setNull(String field_name){

        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                // A null String is stored so that values() finds a "value" key and then writes
                // NULL because is_null is set.
                field.putString("value", null);
                field.putBoolean("is_null", true);
                break;
            }
        }
    }

    /**
     * Returns 0 when no field matches or the schema has no fields; a matching field without an int
     * value also yields 0, Bundle's default.
     */
    public int getIntValue(String field_name) {

        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return 0;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                return field.getInt("value");
            }
        }
        return 0;
    }

    /**
     * Setting a value clears is_null, so a column that was set to null and is then given a value
     * is written normally again.
     */
    public void setIntValue(String field_name, int value) {
        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                field.putInt("value", value);
                field.putBoolean("is_null", false);
                break;
            }
        }
    }


    /**
     * Returns "" when no field matches, but a matching field with no value or a null value yields
     * null.
     */
    public String getStringValue(String field_name) {

        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return "";
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                return field.getString("value");
            }
        }
        return "";
    }

    public void setStringValue(String field_name, String value) {
        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                field.putString("value", value);
                field.putBoolean("is_null", false);
                break;
            }
        }
    }

    public float getFloatValue(String field_name) {

        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return 0;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                return field.getFloat("value");
            }
        }
        return 0;
    }

    public void setFloatValue(String field_name, float value) {
        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                field.putFloat("value", value);
                field.putBoolean("is_null", false);
                break;
            }
        }
    }

    /**
     * LONG fields are stored as doubles too, so this getter also reads them.
     */
    public double getDoubleValue(String field_name) {

        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return 0;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                return field.getDouble("value");
            }
        }
        return 0;
    }

    public void setDoubleValue(String field_name, double value) {
        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                field.putDouble("value", value);
                field.putBoolean("is_null", false);
                break;
            }
        }
    }

    /**
     * Takes a double because LONG fields are kept as doubles; setObject passes a long that widens
     * to double here.
     */
    public void setLongValue(String field_name, double value) {
        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                field.putDouble("value", value);
                field.putBoolean("is_null", false);
                break;
            }
        }
    }

    /**
     * Private, so dates enter only through setObject or loadValues.
     */
    private void setDateValue(String field_name, Date value) {
        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase(field_name))
            {
                field.putSerializable("value", value);
                field.putBoolean("is_null", false);
                break;
            }
        }
    }



    /**
     * Fills a field named udid, in any case, with a new unique name from Utils; a table without
     * such a field is left untouched.
     */
    public void createUID() {
        fields = schema.getParcelableArrayList("fields");

        if(fields == null){
            return;
        }

        for(int i = 0; i < fields.size(); i++) {
            Bundle field = (Bundle)fields.get(i);
            String name = field.getString("name");
            if(name != null && name.equalsIgnoreCase("udid"))
            {
                String uid = Utils.generateUniqueName();
                setStringValue(name, uid);
                break;
            }
        }
    }

    /**
     * Merges the JSON into the fields and writes them in the current mode through the stored
     * handle.
     */
    public void saveDB(JSONObject result) throws JSONException {
        setObject(result);
        saveDB();
    }


    /**
     * Copies values from JSON keys that exactly match field names; unlike the setters it calls,
     * this key lookup is case-sensitive. Absent keys keep their old values and JSON null becomes
     * setNull. A value of the wrong type makes the getter throw JSONException, leaving earlier
     * fields already updated.
     */
    public void setObject(JSONObject param) throws JSONException {
        fields = schema.getParcelableArrayList("fields");

        if(fields == null) {
            return;
        }

        for(int i = 0; i < fields.size(); i++){
            Bundle field = (Bundle)fields.get(i);
            String field_name = field.getString("name");
            if (!param.has(field_name)) {
                continue;
            }

            if(param.isNull(field_name)){
                setNull(field_name);
                continue;
            }

            int type = field.getInt("type");

            switch (type){
                case FIELD_TYPE_INT:
                    setIntValue(field_name, param.getInt(field_name));
                    break;
                case FIELD_TYPE_BOOL:
                    Object bool_value = param.get(field_name);
                    // Numbers are accepted as booleans, with 0 giving false and 1 or 2 giving
                    // true; any other value goes through JSONObject.getBoolean.
                    field.putBoolean("value", bool_value instanceof Number ? ((Number) bool_value).intValue() != 0 : param.getBoolean(field_name));
                    field.putBoolean("is_null", false);
                    break;
                case FIELD_TYPE_FLOAT:
                    setFloatValue(field_name, (float)param.getDouble(field_name));
                    break;
                case FIELD_TYPE_DOUBLE:
                    setDoubleValue(field_name, param.getDouble(field_name));
                    break;
                case FIELD_TYPE_LONG:
                    setLongValue(field_name, param.getLong(field_name));
                    break;
                case FIELD_TYPE_TEXT:
                    setStringValue(field_name,  param.getString(field_name));
                    break;
                case FIELD_TYPE_DATE:
                    // The text is parsed into a Date by Utils before it is stored.
                    Date date_result = Utils.getDateTimeFromString(param.getString(field_name));
                    setDateValue(field_name, date_result);
                    break;
            }
        }
    }
}
