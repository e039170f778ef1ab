/*
 * Turns a list of column descriptions into SQL text: one create table statement with backquoted
 * names and one create index statement for each indexed field. columnSql maps each Field's type
 * code to a column definition, and createTableSql joins the results with commas. A field whose
 * type code has no mapping is left out of the table, but indexSql still emits its index.
 */
package com.velmevik.main.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TableSchemaPolicy {
    /**
     * These are the codes Field.type is matched against; 6 and any other unlisted value make
     * columnSql return null.
     */
    private static final int TYPE_INT = 1;
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_DATE = 3;
    private static final int TYPE_BOOL = 4;
    private static final int TYPE_FLOAT = 5;
    private static final int TYPE_DOUBLE = 7;
    private static final int TYPE_LONG = 8;

    private TableSchemaPolicy() {
    }

    /**
     * Example: table T with (id, TYPE_INT, key) and (name, TYPE_TEXT, no key) gives create table
     * `T` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` text). If the field list is
     * empty, or no field's type maps, the parentheses are left empty.
     */
    public static String createTableSql(String table, List<Field> fields) {
        List<String> columns = new ArrayList<String>();
        for (Field field : fields) {
            String column = columnSql(field);
            if (column != null) {
                columns.add(column);
            }
        }
        return "create table `" + table + "` (" + join(columns) + ")";
    }

    public static List<String> indexSql(String table, List<Field> fields) {
        List<String> indexes = new ArrayList<String>();
        for (Field field : fields) {
            if (field.index) {
                // The index is named after the table and the column and is not backquoted. IF NOT
                // EXISTS lets the statement run again without failing.
                indexes.add("CREATE INDEX IF NOT EXISTS "
                        + table + "_" + field.name + " ON " + table + "(" + field.name + ")");
            }
        }
        return Collections.unmodifiableList(indexes);
    }

    /**
     * AUTOINCREMENT and NOT NULL are added only for TYPE_INT with the key flag. TYPE_DATE ignores
     * the flag, and every other mapped type adds a plain primary key.
     */
    private static String columnSql(Field field) {
        switch (field.type) {
            case TYPE_INT:
                if (field.autoIncrementKey) {
                    return "`" + field.name + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
                }
                return "`" + field.name + "` integer";
            case TYPE_TEXT:
                return "`" + field.name + "` text" + (field.autoIncrementKey ? " primary key" : "");
            case TYPE_DATE:
                return "`" + field.name + "` datetime";
            case TYPE_BOOL:
                return "`" + field.name + "` integer" + (field.autoIncrementKey ? " primary key" : "");
            case TYPE_FLOAT:
                return "`" + field.name + "` float" + (field.autoIncrementKey ? " primary key" : "");
            case TYPE_DOUBLE:
                return "`" + field.name + "` double" + (field.autoIncrementKey ? " primary key" : "");
            case TYPE_LONG:
                return "`" + field.name + "` long" + (field.autoIncrementKey ? " primary key" : "");
            default:
                return null;
        }
    }

    /**
     * Adds ", " only when something is already written, so separators fall between entries; an
     * empty list gives an empty string.
     */
    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value);
        }
        return builder.toString();
    }

    public static final class Field {
        private final String name;
        private final int type;
        private final boolean autoIncrementKey;
        private final boolean index;

        public Field(String name, int type, boolean autoIncrementKey, boolean index) {
            this.name = name;
            this.type = type;
            this.autoIncrementKey = autoIncrementKey;
            this.index = index;
        }
    }
}
