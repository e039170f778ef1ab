/*
 * Reads the announced version and notice flags from the settings database and hands them to
 * AppVersionNoticePolicy. Only when the policy allows it is the version saved as
 * app_version_notif_shown and a status message shown for BADGE_MS.
 */
package com.velmevik.main.managers

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.autoupdate.UpdateVersionNumber

/**
 * Shows an in-app update notice when a newer version is announced and notices are enabled,
 * and records the announced version as shown.
 */
object AppVersionNotice {
    private const val TAG = "AppVersionNotice"
    private const val BADGE_MS = 5000L

    @JvmStatic
    fun announce() {
        val db = Project.getProject().dbManager
        val version = db.getSettingsValue("app_version_new")
        // Any stored value other than "nvn_no", including null, counts as enabled.
        val userEnabled = AppVersionNoticePolicy.notifyAtStartEnabled(
            Utils.getNewVersionNotify(),
            "nvn_no",
        )
        if (!AppVersionNoticePolicy.shouldAnnounce(
                db.getSettingsValue("app_version_show_notif") == "\u0414\u0410",
                userEnabled,
                db.getSettingsValue("app_version_actual") == "\u0414\u0410",
                Utils.getAppVersionIntValue(),
                UpdateVersionNumber.code(version),
            )
        ) {
            return
        }

        // The version is saved before the message is shown.
        db.setSettingsValue("app_version_notif_shown", version)
        L.log(TAG, "announce(): version = $version", "Update")
        AppStatusManager.shared().showMessage(
            "app_version",
            IPTVApplication.getStringUI(R.string.new_update_available2),
            version,
            false,
            BADGE_MS,
        )
    }
}
