package com.velmevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
}
