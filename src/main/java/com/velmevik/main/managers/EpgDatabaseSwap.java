/*
 * Replaces an active file with a staged one, keeping the old file as a backup until the caller's
 * candidate confirms the new one. replace first undoes any swap a previous run left half done and
 * lets the candidate check the staged file. It then runs the hook, renames active to backup and
 * staged to active. A failed rename, rejection or exception puts the backup back.
 */
package com.velmevik.main.managers;

import java.io.File;

final class EpgDatabaseSwap {
    interface Candidate {
        boolean prepare(File candidate) throws Exception;
        boolean confirm(File active) throws Exception;
    }

    interface BeforeSwap {
        void run();
    }

    private EpgDatabaseSwap() {
    }

    static boolean replace(File active, File staged, File backup,
                           Candidate candidate, BeforeSwap beforeSwap) {
        // A leftover backup means an earlier swap stopped midway, so it is moved back over active
        // first; if that fails, replace aborts.
        if (!recoverInterruptedSwap(active, backup)) return false;
        if (!staged.isFile()) return false;
        try {
            if (!candidate.prepare(staged)) return false;
        } catch (Exception failure) {
            return false;
        }
        beforeSwap.run();
        if (backup.exists() && !backup.delete()) return false;
        boolean hadActive = active.exists();
        if (hadActive && !active.renameTo(backup)) return false;
        if (!staged.renameTo(active)) {
            restore(active, backup, hadActive);
            return false;
        }
        try {
            if (candidate.confirm(active)
                    && (!backup.exists() || backup.delete())) return true;
        } catch (Exception failure) {
            // Fall through to restoring the previous data.
        }
        restore(active, backup, hadActive);
        return false;
    }

    private static boolean recoverInterruptedSwap(File active, File backup) {
        if (!backup.exists()) return true;
        if (active.exists() && !active.delete()) return false;
        return backup.renameTo(active);
    }

    private static void restore(File active, File backup, boolean hadActive) {
        if (active.exists()) active.delete();
        if (hadActive && backup.exists()) backup.renameTo(active);
    }
}
