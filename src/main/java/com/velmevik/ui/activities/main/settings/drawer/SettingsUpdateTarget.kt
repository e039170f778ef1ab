/*
 * One update chosen for download: its URL, plus the hash, package name, version, minimum SDK and
 * size the download is expected to match. It also carries the token of the request that produced
 * it. @JvmField exposes the fields directly to Java.
 */
package com.velmevik.ui.activities.main.settings.drawer

data class SettingsUpdateTarget(@JvmField val requestToken: Long,
                                @JvmField val source: SettingsUpdateSource,
                                @JvmField val url: String,
                                @JvmField val sha256: String,
                                @JvmField val expectedPackageName: String,
                                @JvmField val versionName: String,
                                @JvmField val versionCode: Int,
                                @JvmField val minSdk: Int,
                                @JvmField val expectedSize: Long)
