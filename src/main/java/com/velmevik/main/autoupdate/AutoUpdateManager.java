/*
 * Checks whether a newer app build is announced, stores what it found in the settings store, and
 * offers an update dialog through the host. After that it downloads the archive, verifies it and
 * hands it to the system installer. checkAppVersion waits for the release list to load, then
 * checkAppVersionDone makes the offer decision; the dialog result either ends the flow through the
 * callback or leaves it to updateApp. updateApp checks install permission before getNewAppVersion
 * starts the download, and the download callback runs setupNewAppVersion, which stops unless
 * archiveTrusted accepts the file. The host, callback, open dialog and chosen URL live in fields,
 * so a new flow on the same instance replaces them.
 */
package com.velmevik.main.autoupdate;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.autoupdate.services.UpdateService;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateArchiveFacts;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateArchivePolicy;

import java.io.File;

public class AutoUpdateManager {

	public static final String TAG = "AutoUpdateManager";

	public AutoUpdateManager() {
	}	

	/**
	 * Host saved by checkAppVersionDone and getNewAppVersion; updateApp returns false while it is
	 * still null.
	 */
	AutoUpdateHost act;
	/**
	 * Fired when the check ends without an offer or the dialog is declined; it stays null until
	 * checkAppVersionDone has run.
	 */
	IAutoUpdateManagerCallback callback;

	public void checkAppVersion(AutoUpdateHost act, IAutoUpdateManagerCallback callback) {
		// The decision stores the latest release notes, so the check only runs once the release
		// list has loaded.
		AnyPlayer2Releases.load(() -> checkAppVersionDone(act, callback));
	}

	private void checkAppVersionDone(AutoUpdateHost act, IAutoUpdateManagerCallback callback) {

		// The fields are set here rather than in checkAppVersion, so they match the host and
		// callback that this decision uses.
		this.act = act;
		appUpdateDlg = null;
		this.callback = callback;

		Utils.clearAppUpdateFiles();

	    final boolean isDev = true;

		String appVersionNewStr = Project.getProject().getConfigManager().getUrlByDefaultDomain("", isDev, "AppVersion");
		int appVersion = Utils.getAppVersionIntValue();
		// The announced version string is turned into a number by UpdateVersionNumber.code so it
		// can be compared with the installed code.
		int appVersionNew = UpdateVersionNumber.code(appVersionNewStr);

		// Combines the announced and installed codes with the stored notice-shown and show-dialog
		// values and the notify preference, which counts only when it equals "nvn_yes".
		UpdateOfferPolicy.Decision decision = UpdateOfferPolicy.decide(
				appVersionNewStr,
				appVersion,
				appVersionNew,
				Project.getProject().getDBManager().getSettingsValue("app_version_notif_shown"),
				Project.getProject().getDBManager().getSettingsValue("app_version_show_dialog"),
				Utils.getNewVersionNotify().contentEquals("nvn_yes")
		);

		String msg = "checkAppVersion(): isDev = " + isDev + " : version = " + appVersion + " : version new = " + appVersionNew + " (" + appVersionNewStr + ") : " + decision.verdict;
		// A missing or unparseable announcement is logged at level 4 as an error, and every other
		// verdict at the default level.
		if(decision.verdict == UpdateOfferPolicy.Verdict.NOTHING_ANNOUNCED
				|| decision.verdict == UpdateOfferPolicy.Verdict.VERSIONS_UNKNOWN) {
			L.log(TAG, "Error! : " + msg, "Update", 4);
		}
		else {
			L.log(TAG, msg, "Update");
		}

		// Records the installed UI version, the announced string and the latest notes; null notes
		// are stored as an empty string.
		if(decision.recordAnnouncement) {
			Project.getProject().getDBManager().setSettingsValue("app_version", Utils.getAppVersionUI());
			Project.getProject().getDBManager().setSettingsValue("app_version_new", appVersionNewStr);
			String notes = AnyPlayer2Releases.notes(AnyPlayer2Releases.latest());
			Project.getProject().getDBManager().setSettingsValue("app_version_new_notes", notes != null ? notes : "");
		}

		// installedIsActual and notify are Boolean objects: null means this decision leaves the
		// stored value unchanged.
		if(decision.installedIsActual != null) {
			Project.getProject().getDBManager().setSettingsValue("app_version_actual", decision.installedIsActual ? "ДА" : "НЕТ");
		}

		if(decision.notify != null) {
			Project.getProject().getDBManager().setSettingsValue("app_version_show_notif", decision.notify ? "ДА" : "НЕТ");
		}

		// Only one of the two fires: when the dialog is offered, the callback waits for
		// onAppUpdateDlgResult.
		if(decision.offerDialog) {
			showAppUpdateDlg(act);
		}
		else {
			callback.onResult();
		}

	}	

