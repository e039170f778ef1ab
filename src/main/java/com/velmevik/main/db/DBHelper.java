/*
 * Creates and migrates the app's local SQLite database through Android's SQLiteOpenHelper. A new
 * database file gets the current schema from onCreate: each table class creates its table, then
 * each creates its indexes, and finally the offline_spans table is added. An existing file with an
 * older stored version goes through onUpgrade, which asks DatabaseUpgradePlan for a list of steps
 * and runs the matching migration method for each step in that order. Each migration issues raw
 * SQL inside its own transaction, nested in the one SQLiteOpenHelper opens, and marks it
 * successful only after every statement has run.
 */
package com.velmevik.main.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velmevik.main.db.tables.Channels;
import com.velmevik.main.db.tables.ChannelsNum;
import com.velmevik.main.db.tables.ChannelsShow;
import com.velmevik.main.db.tables.Favorites;
import com.velmevik.main.db.tables.GroupsNum;
import com.velmevik.main.db.tables.GroupsShow;
import com.velmevik.main.db.tables.Helper;
import com.velmevik.main.db.tables.Images;
import com.velmevik.main.db.tables.Logs;
import com.velmevik.main.db.tables.NewChannels;
import com.velmevik.main.db.tables.Passwords;
import com.velmevik.main.db.tables.RecentChannels;
import com.velmevik.main.db.tables.RecentFilms;
import com.velmevik.main.db.tables.Settings;

