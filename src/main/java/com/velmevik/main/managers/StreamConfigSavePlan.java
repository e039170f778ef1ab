/*
 * Saves a downloaded stream config together with the last-good value, which is read from storage
 * just before the write.
 */
package com.velmevik.main.managers;

public final class StreamConfigSavePlan {
    private StreamConfigSavePlan() {
    }

    public interface Storage {
        String readLastGood();
        void writeDownloaded(String json, String lastGood);
    }

    public static void save(String json, Storage storage) {
        String lastGood = storage.readLastGood();
        storage.writeDownloaded(json, lastGood);
    }
}
