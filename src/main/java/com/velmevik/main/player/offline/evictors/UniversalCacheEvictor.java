/*
 * Frees cache space during a download and pauses the download when a planned removal cannot be
 * done. Spans of the current URL are kept until a seek or a new download marks all tracked spans
 * as removable. evictCache takes a least-recently-used plan from evictionPlan, removes each span
 * from both the tracked list and the cache, and counts the removed bytes of the current URL, which
 * later decide when a pause ends.
 */
package com.velmevik.main.player.offline.evictors;

import android.util.Log;

import com.velmevik.main.player.offline.CacheCounters;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniversalCacheEvictor extends BaseCacheEvictor {

    long safeBufferSize = 0;

    public UniversalCacheEvictor(long maxBytes) {
        super(maxBytes);
    }

    @Override
    public void notifySeekTo(long mediaPosition){
        this.removedSize = 0;

        CacheCounters.currentBytesLoadedFromCacheDataSource = 0;
        CacheCounters.videoBytesTransfered = 0;
        // Marking every tracked span lets the spans from before the seek be evicted first.
        makeRemoved();

        super.notifySeekTo(mediaPosition);
    }

    @Override
    public void beforeStartNewDownload(){
        this.removedSize = 0;

        CacheCounters.currentBytesLoadedFromCacheDataSource = 0;
        CacheCounters.videoBytesTransfered = 0;
        makeRemoved();

        super.beforeStartNewDownload();
    }



    @Override
    public void evictCache(Cache cache, long requiredSpace){
        if(this.isPause){
            // A pause ends only when more bytes have been read from the cache than were removed
            // plus the safety margin, and both counts are positive.
            long rSize = removedSize + this.safeBufferSize;
            if(rSize < CacheCounters.currentBytesLoadedFromCacheDataSource && removedSize > 0 && CacheCounters.currentBytesLoadedFromCacheDataSource > 0){
                isPause = false;
            }
        }
        for (CacheSpanPostion position: evictionPlan(requiredSpace)) {
            CacheSpan span = position.span;
            // A planned span that the cache does not hold in full stops the pass and sets the
            // pause flag, so later planned spans stay in place.
            if(!cache.isCached(span.key, span.position, span.length)){
                this.isPause = true;
                break;
            } else {
                if((position.url != null && position.url.equals(this.url))) {
                    this.removedSize += span.length;
                }
                Log.v("REMOVE_LOG","remove span: " + span.key + ", position: " + span.position + ", currentSize: " + currentSize + ", totalSize: " + totalSize + ", removedSize: " + removedSize);
                removeSpanFromItems(span);
                cache.removeSpan(span);
            }
        }
        super.evictCache(cache, requiredSpace);

    }

    @Override
    protected List<CacheSpanPostion> evictionPlan(long requiredSpace) {
        ArrayList<CacheEvictionPolicy.Entry> entries = new ArrayList<>();
        Map<String, CacheSpanPostion> spansById = new HashMap<>();
        for (CacheSpanPostion span : items) {
            String id = spanId(span.span);
            // A marked span is never pinned and gets the lowest possible access time, so it is
            // chosen first. Example: max 100, current 90 and required 20 give 110, so a marked
            // 15-byte span is taken first and the plan stops at 95.
            boolean pinned = span.url != null && span.url.equals(this.url) && !span.needToRemove;
            long lastAccess = span.needToRemove ? Long.MIN_VALUE : span.span.lastTouchTimestamp;
            entries.add(new CacheEvictionPolicy.Entry(id, span.span.length, lastAccess, pinned));
            spansById.put(id, span);
        }

        List<CacheSpanPostion> planned = new ArrayList<>();
        for (CacheEvictionPolicy.Entry entry :
                CacheEvictionPolicy.select(entries, currentSize + requiredSpace, maxBytes)) {
            CacheSpanPostion span = spansById.get(entry.id);
            if (span != null) {
                planned.add(span);
            }
        }
        return planned;
    }
}
