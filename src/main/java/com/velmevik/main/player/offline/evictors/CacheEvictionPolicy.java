package com.velmevik.main.player.offline.evictors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * LRU selection over a snapshot of cached spans. Pinned entries (for example, content that
 * is currently playing) are never selected. The cache is evicted until its current size
 * plus the size of the incoming cache item fits within the maximum cache size.
 */
public final class CacheEvictionPolicy {

    private CacheEvictionPolicy() {
    }

    public static final class Entry {
        public final String id;
        public final long size;
        public final long lastAccess;
        public final boolean pinned;

        public Entry(String id, long size, long lastAccess, boolean pinned) {
            this.id = id;
            this.size = size;
            this.lastAccess = lastAccess;
            this.pinned = pinned;
        }
    }

    public static List<Entry> select(List<Entry> entries, long currentSize, long maxBytes) {
        ArrayList<Entry> plan = new ArrayList<>();
        // Nothing is evicted at or under the limit, including when entries is empty.
        if (currentSize <= maxBytes) {
            return plan;
        }

        ArrayList<Entry> candidates = new ArrayList<>();
        for (Entry entry : entries) {
            if (!entry.pinned) {
                candidates.add(entry);
            }
        }

        // Oldest lastAccess goes first, and ties are broken by id so the plan is the same for
        // equal timestamps.
        candidates.sort(Comparator
                .comparingLong((Entry entry) -> entry.lastAccess)
                .thenComparing(entry -> entry.id));

        long remainingSize = currentSize;
        for (Entry candidate : candidates) {
            // Stops as soon as the size fits. For example, at 130 with a 100 limit and spans of 20
            // each, two are picked (130 to 110 to 90).
            if (remainingSize <= maxBytes) {
                break;
            }
            plan.add(candidate);
            remainingSize -= candidate.size;
        }
        return plan;
    }
}