	AutoUpdateDialog appUpdateDlg;

	/**
	 * Public, and also reopened after a failed download; a finishing activity is skipped, and host
	 * exceptions are logged instead of thrown.
	 */
	public void showAppUpdateDlg(AutoUpdateHost act) {

		try {
			if(act.activity().isFinishing()) {
				return;
			}

			act.showUpdateDialog(this::onAppUpdateDlgResult);
		}
		catch (Exception ex1) {

			String msg = "showAppUpdateDlg(): Error! : ex = " + ex1.getMessage();
			L.log(TAG, msg, "Update", 4);

		}

	}

	/**
	 * A declined dialog resumes the caller through the callback; an accepted one only logs here.
	 */
	private void onAppUpdateDlgResult(boolean startUpdate) {
		if(startUpdate) {
			L.log(TAG, "onAppUpdateDlgResult(): startUpdate = " + startUpdate + " : -> return", "Update");
		}
		else {
			L.log(TAG, "onAppUpdateDlgResult(): startUpdate = " + startUpdate + " : callback.onResult()", "Update");
			if(callback != null) {
				callback.onResult();
			}
		}
	}

	/**
	 * Build URL passed to updateApp; when it is null or empty, getNewAppVersion falls back to the
	 * configured "AppDownload" URL.
	 */
	private String downloadUrl;

	public boolean updateApp(final AutoUpdateDialog appUpdateDlg) {
		return updateApp(appUpdateDlg, null);
	}

