/*
 * Keeps the app's remote configuration, a JSON document that carries URL templates, domain lists,
 * stream domains, support QR data and per-branch update fields. At construction it loads a saved,
 * last-known-good or built-in config, and getConfig later refreshes it by trying a list of
 * config-server URLs one after another. All lookups share the active configItem, which is replaced
 * only when a fetched config passes hasRequiredAddresses. getUrls and getUrlByDefaultDomain fill
 * the {d}, {id} and {ottId} placeholders in those templates with domains from settings, the
 * config's domain lists and the cached ott id. Stream domains rotate between the current config
 * and a last-known-good copy through StreamConfigFallback.
 */
package com.velmevik.main.managers;

import android.os.Build;

import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.autoupdate.AnyPlayer2Release;
import com.velmevik.main.autoupdate.AnyPlayer2Releases;
import com.velmevik.main.autoupdate.UpdateChannelPolicy;
import com.velmevik.main.dto.ConfigItem;
import com.velmevik.main.dto.SpeedTestItem;
import com.velmevik.main.dto.SpeedTestUrlItem;
import com.velmevik.main.dto.StreamDomainItem;
import com.velmevik.main.dto.SupportInfoItem;
import com.velmevik.main.dto.SupportItem;
import com.velmevik.main.playlist.LibraryUrlOverride;
import com.velmevik.main.playlist.PlaylistSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    private static final String TAG = "ConfigManager";

    /**
     * Receives the outcome of a refresh started by getConfig. onDone's flag is true when at least
     * one URL before the accepted one threw or returned an invalid config, and onFail is only used
     * when no URL gave any response that could be kept.
     */
    public interface ConfigManagerCallback {
        void onDone(boolean isChangeDomain);

        void onFail(String message);
    }

    /**
     * Active config behind every lookup. It is null when neither the saved, the last-good nor the
     * built-in JSON passed validation, and then URL lookups fall back to the caller's static URL.
     */
    private ConfigItem configItem;
    private final String configKey;
    /**
     * Cached ott id. getUrls overwrites it with the id the caller passes, and getOttId reloads it
     * from preferences whenever it is empty.
     */
    private String ottId;
    ConfigManagerCallback callback;
    /**
     * Set during one refresh as soon as any URL throws or returns an invalid config, and reset at
     * the start of each public getConfig call.
     */
    private boolean newDomainFlag;
    /**
     * Records that some server did answer but with a config missing required addresses. In that
     * case running out of URLs keeps the current config and reports onDone instead of onFail.
     */
    private boolean invalidConfigReceived;
    /**
     * Lazily parsed copy of the last config marked working. It is set back to null after a new one
     * is saved so that the next read parses again.
     */
    private ConfigItem goodConfigItem;
    /**
     * Selects which config's stream domains getStreamDomains returns. It is changed only by the
     * fallback policy when a list is empty or a full circle has finished.
     */
    private StreamConfigSource streamSource = StreamConfigSource.CURRENT;

    /**
     * getSavedConfig has to run before configKey is assigned because the key comes from its
     * result. On a first launch it can also wipe shared preferences and the saved domains.
     */
    public ConfigManager() {
        L.log(TAG, "ConfigManager(): -> getSavedConfig()", "Config");
        configItem = getSavedConfig();
        configKey = (configItem == null ? "" : configItem.getConfigKey());
    }

    /**
     * Keeps the callback in a field, builds the config URL list with the built-in address as
     * fallback, and starts the chain at index 0. An empty list fails at once without any network
     * call.
     */
    public void getConfig(ConfigManagerCallback configManagerCallback) {
        callback = configManagerCallback;
        List<String> urls = getUrls("config_domain_current", "https://new.config-host.example/api/android/get_config?filename=config2", "Config");
        if (urls == null || urls.isEmpty()) {
            L.log(TAG, "getConfig(): Error! : urls size = null : -> return", "Config", 4);
            configManagerCallback.onFail("urls = null");
        } else {
            // Both flags describe a single refresh, so they are cleared here before the first
            // request. Otherwise a failure in an earlier refresh would change the flag passed to
            // onDone.
            newDomainFlag = false;
            invalidConfigReceived = false;
            getConfig(urls, 0, configKey, configManagerCallback);
        }
    }

    /**
     * Tries one URL at a time through the API manager's asynchronous callback, and the next index
     * is requested only from inside that callback, so the requests never overlap. For example,
     * with urls [A, B, C]: A throws, B answers without required addresses and C throws, so index
     * reaches 3 and onDone(true) is reported with the old config kept. If all three throw, onFail
     * is called instead.
     */
    private void getConfig(final List<String> urls, final int index, final String config_key, final ConfigManagerCallback configManagerCallback) {
        // Reaching index == size means every URL was tried. A null or empty list also ends here.
        if (urls == null || urls.isEmpty() || index == urls.size()) {
            if (invalidConfigReceived) {
                L.log(TAG, "getConfig(): Error! : no domain gave a valid config : keep last working config", "Config", 4);
                configManagerCallback.onDone(newDomainFlag);
                return;
            }
            L.log(TAG, "getConfig(): Error! : index = list size = " + index, "Config", 4);
            configManagerCallback.onFail("index = list size");
            return;
        }
        String url = urls.get(index);
        L.log(TAG, "getConfig(): Start: CONFIG : url = " + url, "Config");
        Project.getProject().getAPIManager().getConfig(url, config_key, (objectStr, ex) -> {
            // A network or request error is not fatal. The next URL is tried, and the flag tells
            // the caller that the domain changed from the first one.
            if (ex != null) {
                L.log(TAG, "getConfig(): Error! : ex = " + ex.getMessage() + " : " + index + " -> " + (index + 1) + " -> getConfig()", "Config", 4);
                newDomainFlag = true;
                getConfig(urls, index + 1, config_key, configManagerCallback);
            } else {
                ConfigItem candidate = getConfigItem(objectStr);
                // A response that parses but lacks the required URLs or domains is rejected, so
                // the active config is never replaced by an incomplete one.
                if (!hasRequiredAddresses(candidate)) {
                    L.log(TAG, "getConfig(): Error! : received config misses required addresses or domains : " + index + " -> " + (index + 1) + " -> getConfig()", "Config", 4);
                    newDomainFlag = true;
                    invalidConfigReceived = true;
                    getConfig(urls, index + 1, config_key, configManagerCallback);
                    return;
                }
                // The domain that answered is stored first, so the next getUrls call for
                // config_domain_current puts it at the head of the list.
                String domain = Utils.getDomainFromUrl(url);
                Project.getProject().getDBManager().setSettingsValue("config_domain_current", domain);
                L.log(TAG, "getConfig(): End : domain = " + domain + " : saveConfigInfo()", "Config", 2);
                configItem = candidate;
                // The raw JSON string is saved as well as parsed. getSavedConfig and
                // markStreamConfigWorking later read this saved string rather than configItem.
                Utils.saveConfigInfo(objectStr);
                configManagerCallback.onDone(newDomainFlag);
            }
        });
    }

    private String changeHttps(String url) {
        return url.replace("https://", "http://");
    }

    /**
     * For the "Library" tag, an override from LibraryUrlOverride replaces the whole list with that
     * one URL. Otherwise it delegates using the cached or preference-stored ott id.
     */
    public List<String> getUrls(String key, String urlStatic, String tag) {
        String libraryOverride = "Library".equals(tag)
                ? LibraryUrlOverride.resolve(tag, PlaylistSource.libraryLink())
                : null;
        if (libraryOverride != null) return singleUrlList(libraryOverride);
        return getUrls(key, urlStatic, getOttId(), tag);
    }

    public List<String> getUrls(String key, String urlStatic, String ottId, String tag) {
        String libraryOverride = "Library".equals(tag)
                ? LibraryUrlOverride.resolve(tag, PlaylistSource.libraryLink())
                : null;
        if (libraryOverride != null) return singleUrlList(libraryOverride);
        // Side effect: the given id becomes the cached ott id and is used by every later
        // getValidUrl call, including the ones just below.
        this.ottId = ottId;
        List<String> urls = new ArrayList<>();
        if (configItem == null) {
            L.log(TAG, "getUrls(): " + tag + " : Error! : configItem = null : -> app static url = " + urlStatic, "Config", 4);
            // Without a config, the static URL is returned alone, with {d} replaced by an empty
            // string.
            urls.add(getValidUrl(urlStatic, ""));
            return urls;
        }
        String url = getUrlByTag(false, tag);
        if (url == null || Utils.isEmpty(url)) {
            L.log(TAG, "getUrls(): " + tag + " : Error! : url = null : -> app static url = " + urlStatic, "Config", 4);
            urls.add(getValidUrl(urlStatic, ""));
            return urls;
        }
        // Settings may hold null or "", and both mean no saved domain, so the list starts with the
        // config's own domains.
        String domain = Project.getProject().getDBManager().getSettingsValue(key);
        domain = (domain == null ? "" : domain);
        if (!Utils.isEmpty(domain)) urls.add(getValidUrl(url, domain));
        // The saved domain is skipped here because it was already added at the head of the list.
        for (String d : configItem.getDomains()) {
            if (d.contentEquals(domain)) continue;
            urls.add(getValidUrl(url, d));
        }
        // Dynamic domains already carry their date-hash prefix from parse time, so the comparison
        // only matches a saved domain stored in that prefixed form.
        for (String d : configItem.getDomainsDynamic()) {
            if (d.contentEquals(domain)) continue;
            urls.add(getValidUrl(url, d));
        }
        // Returns null when nothing qualifies, so the null check is needed before addAll.
        List<String> http_urls = getHttpUrls(urls);
        if (http_urls != null) urls.addAll(http_urls);
        return urls;
    }

    /**
     * Returns a single URL for a tag instead of a list. It uses the saved config domain, or else
     * the first static domain.
     */
    public String getUrlByDefaultDomain(String urlStatic, String tag) {
        return getUrlByDefaultDomain(urlStatic, false, tag);
    }

    /**
     * Unlike getUrls, every tag here uses the config_domain_current setting, whatever the service.
     * The static URL is returned when there is no config, no template for the tag, or no domain at
     * all.
     */
    public String getUrlByDefaultDomain(String urlStatic, boolean isDev, String tag) {
        String libraryOverride = "Library".equals(tag)
                ? LibraryUrlOverride.resolve(tag, PlaylistSource.libraryLink())
                : null;
        if (libraryOverride != null) return libraryOverride;
        if (configItem == null) {
            L.log(TAG, "getUrlByDefaultDomain(): " + tag + " : Error! : configItem = null : -> app static url = " + urlStatic, "Config", 4);
            return getValidUrl(urlStatic, "");
        }
        final String url = getUrlByTag(isDev, tag);
        if (url == null || Utils.isEmpty(url)) {
            L.log(TAG, "getUrlByDefaultDomain(): " + tag + " : Error! : logs url = null : -> app static url = " + urlStatic, "Config", 4);
            return getValidUrl(urlStatic, "");
        }
        String domain = Project.getProject().getDBManager().getSettingsValue("config_domain_current");
        domain = (domain == null ? "" : domain);
        if (!Utils.isEmpty(domain)) return getValidUrl(url, domain);
        // Reached only when no config domain is saved, for example right after clearDomains. The
        // first entry of the static list is then used.
        List<String> domains = configItem.getDomains();
        if (domains.isEmpty()) {
            L.log(TAG, "getUrlByDefaultDomain(): " + tag + " : Error! : domains size = 0 : -> app static url = " + urlStatic, "Config", 4);
            return getValidUrl(urlStatic, "");
        }
        return getValidUrl(url, domains.get(0));
    }

    /**
     * Maps a tag to its URL template in configItem. Callers must check that configItem is non-null
     * first. An empty or unknown tag gives "", and the two speed-test tags give null when the
     * config has no speedtest block.
     */
    private String getUrlByTag(boolean isDev, String tag) {
        if (Utils.isEmpty(tag)) return "";
        if (tag.contentEquals("Config")) return configItem.getConfigUrl();
        if (tag.contentEquals("OttId")) return configItem.getOttIdUrl();
        if (tag.contentEquals("Time")) return configItem.getTimeUrl();
        if (tag.contentEquals("Playlist")) return configItem.getPlaylistUrl();
        if (tag.contentEquals("Channels Logo")) return configItem.getChannelsLogoUrl();
        if (tag.contentEquals("EPG")) return configItem.getEpgDBUrl();
        if (tag.contentEquals("Library")) return configItem.getMediaLibraryUrl();
        if (tag.contentEquals("User Settings Get")) return configItem.getUserSettingsGetUrl();
        if (tag.contentEquals("User Settings Set")) return configItem.getUserSettingsSetUrl();
        if (tag.contentEquals("Logs")) return configItem.getLogsUrl();
        if (tag.contentEquals("SysLogs")) return configItem.getSyslogHost();
        if (tag.contentEquals("Fetch IP")) return configItem.getFetchIP();
        // Version and download tags are not read from configItem directly. They come from
        // updateAnnouncement, which can take them from the release feed or from the vendor config,
        // and the download URL then goes through UpdateChannelPolicy.downloadUrl.
        if (tag.contentEquals("AppVersion") || tag.contentEquals("AppDownload")) {
            UpdateChannelPolicy.Announcement announcement = updateAnnouncement();
            if (announcement.source == UpdateChannelPolicy.Source.VENDOR_CONFIG) {
                L.log(TAG, "getUrlByTag(): " + tag + " : сервер обновлений молчит : -> конфиг поставщика", "Config", 1);
            }
            return tag.contentEquals("AppVersion")
                    ? announcement.versionString
                    : UpdateChannelPolicy.downloadUrl(announcement.url);
        }
        if (tag.contentEquals("speed_test_results"))
            return (configItem.getSpeedTest() != null ? configItem.getSpeedTest().getResultUrl() : null);
        if (tag.contentEquals("speed_test_set_server"))
            return (configItem.getSpeedTest() != null ? configItem.getSpeedTest().getSetServerURL() : null);
        // getConfigItem always builds a SupportInfoItem with default entries, so getSupport() and
        // its items are non-null for any config parsed here.
        if (tag.contentEquals("support_qr")) return configItem.getSupport().getSupport().getQrUrl();
        if (tag.contentEquals("lk_qr")) return configItem.getSupport().getLk().getQrUrl();
        return "";
    }

    /**
     * Chooses the version and download URL to announce. The latest release from AnyPlayer2Releases
     * is combined with the vendor fields of the config branch that suits this device. With no
     * config, only the release values are passed, and both vendor fields are empty.
     */
    public UpdateChannelPolicy.Announcement updateAnnouncement() {
        // The branch depends on two fixed flags and on whether the device SDK is compared against
        // Android O.
        UpdateChannelPolicy.Branch branch = UpdateChannelPolicy.branch(
                true, false,
                Build.VERSION.SDK_INT, Build.VERSION_CODES.O);
        if (configItem == null) {
            AnyPlayer2Release latest = AnyPlayer2Releases.latest();
            return UpdateChannelPolicy.announce(
                    latest == null ? "" : latest.getVersionString(),
                    latest == null ? "" : latest.getUrl(),
                    "", "");
        }
        UpdateChannelPolicy.VendorFields vendor = vendorFields(branch);
        // vendorBranch can replace the device's branch with another one when the config lacks that
        // branch's version or URL, and the replacement is logged.
        UpdateChannelPolicy.Branch served = UpdateChannelPolicy.vendorBranch(
                branch, vendor.versionString, vendor.url);
        if (served != branch) {
            L.log(TAG, "updateAnnouncement(): sdk = " + Build.VERSION.SDK_INT
                            + " : ветки " + branch + " в конфиге нет целиком : -> " + served,
                    "Config", 1);
        }
        AnyPlayer2Release latest = AnyPlayer2Releases.latest();
        // A missing release gives empty strings rather than null, so announce always receives four
        // non-null strings as long as the config getters return non-null values.
        return UpdateChannelPolicy.announce(
                latest == null ? "" : latest.getVersionString(),
                latest == null ? "" : latest.getUrl(),
                vendorFields(served).versionString,
                vendorFields(served).url);
    }

    /**
     * Gathers the version and URL for all six branches and lets UpdateChannelPolicy.vendorFields
     * pick the one for branch. The arguments are positional in the order RELEASE, RELEASE_LEGACY,
     * DEALER, DEALER_LEGACY, DEV, DEALER_DEV, so reordering them would announce another branch's
     * build.
     */
    private UpdateChannelPolicy.VendorFields vendorFields(UpdateChannelPolicy.Branch branch) {
        return UpdateChannelPolicy.vendorFields(branch,
                new UpdateChannelPolicy.VendorFields(
                        vendorVersion(UpdateChannelPolicy.Branch.RELEASE),
                        vendorUrl(UpdateChannelPolicy.Branch.RELEASE)),
                new UpdateChannelPolicy.VendorFields(
                        vendorVersion(UpdateChannelPolicy.Branch.RELEASE_LEGACY),
                        vendorUrl(UpdateChannelPolicy.Branch.RELEASE_LEGACY)),
                new UpdateChannelPolicy.VendorFields(
                        vendorVersion(UpdateChannelPolicy.Branch.DEALER),
                        vendorUrl(UpdateChannelPolicy.Branch.DEALER)),
                new UpdateChannelPolicy.VendorFields(
                        vendorVersion(UpdateChannelPolicy.Branch.DEALER_LEGACY),
                        vendorUrl(UpdateChannelPolicy.Branch.DEALER_LEGACY)),
                new UpdateChannelPolicy.VendorFields(
                        vendorVersion(UpdateChannelPolicy.Branch.DEV),
                        vendorUrl(UpdateChannelPolicy.Branch.DEV)),
                new UpdateChannelPolicy.VendorFields(
                        vendorVersion(UpdateChannelPolicy.Branch.DEALER_DEV),
                        vendorUrl(UpdateChannelPolicy.Branch.DEALER_DEV)));
    }

    /**
     * RELEASE and any branch not listed both read the plain app_version field. Requires configItem
     * to be non-null.
     */
    private String vendorVersion(UpdateChannelPolicy.Branch branch) {
        switch (branch) {
            case DEALER: return configItem.getAppVersionDealer();
            case DEALER_LEGACY: return configItem.getAppVersionDealerLegacy();
            case DEV: return configItem.getAppVersionDev();
            case DEALER_DEV: return configItem.getAppVersionDealerDev();
            case RELEASE_LEGACY: return configItem.getAppVersionLegacy();
            case RELEASE:
            default: return configItem.getAppVersion();
        }
    }

    /**
     * Same mapping as vendorVersion but for download URLs, again falling back to the plain
     * app_download field.
     */
    private String vendorUrl(UpdateChannelPolicy.Branch branch) {
        switch (branch) {
            case DEALER: return configItem.getAppDownloadDealerUrl();
            case DEALER_LEGACY: return configItem.getAppDownloadDealerLegacyUrl();
            case DEV: return configItem.getAppDownloadDevUrl();
            case DEALER_DEV: return configItem.getAppDownloadDealerDevUrl();
            case RELEASE_LEGACY: return configItem.getAppDownloadLegacyUrl();
            case RELEASE:
            default: return configItem.getAppDownloadUrl();
        }
    }


    private List<String> getHttpUrls(List<String> urls) {
        if (Utils.isEmpty(configKey)) return null;
        if (urls == null || urls.isEmpty()) return null;
        List<String> urlsHttp = new ArrayList<>();
        for (String u : urls) {
            if (Utils.isEmpty(u)) continue;
            if (!u.contains("https://")) continue;
            urlsHttp.add(changeHttps(u));
        }
        return (!urlsHttp.isEmpty() ? urlsHttp : null);
    }

    /**
     * Switches the source only when the current one has no stream domains. The choice of CURRENT
     * or LAST_GOOD is then left to StreamConfigFallback, based on which configs have domains. The
     * result can still be empty, which is logged.
     */
    public List<StreamDomainItem> getStreamDomains() {
        if (domainsOf(streamSource).isEmpty()) {
            streamSource = StreamConfigFallback.initialSource(
                    hasDomains(configItem), hasDomains(getGoodConfigItem()));
        }
        List<StreamDomainItem> domains = domainsOf(streamSource);
        if (domains.isEmpty()) {
            L.log(TAG, "getStreamDomains(): Error! : stream domains = 0 : источник = " + streamSource,
                    "Config", 4);
        }
        return domains;
    }

    /**
     * Called once every domain of the current source has been tried. It returns false when the
     * policy keeps the same source. Otherwise it switches and clears the used flag on every domain
     * of the new source so that its rotation starts from scratch.
     */
    public boolean onStreamDomainCircleFinished() {
        StreamConfigSource next = StreamConfigFallback.afterFullCircle(
                streamSource, hasDomains(configItem), hasDomains(getGoodConfigItem()));
        if (next == streamSource) return false;
        streamSource = next;
        for (StreamDomainItem domain : domainsOf(next)) {
            domain.setUsed(false);
        }
        L.log(TAG, "onStreamDomainCircleFinished(): круг пройден : -> источник = " + next,
                "Config", 1);
        return true;
    }

    /**
     * Delegates to the policy using only whether the current and the last-good configs have stream
     * domains.
     */
    public boolean hasNothingToRotate() {
        return StreamConfigFallback.nothingToRotate(
                hasDomains(configItem), hasDomains(getGoodConfigItem()));
    }

    /**
     * Copies the saved raw config into the last-good slot. This happens only when the policy
     * allows it for the current source, the current config has stream domains, the saved string is
     * non-empty and it differs from the stored good copy.
     */
    public void markStreamConfigWorking() {
        if (!StreamConfigFallback.marksWorking(streamSource)) return;
        if (!hasDomains(configItem)) return;
        String configInfo = Utils.getConfigInfo();
        if (Utils.isEmpty(configInfo)) return;
        if (configInfo.contentEquals(Utils.getGoodConfigInfo())) return;
        Utils.saveGoodConfigInfo(configInfo);
        // The cached parse would now describe the old good config, so it is dropped and
        // getGoodConfigItem parses the new string on its next call.
        goodConfigItem = null;
        L.log(TAG, "markStreamConfigWorking(): поток пошёл : текущий конфиг помечен рабочим",
                "Config", 2);
    }

    public StreamConfigSource getStreamSource() {
        return streamSource;
    }

    /**
     * LAST_GOOD reads the lazily parsed good config, and every other source reads configItem. A
     * missing config gives a new empty list.
     */
    private List<StreamDomainItem> domainsOf(StreamConfigSource source) {
        ConfigItem item = (source == StreamConfigSource.LAST_GOOD ? getGoodConfigItem() : configItem);
        return (item == null ? new ArrayList<>() : item.getStreamDomains());
    }

    private boolean hasDomains(ConfigItem item) {
        return item != null && !item.getStreamDomains().isEmpty();
    }

    /**
     * Parses the stored good config once and caches it. An empty string returns null without
     * caching, and a failed parse leaves the cache null, so both cases are retried on every call.
     */
    private ConfigItem getGoodConfigItem() {
        if (goodConfigItem == null) {
            String info = Utils.getGoodConfigInfo();
            if (Utils.isEmpty(info)) return null;
            goodConfigItem = getConfigItem(info);
        }
        return goodConfigItem;
    }

    /**
     * Returns null both when there is no config and when the config had no speedtest block.
     */
    public SpeedTestItem getSpeedTestItem() {
        if (configItem == null) {
            L.log(TAG, "getSpeedTestItem(): Error! : configItem = null : -> return", "Config", 4);
            return null;
        }
        return configItem.getSpeedTest();
    }

    /**
     * Uses getOttId, so an empty cached id is reloaded from preferences before the placeholders
     * are filled.
     */
    public String getValidUrl(String url, String domain) {
        return applyUrlPlaceholders(url, domain, getOttId());
    }

    private List<String> singleUrlList(String url) {
        List<String> urls = new ArrayList<>();
        urls.add(url);
        return urls;
    }

    static String applyUrlPlaceholders(String url, String domain, String ottId) {
        String encodedOttId = Utils.encodeUrlPlaceholderValue(ottId);
        return url
                .replace("{d}", domain)
                .replace("{id}", encodedOttId)
                .replace("{ottId}", encodedOttId);
    }

    /**
     * Picks the startup config. On the very first config start the built-in Utils.z() JSON is
     * used. Later starts let ConfigLastKnownGoodPolicy choose among the saved, the last-good and
     * the built-in strings, based on which ones have the required addresses. The chosen string
     * must still pass validation, otherwise null is returned and configItem stays null.
     */
    private ConfigItem getSavedConfig() {
        // An empty first_launch_app setting triggers deleting all shared preference files before
        // anything is read from them.
        if (Utils.isEmpty(Project.getProject().getDBManager().getSettingsValue("first_launch_app"))) {
            L.log(TAG, "getSavedConfig(): FIRST LAUNCH APP : deleteSharedPrefsFiles()", "Config");
            Utils.deleteSharedPrefsFiles();
        }
        String configInfoStr;
        // The non-empty marker stored here makes this branch run only once. Saved domains are
        // cleared so that no stale domain is put ahead of the built-in config's own domains.
        if (Utils.isEmpty(Project.getProject().getDBManager().getSettingsValue("first_launch_app_config"))) {
            Project.getProject().getDBManager().setSettingsValue("first_launch_app_config",
                    "НЕТ");
            L.log(TAG, "getSavedConfig(): FIRST LAUNCH APP : clearDomains() : -> z()", "Config");
            clearDomains("#1");
            configInfoStr = Utils.z();
        } else {
            String savedConfigInfo = Utils.getConfigInfo();
            ConfigItem savedItem = getConfigItem(savedConfigInfo);
            String goodConfigInfo = Utils.getGoodConfigInfo();
            ConfigItem goodItem = getConfigItem(goodConfigInfo);
            boolean savedOk = hasRequiredAddresses(savedItem);
            boolean goodOk = hasRequiredAddresses(goodItem);
            // Both candidates are parsed and validated first, because the policy decides only from
            // the raw strings and the two validity flags.
            configInfoStr = ConfigLastKnownGoodPolicy.selectStartupConfig(
                    savedConfigInfo, savedOk, goodConfigInfo, goodOk,
                    Utils.z());
            if (!savedOk) {
                L.log(TAG, "getSavedConfig(): saved config is broken : use "
                                + (goodOk ? "last working config" : "built-in fallback"),
                        "Config", 4);
            }
            // An empty choice is treated like a first start: saved domains are cleared and the
            // built-in config is used.
            if (Utils.isEmpty(configInfoStr)) {
                L.log(TAG, "getSavedConfig(): Error! : config info str = null : clearDomains() : -> z()", "Config", 4);
                clearDomains("#2");
                configInfoStr = Utils.z();
            }
        }
        if (Utils.isEmpty(configInfoStr)) {
            L.log(TAG, "getSavedConfig(): Error! : z() = null : config info str = null", "Config", 4);
            return null;
        }
        // The built-in config is validated too, so a broken fallback leaves configItem null
        // instead of producing an incomplete config.
        ConfigItem configItemSaved = getConfigItem(configInfoStr);
        if (!hasRequiredAddresses(configItemSaved)) {
            L.log(TAG, "getSavedConfig(): Error! : fallback config misses required addresses or domains",
                    "Config", 4);
            return null;
        }
        return configItemSaved;
    }

    /**
     * Null, for example from unparsable JSON, counts as invalid. Otherwise the seven main URLs and
     * the static domain list are passed to the policy check.
     */
    private boolean hasRequiredAddresses(ConfigItem item) {
        return item != null && ConfigLastKnownGoodPolicy.hasRequiredAddresses(
                item.getConfigUrl(), item.getOttIdUrl(), item.getTimeUrl(),
                item.getPlaylistUrl(), item.getChannelsLogoUrl(), item.getEpgDBUrl(),
                item.getMediaLibraryUrl(), item.getDomains());
    }

    /**
     * Blanks the saved current domain of each service, so URL lists start from the config's own
     * domains again and getUrlByDefaultDomain falls back to the first static domain.
     */
    public void clearDomains(String tag) {
        L.log(TAG, "clearDomains(): " + tag, "Config");
        setEmpty("time_domain_current");
        setEmpty("config_domain_current");
        setEmpty("ott_id_domain_current");
        setEmpty("user_settings_get_domain_current");
        setEmpty("user_settings_set_domain_current");
        setEmpty("epg_domain_current");
        setEmpty("playlist_domain_current");
        setEmpty("stream_domain_current");
        setEmpty("media_library_domain_current");
    }

    /**
     * Writes an empty string rather than removing the key, and readers treat empty and null the
     * same way.
     */
    public void setEmpty(String _tag) {
        Project.getProject().getDBManager().setSettingsValue(_tag, "");
    }

    /**
     * Parses a raw string and returns null when it is not valid JSON or the object cannot be read.
     */
    public ConfigItem getConfigItem(String objectStr) {
        ConfigItem configItemSaved;
        try {
            JSONObject object = new JSONObject(objectStr);
            configItemSaved = getConfigItem(object);
            if (configItemSaved == null) {
                L.log(TAG, "getConfigItem(): Error! : configItemSaved = null", "Config", 4);
                return null;
            }
        } catch (JSONException ex) {
            L.log(TAG, "getConfigItem(): Error! : ex = " + ex.getMessage(), "Config", 4);
            return null;
        }
        return configItemSaved;
    }

    /**
     * Builds a ConfigItem from the JSON object. Each scalar key that is missing or JSON null
     * becomes "". A JSONException anywhere, for example an array key holding another type, makes
     * the whole config null, not just that field.
     */
    public ConfigItem getConfigItem(JSONObject object) {
        ConfigItem configItemSaved;
        try {
            String configUrl = "";
            if (object.has("config") && !object.isNull("config")) {
                configUrl = object.getString("config");
            }
            String configKey = "";
            if (object.has("config_key") && !object.isNull("config_key")) {
                configKey = object.getString("config_key");
            }
            String ottIdUrl = "";
            if (object.has("ott_id") && !object.isNull("ott_id")) {
                ottIdUrl = object.getString("ott_id");
            }
            String timeUrl = "";
            if (object.has("time") && !object.isNull("time")) {
                timeUrl = object.getString("time");
            }
            List<String> domains = new ArrayList<>();
            List<String> domainsDynamicOrig = new ArrayList<>();
            String playlistUrl = "";
            if (object.has("playlist") && !object.isNull("playlist")) {
                playlistUrl = object.getString("playlist");
            }
            List<String> playlistDomains = new ArrayList<>();
            String channelsLogoUrl = "";
            if (object.has("logo") && !object.isNull("logo")) {
                channelsLogoUrl = object.getString("logo");
            }
            String epgDBUrl = "";
            if (object.has("epg_db") && !object.isNull("epg_db")) {
                epgDBUrl = object.getString("epg_db");
            }
            String mediaLibraryUrl = "";
            if (object.has("media_library") && !object.isNull("media_library")) {
                mediaLibraryUrl = object.getString("media_library");
            }
            List<String> epgDomains = new ArrayList<>();
            String userSettingsGetUrl = "";
            if (object.has("user_settings_get") && !object.isNull("user_settings_get")) {
                userSettingsGetUrl = object.getString("user_settings_get");
            }
            String userSettingsSetUrl = "";
            if (object.has("user_settings_set") && !object.isNull("user_settings_set")) {
                userSettingsSetUrl = object.getString("user_settings_set");
            }
            String logsUrl = "";
            if (object.has("logs") && !object.isNull("logs")) {
                logsUrl = object.getString("logs");
            }
            String syslogHost = "";
            if (object.has("syslog_host") && !object.isNull("syslog_host")) {
                syslogHost = object.getString("syslog_host");
            }
            String fetchIP = "";
            if (object.has("fetch_ip") && !object.isNull("fetch_ip")) {
                fetchIP = object.getString("fetch_ip");
            }
            String appVersion = "";
            if (object.has("app_version") && !object.isNull("app_version")) {
                appVersion = object.getString("app_version");
            }
            String appDownloadUrl = "";
            if (object.has("app_download") && !object.isNull("app_download")) {
                appDownloadUrl = object.getString("app_download");
            }
            String appVersionDev = "";
            if (object.has("app_version_dev") && !object.isNull("app_version_dev")) {
                appVersionDev = object.getString("app_version_dev");
            }
            String appDownloadUrlDev = "";
            if (object.has("app_download_dev") && !object.isNull("app_download_dev")) {
                appDownloadUrlDev = object.getString("app_download_dev");
            }
            String appVersionDealer = "";
            if (object.has("app_version_dealer") && !object.isNull("app_version_dealer")) {
                appVersionDealer = object.getString("app_version_dealer");
            }
            String appDownloadUrlDealer = "";
            if (object.has("app_download_dealer") && !object.isNull("app_download_dealer")) {
                appDownloadUrlDealer = object.getString("app_download_dealer");
            }
            String appVersionDealerDev = "";
            if (object.has("app_version_dealer_dev") && !object.isNull("app_version_dealer_dev")) {
                appVersionDealerDev = object.getString("app_version_dealer_dev");
            }
            String appDownloadUrlDealerDev = "";
            if (object.has("app_download_dealer_dev") && !object.isNull("app_download_dealer_dev")) {
                appDownloadUrlDealerDev = object.getString("app_download_dealer_dev");
            }
            String appVersionLegacy = "";
            if (object.has("app_version_legacy") && !object.isNull("app_version_legacy")) {
                appVersionLegacy = object.getString("app_version_legacy");
            }
            String appDownloadUrlLegacy = "";
            if (object.has("app_download_legacy") && !object.isNull("app_download_legacy")) {
                appDownloadUrlLegacy = object.getString("app_download_legacy");
            }
            String appVersionDealerLegacy = "";
            if (object.has("app_version_dealer_legacy") && !object.isNull("app_version_dealer_legacy")) {
                appVersionDealerLegacy = object.getString("app_version_dealer_legacy");
            }
            String appDownloadUrlDealerLegacy = "";
            if (object.has("app_download_dealer_legacy") && !object.isNull("app_download_dealer_legacy")) {
                appDownloadUrlDealerLegacy = object.getString("app_download_dealer_legacy");
            }
            // Array entries are read as strings. A non-string entry in these lists can raise
            // JSONException and reject the config.
            List<StreamDomainItem> streamDomains = new ArrayList<>();
            if (object.has("domains") && !object.isNull("domains")) {
                JSONArray jsonArray = object.getJSONArray("domains");
                for (int i = 0; i < jsonArray.length(); i++) {
                    domains.add(jsonArray.getString(i));
                }
            }
            if (object.has("domains_dynamic") && !object.isNull("domains_dynamic")) {
                JSONArray jsonArray = object.getJSONArray("domains_dynamic");
                for (int i = 0; i < jsonArray.length(); i++) {
                    domainsDynamicOrig.add(jsonArray.getString(i));
                }
            }
            // Dynamic domains are prefixed at parse time with a hash of the current date, so the
            // same JSON parsed on another day gives different hosts. The unprefixed list is kept
            // as well.
            List<String> domainsDynamic = getDynamicDomains(domainsDynamicOrig);
            if (object.has("playlist_domains") && !object.isNull("playlist_domains")) {
                JSONArray jsonArray = object.getJSONArray("playlist_domains");
                for (int i = 0; i < jsonArray.length(); i++) {
                    playlistDomains.add(jsonArray.getString(i));
                }
            }
            if (object.has("epg_domains") && !object.isNull("epg_domains")) {
                JSONArray jsonArray = object.getJSONArray("epg_domains");
                for (int i = 0; i < jsonArray.length(); i++) {
                    epgDomains.add(jsonArray.getString(i));
                }
            }
            // Stream domains use toString, so entries of any JSON type are accepted. Every domain
            // starts with its used flag set to false.
            if (object.has("stream_domains") && !object.isNull("stream_domains")) {
                JSONArray jsonArray = object.getJSONArray("stream_domains");
                for (int i = 0; i < jsonArray.length(); i++) {
                    streamDomains.add(new StreamDomainItem(jsonArray.get(i).toString(), false));
                }
            }
            SpeedTestItem speedTest = null;
            if (object.has("speedtest") && !object.isNull("speedtest")) {
                JSONObject objectSpeedTest = object.getJSONObject("speedtest");
                String cdn = "";
                if (objectSpeedTest.has("cdn") && !objectSpeedTest.isNull("cdn")) {
                    cdn = objectSpeedTest.getString("cdn");
                }
                String schema = "";
                if (objectSpeedTest.has("schema") && !objectSpeedTest.isNull("schema")) {
                    schema = objectSpeedTest.getString("schema");
                }
                String downloadPath = "";
                if (objectSpeedTest.has("download_path") && !objectSpeedTest.isNull("download_path")) {
                    downloadPath = objectSpeedTest.getString("download_path");
                }
                String resultUrl = "";
                if (objectSpeedTest.has("results") && !objectSpeedTest.isNull("results")) {
                    resultUrl = objectSpeedTest.getString("results");
                }
                String setServerURL = "";
                if (objectSpeedTest.has("set_server") && !objectSpeedTest.isNull("set_server")) {
                    setServerURL = objectSpeedTest.getString("set_server");
                }
                List<SpeedTestUrlItem> serverUrls = new ArrayList<>();
                if (objectSpeedTest.has("server_urls") && !objectSpeedTest.isNull("server_urls")) {
                    JSONArray jsonArray = objectSpeedTest.getJSONArray("server_urls");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objectServerUrls = jsonArray.getJSONObject(i);
                        String title = "";
                        if (objectServerUrls.has("title") && !objectServerUrls.isNull("title")) {
                            title = objectServerUrls.getString("title");
                        }
                        String server = "";
                        if (objectServerUrls.has("server") && !objectServerUrls.isNull("server")) {
                            server = objectServerUrls.getString("server");
                        }
                        String url = "";
                        if (objectServerUrls.has("url") && !objectServerUrls.isNull("url")) {
                            url = objectServerUrls.getString("url");
                        }
                        boolean hidden = false;
                        if (objectServerUrls.has("hidden") && !objectServerUrls.isNull("hidden")) {
                            hidden = objectServerUrls.getBoolean("hidden");
                        }
                        // Server entries without a title, server or url are dropped silently.
                        // hidden defaults to false.
                        if (Utils.isEmpty(title) || Utils.isEmpty(server) || Utils.isEmpty(url))
                            continue;
                        serverUrls.add(new SpeedTestUrlItem(title, server, url, hidden));
                    }
                }
                speedTest = new SpeedTestItem(serverUrls, cdn, schema, downloadPath, resultUrl, setServerURL);
            }
            // These defaults remain when the config has no qr block, so support lookups always
            // have a url and text.
            SupportItem supportItem = new SupportItem("", "https://t.me/+SupportInviteCode", "t.me/+SupportInviteCode");
            SupportItem lkItem = new SupportItem("", "https://account.example", "account.example");
            if (object.has("qr") && !object.isNull("qr")) {
                JSONObject objectQr = object.getJSONObject("qr");
                if (objectQr.has("support") && !objectQr.isNull("support")) {
                    setSupportItem(supportItem, objectQr.getJSONObject("support"));
                }
                if (objectQr.has("lk") && !objectQr.isNull("lk")) {
                    setSupportItem(lkItem, objectQr.getJSONObject("lk"));
                }
            }
            SupportInfoItem supportInfo = new SupportInfoItem(supportItem, lkItem);

            configItemSaved = new ConfigItem(
                    configUrl,
                    configKey,
                    ottIdUrl,
                    timeUrl,
                    domains,
                    domainsDynamic,
                    domainsDynamicOrig,
                    playlistUrl,
                    playlistDomains,
                    channelsLogoUrl,
                    epgDBUrl,
                    epgDomains,
                    mediaLibraryUrl,
                    streamDomains,
                    userSettingsGetUrl,
                    userSettingsSetUrl,
                    logsUrl,
                    syslogHost,
                    fetchIP,
                    speedTest,
                    supportInfo,
                    appVersion,
                    appDownloadUrl,
                    appVersionDev,
                    appDownloadUrlDev,
                    appVersionDealer,
                    appDownloadUrlDealer,
                    appVersionDealerDev,
                    appDownloadUrlDealerDev,
                    appVersionLegacy,
                    appDownloadUrlLegacy,
                    appVersionDealerLegacy,
                    appDownloadUrlDealerLegacy
            );
        } catch (JSONException ex) {
            L.log(TAG, "getConfigItem(): Error! : ex = " + ex, "Config", 4);
            return null;
        }
        return configItemSaved;
    }

    /**
     * Prefixes each dynamic domain with part of the MD5 hash of today's date string, giving
     * "prefix.domain".
     */
    private List<String> getDynamicDomains(List<String> domainsDynamicOrig) {
        List<String> domainsDynamic = new ArrayList<>();
        try {
            String dateStr = Utils.getDateStrFromEngDateStr(Utils.getDateStrEngNow());
            String md5 = Utils.getMD5FromString(dateStr);
            // the last 10 characters of the date hash prefix each dynamic domain
            md5 = (Utils.isEmpty(md5) ? "" : md5.substring(md5.length() - 10));
            for (String d : domainsDynamicOrig) {
                domainsDynamic.add(Utils.getString("%s.%s", md5, d));
            }
        } catch (Exception ex) {
            L.log(TAG, "getDynamicDomains(): Error! " + ex.getMessage(), "Config", 4);
        }
        return domainsDynamic;
    }

    /**
     * Overwrites the defaults of an item with the fields from a qr entry. A JSONException is
     * swallowed, so fields already set by then are kept.
     */
    private void setSupportItem(SupportItem supportItem, JSONObject objectSupport) {
        try {
            String qrUrl = "";
            if (objectSupport.has("qr") && !objectSupport.isNull("qr")) {
                qrUrl = objectSupport.getString("qr");
            }
            // The QR URL is always replaced, with "" when the key is absent.
            supportItem.setQrUrl(qrUrl);
            {
                String url = "";
                if (objectSupport.has("url") && !objectSupport.isNull("url")) {
                    url = objectSupport.getString("url");
                }
                // url and text replace the defaults only when non-empty.
                if (!Utils.isEmpty(url)) supportItem.setUrl(url);
            }
            {
                String text = "";
                if (objectSupport.has("text") && !objectSupport.isNull("text")) {
                    text = objectSupport.getString("text");
                }
                if (!Utils.isEmpty(text)) supportItem.setText(text);
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Returns the "support" or "lk" item from the active config, and null for an empty or unknown
     * type or when there is no config.
     */
    public SupportItem getSupportItem(String type) {
        SupportItem supportItem = null;
        if (Utils.isEmpty(type)) return supportItem;
        if (configItem == null) {
            L.log(TAG, "getSupportItem(): " + type + " : Error! : configItem = null : -> return null", "Config", 4);
            return supportItem;
        }
        if (type.contentEquals("support")) return configItem.getSupport().getSupport();
        if (type.contentEquals("lk")) return configItem.getSupport().getLk();
        return supportItem;
    }

    /**
     * Reloads the id from the ott_id preference whenever the cached value is empty. The result can
     * still be empty, and placeholders are then filled with the encoded form of that value.
     */
    private String getOttId() {
        if (Utils.isEmpty(ottId)) ottId = Utils.getStringPref("ott_id");
        return ottId;
    }

    /**
     * Clearing to "" rather than null forces the next getOttId call to read the preference again.
     */
    public void clearOttId() {
        ottId = "";
    }

}
