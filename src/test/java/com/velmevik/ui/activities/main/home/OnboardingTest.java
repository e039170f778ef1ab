package com.velmevik.ui.activities.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.main.login.OttLoginClient;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.stubs.provider.Phone;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.dialogs.WrongOttIdDlgFragment;
import com.velmevik.ui.activities.main.settings.AppLanguageFragment;
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerTvPostImportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 2 to 5: the first run on a TV, from the language row to a signed-in OTT id or an imported playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class OnboardingTest {

    private MainActivity loginChoice() {
        Program.firstRun();
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof LoginChoiceFragment));
        return activity;
    }

    @Test
    public void languageChipsRetitleTheScreenThenTheOttIdRoute() {
        MainActivity activity = loginChoice();
        LoginChoiceFragment choice = (LoginChoiceFragment) Program.screen(activity);
        android.view.ViewGroup chips = choice.requireView().findViewById(R.id.loginChoiceLangRow);
        TextView title = choice.requireView().findViewById(R.id.setupHeaderTitle);
        chips.getChildAt(2).performClick();
        assertEquals("de", Utils.getLanguage());
        assertEquals("Wie möchten Sie sich anmelden?", title.getText().toString());
        chips.getChildAt(1).performClick();
        assertEquals("How do you want to sign in?", title.getText().toString());
        chips.getChildAt(2).performClick();
        choice.requireView().findViewById(R.id.loginManualCard).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof OttIdFragment));
    }

    @Test
    public void otherLanguagesOpenTheFullList() {
        MainActivity activity = loginChoice();
        android.view.ViewGroup row = Program.screen(activity).requireView().findViewById(R.id.loginChoiceLangRow);
        row.getChildAt(3).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof AppLanguageFragment));
    }

    private OttIdFragment ottIdScreen(MainActivity activity) {
        Program.screen(activity).requireView().findViewById(R.id.loginManualCard).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof OttIdFragment));
        return (OttIdFragment) Program.screen(activity);
    }

    @Test
    public void typedOttIdIsCheckedAcceptedAndTheProgramRestarts() {
        MainActivity activity = loginChoice();
        OttIdFragment ott = ottIdScreen(activity);
        ((EditText) ott.requireView().findViewById(R.id.ottIdEt_OttIdFrag)).setText("DEMO0001");
        ott.requireView().findViewById(R.id.nextBtnTv_OttIdFrag).performClick();
        assertTrue(Program.waitFor(() -> "DEMO0001".equals(Utils.getStringPref("ott_id"))));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(SetupWizard.done());
    }

    @Test
    public void anEmptyOttIdIsRefusedWithoutAsking() {
        MainActivity activity = loginChoice();
        OttIdFragment ott = ottIdScreen(activity);
        ott.requireView().findViewById(R.id.nextBtnTv_OttIdFrag).performClick();
        assertTrue(Program.waitFor(() -> Program.showing(activity, "WrongDlgFragmentNew")));
        assertTrue(Utils.isEmpty(Utils.getStringPref("ott_id")));
    }

    @Test
    public void anUnknownOttIdShowsTheWrongIdDialog() {
        MainActivity activity = loginChoice();
        OttIdFragment ott = ottIdScreen(activity);
        ((EditText) ott.requireView().findViewById(R.id.ottIdEt_OttIdFrag)).setText("NOSUCH99");
        Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        ott.requireView().findViewById(R.id.nextBtnTv_OttIdFrag).performClick();
        assertTrue(Program.waitFor(() -> Program.showing(activity, WrongOttIdDlgFragment.N)));
        assertTrue(Utils.isEmpty(Utils.getStringPref("ott_id")));
    }

    private static OttLoginClient.Session session(Object fragment) throws Exception {
        Field field = fragment.getClass().getDeclaredField("session");
        field.setAccessible(true);
        return (OttLoginClient.Session) field.get(fragment);
    }

    @Test
    public void qrLoginTakesTheOttIdFromThePhone() throws Exception {
        MainActivity activity = loginChoice();
        Program.screen(activity).requireView().findViewById(R.id.loginPhoneCard).performClick();
        assertTrue(Program.waitFor(() -> {
            try {
                return Program.screen(activity) instanceof QrLoginFragment && session(Program.screen(activity)) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        String url = session(Program.screen(activity)).getUrl();
        Thread phone = new Thread(() -> {
            try {
                Phone.login(url, "DEMO0001", "Europe/Berlin");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        phone.start();
        assertTrue(Program.waitFor(() -> "DEMO0001".equals(Utils.getStringPref("ott_id"))));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playlistLinkIsImportedThenThePostImportScreens() {
        MainActivity activity = loginChoice();
        activity.changeFragment(new PlaylistChoiceFragment(), "PlaylistChoiceFragment");
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof PlaylistChoiceFragment));
        android.view.ViewGroup options = Program.screen(activity).requireView().findViewById(R.id.optionsLl_PlaylistChoiceFrag);
        options.getChildAt(0).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof PlaylistLinkFragment));
        PlaylistLinkFragment link = (PlaylistLinkFragment) Program.screen(activity);
        ((EditText) link.requireView().findViewById(R.id.playlistLinkEt)).setText("https://new.media-service.example/iptv/p/DEMO0001/playlist.m3u");
        link.requireView().findViewById(R.id.playlistLinkPrimaryBtn).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof NicePlayerTvPostImportFragment));
    }

    @Test
    public void playlistLinkSentFromThePhone() throws Exception {
        MainActivity activity = loginChoice();
        activity.changeFragment(new PlaylistQrFragment(), "PlaylistQrFragment");
        assertTrue(Program.waitFor(() -> {
            try {
                return Program.screen(activity) instanceof PlaylistQrFragment && session(Program.screen(activity)) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        String url = session(Program.screen(activity)).getUrl();
        new Thread(() -> {
            try {
                Phone.playlistLink(url, "https://new.media-service.example/iptv/p/DEMO0001/playlist.m3u", "", "Europe/Berlin");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof NicePlayerTvPostImportFragment));
    }

    @Test
    public void accountPairingBringsTheAccountPlaylist() throws Exception {
        MainActivity activity = loginChoice();
        activity.changeFragment(new AccountQrFragment(), "AccountQrFragment");
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof AccountQrFragment
                && ((TextView) Program.screen(activity).requireView().findViewById(R.id.qrDisplayCode)).length() > 0));
        String shown = ((TextView) Program.screen(activity).requireView().findViewById(R.id.qrDisplayCode)).getText().toString();
        String code = shown.substring(shown.lastIndexOf(' ') + 1);
        new Thread(() -> {
            try {
                Phone.pair(code, "viewer@example.org");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof NicePlayerTvPostImportFragment));
    }

    @Test
    public void playlistFileFromDownloadsIsImported() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "my-tv.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1 tvg-id=\"101\" group-title=\"News\",First News\n"
                + "https://streams.example/101/mpegts\n").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = loginChoice();
        activity.changeFragment(new PlaylistFileFragment(), "PlaylistFileFragment");
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof PlaylistFileFragment
                && ((ViewGroup) Program.screen(activity).requireView().findViewById(R.id.filesLl_PlaylistFileFrag)).getChildCount() == 1));
        ((ViewGroup) Program.screen(activity).requireView().findViewById(R.id.filesLl_PlaylistFileFrag)).getChildAt(0).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof NicePlayerTvPostImportFragment));
    }
}
