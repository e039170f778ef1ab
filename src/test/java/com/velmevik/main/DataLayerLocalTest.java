/*
 * Runs the data layer under Robolectric without the remote provider. Most tests write M3U text
 * into the app files directory and feed it to ChannelsManager.fetchChannels as a "file" source.
 * They then call getChannelsStart and check the singleton catalogue, its groups, favourites,
 * history, hidden items and numbering. Other tests cover built-in config URLs, log lines reaching
 * the Logs table, journal and outbox, a JSON log upload through a loopback proxy, and an
 * apostrophe in a synced film title. The static helpers await, titles and byTitle are also used by
 * DataLayerServerTest.
 */
package com.velmevik.main;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.GroupItem;
import com.velmevik.main.managers.ChannelHistory;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.PlaylistImportGate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the data layer that need no server: the playlist from a file, the in-memory catalogue,
 * and logging. The application starts as the manifest says (IPTVApplication → Project.init).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerLocalTest {

    /**
     * Three-channel fixture: two channels in News and one in Sport, with only the first carrying
     * catchup-days, so the catalogue test can check 3 there and group filtering can keep two of
     * three.
     */
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"101\" group-title=\"News\" catchup-days=\"3\",First News\n"
            + "http://s1.example/101/mpegts\n"
            + "#EXTINF:-1 tvg-id=\"102\" group-title=\"Sport\",City Sport\n"
            + "http://s1.example/102/index.m3u8\n"
            + "#EXTINF:-1 tvg-id=\"103\" group-title=\"News\",World Report\n"
            + "http://s1.example/103/mpegts\n";

    /**
     * Polls the condition every 20 ms and idles the main looper on each round, so that callbacks
     * posted there run. It fails the test once 20 seconds have passed without the condition
     * turning true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // The condition is checked before each timeout check, so one that is already true
            // returns at once without idling the looper.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static ChannelsManager.FetchResult loadFile(String text) throws Exception {
        // Every call writes to the same list.m3u, so a later load replaces the file that an
        // earlier load used.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.m3u");
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        AtomicReference<ChannelsManager.FetchResult> result = new AtomicReference<>();
        // The result arrives through the callback, not as a return value, so it is captured in an
        // AtomicReference and awaited below.
        ChannelsManager.shared().fetchChannels(
                new PlaylistImportGate.Source("file", file.getPath()), null, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Keeps the list order, so equality assertions on the returned titles also check channel
     * order.
     */
    static List<String> titles(List<ChannelItem> channels) {
        List<String> titles = new ArrayList<>();
        for (ChannelItem c : channels) titles.add(c.getTitle());
        return titles;
    }

    /**
     * Searches the whole catalogue rather than the current group; fail throws, so the trailing
     * return null is never reached.
     */
    static ChannelItem byTitle(String title) {
        for (ChannelItem c : ChannelsManager.shared().getChannels()) {
            if (c.getTitle().equals(title)) return c;
        }
        fail("no channel " + title);
        return null;
    }

    @Test
    public void m3uFileLoadsIntoTheCatalogue() throws Exception {
        assertTrue(loadFile(M3U).success);
        // getChannelsStart runs after the load and before getChannels is read; every test here
        // that checks the catalogue follows this order.
        ChannelsManager.shared().getChannelsStart("test");

        List<ChannelItem> channels = ChannelsManager.shared().getChannels();
        // Channels keep the order of the M3U file, not an order sorted by group or name.
        assertEquals(List.of("First News", "City Sport", "World Report"), titles(channels));
        ChannelItem first = byTitle("First News");
        assertEquals("News", first.getGroup());
        assertEquals("http://s1.example/101/mpegts", first.getUrl());
        // The tvg-id attribute "101" becomes the integer id 101.
        assertEquals(101, first.getId());
        assertEquals(3, first.getCatchupDays());

        List<String> groups = new ArrayList<>();
        for (GroupItem g : ChannelsManager.shared().getAllGroups()) groups.add(g.getTitle());
        // containsAll is used because the built-in favourites and recents groups sit beside the
        // playlist groups; the message prints the actual group list on failure.
        assertTrue(groups.toString(), groups.containsAll(List.of("favorites_channels", "recent_channels", "News", "Sport")));

        // getChannelsByGroup fills getCurrentChannels, which keeps file order within the group.
        ChannelsManager.shared().getChannelsByGroup("News");
        assertEquals(List.of("First News", "World Report"), titles(ChannelsManager.shared().getCurrentChannels()));
    }

    @Test
    public void aStreamWithoutAChannelNumberLeavesTheOtherChannels() throws Exception {
        // The middle entry's URL has no numeric path segment, unlike its neighbours; the test
        // expects only that entry to be dropped.
        String withRadio = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"101\" group-title=\"News\",First News\n"
                + "http://s1.example/101/mpegts\n"
                + "#EXTINF:-1 tvg-id=\"104\" group-title=\"Radio\",City Radio\n"
                + "http://s1.example/radio/live.mp3\n"
                + "#EXTINF:-1 tvg-id=\"103\" group-title=\"News\",World Report\n"
                + "http://s1.example/103/mpegts\n";
        assertTrue(loadFile(withRadio).success);
        ChannelsManager.shared().getChannelsStart("test");
        assertEquals(List.of("First News", "World Report"), titles(ChannelsManager.shared().getChannels()));
    }

    @Test
    public void aMissingOrEmptyPlaylistFileKeepsTheCatalogue() throws Exception {
        // A successful first load sets a three-channel baseline, which the failed loads below must
        // leave unchanged.
        assertTrue(loadFile(M3U).success);
        ChannelsManager.shared().getChannelsStart("test");

        AtomicReference<ChannelsManager.FetchResult> missing = new AtomicReference<>();
        // A path to a file that does not exist yields a result with success false.
        ChannelsManager.shared().fetchChannels(new PlaylistImportGate.Source("file",
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.m3u").getPath()), null, missing::set);
        await(() -> missing.get() != null);
        assertFalse(missing.get().success);

        // A file with only the header and a comment line has no entries, so the load also reports
        // failure.
        assertFalse(loadFile("#EXTM3U\n# nothing here\n").success);
        ChannelsManager.shared().getChannelsStart("test");
        // After both failed loads, rebuilding with getChannelsStart still gives the three channels
        // from the first load.
        assertEquals(3, ChannelsManager.shared().getChannels().size());
    }

    @Test
    public void withoutAServerConfigTheBuiltInAddressesAreUsed() {
        // Sets the ott_id preference that fills the {ottId} placeholder in the default URL below.
        Utils.putStringPref("ott_id", "DEMO0001");
        // With no server config, the default template comes back as the only URL, with {ottId}
        // replaced: ".../p/{ottId}/playlist.m3u" becomes ".../p/DEMO0001/playlist.m3u".
        List<String> urls = Project.getProject().getConfigManager().getUrls("playlist_domain_current",
                "http://playlist.example/iptv/p/{ottId}/playlist.m3u", "Playlist");
        assertEquals(List.of("http://playlist.example/iptv/p/DEMO0001/playlist.m3u"), urls);
        // With no config there are no stream domains at all.
        assertTrue(Project.getProject().getConfigManager().getStreamDomains().isEmpty());
    }

    @Test
    public void catalogueGroupsFavouritesHiddenAndNumbers() throws Exception {
        assertTrue(loadFile(M3U).success);
        ChannelsManager manager = ChannelsManager.shared();
        manager.getChannelsStart("test");

        // Favourites: a toggle flips the flag; the favourites group holds just that channel.
        ChannelItem sport = byTitle("City Sport");
        // The toggle returns the changed channel, so its flag can be checked without a second
        // lookup.
        assertTrue(manager.setFavoriteChannelAll(sport.getId()).isFavorite());
        manager.getChannelsByGroup("favorites_channels");
        assertEquals(List.of("City Sport"), titles(manager.getCurrentChannels()));

        // The current channel is kept and goes into the history and the recents group.
        manager.getChannelsByGroup("News");
        // Position 1 in the News list (First News, World Report) is World Report.
        manager.setCurrentChannelByPos(1);
        assertEquals("World Report", manager.getCurrentChannel().getTitle());
        assertTrue(titles(ChannelHistory.recent()).contains("World Report"));
        manager.getChannelsByGroup("recent_channels");
        assertEquals(List.of("World Report"), titles(manager.getCurrentChannels()));

        // A hidden channel and a hidden group leave the all-channels list.
        Project.getProject().getDBManager().saveChannelShow(byTitle("World Report").getId(), 0);
        Project.getProject().getDBManager().saveGroupShow("Sport", 0);
        manager.getChannelsStart("test");
        manager.getChannelsByGroup("Все каналы");
        // Only First News is left, because World Report is hidden by its channel flag and City
        // Sport by its group flag.
        assertEquals(List.of("First News"), titles(manager.getCurrentChannels()));

        // Numbers follow group order and start at 1.
        manager.ensureChannelNumbers();
        // After ensureChannelNumbers, the first remaining channel gets the UI number "1", and
        // lookup by that string finds a channel.
        assertEquals("1", byTitle("First News").getNumUIStr());
        assertNotNull(manager.getChannelByNumUIStr("1"));
    }

    @Test
    public void aLogLineReachesTheLogsTableTheJournalAndTheOutbox() throws Exception {
        // The log manager is started before logging; the line reaches the Logs table
        // asynchronously, so the table is polled below.
        Project.getProject().getLogManager().start();
        L.log("Test", "it's line one", "Test", true);
        await(() -> logsTableHas("it's line one"));

        // The journal keeps the newline as written. The outbox copy has it replaced by U+21B5, so
        // the entry stays on one line of the outbox file.
        ErrorLog.write(Utils.getDateTimeNowStrForLogs(), "broken\nline");
        String journal = new String(Files.readAllBytes(new File(ErrorLog.path()).toPath()), StandardCharsets.UTF_8);
        assertTrue(journal, journal.contains("broken\nline"));
        File outbox = new File(Utils.getAppFilesPath(), "logs/errors-outbox.log");
        String queued = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
        assertTrue(queued, queued.contains("broken\u21B5line"));

        // With sending off nothing more is queued.
        DiagReporter.setEnabled(false);
        DiagReporter.enqueue("t", "not sent");
        assertFalse(new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8).contains("not sent"));
    }

    @Test
    public void aLogRowWithQuotesIsUploadedAsAValidJsonRecord() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The row text holds double quotes, which must be escaped when the row is sent as JSON.
        Project.getProject().getDatabase().executeSQL(
                "INSERT INTO Logs (time, text) VALUES ('12:00', 'Player | title = \"Morning News\"')");
        // Without a server config the upload goes to the built-in http address: a loopback proxy takes it.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // StringBuffer synchronises its appends, because the handler runs on the server's thread
        // while the test thread reads the text.
        StringBuffer uploaded = new StringBuffer();
        host.createContext("/api/android/upload_log", exchange -> {
            uploaded.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        host.start();
        ProxySelector provider = ProxySelector.getDefault();
        // Every connection made through the default ProxySelector is routed to the loopback
        // server, so an upload aimed at the plain http address reaches this handler.
        ProxySelector.setDefault(ProxySelector.of(host.getAddress()));
        try {
            Project.getProject().getLogManager().start();
            await(() -> uploaded.toString().contains("Morning News"));
        } finally {
            // The previous selector is restored in finally, so later tests in the same JVM are not
            // proxied.
            ProxySelector.setDefault(provider);
            host.stop(0);
        }
        // The body is split into lines, and the first line holding the title is taken as the
        // record.
        String record = uploaded.toString().lines().filter(l -> l.contains("Morning News")).findFirst().get();
        // The record ends with one extra character that is removed before parsing. The message
        // joins time and text with " | ": "12:00" and "Player | title = ..." give "12:00 | Player
        // | title = ...".
        assertEquals("12:00 | Player | title = \"Morning News\"",
                new JSONObject(record.substring(0, record.length() - 1)).getString("message"));
    }

    @Test
    public void aSyncedRecentFilmKeepsTheApostropheInItsTitle() throws Exception {
        // The title contains a single quote, the character that delimits SQL string literals.
        JSONObject film = new JSONObject().put("id", 7001).put("title", "Ocean's Eleven")
                .put("updated_at", 1000L).put("dt_ms", 1000L);
        Project.getProject().getAPIManager().saveRecentFilms(
                new JSONObject().put("recent_films", new JSONArray().put(film)));
        Cursor c = Project.getProject().getDatabase().getCursor("SELECT title FROM RecentFilms WHERE id=7001");
        assertNotNull(c);
        try {
            // Column 0 is read without a move call, so the cursor is used as getCursor positions
            // it, as logsTableHas also does.
            assertEquals(1, c.getCount());
            assertEquals("Ocean's Eleven", c.getString(0));
        } finally {
            c.close();
        }
    }

    /**
     * Scans every Logs row for the text and returns false for a null cursor or an empty table. The
     * do-while reads the current row before moving, so the first row is checked, and finally
     * closes the cursor on every path.
     */
    static boolean logsTableHas(String text) {
        Cursor c = Project.getProject().getDatabase().getCursor("SELECT text FROM Logs");
        if (c == null) return false;
        try {
            if (c.getCount() == 0) return false;
            do {
                // Rows with null text are skipped rather than dereferenced.
                if (c.getString(0) != null && c.getString(0).contains(text)) return true;
            } while (c.moveToNext());
            return false;
        } finally {
            c.close();
        }
    }
}
