package com.velmevik.ui.activities.main.settings.drawer

/**
 * Decides whether a fetched update archive is actually the app the dispatcher
 * announced and may replace the installed copy. Every check runs against data
 * extracted from the archive (by the caller) and against values announced or
 * known locally. Ladder, in order:
 *
 * 1) if an announced `sha256` is present, the downloaded bytes must hash to it
 *    ([Verdict.DIGEST_MISMATCH]); an absent digest skips this check;
 * 2) the archive parses ([Verdict.ARCHIVE_UNREADABLE]) and names our own
 *    package ([Verdict.FOREIGN_PACKAGE]);
 * 3) that package is the one the dispatcher announced: package name,
 *    versionCode (when announced > 0), versionName (when announced non-blank)
 *    and minSdk (when the platform reports it and announced > 0) all equal;
 * 4) the installed signing data is known (absent → [Verdict.NOT_INSTALLED]);
 * 5) the archive's signers are trusted against the installed copy's signers
 *    ([Verdict.SIGNERS_MISMATCH]), see [signersTrusted].
 */
object SettingsUpdateArchivePolicy {

  /** Everything the dispatcher announced about the downloaded artifact. */
  data class Announced(
    val sha256: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
  )

  /**
   * What was parsed out of the archive file. Fields the extractor could not
   * read are null.
   */
  data class Archive(
    val packageName: String?,
    val versionCode: Long,
    val versionName: String?,
    /** Null where no minSdk was read; fails the minSdk check when that check applies. */
    val minSdk: Int?,
    val signing: Signing?,
  )

  /** Signing certificate identifiers of a package. */
  data class Signing(
    /** The signer(s) that sign the CURRENT version. */
    val currentSigners: List<String>,
    /** Signer lineage, ending at the current signer. Empty if unknown. */
    val lineage: List<String> = emptyList(),
    /** Whether past signers exist (signer rotation occurred). */
    val hasPastSigners: Boolean = false,
    /** Whether the package is signed by more than one signer. */
    val multipleSigners: Boolean = false,
  )

  /** Platform facts that decide which checks apply (see [verdict]). */
  data class Platform(
    /** Whether the archive's minSdk is reported and therefore checked. */
    val reportsArchiveMinSdk: Boolean,
    /** Whether signer lineage data is trusted to describe key rotation. */
    val understandsSigningLineage: Boolean,
  )

  /**
   * Verdict names the first failing rung (or ACCEPTED). [error] is the
   * corresponding install error.
   */
  enum class Verdict(val error: SettingsUpdateInstallError) {
    /**
     * Several verdicts share PACKAGE_MISMATCH, so the error alone does not identify which rung
     * failed.
     */
    ACCEPTED(SettingsUpdateInstallError.NONE),
    DIGEST_MISMATCH(SettingsUpdateInstallError.FILE_MISMATCH),
    ARCHIVE_UNREADABLE(SettingsUpdateInstallError.PACKAGE_MISMATCH),
    FOREIGN_PACKAGE(SettingsUpdateInstallError.PACKAGE_MISMATCH),
    ANNOUNCED_PACKAGE_MISMATCH(SettingsUpdateInstallError.PACKAGE_MISMATCH),
    VERSION_CODE_MISMATCH(SettingsUpdateInstallError.PACKAGE_MISMATCH),
    VERSION_NAME_MISMATCH(SettingsUpdateInstallError.PACKAGE_MISMATCH),
    MIN_SDK_MISMATCH(SettingsUpdateInstallError.PACKAGE_MISMATCH),
    NOT_INSTALLED(SettingsUpdateInstallError.SIGNATURE_MISMATCH),
    SIGNERS_MISMATCH(SettingsUpdateInstallError.SIGNATURE_MISMATCH),
    ;

    fun accepted(): Boolean = this == ACCEPTED
  }

  /**
   * Both values are already computed here, so the lazy variant saves no work. The digest is still
   * only compared when one was announced.
   */
  @JvmStatic
  fun verdict(
    announced: Announced,
    ourPackageName: String,
    platform: Platform,
    installed: Signing?,
    fileDigest: String,
    archive: Archive?,
  ): Verdict = verdict(
    announced = announced,
    ourPackageName = ourPackageName,
    platform = platform,
    installed = installed,
    fileDigest = { fileDigest },
    archive = { archive },
  )

