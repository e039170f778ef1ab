/*
 * Runs LibraryManager under Robolectric with the television qualifier against a generated catalog
 * file of 40 titles, enough for one full page of 36 and a second page of 4. searchByFile has
 * already delivered its first page by the time it returns, while nextContent answers later, so the
 * test clears the shared reference and polls with Program.waitFor. The two tests that start
 * MainActivity first wait until the config manager resolves the Library URL to a /library/ path,
 * and only then call loadBaseCatalog or LibraryContentVersionCheck.check. The last test reads the
 * settings the check writes through the DB manager and compares the cache version from before
 * start.
 */
package com.velmevik.main.managers.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmevik.main.Project;
import com.velmevik.main.managers.library.objects.Items;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** Paging of the library catalog and the hourly content version check (job 10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LibraryManagerTest {

    private static File catalogOf40Titles() throws IOException {
        StringBuilder xml = new StringBuilder("<catalog><items>");
        // Items are numbered from 1, so the second page must begin with "Title 37", the first
        // title after the 36 on page one.
        for (int i = 1; i <= 40; i++) {
            xml.append("<item><id>").append(i).append("</id><name>Title ").append(i).append("</name></item>");
        }
        File file = File.createTempFile("catalog", ".xml");
        Files.write(file.toPath(), xml.append("</items></catalog>").toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void catalogPagesHold36Items() throws Exception {
        File file = catalogOf40Titles();
        AtomicReference<Items> page = new AtomicReference<>();
        LibraryManager manager = LibraryManager.shared();
        manager.searchByFile(file.getPath(), (filter, items, categories, ex) -> page.set(items), 0);
        // No wait is needed here: the callback has already stored the first page.
        assertEquals(36, page.get().getCount());
        // Clearing the reference lets waitFor see only the callback for the next page, not the
        // first page that is still stored.
        page.set(null);
        manager.nextContent(0, (filter, items, categories, ex) -> page.set(items));
        assertTrue(Program.waitFor(() -> page.get() != null));
        // 40 titles minus the 36 already shown leaves 4.
        assertEquals(4, page.get().getCount());
        assertEquals("Title 37", page.get().getItems().get(0).getName());
    }

    @Test
    public void theHourlyBaseCatalogLoadLeavesPagingOnTheOpenList() throws Exception {
        // Sign-in comes before start, and the config wait follows, because loadBaseCatalog is only
        // called once the Library URL resolves to a /library/ path.
        Program.signedIn("DEMO0001");
        assertTrue(Program.start() != null);
        assertTrue(Program.waitFor(() -> Project.getProject().getConfigManager()
                .getUrlByDefaultDomain("https://none.example/{ottId}", "Library").contains("/library/")));
        File file = catalogOf40Titles();
        AtomicReference<Items> page = new AtomicReference<>();
        LibraryManager manager = LibraryManager.shared();
        manager.searchByFile(file.getPath(), (filter, items, categories, ex) -> page.set(items), 0);
        assertEquals(36, page.get().getCount());
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        // loadBaseCatalog reports its outcome as a Boolean; null means it has not answered yet,
        // and the test then expects true.
        manager.loadBaseCatalog(loaded::set);
        assertTrue(Program.waitFor(() -> loaded.get() != null));
        assertTrue(loaded.get());
        page.set(null);
        // Paging after the base catalog load still continues the list opened by searchByFile: it
        // yields the 4 remaining titles starting at "Title 37".
        manager.nextContent(36, (filter, items, categories, ex) -> page.set(items));
        assertTrue(Program.waitFor(() -> page.get() != null));
        assertEquals(4, page.get().getCount());
        assertEquals("Title 37", page.get().getItems().get(0).getName());
    }

    @Test
    public void job10ContentVersionReloadsTheBaseCatalogAndIsStored() {
        Program.signedIn("DEMO0001");
        // Read before the activity starts, so the comparison after the check sees any version
        // change the start or the check makes.
        String before = LibraryCache.currentVersion();
        MainActivity activity = Program.start();
        assertTrue(activity != null);
        // the maintenance tick that comes once the provider's config is known
        assertTrue(Program.waitFor(() -> Project.getProject().getConfigManager()
                .getUrlByDefaultDomain("https://none.example/{ottId}", "Library").contains("/library/")));
        LibraryContentVersionCheck.check();
        // The check finishes in the background; a non-empty stored content version is the sign
        // that it has run.
        assertTrue(Program.waitFor(() -> !com.velmevik.main.Utils.isEmpty(Project.getProject().getDBManager().getSettingsValue("media_library_content_version"))));
        assertEquals("5", Project.getProject().getDBManager().getSettingsValue("media_library_cinema_count"));
        // Besides the version, the check stores a cinema count and publishes a base catalog file
        // whose path the manager keeps.
        assertFalse("caches were cleared under a new version", before.equals(LibraryCache.currentVersion()));
        assertTrue(new File(LibraryManager.shared().lastPublishedBaseCatalogPath()).exists());
    }
}
