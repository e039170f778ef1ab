/*
 * Moves user data between the local database and remote services: it checks an account id, fetches
 * a config object, loads a playlist from a URL or a file and swaps the channel list in, and builds
 * and applies the user's settings snapshot. Network results come back through server-manager or
 * sync-client callbacks, and each method reports its outcome to the caller's done callback as a
 * result or an exception. An incoming settings snapshot is parsed and validated in full by
 * SyncSnapshot before any write. applyUserSettingsSnapshot then writes the requested sections
 * inside one SQLite transaction, capturing device-private settings first and writing them back
 * after the replacement. The get*Settings methods build the outgoing JSON arrays that
 * buildUserSettingsPayload uploads, while saveRecentFilms merges incoming recent films by
 * timestamp instead of replacing them.
 */
package com.velmevik.main.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.XmlTvParser;
import com.velmevik.main.channelgroups.ChannelGroupsRevision;
import com.velmevik.main.channelgroups.EditorGroupsStore;
import com.velmevik.main.db.SettingsValueCache;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.ConfigItem;
import com.velmevik.main.dto.IdNameItem;
import com.velmevik.main.dto.IntIntItem;
import com.velmevik.main.dto.PasswordItem;
import com.velmevik.main.dto.RecentChannelItem;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.dto.StringIntItem;
import com.velmevik.main.dto.StringStringItem;
import com.velmevik.main.exceptions.ServerException;
import com.velmevik.main.playlist.SourceCatalogScope;
import com.velmevik.main.playlist.SourceCatalogSnapshot;
import com.velmevik.main.playlist.SourceSettingsSync;
import com.velmevik.main.playlistsettings.PlaylistSettingsSyncClient;
import com.velmevik.main.playlistsettings.ProfileRestorePlan;
import com.velmevik.main.playlistsettings.RecentFilmsMergePolicy;
import com.velmevik.main.playlistsettings.RecentFilmsSyncFormat;
import com.velmevik.main.playlistsettings.RecentsPayloadPolicy;
import com.velmevik.main.setup.OnboardingApplyGate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Performs correct network requests
// Make all due changes (file and DB) then make callback for UI
// UI can change its appearance according to callback result
public class APIManager {

    // log tag
    static public final String N = "API";

    /**
     * The full section set. applyUserSettingsSnapshot compares the requested set against it with
     * equals, and only an exact match consults plan.shouldApply(); the single-section save methods
     * pass a one-element set and skip that gate.
     */
    private static final Set<String> ALL_SYNC_SECTIONS = syncSections(
            "settings", "favorites", "groups_show", "groups_num",
            "channels_show", "channels_num");

    /**
     * Duplicate names collapse in the HashSet, and the unmodifiable wrapper keeps the shared
     * constant from being changed by code that receives it.
     */
    private static Set<String> syncSections(String... names) {
        Set<String> sections = new HashSet<>();
        Collections.addAll(sections, names);
        return Collections.unmodifiableSet(sections);
    }

    /**
     * Parsed form of a settings snapshot. A null list means the section was absent and must be
     * left alone, since the replace helpers return early on null. An empty list is still non-null,
     * so for groups, for example, the table is cleared and nothing is inserted.
     */
    private static final class SyncSnapshot implements SettingsSyncApplyPlan.Sections {
        List<StringStringItem> settings;
        List<FavoriteSyncItem> favorites;
        List<StringIntItem> groupsShow, groupsNum;
        List<IntIntItem> channelsShow, channelsNum;

        /**
         * The accessors hand the lists to SettingsSyncApplyPlan as Collection<?>, so the plan can
         * inspect each section without knowing its item type.
         */
        @Override
        public Collection<?> settings() { return settings; }
        @Override
        public Collection<?> favorites() { return favorites; }
        @Override
        public Collection<?> groupsShow() { return groupsShow; }
        @Override
        public Collection<?> groupsNum() { return groupsNum; }
        @Override
        public Collection<?> channelsShow() { return channelsShow; }
        @Override
        public Collection<?> channelsNum() { return channelsNum; }

        /**
         * Each section parser throws JSONException on a malformed or duplicate entry, so one bad
         * item rejects the whole snapshot and the caller writes nothing. Sections are parsed in a
         * fixed order, and the first failure stops parsing.
         */
        static SyncSnapshot parse(JSONObject object) throws JSONException {
            SyncSnapshot snapshot = new SyncSnapshot();
            // A null object is treated as malformed input rather than as an empty snapshot, so the
            // caller reaches its rejection path.
            if (object == null) throw new JSONException("settings snapshot missing");
            snapshot.settings = settings(object);
            snapshot.favorites = favorites(object);
            snapshot.groupsShow = groups(object, "groups_show", "show");
            snapshot.groupsNum = groups(object, "groups_num", "num");
            snapshot.channelsShow = channels(object, "channels_show", "show");
            snapshot.channelsNum = channels(object, "channels_num", "num");
            return snapshot;
        }

        /**
         * Returns null when the presence check says the section is absent. Otherwise each item
         * needs a string name and value. Example:
         * [{"name":"a","value":"1"},{"name":"a","value":"2"}] throws on the second item because
         * names.add returns false for the repeated "a".
         */
        private static List<StringStringItem> settings(JSONObject source) throws JSONException {
            if (!SettingsSyncSectionPresence.isPresent(
                    source.has("settings"), source.isNull("settings"))) return null;
            JSONArray values = source.getJSONArray("settings");
            List<StringStringItem> result = new ArrayList<>();
            java.util.Set<String> names = new java.util.HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                String name = item.getString("name");
                // Blank names such as "  " are rejected as well as repeats. The name is stored
                // untrimmed, so "a" and " a" count as different names.
                if (name.trim().isEmpty() || !names.add(name)) throw new JSONException("settings name");
                result.add(new StringStringItem(name, item.getString("value")));
            }
            return result;
        }

