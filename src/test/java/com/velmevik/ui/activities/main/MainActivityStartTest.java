package com.velmevik.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.velmevik.main.Project;
import com.velmevik.main.start.StartupSyncGate;
import com.velmevik.stubs.provider.Provider;
import com.velmevik.ui.activities.main.dialogs.AppUpdateDlgFragment;
import com.velmevik.ui.activities.main.dialogs.SubscriptionEndDlgFragment;
import com.velmevik.ui.activities.main.dialogs.WrongOttIdDlgFragment;
import com.velmevik.ui.activities.main.home.LoginChoiceFragment;
import com.velmevik.ui.activities.main.home.OttIdFragment;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsLoadingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 1 and 8: the launch, first run or normal start, and the start's refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MainActivityStartTest {

    @Test
    public void firstRunEndsTheStartScreenOnTheLoginChoice() {
        Program.firstRun();
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof LoginChoiceFragment));
        assertEquals(View.GONE, activity.startScreenCl.getVisibility());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void onAPhoneTheFirstRunAsksTheOttIdStraightAway() {
        Program.firstRun();
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof OttIdFragment));
    }

    /** A screen asked for while the program is in the background (HOME) shows on return. */
    @Test
    public void aScreenAskedForInTheBackgroundShowsOnReturn() {
        Program.firstRun();
        Program.fresh();
        Provider.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof LoginChoiceFragment));
        controller.pause().stop();
        activity.changeFragment(new OttIdFragment(), "OttIdFragment");
        controller.restart().resume();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof OttIdFragment));
    }

    @Test
    public void normalStartWithoutChannelsLoadsThePlaylist() {
        Program.signedIn("DEMO0001");
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsLoadingFragment));
    }

    @Test
    public void anUpdateOfferComesBeforeTheSection() {
        Program.signedIn("DEMO0001");
        Project.getProject().getDBManager().setSettingsValue("new_version_notify", "nvn_yes");
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.showing(activity, AppUpdateDlgFragment.TAG)));
        assertFalse(Program.screen(activity) instanceof ChannelsLoadingFragment);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AppUpdateDlgFragment.TAG)).dismiss();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsLoadingFragment));
    }

    @Test
    public void expiredSubscriptionIsShownAndPlaysNothing() {
        Program.signedIn("EXPIRED1");
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.showing(activity, SubscriptionEndDlgFragment.N)));
        assertFalse(Program.screen(activity) instanceof ChannelsLoadingFragment);
    }

    @Test
    public void unknownOttIdAsksToCheckAgain() {
        Program.signedIn("NOSUCH99");
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.showing(activity, WrongOttIdDlgFragment.N)));
    }

    @Test
    public void offlineStartOpensTheCachedSectionOnlyAfterTheFirstRun() {
        assertTrue(StartupSyncGate.canOpenCachedSection(false, "NO INTERNET"));
        assertFalse(StartupSyncGate.canOpenCachedSection(true, "NO INTERNET"));
        assertFalse(StartupSyncGate.canOpenCachedSection(false, "index = list size"));
        // Cached channels that are due for an update are kept when the start is offline.
        assertFalse(StartupSyncGate.needsPlaylistLoading(true, true, true));
        assertTrue(StartupSyncGate.needsPlaylistLoading(false, false, true));
    }

    /** The settings drawer takes the remote first; Back closes it and leaves the screen below. */
    @Test
    public void theDrawerTakesTheKeysBeforeTheScreen() {
        Program.firstRun();
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof LoginChoiceFragment));
        assertTrue(activity.openSettingsDrawer());
        Program.waitFor(() -> activity.settingsDrawerHost.getVisibility() == View.VISIBLE);
        Program.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(Program.waitFor(() -> activity.settingsDrawerHost.getVisibility() != View.VISIBLE));
        assertTrue(Program.screen(activity) instanceof LoginChoiceFragment);
        assertFalse(activity.isFinishing());
    }
}