	/**
	 * Returns true only when a download request was issued; false means there was no host, or the
	 * user was sent to a permission screen.
	 */
	public boolean updateApp(final AutoUpdateDialog appUpdateDlg, String url) {

		downloadUrl = url;

		// Without a host there is no activity for permission checks, so a dialog that was passed
		// in is closed instead.
		if( act == null ) {

			if(appUpdateDlg == null) {
				String msg = "updateApp(): Error! : act = null : appUpdateDlg = null : -> return";
				L.log(TAG, msg, "Update", 4);
				return false;
			}

			String msg = "updateApp(): Error! : act = null : appUpdateDlg != null : -> appUpdateDlg.close()";
			L.log(TAG, msg, "Update", 4);
			appUpdateDlg.close();

			return false;
			
		}

		this.appUpdateDlg = appUpdateDlg;	

	    // From API 26 install rights are granted per app; older versions read the global
	    // INSTALL_NON_MARKET_APPS setting below.
	    if ( Build.VERSION.SDK_INT >= 26 ) {
			if (act.activity().getPackageManager().canRequestPackageInstalls()) {
				L.log(TAG, "updateApp(): SDK_INT >= 26 : -> getNewAppVersion()", "Update");
				return getNewAppVersion(act);
			} else {
				L.log(TAG, "updateApp(): ACTION_MANAGE_UNKNOWN_APP_SOURCES : startActivity()", "Update");
				try {
					// Opens the system screen for granting the right and returns false, because
					// permission is not yet given.
					act.activity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
				} catch (Exception ex1) {
					String msg = "updateApp(): Error! : ex1 = " + ex1.getMessage() + " : NO PERMISSIONS : -> showWrongDlg()";
					L.log(TAG, msg, "Update");
					// Runs only when that settings screen cannot be opened; the lambda closes the
					// dialog parameter, not the field.
					act.showWrongDialog(
					        act.getStringUI(R.string.app_no_update3),
					        act.getStringUI(R.string.app_update_permissions_next_launch),
					        "AutoUpdateManager: updateApp() #1",
					        () -> {
								if(appUpdateDlg == null) return;
								String msg2 = "updateApp(): Error! : showWrongDlg(): appUpdateDlg != null : -> appUpdateDlg.close()";
								L.log(TAG, msg2, "Update", 4);
								appUpdateDlg.close();
							}
					);
				}
				return false;
			}
		}

		String msg = "INSTALL_NON_MARKET_APPS";
		// Starts at 1, so a missing setting still lets the download go ahead.
		int installAllow = 1;

		try {
			installAllow = Settings.Secure.getInt(IPTVApplication.getAppContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
			L.log(TAG, "updateApp(): " + msg + " : installAllow = " + installAllow, "Update");
		} catch (Settings.SettingNotFoundException ex2) {
			L.log(TAG, "updateApp(): Error! : ex2 = " + ex2.getMessage(), "Update", 4);
		}

		if (installAllow == 1) {
			L.log(TAG, "updateApp(): installAllow = 1 : -> getNewAppVersion()", "Update");
			return getNewAppVersion(act);
		}
		else {
			try	{
				msg = "ACTION_SECURITY_SETTINGS";
				L.log(TAG, "updateApp(): " + msg + " : startActivity()", "Update", 4);
				act.activity().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
			}
			catch (Exception ex3) {
				String msg2 = "updateApp(): Error! : ex3 = " + ex3.getMessage() + " : NO PERMISSIONS : -> showWrongDlg()";
				L.log(TAG, msg2, "Update");
				act.showWrongDialog(
				        act.getStringUI(R.string.app_no_update3),
				        act.getStringUI(R.string.app_update_permissions_next_launch),
				        "AutoUpdateManager: updateApp() #2",
				        () -> {
							if(appUpdateDlg == null) return;
							String msg3 = "updateApp(): Error! : showWrongDlg(): appUpdateDlg != null : -> appUpdateDlg.close()";
							L.log(TAG, msg3, "Update", 4);
							appUpdateDlg.close();
						}
				);
			}
		}

		return false;

	}

	public boolean getNewAppVersion(AutoUpdateHost act) {
		return getNewAppVersion(act, downloadUrl);
	}

	/**
	 * Returns true once the download is requested, not when the install succeeds; the outcome
	 * arrives in the callback.
	 */
	public boolean getNewAppVersion(AutoUpdateHost act, String url) {

		if(act == null) {
			String msg = "getNewAppVersion(): Error! : act = null : -> return";
			L.log(TAG, msg, "Update", 4);
			return false;
		}

		this.act = act;

	    final boolean isDev = true;
		String downloadUrlLocal = url;
	    // An explicit url takes priority; otherwise the configured "AppDownload" URL is used.
	    if(Utils.isEmpty(downloadUrlLocal)) {
	    	downloadUrlLocal = Project.getProject().getConfigManager().getUrlByDefaultDomain("", isDev, "AppDownload");
		}

		if(!Utils.isEmpty(url)) {
			String msg2 = "getNewAppVersion(): выбранная сборка : url = " + url;
			L.log(TAG, msg2, "Update");
		}

		if(Utils.isEmpty(downloadUrlLocal)) {
			L.log(TAG, "getNewAppVersion(): Error! : downloadUrl = null : -> return", "Update", 4);
			return false;
		}

		String msg = "getNewAppVersion(): Start : isDev = " + isDev + " : downloadUrl = " + downloadUrlLocal;
		L.log(TAG, msg, "Update");

		// downloadUrlLocal is reassigned above, so the lambda needs this effectively final copy.
		String sourceUrl = downloadUrlLocal;
		
	    Project.getProject().getServerManager().downloadFile(downloadUrlLocal, (context, code, object, ex) -> {

			if(ex != null) {

				// When offline, the user may retry, which calls getNewAppVersion(act) and so uses
				// the downloadUrl field instead of this url argument.
				if (Utils.internetNotAvailable()) {

					String msg1 = "getNewAppVersion(): Error! : NO INTERNET : ex = " + ex.getMessage() + " : -> showNoInternetDlg()";
					L.log(TAG, msg1, "Update");

					act.showNoInternetDialog(isRepeate -> {
						if(!isRepeate) return;
						String msg11 = "getNewAppVersion(): showNoInternetDlg(): REPEAT : -> getNewAppVersion()";
						L.log(TAG, msg11, "Update");
						getNewAppVersion(act);
					});
				}
				else {

					String msg2 = "getNewAppVersion(): Error! : ex = " + ex.getMessage() + " : -> showWrongDlg()";
					L.log(TAG, msg2, "Update", 4);

					// For other download errors, closing the dialog reopens the update offer.
					act.showWrongDialog(
					        act.getStringUI(R.string.app_no_update3),
					        act.getStringUI(R.string.app_failed_download_update_next_launch),
					        "AutoUpdateManager: getNewAppVersion() #2",
					        () -> showAppUpdateDlg(act)
					);

				}

				return;

			}

			String msg3 = "getNewAppVersion(): End : -> setupNewAppVersion()";
			L.log(TAG, msg3, "Update");
			
			// The downloaded file is found again by a path derived from the same URL.
			boolean res = setupNewAppVersion(sourceUrl);
			
			if (!res) {
				String msg4 = "getNewAppVersion(): Error! : res = false : -> showWrongDlg()";
				L.log(TAG, msg4, "Update", 4);
				act.showWrongDialog(
				        act.getStringUI(R.string.app_no_update3),
				        act.getStringUI(R.string.app_failed_install_update_next_launch),
				        "AutoUpdateManager: getNewAppVersion() #3",
				        null
				);
			}
			else {
				// Below API 29 the app's task stack is closed once the installer has been started.
				if ( Build.VERSION.SDK_INT < 29 ) {
					L.log(TAG, "getNewAppVersion(): SDK_INT < 29 : -> finishAffinity()", "Update");
					act.activity().finishAffinity();
				}
			}
			
		});

		// Cleared right after the request is issued, before the download callback runs.
		appUpdateDlg = null;

		return true;

	}	

	private boolean setupNewAppVersion(String url) {

		// The path depends on the URL and Utils.getAppVDPIndex() and must match where downloadFile
		// saved the archive.
		String filePath = Utils.getPublicFilePathFromUrl(url, Utils.getAppVDPIndex());

	    String msg = "setupNewAppVersion(): filePath = " + filePath + " : url = " + url;
	    L.log(TAG, msg, "Update");

		File file = new File(filePath);

		if(!file.exists()) {
			L.log(TAG, "setupNewAppVersion(): Error! : FILE NOT EXIST : -> return false", "Update", 4);
			return false;
		}

		if(!archiveTrusted(file, url)) {
			return false;
		}

		// On API 23 the file path is passed to UpdateService. From API 24 the installer gets a
		// FileProvider content Uri, and older versions get a file Uri.
		if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.M ) {
			
		    L.log(TAG, "setupNewAppVersion(): Start -> UpdateService()", "Update");

			Intent intent = new Intent(IPTVApplication.getAppContext(), UpdateService.class);
			intent.putExtra("filepath", filePath);
			act.activity().startService(intent);

		} 
		else {

			// The content Uri needs a FileProvider with this authority in the manifest; the MIME
			// type is only used by the ACTION_VIEW branch.
			Uri apkUri = FileProvider.getUriForFile(IPTVApplication.getAppContext(), "com.niceplayer.dev.provider", file);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");

			if( Build.VERSION.SDK_INT >= 24 ) {
				
				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(apkUri);
				// Lets the installer read the content Uri; setFlags replaces any flags set
				// earlier.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				act.activity().startActivity(intent);

			} 
			else {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Before API 24 a plain file Uri is passed with the type looked up for "apk".
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				act.activity().startActivity(intent);

			}

		}

		// Stored once the archive is handed over, whatever the installer or service does
		// afterwards.
		Project.getProject().getDBManager().setSettingsValue("app_version_new_install_cancel", "ДА");

		return true;
	}

