package com.velmevik.main.autoupdate

import kotlin.text.Regex

/**
 * Сведения об обновлении для файла из конфига: отыскиваются в ленте сборок по тому же
 * файлу, а если его там нет — разбираются из строки версии конфига.
 */
object UpdateArchiveAnnouncement {

    data class Announced(
        /** Номер сборки из ленты или из строки версии конфига. */
        @JvmField val versionCode: Int,
        /** Название версии. */
        @JvmField val versionName: String,
        /** SHA-256 файла в 64 шестнадцатеричных знака, пустая, если в ленте её нет или она не похожа на сводку. */
        @JvmField val sha256: String,
        /** Нижняя граница версии Android из ленты, 0, если её нет. */
        @JvmField val minSdk: Int
    )

    /**
     * Сведения о сборке для файла [downloadUrl]: ищется запись с тем же файлом среди
     * [latest] и [history]; если её нет, сведения берутся из [configVersionString].
     */
    @JvmStatic
    fun of(
        downloadUrl: String?,
        configVersionString: String?,
        latest: AnyPlayer2Release?,
        history: List<AnyPlayer2Release>
    ): Announced {
        /**
         * latest is checked before history, so when a URL appears in both, the latest entry wins.
         */
        val fromArchive = (listOfNotNull(latest) + history)
            .firstOrNull { sameFile(it.url, downloadUrl) }
        if (fromArchive != null) {
            return Announced(
                versionCode = fromArchive.versionCode,
                versionName = fromArchive.versionName.trim(),
                sha256 = fromArchive.sha256.trim().takeIf { it.looksLikeDigest() }.orEmpty(),
                minSdk = fromArchive.minSdk
            )
        }
        /**
         * The config string carries no digest or Android floor, so these are "" and 0.
         */
        return Announced(
            versionCode = UpdateVersionNumber.code(configVersionString),
            versionName = UpdateVersionNumber.name(configVersionString),
            sha256 = "",
            minSdk = 0
        )
    }

    /** Один ли это файл: адреса сравниваются без протокола. */
    private fun sameFile(published: String?, downloaded: String?): Boolean {
        val a = published.withoutScheme()
        // An empty feed URL never matches, even when downloadUrl is empty too.
        return a.isNotEmpty() && a == downloaded.withoutScheme()
    }

    private fun String?.withoutScheme(): String =
        (this ?: "").trim()
            .removePrefix("https://")
            .removePrefix("http://")

    private val DIGEST = Regex("[0-9a-fA-F]{64}")

    private fun String.looksLikeDigest(): Boolean = DIGEST.matches(this)
}
