package com.velmevik.main.autoupdate

/** Одна сборка AnyPlayer 2 из ответа versions.json. Неизвестные поля игнорируются. */
data class AnyPlayer2Release(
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
    /** Заметки по языкам; ключ — код языка. */
    val notes: Map<String, String>,
)
