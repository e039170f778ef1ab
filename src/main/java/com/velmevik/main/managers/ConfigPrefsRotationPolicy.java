package com.velmevik.main.managers;

/** Decides whether a downloaded config differs from the saved one and must be written. */
public final class ConfigPrefsRotationPolicy {
    private ConfigPrefsRotationPolicy() { }

    public static boolean needsRewrite(String downloadedConfig, String currentConfig) {
        // A blank download never causes a write. A null saved config compares as "", so any
        // non-blank download rewrites it.
        if (isEmpty(downloadedConfig)) return false;
        return !downloadedConfig.equals(currentConfig == null ? "" : currentConfig);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
