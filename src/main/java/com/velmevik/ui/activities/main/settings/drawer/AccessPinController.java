package com.velmevik.ui.activities.main.settings.drawer;

import com.velmevik.R;
import com.velmevik.main.access.SettingsLock;
import com.velmevik.ui.activities.main.settings.AccessSettings;

/**
 * Drives the PIN pad for the main PIN: creating a PIN, editing/removing the current one,
 * and the continuation opened by the settings-lock and parental-rating toggles.
 * Storage and verification delegate to {@link AccessSettings}; this class only owns the
 * flow state, the digit entry, and the mapping of outcomes to error strings.
 */
public final class AccessPinController {
    private enum Flow { NONE, CREATE, EDIT_CURRENT, EDIT_NEW }
    private enum Continuation { NONE, ENABLE_SETTINGS_LOCK, SET_PARENTAL }

    // Entry chars are overwritten with zeros before the buffer is cleared.
    private final StringBuilder entry = new StringBuilder(4);

    private Flow flow = Flow.NONE;
    private Continuation continuation = Continuation.NONE;
    private int errorRes;
    /**
     * -1 means no rating is waiting; it holds an index into AGE_VALUES only during the
     * SET_PARENTAL continuation.
     */
    private int pendingAge = -1;
    /** Current PIN carried over from step 1 of an edit flow (cleared on finish/reset). */
    private String verifiedCurrent;

    /**
     * Opens the PIN pad for the channels PIN: edits the current PIN if one exists,
     * otherwise opens in CREATE mode.
     */
    public boolean beginChannelPin() {
        reset();
        flow = AccessSettings.hasMainPin() ? Flow.EDIT_CURRENT : Flow.CREATE;
        return true;
    }

    // -------------------------------------------------------------------
    // Entry points — each returns true when the pad opened, false when the
    // request was applied immediately or rejected.
    // -------------------------------------------------------------------

    public boolean beginSettingsLockToggle() {
        // With a PIN already set, the lock flips at once and no pad opens.
        if (AccessSettings.hasMainPin()) {
            SettingsLock.toggle();
            return false;
        }
        reset();
        flow = Flow.CREATE;
        continuation = Continuation.ENABLE_SETTINGS_LOCK;
        return true;
    }

    public boolean beginParental(int ageIndex) {
        // Out-of-range indexes are ignored and nothing opens.
        if (ageIndex < 0 || ageIndex >= AccessSettings.AGE_VALUES.length) {
            return false;
        }
        // A non-zero rating needs a PIN; without one the pad opens to create it first,
        // and the rating is applied once the PIN exists.
        if (ageIndex != 0 && !AccessSettings.hasMainPin()) {
            reset();
            flow = Flow.CREATE;
            continuation = Continuation.SET_PARENTAL;
            pendingAge = ageIndex;
            return true;
        }
        AccessSettings.setAgeIndex(ageIndex);
        return false;
    }

    // -------------------------------------------------------------------
    // Pad state
    // -------------------------------------------------------------------

    public boolean isActive()            { return flow != Flow.NONE; }
    public int     filled()              { return entry.length(); }
    public int     titleRes()            { return R.string.enter_passcode_for_channels; }
    public int     fieldLabelRes() {
        if (flow == Flow.EDIT_NEW)     return R.string.passcode_new;
        if (flow == Flow.EDIT_CURRENT) return R.string.passcode_current;
        return R.string.passcode;
    }
    public int     primaryLabelRes() {
        return flow == Flow.CREATE ? R.string.create : R.string.apply;
    }
    public int     errorRes()            { return errorRes; }
    public boolean removeVisible()       { return flow == Flow.EDIT_CURRENT; }

    // -------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------

    public void digit(int n) {
        // Digits beyond the fourth are dropped silently, and typing clears any shown error.
        if (!isActive() || n < 0 || n > 9 || entry.length() >= 4) {
            return;
        }
        entry.append((char) ('0' + n));
        errorRes = 0;
    }

    public void erase() {
        if (!isActive() || entry.length() == 0) {
            return;
        }
        // The removed digit is zeroed first because shortening the length alone leaves it in the
        // backing array.
        entry.setCharAt(entry.length() - 1, (char) 0);
        entry.setLength(entry.length() - 1);
        errorRes = 0;
    }

    /** Confirms the entry: creates the PIN, advances an edit flow, or reports an error. */
    public void submit() {
        if (!isActive()) {
            return;
        }
        final String pin = snapshot();
        // Anything but exactly 4 digits is rejected before any stored PIN is touched.
        if (pin.length() != 4) {
            errorRes = R.string.passcode_error;
            return;
        }

        switch (flow) {
            case CREATE: {
                if (AccessSettings.createMainPin(pin) == AccessSettings.PinResult.OK) {
                    // Must run before finish, which resets continuation and pendingAge.
                    applyContinuation();
                    finish();
                }
                return;
            }
            case EDIT_CURRENT: {
                if (AccessSettings.verifyMainPin(pin) != AccessSettings.PinResult.OK) {
                    errorRes = R.string.passcode_error2;
                    return;
                }
                // Step 2: the verified PIN is carried over as the current PIN for the
                // change, so it is not re-typed.
                verifiedCurrent = pin;
                clearEntry();
                errorRes = 0;
                flow = Flow.EDIT_NEW;
                return;
            }
            case EDIT_NEW: {
                final AccessSettings.PinResult r;
                r = AccessSettings.changeMainPin(verifiedCurrent, pin);
                // SAME gets its own message; every other failure shows the generic wrong-PIN
                // error.
                if (r == AccessSettings.PinResult.SAME) {
                    errorRes = R.string.passcode_error4;
                } else if (r != AccessSettings.PinResult.OK) {
                    errorRes = R.string.passcode_error2;
                } else {
                    finish();
                }
            }
            default:
                // Unreachable from the public API: NONE is filtered above.
        }
    }

    /** Edit flow only: removes the main PIN when the entered PIN is accepted. */
    public void remove() {
        if (flow != Flow.EDIT_CURRENT) {
            return;
        }
        final String pin = snapshot();
        final AccessSettings.PinResult r;
        r = AccessSettings.removeMainPin(pin);
        // Any result other than INCOMPLETE or WRONG closes the pad.
        if (r == AccessSettings.PinResult.INCOMPLETE)    errorRes = R.string.passcode_error;
        else if (r == AccessSettings.PinResult.WRONG)    errorRes = R.string.passcode_error2;
        else                                             finish();
    }

    public void cancel() {
        reset();
    }

    // -------------------------------------------------------------------

    private void applyContinuation() {
        // Settings lock and parental rating are applied only after the new PIN was created
        // successfully.
        AccessSettings.clearSessionVerified();
        if (continuation == Continuation.ENABLE_SETTINGS_LOCK) {
            SettingsLock.setEnabled(true);
        } else if (continuation == Continuation.SET_PARENTAL) {
            AccessSettings.setAgeIndex(pendingAge);
        }
    }

    private String snapshot() {
        return entry.toString();
    }

    private void finish() {
        clearSecrets();
        flow = Flow.NONE;
        continuation = Continuation.NONE;
        pendingAge = -1;
        errorRes = 0;
    }

    private void reset() {
        clearSecrets();
        flow = Flow.NONE;
        continuation = Continuation.NONE;
        pendingAge = -1;
        errorRes = 0;
    }

    private void clearSecrets() {
        clearEntry();
        verifiedCurrent = null;
    }

    private void clearEntry() {
        for (int i = 0; i < entry.length(); i++) {
            entry.setCharAt(i, (char) 0);
        }
        entry.setLength(0);
    }
}
