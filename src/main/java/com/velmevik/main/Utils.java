/*
 * Gathers static helpers for an IPTV client: local log files and their rotation, download of
 * update packages and zipped program guides with progress sent as local broadcasts, language
 * resources, Locale.ENGLISH formatting wrappers that return "" on blank input, date and time
 * parsing and display strings, an encrypted config store with file-name rotation and recovery,
 * preference wrappers, and TV-style widget styling. Most helpers reach the app through
 * IPTVApplication's context and through Project's DB manager or preference store. The static state
 * shared here is the cached DisplayMetrics, the keyboard painter, the list of image paths being
 * saved and the cache of the open config store. A freshly downloaded config is written through
 * getSpConfig(true), which moves the store to a new file name and deletes the old file first.
 */
package com.velmevik.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.CountryItem;
import com.velmevik.main.dto.DisplayMetricsItem;
import com.velmevik.main.dto.KbDigitItem;
import com.velmevik.main.dto.LangItem;
import com.velmevik.main.dto.ProgressItem;
import com.velmevik.main.dto.SeasonsEpisodesItem;
import com.velmevik.main.dto.SpeedTestItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.dto.TimeTvProgramItem;
import com.velmevik.main.lang.AnyPlayer2Languages;
import com.velmevik.main.library.RecentProgress;
import com.velmevik.main.managers.ConfigPrefsCache;
import com.velmevik.main.managers.ConfigPrefsRecoveryPolicy;
import com.velmevik.main.managers.ConfigPrefsRotationPolicy;
import com.velmevik.main.managers.EpgReadPlan;
import com.velmevik.main.managers.StreamConfigSavePlan;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.main.time.DateFormats;
import com.velmevik.main.time.DayStartMs;
import com.velmevik.ui.activities.main.settings.ClockAppearanceRule;
import com.velmevik.ui.controls.clock.ClockOverlapWatcher;
import com.velmevik.ui.theme.AnyPlayer2LocalePolicy;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import okhttp3.ResponseBody;

/**
 * All members are static, so the class serves as a namespace; the state kept here lives for the
 * whole process and is shared by every caller.
 */
public class Utils {

    /**
     * Tag passed as the first argument of every L.log call in this class.
     */
    public final static String N = "Utils";

    /**
     * Key, inside the encrypted config store, for the last config known to work;
     * saveGoodConfigInfo writes it into the current file and saveConfigInfo copies it into the new
     * file when the store rotates.
     */
    private static final String CONFIG_INFO_GOOD = "config_info_good";

    /**
     * Millisecond spans held as int: one day is 24 x 3,600 x 1,000 = 86,400,000, and seven days,
     * 604,800,000, still fits below the int maximum of 2,147,483,647.
     */
    public static final int DAY_MS = 86400000;
    public static final int SEVEN_DAYS_MS = 604800000;
    public static final int THREE_DAYS_MS = 259200000;
    /**
     * The long literal makes the product long: 365 x 86,400,000 = 31,536,000,000, which would
     * overflow if computed in int.
     */
    public static final long YEAR_MS = 365*86400000L; // 31536000000

    /**
     * Long millisecond units, so products such as daysQty * DAY_24 are computed in long rather
     * than int.
     */
    public static final long MINUTE = 60000L;
    public static final long HOUR = 3600000L;
    public static final long DAY_24 = 24*HOUR;
    public static final long FOUR_HOURS = 4*HOUR; // 4 часа
    public static final long MINUTES_30 = 30*MINUTE;
    public static final long MINUTES_10 = 10*MINUTE;

    /**
     * Int millisecond units; SEC is the divisor used to turn milliseconds into seconds in the
     * formatting helpers below.
     */
    public static final int SEC_10 = 10000;
    public static final int SEC = 1000;

    /**
     * Same value as YEAR_MS, written out as a literal.
     */
    public static final long ONE_YEAR = 31536000000L;

    /**
     * Second-based units used where inputs are already in seconds, as in getValidDateStrFromSec
     * and the one-day cap of the duration formatters.
     */
    public static final long MINUTE_SEC = 60;
    public static final long HOUR_SEC = 60*MINUTE_SEC; // 3600
    public static final long DAY_SEC = 24*HOUR_SEC; // 86400

    /**
     * English three-letter day names matched against the first token of Date.toString(), whose
     * output always starts with these English abbreviations regardless of device locale.
     */
    public static final String SUN = "Sun";
    public static final String MON = "Mon";
    public static final String TUES = "Tue";
    public static final String WED = "Wed";
    public static final String THUR = "Thu";
    public static final String FRI = "Fri";
    public static final String SAT = "Sat";

    public static final String UTC = "UTC";

    /**
     * FORMAT1 is the default pattern; many helpers below split its output on the single space into
     * date and time and split the date on '-', so they depend on this exact layout.
     */
    public static final String DATE_TIME_FORMAT1 = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_TIME_FORMAT2 = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String DATE_TIME_FORMAT3 = "dd.MM.yyyy HH:mm:ss";

    /**
     * Filled on the first getDisplayMetricsOrig call and returned as is on every later call.
     */
    private static DisplayMetrics displayMetrics = null;

    /**
     * Stays null until setKeyboardDigitPainter is called; while null, renderKeyboardDigit walks
     * the keys but paints nothing.
     */
    private static KeyboardDigitPainter keyboardDigitPainter;

    public static void setKeyboardDigitPainter(KeyboardDigitPainter keyboardDigitPainter) {
        Utils.keyboardDigitPainter = keyboardDigitPainter;
    }

    /**
     * Wraps one of four clock labels; setClock calls setActivity before making the chosen one
     * visible, and stopClock calls stopTimer on all four.
     */
    public interface ClockText {
        TextView view();

        void setActivity(Activity activity);

        void stopTimer();
    }

    /**
     * Builds 20 characters, each drawn from the 36 digits and capital letters; the generator is
     * reseeded with the current millisecond, so two calls in the same millisecond return the same
     * name.
     */
    public static String generateUniqueName() {
        String ABC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int len = 20;
        Random rnd = new Random();
        rnd.setSeed(System.currentTimeMillis());

        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(ABC.charAt(rnd.nextInt(ABC.length())));

        return sb.toString();
    }

    // Работа с файлами и папками

    public static void saveToLogs(String logs) {
        // Appends to one fixed log file; every precondition failure is logged and the call returns
        // without throwing, so a caller can't tell whether the text was written.
        if (isEmpty(logs)) {
            L.log(N, "saveToLogs(): Error! : logs = null : -> return", "Logs", 4);
            return;
        }

        // getLogsPath signals failure with an empty string, which isEmpty also catches.
        String logsPath = getLogsPath();
        if (isEmpty(logsPath)) {
            L.log(N, "saveToLogs(): Error! : logsPath = null : -> return", "Logs", 4);
            return;
        }

        // getLogsPath ends with a separator, so the file name can be appended directly.
        String fileName = logsPath + "AP_IPTV_Logs.txt";

        // Creates the file when it doesn't exist yet; only a failed creation stops the write.
        if (!checkLogsFile(fileName)) {
            L.log(N, "saveToLogs(): Error! : !checkLogsFile(fileName) : -> return", "Logs", 4);
            return;
        }

        // Each call adds to what earlier calls wrote until getLogsFileAPI moves the file away.
        writeLogsFile(fileName, logs);
    }

    public static String getLogsPath() {
        // Gives "" unless external storage reports MEDIA_MOUNTED; otherwise the logs directory
        // under getAppFilesPath, ending with a separator.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { return ""; }
        String path = getAppFilesPath();
        if (path == null) { return ""; }
        path += java.io.File.separator + "logs";
        String logsPath = path + java.io.File.separator;
        File dir = new File(logsPath);
        // mkdir creates only the last level; the parent already exists because getAppFiles returns
        // only directories that exist.
        if (!dir.exists()) { if (!dir.mkdir()) { return ""; }}
        return logsPath;
    }

    private static boolean checkLogsFile(String fileName) {
        // getFileByPath returns null for a missing file, which is the signal to create it here.
        File file = Utils.getFileByPath(fileName);
        if (file == null) {
            file = new File(fileName);
            try {
                // createNewFile returns false if the file appeared between the check and this
                // call, and then this write is skipped.
                return file.createNewFile();
            } catch (IOException ex) {
                L.log(N, "checkLogsFile(): Error! : err = " + ex.getMessage(), "Logs", 4);
                return false;
            }
        }

        return true;
    }

    public static File getFileByPath(String filePath) {
        // Returns a File only when something exists at the path; blank input and a missing file
        // both give null, which callers treat as not there.
        if (Utils.isEmpty(filePath)) { return null; }
        File file = new File(filePath);
        if (file != null) {
            if (file.exists()) { return file; }
        }

        return null;
    }

