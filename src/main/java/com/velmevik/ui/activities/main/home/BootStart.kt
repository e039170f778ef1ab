package com.velmevik.ui.activities.main.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.velmevik.main.Utils
import kotlin.jvm.JvmStatic

/**
 * Boot start preference. Starting from boot needs the draw over other
 * apps permission, so it can be asked for explicitly.
 */
object BootStart {

    private const val PREF = "anyplayer2_boot_start"

    /**
     * Off is stored as 2, not 0, so an explicit off differs from a preference never set; both read
     * as disabled.
     */
    private const val STORED_ON = 1
    private const val STORED_OFF = 2

    @JvmStatic
    fun isEnabled(): Boolean = Utils.getIntPref(PREF)?.toInt() == STORED_ON

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        Utils.putIntPref(PREF, if (enabled) STORED_ON else STORED_OFF)
    }

    @JvmStatic
    fun toggle() {
        setEnabled(!isEnabled())
    }

    /** True when the app may draw over other apps. */
    @JvmStatic
    fun canStartFromBoot(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * Opens the system overlay permission screen for this package. Any failure to start it is
     * ignored, so the call never throws.
     */
    @JvmStatic
    fun requestOverlayPermission(context: Context) {
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )
            // Needed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {
        }
    }
}
