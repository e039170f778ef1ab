/*
 * Holds the update settings screen's state: the release list, install progress, the
 * notify-at-start setting and which row has focus or selection. It pushes a Snapshot to a single
 * Listener, but only while the screen is visible and rendering is attached. The screen lifecycle
 * calls decide when releases are loaded and when the theme listener is registered. Generation
 * counters drop stale load callbacks and installer callbacks. Each release from AnyPlayer2Releases
 * is graded against the installed version code and the device SDK. A vendor-config release stands
 * in when the repository offers no usable latest release.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.os.Build
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.autoupdate.AnyPlayer2Release
import com.velmevik.main.autoupdate.AnyPlayer2Releases
import com.velmevik.main.autoupdate.UpdateChannelPolicy
import com.velmevik.main.autoupdate.UpdateVersionNumber
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.theme.AnyPlayer2Theme

/** UI-free state holder for the update settings screen and its drawer/about summaries. */
class SettingsUpdateController @JvmOverloads constructor(
    private val installer: Installer,
    initialNotifyAtStart: Boolean = Utils.getNewVersionNotify().contentEquals("nvn_yes"),
) : AnyPlayer2Theme.Listener {
    /**
     * LOADING is set when a load starts and becomes READY or ERROR when its callback applies. It
     * falls back to IDLE if a pause or close invalidates the load while it is still running.
     */
    enum class LoadState { IDLE, LOADING, READY, ERROR }

    /**
     * Computed by releaseStatus, which checks validity first, then minimum SDK, then compares
     * version codes.
     */
    enum class ReleaseStatus { CURRENT, NEWER, OLDER, MIN_SDK, INVALID }

    data class Release(
        val identity: String,
        val source: SettingsUpdateSource,
        val channel: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Int,
        val versionString: String,
        val minSdk: Int,
        val size: Long,
        val sha256: String,
        val url: String,
        val published: String,
        val notes: String?,
        val duplicateName: Boolean,
        val status: ReleaseStatus
    ) {
        /**
         * Only NEWER or OLDER releases can be installed; install ignores CURRENT, MIN_SDK and
         * INVALID ones.
         */
        fun actionable(): Boolean = status in setOf(ReleaseStatus.NEWER, ReleaseStatus.OLDER)
    }

    /**
     * A point-in-time copy handed to the listener; history is copied with toList so later loads do
     * not change a list already delivered.
     */
    data class Snapshot(
        val loadState: LoadState,
        val latest: Release?,
        val history: List<Release>,
        val installState: SettingsUpdateInstallState,
        val notifyAtStart: Boolean,
        val focusedIdentity: String?,
        val selectedIdentity: String?,
        val checkedAtMs: Long
    )

    interface Listener {
        fun onUpdateChanged(snapshot: Snapshot)
        fun onUpdatePaused()
    }

    private var listener: Listener? = null
    private var renderAttached = false
    private var screenVisible = false
    private var destroyed = false
    private var loadState = LoadState.IDLE
    /**
     * Incremented by each load and by invalidateLoad; a load callback whose captured generation no
     * longer matches is discarded.
     */
    private var loadGeneration = 0L
    /**
     * Pre-incremented per install, so the first token is 1 and the initial state's token 0 never
     * matches a real request.
     */
    private var requestGeneration = 0L
    private var latest: Release? = null
    // Holds at most the ten newest history releases.
    private var history: List<Release> = emptyList()
    private var installState = SettingsUpdateInstallState(0L, SettingsUpdateInstallPhase.IDLE)
    private var notifyAtStart = initialNotifyAtStart
    private var focusedIdentity: String? = null
    private var selectedIdentity: String? = null
    private var checkedAtMs = 0L

    /**
     * Theme registration follows screenVisible, so attaching before onScreenShown only stores the
     * listener and notifyNow stays silent.
     */
    fun attach(newListener: Listener) {
        if (destroyed) return
        listener = newListener
        // Theme observers are only registered while the screen is visible.
        renderAttached = screenVisible
        if (renderAttached) AnyPlayer2Theme.addListener(this)
        notifyNow()
    }

    /**
     * The identity check stops a late detach from a replaced listener from clearing the newer one.
     */
    fun detach(expectedListener: Listener) {
        if (listener !== expectedListener) return
        listener = null
        renderAttached = false
        AnyPlayer2Theme.removeListener(this)
    }

    fun snapshot() = Snapshot(
        loadState,
        latest,
        history.toList(),
        installState,
        notifyAtStart,
        focusedIdentity,
        selectedIdentity,
        checkedAtMs
    )

    /** Settings row summary: installed version and whether start-up notification is on. */
    fun summary(): String = Utils.getAppVersionUI().let {
        // Formats the installed UI version plus the localized yes/no word into the summary string.
        text(R.string.anyplayer2_update_summary, it, text(if (notifyAtStart) R.string.yes_ else R.string.no_))
    }

    /** Drawer row text: the newer version when one is offered, else the installed version. */
    fun drawerSummary(): String {
        // A MIN_SDK, CURRENT or OLDER offer, or no offer at all, shows the installed version
        // instead.
        val offered = latestRelease("drawer")
        return if (offered?.status == ReleaseStatus.NEWER) text(R.string.anyplayer2_about_action_update_hint_new, offered.versionString)
        else Utils.getAppVersionUI()
    }

    /** About row hint, naming the newer version when one is offered. */
    fun aboutSummary(): String = latestRelease("about")?.let {
        if (it.status == ReleaseStatus.NEWER) text(R.string.anyplayer2_about_action_update_hint_new, it.versionString)
        else text(R.string.anyplayer2_about_action_update_hint)
    } ?: text(R.string.anyplayer2_about_action_update_hint)

    /**
     * Every showing starts a fresh load, replacing any earlier generation.
     */
    fun onScreenShown() {
        if (destroyed) return
        screenVisible = true
        renderAttached = true
        AnyPlayer2Theme.addListener(this)
        load()
    }

    /**
     * Reloads only if the screen was shown and not closed since.
     */
    fun onHostResume() {
        if (destroyed || !screenVisible) return
        renderAttached = true
        AnyPlayer2Theme.addListener(this)
        load()
    }

    /**
     * Invalidates any running load and tells the listener about the pause, but keeps the listener
     * so resume can render to it again.
     */
    fun onHostPause() {
        if (destroyed) return
        invalidateLoad()
        renderAttached = false
        AnyPlayer2Theme.removeListener(this)
        listener?.onUpdatePaused()
    }

    fun onScreenClosed() {
        if (destroyed) return
        closeUi()
    }

    fun onDrawerClosed() {
        if (destroyed) return
        closeUi()
    }

    /**
     * All public entry points check destroyed, so after this the controller ignores further calls
     * and callbacks.
     */
    fun destroy() {
        if (destroyed) return
        closeUi()
        destroyed = true
    }

    fun setFocusedIdentity(identity: String?) {
        if (!destroyed) focusedIdentity = identity
    }

    /**
     * A load already running is not restarted.
     */
    fun retryLoad() {
        if (destroyed || !screenVisible || loadState == LoadState.LOADING) return
        load()
    }

    /**
     * Looks the identity up among latest and history, then rejects the call if destroyed, if an
     * install is active or if the release is not actionable. On success it shows DOWNLOADING
     * before starting the installer.
     */
    fun install(identity: String) {
        val release = release(identity) ?: return
        if (destroyed || installState.isActive || !release.actionable()) return
        val req = ++requestGeneration
        val target = SettingsUpdateTarget(
            req,
            release.source,
            release.url,
            release.sha256,
            release.packageName,
            release.versionName,
            release.versionCode,
            release.minSdk,
            release.size
        )
        selectedIdentity = release.identity
        // Focus moves to the Cancel row while the download runs.
        focusedIdentity = CANCEL_DOWNLOAD
        installState = SettingsUpdateInstallState(req, SettingsUpdateInstallPhase.DOWNLOADING)
        notifyNow()
        // If start fails, the state is forced to INVALID_TARGET only when the callback has not
        // already reported an error for this same request.
        if (!installer.start(target, ::onInstallState) &&
            installState.requestToken == req && installState.phase != SettingsUpdateInstallPhase.ERROR
        ) {
            installState = SettingsUpdateInstallState(req, SettingsUpdateInstallPhase.ERROR, SettingsUpdateInstallError.INVALID_TARGET)
            notifyNow()
        }
    }

    /**
     * Persists the choice before updating memory; setting the current value again does nothing.
     */
    fun setNotifyAtStart(enabled: Boolean) {
        if (destroyed || enabled == notifyAtStart) return
        Project.getProject().dbManager.setSettingsValue(
            "new_version_notify",
            if (enabled) "nvn_yes" else "nvn_no"
        )
        notifyAtStart = enabled
        // Focus lands on the row that was just chosen.
        focusedIdentity = if (enabled) NOTIFY_YES else NOTIFY_NO
        notifyNow()
    }

    /** Back is consumed while an install is in progress. */
    fun consumeBack(): Boolean = installState.isActive

    /**
     * The state is not changed here; the result arrives through onInstallState with the same
     * token.
     */
    fun cancelDownload() {
        if (destroyed || installState.phase != SettingsUpdateInstallPhase.DOWNLOADING) return
        installer.cancel(installState.requestToken)
    }

    /**
     * The inverse of consumeBack: the screen can be dismissed only when no install is active.
     */
    fun canDismiss(): Boolean = !installState.isActive

    override fun onAnyPlayer2ThemeChanged() = notifyNow()

    private fun load() {
        val generation = ++loadGeneration
        loadState = LoadState.LOADING
        notifyNow()
        AnyPlayer2Releases.load {
            // Results are applied only if this is still the newest load and the screen is visible
            // and attached.
            if (destroyed || !screenVisible || !renderAttached || generation != loadGeneration) return@load
            history = AnyPlayer2Releases.history().take(10).map { copyRelease(it, "history") }
            latest = latestRelease("latest")
            // Releases are deduplicated by code, hash and URL, so the same build in latest and in
            // history counts once. Then releases are counted per versionName; for example, two
            // builds named 2.1 with codes 210 and 211 both get duplicateName.
            val duplicateNames = (history + listOfNotNull(latest))
                .distinctBy { "${it.versionCode}:${it.sha256}:${it.url}" }
                .groupingBy { it.versionName }
                .eachCount()
            history = history.map { it.copy(duplicateName = duplicateNames[it.versionName] != 1) }
            latest = latest?.let { it.copy(duplicateName = duplicateNames[it.versionName] != 1) }
            // ERROR only when neither latest nor history has any entry.
            loadState = if (latest == null && history.isEmpty()) LoadState.ERROR else LoadState.READY
            if (loadState == LoadState.READY) checkedAtMs = AnyPlayer2Time.nowMs()
            // Drops the selection if its identity is not present after the reload.
            selectedIdentity = selectedIdentity?.takeIf { release(it) != null }
            notifyNow()
        }
    }

    private fun latestRelease(rowScope: String): Release? {
        // A missing or INVALID repository release falls back to the vendor config. MIN_SDK
        // releases are still returned.
        AnyPlayer2Releases.latest()?.let { copyRelease(it, rowScope) }?.takeIf { it.status != ReleaseStatus.INVALID }?.let { return it }
        return vendorFallback()
    }

    private fun copyRelease(entry: AnyPlayer2Release, rowScope: String): Release {
        // Validity requires the entry's package to equal this fixed package name; codes are
        // compared to the installed version code.
        val status = releaseStatus(
            entry.packageName,
            "com.niceplayer.dev",
            entry.versionName,
            entry.versionCode,
            entry.minSdk,
            entry.url,
            entry.size,
            entry.sha256,
            Utils.getAppVersionIntValue(),
            Build.VERSION.SDK_INT
        )
        // The identity is scoped by row, so the same release can appear in several rows.
        return Release(
            "$rowScope:${entry.versionCode}:${entry.sha256.take(12)}",
            SettingsUpdateSource.ANYPLAYER2,
            entry.channel,
            entry.packageName,
            entry.versionName,
            entry.versionCode,
            entry.versionString,
            entry.minSdk,
            entry.size,
            entry.sha256,
            entry.url,
            entry.published,
            AnyPlayer2Releases.notes(entry),
            false,
            status
        )
    }

    /**
     * Reads the announcement's update source and the AppVersion and AppDownload values from the
     * default-domain config.
     */
    private fun vendorFallback(): Release? {
        val configManager = Project.getProject().configManager
        val announcement = configManager.updateAnnouncement()
        val version = configManager.getUrlByDefaultDomain("", true, "AppVersion")
        val download = configManager.getUrlByDefaultDomain("", true, "AppDownload")
        return vendorRelease(
            announcement.source,
            version,
            download,
            "com.niceplayer.dev",
            Utils.getAppVersionIntValue(),
            UpdateVersionNumber.name(Utils.getAppVersionUI()),
            Utils.getAppVersionUI()
        )
    }

    /**
     * States carrying any token other than the current request are ignored, so a cancelled or
     * older install cannot overwrite a newer one.
     */
    internal fun onInstallState(state: SettingsUpdateInstallState) {
        if (destroyed || state.requestToken != requestGeneration) return
        installState = state
        notifyNow()
    }

    /**
     * latest is checked before history, though their row-scoped identities differ anyway.
     */
    private fun release(identity: String): Release? =
        latest?.takeIf { it.identity == identity } ?: history.firstOrNull { it.identity == identity }

    private fun invalidateLoad() {
        loadGeneration++
        if (loadState == LoadState.LOADING) loadState = LoadState.IDLE
    }

    private fun closeUi() {
        invalidateLoad()
        screenVisible = false
        renderAttached = false
        listener = null
        AnyPlayer2Theme.removeListener(this)
    }

    /**
     * All three gates must hold; otherwise state changes are kept and delivered by the next
     * notify.
     */
    private fun notifyNow() {
        if (!destroyed && screenVisible && renderAttached) listener?.onUpdateChanged(snapshot())
    }

    // Resolves strings through the application's language resources.
    private fun text(@androidx.annotation.StringRes resource: Int, vararg args: Any): String =
        IPTVApplication.getLanguageResources().getString(resource, *args)

    /**
     * start returns false when the install could not begin; progress and errors come back through
     * the callback tagged with the request token.
     */
    interface Installer {
        fun start(target: SettingsUpdateTarget, callback: SettingsUpdateInstallCallback): Boolean
        fun cancel(requestToken: Long): Boolean
    }

    /**
     * Row identities used as focusedIdentity values alongside release identities.
     */
    companion object {
        internal const val CANCEL_DOWNLOAD = "update:cancel-download"
        internal const val NOTIFY_YES = "notify:yes"
        internal const val NOTIFY_NO = "notify:no"

        internal fun releaseStatus(
            packageName: String,
            appPackage: String,
            versionName: String,
            versionCode: Int,
            minSdk: Int,
            url: String,
            size: Long,
            sha256: String,
            currentCode: Int,
            sdk: Int
        ): ReleaseStatus {
            // The hash may be blank, but if present it must be exactly 64 hex digits; size 0 is
            // accepted.
            val usable = packageName == appPackage && versionName.isNotBlank() && versionCode > 0 &&
                minSdk > 0 && url.isNotBlank() && size >= 0L &&
                (sha256.isBlank() || sha256.matches(Regex("[0-9a-fA-F]{64}")))
            // The order decides ties; for example, a newer release with minSdk 26 on SDK 24 is
            // MIN_SDK, not NEWER.
            return when {
                !usable -> ReleaseStatus.INVALID
                minSdk > sdk -> ReleaseStatus.MIN_SDK
                versionCode == currentCode -> ReleaseStatus.CURRENT
                versionCode > currentCode -> ReleaseStatus.NEWER
                else -> ReleaseStatus.OLDER
            }
        }

        /** Builds a release row from the vendor config version; null when that source is not in use or incomplete. */
        internal fun vendorRelease(
            source: UpdateChannelPolicy.Source,
            versionString: String,
            url: String,
            packageName: String,
            currentCode: Int,
            currentName: String,
            currentUi: String
        ): Release? {
            // Returns null unless the update source is the vendor config, or when the version
            // string yields no positive code or name, or when the URL is blank.
            if (source != UpdateChannelPolicy.Source.VENDOR_CONFIG) return null
            val code = UpdateVersionNumber.code(versionString)
            val name = UpdateVersionNumber.name(versionString)
            if (code <= 0 || name.isBlank() || url.isBlank()) return null
            // For example, with a current code of 118, a config code of 120 gives "vendor:120" and
            // NEWER. A config code of 110 gives "vendor:118", which describes the installed
            // version as CURRENT.
            val isNewer = code > currentCode
            return Release(
                "vendor:${if (isNewer) code else currentCode}",
                SettingsUpdateSource.VENDOR_CONFIG,
                "vendor",
                packageName,
                if (isNewer) name else currentName,
                if (isNewer) code else currentCode,
                if (isNewer) versionString else currentUi,
                Build.VERSION_CODES.M,
                0L,
                "",
                url,
                "",
                null,
                false,
                if (isNewer) ReleaseStatus.NEWER else ReleaseStatus.CURRENT
            )
        }
    }
}
