/*
 * Static helpers behind the access settings screen that keep a four-digit main PIN and an age
 * limit in the project's database manager. The PIN operations report a PinResult. The create,
 * verify, change and remove calls check the PIN format first, and change and remove then check the
 * current PIN, so a badly formed input gives INCOMPLETE before any stored value is compared. The
 * age limit is kept as a key from AGE_VALUES and is shown through the label at the same index in
 * AGE_LABELS.
 */
package com.velmevik.ui.activities.main.settings;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.managers.ChannelsManager;

public final class AccessSettings {
    /**
     * AGE_LABELS and AGE_VALUES are parallel by index, so both must keep the same length and
     * order; index 0 is the disable entry that ageIndex falls back to.
     */
    public static final int[] AGE_LABELS = {
            R.string.disable, R.string.age_1, R.string.age_2, R.string.age_3,
            R.string.age_4, R.string.age_5, R.string.age_6
    };
    public static final String[] AGE_VALUES = {
            "age_limit_disable", "age_1", "age_2", "age_3", "age_4", "age_5", "age_6"
    };

    public enum PinResult { OK, INCOMPLETE, WRONG, SAME }

    private AccessSettings() {
    }

    /**
     * A PIN counts as set when the stored main password is not empty, which is why removeMainPin
     * stores "" rather than deleting anything.
     */
    public static boolean hasMainPin() {
        return !Utils.isEmpty(Project.getProject().getDBManager().getPasswordMain());
    }

    public static String mainPin() {
        return Project.getProject().getDBManager().getPasswordMain();
    }

    /** Drops the in-session verification of the main PIN. */
    public static void clearSessionVerified() {
        Project.getProject().getDBManager().clearPasswordMainTime();
    }

    public static PinResult createMainPin(String pin) {
        return createMainPin(pin, 0, "");
    }

    /**
     * A non-zero channelId also saves the same PIN as that channel's password, both in the
     * database and in ChannelsManager, before it becomes the main PIN; 0 skips this, as the
     * one-argument overload does.
     */
    public static PinResult createMainPin(String pin, int channelId, String channelName) {
        if (!valid(pin)) return PinResult.INCOMPLETE;
        if (channelId != 0) {
            Project.getProject().getDBManager().setPasswordChannel(channelId, channelName, pin);
            ChannelsManager.shared().setPasswordChannelAll(channelId, pin);
        }
        Project.getProject().getDBManager().setPasswordMain(pin);
        Project.getProject().getDBManager().setPasswordMainTime();
        return PinResult.OK;
    }

    public static PinResult verifyMainPin(String pin) {
        if (!valid(pin)) return PinResult.INCOMPLETE;
        // Matching is exact string equality, so a stored "1234" against "1243" gives WRONG.
        return Project.getProject().getDBManager().getPasswordMain().contentEquals(pin)
                ? PinResult.OK
                : PinResult.WRONG;
    }

    /**
     * The current PIN is checked first, so a wrong current PIN reports WRONG even if newPin is
     * also malformed; a new PIN equal to the current one gives SAME and stores nothing, and unlike
     * createMainPin the PIN time is left as it is.
     */
    public static PinResult changeMainPin(String currentPin, String newPin) {
        PinResult current = verifyMainPin(currentPin);
        if (current != PinResult.OK) return current;
        if (!valid(newPin)) return PinResult.INCOMPLETE;
        if (currentPin.contentEquals(newPin)) return PinResult.SAME;
        Project.getProject().getDBManager().setPasswordMain(newPin);
        return PinResult.OK;
    }

    public static PinResult removeMainPin(String pin) {
        PinResult current = verifyMainPin(pin);
        if (current != PinResult.OK) return current;
        Project.getProject().getDBManager().setPasswordMain("");
        Project.getProject().getDBManager().clearPasswordMainTime();
        // Empties the whole "Passwords" table, not only the main PIN.
        Project.getProject().getDBManager().clearTable("Passwords");
        return PinResult.OK;
    }

    /**
     * Linear search for the stored key; an unknown key falls back to 0, so ageLabel always gets a
     * valid index, while "age_3" gives 3.
     */
    public static int ageIndex() {
        String current = Utils.getAgeLimit();
        for (int i = 0; i < AGE_VALUES.length; i++) {
            if (AGE_VALUES[i].contentEquals(current)) return i;
        }
        return 0;
    }

    public static void setAgeIndex(int index) {
        // Out-of-range indices are ignored without storing anything; with seven values, 7 or -1
        // does nothing.
        if (index < 0 || index >= AGE_VALUES.length) return;
        Project.getProject().getDBManager().setSettingsValue("age_limit", AGE_VALUES[index]);
    }

    public static String ageLabel() {
        return text(AGE_LABELS[ageIndex()]);
    }

    public static String channelPinValue() {
        // The channel PIN shows as on whenever a main PIN exists.
        return text(hasMainPin() ? R.string.anyplayer2_value_on : R.string.anyplayer2_value_off);
    }

    // A PIN is exactly four digits.
    private static boolean valid(String pin) {
        // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
        if (pin == null || pin.length() != 4) return false;
        for (int i = 0; i < pin.length(); i++) {
            if (!Character.isDigit(pin.charAt(i))) return false;
        }
        return true;
    }

    private static String text(int id) {
        return IPTVApplication.getStringUI(id);
    }
}
