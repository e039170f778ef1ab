/*
 * Tracks the URLs in flight, matched case-insensitively, so tryAcquire refuses a URL that is
 * already held until release removes it; both methods lock the instance.
 */
package com.velmevik.main.server.components;

import java.util.ArrayList;

class RequestLatch {
    private final ArrayList<String> runningURLs = new ArrayList<>();

    synchronized boolean tryAcquire(String url) {
        for (int i = 0; i < runningURLs.size(); i++) {
            if (runningURLs.get(i).equalsIgnoreCase(url)) return false;
        }
        runningURLs.add(url);
        return true;
    }

    synchronized void release(String url) {
        for (int i = 0; i < runningURLs.size(); i++) {
            if (runningURLs.get(i).equalsIgnoreCase(url)) {
                // One removal is enough, since tryAcquire never stores duplicates.
                runningURLs.remove(i);
                break;
            }
        }
    }
}