  /**
   * Lazy variant: [fileDigest] is only computed when a digest was announced,
   * and [archive] only once the digest check has passed.
   */
  @JvmStatic
  fun verdict(
    announced: Announced,
    ourPackageName: String,
    platform: Platform,
    installed: Signing?,
    fileDigest: () -> String,
    archive: () -> Archive?,
  ): Verdict {
    // A blank announced digest skips the check without invoking fileDigest. Comparison ignores
    // case, so upper- and lower-case hex both match.
    if (announced.sha256.isNotBlank() &&
      !fileDigest().equals(announced.sha256, ignoreCase = true)
    ) return Verdict.DIGEST_MISMATCH

    // The archive is read only after the digest check has passed.
    val parsed = archive() ?: return Verdict.ARCHIVE_UNREADABLE

    // Manifest checks come before the installed-signer lookup.
    if (parsed.packageName != ourPackageName) return Verdict.FOREIGN_PACKAGE
    // Because the archive already equals ourPackageName, this effectively rejects an announcement
    // naming a different package.
    if (parsed.packageName != announced.packageName) {
      return Verdict.ANNOUNCED_PACKAGE_MISMATCH
    }
    // An announced versionCode of 0 or below skips this check.
    if (announced.versionCode > 0L && parsed.versionCode != announced.versionCode) {
      return Verdict.VERSION_CODE_MISMATCH
    }
    // versionName is only checked where the dispatcher announced one.
    if (announced.versionName.isNotBlank() && parsed.versionName != announced.versionName) {
      return Verdict.VERSION_NAME_MISMATCH
    }
    // When this check applies, a null archive minSdk never equals the announced value and fails.
    if (platform.reportsArchiveMinSdk && announced.minSdk > 0 &&
      parsed.minSdk != announced.minSdk
    ) return Verdict.MIN_SDK_MISMATCH

    // This check comes after the manifest checks, so an archive that fails those reports that rung
    // rather than NOT_INSTALLED.
    val installedSigning = installed ?: return Verdict.NOT_INSTALLED

    if (!signersTrusted(parsed.signing, installedSigning, platform.understandsSigningLineage)) {
      return Verdict.SIGNERS_MISMATCH
    }
    return Verdict.ACCEPTED
  }

  /**
   * Compares the archive's signers with the installed copy's signers.
   *
   * Without lineage support the non-empty current signer sets must be equal.
   *
   * With lineage support:
   *  - both single-signer: the current signers must be equal, or, if the
   *    archive has past signers, the archive's lineage must strictly extend
   *    the installed lineage (which ends at the installed current signer)
   *    and itself end at the archive's current signer;
   *  - both multi-signer: the non-empty current signer sets must be equal;
   *  - mixed single/multi-signer, or missing archive signing data: rejected.
   */
  private fun signersTrusted(
    archive: Signing?,
    installed: Signing,
    lineageAware: Boolean,
  ): Boolean {
    if (!lineageAware) {
      // Missing archive signing data becomes an empty set and is rejected. Comparing sets ignores
      // signer order and duplicates.
      val archiveCurrent = archive?.currentSigners.orEmpty().toSet()
      return archiveCurrent.isNotEmpty() &&
        archiveCurrent == installed.currentSigners.toSet()
    }

    if (archive == null) return false
    // Both multi-signer: the current signer sets must agree exactly.
    if (archive.multipleSigners && installed.multipleSigners) {
      val archiveCurrent = archive.currentSigners.toSet()
      // The emptiness check stops two empty signer sets from counting as a match.
      return archiveCurrent.isNotEmpty() &&
        archiveCurrent == installed.currentSigners.toSet()
    }
    // Mixed single/multi-signer packages are rejected.
    if (archive.multipleSigners || installed.multipleSigners) return false

    val archiveCurrent = archive.currentSigners.toSet()
    val installedCurrent = installed.currentSigners.toSet()
    // Exactly one distinct current signer is required on each side, which the single() calls below
    // rely on. Duplicates collapse in the set, so ["A", "A"] counts as one.
    if (archiveCurrent.size != 1 || installedCurrent.size != 1) return false

    // Same current signer.
    if (archiveCurrent == installedCurrent) return true

    // A different current signer is only acceptable through rotation, so without past signers it
    // is rejected outright.
    if (!archive.hasPastSigners) return false

    // Rotation: the installed lineage must end at the installed signer, the
    // archive lineage must be strictly longer, end at the archive's current
    // signer and start with the whole installed lineage.
    val installedHistory = installed.lineage
    val archiveHistory = archive.lineage
    // An unknown installed lineage rejects rotation, and this early return also keeps last() below
    // from throwing on an empty list.
    if (installedHistory.isEmpty()) return false
    // The size check runs first so that subList cannot go out of range. For example, installed
    // lineage [A] with current A and archive lineage [A, B] with current B is accepted, while
    // archive lineage [A] or [C, B] is rejected.
    return archiveHistory.size > installedHistory.size &&
      installedHistory.last() == installedCurrent.single() &&
      archiveHistory[archiveHistory.size - 1] == archiveCurrent.single() &&
      archiveHistory.subList(0, installedHistory.size) == installedHistory
  }
}
