/*
 * Judges a zip's list of entry names before anything is written. The list must hold exactly one
 * entry, named epg.sqlite, as a plain file name, and it must resolve canonically inside the target
 * directory. The result is a Decision that carries either the destination file or a rejection
 * reason.
 */
package com.velmevik.main.managers;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class EpgArchiveEntryPolicy {
    static final String DATABASE_NAME = "epg.sqlite";

    private EpgArchiveEntryPolicy() {
    }

    /**
     * Checks run in order and the first failure wins. For example, ["epg.sqlite", "x"] is rejected
     * on its count before any name is looked at.
     */
    static Decision decide(List<String> entries, File directory) {
        if (entries.size() != 1) {
            return reject("EPG archive must contain exactly one entry, found " + entries.size());
        }

        String name = entries.get(0);
        if (!DATABASE_NAME.equals(name)) {
            return reject("EPG archive entry must be " + DATABASE_NAME + ", found " + name);
        }
        if (name.contains("/") || name.contains("\\") || name.contains("..") || new File(name).isAbsolute()) {
            return reject("EPG archive entry is not a plain file name: " + name);
        }

        try {
            File canonicalDirectory = directory.getCanonicalFile();
            File destination = new File(canonicalDirectory, name).getCanonicalFile();
            // The trailing separator keeps a sibling such as /data/db2 from matching /data/db. For
            // example, /data/db/epg.sqlite starts with "/data/db/" and is accepted.
            String directoryPrefix = canonicalDirectory.getPath() + File.separator;
            if (!destination.getPath().startsWith(directoryPrefix)) {
                return reject("EPG archive destination escapes database directory: " + name);
            }
            return new Decision(destination, "");
        } catch (IOException error) {
            return reject("Cannot resolve EPG archive destination: " + error.getMessage());
        }
    }

    private static Decision reject(String reason) {
        return new Decision(null, reason);
    }

    /**
     * Accepted exactly when a destination is present; the reason is empty on acceptance.
     */
    static final class Decision {
        private final File destination;
        private final String reason;

        private Decision(File destination, String reason) {
            this.destination = destination;
            this.reason = reason;
        }

        boolean accepted() {
            return destination != null;
        }

        File destination() {
            return destination;
        }

        String reason() {
            return reason;
        }
    }
}
