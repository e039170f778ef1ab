package com.velmevik.main.managers;

import java.util.List;

/** Evaluates whether a config carries the addresses it needs and which config to start with. */
final class ConfigLastKnownGoodPolicy {
    private ConfigLastKnownGoodPolicy() {}

    static boolean hasRequiredAddresses(String configUrl, String ottIdUrl, String timeUrl,
                                        String playlistUrl, String logoUrl, String epgUrl,
                                        String mediaLibraryUrl, List<String> domains) {
        // Each address must be non-blank after trimming. domains needs at least one non-blank
        // entry, so null, empty or all-blank lists fail.
        return present(configUrl)
                && present(ottIdUrl)
                && present(timeUrl)
                && present(playlistUrl)
                && present(logoUrl)
                && present(epgUrl)
                && present(mediaLibraryUrl)
                && hasUsableDomain(domains);
    }

    /**
     * Current config wins when it is usable; otherwise the saved last-known-good
     * config, and finally the built-in fallback.
     */
    static String selectStartupConfig(String currentConfig, boolean currentUsable,
                                      String lastGoodConfig, boolean lastGoodUsable,
                                      String builtInFallback) {
        // The usable flags come from the caller, and a blank config is skipped even when flagged
        // usable. builtInFallback is returned unchecked, even when null or blank.
        if (currentUsable && present(currentConfig)) return currentConfig;
        if (lastGoodUsable && present(lastGoodConfig)) return lastGoodConfig;
        return builtInFallback;
    }

    private static boolean present(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static boolean hasUsableDomain(List<String> domains) {
        if (domains == null || domains.isEmpty()) return false;
        for (String domain : domains) if (present(domain)) return true;
        return false;
    }
}
