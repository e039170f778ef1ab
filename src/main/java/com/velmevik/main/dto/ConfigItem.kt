package com.velmevik.main.dto

/**
 * The provider config as ConfigManager parses it; absent string keys are "".
 */
data class ConfigItem(
    val configUrl: String,
    val configKey: String,
    val ottIdUrl: String,
    val timeUrl: String,
    val domains: List<String>,
    val domainsDynamic: List<String>,
    val domainsDynamicOrig: List<String>,
    val playlistUrl: String,
    val playlistDomains: List<String>,
    val channelsLogoUrl: String,
    val epgDBUrl: String,
    val epgDomains: List<String>,
    val mediaLibraryUrl: String,
    val streamDomains: List<StreamDomainItem>,
    val userSettingsGetUrl: String,
    val userSettingsSetUrl: String,
    val logsUrl: String,
    val syslogHost: String,
    val fetchIP: String,
    val speedTest: SpeedTestItem?,
    val support: SupportInfoItem,
    val appVersion: String,
    val appDownloadUrl: String,
    val appVersionDev: String,
    val appDownloadDevUrl: String,
    val appVersionDealer: String,
    val appDownloadDealerUrl: String,
    val appVersionDealerDev: String,
    val appDownloadDealerDevUrl: String,
    val appVersionLegacy: String,
    val appDownloadLegacyUrl: String,
    val appVersionDealerLegacy: String,
    val appDownloadDealerLegacyUrl: String)