	/**
	 * Проверяет, можно ли доверять скачанному архиву: сверяет его с анонсом обновления
	 * (хэш, версии, minSdk) и с подписью установленного приложения.
	 */
	private boolean archiveTrusted(File file, String url) {

		try {

			PackageManager pm = IPTVApplication.getAppContext().getPackageManager();
			// Reads the same "AppVersion" value as the check; UpdateArchiveAnnouncement.of matches
			// the url against the latest and past releases to get the hash, version and minSdk.
			String configVersionTemp = Project.getProject().getConfigManager().getUrlByDefaultDomain("", true, "AppVersion");
			UpdateArchiveAnnouncement.Announced announced = UpdateArchiveAnnouncement.of(
					url, configVersionTemp, AnyPlayer2Releases.latest(), AnyPlayer2Releases.history());

			// The file is hashed only when the announcement has a sha256; otherwise an empty
			// string is passed.
			String fileSha256 = Utils.isEmpty(announced.sha256)
					? "" : SettingsUpdateArchiveFacts.digestFile(file);

			// Weighs the announcement, the expected package, platform facts, installed signing,
			// the file hash and the archive's own facts; only accepted() allows the install.
			SettingsUpdateArchivePolicy.Verdict verdict = SettingsUpdateArchivePolicy.verdict(
					new SettingsUpdateArchivePolicy.Announced(
							announced.sha256, "com.niceplayer.dev",
							announced.versionCode, announced.versionName, announced.minSdk),
					"com.niceplayer.dev",
					SettingsUpdateArchiveFacts.platform(),
					SettingsUpdateArchiveFacts.installedSigning(pm, "com.niceplayer.dev"),
					fileSha256,
					SettingsUpdateArchiveFacts.archive(pm, file));

			if(verdict.accepted()) {
				L.log(TAG, "archiveTrusted(): архив принят : " + verdict, "Update");
				return true;
			}

			L.log(TAG,
					"archiveTrusted(): Error! : архив отвергнут : " + verdict + " : url = " + url,
					"Update", 4);

			return false;

		}
		catch (Exception ex) {
			// Any exception while gathering these facts rejects the archive.
			L.log(TAG, "archiveTrusted(): Error! : ex = " + ex.getMessage() + " : -> return false", "Update", 4);
			return false;
		}

	}

	public interface IAutoUpdateManagerCallback {
		void onResult();
	}

	public interface AutoUpdateDialog {
		void close();
	}

	public interface UpdateDialogCallback {
		void onResult(boolean startUpdate);
	}

	public interface RepeatCallback {
		void onResult(boolean isRepeate);
	}

	/**
	 * Gives the manager an activity and its UI; dialogs report back through the callbacks, and
	 * onClose in showWrongDialog may be null.
	 */
	public interface AutoUpdateHost {
		FragmentActivity activity();
		String getStringUI(int resId);
		void showUpdateDialog(UpdateDialogCallback callback);
		void showNoInternetDialog(RepeatCallback callback);
		void showWrongDialog(String title, String message, String from, Runnable onClose);
	}

}
