/*
 * Parses M3U channel playlists in two modes. parse is lenient: it skips lines it does not
 * understand, reads a numeric channel id out of each stream URL, and reports how many non-blank
 * lines and untitled entries it saw. parseSource is strict: it needs an #EXTM3U header, caps line
 * length, total size and entry count, rejects HLS media tags and some player directives, pairs
 * each #EXTINF with exactly one http(s) URL, and resolves relative URLs against a base. Both modes
 * call M3uEntryPolicy.parse to read the #EXTINF line, and withGroup to apply a following #EXTGRP
 * value to the pending entry.
 */
package com.velmevik.main;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class M3uListPolicy {
    private static final String HEADER = "#EXTM3U";
    private static final String DIRECTIVE = "#";
    private static final String CHANNEL_INFO = "#EXTINF";
    private static final String CHANNEL_GROUP = "#EXTGRP";
    private static final String HLS_TAG_PREFIX = "#EXT-X-";
    private static final char BOM = '\uFEFF';
    private static final int DEFAULT_MAX_ENTRIES = 50_000;
    private static final int DEFAULT_MAX_LINE_CHARS = 1_048_576;
    private static final long DEFAULT_MAX_TOTAL_CHARS = 20L * 1_048_576L;
    private static final String[] UNSUPPORTED_DIRECTIVE_PREFIXES = {
            "#EXTVLCOPT",
            "#KODIPROP",
            "#EXTHTTP"
    };

    /**
     * Reasons parseSource rejects a whole playlist; any failure returns no records.
     */
    public enum SourceFailure {
        EMPTY,
        UNSUPPORTED_FORMAT,
        HLS_NOT_CHANNELS,
        UNSUPPORTED_DIRECTIVE,
        INVALID_ENTRY,
        LIMIT_EXCEEDED
    }

    /**
     * Outcome of parseSource: on success failure is null and records is non-empty; on failure
     * records is empty.
     */
    public static final class SourceResult {
        public final List<SourceItem> records;
        public final SourceFailure failure;

        SourceResult(List<SourceItem> records, SourceFailure failure) {
            this.records = records;
            this.failure = failure;
        }
    }

    public static final class SourceItem {
        public final M3uEntryPolicy.Entry entry;
        public final String url;

        SourceItem(M3uEntryPolicy.Entry entry, String url) {
            this.entry = entry;
            this.url = url;
        }

        @Override
        public String toString() {
            return "M3uListPolicy.SourceItem";
        }
    }

    /**
     * A channel from parse; id is the number taken from the URL path segment just before /mpeg or
     * /index.
     */
    public static final class Item {
        public final int id;
        public final M3uEntryPolicy.Entry entry;
        public final String url;

        Item(int id, M3uEntryPolicy.Entry entry, String url) {
            this.id = id;
            this.entry = entry;
            this.url = url;
        }
    }

    public static final class Result {
        public final List<Item> items;
        /**
         * Count of non-blank lines read, including the header and directives.
         */
        public final int linesQty;
        public final int errorsQty;

        Result(List<Item> items, int linesQty, int errorsQty) {
            this.items = items;
            this.linesQty = linesQty;
            this.errorsQty = errorsQty;
        }
    }

    private M3uListPolicy() {
    }

    /**
     * The pending entry is not cleared after a URL is used, so further URLs before the next
     * #EXTINF reuse the same entry.
     */
    public static Result parse(Iterable<String> lines) {
        List<Item> items = new ArrayList<>();
        int linesQty = 0;
        int errorsQty = 0;
        M3uEntryPolicy.Entry entry = null;

        try {
            for (String source : lines) {
                // Null lines are treated as blank, and blank lines are left out of linesQty.
                String line = source == null ? "" : source.trim();
                if (line.isEmpty()) {
                    continue;
                }
                linesQty++;

                if (line.startsWith(HEADER)) {
                    continue;
                }

                if (line.startsWith(CHANNEL_INFO)) {
                    entry = M3uEntryPolicy.parse(line);
                    // An untitled entry is counted as an error and still becomes the pending
                    // entry, so the URLs after it are skipped until the next #EXTINF.
                    if (entry.title.isEmpty()) {
                        errorsQty++;
                    }
                    continue;
                }

                if (line.startsWith(CHANNEL_GROUP)) {
                    if (entry != null) {
                        entry = entry.withGroup(valueOf(line));
                    }
                    continue;
                }

                // Other directives, URLs with no pending entry and URLs after an untitled entry
                // are all ignored.
                if (line.startsWith(DIRECTIVE)
                        || entry == null
                        || entry.title.isEmpty()) {
                    continue;
                }

                if (!line.startsWith("http")) {
                    if (!items.isEmpty()) {
                        items.remove(items.size() - 1);
                    }
                    continue;
                }

                // Example: for a URL ending in /live/42/index.m3u8, the text before /index ends in
                // /42, so the id is 42; URLs with neither marker are skipped.
                String numericPart;
                if (line.contains("/mpeg")) {
                    numericPart = line.substring(0, line.indexOf("/mpeg"));
                } else if (line.contains("/index")) {
                    numericPart = line.substring(0, line.indexOf("/index"));
                } else {
                    continue;
                }

                int id = validInt(numericPart.substring(numericPart.lastIndexOf("/") + 1));
                if (id == 0) {
                    if (!items.isEmpty()) {
                        items.remove(items.size() - 1);
                    }
                    continue;
                }

                items.add(new Item(id, entry, line));
            }
        } catch (Exception ignored) {
            return new Result(Collections.emptyList(), linesQty, errorsQty);
        }

        return new Result(items, linesQty, errorsQty);
    }

    /**
     * Returns the trimmed text after the first colon, so "#EXTGRP: News" gives "News"; a line with
     * no colon gives "".
     */
    private static String valueOf(String line) {
        int separatorIndex = line.indexOf(':');
        if (separatorIndex < 0) {
            return "";
        }
        return line.substring(separatorIndex + 1).trim();
    }

    /**
     * Unparsable text maps to 0, which parse treats as having no valid id.
     */
    private static int validInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static SourceResult parseSource(Iterable<String> lines, String baseUrl) {
        return parseSource(
                lines,
                baseUrl,
                DEFAULT_MAX_ENTRIES,
                DEFAULT_MAX_LINE_CHARS,
                DEFAULT_MAX_TOTAL_CHARS
        );
    }

    /**
     * Limits are parameters so callers in this package can pass smaller values than the defaults.
     */
    static SourceResult parseSource(Iterable<String> lines,
                                    String baseUrl,
                                    int maxEntries,
                                    int maxLineChars,
                                    long maxTotalChars) {
        // Null when baseUrl is missing or is not an absolute http(s) URL; relative stream URLs are
        // then rejected.
        URI base = validAbsoluteHttpUri(baseUrl);
        List<SourceItem> records = new ArrayList<>();
        M3uEntryPolicy.Entry entry = null;
        boolean headerSeen = false;
        long totalChars = 0;

        for (String rawLine : lines) {
            String raw = rawLine == null ? "" : rawLine;
            // Lengths are checked on the raw line, before trimming.
            if (raw.length() > maxLineChars) {
                return sourceFailure(SourceFailure.LIMIT_EXCEEDED);
            }
            // Counts one extra character per line, so the running total approximates the text with
            // its line breaks; with the defaults more than 20 MiB fails.
            totalChars += raw.length() + 1L;
            if (totalChars > maxTotalChars) {
                return sourceFailure(SourceFailure.LIMIT_EXCEEDED);
            }

            if (!headerSeen) {
                // The byte-order mark is stripped before trim because trim does not remove U+FEFF.
                // Blank lines before the header are skipped, and the first non-blank line must be
                // the header.
                String first = raw.isEmpty() || raw.charAt(0) != BOM
                        ? raw
                        : raw.substring(1);
                first = first.trim();
                if (first.isEmpty()) {
                    continue;
                }
                headerSeen = true;
                if (!isExtM3uHeader(first)) {
                    return sourceFailure(SourceFailure.UNSUPPORTED_FORMAT);
                }
                continue;
            }

            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Checked before the generic directive skip because #EXT-X- tags also start with "#".
            if (line.startsWith(HLS_TAG_PREFIX)) {
                return sourceFailure(SourceFailure.HLS_NOT_CHANNELS);
            }
            if (startsWithAny(line, UNSUPPORTED_DIRECTIVE_PREFIXES)) {
                return sourceFailure(SourceFailure.UNSUPPORTED_DIRECTIVE);
            }
            // Needs the colon; a bare #EXTINF falls through to the directive skip. A second
            // #EXTINF before the first one has a URL fails the playlist.
            if (line.startsWith(CHANNEL_INFO + ":")) {
                if (entry != null) {
                    return sourceFailure(SourceFailure.INVALID_ENTRY);
                }
                M3uEntryPolicy.Entry parsed = M3uEntryPolicy.parse(line);
                if (parsed.title.trim().isEmpty()) {
                    return sourceFailure(SourceFailure.INVALID_ENTRY);
                }
                entry = parsed;
                continue;
            }
            // A group line with no pending entry is ignored.
            if (line.startsWith(CHANNEL_GROUP)) {
                if (entry != null) {
                    entry = entry.withGroup(valueOf(line));
                }
                continue;
            }
            if (line.startsWith(DIRECTIVE)) {
                continue;
            }
            if (entry == null) {
                return sourceFailure(SourceFailure.INVALID_ENTRY);
            }

            String resolved = resolvedStreamUrl(line, base);
            if (resolved == null) {
                return sourceFailure(SourceFailure.INVALID_ENTRY);
            }
            // Checked after URL resolution, so a bad URL is reported as INVALID_ENTRY even when
            // the limit is reached.
            if (records.size() >= maxEntries) {
                return sourceFailure(SourceFailure.LIMIT_EXCEEDED);
            }
            records.add(new SourceItem(entry, resolved));
            // Clearing the entry makes each #EXTINF pair with exactly one URL.
            entry = null;
        }

        // No header means only blank lines were seen; a trailing #EXTINF without a URL is invalid,
        // and a valid header with no channels counts as empty.
        if (!headerSeen) {
            return sourceFailure(SourceFailure.EMPTY);
        }
        if (entry != null) {
            return sourceFailure(SourceFailure.INVALID_ENTRY);
        }
        if (records.isEmpty()) {
            return sourceFailure(SourceFailure.EMPTY);
        }
        return new SourceResult(records, null);
    }

    private static SourceResult sourceFailure(SourceFailure failure) {
        return new SourceResult(Collections.emptyList(), failure);
    }

    /**
     * Accepts "#EXTM3U" alone or followed by whitespace and attributes; "#EXTM3UX" is rejected.
     */
    private static boolean isExtM3uHeader(String first) {
        if (first.equals(HEADER)) {
            return true;
        }
        return first.startsWith(HEADER)
                && first.length() > HEADER.length()
                && Character.isWhitespace(first.charAt(HEADER.length()));
    }

    private static boolean startsWithAny(String line, String[] prefixes) {
        for (String prefix : prefixes) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lines containing '|' are rejected before parsing. Absolute URLs are returned as written;
     * relative ones are resolved with URI.resolve and returned in ASCII form, so "ch/1.ts" against
     * a base ending in /list/playlist.m3u becomes a URL ending in /list/ch/1.ts.
     */
    private static String resolvedStreamUrl(String candidate, URI base) {
        if (candidate.indexOf('|') >= 0) {
            return null;
        }

        final URI parsed;
        try {
            parsed = new URI(candidate);
        } catch (URISyntaxException ignored) {
            return null;
        }

        if (parsed.isAbsolute()) {
            return isHttpOrHttps(parsed) && hasHost(parsed) ? candidate : null;
        }
        if (base == null) {
            return null;
        }

        final URI resolved;
        try {
            resolved = base.resolve(parsed);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return resolved.isAbsolute()
                && isHttpOrHttps(resolved)
                && hasHost(resolved)
                ? resolved.toASCIIString()
                : null;
    }

    private static URI validAbsoluteHttpUri(String candidate) {
        if (candidate == null || candidate.trim().isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI(candidate.trim());
            return uri.isAbsolute()
                    && isHttpOrHttps(uri)
                    && hasHost(uri) ? uri : null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    private static boolean isHttpOrHttps(URI uri) {
        String scheme = uri.getScheme();
        return scheme != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    /**
     * A port of -1 means none was given; port 0 or anything above 65535 is rejected.
     */
    private static boolean hasHost(URI uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        return host != null
                && !host.isEmpty()
                && (port == -1 || port > 0 && port <= 65535);
    }
}
