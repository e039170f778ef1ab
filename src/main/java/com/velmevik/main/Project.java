/*
 * Holds one lazily created, process-wide Project that builds the app's managers and hands them out
 * through getters. init must run before those getters return anything but null; only the cache
 * manager is created on first request instead. The class also loads a native library and uses it
 * to produce a key from the application context.
 */
package com.velmevik.main;

import android.content.Context;

import com.velmevik.IPTVApplication;
import com.velmevik.main.autoupdate.AutoUpdateManager;
import com.velmevik.main.db.DatabaseManager;
import com.velmevik.main.managers.APIManager;
import com.velmevik.main.managers.CacheManager;
import com.velmevik.main.managers.ConfigManager;
import com.velmevik.main.managers.DBManager;
import com.velmevik.main.managers.ImageManager;
import com.velmevik.main.managers.LogsManager;
import com.velmevik.main.managers.VolumeManager;
import com.velmevik.main.server.ServerManager;
import com.velmevik.main.speedtest.SpeedTestManager;

import java.util.Calendar;
import java.util.Date;

public class Project {
    /**
     * Static, so the value is shared across the process rather than held per instance.
     */
    public static int appMode;

    /**
     * Set on the first getProject call and reused by every later call.
     */
    public static Project project = null;

    /**
     * timeRunning measures from this value and reports 0 while it is null.
     */
    Date startDate = null;
    private Preferences preferences = null;
    private DatabaseManager databaseManager = null;
    private DBManager dbManager = null;
    private ServerManager serverManager = null;
    private APIManager apiManager = null;
    private LogsManager logsManager = null;
    private ConfigManager configManager = null;
    private AutoUpdateManager autoUpdateManager = null;
    private ImageManager imageManager = null;
    private VolumeManager volumeManager = null;
    private CacheManager cacheManager = null;
    private SpeedTestManager speedTestManager = null;

    static {
        System.loadLibrary("myapplication");
    }

    public static Project getProject() {
        if (project == null) {
            project = new Project();
        }

        return project;
    }

    /**
     * Order matters: the server is started before the API manager is built, and the Logs table is
     * cleared before the start log and the "Init" system log are written, so those entries
     * survive.
     */
    public void init() {
        preferences = new Preferences();
        databaseManager = new DatabaseManager();
        dbManager = new DBManager();
        serverManager = new ServerManager();
        serverManager.start();

        apiManager = new APIManager();
        logsManager = new LogsManager();

        // Clear Log table
        databaseManager.executeSQL("DELETE FROM Logs");

        L.showAppStartLog();
        configManager = new ConfigManager();

        logsManager.createSysLog("Init");

        autoUpdateManager = new AutoUpdateManager();
        imageManager = new ImageManager();
        volumeManager = new VolumeManager();

        speedTestManager = new SpeedTestManager();
        speedTestManager.fetchIP(false);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public DatabaseManager getDatabase() {
        return databaseManager;
    }

    public DBManager getDBManager() {
        return dbManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public APIManager getAPIManager() {
        return apiManager;
    }

    public LogsManager getLogManager() {
        return logsManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public AutoUpdateManager getAutoUpdateManager() {
        return autoUpdateManager;
    }

    public CacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new CacheManager();
        }

        return cacheManager;
    }

    public long timeRunning() {
        if (startDate != null) {
            return Calendar.getInstance().getTimeInMillis() - startDate.getTime();
        } else {
            return 0;
        }
    }

    /**
     * Uses the application context, so the result does not depend on any activity.
     */
    public String getKey() {
        return keyNative(IPTVApplication.getAppContext());
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    public VolumeManager getVolumeManager() {
        return volumeManager;
    }

    public SpeedTestManager getSpeedTestManager() {
        return speedTestManager;
    }

    public native String keyNative(Context ctx);
}
