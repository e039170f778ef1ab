/*
 * Sets up process-wide state when the Android process starts and handles process-level callbacks.
 * onCreate stores the application context, then runs project setup, error logging, diagnostics,
 * language resources, start defaults and cache setup in a fixed order before any activity appears.
 * A registered lifecycle listener passes each activity start and stop to an AppVisibility tracker,
 * which drives foreground maintenance and, on hiding or closing, a preference flag and a
 * clean-exit mark. Static helpers serve localized strings from a lazily loaded Resources object
 * that setLanguageResources can replace.
 */
package com.velmevik;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.velmevik.main.DiagReporter;
import com.velmevik.main.ErrorLog;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.LibraryLock;
import com.velmevik.main.lifecycle.AppVisibility;
import com.velmevik.main.managers.HourlyDataMaintenance;
import com.velmevik.ui.theme.AnyPlayer2Motion;

public class IPTVApplication extends MultiDexApplication {

    public static final String N = "APP";

    /**
     * Null until onCreate assigns it, so getAppContext returns null only before the application is
     * created.
     */
    private static Context context;
    
    /**
     * volatile so a Resources stored on one thread is visible to the others that read it through
     * getLanguageResources.
     */
    private static volatile Resources resources;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so every later step of onCreate already sees a non-null getAppContext.
        context = this;

        Project.getProject().init();

        if (ErrorLog.isOn()) {
            // Install the exception handler early so early crashes are captured.
            L.setExceptionHandler();
        }
        // Write the session header, then record how the previous session ended.
        ErrorLog.writeSessionHeader();
        // The previous exit is read before the lifecycle tracker is registered, so it cannot yet
        // be overwritten by this session's own clean-exit mark.
        DiagReporter.recordPreviousExit();
        registerAppLifecycleTracker();

        DiagReporter.start();

        Utils.setLanguageResource("onCreate");

        AnyPlayer2Motion.applyDefaultIfUnset(this);

        // The start's defaults (list view, "all channels" group, player settings, ...); set only where empty.
        Project.getProject().getDBManager().setStartAppParameters();

        com.velmevik.main.managers.CacheManager.purgeLegacyStreamCache();

        com.velmevik.main.managers.library.LibraryCache.initialize(this);

        com.velmevik.main.player.timeshift.TimeshiftRuntime.initialize(this);
    }

    private void registerAppLifecycleTracker() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Tracks started activities to tell when the app goes to the
            // background or closes.
            private final AppVisibility visibility = new AppVisibility();

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (visibility.onActivityStarted()) {
                    // The app came to the foreground.
                    HourlyDataMaintenance.onForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Both activity flags go to the tracker, which returns what kind of exit this stop
                // means.
                AppVisibility.Exit exit = visibility.onActivityStopped(
                        activity.isFinishing(), activity.isChangingConfigurations());
                // When armsLock rejects the exit, nothing below runs: no hide-or-close flag and no
                // clean-exit mark.
                if (!LibraryLock.armsLock(exit)) return;

                // Record that the app was hidden or closed.
                Utils.putBooleanPref("app_was_hide_or_close_flag", true);

                if (exit == AppVisibility.Exit.CLOSED) {
                    // Full close: record a clean exit for the next launch.
                    DiagReporter.markCleanExit();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The same trim level is forwarded unchanged, first to the player buffer and then to the
        // timeshift runtime.
        com.velmevik.main.player.player.AnyPlayer2Buffer.onTrimMemory(level);
        com.velmevik.main.player.timeshift.TimeshiftRuntime.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the chosen language, since a configuration change can otherwise bring back
        // the system locale.
        Utils.setLanguageResource("onConfigurationChanged");
    }

    public static Context getAppContext() {
        return IPTVApplication.context;
    }

    public static Resources getLanguageResources() {
        // The first call, or the first after setLanguageResources(null), builds the Resources
        // through Utils and caches the returned value.
        if(resources == null){
            resources = Utils.setLanguageResource("getLanguageResources");
        }
        return resources;
    }

    /**
     * Replaces the cached Resources; passing null makes the next getLanguageResources build them
     * again.
     */
    public static void setLanguageResources(Resources resources) {
        IPTVApplication.resources = resources;
    }

    public static String getStringUI(int id){
        return getLanguageResources().getString(id);
    }

    public static String getStringUI(int id, Object... formatArgs){
        return getLanguageResources().getString(id, formatArgs);
    }

    public static String getQuantityStringUI(int id, int quantity) {
        // quantity is passed twice, to pick the plural form and as the format argument; in
        // English, quantity 3 selects the "other" form and fills its placeholder with 3.
        return getLanguageResources().getQuantityString(id, quantity, quantity);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        L.log(N, "onTerminate()", N, 1);
    }
}
