/*
 * Runs at most one app-update request at a time, from validation through to handing the file to
 * the platform installer. The stages are: check the target, get permission to install unknown apps
 * if needed, download on an OkHttp thread into a `.part` file under `filesDir/updates`, rename it
 * to `.apk`, verify it against the announced facts, and then start `ACTION_INSTALL_PACKAGE`
 * through a `FileProvider` URI. The shared `active` field holds the current request, and
 * background results are posted back to the main thread. Every stage checks that `active` is still
 * the same request and that the installer is not destroyed, so late results for an ended request
 * are dropped. The host must call `onHostResume` and `onHostPause`, because the installer launches
 * only while the host is resumed.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.velmevik.main.Project
import com.velmevik.ui.activities.main.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads one validated update archive and hands the verified file to Android's package
 * installer.
 */
internal class SettingsUpdateInstaller(
    private val activity: MainActivity
) {

    /**
     * Redirects are not followed, so a 3xx reply reaches `downloadAndVerify` as-is and is
     * rejected. `callTimeout` limits the whole exchange, body reading included, to 120 seconds; a
     * slower download ends as `DOWNLOAD_FAILED`.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(90L, TimeUnit.SECONDS)
        .callTimeout(120L, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * OkHttp callbacks arrive on its own threads, so every callback to the caller and every change
     * to `active` is posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The Activity Result API requires registration before the activity is started, so this
     * installer must be built early in the activity's life. The result code is ignored, and
     * `continueAfterPermission` checks the setting again itself.
     */
    private val permissionResult = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { continueAfterPermission() }

    /**
     * While this is non-null, `start` refuses new work. `cancel`, `fail`, `destroy` and a
     * successful installer launch clear it. It is volatile because `downloadAndVerify` reads it on
     * a network thread.
     */
    @Volatile
    private var active: ActiveRequest? = null

    @Volatile
    private var destroyed = false

    /**
     * Only touched on the main thread, and starts false, so a request that finishes verifying
     * before the first `onHostResume` waits for it.
     */
    private var hostResumed = false

    /**
     * Returns true once the request has become `active`. If launching the permission screen
     * throws, `fail` has already reported `PERMISSION_DENIED` to the callback by the time this
     * returns.
     */
    fun start(target: SettingsUpdateTarget, callback: SettingsUpdateInstallCallback): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (destroyed || active != null) return false
        if (!validTarget(target)) {
            // A rejected target still has any leftover files for its token removed;
            // `deleteArtifacts` ignores tokens of zero or below.
            deleteArtifacts(target.requestToken)
            callback.onUpdateInstallState(error(target, SettingsUpdateInstallError.INVALID_TARGET))
            return false
        }

        val request = ActiveRequest(target, callback)
        active = request
        if (canInstallPackages()) {
            beginDownload(request)
        } else {
            // Keep the install token active while the user changes the OS setting; this prevents a
            // second request from racing the token.
            emit(request, SettingsUpdateInstallPhase.WAITING_PERMISSION)
            try {
                permissionResult.launch(permissionIntent())
            } catch (_: Exception) {
                fail(request, SettingsUpdateInstallError.PERMISSION_DENIED)
            }
        }
        return true
    }

    /**
     * Does not notify the callback. The cancelled call and any posted work later see `destroyed`
     * and do nothing.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        active?.let { request ->
            request.call?.cancel()
            deleteArtifacts(request.target.requestToken)
        }
        active = null
    }

    /**
     * Only the request with a matching token can be cancelled. The flag is set before the call is
     * cancelled so that the resulting `onFailure` and any posted result block stay silent.
     */
    fun cancel(requestToken: Long): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val request = active ?: return false
        if (request.target.requestToken != requestToken) return false
        request.cancelled = true
        request.call?.cancel()
        deleteArtifacts(request.target.requestToken)
        active = null
        // A user-cancelled request must not reopen the installer when the Settings screen resumes.
        request.callback.onUpdateInstallState(
            SettingsUpdateInstallState(
                requestToken = requestToken,
                phase = SettingsUpdateInstallPhase.IDLE,
                error = SettingsUpdateInstallError.NONE,
                downloadedBytes = 0L,
                totalBytes = 0L
            )
        )
        return true
    }

    /** A verified APK is never handed to PackageInstaller until the Settings host is resumed. */
    fun onHostResume() {
        if (destroyed) return
        hostResumed = true
        val request = active ?: return
        // Finishes a launch that `launchInstaller` deferred because verification completed while
        // the host was paused.
        if (request.verifiedReady) launchInstaller(request)
    }

    fun onHostPause() {
        hostResumed = false
    }

    /**
     * Runs for any result from the settings screen. If the request was cancelled meanwhile,
     * `active` is null and nothing happens.
     */
    private fun continueAfterPermission() {
        val request = active ?: return
        if (destroyed) return
        if (!canInstallPackages()) {
            fail(request, SettingsUpdateInstallError.PERMISSION_DENIED)
        } else {
            beginDownload(request)
        }
    }

    private fun beginDownload(request: ActiveRequest) {
        // `downloadStarted` prevents a second download if the permission result is delivered again
        // for the same request.
        if (destroyed || active !== request || request.downloadStarted) return
        request.downloadStarted = true
        emit(request, SettingsUpdateInstallPhase.DOWNLOADING)

        val built = try {
            // `Request.Builder.url` throws `IllegalArgumentException` for a URL it cannot parse;
            // that is reported as an invalid target.
            Request.Builder().url(request.target.url).get().build()
        } catch (_: IllegalArgumentException) {
            fail(request, SettingsUpdateInstallError.INVALID_TARGET)
            return
        }

        val call = client.newCall(built)
        request.call = call
        call.enqueue(object : Callback {
            // Cancelling the call also ends here as an `IOException`. `cancelled` hides a user
            // cancel, and for `fail` or `destroy` the checks in `fail` drop the posted block.
            override fun onFailure(call: Call, e: IOException) {
                if (!request.cancelled) {
                    main.post { fail(request, SettingsUpdateInstallError.DOWNLOAD_FAILED) }
                }
            }

            // Runs on an OkHttp thread, so downloading and verification both happen off the main
            // thread. Any non-I/O exception thrown while downloading or verifying is reported as
            // `FILE_MISMATCH`.
            override fun onResponse(call: Call, response: Response) {
                val error = try {
                    downloadAndVerify(request, response)
                } catch (_: Exception) {
                    response.close()
                    SettingsUpdateInstallError.FILE_MISMATCH
                }
                main.post {
                    if (request.cancelled) return@post
                    if (error == SettingsUpdateInstallError.NONE) launchInstaller(request)
                    else fail(request, error)
                }
            }
        })
    }

    private fun downloadAndVerify(
        request: ActiveRequest,
        response: Response
    ): SettingsUpdateInstallError {
        if (destroyed || active !== request) {
            response.close()
            return SettingsUpdateInstallError.DOWNLOAD_FAILED
        }
        // Since redirects are not followed, a 3xx reply is refused here instead of being fetched
        // from the new location.
        if (!response.isSuccessful || response.isRedirect) {
            response.close()
            return SettingsUpdateInstallError.DOWNLOAD_FAILED
        }
        val body = response.body ?: run {
            response.close()
            return SettingsUpdateInstallError.DOWNLOAD_FAILED
        }
        val directory = File(activity.filesDir, UPDATE_DIRECTORY)
        if (!directory.exists() && !directory.mkdirs()) {
            response.close()
            return SettingsUpdateInstallError.DOWNLOAD_FAILED
        }

        // Both names carry the request token, which lets `deleteArtifacts` find them from the
        // token alone.
        val partial = File(directory, "update-${request.target.requestToken}.part")
        val archive = File(directory, "update-${request.target.requestToken}.apk")
        // Clears files left by an earlier attempt with the same token, so the rename below starts
        // from a clean state.
        partial.delete()
        archive.delete()
        // A declared size both sets the progress total and caps the stream. For example,
        // `expectedSize` 5,000,000 gives a total and cap of 5,000,000. With `expectedSize` 0, the
        // total is the `Content-Length`, or 0 if unknown, and the cap is 262,144,000 bytes.
        val declaredTotal = request.target.expectedSize
        val totalBytes = if (declaredTotal > 0L) {
            declaredTotal
        } else {
            body.contentLength().coerceAtLeast(0L)
        }
        val maximumBytes = if (declaredTotal > 0L) declaredTotal else UPDATE_MAX_BYTES
        val transferred = try {
            response.use {
                body.byteStream().use { input ->
                    FileOutputStream(partial).use { output ->
                        var total = 0L
                        val buffer = ByteArray(UPDATE_BUFFER_BYTES)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // The cap is checked before writing. For example, with a cap of
                            // 5,000,000, a read that brings the total to 5,000,100 throws, and
                            // that chunk is never written.
                            total += count
                            // Reject an unauthenticated over-length stream before filling storage.
                            if (total > maximumBytes) throw IOException("update exceeds declared size")
                            output.write(buffer, 0, count)
                            // Called from the network thread; `publishProgress` posts to the main
                            // thread only when the whole percentage changes.
                            publishProgress(request, total, totalBytes)
                        }
                        // Flushes the file to storage before it is renamed and verified.
                        output.fd.sync()
                        total
                    }
                }
            }
        } catch (_: IOException) {
            partial.delete()
            return SettingsUpdateInstallError.DOWNLOAD_FAILED
        }

        // An empty file is always refused. A file whose length differs from the declared size is
        // refused, while an undeclared size only needs at least one byte.
        if (transferred <= 0L || (declaredTotal > 0L && transferred != declaredTotal)) {
            partial.delete()
            return SettingsUpdateInstallError.FILE_MISMATCH
        }
        if (!partial.renameTo(archive)) {
            partial.delete()
            return SettingsUpdateInstallError.DOWNLOAD_FAILED
        }
        // Posted before `onResponse` posts its result, so the handler's queue delivers `VERIFYING`
        // before the launch or the failure.
        main.post { emit(request, SettingsUpdateInstallPhase.VERIFYING) }
        // A failed verdict removes the archive, while a passed one leaves the `.apk` in place for
        // `launchInstaller` to find.
        return verifyArchive(archive, request.target).also { error ->
            if (error != SettingsUpdateInstallError.NONE) archive.delete()
        }
    }

    /**
     * The digest and the parsed archive are passed as functions, so `SettingsUpdateArchivePolicy`
     * decides whether and when they are computed.
     */
    private fun verifyArchive(
        archive: File,
        target: SettingsUpdateTarget
    ): SettingsUpdateInstallError {
        val packageManager = activity.packageManager
        return SettingsUpdateArchivePolicy.verdict(
            announced = announced(target),
            ourPackageName = "com.niceplayer.dev",
            platform = SettingsUpdateArchiveFacts.platform(),
            installed = SettingsUpdateArchiveFacts.installedSigning(
                packageManager,
                "com.niceplayer.dev"
            ),
            fileDigest = { SettingsUpdateArchiveFacts.digestFile(archive) },
            archive = { SettingsUpdateArchiveFacts.archive(packageManager, archive) }
        ).error
    }

    private fun announced(target: SettingsUpdateTarget) = SettingsUpdateArchivePolicy.Announced(
        sha256 = target.sha256,
        packageName = target.expectedPackageName,
        versionCode = target.versionCode.toLong(),
        versionName = target.versionName,
        minSdk = target.minSdk
    )

    /**
     * A request can pass the first guard only once: `installerLaunched` blocks a second launch
     * when both `onResponse` and `onHostResume` reach here.
     */
    private fun launchInstaller(request: ActiveRequest) {
        if (destroyed || active !== request || request.installerLaunched) return
        // The verified archive was downloaded and inspected in the background; Android's
        // out-of-process installer is launched only after the Settings user interface is the
        // foreground host again.
        if (!hostResumed) {
            request.verifiedReady = true
            return
        }
        request.verifiedReady = false
        request.installerLaunched = true

        emit(request, SettingsUpdateInstallPhase.LAUNCHING_INSTALLER)
        // This path matches the `.apk` name written in `downloadAndVerify` for the same token.
        val archive = File(activity.filesDir, "$UPDATE_DIRECTORY/update-${request.target.requestToken}.apk")
        // The file can disappear between verification and a deferred launch, for example through
        // `destroy` or `cancel` from another screen.
        if (!archive.isFile) {
            fail(request, SettingsUpdateInstallError.FILE_MISMATCH)
            return
        }

        val uri = try {
            // `getUriForFile` throws `IllegalArgumentException` when the file is outside the paths
            // the provider is configured to share.
            FileProvider.getUriForFile(activity, "com.niceplayer.dev.provider", archive)
        } catch (_: IllegalArgumentException) {
            fail(request, SettingsUpdateInstallError.INSTALLER_UNAVAILABLE)
            return
        }

        val install = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, APK_MIME)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting the URI as `ClipData` as well lets the read grant flag cover it when the
            // intent is passed on.
            clipData = ClipData.newRawUri("update", uri)
        }
        if (install.resolveActivity(activity.packageManager) == null) {
            fail(request, SettingsUpdateInstallError.INSTALLER_UNAVAILABLE)
            return
        }

        try {
            // After a successful start the request is released, so a later `cancel` with its token
            // returns false. The `.apk` is left in place for the installer to read.
            activity.startActivity(install)
            emit(request, SettingsUpdateInstallPhase.INSTALLER_LAUNCHED)
            // No installer status can be inferred from the intent launch itself.
            active = null
        } catch (_: Exception) {
            fail(request, SettingsUpdateInstallError.INSTALLER_UNAVAILABLE)
        }
    }

    /**
     * Each check rejects the target on its own. The vendor source must match the configured URL
     * exactly, and the token must be positive.
     */
    private fun validTarget(target: SettingsUpdateTarget): Boolean {
        if (!SettingsUpdateTargetPolicy.accepts(target.source, target.url)) return false
        if (target.source == SettingsUpdateSource.VENDOR_CONFIG &&
            target.url != configuredVendorUrl()
        ) return false
        if (target.requestToken <= 0L) return false
        // An empty hash is accepted; any other value must be exactly 64 hex digits.
        if (target.sha256.isNotBlank() && !target.sha256.matches(Regex("[0-9a-fA-F]{64}"))) return false
        if (target.expectedPackageName != "com.niceplayer.dev") return false
        if (target.versionName.isBlank() || target.versionCode <= 0) return false
        // An update whose `minSdk` is higher than this device's SDK level is refused before any
        // download.
        if (target.minSdk <= 0 || target.minSdk > Build.VERSION.SDK_INT) return false
        // An `expectedSize` of 0 means unknown, and the download is then limited by
        // `UPDATE_MAX_BYTES` instead.
        return target.expectedSize in 0..UPDATE_MAX_BYTES
    }

    /**
     * A lookup that throws a `RuntimeException` yields an empty string, which the vendor URL
     * comparison in `validTarget` then uses.
     */
    private fun configuredVendorUrl(): String = try {
        Project.getProject().configManager.getUrlByDefaultDomain(
            "",
            true,
            "AppDownload"
        )
    } catch (_: RuntimeException) {
        ""
    }

    private fun permissionIntent(): Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.niceplayer.dev"))
    } else {
        // Used only before the installation-source API exists. Newer versions use the dedicated,
        // package-scoped screen above.
        Intent(Settings.ACTION_SECURITY_SETTINGS)
    }

    /**
     * Before API 26 this reads the global unknown-sources setting, and any exception while reading
     * it counts as not allowed.
     */
    private fun canInstallPackages(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        activity.packageManager.canRequestPackageInstalls()
    } else {
        @Suppress("DEPRECATION")
        try {
            Settings.Secure.getInt(activity.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
        } catch (_: Exception) { false }
    }

    /**
     * Phase reports carry zero byte counts; only `publishProgress` sends real counts.
     */
    private fun emit(request: ActiveRequest, phase: SettingsUpdateInstallPhase) {
        // Only the installer hand-off may still be reported once the request is no longer active.
        val allowed = !destroyed &&
            (active === request || phase == SettingsUpdateInstallPhase.INSTALLER_LAUNCHED)
        if (!allowed) {
            return
        }
        request.callback.onUpdateInstallState(
            SettingsUpdateInstallState(
                requestToken = request.target.requestToken,
                phase = phase,
                error = SettingsUpdateInstallError.NONE,
                downloadedBytes = 0L,
                totalBytes = 0L
            )
        )
    }

    private fun publishProgress(
        request: ActiveRequest,
        downloadedBytes: Long,
        totalBytes: Long
    ) {
        // For example, 250,000 of 1,000,000 bytes gives 25. With no total, 10,485,760 bytes gives
        // 1,048,576,000 / 262,144,000 = 4, and the cap keeps that at or below 100.
        val percent = if (totalBytes > 0L) {
            ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
        } else {
            // With no known total, step through the size cap so byte counts are still reported.
            ((downloadedBytes * 100L) / UPDATE_MAX_BYTES).toInt()
        }
        // Avoid flooding the UI thread for every small network read while still keeping the
        // progress indicator responsive.
        if (percent == request.lastProgressPercent) return
        request.lastProgressPercent = percent
        main.post {
            val current = active
            // Checked again on the main thread, because the request may have been cancelled,
            // failed or replaced after this block was posted.
            if (!destroyed && !request.cancelled && current === request) {
                request.callback.onUpdateInstallState(
                    SettingsUpdateInstallState(
                        requestToken = request.target.requestToken,
                        phase = SettingsUpdateInstallPhase.DOWNLOADING,
                        error = SettingsUpdateInstallError.NONE,
                        downloadedBytes = downloadedBytes,
                        totalBytes = totalBytes
                    )
                )
            }
        }
    }

    /**
     * A failure is reported once per request: after the first call `active` is cleared, so later
     * calls return early.
     */
    private fun fail(request: ActiveRequest, reason: SettingsUpdateInstallError) {
        if (destroyed || active !== request) return
        request.call?.cancel()
        deleteArtifacts(request.target.requestToken)
        active = null
        request.callback.onUpdateInstallState(error(request.target, reason))
    }

    /**
     * Removes both possible files for a token; deleting a file that does not exist is harmless.
     */
    private fun deleteArtifacts(token: Long) {
        if (token <= 0L) return
        val directory = File(activity.filesDir, UPDATE_DIRECTORY)
        File(directory, "update-$token.part").delete()
        File(directory, "update-$token.apk").delete()
    }

    private fun error(
        target: SettingsUpdateTarget,
        reason: SettingsUpdateInstallError
    ): SettingsUpdateInstallState = SettingsUpdateInstallState(
        requestToken = target.requestToken,
        phase = SettingsUpdateInstallPhase.ERROR,
        error = reason,
        downloadedBytes = 0L,
        totalBytes = 0L
    )

    /**
     * `cancelled` is volatile because the OkHttp thread reads it. `lastProgressPercent` is used
     * only on the download thread, and the other flags only on the main thread.
     */
    private data class ActiveRequest(
        val target: SettingsUpdateTarget,
        val callback: SettingsUpdateInstallCallback,
        var call: Call? = null,
        var downloadStarted: Boolean = false,
        @Volatile
        var cancelled: Boolean = false,
        var lastProgressPercent: Int = -1,
        var verifiedReady: Boolean = false,
        var installerLaunched: Boolean = false
    )

    companion object {
        private const val UPDATE_DIRECTORY = "updates"
        // The cap is 250 MiB, or 262,144,000 bytes, and the read buffer is 65,536 bytes.
        private const val UPDATE_BUFFER_BYTES = 64 * 1024
        private const val UPDATE_MAX_BYTES = 250L * 1024L * 1024L
        private const val APK_MIME = "application/vnd.android.package-archive"
    }
}
