/*
 * Gathers facts for SettingsUpdateArchivePolicy about the installed app and an update APK:
 * platform level, the signing of each, and the archive's package name, version and minimum SDK,
 * plus a SHA-256 of the whole file. Each certificate becomes a lowercase hex SHA-256 of its bytes.
 * On Android P and later the certificates come from SigningInfo, and before that from the older
 * signatures array. The same signature flags serve both the installed and the archive lookups, so
 * the two sides hold the same kind of data.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object SettingsUpdateArchiveFacts {
    private const val BUFFER_SIZE = 65_536

    @JvmStatic
    fun platform(): SettingsUpdateArchivePolicy.Platform = SettingsUpdateArchivePolicy.Platform(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)

    @JvmStatic
    fun installedSigning(
        manager: PackageManager,
        ourPackageName: String
    ): SettingsUpdateArchivePolicy.Signing? {
        val installed = try {
            manager.getPackageInfo(ourPackageName, signatureFlags())
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        // A missing package gives null, while an installed package without signing data gives a
        // Signing with no digests, so callers can tell the two apart.
        return signing(installed) ?: SettingsUpdateArchivePolicy.Signing(emptyList())
    }

    @JvmStatic
    fun archive(manager: PackageManager, file: File): SettingsUpdateArchivePolicy.Archive? =
        packageInfoArchive(manager, file)?.let(::archiveFacts)

    @JvmStatic
    fun digestFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // %02x on a Byte prints its unsigned value, so -1 becomes ff and the result is always 64
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun archiveFacts(info: PackageInfo) = SettingsUpdateArchivePolicy.Archive(
        info.packageName,
        versionCode(info),
        info.versionName,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) info.applicationInfo?.minSdkVersion else null,
        signing(info))

    private fun signing(info: PackageInfo): SettingsUpdateArchivePolicy.Signing? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.let {
                SettingsUpdateArchivePolicy.Signing(
                    digestList(it.apkContentsSigners),
                    digestList(it.signingCertificateHistory),
                    it.hasPastSigningCertificates(),
                    it.hasMultipleSigners())
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.let {
                SettingsUpdateArchivePolicy.Signing(digestList(it))
            }
        }

    private fun packageInfoArchive(manager: PackageManager, apk: File): PackageInfo? =
        manager.getPackageArchiveInfo(apk.absolutePath, signatureFlags())

    private fun signatureFlags(): Int =
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun digestList(signatures: Array<Signature>?): List<String> =
        signatures?.map { digest(it.toByteArray()) }.orEmpty()

    private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }
}
