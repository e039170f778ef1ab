package com.velmevik.ui.activities.main.settings.drawer;

import static org.junit.Assert.assertTrue;

import com.velmevik.main.Utils;
import com.velmevik.main.managers.PlaylistMaintenanceCoordinator;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Settings › Update now on a device that already has the guide: the guide is downloaded again and its row finishes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class GuideUpdateTest {

    @Test
    public void updateNowDownloadsTheGuideAgainAndFinishes() throws Exception {
        Program.watching();
        MainActivity activity = Program.start();
        // The start has downloaded the guide and kept the archive's stamp.
        assertTrue(Program.waitFor(() -> !Utils.isEmpty(Utils.getStringPref("epg_archive_stamp"))));
        Field field = MainActivity.class.getDeclaredField("settingsPages");
        field.setAccessible(true);
        SettingsPreferencePages pages = (SettingsPreferencePages) field.get(activity);

        assertTrue(pages.execute(SettingsCatalog.Action.PLAYLIST_MAINTENANCE, 0, 0));
        PlaylistMaintenanceCoordinator update = PlaylistMaintenanceCoordinator.shared();
        assertTrue(Program.waitFor(() -> update.snapshot().stage == PlaylistMaintenanceCoordinator.Stage.GUIDE_DOWNLOAD));
        assertTrue(Program.waitFor(() -> update.snapshot().stage == PlaylistMaintenanceCoordinator.Stage.DONE));
    }
}
