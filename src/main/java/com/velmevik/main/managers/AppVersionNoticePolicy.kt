/*
 * Decides whether the update notice may appear.
 */
package com.velmevik.main.managers

/** Pure preference and version gate for the automatic update notice. */
object AppVersionNoticePolicy {
    /**
     * For example, with every flag allowing it, installed 41 and announced 42 give true, while an
     * installed code of 0 never announces.
     */
    @JvmStatic
    fun shouldAnnounce(
        notificationsEnabled: Boolean,
        notifyAtStartEnabled: Boolean,
        installedIsActual: Boolean,
        installedCode: Int,
        announcedCode: Int,
    ): Boolean =
        notificationsEnabled && notifyAtStartEnabled &&
            !installedIsActual && installedCode > 0 && announcedCode > installedCode

    /**
     * A null value differs from noValue and so enables the notice.
     */
    @JvmStatic
    fun notifyAtStartEnabled(value: String?, noValue: String): Boolean = value != noValue
}
