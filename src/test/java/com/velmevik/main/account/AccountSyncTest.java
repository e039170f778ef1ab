package com.velmevik.main.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.stubs.provider.Phone;
import com.velmevik.ui.activities.main.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Job 10: on a running program that already plays the provider's playlist, the account is paired by
 * its code, synced from the portal stand-in (its first playlist becomes the main one, its list hides
 * a group), then unlinked and paired again (the same playlist becomes the main one again).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void pairedDeviceSyncsItsProfileAndUnlinks() throws Exception {
        Program.signedIn("DEMO0001");
        SetupWizard.markDone();
        Program.start();
        assertTrue(waitFor(() -> ChannelsManager.shared().getChannels().size() == 5));
        AccountClient client = new AccountClient();
        AccountWire.PairStart start = client.pairStart("Test TV", "tv", "1.0");
        assertNotNull(start);
        assertTrue(start.getUrl().endsWith("?pair=" + start.getPair()));
        assertTrue(client.pairPoll(start) instanceof AccountWire.Poll.Waiting);

        Phone.pair(start.getCode(), "viewer@account.example");
        AccountWire.Poll.Linked linked = (AccountWire.Poll.Linked) client.pairPoll(start);
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        store.link(linked.getDeviceId(), linked.getToken());
        assertTrue(AccountSync.isLinked());

        AccountSync.syncNow();
        assertTrue(waitFor(() -> "viewer@account.example".equals(AccountSync.email())));
        assertEquals("Test TV", AccountSync.deviceName());
        // The same link the program already loaded: its saved Last-Modified must not turn the handover into a 304.
        assertTrue(waitFor(() -> "pl-link-01".equals(store.syncState().getMainPlaylistId())));
        assertEquals(PlaylistSource.Kind.LINK, PlaylistSource.kind());
        assertTrue(waitFor(() -> ChannelsManager.shared().getChannels().size() == 4));

        String token = store.getToken();
        AccountSync.unlink(null);
        assertTrue(waitFor(() -> !AccountSync.isLinked()));
        assertFalse(store.getLinked());
        assertTrue(client.config(token, null) instanceof AccountClient.ConfigResult.Unlinked);

        // Linked again: the same playlist link is handed over as the main one again.
        start = client.pairStart("Test TV", "tv", "1.0");
        Phone.pair(start.getCode(), "viewer@account.example");
        linked = (AccountWire.Poll.Linked) client.pairPoll(start);
        store.link(linked.getDeviceId(), linked.getToken());
        AccountSync.syncNow();
        assertTrue(waitFor(() -> "pl-link-01".equals(store.syncState().getMainPlaylistId())));
    }
}