/**
 * Owns one database file; the table classes it calls define the current schema, and the
 * runMigration methods change older files step by step toward it.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Schema version compared with the version stored in the file. When the file is older,
     * SQLiteOpenHelper calls onUpgrade with both numbers. For example, a file at 23 opened with 25
     * gives onUpgrade(db, 23, 25). Raising this value is what makes a newly added step run on
     * existing installs.
     */
    static final int DATABASE_VERSION = 25;
    /**
     * Changing this name would open a different, empty file, so onCreate would run there instead
     * of the old file being migrated.
     */
    private static final String DATABASE_NAME = "anyplayer2_tv_android_database.db";

    /**
     * Package-private, so only code in com.velmevik.main.db can build the helper. The file is not
     * opened here; SQLiteOpenHelper opens it on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the file has no schema yet, inside the transaction SQLiteOpenHelper opens
     * around it, so no migration runs for a fresh install. Every table is created before any
     * index, so each index statement finds its table already present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Таблицы
        new Channels().create(db);
        new Helper().create(db);
        new RecentChannels().create(db);
        new Settings().create(db);
        new Favorites().create(db);
        new Passwords().create(db);
        new Logs().create(db);
        new NewChannels().create(db);
        new Images().create(db);
        new RecentFilms().create(db);
        new ChannelsShow().create(db);
        new ChannelsNum().create(db);
        new GroupsShow().create(db);
        new GroupsNum().create(db);

        // Индексы
        new Channels().createIndexes(db);
        new Helper().createIndexes(db);
        new RecentChannels().createIndexes(db);
        new Settings().createIndexes(db);
        new Favorites().createIndexes(db);
        new Passwords().createIndexes(db);
        new Logs().createIndexes(db);
        new NewChannels().createIndexes(db);
        new Images().createIndexes(db);
        new RecentFilms().createIndexes(db);
        new ChannelsShow().createIndexes(db);
        new ChannelsNum().createIndexes(db);
        new GroupsShow().createIndexes(db);
        new GroupsNum().createIndexes(db);

        // Offline
        createOfflineTables(db, false);
    }

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the stored version is below
     * DATABASE_VERSION, and it records the new version only after this returns. If a migration
     * throws, the whole upgrade rolls back and the file stays at its old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("MyLogs", "onUpgrade(): version = " + oldVersion + " -> " + newVersion);

        // All schema changes go through the step list, so that one list decides which migrations
        // an old file needs.
        executeUpgradePlan(db, oldVersion, newVersion);
    }
    /**
     * Delegates to SQLiteOpenHelper.close, which closes the open database. It is synchronized on
     * the helper like the superclass method, so a close does not interleave with another thread
     * opening the file through the same helper.
     */
    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Runs the steps in the order forVersions returns them. The order matters because later
     * migrations copy columns that earlier ones added: 15_16 selects `locale` and `updated_at`,
     * which 14_15 and 12_13 added to RecentFilms. A step with no branch below falls into default
     * and changes nothing.
     */
    private void executeUpgradePlan(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DatabaseUpgradePlan.Step step : DatabaseUpgradePlan.forVersions(oldVersion, newVersion)) {
            switch (step) {
                case CREATE_OFFLINE_TABLES:
                    // Passes true so offline_spans is created in its own nested transaction, while
                    // onCreate passes false.
                    createOfflineTables(db, true);
                    break;
                case MIGRATION_1_TO_2:
                    runMigration_1_2(db);
                    break;
                case MIGRATION_2_TO_3:
                    runMigration_2_3(db);
                    break;
                case MIGRATION_3_TO_4:
                    runMigration_3_4(db);
                    break;
                case MIGRATION_4_TO_5:
                    runMigration_4_5(db);
                    break;
                case MIGRATION_5_TO_6:
                    runMigration_5_6(db);
                    break;
                case MIGRATION_6_TO_7:
                    runMigration_6_7(db);
                    break;
                case MIGRATION_7_TO_8:
                    runMigration_7_8(db);
                    break;
                case MIGRATION_8_TO_9:
                    runMigration_8_9(db);
                    break;
                case MIGRATION_9_TO_10:
                    runMigration_9_10(db);
                    break;
                case MIGRATION_10_TO_11:
                    runMigration_10_11(db);
                    break;
                case MIGRATION_11_TO_12:
                    runMigration_11_12(db);
                    break;
                case MIGRATION_12_TO_13:
                    runMigration_12_13(db);
                    break;
                case MIGRATION_13_TO_14:
                    runMigration_13_14(db);
                    break;
                case MIGRATION_14_TO_15:
                    runMigration_14_15(db);
                    break;
                case MIGRATION_15_TO_16:
                    runMigration_15_16(db);
                    break;
                case MIGRATION_16_TO_17:
                    runMigration_16_17(db);
                    break;
                case MIGRATION_18_TO_19:
                    runMigration_18_19(db);
                    break;
                case MIGRATION_19_TO_20:
                    runMigration_19_20(db);
                    break;
                case MIGRATION_20_TO_21:
                    runMigration_20_21(db);
                    break;
                case MIGRATION_21_TO_22:
                    runMigration_21_22(db);
                    break;
                case MIGRATION_22_TO_23:
                    runMigration_22_23(db);
                    break;
                case MIGRATION_23_TO_24:
                    runMigration_23_24(db);
                    break;
                // Steps without a case here are skipped silently, so a new step value needs its
                // own case to have any effect.
                default:
                    break;
            }
        }
    }

    /*
    * 1 - 2:
    * Добавляем таблицу - NewChannels":  см. класс NewChannels
    * */
    private void runMigration_1_2(SQLiteDatabase db) {

        try {
            Log.i("MyLogs", "runMigration_1_2() -> start");
            // This transaction nests inside the upgrade transaction. When the outer one ends, the
            // nested work is committed or rolled back together with it.
            db.beginTransaction();

            // Добавлеяем таблицу - NewChannels
            db.execSQL("CREATE TABLE IF NOT EXISTS NewChannels (" +
                    "`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `c_group` text, `title` text, `url` text, `iconUrl` text, `tvg_rec` integer" +
                    ", `catchup_days` integer, `catchup_type` text" +
                    ", `recent` integer, `checked` integer, `selected` integer, `num` integer" +
                    ");");

            // Index on the channel id, so lookups of a channel in NewChannels by `id` can use it
            // instead of scanning every row.
            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON NewChannels(`id`)");

            Log.i("MyLogs", "runMigration_1_2() -> db.setTransactionSuccessful()");
            // Without this mark, endTransaction rolls the nested block back, and that rolls back
            // the surrounding upgrade too.
            db.setTransactionSuccessful();

        } finally {
            // Runs whether or not a statement threw, so the nested transaction is always closed
            // before control returns or the exception leaves the method.
            db.endTransaction();
        }
    }

    /*
     * 2 - 3:
     * Добавляем таблицу - картинки каналов : Images
     */
    private void runMigration_2_3(SQLiteDatabase db) {

        try {
            Log.i("MyLogs", "runMigration_2_3() -> start");
            db.beginTransaction();

            // IF NOT EXISTS makes this a no-op when an Images table already exists, which keeps
            // whatever columns that table already has.
            db.execSQL("CREATE TABLE IF NOT EXISTS Images (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `filename` text, `downloaded` integer" +
                    ");");

            // Lookup index on the image owner `id`; its name differs from the `id` index that 1_2
            // created.
            db.execSQL("CREATE INDEX IF NOT EXISTS `images_id` ON Images(`id`)");

            Log.i("MyLogs", "runMigration_2_3() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    /**
     * Adds single-column indexes on TVPrograms channel_id, start and stop, and on channel_id in
     * Passwords and Favorites. Each statement does nothing when an index of that name already
     * exists.
     */
    private void runMigration_3_4(SQLiteDatabase db) {

        try {

            db.beginTransaction();

            db.execSQL("CREATE INDEX IF NOT EXISTS `channel_id` ON TVPrograms(`channel_id`)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `start` ON TVPrograms(`start`)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `stop` ON TVPrograms(`stop`)");

            db.execSQL("CREATE INDEX IF NOT EXISTS `passwords_channel_id` ON Passwords(`channel_id`)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `favorites_channel_id` ON Favorites(`channel_id`)");

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    private void runMigration_4_5(SQLiteDatabase db) {

        try {
            db.beginTransaction();

            // Composite index in column order (channel_id, start, stop): a query that filters on
            // one channel and then a start/stop range can use this single index.
            db.execSQL("CREATE INDEX IF NOT EXISTS `m_index` ON TVPrograms(`channel_id`, `start`, `stop`)");

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    /**
     * ALTER TABLE ADD COLUMN leaves the new column NULL in every existing row. Readers must
     * therefore handle NULL for stub, tv_updated_at and dt_ms on rows written before this step.
     */
    private void runMigration_5_6(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_5_6() -> start");
            db.beginTransaction();

            db.execSQL("ALTER TABLE TVPrograms ADD COLUMN `stub` integer;");
            db.execSQL("ALTER TABLE Channels ADD COLUMN `tv_updated_at` long;");
            db.execSQL("ALTER TABLE Passwords ADD COLUMN `dt_ms` long;");

            Log.i("MyLogs", "runMigration_5_6() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    /**
     * Opens and commits an empty nested transaction, so the schema is the same before and after
     * this step.
     */
    private void runMigration_6_7(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_5_6() -> start");
            db.beginTransaction();

            Log.i("MyLogs", "runMigration_5_6() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    /*
        7 -> 8:  Recent Films
     */
    private void runMigration_7_8(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_7_8() -> start");
            db.beginTransaction();

            // Builds RecentFilms only when no table of that name exists; an existing one keeps its
            // columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS RecentFilms (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `title` text, `season` text, `name` text, `dt_ms` long, `duration` long" +
                    ");");

            // Index on title, used for looking up a film's entry by its title.
            db.execSQL("CREATE INDEX IF NOT EXISTS `title` ON RecentFilms(`title`)");

            Log.i("MyLogs", "runMigration_7_8() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    private void runMigration_8_9(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_8_9() -> start");
            db.beginTransaction();

            // Existing Images rows get NULL in `url`. The index that follows lets lookups by url
            // avoid a full scan.
            db.execSQL("ALTER TABLE Images ADD COLUMN `url` Text;");
            db.execSQL("CREATE INDEX IF NOT EXISTS `url` ON Images(`url`)");

            Log.i("MyLogs", "runMigration_8_9() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    private void runMigration_9_10(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_9_10() -> start");
            // The DROP below has no IF EXISTS, so RecentFilms must already exist. Otherwise
            // execSQL throws, the finally ends the block unmarked and the exception leaves
            // onUpgrade. Dropping discards every saved film row; the rebuilt table starts empty.
            db.beginTransaction();

            // DROP TABLE RecentFilms
            db.execSQL("DROP TABLE RecentFilms;");

            // Таблица
            db.execSQL("CREATE TABLE IF NOT EXISTS RecentFilms (" +
                    "`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `title` text, `url` text, `poster` text, `stream_url` text, `length` text" +
                    ", `season` text, `season_num` integer, `episode` text, `episode_num` integer" +
                    ", `dt_ms` long, `duration` long" +
                    ");");

            // Индексы
            db.execSQL("CREATE INDEX IF NOT EXISTS `m_index` ON RecentFilms(`title`, `season`, `episode`)");

            // SerialItems
            db.execSQL("CREATE TABLE IF NOT EXISTS SerialItems (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `name` text, `poster` text, `url` text" +
                    ", `year` text, `genres` text, `rating` text, `countries` text, `director` text" +
                    ", `actors` text, `description` text, `age` text" +
                    ");");

            // SerialItems is new here; rows are found by `name` through this index.
            db.execSQL("CREATE INDEX IF NOT EXISTS `name` ON SerialItems(`name`)");

            Log.i("MyLogs", "runMigration_9_10() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    /**
     * Drops and rebuilds both tables. RecentFilms gets the same columns, with url moved before
     * title, and SerialItems loses its url column. Every row in both tables is discarded, and both
     * DROPs need the tables to exist.
     */
    private void runMigration_10_11(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_10_11() -> start");
            db.beginTransaction();

            // DROP TABLE RecentFilms
            db.execSQL("DROP TABLE RecentFilms;");
            db.execSQL("DROP TABLE SerialItems;");

            // Таблица
            db.execSQL("CREATE TABLE IF NOT EXISTS RecentFilms (" +
                    "`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `url` text, `title` text, `poster` text, `stream_url` text, `length` text" +
                    ", `season` text, `season_num` integer, `episode` text, `episode_num` integer" +
                    ", `dt_ms` long, `duration` long" +
                    ");");

            // Индексы
            db.execSQL("CREATE INDEX IF NOT EXISTS `m_index` ON RecentFilms(`title`, `season`, `episode`)");

            // SerialItems
            db.execSQL("CREATE TABLE IF NOT EXISTS SerialItems (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `name` text, `poster` text" +
                    ", `year` text, `genres` text, `rating` text, `countries` text, `director` text" +
                    ", `actors` text, `description` text, `age` text" +
                    ");");

            // Recreates the name index, which the DROP of SerialItems just above removed along
            // with its table.
            db.execSQL("CREATE INDEX IF NOT EXISTS `name` ON SerialItems(`name`)");

            Log.i("MyLogs", "runMigration_10_11() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same drop-and-rebuild as 10_11, but RecentFilms gains a `viewed` integer column. SerialItems
     * comes back with the same columns, and rows in both tables are lost again.
     */
    private void runMigration_11_12(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_11_12() -> start");
            db.beginTransaction();

            // DROP TABLE RecentFilms
            db.execSQL("DROP TABLE RecentFilms;");
            // SerialItems must exist here, as it does after 10_11 has recreated it.
            db.execSQL("DROP TABLE SerialItems;");

            // Таблица
            db.execSQL("CREATE TABLE IF NOT EXISTS RecentFilms (" +
                    "`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `url` text, `title` text, `poster` text, `stream_url` text, `length` text" +
                    ", `season` text, `season_num` integer, `episode` text, `episode_num` integer" +
                    ", `dt_ms` long, `duration` long, `viewed` integer" +
                    ");");

            // Индексы
            db.execSQL("CREATE INDEX IF NOT EXISTS `m_index` ON RecentFilms(`title`, `season`, `episode`)");

            // SerialItems
            db.execSQL("CREATE TABLE IF NOT EXISTS SerialItems (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `name` text, `poster` text" +
                    ", `year` text, `genres` text, `rating` text, `countries` text, `director` text" +
                    ", `actors` text, `description` text, `age` text" +
                    ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS `name` ON SerialItems(`name`)");

            Log.i("MyLogs", "runMigration_11_12() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    /**
     * Renames column iconUrl to icon_url in Channels and NewChannels by rebuilding each table: a
     * _tmp table with the new column name is filled by INSERT ... SELECT, the old table is dropped
     * and the copy is renamed. pk is copied explicitly, so a channel stored with pk 7 still has pk
     * 7 afterwards, and AUTOINCREMENT keeps counting above the largest copied key.
     */
    private void runMigration_12_13(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_12_13() -> start");
            db.beginTransaction();

            // Existing RecentFilms rows get NULL in updated_at.
            db.execSQL("ALTER TABLE RecentFilms ADD COLUMN `updated_at` long;");

            // Таблица
            db.execSQL("CREATE TABLE IF NOT EXISTS Channels_tmp (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL, `id` integer, `c_group` text, `title` text, `url` text, `icon_url` text" +
                    ", `tvg_rec` integer, `catchup_days` integer, `catchup_type` text" +
                    ", `recent` integer, `checked` integer, `selected` integer" +
                    ", `num` integer);");

            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON Channels_tmp(`id`)");
            // Columns pair up by position between the two lists, so the sixth selected column,
            // iconUrl, lands in the sixth target column, icon_url. Both lists must stay in the
            // same order, or values end up in the wrong columns.
            db.execSQL("INSERT INTO Channels_tmp (`pk`, `id`, `c_group`, `title`, `url`, `icon_url`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`" +
                    ", `recent`, `checked`, `selected`" +
                    ", `num`) SELECT `pk`, `id`, `c_group`, `title`, `url`, `iconUrl`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`" +
                    ", `recent`, `checked`, `selected`" +
                    ", `num` FROM Channels;");
            // The old table must be dropped before the rename, because the target name has to be
            // free.
            db.execSQL("DROP TABLE Channels;");
            // After the rename, Channels has the same rows as before under the new column name.
            db.execSQL("ALTER TABLE Channels_tmp RENAME TO Channels;");

            // Таблица
            db.execSQL("CREATE TABLE IF NOT EXISTS NewChannels_tmp (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL, `id` integer, `c_group` text, `title` text, `url` text, `icon_url` text" +
                    ", `tvg_rec` integer, `catchup_days` integer, `catchup_type` text" +
                    ", `recent` integer, `checked` integer, `selected` integer" +
                    ", `num` integer);");

            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON NewChannels_tmp(`id`)");
            // Same positional copy for NewChannels, mapping iconUrl into icon_url and keeping each
            // pk.
            db.execSQL("INSERT INTO NewChannels_tmp (`pk`, `id`, `c_group`, `title`, `url`, `icon_url`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`" +
                    ", `recent`, `checked`, `selected`" +
                    ", `num`) SELECT `pk`, `id`, `c_group`, `title`, `url`, `iconUrl`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`" +
                    ", `recent`, `checked`, `selected`" +
                    ", `num` FROM NewChannels;");
            db.execSQL("DROP TABLE NewChannels;");
            // From here on both channel tables use icon_url, which later migrations select by that
            // name.
            db.execSQL("ALTER TABLE NewChannels_tmp RENAME TO NewChannels;");

            Log.i("MyLogs", "runMigration_12_13() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    private void runMigration_13_14(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_13_14() -> start");
            db.beginTransaction();

            // Existing rows get NULL in restriction.
            db.execSQL("ALTER TABLE RecentFilms ADD COLUMN `restriction` integer;");

            Log.i("MyLogs", "runMigration_13_14() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    private void runMigration_14_15(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_14_15() -> start");
            db.beginTransaction();

            // Existing rows get NULL in locale; 15_16 later copies this column forward.
            db.execSQL("ALTER TABLE RecentFilms ADD COLUMN `locale` text;");

            Log.i("MyLogs", "runMigration_14_15() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
    /**
     * Rebuilds RecentFilms and keeps its rows. The new table has no `restriction` column, so those
     * values are lost. It adds `age`, which the copy does not list, so every carried row has age
     * NULL. SerialItems is then dropped and not recreated.
     */
    private void runMigration_15_16(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_15_16() -> start");
            db.beginTransaction();

            // Таблица
            db.execSQL("CREATE TABLE IF NOT EXISTS RecentFilms_tmp (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `url` text" +
                    ", `title` text, `poster` text, `stream_url` text, `length` text" +
                    ", `season` text, `season_num` integer" +
                    ", `episode` text, `episode_num` integer" +
                    ", `dt_ms` long, `duration` long" +
                    ", `viewed` integer" +
                    ", `age` text" +
                    ", `locale` text" +
                    ", `updated_at` long" +
                    ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON RecentFilms_tmp(`id`)");
            // Copies 16 of the new table's 17 columns; `age` is left out of both lists, so it is
            // NULL on every copied row.
            db.execSQL("INSERT INTO RecentFilms_tmp (`pk`, `id`, `url`" +
                    ", `title`, `poster`, `stream_url`, `length`" +
                    ", `season`, `season_num`" +
                    ", `episode`, `episode_num`" +
                    ", `dt_ms`, `duration`" +
                    ", `viewed`" +
                    ", `locale`" +
                    ", `updated_at`) SELECT `pk`, `id`, `url`" +
                    ", `title`, `poster`, `stream_url`, `length`" +
                    ", `season`, `season_num`" +
                    ", `episode`, `episode_num`" +
                    ", `dt_ms`, `duration`" +
                    ", `viewed`" +
                    ", `locale`" +
                    ", `updated_at` FROM RecentFilms;");
            db.execSQL("DROP TABLE RecentFilms;");
            // Indexes created on RecentFilms_tmp stay attached to the table under its new name.
            db.execSQL("ALTER TABLE RecentFilms_tmp RENAME TO RecentFilms;");

            // SerialItems must exist for this DROP; after it, no step shown here creates the table
            // again.
            db.execSQL("DROP TABLE SerialItems;");

            Log.i("MyLogs", "runMigration_15_16() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds RecentFilms without the season and episode text columns, keeping only season_num
     * and episode_num. It adds `progress`, which is not copied and so starts NULL on every carried
     * row. `age` is now copied because 15_16 created it.
     */
    private void runMigration_16_17(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_16_17() -> start");
            db.beginTransaction();

            // Таблица
            db.execSQL("CREATE TABLE IF NOT EXISTS RecentFilms_tmp (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `title` text, `url` text, `poster` text, `stream_url` text, `length` text" +
                    ", `season_num` integer, `episode_num` integer" +
                    ", `duration` long, `progress` float, `viewed` integer" +
                    ", `updated_at` long" +
                    ", `age` text, `locale` text, `dt_ms` long" +
                    ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON RecentFilms_tmp(`id`)");
            // The target and source lists name the same 15 columns in the same order, so every
            // kept value stays in its own column.
            db.execSQL("INSERT INTO RecentFilms_tmp (`pk`, `id`, `title`, `url`, `poster`, `stream_url`, `length`" +
                    ", `season_num`, `episode_num`" +
                    ", `duration`, `viewed`" +
                    ", `updated_at`" +
                    ", `age`, `locale`, `dt_ms`) SELECT `pk`, `id`, `title`, `url`, `poster`, `stream_url`, `length`" +
                    ", `season_num`, `episode_num`" +
                    ", `duration`, `viewed`" +
                    ", `updated_at`" +
                    ", `age`, `locale`, `dt_ms` FROM RecentFilms;");
            db.execSQL("DROP TABLE RecentFilms;");
            db.execSQL("ALTER TABLE RecentFilms_tmp RENAME TO RecentFilms;");

            Log.i("MyLogs", "runMigration_16_17() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates Groups, with a show flag and num per group, and rebuilds Channels without `selected`
     * and with a new `show` column. `show` is missing from both copy lists, so it is NULL on every
     * carried channel, while `num` is copied.
     */
    private void runMigration_18_19(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_18_19() -> start");
            db.beginTransaction();

            // IF NOT EXISTS leaves an existing Groups table unchanged; 20_21 later drops this
            // table.
            db.execSQL("CREATE TABLE IF NOT EXISTS Groups (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL, `id` integer, `title` text, `show` integer, `num` integer);");
            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON Groups(`id`)");

            // Channels
            db.execSQL("CREATE TABLE IF NOT EXISTS Channels_tmp (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL, `id` integer, `c_group` text, `title` text, `url` text, `icon_url` text" +
                    ", `tvg_rec` integer, `catchup_days` integer, `catchup_type` text" +
                    ", `recent` integer, `checked` integer" +
                    ", `show` integer, `num` integer" +
                    ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON Channels_tmp(`id`)");
            // Copies 12 columns by position; show is left out, so it is NULL on every copied row.
            db.execSQL("INSERT INTO Channels_tmp (`pk`, `id`, `c_group`, `title`, `url`, `icon_url`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`" +
                    ", `recent`, `checked`" +
                    ", `num`) SELECT `pk`, `id`, `c_group`, `title`, `url`, `icon_url`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`" +
                    ", `recent`, `checked`" +
                    ", `num` FROM Channels;");
            db.execSQL("DROP TABLE Channels;");
            // Channels now has a `show` column, which 19_20 copies forward.
            db.execSQL("ALTER TABLE Channels_tmp RENAME TO Channels;");


            Log.i("MyLogs", "runMigration_18_19() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds Channels without `recent` and `checked`, carrying show and num forward. It then
     * drops NewChannels and recreates it with only nine channel columns, so every NewChannels row
     * is lost.
     */
    private void runMigration_19_20(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_19_20() -> start");
            db.beginTransaction();

            // Channels
            db.execSQL("CREATE TABLE IF NOT EXISTS Channels_tmp (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL, `id` integer, `c_group` text, `title` text, `url` text, `icon_url` text" +
                    ", `tvg_rec` integer, `catchup_days` integer, `catchup_type` text" +
                    ", `show` integer, `num` integer" +
                    ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON Channels_tmp(`id`)");
            // show and num come from the columns that 18_19 put in Channels.
            db.execSQL("INSERT INTO Channels_tmp (`pk`, `id`, `c_group`, `title`, `url`, `icon_url`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`" +
                    ", `show`, `num`) SELECT `pk`, `id`, `c_group`, `title`, `url`, `icon_url`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`" +
                    ", `show`, `num` FROM Channels;");
            db.execSQL("DROP TABLE Channels;");
            db.execSQL("ALTER TABLE Channels_tmp RENAME TO Channels;");

            // NewChannels
            db.execSQL("DROP TABLE NewChannels;");
            // The NewChannels table created here starts empty; the old rows went with the DROP
            // above.
            db.execSQL("CREATE TABLE IF NOT EXISTS NewChannels (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `c_group` text, `title` text, `url` text, `icon_url` text" +
                    ", `tvg_rec` integer, `catchup_days` integer, `catchup_type` text" +
                    ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON NewChannels(`id`)");

            Log.i("MyLogs", "runMigration_19_20() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves per-channel show and num out of Channels into ChannelsShow and ChannelsNum, keyed by
     * channel `id`. Groups is replaced by GroupsShow and GroupsNum, keyed by group title. No old
     * show or num value is copied, so the four new tables start empty and the Groups rows are
     * gone.
     */
    private void runMigration_20_21(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_20_21() -> start");
            db.beginTransaction();

            // Channels
            db.execSQL("CREATE TABLE IF NOT EXISTS Channels_tmp (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL, `id` integer, `c_group` text, `title` text, `url` text, `icon_url` text" +
                    ", `tvg_rec` integer, `catchup_days` integer, `catchup_type` text" +
                    ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON Channels_tmp(`id`)");
            // Copies only the nine columns that remain; show and num are dropped with the old
            // table.
            db.execSQL("INSERT INTO Channels_tmp (`pk`, `id`, `c_group`, `title`, `url`, `icon_url`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type`) SELECT `pk`, `id`, `c_group`, `title`, `url`, `icon_url`" +
                    ", `tvg_rec`, `catchup_days`, `catchup_type` FROM Channels;");
            db.execSQL("DROP TABLE Channels;");
            db.execSQL("ALTER TABLE Channels_tmp RENAME TO Channels;");

            // ChannelsShow
            db.execSQL("CREATE TABLE IF NOT EXISTS ChannelsShow (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `show` integer" +
                    ");");
            // Rows in ChannelsShow are found by channel id; the table holds one show flag per row.
            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON ChannelsShow(`id`)");

            // ChannelsNum
            db.execSQL("CREATE TABLE IF NOT EXISTS ChannelsNum (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `num` integer" +
                    ");");
            // ChannelsNum pairs a channel id with its number, so numbering no longer lives in
            // Channels.
            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON ChannelsNum(`id`)");

            // Удалим Groups
            db.execSQL("DROP TABLE Groups;");

            // GroupsShow
            db.execSQL("CREATE TABLE IF NOT EXISTS GroupsShow (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `title` text, `show` integer" +
                    ");");
            // GroupsShow identifies a group by its title text, not by a numeric id as Groups did.
            db.execSQL("CREATE INDEX IF NOT EXISTS `title` ON GroupsShow(`title`)");

            // GroupsNum
            db.execSQL("CREATE TABLE IF NOT EXISTS GroupsNum (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `title` text, `num` integer" +
                    ");");
            // GroupsNum also keys groups by title, which matches GroupsShow.
            db.execSQL("CREATE INDEX IF NOT EXISTS `title` ON GroupsNum(`title`)");

            Log.i("MyLogs", "runMigration_20_21() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a `time` column with declared type datetime to Logs; existing log rows get NULL.
     */
    private void runMigration_21_22(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_21_22() -> start");
            db.beginTransaction();

            // Logs
            db.execSQL("ALTER TABLE Logs ADD COLUMN `time` datetime;");

            Log.i("MyLogs", "runMigration_20_21() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds Logs so `time` is declared text instead of datetime. Values pass through the new
     * column's text affinity, so a number stored in time is kept as its text form.
     */
    private void runMigration_22_23(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_22_23() -> start");
            db.beginTransaction();

            // Logs
            db.execSQL("CREATE TABLE IF NOT EXISTS Logs_tmp (`pk` integer PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ", `id` integer, `time` text, `text` text" +
                    ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON Logs_tmp(`id`)");
            // Copies the four columns the new table has, pk included, so each log row keeps its
            // key.
            db.execSQL("INSERT INTO Logs_tmp (`pk`, `id`, `time`, `text`) SELECT `pk`, `id`, `time`, `text` FROM Logs;");
            db.execSQL("DROP TABLE Logs;");
            // The index made on Logs_tmp moves with the table under the name Logs.
            db.execSQL("ALTER TABLE Logs_tmp RENAME TO Logs;");

            Log.i("MyLogs", "runMigration_22_23() -> db.setTransactionSuccessful()");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds `video_time` to RecentFilms, NULL on existing rows. This migration catches any
     * exception: the message is logged and not rethrown, so onUpgrade goes on with the next step.
     * setTransactionSuccessful is skipped on failure, so this nested block ends unmarked.
     */
    private void runMigration_23_24(SQLiteDatabase db) {

        try {

            Log.i("MyLogs", "runMigration_23_24() -> start");
            db.beginTransaction();

            // RecentFilms -> video_time
            db.execSQL("ALTER TABLE RecentFilms ADD COLUMN `video_time` long;");

            // Marked before the log call, so the transaction counts as successful even if the
            // logging line were to fail.
            db.setTransactionSuccessful();
            Log.i("MyLogs", "runMigration_23_24() -> db.setTransactionSuccessful()");

        } catch (Exception ex) {

            // Only the message is logged; the exception itself goes no further than this method.
            Log.e("MyLogs", "runMigration_23_24() -> ex = " + ex.getMessage());

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates offline_spans, which stores a span_key with a position and a media_position, plus an
     * index on `id`. The flag decides whether this method opens its own nested transaction:
     * onCreate passes false, so the statements run directly in the helper's transaction, and the
     * upgrade step passes true. Both statements use IF NOT EXISTS, so running this on a file that
     * already has the table changes nothing. The flag must not be null, because each check unboxes
     * it.
     */
    private void createOfflineTables(SQLiteDatabase db, Boolean transaction) {

        try {

            if (transaction) {
                db.beginTransaction();
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS offline_spans (`id` integer PRIMARY KEY AUTOINCREMENT NOT NULL, span_key text, position long, media_position long);");

            db.execSQL("CREATE INDEX IF NOT EXISTS `id` ON offline_spans(`id`)");

            if (transaction) {
                db.setTransactionSuccessful();
            }

        } finally {
            // Ends only a transaction this method began; with false, the caller's transaction
            // stays open for the caller to finish.
            if (transaction) {
                db.endTransaction();
            }
        }
    }
}