    private static void writeLogsFile(String fileName, String logs) {
        try {
            // The second argument true opens the file for appending, and the writer uses the
            // platform default charset.
            OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(fileName, true));
            os.write(logs);
            os.flush();
            os.close();
        } catch (FileNotFoundException ex) {
            L.log(N, "writeLogsFile(): Error! FileNotFound : ex = " + ex.getMessage(), "Logs", 4);
        } catch (IOException ex2) {
            L.log(N, "writeLogsFile(): Error! IOException : ex2 = " + ex2.getMessage(), "Logs", 4);
        }
    }

    public static File getLogsFileAPI() {
        // Hands out the accumulated log under a per-upload name: the shared file is renamed within
        // the logs directory and the renamed file is returned, or null at the first failing step.
        String logsPath = getLogsPath();
        if (isEmpty(logsPath)) {
            L.log(N, "getLogsFileAPI(): Error! : logsPath = null : -> return", "Logs", 4);
            return null;
        }

        String fileName = logsPath + "AP_IPTV_Logs.txt";
        File file = Utils.getFileByPath(fileName);
        if (file == null) {
            // логов нет или произошла ошибка
            L.log(N, "getLogsFileAPI(): Error! : file = null : " + logsPath + " : -> return", "Logs", 4);
            return null;
        }

        String fileNameTo = getLogsFileName();
        // After the rename the shared log path is free, so the next saveToLogs call starts a new
        // file through checkLogsFile.
        if (!renameLogsFile(file, fileNameTo)) {
            L.log(N, "getLogsFileAPI(): Error! : renameLogsFile() = false : " + fileNameTo + " : -> return", "Logs", 4);
            return null;
        } else {
            File logsFile = Utils.getFileByPath(logsPath + fileNameTo);
            if (logsFile == null) {
                L.log(N, "getLogsFileAPI(): Error! : logsFile = null : " + fileNameTo + " : -> return", "Logs", 4);
                return null;
            } else {
                // удаляем файл с общим логом
                boolean b = file.delete();
                return logsFile;
            }
        }

    }

    public static boolean renameLogsFile(File file, String fileNameTo) {
        // The target is resolved against getLogsPath again, so the file stays in the logs
        // directory; renameTo reports failure as false rather than throwing.
        if (file == null) { return false; }
        String path = getLogsPath() + fileNameTo;
        File fileTo = new File(path);
        return file.renameTo(fileTo);
    }

    // УСТАНОВКА НОВОЙ ВЕРСИИ АПЛИКАЦИИ -----------------------------------------------------------

    public static void saveNewAppVersion(ResponseBody body, String url) throws Exception {
        // Streams the body into an indexed update directory and broadcasts progress as it goes; on
        // any failure the update directories are cleared and the first recorded exception is
        // rethrown after the closing broadcasts.
        L.log(N, "saveNewAppVersion(): -> getAppDownloadPath() : url = " + url, "Update");
        String path = getAppDownloadPath(url);
        if (isEmpty(path)) {
            L.log(N, "saveNewAppVersion(): Error! : NO PATH TO DOWNLOAD : path = null : url = " + url, "Update", 4);
            return;
        }

        Exception exception = null;
        long count = 0;
        long pos = 0;
        // Progress is reported about once per 256,000 bytes, and contentLength is reused as the
        // number of steps: 1,000,000 bytes gives 1,000,000 / 256,000 = 3, plus 2, so 5, and an
        // unknown length of -1 gives 0 + 2 = 2.
        long stepSize = 256000;
        long contentLength = body.contentLength(); // размер полный
        contentLength = (contentLength / stepSize) + 2;

        L.log(N, "saveNewAppVersion(): Start : contentLength full = " + body.contentLength() + " : contentLength = " + contentLength + " : stepSize = " + stepSize, "Update");

        // false truncates any earlier file at the path; getAppDownloadPath has already deleted it
        // or picked a fresh index.
        try (FileOutputStream output = new FileOutputStream(path, false)) {
            byte[] buffer = new byte[32000];
            InputStream is = body.byteStream();
            int length = is.read(buffer);

            while (length > 0) {
                // Catch order is forced by the type hierarchy: FileNotFoundException extends
                // IOException, which extends Exception, so the narrower types come first; each
                // records the exception, sends the step count as progress and leaves the loop.
                try {
                    output.write(buffer, 0, length);
                } catch (FileNotFoundException ex) {
                    L.log(N, "saveNewAppVersion(): Error! : FileNotFound : ex = " + ex.getMessage(), "Update");
                    downloadUpdateSendBroadcast(contentLength, count, ex.getMessage());
                    exception = ex;
                    break;
                } catch (IOException ex2) {
                    L.log(N, "saveNewAppVersion(): Error! : IOException : ex2 = " + ex2.getMessage(), "Update");
                    downloadUpdateSendBroadcast(contentLength, count, ex2.getMessage());
                    exception = ex2;
                    break;
                } catch (Exception ex3) {
                    L.log(N, "saveNewAppVersion(): Error! : Exception : ex3 = " + ex3.getMessage(), "Update");
                    downloadUpdateSendBroadcast(contentLength, count, ex3.getMessage());
                    exception = ex3;
                    break;
                }

                // The first chunk only sets count to 1; later chunks broadcast when the bytes
                // written before them reach count x 256,000. With full 32,000-byte reads pos
                // reaches 256,000 after eight chunks, so the ninth sends pos / total and count
                // becomes 2.
                if (count != 0) {
                    if ((pos - (count*stepSize)) >= 0) {
                        float progress = (float)pos / (float)body.contentLength();
                        downloadUpdateSendBroadcast(contentLength, progress, "");
                        count++;
                    }
                } else {
                    count = 1;
                }

                pos += length;
                length = is.read(buffer);
            }

            // A failed write skips the flush; the stream is closed on leaving the try block
            if (exception == null) {
                output.flush();
                output.close();
            }

        } catch (FileNotFoundException ex) {
            // The outer catches cover failures outside write, such as opening the file, reading
            // the body and flushing; they use the same step-count convention as the inner ones.
            L.log(N, "saveNewAppVersion(): Error! : FileNotFound : ex = " + ex.getMessage(), "Update");
            downloadUpdateSendBroadcast(contentLength, count, ex.getMessage());
            exception = ex;
        } catch (IOException ex2) {
            L.log(N, "saveNewAppVersion(): Error! : IOException : ex2 = " + ex2.getMessage(), "Update");
            downloadUpdateSendBroadcast(contentLength, count, ex2.getMessage());
            exception = ex2;
        } catch (Exception ex3) {
            L.log(N, "saveNewAppVersion(): Error! : Exception : ex3 = " + ex3.getMessage(), "Update");
            downloadUpdateSendBroadcast(contentLength, count, ex3.getMessage());
            exception = ex3;
        }

        // A length of -1 marks the end of the transfer; it is sent on success and failure alike,
        // before the pause and the final -2 broadcast.
        downloadUpdateSendBroadcast(-1, 0, "");

        // Short pause between the -1 and -2 broadcasts; an interrupt here is rethrown as
        // RuntimeException.
        try { Thread.sleep(200); } catch (InterruptedException e) { throw new RuntimeException(e); }

        // On failure the partly written file is removed together with the update directories up to
        // the stored index before the exception reaches the caller.
        if (exception != null) {
            L.log(N, "saveNewAppVersion(): Error! : clearAppUpdateFiles(): -> return", "Update");
            clearAppUpdateFiles();
            downloadUpdateSendBroadcast(-2, 0, "");
            throw exception;
        } else {
            L.log(N, "saveNewAppVersion(): DONE", "Update");
            downloadUpdateSendBroadcast(-2, 0, "");
        }
    }

    private static void downloadUpdateSendBroadcast(long length, float progress, String error) {
        // Local broadcast with action downloadUpdateBroadcast; length carries the step count or
        // the -1 and -2 markers, progress a fraction of the total or the step count on errors, and
        // error the message or "".
        Intent intent = new Intent("downloadUpdateBroadcast");
        intent.putExtra("length", length);
        intent.putExtra("progress", progress);
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
    }

    public static String getAppDownloadPath(String url) {
        // Starting at the stored index, the loop takes the first index whose target file is absent
        // or can be deleted, stores that index and returns the path; an undeletable leftover moves
        // it on to the next directory. It ends with "" only when getPublicFilePathFromUrl fails,
        // for example on a URL without '/'.
        int index = getAppVDPIndex();
        String path = null;

        while (true) {
            path = Utils.getPublicFilePathFromUrl(url, index);
            if (Utils.isEmpty(path)) {
                L.log(N, "getAppDownloadPath(): Error! : path = null : -> return", "Update");
                return "";
            }

            File file1 = new File(path);
            if (!file1.exists()) {
                L.log(N, "getAppDownloadPath(): INDEX = " + index + " : path = " + path, "Update", 3);
                // Storing the index lets clearAppUpdateFiles later walk every directory up to the
                // one in use.
                Project.getProject().getPreferences().putInt("app_version_download_path_index", index);
                return path;
            } else {
                boolean b = file1.delete();
                if (b) {
                    L.log(N, "getAppDownloadPath(): b = true : INDEX = " + index + " : path = " + path, "Update", 3);
                    Project.getProject().getPreferences().putInt("app_version_download_path_index", index);
                    return path;
                }
            }

            index++;
        }
    }

    public static int getAppVDPIndex() {
        // An unset preference reads as 0 and is mapped to 1, so directory indexes start at 1.
        int index = Utils.getIntPref("app_version_download_path_index");
        index = index == 0 ? 1 : index;
        return index;
    }

    public static String getPublicFilePathFromUrl(String url, int index) {
        // The file name is everything after the last '/', so a URL ending in /x/a.bin gives a.bin
        // inside ANYPLAYER2_TV plus the index; the directory is created with mkdirs and "" is
        // returned if that fails.
        if (isEmpty(url) || !url.contains("/")) { return ""; }
        String fileName = url.substring(url.lastIndexOf("/") + 1);

        File directory = Utils.getAppUpdateDirectory(index);
        if (directory == null) { return ""; }

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                L.log(N, "getPublicFilePathFromUrl(): Error! : directory not created : path = " + directory, "Update", 4);
                return "";
            }
        }

        File file = new File(directory, fileName);
        String path = file.getPath();

        L.log(N, "getPublicFilePathFromUrl(): index = " + index + " : path = " + path, "Update");
        return path;
    }

    public static void clearAppUpdateFiles() {
        // Walks update directories from 1 up to the stored index, deleting plain files and then
        // the directory itself; it stops at the first index whose directory is missing or can't be
        // listed, leaving higher indexes as they are.
        int index = getAppVDPIndex();

        for (int i=1 ; i<=index ; i++) {
            File path = Utils.getAppUpdateDirectory(i);
            if (path == null) { return; }

            if (!path.exists()) {
                L.log(N, "clearAppUpdateFiles(): index = " + index + " : path = " + path + " : not exist : -> return", "Update");
                return;
            }

            File[] listFiles = path.listFiles();
            if (listFiles == null) {
                L.log(N, "clearAppUpdateFiles(): index = " + index + " : path = " + path + " : listFiles = null : -> return", "Update");
                return;
            }

            for (File item : listFiles) {
                // Subdirectories are not touched, so a directory that still contains one can't be
                // deleted and path.delete returns false.
                if (!item.isDirectory()) {
                    boolean b = item.delete();
                    L.log(N, "clearAppUpdateFiles(): index = " + index + " : delete = " + b + " : file = " + item.getName(), "Update");
                }
            }

            boolean b = path.delete();
            L.log(N, "clearAppUpdateFiles(): index = " + index + " : delete = " + b + " : path = " + path, "Update");
        }
    }

    public static boolean isFileExistByPath(String filePath) {
        // Only checks existence; it doesn't tell a file from a directory.
        File file = new File(filePath);
        return file.exists();
    }

    public static boolean isFileExistByUrl(String url) {
        // Looks in the single anyplayer2_tv downloads folder, not in the indexed update
        // directories.
        String path = Utils.getFilePathFromUrl(url);
        if (isEmpty(path)) {
            return false;
        } else {
            return isFileExistByPath(path);
        }
    }

    public static String getFilePathFromUrl(String url) {
        if (Utils.isEmpty(url)) {
            return "";
        }

        // Everything after the last '/'; with no '/' lastIndexOf gives -1 and the whole URL
        // becomes the file name.
        String fileName = url.substring(url.lastIndexOf("/") + 1);

        // getAppVersionFilesPathDownloads returns no trailing separator, hence the explicit one
        // here.
        String path2 = Utils.getAppVersionFilesPathDownloads() + File.separator + fileName;
        L.log(N, "getFilePathFromUrl(): path2 = " + path2, "Update");

        return path2;
    }

    public static String getAppVersionFilesPathDownloads() {
        // Prefers the app's external Downloads directory and falls back to internal files when
        // that is unavailable; the anyplayer2_tv subfolder is created on demand and "" is returned
        // if creation fails.
        File tempFile = IPTVApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (tempFile == null) {
            tempFile = IPTVApplication.getAppContext().getFilesDir();
        }

        File appFiles = new File(tempFile, "anyplayer2_tv");

        String appFilesPath = appFiles.getPath();
        L.log(N, "$ getAppVersionFilesPathDownloads(): appFilesPath = " + appFilesPath, "Update");

        File dir = new File(appFilesPath);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                L.log(N, "$ getAppVersionFilesPathDownloads(): !dir.exists() -> return", "Update");
                return "";
            }
        }

        return appFilesPath;
    }

    private static File getAppUpdateDirectory(int index) {
        // Only builds the path, e.g. index 2 gives ANYPLAYER2_TV2 under the external Downloads
        // directory or internal files; creating it is left to callers. Null when no context or
        // base directory is available.
        Context context = IPTVApplication.getAppContext();
        if (context == null) { return null; }

        File tempFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (tempFile == null) { tempFile = context.getFilesDir(); }
        if (tempFile == null) { return null; }

        return new File(tempFile, "ANYPLAYER2_TV" + index);
    }

    public static String getAppVersionFilesPath(Context context) {
        // Root of app-specific external storage, or internal files as a fallback; "" when neither
        // is available or the directory can't be created.
        File tempFile = context.getExternalFilesDir(null);
        if (tempFile == null) {
            tempFile = context.getFilesDir();
        }
        if (tempFile == null) {
            return "";
        }

        String appFilesPath = tempFile.getPath();
        File dir = new File(appFilesPath);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                return "";
            }
        }
        return appFilesPath;
    }

    public static String getAppVersionFilesPathPhone(Context context) {
        // Internal files directory only; "" when it is unavailable or can't be created.
        File tempFile = context.getFilesDir();
        if (tempFile == null) {
            return "";
        }
        String appFilesPath = tempFile.getPath();
        File dir = new File(appFilesPath);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                return "";
            }
        }
        return appFilesPath;
    }

    public static String getFileSizeStr(long length) {
        // Zero gets its own resource string; other sizes use binary units with English number
        // formatting, e.g. 1,536 bytes is 1.5 KB printed with no decimals as 2, and 5,242,880
        // bytes is 5.00 MB.
        if (length == 0) {
            return IPTVApplication.getStringUI(R.string.clear_cache_zero);
        }

        double kb = length / 1024.0;
        double mb = kb / 1024.0;
        double gb = mb / 1024.0;

        // Thresholds are 1,024, 1,048,576 and 1,073,741,824; all fit in int, so the products don't
        // overflow.
        if (length < 1024) {
            return getString("%s %s", String.valueOf(length), IPTVApplication.getStringUI(R.string.b));
        } else if (length < (1024*1024)) {
            return String.format(Locale.ENGLISH, "%.0f %s", kb, IPTVApplication.getStringUI(R.string.kb));
        } else if (length < (1024*1024*1024)) {
            return String.format(Locale.ENGLISH, "%.2f %s", mb, IPTVApplication.getStringUI(R.string.mb));
        } else {
            return String.format(Locale.ENGLISH, "%.2f %s", gb, IPTVApplication.getStringUI(R.string.gb));
        }
    }

    public static String getSizeFromBytes(long size) {
        // Same thresholds and rounding as getFileSizeStr but with fixed English unit names; zero
        // and negative sizes fall into the bytes branch, so 0 gives "0 Bytes".
        double kb = size / 1024.0;
        double mb = kb / 1024.0;
        double gb = mb / 1024.0;

        if (size < 1024) {
            return size + " Bytes";
        } else if (size < (1024*1024)) {
            return String.format(Locale.ENGLISH, "%.0f KB", kb);
        } else if (size < (1024*1024*1024)) {
            return String.format(Locale.ENGLISH, "%.2f MB", mb);
        } else {
            return String.format(Locale.ENGLISH, "%.2f GB", gb);
        }
    }

    /**
     * Same value as getAppFilesImagesPath, including its directory creation.
     */
    public static String getAppImagesPath() { return getAppFilesImagesPath(); }

    public static String getAppFilesPath() {
        // Null, not "", when getAppFiles finds no usable directory; callers check for null before
        // appending subfolders.
        File f = Utils.getAppFiles(IPTVApplication.getAppContext());

        if (f == null) {
            return null;
        } else {
            return f.getPath();
        }
    }

    // First existing of: cache dir, files dir, external files dir
    public static File getCacheDir(Context context) {
        // Each candidate is created if missing and mkdir's result is ignored: the following
        // exists() check alone decides whether it is accepted, and null comes back when all three
        // fail.
        File file = context.getCacheDir();
        if (file != null) {
            if (!file.exists()) {
                file.mkdir();
            }
            if (file.exists()) {
                return file;
            }
        }

        file = context.getFilesDir();
        if (file != null) {
            if (!file.exists()) {
                file.mkdir();
            }
            if (file.exists()) {
                return file;
            }
        }

        file = context.getExternalFilesDir(null);
        if (file != null) {
            if (!file.exists()) {
                file.mkdir();
            }
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    // First existing of: files dir, cache dir, external files dir
    public static File getAppFiles(Context context) {
        // Same acceptance test as getCacheDir but in a different order; logs, images and the
        // hidden files folder all live under the directory chosen here.
        File file = context.getFilesDir();
        if (file != null) {
            if (!file.exists()) {
                file.mkdir();
            }
            if (file.exists()) {
                return file;
            }
        }

        file = context.getCacheDir();
        if (file != null) {
            if (!file.exists()) {
                file.mkdir();
            }
            if (file.exists()) {
                return file;
            }
        }

        file = context.getExternalFilesDir(null);
        if (file != null) {
            if (!file.exists()) {
                file.mkdir();
            }
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    public static String getFirebasePath() {
        // Returns a fixed hidden subfolder of the app files directory with a trailing separator;
        // the folder is not created here, and null comes back when the base path is null.
        String path = Utils.getAppFilesPath();
        if (path == null) {
            return null;
        } else {
            return path + java.io.File.separator + ".com.google.firebase.crashlytics.files.v1" + java.io.File.separator;
        }
    }

    public static String getAppFilesImagesPath() {
        // The images directory is created with mkdir whose result is ignored, so the path is
        // returned even if creation failed; it ends with a separator so a bare file name can be
        // appended.
        String path = getAppFilesPath();
        if (path == null) {
            return null;
        } else {
            String appFilesPath = path + java.io.File.separator + "images" + java.io.File.separator;
            File dir = new File(appFilesPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            return appFilesPath;
        }
    }

    public static File getDownloadsFile() {
        // Only builds the downloads path; it doesn't check or create the directory.
        String path = getAppFilesPath();
        if (path == null) {
            return null;
        } else {
            String appFilesPath = path + java.io.File.separator + "downloads" + java.io.File.separator;
            return new File(appFilesPath);
        }
    }

    public static String getPathToImageUnchecked(String fileName) {
        // No existence check; if the images path is null, string concatenation yields "null"
        // followed by the file name.
        String path = getAppImagesPath();
        return path + fileName;
    }

    public static String getPathToImage(String fileName) {
        // Returns the full image path only when the file already exists, otherwise "".
        if (Utils.isEmpty(fileName)) {
            return "";
        }
        String path = Utils.getPathToImageUnchecked(fileName);
        File file = new File(path);
        if (file.exists()) {
            return path;
        } else {
            return "";
        }
    }

    // Загрузка файла --------------------------------------------------------------------------------

    static ArrayList<String> savedPaths = new ArrayList<>();

    /**
     * savedPaths holds paths whose download is in progress; canSave and saved are synchronized on
     * the class, so the check-and-add is atomic across threads. Comparison ignores case, and a
     * true result reserves the path until saved releases it.
     */
    synchronized static Boolean canSave(String path) {
        for (int i = 0; i < savedPaths.size(); i++) {
            if (savedPaths.get(i).equalsIgnoreCase(path)) { return false; }
        }
        savedPaths.add(path);
        return true;
    }

    synchronized static void saved(String path) {
        // Removes only the first matching entry, which is the single one canSave added.
        for (int i = 0; i < savedPaths.size(); i++) {
            if (savedPaths.get(i).equalsIgnoreCase(path)) {
                savedPaths.remove(i);
                break;
            }
        }
    }

    public static void saveImageFile(ResponseBody body, String path) {
        // A path already reserved by another thread makes this call return without reading the
        // body; an existing file is released and skipped, so each image is written once.
        if (Utils.isEmpty(path)) { return; }

        if (Utils.canSave(path)) {
            File f = new File(path);
            if (f.exists()) { saved(path); return; }

            InputStream is = body.byteStream();
            long pos = 0;

            // A missing parent directory surfaces as FileNotFoundException and leaves nothing to
            // delete; an IOException mid-copy deletes the partial file so a later call can try
            // again.
            try (FileOutputStream output = new FileOutputStream(path)) {
                byte[] buffer = new byte[16000];
                int read;

                while ((read = is.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    pos += read;
                }

                output.flush();

            } catch (FileNotFoundException ex) {
                L.log(N, "saveImageFile(): Error! : FileNotFound : ex = " + ex.getMessage(), "EPG", 4);
            } catch (IOException ex2) {
                L.log(N, "saveImageFile(): Error! : IOException : ex2 = " + ex2.getMessage(), "EPG", 4);
                f.delete();
            }

            // Released whether the copy succeeded or failed, so a later call may try again.
            saved(path);
        }
    }

    // Загрузка ZIP файла с телепраммой --------------------------------------------------------------------------------

    public static void saveZipFile(ResponseBody body, String path) {
        // Copies the guide archive to path with the same progress stepping as saveNewAppVersion,
        // reported through downloadEPGSendBroadcast; errors are logged and broadcast but not
        // thrown, and the final -1 broadcast and completion log happen on success and failure
        // alike.
        if (Utils.isEmpty(path)) { L.log(N, "saveZipFile(): Error! : path = null : -> return", "EPG", 4); return; }

        long count = 0;
        long pos = 0;
        long stepSize = 256000;
        long contentLength = body.contentLength(); // размер полный
        contentLength = (contentLength / stepSize) + 2;

        L.log(N, "saveZipFile(): Загрузка 0% : contentLength full = " + body.contentLength() + " : contentLength = " + contentLength + " : stepSize = " + stepSize,"EPG");
        InputStream is = body.byteStream();

        try (OutputStream output = new FileOutputStream(path)) {
            byte[] buffer = new byte[16000];
            int read;

            while ((read = is.read(buffer)) != -1) {
                // Worked example: a 600,000-byte body gives 600,000 / 256,000 = 2, plus 2, so 4
                // steps. With full 16,000-byte reads pos reaches 256,000 before the seventeenth
                // chunk, which sends 256,000 / 600,000 = 0.4267; the next report comes at 512,000
                // and sends 0.8533.
                if (count != 0) {
                    if ((pos - (count*stepSize)) >= 0) {
                        float progress = (float)pos / (float)body.contentLength();
                        downloadEPGSendBroadcast(contentLength, progress, "");
                        count++;
                    }
                } else {
                    count = 1;
                }

                pos += read;
                output.write(buffer, 0, read);
            }

            output.flush();

        } catch (FileNotFoundException ex) {
            L.log(N, "saveZipFile(): Error! : FileNotFound : ex = " + ex.getMessage(), "EPG", 4);
            downloadEPGSendBroadcast(contentLength, count, ex.getMessage());
        } catch (IOException ex2) {
            downloadEPGSendBroadcast(contentLength, count, ex2.getMessage());
            L.log(N, "saveZipFile(): Error! : IOException : ex2 = " + ex2.getMessage(), "EPG", 4);
        } catch (Exception ex3) {
            L.log(N, "saveZipFile(): Error! : Exception : ex3 = " + ex3.getMessage(), "EPG", 4);
            downloadEPGSendBroadcast(contentLength, count, ex3.getMessage());
        }

        L.log(N, "saveZipFile(): Загрузка 100% : path = " + path,"EPG");
        downloadEPGSendBroadcast(-1, 0, "");
    }

    private static void downloadEPGSendBroadcast(long length, float progress, String error) {
        // Same extras as the update broadcast plus a status of 0; progress above 1 is sent as 1,
        // which caps the step count that the error paths pass in, so 3 becomes 1.
        Intent intent = new Intent("downloadEPGBroadcast");
        intent.putExtra("length", length);
        intent.putExtra("progress", progress > 1 ? 1 : progress);
        intent.putExtra("status", 0);
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
    }

    public static Resources setLanguageResource(String reason) {
        // Only supported stored languages count; when none is stored the device language is
        // mapped, saved to app_language and then applied, so the next call reads it back.
        String appLanguage = Utils.getLanguage();
        L.log(N, "setLanguageResource(): " + reason + " : appLanguage = " + appLanguage, "Utils");

        if (Utils.isEmpty(appLanguage)) {
            String defLanguage = Locale.getDefault().getLanguage();
            appLanguage = AnyPlayer2Languages.fromDevice(defLanguage);
            L.log(N, "setLanguageResource(): " + reason + " : defLanguage = " + defLanguage + " : appLanguage = null -> " + appLanguage, "Utils", 1);
            Project.getProject().getDBManager().setSettingsValue("app_language", appLanguage);
        }

        // The DB manager's language value is cleared before the new Resources are installed in
        // IPTVApplication.
        Project.getProject().getDBManager().clearLanguagesSetValue();
        Resources resource = Utils.setLngResource(appLanguage);
        IPTVApplication.setLanguageResources(resource);

        return resource;
    }

    private static Resources setLngResource(String appLanguage) {
        // Copies the current configuration so only the locale changes, then builds a separate
        // Resources over the same assets and metrics; the application context's own resources stay
        // untouched.
        Resources res = IPTVApplication.getAppContext().getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(new Locale(appLanguage));
        return new Resources(res.getAssets(), res.getDisplayMetrics(), conf);
    }

    /**
     * Seeds the UI language from {@code Locale.getDefault().getLanguage()}
     * when no language has been stored yet, then applies it via
     * {@link #setLanguageResource(String)}. The mapping lives in {@link AnyPlayer2Languages}.
     */
    public static void presetLanguageFromDevice() {
        String existing = Project.getProject().getDBManager().getSettingsValue("app_language");
        // Checks the raw stored value, so any non-blank value, even one getLanguage would reject
        // as unsupported, counts as already set and nothing is seeded.
        if (!Utils.isEmpty(existing)) {
            return; // a language is already stored
        }

        String device = Locale.getDefault().getLanguage();
        String seeded = AnyPlayer2Languages.fromDevice(device);
        L.log(N, "presetLanguageFromDevice(): device = " + device
            + " -> " + seeded, "Language", 1);

        Project.getProject().getDBManager().setSettingsValue("app_language", seeded);
        Utils.setLanguageResource("presetLanguageFromDevice");
    }

    public static String getLanguage() {
        // Unsupported or blank values come back as "", which makes setLanguageResource seed from
        // the device language.
        String res = Project.getProject().getDBManager().getSettingsValue("app_language");
        return AnyPlayer2Languages.isSupported(res) ? res : "";
    }

    /**
     * Combines the app's UI language preference with the device locale
     * via {@link AnyPlayer2LocalePolicy}.
     */
    public static String getLanguage2() {
        // Passes the raw stored value without the supported-language filter that getLanguage
        // applies.
        String appLng = Project.getProject().getDBManager().getSettingsValue("app_language");
        return AnyPlayer2LocalePolicy.effective(appLng, Locale.getDefault().getLanguage());
    }

    public static String getLanguage3() {
        // Fixed value, independent of any setting.
        return "rus";
    }

    public static String getLanguageUI() {
        // Only ru, en and de have display names; every other stored value, including an empty one,
        // shows as "".
        String res = Project.getProject().getDBManager().getSettingsValue("app_language");
        if (res.contentEquals("ru")) {
            return IPTVApplication.getStringUI(R.string.russian);
        }
        if (res.contentEquals("en")) {
            return IPTVApplication.getStringUI(R.string.english);
        }
        if (res.contentEquals("de")) {
            return IPTVApplication.getStringUI(R.string.deutsch);
        }
        return "";
    }

    public static void addLibraryLanguagesFilter(String lng) {
        // Clears the stored filter and rewrites it with the single language, then resets sorting,
        // year and genre filters.
        Project.getProject().getDBManager().setSettingsValue("languages_filter", "");
        List<String> list = new ArrayList<>();
        list.add(lng);
        Utils.updateStringsList("languages_filter", list);

        // Сбрасываем сортировку
        Utils.clearFilters();
    }

    private static void clearFilters() {
        // Empty strings stand for no sorting and no filter in these three settings.
        Project.getProject().getDBManager().setSettingsValue("library_sorting_info", "");
        Project.getProject().getDBManager().setSettingsValue("years_filter", "");
        Project.getProject().getDBManager().setSettingsValue("genres_filter", "");
    }

    /**
     * Returns versionName, versionCode and both joined by an underscore, so name N and code C give
     * N, C and N_C; every element is "" when the package info can't be read.
     */
    @SuppressLint("DefaultLocale")
    public static String[] getAppVersion() {
        try {
            Context context = IPTVApplication.getAppContext();
            PackageManager pManager = context.getPackageManager();
            if (pManager == null) { return new String[]{"", "", ""}; }
            PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null) { return new String[]{"", "", ""}; }
            // versionName, versionCode, versionName_versionCode
            String[] arr = new String[3];
            arr[0] = pInfo.versionName;
            arr[1] = String.valueOf(pInfo.versionCode);
            arr[2] = arr[0] + "_" + arr[1];
            return arr;
        } catch (NameNotFoundException e) {
            return new String[]{"", "", ""};
        }
    }

    /**
     * versionName, a dot and versionCode, so name N and code C give N.C; "" when the package info
     * can't be read.
     */
    @SuppressLint("DefaultLocale")
    public static String getAppVersionUI() {
        try {
            Context context = IPTVApplication.getAppContext();
            PackageManager pManager = context.getPackageManager();
            if (pManager == null) { return ""; }
            PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null) { return ""; }
            return pInfo.versionName + "." + pInfo.versionCode;
        } catch (NameNotFoundException e) {
            return "";
        }
    }

    /**
     * versionCode as int, 0 when the package info can't be read.
     */
    public static int getAppVersionIntValue() {
        try {
            Context context = IPTVApplication.getAppContext();
            PackageManager pManager = context.getPackageManager();
            if (pManager == null) { return 0; }
            PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null) { return 0; }
            return pInfo.versionCode;
        } catch (NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * @return the Android version name for the given SDK level, or "API n" if unknown
     */
    @SuppressLint("DefaultLocale")
    public static String getAndroidVersionName(int sdkVersion) {
        // Levels below 21 or above 35 fall to the default, e.g. 36 gives API 36.
        switch (sdkVersion) {
            case 21:
                return "5.0";
            case 22:
                return "5.1";
            case 23:
                return "6.0";
            case 24:
                return "7.0";
            case 25:
                return "7.1";
            case 26:
                return "8.0";
            case 27:
                return "8.1";
            case 28:
                return "9";
            case 29:
                return "10";
            case 30:
                return "11";
            case 31:
                return "12";
            case 32:
                return "12L";
            case 33:
                return "13";
            case 34:
                return "14";
            case 35:
                return "15";
            default:
                return Utils.getString("API %s", String.valueOf(sdkVersion));
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        // Per-device identifier from secure settings; getLogsFileName reads the same value.
        return Settings.Secure.getString(IPTVApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Number of trailing ott_id characters kept by maskOttIdForLog.
     */
    public static final int OTT_ID_LOG_TAIL = 5;
    /**
     * Replacement used whenever a stream URL can't be reduced to scheme and host.
     */
    private static final String STREAM_URL_LOG_PLACEHOLDER = "<url>";

    /**
     * Masks ott_id in logs, keeping only the last {@link #OTT_ID_LOG_TAIL} characters.
     */
    public static String maskOttIdForLog(String ottId) {
        // Input is trimmed first and blank input gives the text null. Example: abcdef123 keeps its
        // last five characters, ef123, while a four-character id gives "***, length = 4" so none
        // of it is shown.
        if (isEmpty(ottId)) {
            return "null";
        }
        String value = ottId.trim();
        if (value.length() <= OTT_ID_LOG_TAIL) {
            return "***, length = " + value.length();
        }
        return value.substring(value.length() - OTT_ID_LOG_TAIL);
    }

    /**
     * Generates the log file name.
     */
    public static String getLogsFileName() {
        // Builds seconds_androidId, then dev___, the file-name timestamp, two underscores, the
        // masked ott id and .txt; each piece has a fallback, so the blank-argument checks in
        // getString can't collapse the name to "".
        String dtStr = Utils.getDateTimeNowStrForFileName();
        dtStr = Utils.isEmpty(dtStr) ? String.valueOf(System.currentTimeMillis()) : dtStr;

        String androidId = Settings.Secure.getString(IPTVApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = Utils.isEmpty(androidId) ? "androidId" : androidId;

        String ottId = Utils.maskOttIdForLog(Utils.getStringPref("ott_id"));

        String s = String.valueOf(System.currentTimeMillis()/SEC);

        String str = getString("%s_%s", s, androidId);
        return getString("%sdev___%s__%s.txt", str, dtStr, ottId);
    }

    /**
     * Keeps only scheme and host of stream URLs before writing to logs.
     */
    public static String sanitizeStreamUrlForLog(String url) {
        if (isEmpty(url)) {
            return "null";
        }

        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return STREAM_URL_LOG_PLACEHOLDER;
            }
            if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                return STREAM_URL_LOG_PLACEHOLDER;
            }
            return scheme + "://" + host + "/…";
        } catch (URISyntaxException | IllegalArgumentException e) {
            return STREAM_URL_LOG_PLACEHOLDER;
        }
    }

    private static final Pattern URL_IN_TEXT_PATTERN = Pattern.compile("https?://\\S+");

    /**
     * Redacts URLs inside exception messages before they are written to the log.
     */
    public static String sanitizePlaybackExceptionMessageForLog(String message) {
        if (isEmpty(message)) {
            return message;
        }

        Matcher matcher = URL_IN_TEXT_PATTERN.matcher(message);
        if (!matcher.find()) {
            return message;
        }

        StringBuilder result = new StringBuilder();
        int last = 0;
        do {
            result.append(message, last, matcher.start());
            result.append(sanitizeStreamUrlForLog(matcher.group()));
            last = matcher.end();
        } while (matcher.find());
        result.append(message.substring(last));
        return result.toString();
    }

    /**
     * Percent-encodes every UTF-8 byte outside {@code A-Z a-z 0-9 - _ . ~}.
     */
    public static String encodeUrlPlaceholderValue(String value) {
        // Works on UTF-8 bytes, so one non-ASCII character becomes several escapes: a space gives
        // %20 and é gives %C3%A9; Locale.ROOT keeps the hex digits ASCII and uppercase.
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF turns Java's signed bytes into 0 to 255, so bytes of multi-byte
            // characters print as two hex digits rather than negative numbers.
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append(String.format(Locale.ROOT, "%02X", c));
            }
        }
        return out.toString();
    }

    // IS

    public static Boolean isEmpty(String mString) {
        // Whitespace-only strings count as empty; the result is a boxed Boolean.
        return (mString == null || mString.trim().isEmpty());
    }

    // возвращает строку с нулевой длиной или строку
    public static String getNotNull(String mString) {
        // Returns the original string untrimmed when it has any non-space content.
        if (mString == null || mString.trim().isEmpty()) {
            return "";
        } else {
            return mString;
        }
    }

    public static Boolean isEmptyOrig(String mString) {
        // Unlike isEmpty, whitespace-only strings are not empty here.
        return (mString == null || mString.isEmpty());
    }

    /**
     * All getString overloads format with Locale.ENGLISH so digits and decimal points are ASCII on
     * any device, and return "" when their checks fail; callers treat that "" as a failure signal.
     * This one requires both arguments to be non-blank.
     */
    public static String getString(String frmStr, String str) {
        if (isEmpty(frmStr) || isEmpty(str)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str);
        }
    }

    /**
     * getStringEmpt overloads format without any checks: null arguments print as null, and a null
     * format throws.
     */
    public static String getStringEmpt(String frmStr, String str) {
        return String.format(Locale.ENGLISH, frmStr, str);
    }

    public static String getStringEmpt(String frmStr, String str, int value) {
        return String.format(Locale.ENGLISH, frmStr, str, value);
    }

    public static String getStringEmpt(String frmStr, String str1, String str2) {
        return String.format(Locale.ENGLISH, frmStr, str1, str2);
    }

    public static String getString(String frmStr, String str1, String str2) {
        // Returns "" only when both values are blank; a single blank one is replaced by "", so
        // format %s-%s with a and a space gives a-.
        if (isEmpty(frmStr) || (isEmpty(str1) & isEmpty(str2))) {
            return "";
        } else {
            if (isEmpty(str1)) {
                str1 = "";
            }
            if (isEmpty(str2)) {
                str2 = "";
            }
            return String.format(Locale.ENGLISH, frmStr, str1, str2);
        }
    }

    public static String getString(String frmStr, String str1, String str2, String str3) {
        // Every string must be non-blank, otherwise the result is "".
        if (isEmpty(frmStr) || isEmpty(str1) || isEmpty(str2) || isEmpty(str3)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, str2, str3);
        }
    }

    public static String getString(String frmStr, int int1, String str2, String str3, String str4) {
        // Only the format and the last string are checked; str2 and str3 may be null and then
        // print as null.
        if (isEmpty(frmStr) || isEmpty(str4)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, str2, str3, str4);
        }
    }

    public static String getStringEmpt(String frmStr, String str1, String str2, String str3) {
        return String.format(Locale.ENGLISH, frmStr, str1, str2, str3);
    }

    public static String getStringEmpt(String frmStr, String str1, Integer int2, String str3) {
        return String.format(Locale.ENGLISH, frmStr, str1, int2, str3);
    }

    public static String getStringEmpt(String frmStr, String str1, Integer int2, Integer int3) {
        return String.format(Locale.ENGLISH, frmStr, str1, int2, int3);
    }

    public static String getStringEmpt(String frmStr, String str1, String str2, String str3, int value) {
        return String.format(Locale.ENGLISH, frmStr, str1, str2, str3, value);
    }

    public static String getStringEmpt(String frmStr, String str1, Integer int2, Integer int3, Integer int4) {
        return String.format(Locale.ENGLISH, frmStr, str1, int2, int3, int4);
    }

    public static String getString(String frmStr, String str1, String str2, String str3, String str4) {
        // All four strings must be non-blank.
        if (isEmpty(frmStr) || isEmpty(str1) || isEmpty(str2) || isEmpty(str3) || isEmpty(str4)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, str2, str3, str4);
        }
    }

    public static String getString(String frmStr, String str1, String str2, String str3, int int4) {
        // The three strings are checked; the int is not.
        if (isEmpty(frmStr) || isEmpty(str1) || isEmpty(str2) || isEmpty(str3)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, str2, str3, int4);
        }
    }

    public static String getString(String frmStr, String str1, String str2, String str3, String str4, String str5, int int6) {
        // All five strings are checked; the int is not.
        if (isEmpty(frmStr) || isEmpty(str1) || isEmpty(str2) || isEmpty(str3)|| isEmpty(str4) || isEmpty(str5)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, str2, str3, str4, str5, int6);
        }
    }

    public static String getString(String frmStr, int int1, String str2, String str3, String str4, String str5, String str6) {
        // As with the other int-first overload, only the format and the final string are checked.
        if (isEmpty(frmStr) || isEmpty(str6)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, str2, str3, str4, str5, str6);
        }
    }

    public static String getString(String frmStr, Integer int1) {
        // From here on the overloads check only the format string, so null values print as null;
        // the Double overload with a leading string also requires that string.
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1);
        }
    }

    public static String getString(String frmStr, Integer int1, Integer int2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, int2);
        }
    }

    public static String getString(String frmStr, Long int1) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1);
        }
    }

    public static String getString(String frmStr, Integer int1, Long int2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, int2);
        }
    }

    public static String getString(String frmStr, Integer int1, Integer int2, Integer int3) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, int2, int3);
        }
    }

    public static String getString(String frmStr, Integer int1, Integer int2, Integer int3, Integer int4) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, int2, int3, int4);
        }
    }

    public static String getString(String frmStr, Integer int1, Integer int2, Integer int3, Integer int4, Integer int5) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, int2, int3, int4, int5);
        }
    }

    public static String getString(String frmStr, long i1, long i2) {
        // For int arguments Java prefers widening over boxing, so these primitive long overloads
        // win over the Integer ones: format %s%s with ints 1 and 2 comes here and gives 12.
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2);
        }
    }

    public static String getString(String frmStr, long i1, String str2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, str2);
        }
    }

    public static String getString(String frmStr, long i1, long i2, String str3) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, str3);
        }
    }

    public static String getString(String frmStr, long i1, long i2, long i3, String str4) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, i3, str4);
        }
    }

    public static String getString(String frmStr, long i1, long i2, long i3, String str4, long i5) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, i3, str4, i5);
        }
    }

    public static String getString(String frmStr, long i1, long i2, long i3, String str4, String str5, long i6) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, i3, str4, str5, i6);
        }
    }

    public static String getString(String frmStr, long i1, long i2, long i3, long i4, String str5) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, i3, i4, str5);
        }
    }

    public static String getString(String frmStr, long i1, long i2, long i3, String str4, String str5) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, i3, str4, str5);
        }
    }

    public static String getString(String frmStr, long i1, long i2, long i3, String str4, String str5, String str6) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, i3, str4, str5, str6);
        }
    }

    public static String getString(String frmStr, long i1, long i2, int int3, String str4) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, int3, str4);
        }
    }

    public static String getString(String frmStr, long i1, long i2, int int3, long i4, String str5) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, int3, i4, str5);
        }
    }

    public static String getString(String frmStr, long i1, long i2, int int3, long i4, String str5, String str6) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, int3, i4, str5, str6);
        }
    }

    public static String getString(String frmStr, long i1, long i2, int int3, long i4, String str5, String str6, String str7) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, int3, i4, str5, str6, str7);
        }
    }

    public static String getString(String frmStr, String str1, long i1, float f2, int int3, long i4, String str5, String str6) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, i1, f2, int3, i4, str5, str6);
        }
    }

    public static String getString(String frmStr, String str1, long i1, long i2, float f3, int int4, long i5, String str6, String str7) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, i1, i2, f3, int4, i5, str6, str7);
        }
    }

    public static String getString(String frmStr, float f1, String str2, int int3, int int4) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, f1, str2, int3, int4);
        }
    }

    public static String getString(String frmStr, String str1, long i2, long i3) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, i2, i3);
        }
    }

    public static String getString(String frmStr, long i1, long i2, long i3) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, i1, i2, i3);
        }
    }

    public static String getString(String frmStr, Integer int1, Integer int2, String str3) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, int2, str3);
        }
    }

    public static String getString(String frmStr, String str1, Integer int2, String str3) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, int2, str3);
        }
    }

    public static String getString(String frmStr, String str1, Integer int2, String str3, String str4) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, int2, str3, str4);
        }
    }

    public static String getString(String frmStr, Integer int1, String str2, Integer int3) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, str2, int3);
        }
    }

    public static String getString(String frmStr, Integer int1, String str2, Integer int3, String str4) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, str2, int3, str4);
        }
    }

    public static String getString(String frmStr, Integer int1, String str2, String str3) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, str2, str3);
        }
    }

    public static String getString(String frmStr, Integer int1, String str2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, str2);
        }
    }

    public static String getString(String frmStr, Float int1) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1);
        }
    }

    public static String getString(String frmStr, Float int1, Float f2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, f2);
        }
    }

    public static String getString(String frmStr, Float int1, Integer int2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, int2);
        }
    }

    public static String getString(String frmStr, Double int1) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1);
        }
    }

    public static String getString(String frmStr, Double int1, Double f2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, int1, f2);
        }
    }

    public static String getString(String frmStr, String str1, Double int2, Double f3) {
        // Besides the format, the leading string must be non-blank.
        if (isEmpty(frmStr) || isEmpty(str1)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, int2, f3);
        }
    }

    public static String getString(String frmStr, String str1, Integer int2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, int2);
        }
    }

    public static String getString(String frmStr, String str1, Float int2) {
        if (isEmpty(frmStr)) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, frmStr, str1, int2);
        }
    }

    public static String orEmpty(String str) {
        // Same result as getNotNull: "" for null or blank, otherwise the original string.
        return isEmpty(str) ? "" : str;
    }

    public static int getValidIntFromString(String str) {
        // 0 for null, blank, non-numeric or out-of-range text; parseInt doesn't trim, so a leading
        // space also gives 0.
        try { return Integer.parseInt(str); } catch (Exception e) { return 0; }
    }

    public static Date getDateTimeFromString(String dtStr) {
        // Uses DATE_TIME_FORMAT1; null for blank input or unparsable text.
        if (isEmpty(dtStr)) { return null; }
        return getDateTimeFromString(dtStr, DATE_TIME_FORMAT1);
    }

    public static Date getDateTimeFromString(String dtStr, String format) {
        if (isEmpty(dtStr) || isEmpty(format)) { return null; }

        @SuppressLint("SimpleDateFormat")
        DateFormat df = DateFormats.of(format);
        Date dt;
        try {
            // DateFormat.parse(String) may stop before the end of the text, so trailing
            // characters, such as milliseconds after a FORMAT1 value, are ignored rather than
            // rejected.
            dt = df.parse(dtStr);
        } catch (ParseException e) {
            dt = null;
        }

        return dt;
    }

    public static String getStringUtcFromDateTimeNow() {
        // Current moment formatted with the DateFormats.utc formatter and FORMAT1.
        return getStringUtcFromDateTime(new Date(), DATE_TIME_FORMAT1);
    }

    public static Date getDateTimeFromStringUtc(String dtUtcStr) {
        if (isEmpty(dtUtcStr)) { return null; }
        return getDateTimeFromStringUtc(dtUtcStr, DATE_TIME_FORMAT1);
    }

    public static Date getDateTimeFromStringUtc(String dtUtcStr, String format) {
        // Same as getDateTimeFromString but parsed with DateFormats.utc; null on blank input or
        // parse failure.
        if (isEmpty(dtUtcStr) || isEmpty(format)) { return null; }

        DateFormat df = DateFormats.utc(format);
        Date dt;
        try {
            dt = df.parse(dtUtcStr);
        } catch (ParseException e) {
            dt = null;
        }

        return dt;
    }

    public static String getStringFromDateTimeNow() {
        return getStringFromDateTime(new Date(), DATE_TIME_FORMAT1);
    }

    public static String getStringFromDateTime(Date dt) {
        return dt == null ? "" : getStringFromDateTime(dt, DATE_TIME_FORMAT1);
    }

    public static String getStringFromDateTime(Date dt, String format) {
        // A null date or blank format gives "".
        if (dt == null || isEmpty(format)) { return ""; }

        @SuppressLint("SimpleDateFormat")
        DateFormat df = DateFormats.of(format);
        return df.format(dt);
    }

    public static String getStringUtcFromDateTime(Date dt) {
        return dt == null ? "" : getStringUtcFromDateTime(dt, DATE_TIME_FORMAT1);
    }

    public static String getStringUtcFromDateTime(Date dt, String format) {
        if (dt == null || isEmpty(format)) { return ""; }

        @SuppressLint("SimpleDateFormat")
        DateFormat df = DateFormats.utc(format);
        return df.format(dt);
    }

    public static long getMsFromDtStr(String dtStr) {
        // Reads minutes, seconds and milliseconds around the last '.' and ignores hours and date:
        // text ending 12:34:56.789 gives 34 x 60,000 + 56 x 1,000 + 789 = 2,096,789. Text without
        // a '.' or with fewer than three digits after it makes substring or parseInt throw.
        if (isEmpty(dtStr)) { return 0; }
        int i = dtStr.lastIndexOf(".");
        String min = dtStr.substring(i - 5, i - 3);
        String sec = dtStr.substring(i - 2, i);
        String ms = dtStr.substring(i + 1, i + 4);
        return (Integer.parseInt(min) * MINUTE_SEC * SEC) + (Integer.parseInt(sec) * SEC) + Integer.parseInt(ms);
    }

    // ms string for UI
    public static String getTimeMsStrUI(long ms) {
        // Minutes aren't split into hours and milliseconds aren't padded: 65,007 ms gives 65 s, 1
        // minute, 5 seconds and 7 ms, so 01:05:7, and one hour shows as 60:00:0; zero gives "".
        if (ms == 0) { return ""; }
        String sMinute, sSeconds;
        long sec = ms / SEC;
        long minutes = sec / 60;
        long seconds = sec - (minutes*60);
        long milliSeconds = ms - ((minutes*60)*SEC) - (seconds*SEC);
        sMinute = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        sSeconds = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        return getString("%s:%s:%s", sMinute, sSeconds, String.valueOf(milliSeconds));
    }

    public static String getTimeShortStrUI(long ms) {
        // HH:mm of a duration: 5,430,000 ms is 5,430 s, 1 hour and 30 minutes, giving 01:30. Zero
        // and anything over 86,400 s give "", while exactly one day still shows 24:00.
        if (ms == 0) { return ""; }
        String sHour, sMinute;
        long sec = ms / SEC;
        if (sec > DAY_SEC) { return ""; }
        long hours = sec / 3600;
        long minutes = (sec - (hours*3600)) / 60;
        sHour = hours < 10 ? "0" + hours : String.valueOf(hours);
        sMinute = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        return getString("%s:%s", sHour, sMinute);
    }

    // ms string for UI
    public static String getTimeStrUI(long ms) {
        // Same layout with seconds: 3,725,000 ms gives 01:02:05; zero or more than a day gives "".
        if (ms == 0) { return ""; }
        String sHour, sMinute, sSeconds;
        long sec = ms / SEC;
        if (sec > DAY_SEC) { return ""; }
        long hours = sec / 3600;
        long minutes = (sec - (hours*3600)) / 60;
        long seconds = sec - (hours*3600) - (minutes*60);
        sHour = hours < 10 ? "0" + hours : String.valueOf(hours);
        sMinute = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        sSeconds = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        return getString("%s:%s:%s", sHour, sMinute, sSeconds);
    }

    public static String getTimeStr(long dtMs) {
        // Formats the moment with FORMAT1 and keeps HH:mm of the time part.
        String dtStr = getStringFromDateTime(new Date(dtMs));
        if (isEmpty(dtStr)) { return ""; }
        String[] arr1 = dtStr.split(" ");
        if (arr1.length != 2) { return ""; }
        String[] arr = arr1[1].split(":");
        if (arr.length != 3) { return ""; }

        return getString("%s:%s", arr[0], arr[1]);
    }

    public static String getTimeStr(String dtStr) {
        // Expects FORMAT1 text with exactly one space and a three-part time; seconds must be
        // present even though only hours and minutes are returned.
        if (isEmpty(dtStr)) { return ""; }
        String[] arr1 = dtStr.split(" ");
        if (arr1.length != 2) { return ""; }
        String[] arr = arr1[1].split(":");
        if (arr.length != 3) { return ""; }

        return getString("%s:%s", arr[0], arr[1]);
    }

    /**
     * 31.03.1994
     */
    public static String getDateStr(String dtStr) {
        // Reorders the date part of FORMAT1 text into dd.MM.yyyy; the time part must be present
        // too, since the text must split into exactly two pieces.
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        if (arr.length != 2) { return ""; }
        String[] dateArr = arr[0].split("-");
        if (dateArr.length != 3) { return ""; }
        return getString("%s.%s.%s", dateArr[2], dateArr[1], dateArr[0]);
    }

    /**
     * 31031994
     */
    public static String getDateStrFromEngDateStr(String dateStr) {
        // Takes yyyy-MM-dd without a time and returns ddMMyyyy.
        if (isEmpty(dateStr)) { return ""; }
        String[] dateArr = dateStr.split("-");
        if (dateArr.length != 3) { return ""; }
        return getString("%s%s%s", dateArr[2], dateArr[1], dateArr[0]);
    }

    /**
     * 31.03.1994__12-45-30
     */
    public static String getDateTimeNowStrForFileName() {
        // Colons become dashes so the result can sit in a file name: the date as dd.MM.yyyy, two
        // underscores, then HH-mm-ss.
        String dtStr = getStringFromDateTime(new Date());
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        if (arr.length != 2) { return ""; }
        String[] dateArr = arr[0].split("-");
        if (dateArr.length != 3) { return ""; }
        String dateStr = dateArr[2] + "." + dateArr[1] + "." + dateArr[0]; // 31.03.1994
        return getString("%s__%s", dateStr, arr[1].replace(":", "-")); // 12-45-30
    }

    public static String getDateTimeNowStrForFileNameOld() {
        // Compact form ddMMyyyy_HHmmss.
        String dtStr = getStringFromDateTime(new Date());
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        if (arr.length != 2) { return ""; }
        String[] dateArr = arr[0].split("-");
        if (dateArr.length != 3) { return ""; }
        String dateStr = getString("%s%s%s", dateArr[2], dateArr[1], dateArr[0]);
        return getString("%s_%s", dateStr, arr[1].replace(":", ""));
    }

    public static String getDateTimeNowStrForLogs() {
        // Timestamp with milliseconds for log lines.
        @SuppressLint("SimpleDateFormat")
        DateFormat df = DateFormats.of("dd.MM.yyyy HH:mm:ss.SSS");
        return df.format(new Date());
    }

    public static String getDateTimeUTCNowStrForLogs() {
        @SuppressLint("SimpleDateFormat")
        DateFormat df = DateFormats.utc("dd.MM.yyyy HH:mm:ss.SSS");
        return df.format(new Date());
    }

    public static String getDateStrEng(long dtMs) {
        // yyyy-MM-dd of a millisecond moment.
        String dtStr = getStringFromDateTime(new Date(dtMs));
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        return arr.length != 2 ? "" : arr[0];
    }

    public static String getDateStrEngNow() {
        // Takes now from AnyPlayer2Time rather than from a new Date.
        String dtStr = getStringFromDateTime(AnyPlayer2Time.now());
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        return arr.length != 2 ? "" : arr[0];
    }

    public static String getDateStrEngPlusDays(int daysQty) {
        // daysQty x DAY_24 is long because DAY_24 is long, so large counts don't overflow int; it
        // adds whole 24-hour spans and keeps the date part.
        Date dt = new Date();
        dt = new Date(dt.getTime() + daysQty * DAY_24);
        String dtStr = getStringFromDateTime(dt);
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        return arr.length != 2 ? "" : arr[0];
    }

    public static String getDateStrEngMinusDays(int daysQty) {
        // Same arithmetic backward; a negative count moves forward.
        Date dt = new Date();
        dt = new Date(dt.getTime() - daysQty * DAY_24);
        String dtStr = getStringFromDateTime(dt);
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        return arr.length != 2 ? "" : arr[0];
    }

    public static String getDateStrEngMinusDays2(int daysQty) {
        // Day and month only, as dd.MM.
        Date dt = new Date();
        dt = new Date(dt.getTime() - daysQty * DAY_24);
        String dtStr = getStringFromDateTime(dt);
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        if (arr.length != 2) { return ""; }
        String[] arr2 = arr[0].split("-");
        return arr2.length != 3 ? "" : getString("%s.%s", arr2[2], arr2[1]);
    }

    /**
     * @return date in milliseconds
     */
    public static long getStartDateMs(String dateStr) {
        // Local midnight of a yyyy-MM-dd date as read by DateFormats.of; 0 on blank or unparsable
        // input.
        if (isEmpty(dateStr)) { return 0; }
        Date dayStart = getDateTimeFromString(getString("%s 00:00:00", dateStr), DATE_TIME_FORMAT1);
        return dayStart != null ? dayStart.getTime() : 0;
    }

    /**
     * @return date in milliseconds
     */
    public static long getDateMsStartShift1Min(String dateStr) {
        // One minute after midnight of the date; 0 on failure.
        if (isEmpty(dateStr)) { return 0; }
        Date dayStart = getDateTimeFromString(getString("%s 00:01:00", dateStr), DATE_TIME_FORMAT1);
        return dayStart != null ? dayStart.getTime() : 0;
    }

    public static long getMiddleDateMs(String dtStr) {
        // Average of 00:00:00 and 23:59:59, which on a 24-hour day is midnight plus 43,199,500 ms;
        // 0 if either end fails to parse.
        if (isEmpty(dtStr)) { return 0; }
        Date dayStart = getDateTimeFromString(getString("%s 00:00:00", dtStr), DATE_TIME_FORMAT1);
        if (dayStart == null) { return 0; }
        Date dayEnd = getDateTimeFromString(getString("%s 23:59:59", dtStr), DATE_TIME_FORMAT1);
        if (dayEnd == null) { return 0; }

        return (dayEnd.getTime() + dayStart.getTime()) / 2;
    }

    public static long[] getStartStopMsFromDate(String dtStr) {
        // Both slots stay 0 on any failure; the end is 23:59:59.000, not the day's last
        // millisecond.
        long[] arr = new long[2];
        if (isEmpty(dtStr)) { return arr; }
        Date dayStart = getDateTimeFromString(getString("%s 00:00:00", dtStr), DATE_TIME_FORMAT1);
        if (dayStart == null) { return arr; }
        Date dayEnd = getDateTimeFromString(getString("%s 23:59:59", dtStr), DATE_TIME_FORMAT1);
        if (dayEnd == null) { return arr; }

        arr[0] = dayStart.getTime();
        arr[1] = dayEnd.getTime();
        return arr;
    }

    /**
     * Today's date as yyyy-MM-dd.
     */
    public static String getDateStrForTVProgramRequest() {
        String dtStr = getStringFromDateTime(new Date());
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        return arr.length != 2 ? "" : arr[0];
    }

    /**
     * @return date in milliseconds, start of day
     */
    public static long getDateMs(String dtStr) {
        // Same result as getStartDateMs.
        if (isEmpty(dtStr)) { return 0; }
        Date dayStart = getDateTimeFromString(getString("%s 00:00:00", dtStr), DATE_TIME_FORMAT1);
        if (dayStart == null) { return 0; }
        return dayStart.getTime();
    }

    public static long getDateMsFromDateRu(String dtStr) {
        if (isEmpty(dtStr)) { return 0; }
        // split takes a regular expression, so the dot is escaped; an unescaped '.' would match
        // every character. dd.MM.yyyy is rearranged into yyyy-MM-dd before parsing.
        String[] arr = dtStr.split("\\.");
        if (arr.length != 3) { return 0; }
        String dtStrEng = getString("%s-%s-%s", arr[2], arr[1], arr[0]);

        Date dayStart = getDateTimeFromString(getString("%s 00:00:00", dtStrEng), DATE_TIME_FORMAT1);
        if (dayStart == null) { return 0; }
        return dayStart.getTime();
    }

    public static long getDateMs(Date dt) {
        // Midnight of a Date: formats it, keeps the date part and parses that at 00:00:00; a null
        // date gives 0.
        String s = Utils.getStringFromDateTime(dt, DATE_TIME_FORMAT1);
        if (isEmpty(s)) { return 0; }
        s = s.split(" ")[0];

        Date dayStart = getDateTimeFromString(getString("%s 00:00:00", s), DATE_TIME_FORMAT1);
        if (dayStart == null) { return 0; }
        return dayStart.getTime();
    }

    public static long getDateTodayStartMs() {
        // Both methods delegate to DayStartMs for the start of the current day.
        return DayStartMs.ofMoment(System.currentTimeMillis());
    }

    public static long getDateNowMs() {
        return DayStartMs.ofMoment(System.currentTimeMillis());
    }

    public static long getDateNowMs(String dtStr) {
        if (isEmpty(dtStr)) { return 0; }

        // DayStartMs signals failure with Long.MIN_VALUE, since 0 is a valid moment; only then is
        // the date part parsed the slower way.
        long fast = DayStartMs.ofDateTime(dtStr);
        if (fast != Long.MIN_VALUE) { return fast; }

        Date dayStart = getDateTimeFromString(getString("%s 00:00:00", dtStr.split(" ")[0]), DATE_TIME_FORMAT1);
        if (dayStart == null) { return 0; }
        return dayStart.getTime();
    }

    // ONLY UI
    public static String getTimeStrUI(String dtStr) {
        // Same result as getTimeStr(String).
        if (isEmpty(dtStr)) { return ""; }
        String[] arr1 = dtStr.split(" ");
        if (arr1.length != 2) { return ""; }
        String[] arr = arr1[1].split(":");
        if (arr.length != 3) { return ""; }

        return getString("%s:%s", arr[0], arr[1]);
    }

    public static String getDateForUIStr(Date dt, String dtStr) {
        // The weekday comes from dt and the day and month from dtStr; the day keeps any leading
        // zero from the text, so the second day of a month prints as 02.
        if (isEmpty(dtStr)) { return ""; }

        String day = getDayName(dt.toString().split(" ")[0]);
        return getString("%s, %s", day, getDateMonthShortForUIStr(dtStr));
    }

    /**
     * For example "Tue, 2 may"
     * @param dtNowStr current date and time
     * @param dtStr date and time from String
     * @param dt date and time of message, check for Yesterday, Today, Tomorrow
     */
    public static String getDateForUIStr(String dtNowStr, String dtStr, Date dt, boolean checkToday, boolean fullDate) {
        // With fullDate the result is two parts joined by '|': the day label alone, then the label
        // with day and month. Otherwise a relative label (yesterday, today, tomorrow) is returned
        // alone when checkToday allows it, else the label with day and month.
        long dateNowMs = getDateNowMs(dtNowStr);

        String s = getDayShortForUIStr(dateNowMs, dt, checkToday);
        if (!fullDate) {
            if (checkToday && isRelativeDayName(s)) { return s; }
            return getString("%s, %s", s, getDateMonthShortForUIStr(dtStr));
        }

        String s2 = getString("%s, %s", s, Utils.getDateMonthShortForUIStr(dtStr));
        return getString("%s|%s", s, s2);
    }

    /**
     * For example "Tue, 2 may"
     * @param dtNowStr current date and time
     * @param dtStr date and time from String
     * @param dt date and time of message, check for Yesterday, Today, Tomorrow
     */
    public static String getDateForUIStr(String dtNowStr, String dtStr, Date dt, boolean checkToday) {
        // Same as the five-argument form without fullDate.
        long dateNowMs = Utils.getDateNowMs(dtNowStr);

        String s = Utils.getDayShortForUIStr(dateNowMs, dt, checkToday);
        if (checkToday && isRelativeDayName(s)) { return s; }
        return getString("%s, %s", s, getDateMonthShortForUIStr(dtStr));
    }

    public static String getDateMonthShortForUIStr(String dtStr) {
        // dd followed by the lowercase month name, taken from a FORMAT1 string.
        if (isEmpty(dtStr)) { return ""; }
        String[] arr = dtStr.split(" ");
        if (arr.length != 2) { return ""; }
        String[] dateArr = arr[0].split("-");
        if (dateArr.length != 3) { return ""; }
        return getString("%s %s", dateArr[2], getMonthNameLowCase(dateArr[1]));
    }

    public static String getDayShortForUIStr(long dateNowQty, Date dtMessage, boolean checkToday) {
        // dateNowQty is the start of today; the windows are yesterday [start-24h, start), today
        // [start, start+24h) and tomorrow [start+24h, start+48h). With start S, a message at S+30h
        // is tomorrow and one at S+50h falls back to its weekday; without checkToday the weekday
        // is always used.
        if (dtMessage == null) { return ""; }

        long dtMessageQty = dtMessage.getTime();

        if (checkToday) {
            if (dtMessageQty < dateNowQty && dtMessageQty >= (dateNowQty-DAY_24)) {
                return getYesterdayName();
            }

            if (dtMessageQty >= dateNowQty && dtMessageQty < (dateNowQty+DAY_24)) {
                return getTodayName();
            }

            if (dtMessageQty >= (DAY_24+dateNowQty) && dtMessageQty < ((DAY_24*2)+dateNowQty)) {
                return getTomorrowName();
            }
        }

        // Date.toString begins with the English weekday, which getDayName turns into the localized
        // short name.
        return getDayName(dtMessage.toString().split(" ")[0]);
    }

    public static String getYesterdayName() { return IPTVApplication.getStringUI(R.string.anyplayer2_day_yesterday); }
    public static String getTodayName() { return IPTVApplication.getStringUI(R.string.anyplayer2_day_today); }
    public static String getTomorrowName() { return IPTVApplication.getStringUI(R.string.anyplayer2_day_tomorrow); }

    private static boolean isRelativeDayName(String s) {
        // Compares with the localized labels, so it recognises only strings produced by the three
        // getters above.
        return s.contentEquals(getYesterdayName()) || s.contentEquals(getTodayName()) || s.contentEquals(getTomorrowName());
    }

    public static String getDayName(String s) {
        // Only the seven English abbreviations are recognised; anything else gives "".
        if (Utils.isEmpty(s)) { return ""; }

        //DAYS LOW CASE
        if (s.contentEquals(Utils.MON)) {
            return IPTVApplication.getStringUI(R.string.mon);
        }
        if (s.contentEquals(Utils.TUES)) {
            return IPTVApplication.getStringUI(R.string.tue);
        }
        if (s.contentEquals(Utils.WED)) {
            return IPTVApplication.getStringUI(R.string.wed);
        }
        if (s.contentEquals(Utils.THUR)) {
            return IPTVApplication.getStringUI(R.string.thu);
        }
        if (s.contentEquals(Utils.FRI)) {
            return IPTVApplication.getStringUI(R.string.fri);
        }
        if (s.contentEquals(Utils.SAT)) {
            return IPTVApplication.getStringUI(R.string.sat);
        }
        if (s.contentEquals(Utils.SUN)) {
            return IPTVApplication.getStringUI(R.string.sun);
        }
        return "";
    }

    public static String getMonthNameLowCase(String s) {
        // Expects two-digit months 01 to 12; blank or any other text, such as 1 without the zero,
        // falls back to January.
        if (isEmpty(s)) { return IPTVApplication.getStringUI(R.string.january_); }

        // JAN low case
        if (s.contentEquals("01")) { return IPTVApplication.getStringUI(R.string.january_); }
        if (s.contentEquals("02")) { return IPTVApplication.getStringUI(R.string.february_); }
        if (s.contentEquals("03")) { return IPTVApplication.getStringUI(R.string.march_); }
        if (s.contentEquals("04")) { return IPTVApplication.getStringUI(R.string.april_); }
        if (s.contentEquals("05")) { return IPTVApplication.getStringUI(R.string.may_); }
        if (s.contentEquals("06")) { return IPTVApplication.getStringUI(R.string.june_); }
        if (s.contentEquals("07")) { return IPTVApplication.getStringUI(R.string.july_); }
        if (s.contentEquals("08")) { return IPTVApplication.getStringUI(R.string.august_); }
        if (s.contentEquals("09")) { return IPTVApplication.getStringUI(R.string.september_); }
        if (s.contentEquals("10")) { return IPTVApplication.getStringUI(R.string.october_); }
        if (s.contentEquals("11")) { return IPTVApplication.getStringUI(R.string.november_); }
        if (s.contentEquals("12")) { return IPTVApplication.getStringUI(R.string.december_); }

        return IPTVApplication.getStringUI(R.string.january_);
    }

    public static String getValidDateStrFromSec(long sec) {
        // Thresholds are strict and division truncates: 100,000 s gives 1 day, exactly 86,400 s
        // gives 24 hours, 90 s gives 1 minute and 45 s gives 0 minutes.
        if (sec == 0) {
            return getValidDaysQtyStr(0);
        }

        if (sec > DAY_SEC) {
            return getValidDaysQtyStr((int) (sec / DAY_SEC));
        }

        if (sec > HOUR_SEC) {
            return getValidHoursQtyStr((int) (sec / HOUR_SEC));
        }

        if (sec > MINUTE_SEC) {
            return getValidMinutesQtyStr((int) (sec / MINUTE_SEC));
        }

        return getValidMinutesQtyStr(0);
    }

    public static String getValidDaysQtyStr(int qty) {
        // Negative counts are clamped to 0 before the plural form is chosen; the other quantity
        // helpers below do the same.
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_days, Math.max(qty, 0));
    }

    public static String getValidGuideDaysQtyStr(int qty) {
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_guide_days, Math.max(qty, 0));
    }

    public static String getValidHoursQtyStr(int qty) {
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_hours, Math.max(qty, 0));
    }

    public static String getValidMinutesQtyStr(int qty) {
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_minutes, Math.max(qty, 0));
    }

    public static String getValidSecondsQtyStr(int qty) {
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_seconds, Math.max(qty, 0));
    }

    public static String getValidSecondsInQtyStr(int qty) {
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_seconds_in, Math.max(qty, 0));
    }

    public static String getValidEpisodesQtyStr(int qty) {
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_episodes, Math.max(qty, 0));
    }

    public static String getValidChannelsQtyStr(int qty) {
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_channels, Math.max(qty, 0));
    }

    public static String getValidSeasonsQtyStr(int qty) {
        return IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_seasons, Math.max(qty, 0));
    }

    public static TimeTvProgramItem getTimeTvProgramItem(String dtNowStr, long dtNowMs, long start, long stop, boolean selected, boolean checkToday, boolean fullDate) {
        // Status is 2 while EpgReadPlan says the program is airing, 3 before its start and 1
        // otherwise; live progress is elapsed over duration, and 0.9999 when not airing. With
        // start 1,000, stop 5,000 and now 2,000 the program gets 0.25, and an airing program is
        // always marked selected.
        long duration = stop - start;
        boolean isLive = EpgReadPlan.isAiringAt(start, stop, dtNowMs);
        float progressLive = isLive ? (float)(dtNowMs - start) / (float)duration : 0.9999f;
        boolean isSelected = isLive || selected;
        int status = isLive ? 2 : dtNowMs < start ? 3 : 1;

        Date dt = new Date(start);
        String dtStr = Utils.getStringFromDateTime(dt);
        String date = Utils.getDateForUIStr(dtNowStr, dtStr, dt, checkToday);
        String time = Utils.getTimeStr(dtStr);
        String date2 = "";

        // date2 always uses the weekday form; a three-token result such as WEEKDAY, 03 MONTHNAME
        // becomes uppercase with the month cut to three letters and the time appended, and any
        // other shape leaves date2 empty.
        if (fullDate) {
            String dStr = Utils.getDateForUIStr(dtNowStr, dtStr, dt, false);
            // Thu 03 Oct
            String[] arr = dStr.toUpperCase().split(" ");
            if (arr.length == 3) {
                String s = arr[2].length() <= 3 ? arr[2] : arr[2].substring(0, 3);
                date2 = arr[0] + " " + arr[1] + " " + s + " " + time;
            }
        }

        // Without checkToday the date is rewritten the same way; results that don't split into
        // three tokens stay as built.
        if (!checkToday) {
            String[] arr = date.toUpperCase().split(" ");
            if (arr.length == 3) {
                String s = arr[2].length() <= 3 ? arr[2] : arr[2].substring(0, 3);
                date = arr[0] + " " + arr[1] + " " + s + " " + time;
            }
        }

        return new TimeTvProgramItem(start, stop, progressLive, isLive, date, time, isSelected, status, date2);
    }

    // CONFIG INFO SP

    public static void saveConfigInfo(String input) {
        // Nothing is rewritten when the rotation policy says the stored config doesn't need it.
        if (!ConfigPrefsRotationPolicy.needsRewrite(input, Utils.getConfigInfo())) {
            L.log(N, "saveConfigInfo(): конфиг тот же : файл настроек не перекладываем", "Config");
            return;
        }

        StreamConfigSavePlan.save(input, new StreamConfigSavePlan.Storage() {
            @Override
            public String readLastGood() { return Utils.getGoodConfigInfo(); }

            @Override
            public void writeDownloaded(String config, String lastGood) {
                // getSpConfig(true) moves to a new file name and deletes the current file first,
                // so the last good config survives only through the lastGood argument written
                // here.
                SharedPreferences sp = Utils.getSpConfig(true);
                if (sp == null) {
                    L.log(N, "saveConfigInfo(): Error! : sp = null", "Config", 4);
                    return;
                }

                SharedPreferences.Editor editor = sp.edit().putString("config_info", config);
                // apply commits to memory at once and writes to disk in the background.
                if (!Utils.isEmpty(lastGood)) { editor.putString(CONFIG_INFO_GOOD, lastGood); }
                editor.apply();

                L.log(N, "saveConfigInfo(): рабочий список перенесён = " + !Utils.isEmpty(lastGood), "Config");
            }
        });
    }

    public static String getConfigInfo() {
        // Returns "" when the store is unavailable or was just recovered from a read failure.
        return readConfigPref("config_info", "getConfigInfo()");
    }

    private static String readConfigPref(String key, String reason) {
        // A null store gives ""; runtime failures while reading are offered to recoverConfigPrefs,
        // and anything it doesn't recognise is rethrown unchanged.
        SharedPreferences sp = getSpConfig(false);
        if (sp == null) {
            L.log(N, reason + ": Error! : sp = null", "Config", 4);
            return "";
        }
        try {
            return orEmpty(sp.getString(key, ""));
        } catch (RuntimeException ex) {
            if (recoverConfigPrefs(ex, reason)) { return ""; } // it's ok
            throw ex; // It's not ours — we'll leave it as it was
        }
    }

    // Logs the failure and retires the prefs file as planned by
    // {@link ConfigPrefsRecoveryPolicy}. Returns whether the error was ours.
    private static boolean recoverConfigPrefs(Throwable failure, String reason) {
        ConfigPrefsRecoveryPolicy.Recovery plan =
            ConfigPrefsRecoveryPolicy.planFor(failure, getSharedPrefsFileName());
        // Order matters: the next name is stored first, then the cached instance is dropped and
        // the broken file deleted, so the next getSpConfig opens a fresh file under the new name.
        if (!plan.isHandled()) { return false; }

        putStringPref("shared_prefs_file_name", plan.getNextFileName());
        Utils.CONFIG_PREFS.forget(); // drop the broken instance from cache
        Utils.deleteSharedPrefsFile(plan.getBrokenFileName());

        L.log(N, reason + ": настроечный файл не расшифровался : "
            + plan.getBrokenFileName() + " -> " + plan.getNextFileName(), "Config", 1);
        return true; // RECOVERABLE
    }

    public static void saveGoodConfigInfo(String input) {
        // Writes into the current store without rotating; blank input is ignored.
        if (Utils.isEmpty(input)) { return; }

        SharedPreferences sp = getSpConfig(false);
        if (sp == null) {
            L.log(N, "saveGoodConfigInfo(): Error! : sp = null", "Config", 4);
            return;
        }
        sp.edit().putString(CONFIG_INFO_GOOD, input).apply();
    }

    public static String getGoodConfigInfo() {
        return readConfigPref(CONFIG_INFO_GOOD, "getGoodConfigInfo()");
    }

    // Opens the encrypted config store through CONFIG_PREFS, which keeps one
    // instance per file name; new_config moves to a fresh file name first.
    public static SharedPreferences getSpConfig(boolean new_config) {
        // Callers must handle null: it comes back when the error isn't one recoverConfigPrefs
        // recognises, or when the single retry in the renamed store also fails.
        String sfn = new_config ? updateSharedPrefsFileName() : getSharedPrefsFileName();

        try {
            return Utils.CONFIG_PREFS.open(sfn, Utils.CONFIG_PREFS_OPENER);
        } catch (GeneralSecurityException | SecurityException | IOException ex) {
            L.log(N, "getSpConfig(): Error! : ex = " + ex.getMessage(), "Config", 4);
            if (!Utils.recoverConfigPrefs(ex, "getSpConfig()")) { return null; }
            // The broken file is gone, the store name has been moved forward — one retry in the new one.
            try {
                return Utils.CONFIG_PREFS.open(getSharedPrefsFileName(), Utils.CONFIG_PREFS_OPENER);
            } catch (GeneralSecurityException | SecurityException | IOException ex2) {
                L.log(N, "getSpConfig(): Error! : новый файл тоже не открылся : ex = " + ex2.getMessage(), "Config", 4);
            }
        }

        return null;
    }

    private static SharedPreferences createSpConfig(String sfn, String masterKeyAlias) throws GeneralSecurityException, IOException {
        // The key alias is gs()'s result with null turned into ""; keys are encrypted with
        // AES256-SIV and values with AES256-GCM.
        L.log(N, "createSpConfig(): открываем настроечный файл : " + sfn, "Config");
        return EncryptedSharedPreferences.create(sfn, Utils.orEmpty(masterKeyAlias), IPTVApplication.getAppContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public static String gs() {
        // Digests the first signing certificate with the algorithm named by a string resource,
        // Base64-encodes and trims it, and returns the 16 characters from index 3 up to 19. Null
        // when there is no signature, the encoding is shorter than 19 characters, or anything
        // throws.
        try {
            Context context = IPTVApplication.getAppContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            if (signs.length > 0) {
                Signature signature = signs[0];
                MessageDigest md = MessageDigest.getInstance(IPTVApplication.getStringUI(R.string.sha));
                md.update(signature.toByteArray());
                String res = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                return !Utils.isEmpty(res) && res.length() >= 19 ? res.substring(3, 19) : (String)null;
            } else {
                return null;
            }
        } catch (Exception e) {
            L.log(N, "gs(): Error! : ex = " + e.getMessage(), "Config", 4);
            return null;
        }
    }

    /**
     * File name used while no name has been stored in shared_prefs_file_name.
     */
    private static final String STARTER_SPF_NAME = "shared_prefs__0";

    /**
     * Holds the open config store per file name; forget() drops it so the next open rebuilds it
     * from disk.
     */
    private static final ConfigPrefsCache<SharedPreferences> CONFIG_PREFS = new ConfigPrefsCache<>();

    /**
     * Opens a store by name with the gs()-derived alias; the cache calls it when it holds no
     * instance for that name.
     */
    private static final ConfigPrefsCache.Opener<SharedPreferences> CONFIG_PREFS_OPENER =
        new ConfigPrefsCache.Opener<SharedPreferences>() {
            @Override
            public SharedPreferences open(String fileName)
                    throws GeneralSecurityException, IOException {
                return Utils.createSpConfig(fileName, Utils.gs());
            }
        };

    private static String getSharedPrefsFileName() {
        // Falls back to the starter name when the preference is blank.
        String spFileName = Utils.getStringPref("shared_prefs_file_name");
        return Utils.isEmpty(spFileName) ? Utils.STARTER_SPF_NAME : spFileName;
    }

    private static String updateSharedPrefsFileName() {
        // Asks the recovery policy for the next name, deletes the current file's XML and only then
        // stores the new name, so the next open creates a fresh file.
        String spFileName = Utils.getSharedPrefsFileName();
        String res = ConfigPrefsRecoveryPolicy.nextFileName(spFileName);

        Utils.deleteSharedPrefsFile(ConfigPrefsRecoveryPolicy.xmlFileNameOf(spFileName));

        // The name has moved on — the next open is truly a new file.
        putStringPref("shared_prefs_file_name", res);
        return res;
    }

    public static void deleteSharedPrefsFile(String fileName) {
        // Drops the cached store before deleting, whichever file is named; the delete result is
        // ignored.
        if (Utils.isEmpty(fileName)) { return; }
        // Close the store before removing its file.
        CONFIG_PREFS.forget();

        String filePath = getSharedPrefsAppPath() + java.io.File.separator + fileName;
        File file = new File(filePath);
        file.delete();
    }

    /**
     * Removes every plain file whose lowercase name contains shared_prefs, the starter file among
     * them, after dropping the cached store.
     */
    public static void deleteSharedPrefsFiles() {
        // Drop the cached store before deleting its files.
        CONFIG_PREFS.forget();

        File dir = new File(getSharedPrefsAppPath());

        if (!dir.exists()) {
            L.log(N, "deleteSharedPrefsFiles(): Error! : !dir.exists() : -> return", "Config", 4);
            return;
        }

        File[] filesList = dir.listFiles();
        if (filesList == null) {
            L.log(N, "deleteSharedPrefsFiles(): Error! : filesList = null", "Config", 4);
            return;
        }

        for (File item : filesList) {
            if (!item.isDirectory()) {
                String fileName = item.getName().toLowerCase();
                if (fileName.contains("shared_prefs".toLowerCase())) {
                    boolean b = item.delete();
                    L.log(N, "deleteSharedPrefsFiles(): deleted = " + b + " : fileName -> " + fileName, "Config", 1);
                }
            }
        }
    }

    public static String getSharedPrefsAppPath() {
        // Derives the shared_prefs directory from the files directory by text replacement, e.g. a
        // path ending in /files becomes one ending in /shared_prefs; replace changes every
        // occurrence of /files in the path. Created if missing, "" on failure.
        File tempFile = IPTVApplication.getAppContext().getFilesDir();
        if (tempFile == null) { return ""; }
        String appFilesPath = tempFile.getPath().replace("/files", "/shared_prefs");
        File dir = new File(appFilesPath);
        if (!dir.exists()) {
            if (!dir.mkdir()) { return ""; }
        }
        return appFilesPath;
    }

    public static String getMD5FromString(String string) {
        // Hex of the MD5 digest: OR-ing each byte with 0x100 gives three hex digits and
        // substring(1, 3) keeps the low two, so 0x0A prints as 0a and the result has 32
        // characters. getBytes uses the default charset, and null input ends in the catch with "".
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] array = m.digest(string.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            L.log(N, "getMD5FromString(): Error! : ex = " + e.getMessage(), "Config", 4);
        }
        return "";
    }

    /**
     * Derives a key from gs()'s alias through the DB manager, turns a string resource into bytes
     * and decrypts them with that key; "" when the alias is null or any step throws.
     */
    @SuppressLint("HardwareIds")
    public static String z() {
        try {
            String alias = gs();
            if (alias == null) { return ""; }
            SecretKey key1 = Project.getProject().getDBManager().gk(alias);
            String s = IPTVApplication.getStringUI(R.string.settings_stub14);
            byte[] bts = Project.getProject().getDBManager().sToB(s);
            s = Project.getProject().getDBManager().ds(bts, key1);
            // The decrypted value itself stays out of the log
            L.log(N, "z(): " + (isEmpty(s) ? "empty" : "done"), false, "Config");
            return s;
        } catch (Exception e) {
            L.log(N, "z(): Error! : ex = " + e.getMessage(), "Config", 4);
        }
        return "";
    }

    public static void setFirstLaunchDone() {
        // Also sets new_version_notify to nvn_no, which getNewVersionNotify then reports as off.
        Project.getProject().getDBManager().setSettingsValue("first_launch_app", "НЕТ");
        Project.getProject().getDBManager().setSettingsValue("app_language_start", "ДА");
        Project.getProject().getDBManager().setSettingsValue("new_version_notify", "nvn_no");
    }

    public static void setFirstLaunchDone(String ottId) {
        setFirstLaunchDone();
        // Stores four asterisks plus the last four characters, e.g. abc123456 gives ****3456; ids
        // shorter than six characters are only logged, shown by their length.
        if (!Utils.isEmpty(ottId) && ottId.length() >= 6) {
            Project.getProject().getDBManager().setSettingsValue("username_ott_id", Utils.getString("****%s", ottId.substring(ottId.length() - 4)));
        } else {
            L.log(N, "setFirstLaunchDone(): Error! : ottId = " + (Utils.isEmpty(ottId) ? "null" : "***, length = " + ottId.length()), "OttId", 4);
        }
    }

    // Domain-specific properties

    public static String getDomainFromUrl(String url) {
        if (Utils.isEmpty(url)) { return ""; }
        String domain = url.replace("http://", "").replace("https://", "");
        int end = domain.indexOf("/");
        return end < 0 ? domain : domain.substring(0, end);
    }

    public static void sleepForAPI(String reason) { // TIMEOUT
        // Blocks the calling thread for one second; an interrupt ends the wait early and is only
        // logged.
        try { Thread.sleep(1000); } catch (InterruptedException ex) { L.log(N, "sleepForAPI(): " + reason + " : Error! : ex = " + ex.getMessage(), "Utils", 4);}
    }

    public static String getStrFromList(List<String> list) {
        // Joins with ';' and drops the trailing one, so a and b give a;b; items that themselves
        // contain ';' split apart again in getListFromStr.
        if (list == null || list.isEmpty()) { return ""; }
        StringBuilder sb = new StringBuilder();
        for (String s : list) { sb.append(s).append(";"); }
        return getClearSBStr(sb);
    }

    public static String getClearSBStr(StringBuilder sb) {
        // Drops the last character; a blank builder gives "".
        if (sb == null) { return ""; }
        String s = sb.toString();
        return isEmpty(s) ? "" : s.substring(0, s.length() - 1);
    }

    // To replace the last character.
    public static String getValidSBString(StringBuilder sb, String strReplacement) {
        // Swaps the last character, so a,b, with ) gives a,b).
        if (sb == null) { return ""; }
        String s = sb.toString();
        return isEmpty(s) ? "" : (s.substring(0, s.length() - 1) + strReplacement);
    }

    // To replace the last characters.
    public static String getValidSBString(StringBuilder sb, int lastChars, String strReplacement) {
        // lastChars must not exceed the length, or substring throws.
        if (sb == null) { return ""; }
        String s = sb.toString();
        return isEmpty(s) ? "" : (s.substring(0, s.length() - lastChars) + strReplacement);
    }

    public static List<String> getListFromStr(String str) {
        // String.split drops trailing empty strings but keeps inner ones, so a;;b; gives a, an
        // empty item and b; items are not trimmed, unlike in getStringsList.
        List<String> list = new ArrayList<>();
        if (isEmpty(str)) { return list; }
        String[] arr = str.split(";");
        list.addAll(Arrays.asList(arr));
        return list;
    }

    public static String getStringPref(String prefName) {
        // These wrappers forward to Project's preference store; whatever it returns for a missing
        // key passes through unchanged.
        return Project.getProject().getPreferences().getString(prefName);
    }

    public static void putStringPref(String prefName, String value) {
        Project.getProject().getPreferences().putString(prefName, value);
    }

    public static Integer getIntPref(String prefName) {
        return Project.getProject().getPreferences().getInt(prefName);
    }

    public static Integer getInt2Pref(String prefName) {
        return Project.getProject().getPreferences().getInt2(prefName);
    }

    public static void putIntPref(String prefName, Integer value) {
        Project.getProject().getPreferences().putInt(prefName, value);
    }

    public static Boolean getBooleanPref(String prefName) {
        return Project.getProject().getPreferences().getBoolean(prefName);
    }

    public static void putBooleanPref(String prefName, Boolean value) {
        Project.getProject().getPreferences().putBoolean(prefName, value);
    }

    public static Long getLongPref(String prefName) {
        return Project.getProject().getPreferences().getLong(prefName);
    }

    public static void putLongPref(String prefName, Long value) {
        Project.getProject().getPreferences().putLong(prefName, value);
    }

    public static Float getFloatPref(String prefName) {
        return Project.getProject().getPreferences().getFloat(prefName);
    }

    public static void putFloatPref(String prefName, Float value) {
        Project.getProject().getPreferences().putFloat(prefName, value);
    }

    public static void removePref(String prefName) {
        Project.getProject().getPreferences().removePreference(prefName);
    }

    public static void clearPref() {
        Project.getProject().getPreferences().clearPreference();
    }

    public static List<String> getListPref(String prefName) {
        // Splits on ':' and trims, matching updateListPref's ': ' separator: a and b are stored as
        // a: b and read back as a and b. Items containing ':' split apart.
        List<String> list = new ArrayList<>();
        String str = getStringPref(prefName);
        if (!isEmpty(str)) {
            String[] arr = str.split(":");
            for (String item : arr) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public static void updateListPref(String prefName, List<String> list) {
        // An empty list stores "".
        StringBuilder str = new StringBuilder("");
        boolean first_flag = true;
        for (String item : list) {
            if (first_flag) {
                str = new StringBuilder(item);
                first_flag = false;
            } else {
                str.append(":").append(" ").append(item);
            }
        }
        putStringPref(prefName, str.toString());
    }

    // DRAWABLE // COLOR // DRAWABLE

    public static Drawable getDrawable(int id) {
        // Null on any failure, including a missing resource caught through requireNonNull;
        // setBackground(null) then removes the background.
        try {
            return Objects.requireNonNull(ResourcesCompat.getDrawable(IPTVApplication.getAppContext().getResources(), id, IConstants.THEME));
        } catch (Exception e) { return null; }
    }

    public static int getColor(int id) {
        // Resolves the color against IConstants.THEME.
        return IPTVApplication.getAppContext().getResources().getColor(id, IConstants.THEME);
    }

    /**
     * These helpers only swap backgrounds and icons; each returns early on a null container, and
     * in the variants below the ImageView must be non-null whenever the container is.
     */
    public static void setActiveBtnTv(TextView btnTv) {
        if (btnTv == null) { return; }
        btnTv.setBackground(Utils.getDrawable(R.drawable.btn_active));
    }

    public static void setInactiveBtnTv(TextView btnTv) {
        if (btnTv == null) { return; }
        btnTv.setBackground(Utils.getDrawable(R.drawable.btn_inactive));
    }

    public static void setActiveBtnCl(ConstraintLayout btnCl) {
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_active));
    }

    public static void setInactiveBtnCl(ConstraintLayout btnCl) {
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_inactive));
    }

    public static void setActiveBtnArrow(ConstraintLayout btnCl, ImageView iv) {
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_active));
        iv.setImageDrawable(Utils.getDrawable(R.drawable.ic_settings_arrow_white));
    }

    public static void setInactiveBtnArrow(ConstraintLayout btnCl, ImageView iv) {
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_inactive));
        iv.setImageDrawable(Utils.getDrawable(R.drawable.ic_settings_arrow_blue));
    }

    public static void setActiveBtnArrowSelected(ConstraintLayout btnCl, ImageView iv, boolean flag_selected) {
        // The check icon is set only when selected and otherwise hidden with GONE.
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_active));
        if (flag_selected) {
            iv.setImageDrawable(Utils.getDrawable(R.drawable.ic_arrow_selected_white));
        }
        iv.setVisibility(flag_selected ? View.VISIBLE : View.GONE);
    }

    public static void setInactiveBtnArrowSelected(ConstraintLayout btnCl, ImageView iv, boolean flag_selected) {
        // A selected inactive item gets the bordered background and the blue check; otherwise the
        // plain inactive background with the check hidden.
        if (btnCl == null) { return; }
        if (flag_selected) {
            btnCl.setBackground(Utils.getDrawable(R.drawable.btn_inactive_selected_border));
            iv.setImageDrawable(Utils.getDrawable(R.drawable.ic_arrow_selected_blue));
            iv.setVisibility(View.VISIBLE);
        } else {
            btnCl.setBackground(Utils.getDrawable(R.drawable.btn_inactive));
            iv.setVisibility(View.GONE);
        }
    }

    public static void setActiveBtnImageArrowSelected(ConstraintLayout btnCl, ImageView ic, ImageView iv, int imageId, boolean flag_selected) {
        // Like setActiveBtnArrowSelected, plus the leading icon imageId, which is always set.
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_active));
        ic.setImageDrawable(Utils.getDrawable(imageId));
        if (flag_selected) {
            iv.setImageDrawable(Utils.getDrawable(R.drawable.ic_arrow_selected_white));
        }
        iv.setVisibility(flag_selected ? View.VISIBLE : View.GONE);
    }

    public static void setInactiveBtnImageArrowSelected(ConstraintLayout btnCl, ImageView ic, ImageView iv, int imageId, boolean flag_selected) {
        // The leading icon is set in both states; background and check follow
        // setInactiveBtnArrowSelected.
        if (btnCl == null) { return; }
        ic.setImageDrawable(Utils.getDrawable(imageId));
        if (flag_selected) {
            btnCl.setBackground(Utils.getDrawable(R.drawable.btn_inactive_selected_border));
            iv.setImageDrawable(Utils.getDrawable(R.drawable.ic_arrow_selected_blue));
            iv.setVisibility(View.VISIBLE);
        } else {
            btnCl.setBackground(Utils.getDrawable(R.drawable.btn_inactive));
            iv.setVisibility(View.GONE);
        }
    }

    public static void setActiveBtnImage(ConstraintLayout btnCl, ImageView iv, int imageId) {
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_active));
        iv.setImageDrawable(Utils.getDrawable(imageId));
    }

    public static void setInactiveBtnImage(ConstraintLayout btnCl, ImageView iv, int imageId) {
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_inactive));
        iv.setImageDrawable(Utils.getDrawable(imageId));
    }

    public static void setActiveBackBtn(ConstraintLayout btnCl, ImageView iv) {
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_active));
        iv.setImageDrawable(Utils.getDrawable(R.drawable.ic_settings_arrow_back_white));
    }

    public static void setInactiveBackBtn(ConstraintLayout btnCl, ImageView iv) {
        if (btnCl == null) { return; }
        btnCl.setBackground(Utils.getDrawable(R.drawable.btn_inactive));
        iv.setImageDrawable(Utils.getDrawable(R.drawable.ic_settings_arrow_back_blue));
    }

    public static DisplayMetrics getDisplayMetricsOrig() {
        // Returns the instance cached on the first call.
        if (displayMetrics != null) { return displayMetrics; }

        displayMetrics = IPTVApplication.getAppContext().getResources().getDisplayMetrics();
        return displayMetrics;
    }

    public static DisplayMetricsItem getDisplayMetrics() {
        // Width and height in pixels from the cached metrics.
        DisplayMetrics dm = getDisplayMetricsOrig();
        return new DisplayMetricsItem(dm.widthPixels, dm.heightPixels);
    }

    public static int pixelsToDp(int px) {
        // Int results truncate toward zero after the float conversion.
        return (int) pixelsToDpFloat(px);
    }

    public static int pixelsToDpFInt(float px) {
        return (int) pixelsToDpFloat(px);
    }

    public static float pixelsToDpFloat(float px) {
        // Divides by densityDpi / 160: at 320 dpi the factor is 2, so 300 px is 150 dp.
        return px / (IPTVApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static int dpToPixels(int dp) {
        return (int) dpToPixelsFloat(dp);
    }

    public static float dpToPixelsFloat(float dp) {
        // Multiplies by densityDpi / 160: 10 dp at 480 dpi is 30 px, and 1 dp at 213 dpi is 1.33,
        // truncated to 1 by dpToPixels.
        return dp * (IPTVApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f);
    }

    //IMPORTANT CALCULATION !!!

    public static float convertDpToPixel(float dp, Context context){
        // Same factor as dpToPixelsFloat, with DENSITY_DEFAULT (160) and metrics from the given
        // context.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context context){
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static List<CountryItem> getCountriesFromJSON() {
        // reading JSON file
        InputStream inputStream = IPTVApplication.getAppContext().getResources().openRawResource(R.raw.countries);
        // The raw resource is parsed as a JSON array; Arrays.asList returns a fixed-size list, so
        // callers can't add or remove entries. Closing the reader in finally also closes the
        // resource stream.
        InputStreamReader streamReader = new InputStreamReader(inputStream);
        Gson gson = new Gson();
        try {
            return Arrays.asList(gson.fromJson(streamReader,CountryItem[].class));
        } finally {
            try { streamReader.close(); } catch (IOException ignored) { }
        }
    }

    public static List<LangItem> getLanguagesFromJSON() {
        // reading JSON file
        InputStream inputStream = IPTVApplication.getAppContext().getResources().openRawResource(R.raw.languages_ru);
        // Same as getCountriesFromJSON over a different raw resource.
        InputStreamReader streamReader = new InputStreamReader(inputStream);
        Gson gson = new Gson();
        try {
            return Arrays.asList(gson.fromJson(streamReader,LangItem[].class));
        } finally {
            try { streamReader.close(); } catch (IOException ignored) { }
        }
    }

    public interface KeyboardDigitPainter {
        /**
         * Called once per registered key on every render; selected is true only for the focused
         * key during a press, and service_btn marks keys 13 and 23.
         */
        void paint(View view, boolean focused, boolean selected, boolean service_btn);
    }

    /**
     * Registers digit and service buttons for highlighting.
     * Each key is "column line".
     */
    public static void initKeyboardDigit(List<KbDigitItem> list,
            View v00, View v10, View v20,
            View v01, View v11, View v21,
            View v02, View v12, View v22,
            View v03, View v13, View v23) {
        list.add(new KbDigitItem("00", v00));
        list.add(new KbDigitItem("10", v10));
        list.add(new KbDigitItem("20", v20));
        list.add(new KbDigitItem("01", v01));
        list.add(new KbDigitItem("11", v11));
        list.add(new KbDigitItem("21", v21));
        list.add(new KbDigitItem("02", v02));
        list.add(new KbDigitItem("12", v12));
        list.add(new KbDigitItem("22", v22));
        list.add(new KbDigitItem("03", v03));
        list.add(new KbDigitItem("13", v13));
        list.add(new KbDigitItem("23", v23));
    }

    public static String getKeyboardDigit(List<KbDigitItem> list, int column, int line) {
        String key = Utils.getString("%s%s", column, line);
        for (KbDigitItem item : list) {
            if (item.getKey().contentEquals(key)) {
                if (item.getKey().contentEquals("00"))  { return "1"; }
                else if (item.getKey().contentEquals("10"))  { return "2"; }
                else if (item.getKey().contentEquals("20"))  { return "3"; }
                else if (item.getKey().contentEquals("01"))  { return "4"; }
                else if (item.getKey().contentEquals("11"))  { return "5"; }
                else if (item.getKey().contentEquals("21"))  { return "6"; }
                else if (item.getKey().contentEquals("02"))  { return "7"; }
                else if (item.getKey().contentEquals("12"))  { return "8"; }
                else if (item.getKey().contentEquals("22"))  { return "9"; }
                else if (item.getKey().contentEquals("03"))  { return "0"; }
                else if (item.getKey().contentEquals("13"))  { return "delete"; }
                else if (item.getKey().contentEquals("23"))  { return "enter"; }
            }
        }
        return "";
    }

    public static void setKeyboardDigit(List<KbDigitItem> list, int column, int line) {
        renderKeyboardDigit(list, column, line, false);
    }

    public static void setKeyboardDigitPressed(List<KbDigitItem> list, int column, int line) {
        renderKeyboardDigit(list, column, line, true);
    }

    public static void clearKeyboardDigit(List<KbDigitItem> list) {
        renderKeyboardDigit(list, -1, -1, false);
    }

    private static void renderKeyboardDigit(List<KbDigitItem> list, int column, int line, boolean pressed) {
        // Every registered key is repainted on each call, so the previous focus is cleared as a
        // side effect; clearKeyboardDigit passes -1, -1, whose key -1-1 matches none.
        String key = Utils.getString("%s%s", column, line);
        for (KbDigitItem item : list) {
            boolean focused = item.getKey().contentEquals(key);
            boolean serviceBtn =  item.getKey().contentEquals("13") || item.getKey().contentEquals("23");
            if (keyboardDigitPainter != null) {
                keyboardDigitPainter.paint(item.getView(), focused, focused && pressed, serviceBtn);
            }
        }
    }

    public static List<String> getStringsList(String settingTag) {
        // Settings-backed lists with ';' as the default separator.
        return getStringsList(settingTag, ";");
    }

    public static List<String> getStringsList(String settingTag, String splitter) {
        List<String> list = new ArrayList<>();
        String str = Project.getProject().getDBManager().getSettingsValue(settingTag);
        if (isEmpty(str)) { return list; }
        // split treats the separator as a regular expression, so characters such as | or . must be
        // escaped by the caller; items are trimmed.
        String[] arr = str.split(splitter);
        for (String item : arr) { list.add(item.trim()); }
        return list;
    }

    public static void updateStringsList(String settingTag, List<String> stringsList) {
        updateStringsList(settingTag, stringsList, ";");
    }

    public static void updateStringsList(String settingTag, List<String> stringsList, String splitter) {
        // Joins with the separator as given; an empty list stores "".
        StringBuilder str = new StringBuilder("");
        boolean first_flag = true;
        for (String item : stringsList) {
            if (first_flag) { str = new StringBuilder(item); first_flag = false; }
            else { str.append(splitter).append(item); }
        }
        Project.getProject().getDBManager().setSettingsValue(settingTag, str.toString());
    }

    public static String getAgeAPI(String value) {
        // Maps age_1 to age_6 onto fixed numeric strings; anything else, including blank, gives
        // null.
        if (isEmpty(value)) { return null; }
        if (value.contentEquals("age_1")) { return "5"; }
        if (value.contentEquals("age_2")) { return "11"; }
        if (value.contentEquals("age_3")) { return "12"; }
        if (value.contentEquals("age_4")) { return "15"; }
        if (value.contentEquals("age_5")) { return "16"; }
        if (value.contentEquals("age_6")) { return "17"; }
        return null;
    }

    public static boolean isAgeRestricted(String type, String category, List<List<String>> restrictionList) {
        // A blank category never restricts and a blank type always does; otherwise the type must
        // appear in the list for that category, e.g. age_3 allows PG, G, 6+ and 12+ but not PG13.
        // Categories outside age_1 to age_6 never restrict, and a passed list needs at least six
        // entries for age_6.
        if (isEmpty(category)) { return false; }
        if (isEmpty(type)) { return true; }

        List<List<String>> list = restrictionList == null ? getAgeRestrictions() : restrictionList;

        if (category.contentEquals("age_1")) { return !list.get(0).contains(type); }
        if (category.contentEquals("age_2")) { return !list.get(1).contains(type); }
        if (category.contentEquals("age_3")) { return !list.get(2).contains(type); }
        if (category.contentEquals("age_4")) { return !list.get(3).contains(type); }
        if (category.contentEquals("age_5")) { return !list.get(4).contains(type); }
        if (category.contentEquals("age_6")) { return !list.get(5).contains(type); }

        return false;
    }

    public static List<List<String>> getAgeRestrictions() {
        // Six cumulative allow-lists, one per age category, each adding one rating to the
        // previous: the first allows PG and G, the last adds 6+, 12+, PG13, 16+ and R. New lists
        // are built on each call.
        List<List<String>> list = new ArrayList<>();

        List<String> lst = new ArrayList<>();
        lst.add("PG"); lst.add("G");
        list.add(lst);

        lst = new ArrayList<>();
        lst.add("PG"); lst.add("G"); lst.add("6+");
        list.add(lst);

        lst = new ArrayList<>();
        lst.add("PG"); lst.add("G"); lst.add("6+"); lst.add("12+");
        list.add(lst);

        lst = new ArrayList<>();
        lst.add("PG"); lst.add("G"); lst.add("6+"); lst.add("12+"); lst.add("PG13");
        list.add(lst);

        lst = new ArrayList<>();
        lst.add("PG"); lst.add("G"); lst.add("6+"); lst.add("12+"); lst.add("PG13"); lst.add("16+");
        list.add(lst);

        lst = new ArrayList<>();
        lst.add("PG"); lst.add("G"); lst.add("6+"); lst.add("12+"); lst.add("PG13"); lst.add("16+"); lst.add("R");
        list.add(lst);

        return list;
    }

    public static int checkSelectedItemIndex(List<Item> items, int selected_pos) {
        // Empty input gives 0 rather than -1; an out-of-range position gives -1.
        if (items == null || items.isEmpty()) { return 0; }
        return selected_pos >= 0 && selected_pos < items.size() ? selected_pos : -1;
    }

    public static Item getSelectedItem(List<Item> items, int selected_pos) {
        // Null for empty input or any out-of-range position.
        if (items == null || items.isEmpty()) { return null; }
        return selected_pos >= 0 && selected_pos < items.size() ? items.get(selected_pos) : null;
    }

    public static void setSerialItemsTitle(List<Item> items, String season_title) {
        // Renames items in place as the title plus a 1-based position, e.g. Season 1, Season 2.
        if (items == null || items.isEmpty() || season_title.isEmpty()) { return; }
        for (int i = 0 ; i < items.size() ; i++) {
            Item item = items.get(i);
            item.setTitle(Utils.getString("%s %d", season_title, i + 1));
        }
    }

    public static List<String> getSerialSeasonsList(List<Item> seasonItems, String season_title) {
        // Null, not an empty list, for empty input.
        if (seasonItems == null || seasonItems.isEmpty() || season_title.isEmpty()) { return null; }
        List<String> seasonsList = new ArrayList<>();
        for (int i = 0 ; i < seasonItems.size() ; i++) { seasonsList.add(Utils.getString("%s %d", season_title, i + 1)); }
        return seasonsList;
    }

    public static List<Item> getEpisodes(List<SeasonsEpisodesItem> seasonsEpisodesList, int seasonPos) {
        // Null for -1 and for any other out-of-range position.
        if (seasonsEpisodesList == null || seasonsEpisodesList.isEmpty() || seasonPos == -1) { return null; }
        return seasonPos >= 0 && seasonPos < seasonsEpisodesList.size() ? seasonsEpisodesList.get(seasonPos).getEpisodes() : null;
    }

    public static Item getEpisodeById(List<Item> episodesList, String id) {
        // First item whose non-blank id equals id; items with blank ids are skipped.
        if (episodesList == null || episodesList.isEmpty()) { return null; }
        Item episodeItem = null;
        for (Item item : episodesList) {
            if (!isEmpty(item.getId())) {
                if (item.getId().contentEquals(id)) {
                    episodeItem = item;
                    break;
                }
            }
        }
        return episodeItem;
    }

    public static int getEpisodePosBy(List<Item> episodesList, String id) {
        // Index of the first match, -1 when none.
        if (episodesList == null || episodesList.isEmpty()) { return -1; }
        int episodePos = -1;
        for (int i = 0 ; i < episodesList.size() ; i++) {
            Item item = episodesList.get(i);
            if (!isEmpty(item.getId())) {
                if (item.getId().contentEquals(id)) {
                    episodePos = i;
                    break;
                }
            }
        }
        return episodePos;
    }

    public static String checkPosterUrl(String url) {
        return (url == null || url.contentEquals("https://") || url.contentEquals("https://None")) ? null : url;
    }

    public static String getValidPoster(String theMoviedbPoster, String kinopoiskPoster, String kinopubPoster) {
        // First usable poster in argument order; isEmpty also rejects blank values.
        if (!isEmpty(checkPosterUrl(theMoviedbPoster))) { return theMoviedbPoster; }

        if (!isEmpty(checkPosterUrl(kinopoiskPoster))) { return kinopoiskPoster; }

        if (!isEmpty(checkPosterUrl(kinopubPoster))) { return kinopubPoster; }

        return null;
    }

    public static String getValidDescription(String theMoviedbDescription, String kinopubDescription) {
        // First non-blank description, else null.
        if (!isEmpty(theMoviedbDescription)) { return theMoviedbDescription; }
        return !isEmpty(kinopubDescription) ? kinopubDescription : null;
    }

    public static boolean isVideoEnded(long videoTime, long duration, String tag) {
        // RecentProgress.isEnded makes the decision; the log only prints duration minus 30,000 ms
        // as the end time for reference.
        if (!RecentProgress.isEnded(videoTime, duration)) { return false; }
        L.log(N, "isVideoEnded(): " + tag + " : VIDEO ENDED : videoTime = " +
            videoTime + " >= " + (duration - 30000L) + " = endTime", "Video Time", 4);
        return true;
    }

    public static int getValidEpisodePos(String episode) {
        // -1 for anything parseInt rejects.
        try { return Integer.parseInt(episode); } catch (Exception e) { return -1; }
    }

    public static int getSeasonNum(String seasonTitle) {
        // Removes three literal prefixes and parses the rest: Season 3 gives 3, while extra text
        // such as 3a gives 0.
        if (seasonTitle == null || isEmpty(seasonTitle)) { return 0; }
        try {
            String s = seasonTitle.replace("Сезон ", "").replace("Season ", "").replace("Staffel ", "");
            return Integer.parseInt(s);
        } catch (Exception e) { return 0; }
    }

    public static int getEpisodeNum(String episodeTitle) {
        // Same approach with three episode prefixes.
        if (episodeTitle == null || isEmpty(episodeTitle)) { return 0; }
        try {
            String s = episodeTitle.replace("Серия ", "").replace("Series ", "").replace("Serie ", "");
            return Integer.parseInt(s);
        } catch (Exception e) { return 0; }
    }

    public static String getSV(long value) {
        // HH:mm:ss with unbounded hours: 3,725,000 ms gives 01:02:05 and 90,000,000 ms gives
        // 25:00:00; unlike the helpers above it formats with the default locale.
        long sec = value / 1000;

        long h = (sec / 3600);
        long m = (sec - (h * 3600)) / 60;
        long s = (sec - (h * 3600) - (m * 60));

        return String.format("%02d:%02d:%02d", h, m, s);
    }

    public static String getUnixTime(long value) {
        // Date.toString layout in the default time zone.
        java.util.Date d = new java.util.Date(value);
        return d.toString();
    }

    public static ProgressItem getProgressInfo(long start, long stop, long videoTime) {
        // When videoTime is at or after start, elapsed time is measured from it, otherwise from
        // the clock. Start 10,000, stop 70,000 and videoTime 40,000 give 30,000 passed and 0.5
        // progress, shown as 50.0%; live progress always uses the clock.
        long dtMsNow = AnyPlayer2Time.nowMs();
        long duration = stop-start;
        long passed = videoTime >= start ? (videoTime - start) : (dtMsNow - start);
        float progress = (float)passed/(float)duration;

        float progressLive = ((dtMsNow >= start) && (dtMsNow < stop)) ? ((float)(dtMsNow - start)/(float)duration): 0.9999f;
        String passedStr = passed <= 0 ? "00:00:00" : Utils.getTimeStrUI(passed);

        return new ProgressItem(dtMsNow, duration, passed, passedStr, progress, Utils.getProgressStr(progress), progressLive, Utils.getProgressStr(progressLive));
    }

    public static String getProgressStr(float progress) {
        // Takes the first four characters of Float.toString of the percentage: 0.5 gives 50.0%,
        // 0.12345 gives 12.3%, and 0 gives 0.0%.
        String s = String.valueOf(progress * 100);
        return (s.length() < 4 ? s : s.substring(0, 4)) + "%";
    }

    public static String getStars(String value) {
        // One asterisk per UTF-16 char, so the length of the value stays visible.
        if (isEmpty(value)) { return ""; }
        StringBuilder x = new StringBuilder("");
        char[] charArray = value.toCharArray();
        for (int i=0 ; i<charArray.length ; i++) {
            x.append("*");
        }
        return x.toString();
    }

    public static String getPTStr(int pt) {
        // 0, 1 and 2 have names; any other value reads as PLAYER_AUTO.
        if (pt == 0) {
            return "PLAYER_AUTO";
        }
        if (pt == 1) {
            return "PLAYER_EXO";
        }
        if (pt == 2) {
            return "PLAYER_VLC";
        }
        return "PLAYER_AUTO";
    }

    public static int getPlayerType(String pref_name) {
        // Stored values other than 1 or 2 read as 0.
        String s = Project.getProject().getDBManager().getSettingsValue(pref_name);
        if (isEmpty(s) || s.contentEquals(String.valueOf(0))) { return 0; }
        if (s.contentEquals(String.valueOf(1))) { return 1; }
        if (s.contentEquals(String.valueOf(2))) { return 2; }
        return 0;
    }

    public static String getPlayerUI(int playerType) {
        // Unknown types show the automatic label.
        if (playerType == 0) { return IPTVApplication.getStringUI(R.string.automatically); }
        if (playerType == 1) { return IPTVApplication.getStringUI(R.string.select_player_exo_player); }
        if (playerType == 2) { return IPTVApplication.getStringUI(R.string.select_player_vlc_player); }
        return IPTVApplication.getStringUI(R.string.automatically);
    }

    public static String getPlayerUI() {
        // Same mapping as getPlayerUI(int), applied to the player_settings value.
        String s = Project.getProject().getDBManager().getSettingsValue("player_settings");
        if (isEmpty(s) || !(s.contentEquals(String.valueOf(0)) || s.contentEquals(String.valueOf(1)) ||
            s.contentEquals(String.valueOf(2)))) {
            return IPTVApplication.getStringUI(R.string.automatically);
        }
        if (s.contentEquals(String.valueOf(0))) { return IPTVApplication.getStringUI(R.string.automatically); }
        if (s.contentEquals(String.valueOf(1))) { return IPTVApplication.getStringUI(R.string.select_player_exo_player); }
        if (s.contentEquals(String.valueOf(2))) { return IPTVApplication.getStringUI(R.string.select_player_vlc_player); }
        return IPTVApplication.getStringUI(R.string.automatically);
    }

    public static String getPlaylistView() {
        // Only sidebar, list and tile are accepted; anything else reads as sidebar.
        String s = Project.getProject().getDBManager().getSettingsValue("playlist_view");
        return isEmpty(s) || !(s.contentEquals("sidebar") || s.contentEquals("list") || s.contentEquals("tile"))
            ? "sidebar" : s;
    }

    public static String getServerLabel(String stalkerOttId) {
        // Blank gives the unknown label, a value equal to the speed test's CDN gives the CDN
        // label, and anything else is uppercased with Locale.ROOT so locale-specific case rules
        // don't alter it.
        if (isEmpty(stalkerOttId)) {
            return IPTVApplication.getStringUI(R.string.anyplayer2_server_current_unknown);
        }

        SpeedTestItem speedTestItem = Project.getProject().getConfigManager().getSpeedTestItem();
        String cdn = speedTestItem == null ? "" : orEmpty(speedTestItem.getCdn());
        if (!isEmpty(cdn) && cdn.contentEquals(stalkerOttId)) {
            return IPTVApplication.getStringUI(R.string.anyplayer2_server_current_cdn);
        }

        return stalkerOttId.toUpperCase(Locale.ROOT);
    }

    // Empty value means the status overlay is visible.
    public static boolean isStatusOverlayVisible() {
        return isEmpty(Project.getProject().getDBManager().getSettingsValue("status_overlay_hidden"));
    }

    public static void setStatusOverlayVisible(boolean visible) {
        // The text hidden hides the overlay; "" means visible.
        Project.getProject().getDBManager().setSettingsValue("status_overlay_hidden", visible ? "" : "hidden");
    }

    public static String getBackButton() {
        // Blank or bb_double give bb_double; any other stored value gives bb_single.
        String s = Project.getProject().getDBManager().getSettingsValue("back_button");
        return isEmpty(s) || s.contentEquals("bb_double") ? "bb_double" : "bb_single";
    }

    public static String getBackButtonStr() {
        // Only bb_single shows back_button1; blank and unknown values show back_button2.
        String s = Project.getProject().getDBManager().getSettingsValue("back_button");
        if (isEmpty(s)) {
            return IPTVApplication.getStringUI(R.string.back_button2);
        }
        if (s.contentEquals("bb_single")) {
            return IPTVApplication.getStringUI(R.string.back_button1);
        }
        if (s.contentEquals("bb_double")) {
            return IPTVApplication.getStringUI(R.string.back_button2);
        }
        return IPTVApplication.getStringUI(R.string.back_button2);
    }

    public static String getNewVersionNotify() {
        // Only an exact nvn_no turns notifications off.
        String s = Project.getProject().getDBManager().getSettingsValue("new_version_notify");
        return !isEmpty(s) && s.contentEquals("nvn_no") ? "nvn_no" : "nvn_yes";
    }

    public static String getNewVersionNotifyStr() {
        String s = Project.getProject().getDBManager().getSettingsValue("new_version_notify");
        if (isEmpty(s)) {
            return IPTVApplication.getStringUI(R.string.yes_);
        }
        if (s.contentEquals("nvn_no")) {
            return IPTVApplication.getStringUI(R.string.no_);
        }
        return IPTVApplication.getStringUI(R.string.yes_);
    }

    public static String getAgeLimit() {
        // Whitelisted values are returned as stored; blank or unknown values read as
        // age_limit_disable.
        String s = Project.getProject().getDBManager().getSettingsValue("age_limit");
        return isEmpty(s) || !(
            s.contentEquals("age_1") || s.contentEquals("age_2") || s.contentEquals("age_3") ||
            s.contentEquals("age_4") || s.contentEquals("age_5") || s.contentEquals("age_6") ||
            s.contentEquals("age_limit_disable")
        ) ? "age_limit_disable" : s;
    }

    public static String getAgeLimitStr() {
        // Disabled, blank and unknown values all show the create label.
        String s = Project.getProject().getDBManager().getSettingsValue("age_limit");
        if (isEmpty(s) || !(
            s.contentEquals("age_1") || s.contentEquals("age_2") || s.contentEquals("age_3") ||
                s.contentEquals("age_4") || s.contentEquals("age_5") || s.contentEquals("age_6") ||
                s.contentEquals("age_limit_disable"))) {
            return IPTVApplication.getStringUI(R.string.create);
        }
        if (s.contentEquals("age_1")) {
            return IPTVApplication.getStringUI(R.string.age_1);
        }
        if (s.contentEquals("age_2")) {
            return IPTVApplication.getStringUI(R.string.age_2);
        }
        if (s.contentEquals("age_3")) {
            return IPTVApplication.getStringUI(R.string.age_3);
        }
        if (s.contentEquals("age_4")) {
            return IPTVApplication.getStringUI(R.string.age_4);
        }
        if (s.contentEquals("age_5")) {
            return IPTVApplication.getStringUI(R.string.age_5);
        }
        if (s.contentEquals("age_6")) {
            return IPTVApplication.getStringUI(R.string.age_6);
        }
        if (s.contentEquals("age_limit_disable")) {
            return IPTVApplication.getStringUI(R.string.create);
        }

        return IPTVApplication.getStringUI(R.string.create);
    }

    public static String getClockSettingsName(boolean tv) {
        // Blank, unknown and sc_disable values all show the turn_on label.
        String tag = tv ? "clock_settings_tv" : "clock_settings_library";
        String s = Project.getProject().getDBManager().getSettingsValue(tag);
        if (isEmpty(s) || !(
            s.contentEquals("cs_left_up") || s.contentEquals("cs_left_down") || s.contentEquals("cs_right_up") ||
                s.contentEquals("cs_right_down") || s.contentEquals("sc_disable")
        )) {
            return IPTVApplication.getStringUI(R.string.turn_on);
        }
        if (s.contentEquals("cs_left_up")) {
            return IPTVApplication.getStringUI(R.string.left_up);
        }
        if (s.contentEquals("cs_left_down")) {
            return IPTVApplication.getStringUI(R.string.left_down);
        }
        if (s.contentEquals("cs_right_up")) {
            return IPTVApplication.getStringUI(R.string.right_up);
        }
        if (s.contentEquals("cs_right_down")) {
            return IPTVApplication.getStringUI(R.string.right_down);
        }

        return IPTVApplication.getStringUI(R.string.turn_on);
    }

    public static String getClockSettingsSize() {
        // Unknown or blank sizes show the standard label.
        String s = Project.getProject().getDBManager().getSettingsValue("clock_settings_size");
        if (isEmpty(s) || !(
            s.contentEquals("cs_standard") || s.contentEquals("cs_small") || s.contentEquals("cs_large") ||
                s.contentEquals("cs_very_large")
        )) {
            return IPTVApplication.getStringUI(R.string.clock_standard);
        }
        if (s.contentEquals("cs_standard")) {
            return IPTVApplication.getStringUI(R.string.clock_standard);
        }
        if (s.contentEquals("cs_small")) {
            return IPTVApplication.getStringUI(R.string.clock_small);
        }
        if (s.contentEquals("cs_large")) {
            return IPTVApplication.getStringUI(R.string.clock_large);
        }
        if (s.contentEquals("cs_very_large")) {
            return IPTVApplication.getStringUI(R.string.clock_very_large);
        }

        return IPTVApplication.getStringUI(R.string.clock_standard);
    }

    public static String getClockSettingsBackground() {
        // Unknown or blank backgrounds show the standard label.
        String s = Project.getProject().getDBManager().getSettingsValue("clock_settings_background");
        if (isEmpty(s) || !(
            s.contentEquals("cs_standard") || s.contentEquals("cs_dark") || s.contentEquals("cs_no_background") ||
                s.contentEquals("cs_no_background_bright")
        )) {
            return IPTVApplication.getStringUI(R.string.clock_standard);
        }
        if (s.contentEquals("cs_standard")) {
            return IPTVApplication.getStringUI(R.string.clock_standard);
        }
        if (s.contentEquals("cs_dark")) {
            return IPTVApplication.getStringUI(R.string.clock_dark);
        }
        if (s.contentEquals("cs_no_background")) {
            return IPTVApplication.getStringUI(R.string.clock_no_background);
        }
        if (s.contentEquals("cs_no_background_bright")) {
            return IPTVApplication.getStringUI(R.string.clock_bright_background);
        }

        return IPTVApplication.getStringUI(R.string.clock_standard);
    }

    public static void setClock(ConstraintLayout mainCl, ClockText clock_tv1, ClockText clock_tv2, ClockText clock_tv3, ClockText clock_tv4, boolean tv, Activity activity) {
        // Blank or sc_disable hide the container and detach the overlap watcher. Otherwise the
        // container shows, all four clocks are hidden, and only the one matching the stored corner
        // gets its activity, visibility, size, background and watcher; an unknown value leaves the
        // container visible with no clock shown.
        String tag = tv ? "clock_settings_tv" : "clock_settings_library";
        String s = Project.getProject().getDBManager().getSettingsValue(tag);
        if (isEmpty(s) || s.contentEquals("sc_disable")) {
            mainCl.setVisibility(View.GONE);
            ClockOverlapWatcher.detach(mainCl);
            return;
        }

        mainCl.setVisibility(View.VISIBLE);
        clock_tv1.view().setVisibility(View.GONE); clock_tv2.view().setVisibility(View.GONE);
        clock_tv3.view().setVisibility(View.GONE); clock_tv4.view().setVisibility(View.GONE);

        if (s.contentEquals("cs_left_up")) {
            clock_tv1.setActivity(activity);
            clock_tv1.view().setVisibility(View.VISIBLE);
            setClockSize(clock_tv1);
            setClockBackground(clock_tv1);
            ClockOverlapWatcher.attach(mainCl, clock_tv1.view());
        }
        if (s.contentEquals("cs_left_down")) {
            clock_tv2.setActivity(activity);
            clock_tv2.view().setVisibility(View.VISIBLE);
            setClockSize(clock_tv2);
            setClockBackground(clock_tv2);
            ClockOverlapWatcher.attach(mainCl, clock_tv2.view());
        }
        if (s.contentEquals("cs_right_up")) {
            clock_tv3.setActivity(activity);
            clock_tv3.view().setVisibility(View.VISIBLE);
            setClockSize(clock_tv3);
            setClockBackground(clock_tv3);
            ClockOverlapWatcher.attach(mainCl, clock_tv3.view());
        }
        if (s.contentEquals("cs_right_down")) {
            clock_tv4.setActivity(activity);
            clock_tv4.view().setVisibility(View.VISIBLE);
            setClockSize(clock_tv4);
            setClockBackground(clock_tv4);
            ClockOverlapWatcher.attach(mainCl, clock_tv4.view());
        }
    }

    private static void setClockSize(ClockText clock_tv) {
        // ClockAppearanceRule turns the stored size into a multiplier; 0 leaves the size
        // unchanged.
        String s = Project.getProject().getDBManager().getSettingsValue("clock_settings_size");
        setFontSize(clock_tv, ClockAppearanceRule.sizeMultiplier(s));
    }

    private static void setClockBackground(ClockText clock_tv) {
        TextView tv = clock_tv.view();

        String s = Project.getProject().getDBManager().getSettingsValue("clock_settings_background");
        // Background code 1 uses bg_clock2, codes 2 and 3 remove the background with different
        // text colors, and any other code uses bg_clock1.
        switch (ClockAppearanceRule.background(s)) {
            case 1:
                tv.setBackground(getDrawable(R.drawable.bg_clock2));
                tv.setTextColor(getColor(R.color.clock_white1));
                break;
            case 2:
                tv.setBackground(null);
                tv.setTextColor(getColor(R.color.clock_white3));
                break;
            case 3:
                tv.setBackground(null);
                tv.setTextColor(getColor(R.color.clock_white4));
                break;
            default:
                tv.setBackground(getDrawable(R.drawable.bg_clock1));
                tv.setTextColor(getColor(R.color.clock_white1));
                break;
        }
    }

    private static void setFontSize(ClockText clock_tv, float sizeRef) {
        // Scales the view's current size: getTextSize is in pixels, so it is converted to sp
        // first, and setTextSize(float) takes sp. 40 px at scaledDensity 2 is 20 sp, and a
        // multiplier of 1.5 makes it 30 sp.
        if (sizeRef == 0) { return; }
        TextView tv = clock_tv.view();
        float sp = pxToSp(tv.getTextSize());
        sp = sp * sizeRef;
        tv.setTextSize(sp);
    }

    // Конвертация из px в sp
    public static float pxToSp(float px) {
        // Uses scaledDensity from the metrics returned by getDisplayMetricsOrig.
        return px / getDisplayMetricsOrig().scaledDensity;
    }

    public static void stopClock(ClockText clock_tv1, ClockText clock_tv2, ClockText clock_tv3, ClockText clock_tv4) {
        // All four wrappers must be non-null.
        clock_tv1.stopTimer(); clock_tv2.stopTimer(); clock_tv3.stopTimer(); clock_tv4.stopTimer();
    }

    public static String getShortChannelInfo() {
        // Always returns "".
        return "";
    }

    public static String getShortTvProgramTitle(TVProgramItem tvProgramItem) {
        // Titles of 35 characters or more are cut to their first 34.
        return tvProgramItem == null ? "" : tvProgramItem.getTitle().length() < 35 ? tvProgramItem.getTitle() : tvProgramItem.getTitle().substring(0, 34);
    }

    public static String getCIN(int channelId, String channelTitle) {
        // Label of the form id : title, used in logs.
        return channelId + " : " + channelTitle;
    }

    public static String getCIN(ChannelItem channelItem) {
        return channelItem == null ? "" : channelItem.getId() + " : " + channelItem.getTitle();
    }

    public static String getKeyInfo(KeyEvent event) {
        // Names the D-pad, enter and back keys; other keys leave btn empty. ACTION_DOWN prints ON
        // and every other action OFF.
        String btn = "";
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                btn = "UP";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                btn = "DOWN";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                btn = "LEFT";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                btn = "RIGHT";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                btn = "ENTER";
                break;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                btn = "BACK";
                break;
        }

        return " : btn = " + btn + " : " + (event.getAction() == KeyEvent.ACTION_DOWN ? "ON" : "OFF");
    }

    public static String getLogFilePath(Context context) {
        // Prefers external app storage, ensures the root and its logs folder exist, and returns a
        // timestamped name of the form log_yyyy-MM-dd_HH_mm_ss.txt inside it without creating the
        // file. The folder may differ from getLogsPath's, which starts from internal storage.
        File tempFile = context.getExternalFilesDir(null);
        if (tempFile == null) {
            tempFile = context.getFilesDir();
        }
        if (tempFile == null) {
            return "";
        }

        String destinationFilesPath = tempFile.getPath() + File.separator + "logs";

        tempFile = new File(tempFile.getPath());
        if (!tempFile.exists()) {
            if (!tempFile.mkdir()) {
                return "";
            }
        }

        tempFile = new File(tempFile.getPath() + File.separator + "logs");
        if (!tempFile.exists()) {
            if (!tempFile.mkdir()) {
                return "";
            }
        }

        Date d = new Date();
        @SuppressLint("SimpleDateFormat")
        DateFormat df = DateFormats.of("yyyy-MM-dd_HH_mm_ss");
        String strDate = df.format(d);

        return destinationFilesPath + File.separator + "log_" + strDate + ".txt";
    }

    public static void checkThread(String tag) {
        // No-op unless IConstants.CHECK_THREAD_SHOW is set; then it logs only calls made on the
        // main thread.
        if (!IConstants.CHECK_THREAD_SHOW) { return; }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.i("MainThread", "is main tread " + tag);
        }
    }

    public static String getCacheXML(String url) {
        // Maps a URL to a cache file: the scheme is removed, '/' becomes '_', one fixed host is
        // renamed to media and .xml is appended, so host/a/b becomes host_a_b.xml in the cache
        // directory. Null when that directory is missing and can't be created.
        File cacheDir = IPTVApplication.getAppContext().getCacheDir();

        if (cacheDir == null) { return null; }

        if (!cacheDir.exists()) { cacheDir.mkdir(); }
        if (!cacheDir.exists()) { return null; }

        url = url.replace("https://", "").replace("http://", "").replace("/", "_").replace("app.iptv-host.example", "media");

        return cacheDir.getAbsolutePath() + File.separator + url + ".xml";
    }

    public static boolean internetNotAvailable() {
        // Installs a thread policy that permits network, replacing the calling thread's whole
        // previous policy, then resolves a public host name, which blocks until it finishes. Any
        // failure reports true, meaning no internet; InetAddress.toString always contains '/', so
        // a successful lookup gives false.
        boolean res;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        try {
            // DNS lookup of a well-known domain
            InetAddress ipAddr = InetAddress.getByName("google.com");
            res = Utils.isEmpty(ipAddr.toString());

        } catch (UnknownHostException e) {
            res = true;
        } catch (Exception e) {
            res = true;
        }

        return res;
    }

    public static Double getRoundedValue(Double sourceValue, int scale) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored as slightly less,
        // rounds HALF_UP at scale 2 to 2.67; a null argument throws on unboxing.
        BigDecimal bd = new BigDecimal(sourceValue);
        bd = bd.setScale(scale, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static Float getRoundedValue(Float sourceValue, int scale) {
        // The float is widened to double first; 0.125f is exact in binary, so scale 2 gives 0.13.
        BigDecimal bd = new BigDecimal(sourceValue);
        bd = bd.setScale(scale, RoundingMode.HALF_UP);
        return bd.floatValue();
    }
}
