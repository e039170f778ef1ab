/*
 * Hands a downloaded APK, named by the "filepath" extra, to the system package installer, one
 * intent at a time on the IntentService worker thread. UpdateDownloadPlanPolicy vets the path
 * first. A view intent with the APK MIME type is then built. Above API 23 it carries a
 * FileProvider content URI with a read grant. Otherwise it carries a plain file URI, obtained
 * after the file is made world-readable. Progress is logged through L and Log before and after the
 * installer activity is started.
 */
package com.velmevik.main.autoupdate.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;

import java.io.File;
import java.io.IOException;

public class UpdateService extends IntentService {

    private NotificationManager manager;
    public static final String N = "UpdateService";


    public UpdateService() {
        super(" UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filepath = intent.getStringExtra("filepath");
        // The existence flag is computed only for a non-null path, and isFile makes a directory or
        // a missing file count as REFUSE_MISSING_FILE.
        UpdateDownloadPlanPolicy.Plan plan = UpdateDownloadPlanPolicy.plan(filepath, filepath != null && new File(filepath).isFile());
        if (!plan.launchesInstaller()) {
            L.log(N, "onHandleIntent(): refusing installer: " + plan.getAction(), "Update", 4);
            return;
        }
        // Reached only after the policy accepted the path, so filepath is non-null and non-blank
        // here.
        File apkFile = new File(filepath);
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this provider authority.
        Uri uri = FileProvider.getUriForFile(this, "com.niceplayer.dev.provider", apkFile);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension("apk");
        L.log(N, "onHandleIntent(): exist = " + apkFile.exists() + " : length = " + apkFile.length() + " : uri = " + uri, "Update");
        android.util.Log.i("test_update", "startActivity - prepary " + apkFile.exists() + apkFile.length());


        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context rather than from an activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Above API 23 the installer reads the file through the content URI from another process,
        // so the intent must grant it read permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            L.log(N, "onHandleIntent(): SDK_INT > M : installIntent() : FLAG_GRANT_READ_URI_PERMISSION", "Update");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(uri, mimeType);
        } else {
            L.log(N, "onHandleIntent(): SDK_INT > M : installIntent()", "Update");
            installIntent.setDataAndType(getApkUri(apkFile), mimeType);
        }
        L.log(N, "onHandleIntent(): startActivity(installIntent): Start", "Update");
        android.util.Log.i("test_update", "startActivity");
        startActivity(installIntent);
        L.log(N, "onHandleIntent(): startActivity(installIntent): Done", "Update");
        android.util.Log.i("test_update", "startActivity - done");
    }


    private NotificationCompat.Builder getNotify(String text) {
        return new NotificationCompat.Builder(IPTVApplication.getAppContext(), "Autoupdate")
                .setTicker("Uo")
                .setContentTitle("AA")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_anyplayer2)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }


    /**
     * Runs chmod 644 on the APK so other apps can read it, then returns a file URI; a failed or
     * interrupted chmod is only logged and the URI is still returned.
     */
    private static Uri getApkUri(File apkFile) {
        Process process = null;
        try {
            String[] commands = {"chmod", "644", apkFile.toString()};
            ProcessBuilder builder = new ProcessBuilder(commands);
            process = builder.start();
            process.waitFor();
        } catch (IOException ex) {
            L.log(N, "getApkUri(): apkFile = " + apkFile.getName() + " : Error! : ex = " + ex.getMessage(), "Update", 4);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that waitFor cleared when it threw.
            Thread.currentThread().interrupt();
            L.log(N, "getApkUri(): apkFile = " + apkFile.getName() + " : Error! : ex = " + ex.getMessage(), "Update", 4);
        } finally {
            // Destroying the process in finally releases it even when waitFor was interrupted.
            if (process != null) {
                process.destroy();
            }
        }
        Uri uri = Uri.fromFile(apkFile);
        L.log(N, "getApkUri(): apkFile = " + apkFile.getName() + " : uri = " + uri, "Update");
        return uri;
    }
}
