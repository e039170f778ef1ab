/*
 * Every log overload ends in the six-argument method. It hides the stored ottId, builds a "from |
 * key | text" line and routes it by flag: 0 to 4 select info, warn, verbose, debug or error for
 * both Logcat and LogsManager. Saved lines also go to the project log manager, and to ErrorLog
 * when ErrorLogPolicy allows, and ErrorLog queues them for DiagReporter. Masking applies only
 * after setOttId has stored a value.
 */
package com.velmevik.main;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velmevik.IPTVApplication;
import com.velmevik.main.managers.LogsManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class L {

    /**
     * Value replaced by the literal "ottId" in each logged text; null or blank turns masking off.
     */
    static String ottId;

    public static void log(String from, String logText, String key) {
        log(from, logText, true, key, 0);
    }

    public static void log(String from, String logText, String key, int flag) {
        log(from, logText, true, key, flag);
    }

    public static void log(String from, String logText, String key, boolean isNeedToSaveLogs) {
        log(from, logText, isNeedToSaveLogs, key, 0);
    }

    /**
     * This forwards to the (boolean, String, int) overload, which forces showing on, so the line
     * always reaches Logcat too.
     */
    public static void log(String from, String logText, String key, boolean isNeedToSaveLogs, int flag) {
        log(from, logText, isNeedToSaveLogs, key, flag);
    }

    public static void log(String from, String logText, boolean isNeedToSaveLogs, String key) {
        log(from, logText, true, isNeedToSaveLogs, key, 0);
    }

    /**
     * DiagReporter.logPost calls this with save off and flag 3, so its post results skip saveLog
     * and LogsManager and show at debug level.
     */
    public static void log(String from, String logText, boolean isNeedToSaveLogs, String key, int flag) {
        log(from, logText, true, isNeedToSaveLogs, key, flag);
    }

    public static void log(String from, String logText, boolean isNeedToShowLogs, boolean isNeedToSaveLogs, String key) {
        log(from, logText, isNeedToShowLogs, isNeedToSaveLogs, key, 0);
    }

    public static void log(String from, String logText, boolean isNeedToShowLogs, boolean isNeedToSaveLogs, String key, int flag) {
        String date = Utils.getDateTimeNowStrForLogs();
        // Masking runs before the prefix is built, so an ottId inside from or key stays visible.
        logText = isEmpty(ottId) ? logText : logText.replace(ottId, "ottId");
        // Example: from "APP" with key "APP" gives "APP | text"; from "Net" with key "DIAG" gives
        // "Net | DIAG | text".
        logText = (from.contentEquals(key) ? from : from + " | " + key) + " | " + logText;
        String logTextToShow = date + " | " + logText;

        // Only the saved and appended copies are escaped; logTextToShow already holds raw quotes,
        // so object = {"a":1} is shown as is but saved as object = {\"a\":1}.
        if (logText.contains("object = {")) {
            logText = logText.replace("\"", "\\\"");
        }

        String logTextToSave = logText;
        // LogsManager gets " | date | from | key | text", while saveLog and ErrorLog get the text
        // without the date.
        logText = " | " + date + " | " + logText;

        // Файловый журнал: решение за ErrorLogPolicy (аварии и сохраняемые записи).
        if (ErrorLogPolicy.shouldWriteDeviceFile(flag == 4, isNeedToSaveLogs)) {
            ErrorLog.write(date, logTextToSave);
        }
        // A flag outside 0..4 writes nothing to Logcat or LogsManager, yet saveLog still runs.
        if (isNeedToShowLogs) {
            if (flag == 0)
                Log.i("MyLogs", logTextToShow);
            if (flag == 1)
                Log.w("MyLogs", logTextToShow);
            if (flag == 2)
                Log.v("MyLogs", logTextToShow);
            if (flag == 3)
                Log.d("MyLogs", logTextToShow);
            if (flag == 4)
                Log.e("MyLogs", logTextToShow);
        }
        if (isNeedToSaveLogs) {
            Project.getProject().getLogManager().saveLog(date, logTextToSave);
            if (flag == 0)
                LogsManager.i(from, key, logText);
            if (flag == 1)
                LogsManager.w(from, key, logText);
            if (flag == 2)
                LogsManager.v(from, key, logText);
            if (flag == 3)
                LogsManager.d(from, key, logText);
            if (flag == 4)
                LogsManager.e(from, key, logText);
        }
    }

    public static void showAppStartLog() {
        String androidId = Settings.Secure.getString(IPTVApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = Utils.isEmpty(androidId) ? "" : androidId;
        log("APP", " ", "APP", true, 1);
        log("APP", "********************************* | onCreate(): androidId = " + androidId + " : Android = " + Build.VERSION.RELEASE + " : sdk = " + Build.VERSION.SDK_INT + " : RELEASE = " + Utils.getAppVersion()[2] + " | ******************************", "APP", true, 1);
    }

    public static void setOttId(String ottId) {
        L.ottId = ottId;
    }

    public static void connect() {
    }

    /**
     * True for null or whitespace-only text; the result is boxed.
     */
    public static Boolean isEmpty(String object) {
        if (object == null)
            return true;
        if (object.trim().isEmpty())
            return true;
        return false;
    }

    /** Default-handler необработанных исключений: запись в файл + журнал приложения,
     *  потом передача штатному обработчику. */
    public static void setExceptionHandler() {
        // Captured before replacement so the earlier handler still receives each crash.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // Throwable is swallowed so a failing write cannot block the hand-off to the previous
            // handler.
            try {
                StringWriter stack = new StringWriter();
                ex.printStackTrace(new PrintWriter(stack));
                ErrorLog.writeCrash(thread, ex);
                log("Error!", "ex = " + stack, true, true, "CRASH", 4);
            } catch (Throwable ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        });
    }
}
