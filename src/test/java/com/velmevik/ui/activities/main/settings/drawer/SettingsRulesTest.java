/*
 * Tests the rules that the settings jobs rest on, without the UI. Update archives are judged by
 * SettingsUpdateArchivePolicy.verdict against a fixed announced release and installed signing.
 * Speed test results are ranked by ServerRanking. The PIN flows of AccessPinController create,
 * change and remove the main PIN.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velmevik.R;
import com.velmevik.main.access.SettingsLock;
import com.velmevik.main.dto.SpeedTestResItem;
import com.velmevik.main.speedtest.ServerRanking;
import com.velmevik.ui.activities.main.settings.AccessSettings;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateArchivePolicy.Announced;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateArchivePolicy.Archive;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateArchivePolicy.Platform;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateArchivePolicy.Signing;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateArchivePolicy.Verdict;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the settings jobs rest on: update verification, server ranking and the PIN flows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private static final String APP = "com.niceplayer.dev";
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * The announced release; each archive built below copies its package and version fields, so a
     * verdict changes only with the argument under test.
     */
    private static final Announced ANNOUNCED = new Announced(SHA, APP, 120L, "2.1.0", 24);
    /**
     * A platform with both flags set; the rotation test clears the second flag to show that it is
     * needed.
     */
    private static final Platform LINEAGE = new Platform(true, true);
    /**
     * The installed app's signing, key K1 with no rotation.
     */
    private static final Signing INSTALLED = new Signing(List.of("K1"), List.of("K1"), false, false);

    private static Archive archive(String pkg, Signing signing) {
        return new Archive(pkg, 120L, "2.1.0", 24, signing);
    }

    private static Verdict verdict(String digest, Archive archive, Platform platform) {
        // Every verdict here uses the same announced release, app and installed signing.
        return SettingsUpdateArchivePolicy.verdict(ANNOUNCED, APP, platform, INSTALLED, digest, archive);
    }

    @Test
    public void updateIsInstalledOnlyWhenHashPackageVersionAndSignerMatch() {
        // An uppercase digest is still accepted, so the digest comparison ignores case.
        assertEquals(Verdict.ACCEPTED, verdict(SHA.toUpperCase(), archive(APP, INSTALLED), LINEAGE));
        // Replacing every '0' changes the digest, which gives DIGEST_MISMATCH and the
        // FILE_MISMATCH install error.
        Verdict tampered = verdict(SHA.replace('0', '1'), archive(APP, INSTALLED), LINEAGE);
        assertEquals(Verdict.DIGEST_MISMATCH, tampered);
        assertEquals(SettingsUpdateInstallError.FILE_MISMATCH, tampered.getError());
        assertEquals(Verdict.ARCHIVE_UNREADABLE, verdict(SHA, null, LINEAGE));
        assertEquals(Verdict.FOREIGN_PACKAGE, verdict(SHA, archive("com.other", INSTALLED), LINEAGE));
        // Version code 119 against the announced 120 is rejected even with everything else
        // matching.
        assertEquals(Verdict.VERSION_CODE_MISMATCH, SettingsUpdateArchivePolicy.verdict(ANNOUNCED, APP, LINEAGE,
                INSTALLED, SHA, new Archive(APP, 119L, "2.1.0", 24, INSTALLED)));
        // No installed signing gives NOT_INSTALLED.
        assertEquals(Verdict.NOT_INSTALLED, SettingsUpdateArchivePolicy.verdict(ANNOUNCED, APP, LINEAGE,
                null, SHA, archive(APP, INSTALLED)));
        Signing stranger = new Signing(List.of("K9"), Collections.emptyList(), false, false);
        assertEquals(Verdict.SIGNERS_MISMATCH, verdict(SHA, archive(APP, stranger), LINEAGE));
    }

    @Test
    public void rotatedSigningKeyIsTrustedOnlyThroughItsLineage() {
        // K2 with history K1 then K2 is accepted because the history holds the installed K1, but
        // only when the platform's second flag is set.
        Signing rotated = new Signing(List.of("K2"), List.of("K1", "K2"), true, false);
        assertEquals(Verdict.ACCEPTED, verdict(SHA, archive(APP, rotated), LINEAGE));
        assertEquals(Verdict.SIGNERS_MISMATCH, verdict(SHA, archive(APP, rotated), new Platform(true, false)));
        // A history that does not hold the installed K1 is rejected.
        Signing forged = new Signing(List.of("K2"), List.of("K0", "K2"), true, false);
        assertEquals(Verdict.SIGNERS_MISMATCH, verdict(SHA, archive(APP, forged), LINEAGE));
    }

    private static SpeedTestResItem server(String name, float mbps, float ping, float jitter) {
        // The constructor takes jitter before ping, while this helper takes ping first.
        return new SpeedTestResItem(name, name, name + ".example", false, mbps, jitter, ping, "");
    }

    @Test
    public void speedTestRanksUsableServersBySpeedThenPing() {
        SpeedTestResItem slow = server("s1", 8f, 20f, 2f);
        SpeedTestResItem fast = server("s2", 30f, 60f, 5f);
        SpeedTestResItem down = server("s3", 0f, 0f, 0f);
        // The zero-speed server is unusable, and 30 Mbit/s beats 8.
        assertSame(fast, ServerRanking.best(Arrays.asList(down, slow, fast)));
        // Within the 1 Mbit/s tolerance, and above the 50 Mbit/s cap, the lower ping wins.
        SpeedTestResItem nearPing = server("s4", 30.5f, 15f, 5f);
        assertSame(nearPing, ServerRanking.best(Arrays.asList(fast, nearPing)));
        SpeedTestResItem huge = server("s5", 400f, 90f, 5f);
        SpeedTestResItem enough = server("s6", 60f, 10f, 5f);
        assertSame(enough, ServerRanking.best(Arrays.asList(huge, enough)));
        // With only unusable servers there is no best, and best returns null.
        assertNull(ServerRanking.best(List.of(down)));
        // The same result can fall into different tiers, depending on the flag passed to tier.
        assertEquals(ServerRanking.TIER_4K, ServerRanking.tier(fast, false));
        assertEquals(ServerRanking.TIER_1080, ServerRanking.tier(fast, true));
        assertEquals(ServerRanking.TIER_POOR, ServerRanking.tier(server("s7", 30f, 300f, 5f), false));
    }

    @Test
    public void speedTestRankingOfAChainOfCloseSpeedsDoesNotDependOnTheInputOrder() {
        SpeedTestResItem a = server("s1", 10f, 10f, 2f);
        SpeedTestResItem b = server("s2", 10.6f, 20f, 2f);
        SpeedTestResItem c = server("s3", 11.2f, 30f, 2f);
        // Each neighbour is 0.6 apart, inside the tolerance, but a and c are 1.2 apart; c must win
        // in both orders, so the result cannot depend on pairwise order.
        assertSame(c, ServerRanking.best(Arrays.asList(a, b, c)));
        assertSame(c, ServerRanking.best(Arrays.asList(c, a, b)));
    }

    private static void type(AccessPinController pin, String digits) {
        // c - '0' turns each digit character into 0 to 9 before the submit.
        for (char c : digits.toCharArray()) pin.digit(c - '0');
        pin.submit();
    }

    @Test
    public void settingsLockCreatesThePinThenChangeAndRemoveCheckIt() {
        AccessPinController pin = new AccessPinController();
        assertTrue(pin.beginSettingsLockToggle());
        // Two digits are too short and give passcode_error.
        type(pin, "12");
        assertEquals(R.string.passcode_error, pin.errorRes());
        // Four erases clear whatever was typed, whatever its length.
        for (int i = 0; i < 4; i++) pin.erase();
        type(pin, "1234");
        assertFalse(pin.isActive());
        assertTrue(AccessSettings.hasMainPin());
        assertTrue(SettingsLock.isEnabled());

        // With a main PIN set, the channel PIN flow shows remove. A wrong PIN gives error2, and
        // the old PIN leads to the new-PIN field. Reusing the old PIN gives error4, and 5678
        // becomes the main PIN.
        assertTrue(pin.beginChannelPin());
        assertTrue(pin.removeVisible());
        type(pin, "9999");
        assertEquals(R.string.passcode_error2, pin.errorRes());
        for (int i = 0; i < 4; i++) pin.erase();
        type(pin, "1234");
        assertEquals(R.string.passcode_new, pin.fieldLabelRes());
        type(pin, "1234");
        assertEquals(R.string.passcode_error4, pin.errorRes());
        for (int i = 0; i < 4; i++) pin.erase();
        type(pin, "5678");
        assertFalse(pin.isActive());
        assertEquals(AccessSettings.PinResult.OK, AccessSettings.verifyMainPin("5678"));

        assertTrue(pin.beginChannelPin());
        for (char c : "1234".toCharArray()) pin.digit(c - '0');
        // 1234 is no longer the PIN, so removing with it fails with error2 and the PIN stays.
        pin.remove();
        assertEquals(R.string.passcode_error2, pin.errorRes());
        assertTrue(AccessSettings.hasMainPin());
    }
}