        /**
         * Each favorite needs an integer channel_id and a string channel_name. A repeated
         * channel_id rejects the whole snapshot rather than keeping the first or last entry.
         */
        private static List<FavoriteSyncItem> favorites(JSONObject source) throws JSONException {
            if (!SettingsSyncSectionPresence.isPresent(
                    source.has("favorites"), source.isNull("favorites"))) return null;
            JSONArray values = source.getJSONArray("favorites");
            List<FavoriteSyncItem> result = new ArrayList<>();
            java.util.Set<Integer> ids = new java.util.HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                int id = item.getInt("channel_id");
                if (!ids.add(id)) throw new JSONException("favorite channel_id");
                result.add(new FavoriteSyncItem(id, item.getString("channel_name")));
            }
            return result;
        }

        /**
         * The field argument selects the array and the value argument selects the integer key
         * inside each item, for example "groups_show" with "show". Titles are compared exactly, so
         * "News" and "news" both pass the duplicate check.
         */
        private static List<StringIntItem> groups(JSONObject source, String field, String value)
                throws JSONException {
            if (!SettingsSyncSectionPresence.isPresent(source.has(field), source.isNull(field))) return null;
            JSONArray values = source.getJSONArray(field);
            List<StringIntItem> result = new ArrayList<>();
            java.util.Set<String> titles = new java.util.HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                String title = item.getString("title");
                if (title.trim().isEmpty() || !titles.add(title)) {
                    throw new JSONException(field + " title");
                }
                result.add(new StringIntItem(title, item.getInt(value)));
            }
            return result;
        }

        /**
         * Same shape as groups, but items are keyed by an integer id. A repeated id such as two
         * entries with id 7 rejects the whole section.
         */
        private static List<IntIntItem> channels(JSONObject source, String field, String value)
                throws JSONException {
            if (!SettingsSyncSectionPresence.isPresent(source.has(field), source.isNull(field))) return null;
            JSONArray values = source.getJSONArray(field);
            List<IntIntItem> result = new ArrayList<>();
            java.util.Set<Integer> ids = new java.util.HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                int id = item.getInt("id");
                if (!ids.add(id)) throw new JSONException(field + " id");
                result.add(new IntIntItem(id, item.getInt(value)));
            }
            return result;
        }
    }

    /**
     * Holds one parsed favorite until replaceFavorites turns it into a
     * SourceSettingsSync.Favorite.
     */
    private static final class FavoriteSyncItem {
        final int id;
        final String name;
        FavoriteSyncItem(int id, String name) { this.id = id; this.name = name; }
    }

    /**
     * The callbacks report success as a result with a null exception, and failure as a null or
     * false result with the exception that caused it.
     */
    public interface IResultUIStringDone {
        void done(String result, Exception ex);
    }

    public interface IResultUIIntDone {
        void done(int returnCode, Exception ex);
    }

    /**
     * getChannels also uses done(false, null): no change and no error, which happens when the
     * server returns no playlist body.
     */
    public interface IResultUIBooleanDone {
        void done(boolean result, Exception ex);
    }

    public interface IResultUIDone {
        void done(Exception ex);
    }

    public interface IResultUIListStringDone {
        void done(List<String> resultList, Exception ex);
    }

    public interface IResultUIConfigItemDone {
        void done(ConfigItem configItem, Exception ex);
    }

    /**
     * Requests the URL and, on a response carrying a non-null status, stores is_dealer and
     * subscription_expires in settings. It then returns a three-item list: comment, server and
     * status as text. A missing comment, expires or server becomes an empty string, and a missing
     * is_dealer becomes false. The outer catch covers exceptions thrown synchronously by
     * runRequest itself.
     */
    public void checkOttId(String url, String ottIdStr,
                           IResultUIListStringDone callback) {
        try {
            Project.getProject().getServerManager().runRequest(url,
                (Context context, int code, JSONObject object, Exception ex) -> {
                    if (ex != null) {
                        // Any occurrence of the id in the exception message is replaced with its
                        // masked form before it is logged. The exception passed to the callback is
                        // not altered.
                        L.log(N, "checkOttId(): Error! : ex = " + maskOttIdInExMessage(ex.getMessage(), ottIdStr),
                                "OttId", 4);
                        callback.done(null, ex);
                        return;
                    }

                    if (object == null) {
                        L.log(N, "checkOttId(): Error! : object = null : code = " +
                                        code + " : -> return",
                                "OttId", 4);
                        callback.done(null, new ServerException(code, "No object"));
                        return;
                    }

                    // Only a present, non-null status counts as a usable answer. Otherwise the
                    // callback gets a ServerException with the HTTP code.
                    if (object.has("status") && !object.isNull("status")) {

                        try {
                            L.log(N, "checkOttId(): End : object = " + object +
                                            " : code = " + code,
                                    "OttId", 2);

                            String comment = "";
                            if (object.has("comment") && !object.isNull("comment"))
                                    comment = object.getString("comment");

                            String expires = "";
                            if (object.has("expires") && !object.isNull("expires"))
                                expires = object.getString("expires");

                            boolean isDealer = false;
                            if (object.has("is_dealer") && !object.isNull("is_dealer"))
                                isDealer = object.getBoolean("is_dealer");

                            String isServer = "";
                            if (object.has("server") && !object.isNull("server"))
                                isServer = object.getString("server");
                            // Every value is read before anything is written. If status is not an
                            // integer, getInt throws into the JSONException catch before either
                            // setting is stored.
                            int isStatus = object.getInt("status");

                            //need update global parameters on success
                            Project.getProject().getDBManager()
                                    .setSettingsValue("is_dealer",
                                    String.valueOf(isDealer));
                            Project.getProject().getDBManager()
                                    .setSettingsValue("subscription_expires",
                                    expires);
                            //return list
                            List<String> strList = new ArrayList<String>();
                            // Callers read the list by position: index 0 is the comment, 1 the
                            // server, 2 the status. Example: status 1 with no comment or server
                            // gives ["", "", "1"].
                            strList.add(comment);
                            strList.add(isServer);
                            strList.add(String.valueOf(isStatus));

                            callback.done(strList, null);

                        } catch (JSONException jEx) {
                            L.log(N, "checkOttId(): Error! : jEx = " + jEx.getMessage() +
                                            " : code = " + code + " : -> return",
                                    "OttId", 4);
                            callback.done(null, jEx);
                        }
                    } else {
                        L.log(N, "checkOttId(): Error! : no status in response" +
                                " : code = " + code + " : object = " + object,
                                "OttId", 4);
                        callback.done(null, new ServerException(code, "No status"));
                    }

            });
        } catch (Exception ex) {
            L.log(N, "checkOttId(): Error! : Exception : ex = " + maskOttIdInExMessage(ex.getMessage(), ottIdStr) + " : -> return",
                    "OttId", 4);
            callback.done(null, ex);
        }
    }

    /**
     * Leaves the message unchanged when the id is empty or the message is null. String.replace
     * substitutes every occurrence, not just the first.
     */
    static private String maskOttIdInExMessage(String exMessage, String ottIdStr) {
        if (Utils.isEmpty(ottIdStr) || exMessage == null) return exMessage;
        return exMessage.replace(ottIdStr, Utils.maskOttIdForLog(ottIdStr));
    }

    /**
     * Passes the response object through as its JSON text without reading any fields. Parsing is
     * left to the callback's receiver.
     */
    public void getConfig(String url, String ottIdStr,
                          IResultUIStringDone callback) {

        try {
            Project.getProject().getServerManager()
                    .runRequestConfig(url, ottIdStr,
                        (Context context, int code, JSONObject object, Exception ex) -> {
                            if (ex != null) {
                                L.log(N, "getConfig(): Error! : ex = " + ex.getMessage(),
                                        "Config", 4);
                                callback.done(null, ex);
                                return;
                            }

                            if (object == null) {
                                L.log(N, "getConfig(): Error! : object = null : code = " +
                                                code + " : -> return",
                                        "Config", 4);
                                callback.done(null, new ServerException(code, "No object"));
                                return;
                            }

                            String result = object.toString();

                            callback.done(result, null);

                        });
        } catch (Exception ex) {
            L.log(N, "getConfig(): Error! : Exception : ex = " + ex.getMessage() + " : -> return",
                    "Config", 4);
            callback.done(null, ex);
        }
    }

    /**
     * Overloads pass null for the import request and the publish hook, which selects the plain
     * persist path and skips publishing.
     */
    public void getChannels(int index, String url,
                            IResultUIBooleanDone callback) {
        getChannels(index, url, null, callback);
    }

    public void getChannels(int index, String url, PlaylistImportGate.Request importRequest,
                            IResultUIBooleanDone callback) {
        getChannels(index, url, importRequest, null, callback);
    }

    /**
     * Streams the playlist from the URL, parses channels with XmlTvParser, then lets
     * PlaylistRefreshPlan run the database swap, the last-modified write and the publish hook
     * through the Replacement below. With a staged import request, the stored last-modified value
     * is blanked first so the server returns a full body. The callback receives true only when
     * persist reports success.
     */
    public void getChannels(int index, String url, PlaylistImportGate.Request importRequest,
                            Runnable onPublish, IResultUIBooleanDone callback) {
        try {
            L.log(N, "getChannels(): Start : index = " +
                            index + " : PLAYLIST : url = " + url,
                    "Channels", 2);

            // A staged import takes no bodyless 304 (PlaylistFetchCompletion): ask without If-Modified-Since.
            if (importRequest != null && importRequest.hasStagedAcceptance())
                Utils.putStringPref(url.substring(url.lastIndexOf("/") + 1) + "_last_modified", "");

            //get playlist stream from url
            Project.getProject()
                    .getServerManager()
                    .parseHLS2(IPTVApplication.getAppContext(), url,
                        (context, stream, lastModifiedFromServer, httpEx) -> {

                // Network errors go straight to the callback, and the channel list is untouched.
                if (httpEx != null) {
                    L.log(N, "getChannels(): Error! : ex = " + httpEx.getMessage(),
                            "Channels", 4);

                    callback.done(false, httpEx);
                    return;
                }

                // A null stream with no error is the not-modified case. The callback gets false
                // with no exception, so callers can tell "nothing new" from a failure.
                if (stream == null) {
                    L.log(N, "AUTOUPDATE-1-PLAYLIST: HTTP 304; skip playlist parsing and database write",
                            "Channels", 2);
                    callback.done(false, null);
                    return;
                }

                try {
                    L.log(N, "getChannels(): End : -> XmlTvParser.getChannelsListFromStream(stream)",
                            "Channels", 2);
                    List<ChannelItem> list = XmlTvParser.getChannelsListFromStream(stream);
                    // An empty parse is rejected before any database work, so the existing
                    // channels stay in place.
                    if (list.isEmpty()) {
                        L.log(N, "getChannels(): XmlTvParser.getChannelsListFromStream(stream): Error! : list size = 0",
                                "Channels", 4);
                        callback.done(false, new Exception("list size = 0"));
                        return;
                    }

                    L.log(N, "getChannels(): -> saveChannels() : " +
                                    "list size = " + list.size(),
                            "Channels", 2);

                    // The preference key uses the last path segment of the URL. Example: a URL
                    // ending in "/lists/main.m3u" gives "main.m3u" and the key
                    // "main.m3u_last_modified". With no slash, lastIndexOf returns -1 and the
                    // whole URL is used, which matches the key blanked above.
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    // The three steps are passed as callbacks so PlaylistRefreshPlan decides
                    // whether and in what order to replace the channels, record the server's
                    // last-modified value and publish. saveChannels receives the parsed list with
                    // true as its second argument.
                    PlaylistRefreshPlan.Replacement replacement = new PlaylistRefreshPlan.Replacement() {

                        @Override
                        public boolean replace() {
                            return Project.getProject().getDBManager().saveChannels(list, true);
                        }

                        @Override
                        public void writeLastModified(String value) {
                            Utils.putStringPref(fileName + "_last_modified", value);
                        }

                        @Override
                        public void publish() {
                            if (onPublish != null) onPublish.run();
                        }
                    };
                    // The request-aware overload is used only when an import request exists. Both
                    // paths receive the server's last-modified value.
                    boolean saved = importRequest == null
                            ? PlaylistRefreshPlan.persist(replacement, lastModifiedFromServer)
                            : PlaylistRefreshPlan.persist(importRequest, replacement, lastModifiedFromServer);

                    // A false result from persist is turned into an exception, so callers see a
                    // failure rather than the not-modified false-with-null.
                    if (saved) callback.done(true, null);
                    else {
                        L.log(N, "getChannels(): Error! : PLAYLIST-SWAP-ATOMIC-001: playlist rejected : previous channel list kept",
                                "Channels", 4);
                        callback.done(false, new Exception("playlist rejected"));
                    }

                } catch (Exception jEx) {
                    // Catches parser failures and exceptions thrown during the save or the publish
                    // hook, reporting them through the same callback.
                    L.log(N, "getChannels(): Error! : parse/commit = " + jEx,
                            "Channels", 4);

                    callback.done(false, jEx);
                }
            });
        } catch (Exception ex) {
            // Catches synchronous failures before the request callback runs, including a null URL
            // reaching substring.
            L.log(N, "getChannels(): Error! : Exception = " + ex,
                    "Channels", 4);

            callback.done(false, ex);
        }
    }

    /**
     * Overloads pass null for the import request and the publish hook.
     */
    public void getChannelsFromFile(String filePath, IResultUIBooleanDone callback) {
        getChannelsFromFile(filePath, null, callback);
    }

    public void getChannelsFromFile(String filePath, PlaylistImportGate.Request importRequest,
                                    IResultUIBooleanDone callback) {
        getChannelsFromFile(filePath, importRequest, null, callback);
    }

    /**
     * Work runs on a new thread named "playlist-file", so the callback is invoked on that thread
     * and not on the caller's. A local file has no server timestamp, so the last-modified step
     * does nothing and persist gets null.
     */
    public void getChannelsFromFile(String filePath, PlaylistImportGate.Request importRequest,
                                    Runnable onPublish, IResultUIBooleanDone callback) {
        new Thread(() -> {
            InputStream stream = null;
            try {
                L.log(N, "getChannelsFromFile(): Start : PLAYLIST : file",
                        "Channels", 2);

                File file = new File(filePath);
                // isFile is false both for a missing path and for a directory, and both are
                // reported as "no such file".
                if (!file.isFile()) {
                    L.log(N, "getChannelsFromFile(): Error! : no such file",
                            "Channels", 4);
                    callback.done(false, new Exception("no such file"));
                    return;
                }

                //get input stream
                stream = new FileInputStream(file);

                List<ChannelItem> list = XmlTvParser.getChannelsListFromStream(stream);
                if (list.isEmpty()) {
                    L.log(N, "getChannelsFromFile(): Error! : list size = 0",
                            "Channels", 4);
                    callback.done(false, new Exception("list size = 0"));
                    return;
                }
                PlaylistRefreshPlan.Replacement replacement = new PlaylistRefreshPlan.Replacement() {

                    @Override
                    public boolean replace() {
                        return Project.getProject().getDBManager().saveChannels(list, true);
                    }

                    // Left empty because a file import has no last-modified value to record.
                    @Override
                    public void writeLastModified(String value) {}

                    @Override
                    public void publish() {
                        if (onPublish != null) onPublish.run();
                    }
                };
                boolean saved = importRequest == null
                        ? PlaylistRefreshPlan.persist(replacement, null)
                        : PlaylistRefreshPlan.persist(importRequest, replacement, null);

                if (saved) callback.done(true, null);
                else {
                    L.log(N, "getChannelsFromFile(): Error! : PLAYLIST-SWAP-ATOMIC-001: playlist rejected",
                            "Channels", 4);
                    callback.done(false, new Exception("playlist rejected"));
                }

            } catch (Exception ex) {
                L.log(N, "getChannelsFromFile(): Error! : Exception = " + ex,
                        "Channels", 4);

                callback.done(false, ex);
            } finally {
                // The finally block runs on the early returns too, including the missing-file path
                // where the stream was never opened.
                XmlTvParser.closeQuietly(stream);
            }
        }, "playlist-file").start();
    }

    /**
     * Loads the remote snapshot, then applies all settings sections and merges recent films. An
     * IOException is mapped to a ServerException "NO INTERNET". When the remote copy was marked
     * empty, the freshly merged local state is uploaded as a seed. The seed runs independently:
     * its failure is only logged and does not change the result given to the callback.
     */
    public void getUserSettings(IResultUIStringDone callback) {
        PlaylistSettingsSyncClient.load((object, ex) -> {
            if (ex != null) {
                L.log(N, "getUserSettings(): own sync failed: " + ex.getMessage(),
                        "User Settings", 4);
                callback.done(null, ex instanceof IOException
                        ? new ServerException(1, "NO INTERNET") : ex);
                return;
            }
            if (object == null) {
                callback.done(null, new ServerException(1, "No object"));
                return;
            }
            try {
                // The marker is read and consumed before applying, so the object later passed to
                // the callback as text reflects that consumption.
                boolean emptyRemote = PlaylistSettingsSyncClient.consumeEmptyRemoteMarker(object);
                // If this throws, saveRecentFilms is skipped and the callback gets the
                // JSONException. The settings parse fails before the transaction opens, so the
                // database is unchanged in that case.
                applyUserSettingsSnapshot(object);
                saveRecentFilms(object);
                // The seed payload is built after the apply and merge above, so it carries the
                // local state as it stands after this load.
                if (emptyRemote) {
                    // Seed an empty remote snapshot with the current local settings.
                    PlaylistSettingsSyncClient.save(buildUserSettingsPayload(),
                            (ignored, seedError) -> {
                                if (seedError != null) {
                                    L.log(N,
                                            "getUserSettings(): initial own-sync seed failed: "
                                                    + seedError.getMessage(),
                                            "User Settings", 4);
                                }
                            });
                }
                callback.done(object.toString(), null);
            } catch (JSONException ex2) {
                callback.done(null, ex2);
            }
        });
    }

    // get settings as JSONArray for save
    //return null if no settings
    public JSONArray getSettings() {
        // Returns null only when the Settings table is empty. If every row is private, the result
        // is an empty array, not null, which buildUserSettingsPayload treats the same way.
        List<StringStringItem> settingsItems =
                Project.getProject().getDBManager().getSettingsTableData();

        if (settingsItems.isEmpty()) {
            return null;
        }

        JSONArray arr = new JSONArray();

        for (StringStringItem item : settingsItems) {
            JSONObject params = new JSONObject();
            try {
                String name = item.getS1();
                // continue skips arr.put, so private or device-local names never leave the device
                // in an upload.
                if (isPrivateOrLocalSetting(name)) continue;
                params.put("name", name);
                params.put("value", item.getS2());
            } catch (JSONException ex) {
            }

            arr.put(params);
        }

        return arr;
    }

    /**
     * Applies only the settings section. The one-element set does not equal ALL_SYNC_SECTIONS, so
     * the plan's shouldApply gate is skipped.
     */
    public void saveSettings(JSONObject object) throws JSONException {
        applyUserSettingsSnapshot(object, java.util.Collections.singleton("settings"));
    }

    /**
     * The full-sync entry point. Passing the complete set makes the plan's shouldApply verdict
     * decide whether anything is written.
     */
    private void applyUserSettingsSnapshot(JSONObject object) throws JSONException {
        applyUserSettingsSnapshot(object, ALL_SYNC_SECTIONS);
    }

    /**
     * Parses and validates first, then captures private values and local-only rows, then opens one
     * transaction in which the plan's receiver replaces each requested section. For settings, the
     * table is cleared, the incoming rows merged with the local-only rows are inserted, and the
     * captured private values are written back. An exception anywhere before
     * setTransactionSuccessful rolls back all sections together.
     */
    private void applyUserSettingsSnapshot(JSONObject object, Set<String> sections)
            throws JSONException {
        SyncSnapshot snapshot;
        SettingsSyncApplyPlan plan;
        try {
            // Parsing happens before the transaction opens, so a rejected snapshot leaves every
            // table as it was.
            snapshot = SyncSnapshot.parse(object);
            plan = SettingsSyncApplyPlan.accepted(snapshot);
        } catch (JSONException caught) {
            // A malformed snapshot is logged and rethrown without touching the database.
            L.log(N, "SETTINGS-SYNC-ATOMIC-001: ignored settings snapshot: "
                    + SettingsSyncApplyPlan.rejected().ignoredReason(),
                    "User Settings", 2);
            throw caught;
        }

        // Only a full apply can be declined by the plan. For example, saveFavoritesSettings passes
        // {"favorites"}, so equals is false and execution continues to the dispatch.
        if (sections.equals(ALL_SYNC_SECTIONS) && !plan.shouldApply()) {
            L.log(N, "SETTINGS-SYNC-ATOMIC-001: ignored settings snapshot: "
                            + plan.ignoredReason(),
                    "User Settings", 2);
            return;
        }

        DBManager manager = Project.getProject().getDBManager();
        // These values are read before the Settings table is cleared, because clearSettings
        // deletes them. restorePrivateSettings writes them back afterwards.
        String mainPassword = manager.getSettingsValue("password_main");
        String mainPasswordDt = manager.getSettingsValue("password_main_dt_ms");
        String libraryPassword = manager.getSettingsValue("password_library");
        // Private local values that the replacement must not overwrite.
        String setupWizardDone = manager.getSettingsValue("anyplayer2_setup_wizard_done");
        String setupRestoreRequested = manager.getSettingsValue("anyplayer2_setup_restore_requested");
        String onboardingApplyAllowed = manager.getSettingsValue(OnboardingApplyGate.preferenceName());
        // Local rows that pass the private-setting test are kept aside here and combined with the
        // incoming list by settingsAfterReplacement, so they survive the DELETE below.
        List<StringStringItem> localSettings = SettingsSyncApplyPlan.localEntries(
                manager.getSettingsTableData(), StringStringItem::getS1, this::isPrivateOrLocalSetting);
        // One transaction covers every section in this apply, so a failure in a later section also
        // undoes an earlier one.
        SQLiteDatabase db = Project.getProject().getDatabase().getDB();
        db.beginTransaction();
        SyncSnapshot parsedSnapshot = snapshot;
        try {
            plan.dispatch(new SettingsSyncApplyPlan.Receiver() {
                @Override public void replace(SettingsSyncApplyPlan.Sections ignoredReplacement) {
                    // Settings are replaced only when the section was requested and present in the
                    // snapshot. A null list leaves the table alone.
                    if (sections.contains("settings") && parsedSnapshot.settings != null) {
                        clearSettings(db);
                        List<StringStringItem> preservedSettings = SettingsSyncApplyPlan
                                .settingsAfterReplacement(parsedSnapshot.settings, localSettings,
                                        StringStringItem::getS1,
                                        name -> APIManager.this.isPrivateOrLocalSetting(name));
                        for (StringStringItem setting : preservedSettings) {
                            // Bound parameters carry the name and value, so quotes in either need
                            // no escaping.
                            db.execSQL("INSERT INTO Settings (name, value) VALUES (?, ?)",
                                    new Object[]{setting.getS1(), setting.getS2()});
                        }
                        // Runs after the inserts so the captured private values take the final say
                        // over any rows just written.
                        restorePrivateSettings(mainPassword, mainPasswordDt, libraryPassword,
                                setupWizardDone, setupRestoreRequested, onboardingApplyAllowed);
                    }
                    // The other sections are guarded by the requested set here, and by a null
                    // check inside each helper for sections absent from the snapshot.
                    if (sections.contains("favorites")) replaceFavorites(db, parsedSnapshot.favorites);
                    if (sections.contains("groups_show")) {
                        replaceGroups(db, "GroupsShow", "show", parsedSnapshot.groupsShow);
                    }
                    if (sections.contains("groups_num")) {
                        replaceGroups(db, "GroupsNum", "num", parsedSnapshot.groupsNum);
                    }
                    if (sections.contains("channels_show")) {
                        replaceChannels(db, "ChannelsShow", "show", parsedSnapshot.channelsShow);
                    }
                    if (sections.contains("channels_num")) {
                        replaceChannels(db, "ChannelsNum", "num", parsedSnapshot.channelsNum);
                    }
                }
                // Caches are dropped only when the settings table was actually replaced. A
                // favorites-only apply leaves them alone.
                @Override public void settingsReplacementCompleted() {
                    if (sections.contains("settings") && parsedSnapshot.settings != null) onSettingsReplaced();
                }
            });
            // Marks the transaction successful only after the receiver returns without throwing.
            // endTransaction in the finally block then commits, or rolls back if this line was
            // never reached.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Settings that stay on this device and are never synced.
    private boolean isPrivateOrLocalSetting(String name) {
        // Names are matched exactly. A null name returns false. The same test filters outgoing
        // settings in getSettings and keeps local rows during an incoming replacement.
        return name != null && (name.contentEquals("password_main")
                || name.contentEquals("password_main_dt_ms")
                || name.contentEquals("password_library")
                || name.contentEquals("password_library_dt_ms")
                || name.contentEquals("support_qr_loaded")
                || name.contentEquals("anyplayer2_setup_wizard_done")
                || name.contentEquals("anyplayer2_setup_restore_requested")
                || name.contentEquals(OnboardingApplyGate.preferenceName())
                || name.contentEquals("app_version")
                || name.contentEquals("app_version_new")
                || name.contentEquals("app_version_actual"));
    }

    // Drop caches that may still hold values from before the replacement.
    void onSettingsReplaced() {
        // Each cache holds values that may have come from the rows just replaced, so each is
        // dropped to force a reread.
        OnboardingApplyGate.invalidate();
        EditorGroupsStore.invalidate();
        SettingsValueCache.invalidate();
    }

    private void clearSettings(SQLiteDatabase db) {
        db.execSQL("DELETE FROM Settings");
    }

    /**
     * A null list means the section was absent, so nothing is changed. The catalog scope is read
     * from the same connection inside the transaction, so it reflects the current channel catalog.
     */
    private static void replaceFavorites(SQLiteDatabase db, List<FavoriteSyncItem> favorites) {
        if (favorites == null) return;
        SourceCatalogScope scope = SourceCatalogSnapshot.read(db);
        List<SourceSettingsSync.Favorite> source_items = new ArrayList<>();
        for (FavoriteSyncItem item : favorites) {
            source_items.add(new SourceSettingsSync.Favorite(item.id, item.name));
        }
        SourceSettingsSync.replaceFavorites(db, scope, source_items);
    }

    /**
     * Clears the table and inserts the incoming rows. An empty list leaves the table empty. The
     * table and column names are concatenated into the SQL, and this class calls it only with its
     * own constant names. The revision counter is bumped after the rows are written.
     */
    private static void replaceGroups(SQLiteDatabase db, String table, String valueColumn,
                                      List<StringIntItem> groups) {
        if (groups == null) return;
        db.execSQL("DELETE FROM " + table);
        for (StringIntItem item : groups) {
            db.execSQL("INSERT INTO " + table + " (title, " + valueColumn + ") VALUES (?, ?)",
                    new Object[]{item.getS(), item.getI()});
        }
        ChannelGroupsRevision.bump();
    }

    /**
     * The table and column pair must match one of the two known combinations, for example
     * "ChannelsNum" with "num" maps to NUM. Any other pair throws IllegalArgumentException, which
     * rolls back the surrounding transaction.
     */
    private static void replaceChannels(SQLiteDatabase db, String table, String valueColumn,
                                        List<IntIntItem> values) {
        if (values == null) return;
        SourceSettingsSync.ChannelField field;
        if ("ChannelsShow".equals(table) && "show".equals(valueColumn)) {
            field = SourceSettingsSync.ChannelField.SHOW;
        } else if ("ChannelsNum".equals(table) && "num".equals(valueColumn)) {
            field = SourceSettingsSync.ChannelField.NUM;
        } else {
            throw new IllegalArgumentException("unknown channel settings section");
        }
        SourceCatalogScope scope = SourceCatalogSnapshot.read(db);
        List<SourceSettingsSync.NumberSetting> source_items = new ArrayList<>();
        for (IntIntItem item : values) {
            source_items.add(new SourceSettingsSync.NumberSetting(item.getI1(), item.getI2()));
        }
        SourceSettingsSync.replaceChannels(db, scope, field, source_items);
    }

    /**
     * Writes back exactly what was read before the replacement, including values that were null
     * because the setting did not exist. The onboarding gate is then invalidated so it rereads its
     * preference.
     */
    private void restorePrivateSettings(String mainPassword, String mainPasswordDt,
                                         String libraryPassword, String setupWizardDone,
                                         String setupRestoreRequested,
                                         String onboardingApplyAllowed) {
        // Put back the private local values captured before the settings were replaced.
        Project.getProject().getDBManager().setSettingsValue("password_main", mainPassword);
        Project.getProject().getDBManager().setSettingsValue("password_main_dt_ms", mainPasswordDt);
        Project.getProject().getDBManager().setSettingsValue("password_library", libraryPassword);
        Project.getProject().getDBManager().setSettingsValue("anyplayer2_setup_wizard_done",
                setupWizardDone);
        Project.getProject().getDBManager().setSettingsValue(
                "anyplayer2_setup_restore_requested", setupRestoreRequested);
        Project.getProject().getDBManager().setSettingsValue(OnboardingApplyGate.preferenceName(),
                onboardingApplyAllowed);
        OnboardingApplyGate.invalidate();
    }

    // get favorites settings as JSONArray for save
    // return null if no settings
    public JSONArray getFavoritesSettings() {
        // Returns null when there are no favorites. Only ids that the catalog scope reports as
        // legacy channels are exported, so the result can be an empty array when none qualify.
        List<IdNameItem> favoritesItems = Project.getProject().getDBManager().getFavorites();

        if (favoritesItems.isEmpty()) {
            return null;
        }

        SourceCatalogScope scope = SourceCatalogSnapshot.read(Project.getProject().getDatabase().getDB());
        JSONArray arr = new JSONArray();

        for (IdNameItem item : favoritesItems) {
            if (!scope.isLegacyChannel(item.getId())) continue;
            JSONObject params = new JSONObject();
            try {
                params.put("channel_id", item.getId());
                params.put("channel_name", item.getName());
            } catch (JSONException ex) {
            }

            arr.put(params);
        }

        return arr;
    }

    /**
     * Applies only the favorites section of the object, through the same validated, transactional
     * path as a full sync.
     */
    public void saveFavoritesSettings(JSONObject object) throws JSONException {
        applyUserSettingsSnapshot(object, java.util.Collections.singleton("favorites"));
    }

    /// get passwords settings
    // return null if no settings
    public JSONArray getPasswordsSettings() {
        // Exports every password row with its channel, group and timestamp.
        // buildUserSettingsPayload does not call this method, so passwords are not part of the
        // settings upload built there.
        List<PasswordItem> passwordItems = Project.getProject().getDBManager().getPasswordsTableData();

        if (passwordItems.isEmpty()) {
            return null;
        }

        JSONArray arr = new JSONArray();

        for (PasswordItem item : passwordItems) {
            JSONObject params = new JSONObject();
            try {
                params.put("channel_id", item.getChannelId());
                params.put("channel_name", item.getChannelName());
                params.put("group_name", item.getGroupName());
                params.put("password", item.getPassword());
                params.put("dt_ms", item.getDtMs());
            } catch (JSONException ex) {
            }

            arr.put(params);
        }

        return arr;
    }

    // save passwords settings to local db
    public void savePasswordsSettings(JSONObject object) throws JSONException {
        // A null object or a missing or null "passwords" key changes nothing. An empty array does
        // reach replaceRows and clears the table.
        if (object == null) {
            return;
        }

        if (!object.has("passwords") || object.isNull("passwords")) {
            return;
        }

        JSONArray objects = object.getJSONArray("passwords");

        List<Object[]> rows = new ArrayList<>();
        // Every row is parsed before the transaction opens. A row missing a field throws here,
        // before any existing password is cleared.
        for (int i = 0; i < objects.length(); i++) {
            JSONObject obj = objects.getJSONObject(i);
            rows.add(new Object[]{
                    obj.getInt("channel_id"),
                    obj.getString("channel_name"),
                    obj.getString("group_name"),
                    obj.getString("password"),
                    obj.getLong("dt_ms")});
        }

        replaceRows(() -> Project.getProject().getDBManager().clearPasswords(),
                "INSERT INTO Passwords (channel_id, channel_name, group_name, password, dt_ms)" +
                        " VALUES (?, ?, ?, ?, ?);", rows);
    }

    // The table is cleared and refilled in one transaction, so a failure keeps the old rows.
    private static void replaceRows(Runnable clear, String sql, List<Object[]> rows) {
        // The callers build all rows before calling, so only database errors can interrupt the
        // clear-and-insert sequence.
        SQLiteDatabase db = Project.getProject().getDatabase().getDB();
        db.beginTransaction();
        try {
            clear.run();
            for (Object[] row : rows) {
                db.execSQL(sql, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // get groups_show settings as JSONArray for save
    //return null if no settings
    public JSONArray getGroupsShowSettings() {
        // Returns null when the table is empty. Unlike the channel exports, group rows are not
        // filtered by the catalog scope.
        List<StringIntItem> groupsItems = Project.getProject().getDBManager().getGroupsShow();

        if (groupsItems.isEmpty()) {
            return null;
        }

        JSONArray arr = new JSONArray();

        for (StringIntItem item : groupsItems) {
            JSONObject params = new JSONObject();
            try {
                params.put("title", item.getS());
                params.put("show", item.getI());
            } catch (JSONException ex) {
            }

            arr.put(params);
        }

        return arr;
    }

    // get groups_num settings as JSONArray for save
    //return null if no settings
    public JSONArray getGroupsNumSettings() {
        // Same shape as the show export, with the integer written under "num".
        List<StringIntItem> groupsItems = Project.getProject().getDBManager().getGroupsNum();

        if (groupsItems.isEmpty()) {
            return null;
        }

        JSONArray arr = new JSONArray();

        for (StringIntItem item : groupsItems) {
            JSONObject params = new JSONObject();
            try {
                params.put("title", item.getS());
                params.put("num", item.getI());
            } catch (JSONException ex) {
            }

            arr.put(params);
        }

        return arr;
    }

    /**
     * Applies only the groups_show section through the shared transactional path.
     */
    public void saveGroupsShowSettings(JSONObject object) throws JSONException {
        applyUserSettingsSnapshot(object, java.util.Collections.singleton("groups_show"));
    }

    /**
     * Applies only the groups_num section through the shared transactional path.
     */
    public void saveGroupsNumSettings(JSONObject object) throws JSONException {
        applyUserSettingsSnapshot(object, java.util.Collections.singleton("groups_num"));
    }

    // get channels_show settings as JSONArray for save
    //return null if no settings
    public JSONArray getChannelsShowSettings() {
        // Returns null when the table is empty. Ids the catalog scope does not report as legacy
        // channels are skipped, so the result can be an empty array.
        List<IntIntItem> channelItems = Project.getProject().getDBManager().getChannelsShow();

        if (channelItems.isEmpty()) {
              return null;
        }

        SourceCatalogScope scope = SourceCatalogSnapshot.read(Project.getProject().getDatabase().getDB());
        JSONArray arr = new JSONArray();

        for (IntIntItem item : channelItems) {
            if (!scope.isLegacyChannel(item.getI1())) continue;
            JSONObject params = new JSONObject();
            try {
                params.put("id", item.getI1());
                params.put("show", item.getI2());
            } catch (JSONException ex) {
            }

            arr.put(params);
        }

        return arr;
    }

    // get channels_num settings as JSONArray for save
    //return null if no settings
    public JSONArray getChannelsNumSettings() {
        // Same filtering as the show export, with the integer written under "num".
        List<IntIntItem> channelItems = Project.getProject().getDBManager().getChannelsNum();

        if (channelItems.isEmpty()) {
            return null;
        }

        SourceCatalogScope scope = SourceCatalogSnapshot.read(Project.getProject().getDatabase().getDB());
        JSONArray arr = new JSONArray();

        for (IntIntItem item : channelItems) {
            if (!scope.isLegacyChannel(item.getI1())) continue;
            JSONObject params = new JSONObject();
            try {
                params.put("id", item.getI1());
                params.put("num", item.getI2());
            } catch (JSONException ex) {
            }

            arr.put(params);
        }

        return arr;
    }

    /**
     * Applies only the channels_show section through the shared transactional path.
     */
    public void saveChannelsShowSettings(JSONObject object) throws JSONException {
        applyUserSettingsSnapshot(object, java.util.Collections.singleton("channels_show"));
    }

    /**
     * Applies only the channels_num section through the shared transactional path.
     */
    public void saveChannelsNumSettings(JSONObject object) throws JSONException {
        applyUserSettingsSnapshot(object, java.util.Collections.singleton("channels_num"));
    }

    // Applies only the snapshot sections that belong to the selected categories.
    public void restoreSelectedProfile(JSONObject response, java.util.Collection<String> categories)
            throws JSONException {
        // A null response or null category list does nothing. Settings sections and watched
        // records are decided separately, so a selection can restore recent films without touching
        // any settings table.
        if (response == null || categories == null) return;
        Set<String> sections = ProfileRestorePlan.snapshotSectionsFor(categories);
        if (!sections.isEmpty()) applyUserSettingsSnapshot(response, sections);
        if (ProfileRestorePlan.restoresWatchedRecords(categories)) {
            saveRecentFilms(response);
        }
    }

    // get recent channels settings as JSONArray for save
    // return null if no settings
    public JSONArray getRecentChannelsSettings() {
        // Returns null when there are no recent channels. Otherwise each row is exported with its
        // id, title and timestamp.
        List<RecentChannelItem> recentChannelItems =
                Project.getProject().getDBManager().getRecentChannels();

        if (recentChannelItems.isEmpty()) {
            return null;
        }

        JSONArray arr = new JSONArray();

        for (RecentChannelItem item : recentChannelItems) {
            JSONObject params = new JSONObject();
            try {
                params.put("id", item.getId());
                params.put("title", item.getTitle());
                params.put("dt_ms", item.getDtMs());
            } catch (JSONException ex) {
            }

            arr.put(params);
        }

        return arr;
    }

    // save recent channels settings to local db
    public void saveRecentChannels(JSONObject object) throws JSONException {
        // A missing, null or empty "recent_channels" array keeps the current rows. This differs
        // from passwords, where an empty array clears the table.
        if (object == null) {
            return;
        }

        if (!object.has("recent_channels") || object.isNull("recent_channels")) {
            return;
        }

        JSONArray objects = object.getJSONArray("recent_channels");

        if (objects.length() == 0) {
            return;
        }

        List<Object[]> rows = new ArrayList<>();
        // All rows are parsed before the replacement, so a malformed item throws before the old
        // rows are cleared.
        for (int i = 0; i < objects.length(); i++) {
            JSONObject obj = objects.getJSONObject(i);
            rows.add(new Object[]{
                    obj.getInt("id"),
                    obj.getString("title"),
                    obj.getLong("dt_ms")});
        }

        L.log(N, "saveRecentChannels(): objects size = " + objects.length() + " : object = " + object,
                "User Settings", 2);

        replaceRows(() -> Project.getProject().getDBManager().clearRecentChannels(),
                "INSERT INTO RecentChannels (id, title, dt_ms)" +
                        " VALUES (?, ?, ?);", rows);
    }

    /**
     * Items rejected by RecentsPayloadPolicy.mergeable are left out. The result is null both when
     * the database has no items and when every item is rejected, so the payload omits the key in
     * either case.
     */
    public JSONArray getRecentFilmsSettings() {
        List<RecentFilmItem> items = Project.getProject().getDBManager().getRecentItemsForSync();
        if (items.isEmpty()) return null;

        JSONArray arr = new JSONArray();

        for (RecentFilmItem item : items) {
            if (!RecentsPayloadPolicy.mergeable(item.getId(), item.getTitle())) continue;
            JSONObject params = new JSONObject();
            try {
                for (Map.Entry<String, Object> field : RecentFilmsSyncFormat.export(item).entrySet()) {
                    params.put(field.getKey(), field.getValue());
                }
            } catch (JSONException ex) {
            }
            arr.put(params);
        }

        if (arr.length() == 0) return null;
        return arr;
    }

    /**
     * Merges rather than replaces: cleanupRecents runs first on every non-null call, then each
     * incoming film is compared with the local timestamp for the same id, season and episode, and
     * only the entries the policy picks are written.
     */
    public void saveRecentFilms(JSONObject object) throws JSONException {
        if (object == null) return;
        DBManager dbManager = Project.getProject().getDBManager();
        int cleanedOnRead = dbManager.cleanupRecents();

        if (!object.has("recent_films") || object.isNull("recent_films")) {
            L.log(N, "saveRecentFilms(): no recent_films in snapshot : cleaned = "
                            + cleanedOnRead,
                    "User Settings", 2);
            return;
        }

        JSONArray objects = object.getJSONArray("recent_films");

        // An empty array returns after the cleanup without deleting any local film.
        if (objects.length() == 0) {
            // An empty list deletes nothing: recent films are merged, not replaced.
            L.log(N, "saveRecentFilms(): empty recent_films : cleaned = " + cleanedOnRead,
                    "User Settings", 2);
            return;
        }

        // Local updated_at values are keyed like the arrivals, so the policy can compare the same
        // film or episode on both sides.
        Map<RecentFilmsMergePolicy.Key, Long> local = dbManager.getRecentFilmsUpdatedAt();
        List<Map<String, Object>> rows = new ArrayList<>();
        List<RecentFilmsMergePolicy.Arrival> arrivals = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            // Missing or null numeric fields read as 0. For example, a film with no season_num and
            // no episode_num gets the key (id, 0, 0).
            Map<String, Object> row = rowOf(objects.getJSONObject(i));
            int id = intOf(row, "id");
            RecentFilmsMergePolicy.Key key = new RecentFilmsMergePolicy.Key(
                    id, intOf(row, "season_num"), intOf(row, "episode_num"));
            rows.add(row);
            arrivals.add(new RecentFilmsMergePolicy.Arrival(key, longOf(row, "updated_at"),
                    RecentsPayloadPolicy.mergeable(id, textOf(row, "title"))));
        }

        // Verdicts are matched to rows by index, so rows, arrivals and verdicts have to stay in
        // the same order.
        List<RecentFilmsMergePolicy.Verdict> verdicts =
                RecentFilmsMergePolicy.verdicts(local, arrivals);
        int inserted = 0;
        int replaced = 0;
        int keptLocal = 0;
        int skipped = 0;
        for (int i = 0; i < rows.size(); i++) {
            RecentFilmsMergePolicy.Verdict verdict = verdicts.get(i);
            if (verdict == RecentFilmsMergePolicy.Verdict.SKIP) {
                skipped++;
            } else if (verdict == RecentFilmsMergePolicy.Verdict.KEEP_LOCAL) {
                keptLocal++;
            } else {
                // For REPLACE, the local row is deleted before the incoming row is inserted. Any
                // verdict other than SKIP, KEEP_LOCAL or REPLACE is counted as an insert.
                if (verdict == RecentFilmsMergePolicy.Verdict.REPLACE) {
                    dbManager.deleteRecentFilm(arrivals.get(i).getKey());
                    replaced++;
                } else {
                    inserted++;
                }
                // Text values in the generated INSERT are quoted through dbTextLiteral, not bound
                // as parameters.
                Project.getProject().getDatabase().executeSQL(
                        RecentFilmsSyncFormat.insertSql(rows.get(i), this::dbTextLiteral));
            }
        }
        // "untouched local" is the local count minus the replaced rows. Example: 10 local films
        // with 3 replaced logs 7.
        L.log(N, "saveRecentFilms(): objects size = " + objects.length()
                        + " : inserted = " + inserted
                        + " : replaced = " + replaced
                        + " : kept local = " + keptLocal
                        + " : skipped = " + skipped
                        + " : cleaned = " + cleanedOnRead
                        + " : untouched local = " + (local.size() - replaced),
                "User Settings", 2);
    }

    /**
     * Returns an empty string for a missing key, and otherwise the value's toString form.
     */
    private static String textOf(Map<String, Object> row, String key) {
        Object value = row.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * The narrowing cast keeps only the low 32 bits. Example: 4294967297L becomes 1.
     */
    private static int intOf(Map<String, Object> row, String key) {
        return (int) longOf(row, key);
    }

    /**
     * Numbers go through longValue, so 3.9 becomes 3. Strings are trimmed and parsed, so " 42 "
     * becomes 42. Anything unparseable or of another type becomes 0.
     */
    private static long longOf(Map<String, Object> row, String key) {
        Object value = row.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0L;
    }

    /**
     * JSON null values are skipped, so they appear as absent keys and read as "" or 0 through the
     * helpers above.
     */
    private static Map<String, Object> rowOf(JSONObject object) {
        Map<String, Object> row = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!object.isNull(key)) row.put(key, object.opt(key));
        }
        return row;
    }

    /**
     * Refuses to upload when no ott_id preference is stored. Otherwise it builds the payload from
     * the local database and passes the server's answer back as text, or null when there is no
     * body.
     */
    public void saveUserSettings(IResultUIStringDone callback) {
        String ottIdStr = Utils.getStringPref("ott_id");

        if (Utils.isEmpty(ottIdStr)) {
            L.log(N, "saveUserSettings(): Error! : ottId = null : -> return",
                    "User Settings", 4);
            callback.done(null, new ServerException(1, "ottId = null"));
            return;
        }

        try {
            JSONObject parameters = buildUserSettingsPayload();
            PlaylistSettingsSyncClient.save(parameters, (object, ex) -> {
                if (ex != null) {
                    L.log(N, "saveUserSettings(): own sync failed: " + ex.getMessage(),
                            "User Settings", 4);
                    callback.done(null, ex);
                    return;
                }
                callback.done(object == null ? null : object.toString(), null);
            });
        } catch (JSONException ex) {
            // Catches JSONException thrown while building the payload, before any request is sent.
            callback.done(null, ex);
        }
    }

    /**
     * The six settings sections are always present, as empty arrays when the tables have nothing,
     * while recent_films is added only when non-null. Passwords and recent channels are not
     * included.
     */
    private JSONObject buildUserSettingsPayload() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("settings", nonNull(getSettings()));
        parameters.put("favorites", nonNull(getFavoritesSettings()));
        parameters.put("groups_show", nonNull(getGroupsShowSettings()));
        parameters.put("groups_num", nonNull(getGroupsNumSettings()));
        parameters.put("channels_show", nonNull(getChannelsShowSettings()));
        parameters.put("channels_num", nonNull(getChannelsNumSettings()));
        // recent_films is left out when there is nothing to send.
        JSONArray recentFilms = getRecentFilmsSettings();
        if (recentFilms != null) parameters.put("recent_films", recentFilms);
        return parameters;
    }

    /**
     * Turns a null export into an empty array so the key is still present in the payload.
     */
    private JSONArray nonNull(JSONArray value) {
        return value == null ? new JSONArray() : value;
    }

    // escape SQL string for correct representation as string in SQL INSERT query
    protected String dbTextLiteral(String str) {
        // Wraps the text in double quotes and doubles any inner double quote. Example: ab"c
        // becomes "ab""c". A null input returns null.
        return (str != null) ? "\"" + str.replace("\"", "\"\"") + "\"" : null;
    }

}
