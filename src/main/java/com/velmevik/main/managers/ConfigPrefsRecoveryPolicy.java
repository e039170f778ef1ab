package com.velmevik.main.managers;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Names and recovers the rotating Config preference file.
 *
 * A throwable is only recovered when its cause chain contains a crypto
 * (GeneralSecurityException), permission (SecurityException) or
 * storage/parse (IOException) failure; recovery moves on to the next
 * shared_prefs__* file name and reports the broken file's XML name.
 */
public final class ConfigPrefsRecoveryPolicy {
    public static final String FIRST_FILE_NAME = "shared_prefs__0";
    private static final String PREFIX = "shared_prefs__";
    private static final String XML = ".xml";
    /**
     * Bounds the cause walk so a cycle longer than a direct self-reference cannot loop forever.
     */
    private static final int MAX_CAUSE_DEPTH = 8;

    /**
     * Shared result for failures that are not recognised; both names are empty.
     */
    private static final Recovery NOT_OURS = new Recovery(false, "", "");

    public static final class Recovery {
        private final boolean handled;
        private final String nextFileName;
        private final String brokenFileName;

        private Recovery(boolean handled, String nextFileName, String brokenFileName) {
            this.handled = handled;
            this.nextFileName = nextFileName;
            this.brokenFileName = brokenFileName;
        }

        public boolean isHandled() { return handled; }
        public String getNextFileName() { return nextFileName; }
        public String getBrokenFileName() { return brokenFileName; }
    }

    private ConfigPrefsRecoveryPolicy() { }

    public static boolean isBrokenPrefs(Throwable throwable) {
        int depth = 0;
        while (throwable != null && depth < MAX_CAUSE_DEPTH) {
            if (throwable instanceof GeneralSecurityException
                    || throwable instanceof SecurityException
                    || throwable instanceof IOException) return true;
            Throwable cause = throwable.getCause();
            // A throwable that is its own cause ends the walk.
            if (cause == throwable) return false;
            throwable = cause;
            depth++;
        }
        return false;
    }

    /** Returns an unhandled plan unless the failure is a broken-prefs failure. */
    public static Recovery planFor(Throwable throwable, String currentFileName) {
        if (!isBrokenPrefs(throwable)) return NOT_OURS;
        // The broken name is the current name plus ".xml", or empty when the current name is
        // blank.
        return new Recovery(true, nextFileName(currentFileName), xmlFileNameOf(currentFileName));
    }

    /** shared_prefs__N always maps to shared_prefs__(N+1); foreign names restart at 0. */
    public static String nextFileName(String currentFileName) {
        // For example "shared_prefs__3" gives "shared_prefs__4", while "other", "shared_prefs__"
        // and "shared_prefs__-1" give "shared_prefs__0".
        int number = numberOf(currentFileName);
        return number < 0 ? FIRST_FILE_NAME : PREFIX + (number + 1);
    }

    public static String xmlFileNameOf(String prefsFileName) {
        return isEmpty(prefsFileName) ? "" : prefsFileName + XML;
    }

    private static int numberOf(String fileName) {
        if (isEmpty(fileName) || !fileName.startsWith(PREFIX)) return -1;
        String suffix = fileName.substring(PREFIX.length());
        if (isEmpty(suffix)) return -1;
        for (int i = 0; i < suffix.length(); i++) {
            // Digits only, so signs and spaces are rejected before parseInt.
            if (suffix.charAt(i) < '0' || suffix.charAt(i) > '9') return -1;
        }
        try {
            return Integer.parseInt(suffix);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
