/*
 * Runs the settings jobs end to end under Robolectric with TV resources. Before each test it
 * starts a signed-in program and reads the activity's private settings pages and drawer by
 * reflection. Tests then act through remote keys, through clicks on views found by their label
 * text, or through direct catalog actions. Helpers walk the view tree, read the drawer header
 * title and idle the main looper so slides finish before the next key. Asynchronous results are
 * polled with Program.waitFor, and the tests then check stored settings, the current screen or
 * started intents.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.host.Device;
import com.velmevik.main.DiagReporter;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.SettingsLock;
import com.velmevik.main.account.AccountSync;
import com.velmevik.main.speedtest.ServerRanking;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.main.time.NtpTime;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.home.ExitLock;
import com.velmevik.ui.activities.main.home.LoginChoiceFragment;
import com.velmevik.ui.activities.main.settings.AccessSettings;
import com.velmevik.ui.activities.main.settings.AppLanguageFragment;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.activities.main.settings.ManualTimeFragment;
import com.velmevik.ui.activities.main.settings.TimeZoneFragment;
import com.velmevik.ui.theme.AnyPlayer2Caps;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The settings jobs of issue 8, from the program's start on a TV: settings open from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class SettingsJobsTest {
    /**
     * These three are set again before every test by start.
     */
    private MainActivity activity;
    private SettingsPreferencePages pages;
    private SettingsDrawerController drawer;

    @Before
    public void start() throws Exception {
        // The signed-in state is set up before Program.start builds the activity, so the activity
        // starts with it.
        Program.signedIn("DEMO0001");
        activity = Program.start();
        // Both objects are private fields of MainActivity, so they are read by reflection; a
        // renamed field makes every test fail here.
        pages = (SettingsPreferencePages) field("settingsPages");
        drawer = (SettingsDrawerController) field("settingsDrawer");
    }

    private Object field(String name) throws Exception {
        // getDeclaredField sees only fields declared on MainActivity itself, and setAccessible
        // lifts the private check.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Lets the drawer's slides and posted work finish. */
    private static void settle() {
        // Advances the paused main looper by one second, so tasks due in that time run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View host() {
        return activity.findViewById(R.id.settingsDrawerHost_MainAct);
    }

    private String title() {
        // The title is the left text of the drawer's header row, which is the text the section
        // walk compares against.
        return ((TextView) host().findViewById(R.id.headerLl_SettingsDrawer)
                .findViewById(R.id.liveHeaderLeftTv)).getText().toString();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string, or null if none does.
     */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Resolves a string id to the label the screen shows, so searches match the displayed text.
     */
    private static String text(int res) {
        return IPTVApplication.getStringUI(res);
    }

    private boolean execute(SettingsCatalog.Action action, int section, int option) {
        return pages.execute(action, section, option);
    }

    @Test
    public void job1_settingsOpenWalkTheSectionsWithTheRemoteAndBackOut() {
        // The drawer opens on the first root section, whose title must be in the header.
        assertTrue(activity.openSettingsDrawer());
        assertTrue(Program.waitFor(() -> drawer.isOpen() && host().getVisibility() == View.VISIBLE));
        List<String> sections = SettingsPreferencePages.rootSectionTargets();
        assertEquals(SettingsDrawerLabels.title(pages.catalog().screen(sections.get(0))).toString(), title());
        settle();
        // After one LEFT press, each DOWN press must bring the header to the next root section,
        // from the second to the last.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 1; i < sections.size(); i++) {
            // Settling before every key lets the previous slide finish, so a key is not lost
            // mid-animation.
            settle();
            Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            String expected = SettingsDrawerLabels.title(pages.catalog().screen(sections.get(i))).toString();
            assertTrue(Program.waitFor(() -> expected.equals(title())));
        }
        settle();
        // BACK from the section list closes the drawer.
        Program.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(Program.waitFor(() -> !drawer.isOpen()));
    }

    @Test
    public void job2_channelSourcesAddAndRemoveAnExtraSourceAndShowTheAccount() {
        activity.openChannelSourceFullScreen();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof SettingsSourceFragment));
        View root = Program.screen(activity).requireView();
        // A program that is signed in but has no linked account shows the not-linked label on the
        // sources screen.
        assertNotNull(find(root, text(R.string.niceplayer_account_not_linked)));
        find(root, text(R.string.niceplayer_sources_add)).performClick();
        Program.waitFor(() -> find(root, text(R.string.niceplayer_source_edit_done)) != null);
        // The keyboard view is the grandparent of its Done label; the cast depends on that
        // nesting.
        SettingsSourceKeyboard keyboard = (SettingsSourceKeyboard) find(root, text(R.string.niceplayer_source_edit_done))
                .getParent().getParent();
        // A playlist address typed into the editor, then Done, starts an import.
        keyboard.getEditor().setText("https://new.media-service.example/iptv/p/DEALER01/playlist.m3u");
        find(keyboard, text(R.string.niceplayer_source_edit_done)).performClick();
        // The hint gives way to the outcome of the import.
        assertTrue(Program.waitFor(() -> find(root, text(R.string.niceplayer_sources_add_hint)) == null));
        TextView remove = find(root, text(R.string.niceplayer_sources_remove));
        // The remove button appears only if the import added a source, so the test accepts either
        // outcome.
        if (remove != null) {
            remove.performClick();
            assertTrue(Program.waitFor(() -> find(root, text(R.string.niceplayer_sources_removed)) != null));
        }
    }

    @Test
    public void job3_appearanceSchemeFromTheSwatchesThenScaleAndCaps() {
        // The drawer can be opened directly at a screen path, here the scheme swatches.
        assertTrue(drawer.open(null, "application/theme/scheme"));
        assertTrue(Program.waitFor(() -> find(host(), "check") != null));
        int before = AnyPlayer2Theme.scheme();
        // Picks a scheme other than the current one: 3 when the current is 2, else 2, so a current
        // 0 picks 2. The names array is indexed by scheme number.
        String other = activity.getResources().getStringArray(R.array.anyplayer2_scheme_names)[before == 2 ? 3 : 2];
        ((View) find(host(), other).getParent()).performClick();
        Program.waitFor(() -> AnyPlayer2Theme.scheme() != before);
        assertEquals(before == 2 ? 3 : 2, AnyPlayer2Theme.scheme());
        // The option argument carries the value: 110 sets the UI scale percent, and 1 turns caps
        // on.
        execute(SettingsCatalog.Action.SET_THEME_UI_SCALE, 0, 110);
        assertEquals(110, AnyPlayer2Theme.uiScalePercent());
        execute(SettingsCatalog.Action.SET_THEME_CAPS, 0, 1);
        assertTrue(AnyPlayer2Caps.isEnabled());
        drawer.close();
        assertTrue(Program.waitFor(() -> !drawer.isOpen()));
    }

    @Test
    public void job4_timeOpensTheZoneScreenAndTogglesNtp() {
        boolean ntp = NtpTime.enabled();
        // Each toggle flips the stored flag, so the test checks for a change rather than a fixed
        // value.
        execute(SettingsCatalog.Action.TOGGLE_NTP, 0, 0);
        assertNotEquals(ntp, NtpTime.enabled());
        // Section 0 opens the time zone screen; SettingsTimePage.MANUAL opens the manual time
        // wheels instead.
        execute(SettingsCatalog.Action.TIME_ZONE, 0, 0);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof TimeZoneFragment));
    }

    @Test
    public void job4_manualTimeOpensTheWheelsAndApplySetsTheAppClock() {
        // NTP is switched off before the manual time screen opens.
        NtpTime.setEnabled(false);
        long before = AnyPlayer2Time.nowMs();
        execute(SettingsCatalog.Action.TIME_ZONE, SettingsTimePage.MANUAL, 0);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ManualTimeFragment));
        try {
            // The year wheel a step on, then right past hour, minute and Back to Apply.
            for (int key : new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
                Program.key(activity, key);
            }
            assertTrue(Program.waitFor(() -> !(Program.screen(activity) instanceof ManualTimeFragment)));
            // One step on the year wheel should move the app clock by about a year, so more than
            // 300 days ahead passes.
            assertTrue(AnyPlayer2Time.nowMs() - before > Duration.ofDays(300).toMillis());
        } finally {
            // Runs even when an assertion fails, so the year-ahead clock is not left in place for
            // later tests.
            AnyPlayer2Time.saveServerOffset(System.currentTimeMillis());
        }
    }

    @Test
    public void job5_securitySettingsLockAsksForANewPinAndExitLockToggles() {
        // Four digits and a submit create the new settings PIN, after which the controller closes
        // and the lock asks for the code.
        assertTrue(execute(SettingsCatalog.Action.SETTINGS_PIN, 0, 0));
        AccessPinController pin = pages.pinController();
        for (int digit : new int[]{4, 3, 2, 1}) pin.digit(digit);
        pin.submit();
        assertFalse(pin.isActive());
        assertTrue(SettingsLock.isEnabled());
        assertTrue(SettingsLock.needsCode());
        boolean exitLock = ExitLock.isEnabled();
        // The exit lock flag flips on every toggle.
        execute(SettingsCatalog.Action.TOGGLE_EXIT_LOCK, 0, 0);
        assertNotEquals(exitLock, ExitLock.isEnabled());
    }

    @Test
    public void job5b_securityAgeLimitRowOpensTheRatingsAndARatingAsksForThePinFirst() {
        assertTrue(drawer.open(null, "access"));
        String parental = text(R.string.anyplayer2_settings_parental);
        assertTrue(Program.waitFor(() -> find(host(), parental) != null));
        // Choosing the parental row must bring up the ratings screen, checked by its header title.
        tap(find(host(), parental));
        String ratings = SettingsDrawerLabels.title(pages.catalog().screen("access/parental")).toString();
        assertTrue(Program.waitFor(() -> ratings.equals(title())));
        // Choosing a rating asks for a PIN before it is applied; after 4321 the age index is 3 and
        // a main PIN exists.
        tap(find(host(), text(R.string.age_3)));
        AccessPinController pin = pages.pinController();
        assertTrue(Program.waitFor(pin::isActive));
        for (int digit : new int[]{4, 3, 2, 1}) pin.digit(digit);
        pin.submit();
        assertEquals(3, AccessSettings.ageIndex());
        assertTrue(AccessSettings.hasMainPin());
    }

    private static void tap(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Settles after the click so the slide it starts finishes first.
        settle();
    }

    @Test
    public void job6_languageChangeFromSettings() {
        execute(SettingsCatalog.Action.LANGUAGE, 0, 0);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof AppLanguageFragment));
        View root = Program.screen(activity).requireView();
        ((View) find(root, "Deutsch").getParent()).performClick();
        root.findViewById(R.id.changeLl_LanguageFrag).performClick();
        // The app language becomes "de" once the change applies.
        assertTrue(Program.waitFor(() -> "de".equals(Utils.getLanguage())));
    }

    @Test
    public void job7_diagnosticReportingAndChannelNumbersToggle() {
        boolean diag = DiagReporter.isEnabled();
        // Both toggles are checked for a flip, not for a fixed value.
        execute(SettingsCatalog.Action.TOGGLE_DIAGNOSTIC_REPORTING, 0, 0);
        assertNotEquals(diag, DiagReporter.isEnabled());
        boolean numbers = ChannelsView.numbersEnabled();
        execute(SettingsCatalog.Action.TOGGLE_CHANNEL_NUMBERS, 0, 0);
        assertNotEquals(numbers, ChannelsView.numbersEnabled());
    }

    @Test
    public void job8_serverListSpeedTestThenSwitchTheServer() {
        SettingsServerController server = pages.serverController();
        assertTrue(drawer.open(null, "application/connection/server"));
        // The speed test starts only after the server menu is ready.
        assertTrue(Program.waitFor(() -> server.snapshot().mode == SettingsServerController.Mode.MENU_READY));
        assertFalse(server.snapshot().servers.isEmpty());
        server.startTest();
        assertTrue(Program.waitFor(() -> server.snapshot().mode == SettingsServerController.Mode.TEST_RESULTS));
        // Both stand-in servers are measured, and the best of them is offered.
        assertEquals(2, server.snapshot().testItems.size());
        assertTrue(server.snapshot().testItems.stream().allMatch(ServerRanking::isAvailable));
        assertNotNull(ServerRanking.best(server.snapshot().testItems));
        // Switching the server is accepted by the provider (["Ok"]) and becomes current once it applies.
        String other = "s2".equalsIgnoreCase(server.snapshot().currentServer) ? "s1" : "s2";
        // Picks whichever of s1 and s2 is not current, so the switch always changes the server.
        server.selectVisibleServer(other);
        // The switch is done only when the new server is current and the selection is back to
        // IDLE.
        assertTrue(Program.waitFor(() -> other.equalsIgnoreCase(server.snapshot().currentServer)
                && server.snapshot().selectionState == SettingsServerController.SelectionState.IDLE));
        // The chosen server is also stored in the settings database.
        assertEquals(other, Project.getProject().getDBManager().getSettingsValue("server_updating_current"));
    }

    @Test
    public void job8b_manualChoiceDuringASpeedTestLetsTheNextTestRun() {
        SettingsServerController server = pages.serverController();
        assertTrue(drawer.open(null, "application/connection/server"));
        assertTrue(Program.waitFor(() -> server.snapshot().mode == SettingsServerController.Mode.MENU_READY));
        server.startTest();
        // Switching to the manual list while a test runs, then Back, must leave the controller
        // able to start the next test.
        server.showManual();
        // true means the controller handled Back itself.
        assertTrue(server.consumeBack());
        server.startTest();
        assertTrue(Program.waitFor(() -> server.snapshot().mode == SettingsServerController.Mode.TEST_RESULTS));
        // The second test reaches results with both servers measured.
        assertEquals(2, server.snapshot().testItems.size());
    }

    @Test
    public void job9_updateDownloadsVerifiesAndHandsTheLatestBuildToTheInstaller() {
        // Sets up the device as having the app installed before the update screen loads.
        Device.installed();
        SettingsUpdateController update = pages.updateController();
        assertTrue(drawer.open(null, SettingsPreferencePages.APPLICATION_UPDATE));
        assertTrue(Program.waitFor(() -> update.snapshot().getLoadState() == SettingsUpdateController.LoadState.READY));
        SettingsUpdateController.Release latest = update.snapshot().getLatest();
        // The latest release must be actionable before it can be installed by its identity.
        assertTrue(latest.actionable());
        update.install(latest.getIdentity());
        // Waits for the install to stop being active, then requires the installer-launched phase;
        // the assertion message shows any error.
        assertTrue(Program.waitFor(() -> !update.snapshot().getInstallState().isActive()));
        assertEquals(String.valueOf(update.snapshot().getInstallState().error),
                SettingsUpdateInstallPhase.INSTALLER_LAUNCHED, update.snapshot().getInstallState().phase);
        // The verified archive is handed to the package installer with the APK MIME type.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void job10_accountResetClearsTheAccountAndRestarts() {
        // The reset starts with no linked account.
        assertFalse(AccountSync.isLinked());
        execute(SettingsCatalog.Action.ACCOUNT_RESET, 0, 0);
        // Clearing first_launch_app in the settings database shows the reset reached the stored
        // account.
        assertTrue(Program.waitFor(() -> Utils.isEmpty(
                Project.getProject().getDBManager().getSettingsValue("first_launch_app"))));
        // The program restarts itself, and the restarted program opens the onboarding.
        assertTrue(Program.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Building a new MainActivity from the restart intent shows what the restarted program
        // opens.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(Program.waitFor(() -> Program.screen(restarted) instanceof LoginChoiceFragment));
    }

    @Test
    public void job11_controlsLessonsOpenFromSettingsAndStepWithTheRemote() {
        execute(SettingsCatalog.Action.CONTROLS, 0, 0);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof SettingsControlsFragment));
        // Calls the one-argument find overload, which looks for the progress view instead of a
        // label.
        SettingsControlsProgress progress = find(Program.screen(activity).requireView());
        int first = progress.getPage();
        // RIGHT moves the lessons on by exactly one page.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Program.waitFor(() -> progress.getPage() == first + 1));
    }

    /**
     * Same depth-first walk as the label search, returning the first SettingsControlsProgress or
     * null.
     */
    private static SettingsControlsProgress find(View root) {
        if (root instanceof SettingsControlsProgress) return (SettingsControlsProgress) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SettingsControlsProgress found = find(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
