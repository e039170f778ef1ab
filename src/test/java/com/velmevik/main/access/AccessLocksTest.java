/*
 * Checks the access locks under Robolectric with the television qualifier: the settings lock, the
 * library lock and its PIN check, the favourite-toggle policy, the exit lock on a running
 * MainActivity, and how passwords appear in logs. Most tests call static policy methods directly,
 * while the exit test starts the program and waits for its screen. AccessSettings.createMainPin
 * sets the PIN that the locks depend on.
 */
package com.velmevik.main.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmevik.main.Project;
import com.velmevik.main.lifecycle.AppVisibility;
import com.velmevik.main.managers.DBManager;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.home.ExitLock;
import com.velmevik.ui.activities.main.settings.AccessSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: the settings lock, the library lock, favourites of locked channels, and what the logs show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class AccessLocksTest {

    @Test
    public void settingsLockAsksTheMainPinOncePerSession() {
        DBManager db = Project.getProject().getDBManager();
        SettingsLock.setEnabled(true);
        // An enabled lock still asks for nothing while no main PIN exists.
        assertFalse("no PIN, nothing to ask", SettingsLock.needsCode());
        AccessSettings.createMainPin("4321");
        AccessSettings.clearSessionVerified();
        assertTrue(SettingsLock.needsCode());
        // Recording the verification time counts as entered for this session, so the lock stops
        // asking.
        db.setPasswordMainTime();
        assertFalse(SettingsLock.needsCode());
        SettingsLock.toggle();
        assertFalse(SettingsLock.isEnabled());
    }

    @Test
    public void libraryLockRestrictsOnlyWithAnAgeLimitAndArmsOnLeaving() {
        // Restriction needs a true first argument and an age value other than "age_limit_disable";
        // null behaves like false.
        assertTrue(LibraryLock.restricted(true, "age_3"));
        assertFalse(LibraryLock.restricted(true, "age_limit_disable"));
        assertFalse(LibraryLock.restricted(false, "age_3"));
        assertFalse(LibraryLock.restricted(null, "age_3"));

        AccessSettings.createMainPin("4321");
        // Leaving with the app still visible does not arm the lock. Going to the background arms
        // it and sets the database flag.
        assertFalse(LibraryLock.armsLock(AppVisibility.Exit.VISIBLE));
        assertFalse(Project.getProject().getDBManager().isNeedLibraryLock());
        assertTrue(LibraryLock.armsLock(AppVisibility.Exit.BACKGROUND));
        assertTrue(Project.getProject().getDBManager().isNeedLibraryLock());
        // An empty code is rejected, and the PIN created above is accepted.
        assertFalse(LibraryLockSession.accepted(""));
        assertTrue(LibraryLockSession.accepted("4321"));
    }

    @Test
    public void favouriteOfALockedChannelAsksThePinFirst() {
        assertEquals(FavoriteTogglePolicy.Result.ASK_PASSWORD, FavoriteTogglePolicy.decide(true, true, true, false));
        // Changing only the third argument from true to false turns ASK_PASSWORD into ADDED.
        assertEquals(FavoriteTogglePolicy.Result.ADDED, FavoriteTogglePolicy.decide(true, true, false, false));
        assertEquals(FavoriteTogglePolicy.Result.REMOVED, FavoriteTogglePolicy.decide(true, false, true, true));
        // An id with no matching channel gives NOT_FOUND.
        assertEquals(FavoriteTogglePolicy.Result.NOT_FOUND, FavoriteToggle.run(987654, "Missing"));
    }

    @Test
    public void exitLockAsksThePinBeforeClosing() {
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) != null));
        BaseFragment screen = (BaseFragment) Program.screen(activity);
        ExitLock.setEnabled(true);
        // Without a PIN the exit request is ignored. With a PIN the password dialog appears and
        // the activity stays open, and with the lock disabled the activity finishes.
        screen.exitAppWithLock();
        assertFalse("no PIN: the request is ignored", activity.isFinishing());
        AccessSettings.createMainPin("4321");
        screen.exitAppWithLock();
        assertTrue(Program.waitFor(() -> Program.showing(activity, "PasswordDlgFragment")));
        assertFalse(activity.isFinishing());
        ExitLock.setEnabled(false);
        screen.exitAppWithLock();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordsNeverReachTheLog() {
        // Only the status word is logged: "empty" for null and "set" for a PIN, never the PIN
        // itself.
        assertEquals("empty", PasswordLogStatus.of(null));
        assertEquals("set", PasswordLogStatus.of("4321"));
    }
}
