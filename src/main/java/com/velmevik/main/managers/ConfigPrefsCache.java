package com.velmevik.main.managers;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Retains the successfully-opened Config preference handle.
 *
 * Caching the first successful handle turns repeated reads into a field access,
 * while a failed open is never cached so later calls retry the open.
 *
 * forget() must be called whenever the underlying file is rotated or cleared:
 * the cached handle would otherwise keep pointing at the discarded file.
 */
public final class ConfigPrefsCache<T> {
    public interface Opener<T> {
        T open(String fileName) throws GeneralSecurityException, IOException;
    }

    private final Object lock = new Object();
    private String openedFileName;
    private T opened;

    /** Returns the cached handle for fileName, opening it via the caller's factory on first use. */
    public T open(String fileName, Opener<T> opener) throws GeneralSecurityException, IOException {
        synchronized (lock) {
            // A cached handle serves only the identical name. Any other name, null included, drops
            // it and opens afresh.
            if (opened != null && sameName(openedFileName, fileName)) return opened;
            // Cleared before opening, so a throwing or null-returning opener leaves nothing cached
            // and the next call retries.
            openedFileName = null;
            opened = null;
            // The factory runs while the lock is held, so concurrent callers wait instead of
            // opening the file twice.
            T created = opener.open(fileName);
            if (created == null) return null;
            // Cache only after a successful open.
            openedFileName = fileName;
            opened = created;
            return created;
        }
    }

    /** The file behind the cached handle is being discarded — never serve it again. */
    public void forget() {
        synchronized (lock) {
            openedFileName = null;
            opened = null;
        }
    }

    public boolean isOpen(String fileName) {
        synchronized (lock) { return opened != null && sameName(openedFileName, fileName); }
    }

    private static boolean sameName(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
