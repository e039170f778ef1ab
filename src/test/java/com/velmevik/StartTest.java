/*
 * Two start-up tests in a television configuration. The first uses Program's helpers to bring up
 * MainActivity and then waits for its first screen. The second drives StartHost through its text
 * commands, tapping in a sign-in, and polls the screen text until the ready message appears.
 */
package com.velmevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velmevik.host.StartHost;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The program starts: IPTVApplication, then MainActivity with its first screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class StartTest {
    @Test
    public void applicationAndMainActivityComeUp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IPTVApplication);
        MainActivity activity = Program.start();
        assertNotNull(activity.findViewById(R.id.settingsDrawerHost_MainAct));
        assertTrue(Program.waitFor(() -> Program.screen(activity) != null));
    }

    /** The start command's host signs in on a first run and follows the program into the MainActivity it restarts. */
    @Test
    public void theStartCommandSignsInAndShowsTheRestartedProgram() throws Exception {
        StartHost host = new StartHost();
        host.start("tv");
        assertTrue(until(host, "Type the OTT ID"));
        // Each entry is found by its shown text and tapped: the field, then the keys one by one,
        // then the button.
        for (String key : new String[] {"Type the OTT ID", "⇧", "D", "E", "M", "O", "0", "0", "0", "1", "Sign in"}) {
            host.command("tap " + key);
        }
        // The screen dump is the failure message, so a timeout shows where the program stopped.
        assertTrue(host.screen(), until(host, "Channels are ready"));
    }

    /**
     * Checks up to 300 times with a 200 ms wait after each, about a minute in all, and gives false
     * if the text never shows.
     */
    private static boolean until(StartHost host, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (host.screen().contains(text)) return true;
            host.command("wait 200");
        }
        return false;
    }
}
