/*
 * Unpacks the single database entry of an EPG zip into a ".tmp" file next to its destination. It
 * first reads the archive to list its entry names and asks EpgArchiveEntryPolicy to accept or
 * reject them. It then creates the directory if needed, reopens the archive and copies the first
 * entry's bytes. The Result has a null reason on success and a message on failure.
 */
package com.velmevik.main.managers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class EpgArchiveExtractor {
    private EpgArchiveExtractor() {
    }

    /**
     * Reads the archive twice. The second pass copies only the first entry, which the policy has
     * already shown to be the only one.
     */
    static Result extract(File directory, File archive) {
        List<String> names;
        try {
            names = entryNames(archive);
        } catch (IOException error) {
            return failed("Cannot read EPG archive: " + error.getMessage());
        }

        EpgArchiveEntryPolicy.Decision decision =
                EpgArchiveEntryPolicy.decide(names, directory);
        if (!decision.accepted()) {
            return failed(decision.reason());
        }

        if (!directory.exists() && !directory.mkdirs()) {
            return failed("Cannot create EPG database directory");
        }

        // For example db/epg.sqlite becomes db/epg.sqlite.tmp; the final database file is not
        // touched here.
        File temporary = new File(decision.destination().getPath() + ".tmp");
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
                return failed("EPG archive became empty before extraction");
            }

            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the current entry, not the end of the archive.
                while ((length = zip.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
            }
            zip.closeEntry();
            return new Result(null);
        } catch (IOException error) {
            return failed("Cannot extract EPG archive: " + error.getMessage());
        }
    }

    /**
     * Lists every entry name, directories included. A zip with no entries yields an empty list,
     * which the policy rejects.
     */
    private static List<String> entryNames(File archive) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                names.add(entry.getName());
                zip.closeEntry();
            }
        }
        return names;
    }

    private static Result failed(String reason) {
        return new Result(reason);
    }

    /**
     * extracted() is true exactly when the reason is null.
     */
    static final class Result {
        private final String reason;

        private Result(String reason) {
            this.reason = reason;
        }

        boolean extracted() {
            return reason == null;
        }

        String reason() {
            return reason;
        }
    }
}
