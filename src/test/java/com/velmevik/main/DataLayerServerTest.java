/*
 * Runs data-layer calls against the provider server that Provider.start launches once per class.
 * Before each test, ott_id is set and a config fetch must call onDone. Tests then load the
 * provider playlist through fetchChannels and check config URLs, stream-domain rotation, OTT id
 * and time checks, guide download and queries, and logo files. They also cover extra playlist
 * sources served by a loopback HttpServer, user channel lists and playlist-settings sync, and a
 * list rebase after another writer advances the server revision. Asynchronous callbacks are
 * captured in AtomicReferences and awaited with DataLayerLocalTest.await, which also runs
 * main-looper tasks.
 */
package com.velmevik.main;

import com.sun.net.httpserver.HttpServer;
import com.velmevik.main.channellists.ChannelListsRepository;
import com.velmevik.main.channellists.UserChannelList;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.identity.AccountIdentity;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.ConfigManager;
import com.velmevik.main.managers.EPGDatabaseManager;
import com.velmevik.main.managers.OttIdManager;
import com.velmevik.main.managers.StreamConfigSource;
import com.velmevik.main.managers.TVProgramManager;
import com.velmevik.main.managers.TimeManager;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.main.playlist.PlaylistSourceStore;
import com.velmevik.main.playlist.PlaylistSourcesController;
import com.velmevik.main.playlist.SourceCollectionActions;
import com.velmevik.main.playlistsettings.PlaylistSettingsSyncClient;
import com.velmevik.stubs.provider.Provider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.velmevik.main.DataLayerLocalTest.await;
import static com.velmevik.main.DataLayerLocalTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs of the data layer that reach the provider, here its stand-in (stubs/provider).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerServerTest {

    /**
     * Static and run once, so all tests in the class share one running provider.
     */
    @BeforeClass
    public static void provider() {
        Provider.start();
    }

    @Before
    public void config() throws Exception {
        Utils.putStringPref("ott_id", "DEMO0001");
        // onFail stores its message, so a failed config shows up in the assertion below instead of
        // ending in a timeout.
        AtomicReference<String> state = new AtomicReference<>();
        Project.getProject().getConfigManager().getConfig(new ConfigManager.ConfigManagerCallback() {
            @Override public void onDone(boolean isChangeDomain) { state.set("done"); }
            @Override public void onFail(String message) { state.set("fail " + message); }
        });
        await(() -> state.get() != null);
        assertEquals("done", state.get());
    }

    /**
     * Loads the playlist from the configured source with no explicit source. On failure it reports
     * the result text, and on success it rebuilds the catalogue so getChannels reflects the new
     * load.
     */
    static void loadProviderPlaylist() throws Exception {
        AtomicReference<ChannelsManager.FetchResult> result = new AtomicReference<>();
        ChannelsManager.shared().fetchChannels(result::set);
        await(() -> result.get() != null);
        assertTrue(result.get().text, result.get().success);
        ChannelsManager.shared().getChannelsStart("test");
    }

    @Test
    public void configGivesTheUrlsStreamDomainsOttCheckAndTime() throws Exception {
        ConfigManager config = Project.getProject().getConfigManager();
        List<String> urls = config.getUrls("playlist_domain_current",
                "http://playlist.example/iptv/p/{ottId}/playlist.m3u", "Playlist");
        assertFalse(urls.isEmpty());
        // With a server config, the first URL carries the ott id, in contrast to the local test
        // that has no config.
        assertTrue(urls.get(0), urls.get(0).contains("DEMO0001"));
        assertFalse(config.getStreamDomains().isEmpty());
        // The next start reads the saved config rather than the (hidden, here empty) built-in one.
        assertFalse(new ConfigManager().getStreamDomains().isEmpty());

        // Stream domains rotate to the last config that played only once one is marked working.
        assertFalse(config.onStreamDomainCircleFinished());
        // After a working config is marked and the first domain is flagged used, the finished
        // circle switches the source to LAST_GOOD and returns true. It also clears the used flag,
        // as the next two assertions show.
        config.markStreamConfigWorking();
        config.getStreamDomains().get(0).setUsed(true);
        assertTrue(config.onStreamDomainCircleFinished());
        assertEquals(StreamConfigSource.LAST_GOOD, config.getStreamSource());
        assertFalse(config.getStreamDomains().get(0).getUsed());

        AtomicReference<String> ott = new AtomicReference<>();
        // Two ids give two outcomes: DEMO0001 calls onDone and EXPIRED1 calls onExpired, and each
        // is recorded with its prefix by ottCallback.
        new OttIdManager("DEMO0001", ottCallback(ott)).checkOttId();
        await(() -> ott.get() != null);
        assertTrue(ott.get(), ott.get().startsWith("done"));
        // The reference is cleared before reuse, so the await waits for the second check and not
        // the first answer.
        ott.set(null);
        new OttIdManager("EXPIRED1", ottCallback(ott)).checkOttId();
        await(() -> ott.get() != null);
        assertTrue(ott.get(), ott.get().startsWith("expired"));

        AtomicReference<String> time = new AtomicReference<>();
        // Only onCorrectTime records the exact string "correct"; the other two append the message,
        // so a failure shows why.
        new TimeManager(new TimeManager.ITimeManagerCallback() {
            @Override public void onCorrectTime() { time.set("correct"); }
            @Override public void onWrongTime(String xMsg) { time.set("wrong " + xMsg); }
            @Override public void onFail(String xMsg) { time.set("fail " + xMsg); }
        }).checkTime();
        await(() -> time.get() != null);
        assertEquals("correct", time.get());
    }

    /**
     * Turns a result into an assertion message: Failed yields "failed " plus its error, and any
     * other result yields its string form.
     */
    static String describe(SourceCollectionActions.Result result) {
        return result instanceof SourceCollectionActions.Result.Failed
                ? "failed " + ((SourceCollectionActions.Result.Failed) result).getError() : String.valueOf(result);
    }

    /**
     * Maps each callback to a prefixed string holding the name or message, so one AtomicReference
     * can tell all four outcomes apart.
     */
    static OttIdManager.IOttIdManagerCallback ottCallback(AtomicReference<String> out) {
        return new OttIdManager.IOttIdManagerCallback() {
            @Override public void onDone(String name, String expiration) { out.set("done " + name); }
            @Override public void onExpired(String name) { out.set("expired " + name); }
            @Override public void onNotExist(String name) { out.set("none " + name); }
            @Override public void onFail(String exception) { out.set("fail " + exception); }
        };
    }

    @Test
    public void playlistLoadsFromTheProviderAndFromATypedLink() throws Exception {
        loadProviderPlaylist();
        List<String> channels = titles(ChannelsManager.shared().getChannels());
        assertTrue(channels.toString(), channels.containsAll(List.of("First News", "City Sport", "Music Box")));

        // After a typed link is saved, the same loader must still succeed and fill the catalogue.
        PlaylistSource.saveLink("https://new.media-service.example/iptv/p/DEALER01/playlist.m3u");
        loadProviderPlaylist();
        assertFalse(ChannelsManager.shared().getChannels().isEmpty());

        // A saved link to a playlist that the server does not have makes the fetch report failure.
        PlaylistSource.saveLink("https://new.media-service.example/iptv/p/NOSUCH/none.m3u");
        AtomicReference<ChannelsManager.FetchResult> failed = new AtomicReference<>();
        ChannelsManager.shared().fetchChannels(failed::set);
        await(() -> failed.get() != null);
        assertFalse(failed.get().success);
    }

    @Test
    public void guideDownloadsAndAnswersLiveArchiveAndSearch() throws Exception {
        loadProviderPlaylist();
        EPGDatabaseManager.shared(null).updateEPG();
        ChannelItem news = DataLayerLocalTest.byTitle("First News");
        // The guide is written asynchronously after updateEPG, so the test waits until the channel
        // has programmes before querying live and archive entries.
        await(() -> !TVProgramManager.shared().getTVPrograms(news.getId(), news.getTitle(), false, 10).isEmpty());

        TVProgramItem live = TVProgramManager.shared().getTVProgramLive(news.getId(), news.getTitle());
        assertNotNull(live);
        assertTrue(live.isLive());
        // A time 60,000 ms (one minute) before the live programme starts falls in an earlier
        // programme, whose stop must not be after the live start.
        TVProgramItem earlier = news.getTVProgramArchive(live.getStart() - 60_000L);
        assertNotNull(earlier);
        assertTrue(earlier.getStop() <= live.getStart());
        assertFalse(TVProgramManager.shared().search("weather", 10).isEmpty());
    }

    @Test
    public void channelLogosArriveFromThePacks() throws Exception {
        loadProviderPlaylist();
        ChannelItem news = DataLayerLocalTest.byTitle("First News");
        // The playlist gives the channel an image file name, which the logo file name below is
        // built from.
        assertFalse(news.getImageFileName().isEmpty());
        Project.getProject().getImageManager().syncChannelIcons(ChannelsManager.shared().getChannels(), true);
        // Downloaded logos are stored in the images directory under the "210_" prefix plus the
        // channel's image file name; the test waits until that file exists.
        File logo = new File(Utils.getAppImagesPath() + "210_" + news.getImageFileName());
        await(logo::exists);
    }

    @Test
    public void sourcesBesideTheMainListAddRefreshDisableAndRemove() throws Exception {
        loadProviderPlaylist();
        // The user's own playlist host (not the provider's): a loopback server beside the stand-in.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + host.getAddress().getPort();
        // Two channels in group Extra, both with stream URLs on the same loopback host.
        byte[] m3u = ("#EXTM3U\n#EXTINF:-1 tvg-id=\"x1\" group-title=\"Extra\",Extra One\n" + base + "/x1.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"x2\" group-title=\"Extra\",Extra Two\n" + base + "/x2.m3u8\n").getBytes(StandardCharsets.UTF_8);
        host.createContext("/list.m3u", exchange -> {
            // The Content-Length is set to the exact byte count before the body is written.
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        host.start();
        try {
            String url = base + "/list.m3u";
            AtomicReference<SourceCollectionActions.Result> result = new AtomicReference<>();
            // The source is added with the label "Second", and the callback must report Applied.
            PlaylistSourcesController.addLink(url, "Second", result::set);
            await(() -> result.get() != null);
            assertTrue(describe(result.get()), result.get() instanceof SourceCollectionActions.Result.Applied);
            PlaylistSourceStore.Record added = null;
            // The added record is found by its locator URL, because its id is not known until it
            // appears in the source list.
            for (PlaylistSourceStore.Record r : PlaylistSourcesController.sources()) {
                if (url.equals(r.getLocator())) added = r;
            }
            assertNotNull(added);
            assertEquals("Second", added.getLabel());
            // After the add, the catalogue holds channels from the main playlist and from the new
            // source together.
            assertTrue(titles(ChannelsManager.shared().getChannels()).containsAll(List.of("First News", "Extra One", "Extra Two")));

            // The result is cleared before each controller call, so each await waits for that
            // call's own callback.
            result.set(null);
            PlaylistSourcesController.refresh(added.getId(), result::set);
            await(() -> result.get() != null);
            assertTrue(describe(result.get()), result.get() instanceof SourceCollectionActions.Result.Applied);

            result.set(null);
            // Disabling the source removes its channels from the catalogue.
            PlaylistSourcesController.setEnabled(added.getId(), false, result::set);
            await(() -> result.get() != null);
            assertFalse(titles(ChannelsManager.shared().getChannels()).contains("Extra One"));

            result.set(null);
            // After removal, no record in the source list carries the URL.
            PlaylistSourcesController.remove(added.getId(), result::set);
            await(() -> result.get() != null);
            for (PlaylistSourceStore.Record r : PlaylistSourcesController.sources()) {
                assertFalse(url.equals(r.getLocator()));
            }
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            host.stop(0);
        }
    }

    @Test
    public void userListsAndPlaylistSettingsSyncWithTheServer() throws Exception {
        // The repository is a shared instance, activated for the account before lists are created.
        ChannelListsRepository lists = ChannelListsRepository.INSTANCE;
        lists.activate("DEMO0001");
        String id = lists.createList("Evening", null);
        assertNotNull(id);
        lists.syncNow();
        // Syncing is complete only when no changes are pending and no sync is running; then the
        // state must hold no error.
        await(() -> lists.state().getPendingChanges() == 0 && !lists.state().getSyncing());
        assertNull(lists.state().getError());

        JSONObject settings = new JSONObject().put("settings", new JSONObject().put("clock", "on"));
        AtomicReference<Object> saved = new AtomicReference<>();
        // The callback stores "ok" on success or the error object, so a failure shows its cause in
        // assertEquals.
        PlaylistSettingsSyncClient.save(settings, (object, error) -> saved.set(error == null ? "ok" : error));
        await(() -> saved.get() != null);
        assertEquals("ok", saved.get());
        AtomicReference<JSONObject> loaded = new AtomicReference<>();
        // A null object is replaced by an empty JSONObject so the await still ends; getJSONObject
        // then throws and fails the test.
        PlaylistSettingsSyncClient.load((object, error) -> loaded.set(object == null ? new JSONObject() : object));
        await(() -> loaded.get() != null);
        assertEquals("on", loaded.get().getJSONObject("settings").getString("clock"));

        // Another device of the same account sees this one's profile and can restore it.
        AtomicReference<List<PlaylistSettingsSyncClient.Profile>> profiles = new AtomicReference<>();
        // A null list becomes an empty one, which the assertFalse below rejects.
        PlaylistSettingsSyncClient.listProfiles("DEMO0001", (list, error) -> profiles.set(list == null ? List.of() : list));
        await(() -> profiles.get() != null);
        assertFalse(profiles.get().isEmpty());
        AtomicReference<JSONObject> restored = new AtomicReference<>();
        PlaylistSettingsSyncClient.loadProfile("DEMO0001", profiles.get().get(0).getProfileId(),
                (object, error) -> restored.set(object == null ? new JSONObject() : object));
        await(() -> restored.get() != null);
        assertEquals("on", restored.get().getJSONObject("settings").getString("clock"));
    }

    @Test
    public void aListWriteThatMeetsANewerServerRevisionIsRebased() throws Exception {
        ChannelListsRepository lists = ChannelListsRepository.INSTANCE;
        // The nanoTime suffix gives each run a fresh account, so lists stored for other accounts
        // do not mix into this one.
        String ottId = "REBASE" + System.nanoTime();
        lists.activate(ottId);
        lists.createList("Mine", null);
        lists.syncNow();
        await(() -> lists.state().getPendingChanges() == 0 && !lists.state().getSyncing());
        // The revision reached by the first sync is the base that the other writer builds on
        // below.
        int revision = lists.state().getSnapshot().getRevision();

        // Another device replaces the lists on top of that revision.
        JSONObject other = new JSONObject().put("schema", 1).put("revision", revision)
                .put("lists", new JSONArray().put(new JSONObject().put("list_id", "other")
                        .put("title", "Other").put("position", 0).put("channels", new JSONArray())));
        // The write names the account key, bases itself on the current revision and replaces all
        // lists with a single list "Other".
        JSONObject write = new JSONObject().put("account", AccountIdentity.accountKey(ottId))
                .put("base_revision", revision).put("mutation_id", "other-device").put("snapshot", other);
        // The write is posted straight to the server with OkHttp, bypassing the repository, so the
        // repository's snapshot falls one revision behind.
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://v2.channels-service.example/api/v1/channel-lists")
                .post(RequestBody.create(write.toString(), MediaType.get("application/json"))).build()).execute()) {
            assertEquals(200, response.code());
        }

        lists.createList("Later", null);
        lists.syncNow();
        await(() -> lists.state().getPendingChanges() == 0 && !lists.state().getSyncing());
        List<String> titles = new java.util.ArrayList<>();
        for (UserChannelList list : lists.state().getSnapshot().getLists()) titles.add(list.getTitle());
        // "Mine" is gone because the other write replaced it, and "Later" is applied on top. The
        // revision moves by two: with revision 1, the other write makes it 2 and the rebased write
        // makes it 3.
        assertEquals(List.of("Other", "Later"), titles);
        assertEquals(revision + 2, lists.state().getSnapshot().getRevision());
    }
}
