/*
 * A section counts as present only when its field exists and is not JSON null.
 */
package com.velmevik.main.managers;

final class SettingsSyncSectionPresence {
    private SettingsSyncSectionPresence() {
    }

    static boolean isPresent(boolean fieldExists, boolean jsonNull) {
        return fieldExists && !jsonNull;
    }
}
