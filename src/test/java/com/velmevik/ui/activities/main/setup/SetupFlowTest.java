/*
 * Tests the setup screens after an import and the path from loading channels to live TV. Two tests
 * start the whole program on TV resources and drive it with keys and clicks. The other two drive
 * NicePlayerImportController directly through a fake gateway backed by array cells, so each test
 * can read the lock and the saved PIN after the flow.
 */
package com.velmevik.ui.activities.main.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.velmevik.R;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.home.LoginChoiceFragment;
import com.velmevik.ui.activities.main.playlist.VideoFragment;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsLoadingFragment;
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerFlowPolicy;
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerImportController;
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerImportGateway;
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerTvPostImportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 6 and 7: the screens after an import, and channels loading into the setup wizard and live TV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class SetupFlowTest {

    @Test
    public void postImportTourThenFinishMarksOnboardingDone() {
        // A first run starts at the login choice; the wizard is then begun and the post-import
        // screen shown.
        Program.firstRun();
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof LoginChoiceFragment));
        SetupWizard.begin(false);
        activity.changeFragment(NicePlayerTvPostImportFragment.newInstance(true, false), "NicePlayerTvPostImportFragment");
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof NicePlayerTvPostImportFragment));
        // Two center presses step through the tour and finish it, which marks the wizard done.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(SetupWizard.done());
    }

    /** PIN create and repeat lock the adult groups; a repeat that does not match keeps asking. */
    @Test
    public void adultLockNeedsTheSamePinTwice() {
        // One-element arrays act as mutable cells that the anonymous gateway reads and writes.
        boolean[] locked = {false};
        String[] saved = {null};
        NicePlayerImportController controller = new NicePlayerImportController(adultGroups(locked, saved),
                NicePlayerFlowPolicy.Screen.ADULT_CHOICE, 0);
        controller.activateAdultChoice();
        assertEquals(NicePlayerFlowPolicy.Screen.PIN_CREATE, controller.getScreen());
        // The fourth digit moves on to the repeat screen with no separate submit.
        for (int d : new int[] {1, 2, 3, 4}) controller.submitPinDigit(d);
        assertEquals(NicePlayerFlowPolicy.Screen.PIN_REPEAT, controller.getScreen());
        // A repeat of 1235 does not match, so nothing is locked and the repeat keeps asking.
        for (int d : new int[] {1, 2, 3, 5}) controller.submitPinDigit(d);
        assertFalse(locked[0]);
        // The matching repeat saves 1234, locks the groups and reaches PROTECTED.
        for (int d : new int[] {1, 2, 3, 4}) controller.submitPinDigit(d);
        assertEquals(NicePlayerFlowPolicy.Screen.PROTECTED, controller.getScreen());
        assertEquals("1234", saved[0]);
        assertTrue(locked[0]);
    }

    /** Adult groups already locked: the flow starts at the tour, and back leaves without the adult question. */
    @Test
    public void backFromTheTourLeavesWhenTheAdultGroupsWereAlreadyLocked() {
        NicePlayerImportGateway gateway = adultGroups(new boolean[] {true}, new String[] {"1234"});
        NicePlayerImportController controller = new NicePlayerImportController(gateway,
                NicePlayerFlowPolicy.initialScreen(gateway.hasAdultGroups(), gateway.isLocked()), 0);
        assertEquals(NicePlayerFlowPolicy.Screen.TOUR, controller.getScreen());
        // back returns true for leaving, and the screen stays TOUR without going to the adult
        // question.
        assertTrue(controller.back());
        assertEquals(NicePlayerFlowPolicy.Screen.TOUR, controller.getScreen());
    }

    /** A gateway with adult groups, whose lock and PIN live in the given cells. */
    private static NicePlayerImportGateway adultGroups(boolean[] locked, String[] saved) {
        return new NicePlayerImportGateway() {
            public boolean hasAdultGroups() { return true; }
            public boolean isLocked() { return locked[0]; }
            public void lock() { locked[0] = true; }
            public void unlock() { locked[0] = false; }
            public boolean hasMainPin() { return saved[0] != null; }
            public boolean createMainPin(String pin) { saved[0] = pin; return true; }
            public int channelCount() { return 1; }
            public void markOnboardingDone() { }
        };
    }

    @Test
    public void channelsLoadThenTheWizardThenLiveTv() {
        // Signing in and beginning the wizard happen before start, so the first load runs inside
        // the onboarding.
        Program.signedIn("DEMO0001");
        SetupWizard.begin(false);
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsLoadingFragment
                && !ChannelsManager.shared().getChannels().isEmpty()));
        // While onboarding, a finished load waits for Continue.
        assertTrue(Program.waitFor(() -> {
            Fragment screen = Program.screen(activity);
            if (screen instanceof ChannelsLoadingFragment) {
                screen.requireView().findViewById(R.id.primaryTv_ChannelsLoadingFrag).performClick();
            }
            return screen instanceof SetupWizardFragment || screen instanceof ControlsFragment;
        }));
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ControlsFragment));
        // Skipping the controls leads to the finish screen, and Start leads to live TV with the
        // wizard done.
        Program.screen(activity).requireView().findViewById(R.id.skipBtn_ControlsFrag).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof SetupFinishFragment));
        Program.screen(activity).requireView().findViewById(R.id.startBtn_SetupFinish).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof VideoFragment));
        assertTrue(SetupWizard.done());
    }
}
