/*
 * Swaps a channel store's content inside one transaction. Null or blank content returns false
 * before begin is called. An exception from clear or insert is rolled back and returns false, so
 * commit runs only after both succeed.
 */
package com.velmevik.main.managers;

final class PlaylistSwapPlan {
    private PlaylistSwapPlan() {
    }

    interface ChannelStore {
        void begin();
        void clear();
        void insert(String content) throws Exception;
        void commit();
        void rollback();
    }

    static boolean replace(ChannelStore store, String content) {
        if (content == null || content.trim().isEmpty()) {
            return false;
        }
        store.begin();
        try {
            store.clear();
            store.insert(content);
        } catch (Exception ex) {
            store.rollback();
            return false;
        }
        store.commit();
        return true;
    }

    static boolean replace(PlaylistReplacementPolicy.Decision decision,
                           ChannelStore store,
                           String content) {
        // Short-circuits: any decision other than APPLY returns false without touching the store.
        return decision == PlaylistReplacementPolicy.Decision.APPLY
                && replace(store, content);
    }
}
