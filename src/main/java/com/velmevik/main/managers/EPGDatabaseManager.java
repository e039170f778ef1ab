/*
 * Keeps one on-device SQLite EPG database up to date and open for queries. A lazily created
 * singleton sends HEAD requests to the source URLs and builds a change stamp from the response.
 * When that stamp differs from the saved one, or a refresh was requested, it downloads a zip,
 * extracts it, then migrates, validates and swaps the new file into place before reopening it. On
 * failure it moves on to the next URL in order. The isLoading and isChecking flags stop downloads
 * and checks from overlapping, and errors reach the static callback only when no database file
 * existed before the download. Listeners learn of results through local broadcasts.
 */
package com.velmevik.main.managers;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.TVProgramItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class EPGDatabaseManager {

    public final static String TAG = "EPGDatabaseManager";

    /**
     * The only caller is loadDB, once every source has failed and there was no database file when
     * that download began.
     */
    public interface IEPGDatabaseManagerCallback {
        void onEPGError(String error);
        void onEPGNoInternet();
    }

    /**
     * Created on the first call to shared and reused afterwards.
     */
    public static EPGDatabaseManager self = null;

    /**
     * Each non-null argument to shared replaces this, so the most recent listener gets the errors;
     * a null argument keeps the previous listener.
     */
    private static IEPGDatabaseManagerCallback callback;

    public static EPGDatabaseManager shared(IEPGDatabaseManagerCallback _callback) {
        if (_callback != null)
            callback = _callback;

        if (self == null) {
            self = new EPGDatabaseManager();
        }
        return self;
    }


    /**
     * True from the start of a download until its callback finishes; loadDB drops any call made
     * while it is set rather than queuing it.
     */
    private boolean isLoading = false;
    /**
     * Set for the whole HEAD-request chain, so checkForUpdates skips a periodic run while a check
     * is still pending.
     */
    private boolean isChecking = false;
    /**
     * Makes a check failure get logged only once for the lifetime of this instance.
     */
    private boolean isSendError;
    /**
     * Set by clearEPG and cleared only after a download installs successfully, so it forces
     * downloads until one succeeds.
     */
    private boolean isRefreshRequested;
    /**
     * Keeps startLoop registering the periodic participant only once.
     */
    private boolean isLoopStarted;

    EPGDatabaseManager() {
    }

    /**
     * Deletes nothing; the flag makes firstLoad and the next check download again even when the
     * stamp has not changed.
     */
    public void clearEPG() {
        isRefreshRequested = true;
    }

    /**
     * With an empty source list it does nothing. Otherwise it registers the periodic check (once)
     * and then does the initial open-or-check.
     */
    public void updateEPG() {
        List<String> urls = EpgSourcePolicy.urls();
        if (urls.isEmpty()) {
            L.log(TAG, "updateEPG(): Error! : urls size = 0 : -> return", "EPG", 4);
            return;
        }
        L.log(TAG, "updateEPG(): archive = " + EpgSourcePolicy.archiveUrl(), "EPG");
        startLoop(urls);
        firstLoad(urls);
    }

    private void firstLoad(List<String> urls) {
        // Holds the time in milliseconds of the last successful install, written by loadDB; a
        // missing or empty value counts as 0.
        String epgDBDtStr = Project.getProject().getDBManager().getSettingsValue("epg_db_dt_ver6");
        long epgDbDt = Utils.isEmpty(epgDBDtStr) ? 0 : Long.parseLong(epgDBDtStr);
        // Any existing file is opened first so the old programs stay queryable while the HEAD
        // check and possible download run.
        if (EpgRefreshPolicy.needsInitialDownload(isRefreshRequested, epgDbDt)) {
            L.log(TAG, "updateEPG(): epgDt = 0 : -> checkEPGDatabase()", "EPG");
            if (isHasDB()) openDB();
            checkEPGDatabase(urls);
        } else {
            // Otherwise the existing file is trusted and a download happens only if it cannot be
            // opened.
            openEPGDB(urls);
        }
    }

    private void openEPGDB(List<String> urls) {
        if (isDBOpen())
            return;

        if (openDB()) {
            L.log(TAG, "openEPGDB(): openDB() = true : -> return", "EPG");
        } else {
            L.log(TAG, "openEPGDB(): openDB() = false : -> loadDB()", "EPG");
            loadDB(urls);
        }
    }

    /**
     * Shared handle used by getCursor; it is null or closed when no database is open.
     * closeDatabase is passed to the swap so the handle is released before the file on disk
     * changes.
     */
    SQLiteDatabase database =  null;

    private void closeDatabase() {
        if (database != null)
            database.close();
        database = null;
    }

    /**
     * Closes the handle first. For a directory it deletes only its immediate children before
     * deleting the directory itself.
     */
    private void deleteDatabase(String pathDB){
        closeDatabase();
        File fileDB = new File(pathDB);
        if (!fileDB.exists())
            return;

        if (fileDB.isDirectory()) {
            String[] children = fileDB.list();
            if (children == null) {
                return;
            }
            for (String child : children) {
                File childFile = new File(fileDB, child);
                childFile.delete();
            }
        }
        fileDB.delete();
    }

    /**
     * Starts from the first URL with an empty stamp; an empty stamp leaves the saved archive stamp
     * unchanged after install.
     */
    public void loadDB(List<String> urls) { loadDB(urls, 0); }

    void loadDB(List<String> urls, int index) { loadDB(urls, index, ""); }

    void loadDB(List<String> urls, int index, String stamp) {

        if (isLoading) {
            L.log(TAG, "loadDB(): LOADING ... : -> return", "EPG");
            return;
        }
        // index must be a valid position in urls.
        String url = urls.get(index);

        boolean isHasDB = isHasDB();
        // Marks a first-time load so the UI can tell a cold start from a background refresh;
        // setEPGLoadingStop clears it.
        if (!isHasDB) {
            Project.getProject().getDBManager().setSettingsValue("epg_first_loading", "ДА");
        }

        // The zip goes to the files directory; the database, its temporary copy and its previous
        // copy all live under db/.
        String pathZip = Utils.getAppFilesPath() + File.separator + "epg.sqlite.zip";
        String pathDB = Utils.getAppFilesPath() + File.separator + "db" + File.separator + "epg.sqlite";
        String pathTmpDB = Utils.getAppFilesPath() + File.separator + "db" + File.separator + "epg.sqlite.tmp";
        String pathPreviousDB = Utils.getAppFilesPath() + File.separator + "db" + File.separator + "epg.sqlite.previous";
        // Ends with a separator; it is the directory the extractor writes into.
        String filesPath = Utils.getAppFilesPath() + File.separator + "db" + File.separator;


        // Both the flag and the epg_loading setting are set before the request, and every exit
        // from the callback resets the flag.
        isLoading = true;
        Project.getProject().getDBManager().setSettingsValue("epg_loading", "ДА");
        L.log(TAG, "loadDB(): #1 : Start : isLoading = true : index = " + index +
                " : url = " + url +
                " : path = " + pathZip, "EPG");
        Project.getProject().getServerManager().downloadFile(url, pathZip, (context, code, response, ex) -> {
            if (ex != null) {
                L.log(TAG, "loadDB(): #e1 : Error! : ex = " + ex.getMessage(), "EPG", 4);
                // Falls through the sources in order. With three URLs, a failure at index 0 tries
                // index 1, then index 2, and at index 2 (3 is not greater than 3) it gives up. The
                // flag is cleared before the recursive call because the guard above would
                // otherwise drop it.
                if (urls.size() > index + 1) {
                    isLoading = false;
                    loadDB(urls, index + 1, stamp);
                } else {
                    isLoading = false;
                    setEPGLoadingStop();
                    // Uses the value captured before the download, so a user who already has a
                    // database is not shown an error for a background refresh.
                    if (!isHasDB) {
                        if (Utils.internetNotAvailable()) {
                            L.log(TAG, "loadDB(): #e2 : Error! : ex = " + ex.getMessage() + " : NO INTERNET : -> showNoInternetDlg(NONE)", "EPG", 4);
                            callback.onEPGNoInternet();
                        } else {
                            callback.onEPGError(ex.getMessage());
                        }
                    }
                }
                return;
            }
            try {
                L.log(TAG, "loadDB(): #2 : loading End -> extract archive Start", "EPG");
                // The extractor writes db/epg.sqlite.tmp, which is the same path passed below as
                // the temporary file.
                if (!extract(filesPath, pathZip)) {
                    isLoading = false;
                    if (urls.size() > index + 1) {
                        L.log(TAG, "loadDB(): #2_1 : Error! : extract archive : -> loadDB()", "EPG");
                        loadDB(urls, index + 1, stamp);
                        return;
                    }
                    setEPGLoadingStop();
                    if (!isHasDB){
                        L.log(TAG, "loadDB(): #2_1 : Error! : extract archive : -> onEPGError()", "EPG");
                        callback.onEPGError("Can not extract EPG archive");
                    }
                    return;
                }

                // prepare runs migrateAndValidate on the file it is handed, confirm runs
                // validateDatabase on the active file, and closeDatabase is supplied so the open
                // handle can be released during the replacement.
                boolean replaced = EpgDatabaseSwap.replace(
                        new File(pathDB),
                        new File(pathTmpDB),
                        new File(pathPreviousDB),
                        new EpgDatabaseSwap.Candidate() {
                            @Override
                            public boolean prepare(File candidate) {
                                return migrateAndValidate(candidate);
                            }

                            @Override
                            public boolean confirm(File active) {
                                return validateDatabase(active);
                            }
                        },
                        this::closeDatabase
                );
                // Reopens whatever is now at the active path so queries keep working, then throws
                // so the catch below stops the loading state and reports the failure.
                if (!replaced) {
                    openDB();
                    throw new IOException("Downloaded EPG database did not pass validation");
                }
                L.log(TAG, "extract(): #5 : verified database replaced", "EPG");
                if (!openDB()) {
                    throw new IOException("Can not open verified EPG database");
                }

                // The install time written here is what firstLoad reads on the next start.
                Project.getProject().getDBManager().setSettingsValue("epg_domain_current", Utils.getDomainFromUrl(url));
                Project.getProject().getDBManager().setSettingsValue("epg_db_dt_ver6", String.valueOf(System.currentTimeMillis()));
                // Saved only when a HEAD check supplied a stamp, so the next check compares
                // against the archive that was actually installed.
                if (!Utils.isEmpty(stamp)) {
                    Utils.putStringPref("epg_archive_stamp", stamp);
                }

                isRefreshRequested = false;

                // The zip is removed only after a successful install.
                File file = new File(pathZip);
                if (file.exists())
                    file.delete();

                // Clears the flag that checkEPGDatabase sets when the stamp changes; while it
                // stays true, every check downloads again.
                Project.getProject().getPreferences().putBoolean("needToLoadEpg", false);

                // An empty error tells listeners that fresh program data is available.
                parseTVProgramsSendBroadcast("");

            } catch (Exception ex2) {
                // A failure after extraction does not try the next URL; it only ends the loading
                // state.
                setEPGLoadingStop();
                if (!isHasDB)
                    callback.onEPGError(ex2.getMessage());
            }
            // Reached after success or after a caught exception; the early returns above have
            // already reset the flag themselves.
            isLoading = false;
        });
    }

    /**
     * In one transaction, renames the downloaded table epg to TVPrograms and adds four columns,
     * then requires at least one row. A file without an epg table, or one that already has these
     * columns, makes ALTER throw, so the result is false.
     */
    private boolean migrateAndValidate(File database) {
        SQLiteDatabase migrated = null;
        try {
            migrated = SQLiteDatabase.openDatabase(
                    database.getPath(),
                    null,
                    SQLiteDatabase.OPEN_READWRITE
            );
            migrated.beginTransaction();
            migrated.execSQL("ALTER TABLE epg RENAME to TVPrograms");
            migrated.execSQL("ALTER TABLE TVPrograms ADD COLUMN `urlArchive` TEXT");
            migrated.execSQL("ALTER TABLE TVPrograms ADD COLUMN `categories` TEXT");
            migrated.execSQL("ALTER TABLE TVPrograms ADD COLUMN `selected` integer");
            migrated.execSQL("ALTER TABLE TVPrograms ADD COLUMN `stub` integer");
            migrated.setTransactionSuccessful();
            migrated.endTransaction();
            return hasPrograms(migrated);
        } catch (Exception ex) {
            L.log(TAG, "migrateAndValidate(): Error! : " + ex.getMessage(), "EPG", 4);
            return false;
        } finally {
            // If an exception came before setTransactionSuccessful, ending the transaction here
            // rolls back the partial migration before the file is closed.
            if (migrated != null) {
                if (migrated.inTransaction())
                    migrated.endTransaction();
                migrated.close();
            }
        }
    }

    /**
     * Opens read-only, so confirming the installed file cannot change it. Any open or query error
     * counts as invalid.
     */
    private boolean validateDatabase(File database) {
        SQLiteDatabase candidate = null;
        try {
            candidate = SQLiteDatabase.openDatabase(
                    database.getPath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY
            );
            return hasPrograms(candidate);
        } catch (Exception ex) {
            L.log(TAG, "validateDatabase(): Error! : " + ex.getMessage(), "EPG", 4);
            return false;
        } finally {
            if (candidate != null)
                candidate.close();
        }
    }

    /**
     * True only for a TVPrograms table with at least one row. A missing table throws, and both
     * callers catch that.
     */
    private boolean hasPrograms(SQLiteDatabase candidate) {
        Cursor cursor = null;
        try {
            cursor = candidate.rawQuery("SELECT COUNT(*) FROM TVPrograms", null);
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Every call in this class passes an empty error, which signals success.
     */
    private void parseTVProgramsSendBroadcast(String error) {
        Intent intent = new Intent("updateEPGBroadcast");
        intent.putExtra("error", error);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(IPTVApplication.getAppContext());
        bm.sendBroadcast(intent);
    }

    /**
     * Checks only that the file exists, not that it opens or holds data.
     */
    private boolean isHasDB() {
        String pathDB = Utils.getAppFilesPath() + File.separator + "db" + File.separator + "epg.sqlite";
        File file = new File(pathDB);
        return file.exists();
    }

    /**
     * An already open handle is returned as is. Otherwise any stale handle is closed before the
     * file is reopened read-write.
     */
    public Boolean openDB() {
        if (isDBOpen())
            return true;

        String pathDB = Utils.getAppFilesPath() + File.separator + "db" + File.separator + "epg.sqlite";
        File file = new File(pathDB);
        if (!file.exists()) {
            L.log(TAG, "openDB(): Error! : !file.exists() : -> false", "EPG", 4);
            return false;
        }
        try {
            if (database != null)
                database.close();
            database = SQLiteDatabase.openDatabase(pathDB,
                    null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception ex) {
            L.log(TAG, "loadDB(): Error! : ex = " + ex.getMessage() + " : -> false", "EPG", 4);
            return false;
        }
        L.log(TAG, "openDB(): -> true", "EPG");
        return true;
    }


    /**
     * Returns null when no database is open or the query fails. The cursor is moved to its first
     * row, and an empty result still returns a cursor. The caller must close it.
     */
    public Cursor getCursor(String sql) {
        if (!isDBOpen())
            return null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
        } catch (Exception ex) {
            return null;
        }
        return cursor;
    }

    public Boolean isDBOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Both outcomes clear the loading settings and broadcast a download status with length -1 and
     * progress 0; the error text is non-empty only on failure.
     */
    boolean extract(String path, String pathZip) {
        File directory = new File(path);
        EpgArchiveExtractor.Result result = EpgArchiveExtractor.extract(directory, new File(pathZip));
        if (!result.extracted()) {
            setEPGLoadingStop();
            downloadEPGSendBroadcast(-1, 0, result.reason());
            L.log(TAG, "extract(): #e3 Error! : " + result.reason(), "EPG", 4);
            return false;
        }
        setEPGLoadingStop();
        downloadEPGSendBroadcast(-1, 0, "");
        return true;
    }

    private void setEPGLoadingStop() {
        Project.getProject().getDBManager().setSettingsValue("epg_loading", "");
        Project.getProject().getDBManager().setSettingsValue("epg_first_loading", "");
    }

    private  static void downloadEPGSendBroadcast(long length, float progress, String error) {
        Intent intent = new Intent("downloadEPGBroadcast");

        intent.putExtra("length", length);
        // Progress is capped at 1; for example 1.5 is sent as 1.
        intent.putExtra("progress", progress > 1 ? 1 : progress);
        intent.putExtra("status", 1);
        intent.putExtra("error", error);

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(IPTVApplication.getAppContext());
        bm.sendBroadcast(intent);
    }

    /**
     * The periodic run goes through checkForUpdates, which reads EpgSourcePolicy.urls() again on
     * each run instead of using this list.
     */
    public void startLoop(List<String> urls) {
        if (isLoopStarted) {
            return;
        }
        isLoopStarted = true;
        HourlyDataMaintenance.register(new HourlyDataMaintenance.Participant() {
            @Override
            public String id() {
                return "epg";
            }

            @Override
            public long periodMs() {
                return EpgSourcePolicy.checkPeriodMs();
            }

            @Override
            public boolean checksOnForeground() {
                return EpgSourcePolicy.checksOnForeground();
            }

            @Override
            public void checkForUpdate() {
                EPGDatabaseManager.this.checkForUpdates();
            }
        });
    }

    /**
     * Skipped while a previous HEAD chain has not finished.
     */
    public void checkForUpdates() {
        if (isChecking)
            return;

        checkEPGDatabase(EpgSourcePolicy.urls());
    }

    public void checkEPGDatabase(List<String> urls) {
        isChecking = true;
        checkEPGDatabase(urls, 0);
    }

    /**
     * Tries the sources in order. After the last one fails, it clears the flag and downloads from
     * that last URL only if no database file exists.
     */
    public void checkEPGDatabase(List<String> urls, int index) {
        isChecking = true;
        String url = urls.get(index);
        Project.getProject().getServerManager().headRequest(url, (context, code, response, ex) -> {
            if (ex != null) {
                if (urls.size() > index + 1) {
                    checkEPGDatabase(urls, index + 1);
                } else {
                    isChecking = false;
                    if (!isHasDB()) {
                        loadDB(urls, index);
                    }
                }
                if (!isSendError) {
                    isSendError = true;
                    L.log(TAG, "checkEPGDatabase(): Error! : ex = " + ex.getMessage(), "EPG", 4);
                }
                return;
            }

            String stamp = "";
            try {
                // Without a response the stamp stays empty and goes down the no-stamp branch
                // below.
                if (response != null) {
                    String ETag = response.optString("eTag", "");
                    String lastModified = response.optString("lastModified", "");
                    String contentLength = response.optString("contentLength", "");
                    stamp = DataRefreshPolicy.stamp(ETag, lastModified, contentLength);
                }

                if (!Utils.isEmpty(stamp)) {
                    // Determining if a new database file is available
                    String stampPrev = Utils.getStringPref("epg_archive_stamp");
                    Boolean needToLoadEpg = Project.getProject().getPreferences().getBoolean("needToLoadEpg");
                    // The need to load is persisted, so if this download fails the next check
                    // still downloads even though the saved stamp will then match.
                    if (DataRefreshPolicy.changed(stampPrev, stamp)) {
                        L.log(TAG, "checkEPGDatabase(): End : stamp " + stampPrev + " != " + stamp + " : -> loadDB(url)", "EPG");
                        Project.getProject().getPreferences().putBoolean("needToLoadEpg", true);
                        needToLoadEpg = true;
                    }
                    // A refresh asked for by clearEPG downloads even when the stamp is unchanged.
                    if (EpgRefreshPolicy.shouldDownload(needToLoadEpg || isRefreshRequested)) {
                        // Passing the stamp lets loadDB save it, but only after a successful
                        // install.
                        loadDB(urls, index, stamp);
                    }
                } else {
                    // Without a stamp, changes cannot be detected, so it downloads only when there
                    // is no file at all.
                    L.log(TAG, "checkEPGDatabase(): End : stamp is empty : waiting...", "EPG");
                    if (!isHasDB()) {
                        loadDB(urls, index);
                    }
                }
                isChecking = false;
            } catch (RuntimeException ex2) {
                isChecking = false;
                L.log(TAG, "checkEPGDatabase(): Error! : ex2 = " + ex2.getMessage(), "EPG", 4);
            }
        });
    }

    /**
     * Fetches programs through TVProgramManager with fixed arguments and logs each title and date
     * under the TEST_PROGRAM tag.
     */
    void checklDB() {
        Log.d("TEST_PROGRAM", "start");
        List<TVProgramItem> arr = TVProgramManager.shared().getTVPrograms(128, "", true, 10000);
        for (int i = 0; i < arr.size(); i++) {
            TVProgramItem tvProgramItem = arr.get(i);
            Log.d("TEST_PROGRAM", "program: " + tvProgramItem.getTitle() + ", date: " + tvProgramItem.getDate());
        }
        Log.d("TEST_PROGRAM", "end");
    }

}
