package com.velmevik.main.player.offline.evictors;

import android.database.Cursor;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheSpan;

import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.player.offline.OfflineUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseCacheEvictor implements CacheEvictor {
    public interface CacheEvictorListener{
        void onTest();
        void onException(Exception e);

    }

    public class CacheSpanPostion {
        final CacheSpan span;
        final long mediaPosition;
        boolean read;
        boolean needToRemove;
        final String url;

        CacheSpanPostion(CacheSpan span, long mediaPosition, String url){
            this.span = span;
            this.mediaPosition = mediaPosition;
            this.read = false;
            this.needToRemove = false;
            this.url = url;
        }
    }



    protected String url =  "";
    protected long currentSize = 0;
    public long totalSize = 0;
    public long removedSize = 0;
    protected long maxBytes = 0;
    protected boolean isPause = false;
    private long seekTo = 0;
    private long loaded = 0;

    protected ArrayList<CacheSpanPostion> items;
    protected CacheEvictorListener listener = null;
    protected boolean archiveMode = false;
    private final Object mutex = new Object();

    public BaseCacheEvictor(long maxBytes){
        this.maxBytes = maxBytes;
        items = new ArrayList<CacheSpanPostion>();
    }

    public void loaded(String key, long seekTo, long position ){
        if(position > 0){
            this.loaded = position;
        }
    }

    @Override
    public boolean requiresCacheSpanTouches() {
        return false;
    }

    @Override
    public void onCacheInitialized() {

    }

    public void notifyException(Exception e){
        if(this.listener != null){
            listener.onException(e);
        }

    }

    public Boolean canSpanRemove(Cache cache, CacheSpan cacheSpan, long seekTo) {
        return true;
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long length) {
        if(length != C.LENGTH_UNSET) {
            evictCache(cache, length);
        }
    }

    public void onStartRead(Cache cache, CacheSpan cacheSpan) {

        readSpanSaveItems(cacheSpan);
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan cacheSpan) {
        long nextPosition = OfflineUtil.getDownloadPosition();
        long mediaPosition = addOrFindSpanDB(cacheSpan, nextPosition);

        synchronized (mutex) {
            items.add(new CacheSpanPostion(cacheSpan, mediaPosition, this.url));
        }
        currentSize += cacheSpan.length;
        totalSize += cacheSpan.length;
        Log.i("CACHE_DATA_LOG","addSpan: " + cacheSpan.key + ", position: " + cacheSpan.position + ", currentSize: " + currentSize + ", totalSize: " + totalSize + ", removedSize: " + removedSize);
        L.log("APLayer","addSpan: " + cacheSpan.key + ", position: " + cacheSpan.position + ", currentSize: " + currentSize + ", totalSize: " + totalSize + ", removedSize: " + removedSize, true, true, "OFFLINE");
        evictCache(cache,0);
    }

    void makeRemoved(){
        synchronized (mutex) {
            for (int i = 0; i < items.size(); i++) {
                CacheSpanPostion cacheSpanPostion = items.get(i);
                if (cacheSpanPostion != null) {
                    cacheSpanPostion.needToRemove = true;
                }
            }
        }
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan cacheSpan) {
        currentSize -= cacheSpan.length;
        removeSpanFromItems(cacheSpan);

        Log.v("CACHE_DATA_LOG","removeSpan: " + cacheSpan.key + ", position: " + cacheSpan.position + ", currentSize: " + currentSize
                + ", removedSize: " + removedSize + ", totalSize: " + totalSize);
        L.log("APLayer","removeSpan: " + cacheSpan.key + ", position: " + cacheSpan.position + ", currentSize: " + currentSize
                + ", removedSize: " + removedSize + ", totalSize: " + totalSize, true, true,  "OFFLINE");
    }

    synchronized boolean removeSpanFromItems(CacheSpan cacheSpan) {
        boolean find = false;
        synchronized (mutex) {
            try {
                for (int i = 0; i < items.size(); i++) {
                    CacheSpan item = items.get(i).span;
                    if (item == cacheSpan) {
                        items.remove(i);
                        find = true;
                        break;
                    }
                }
            } catch (Exception e) {

            }
        }
        removeSpanDB(cacheSpan);
        return find;
    }

    synchronized void readSpanSaveItems(CacheSpan span) {

    }

    public void onSpanEmpty(Cache cache, CacheSpan cacheSpan) {

        removeSpanDB(cacheSpan);
    }

    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan cacheSpan, CacheSpan cacheSpan1) {

    }
    public long getSeekTo() {
        return this.seekTo + this.loaded;
    }

    public void setListener(CacheEvictorListener listener){
        this.listener = listener;
    }
    public void setMaxBytes(long maxBytes){
        this.maxBytes = maxBytes;
    }
    public void setURL(String url){
        this.url = (url);
    }
    public void setArchiveMode(boolean enable){
        this.archiveMode = enable;
    }

    public Boolean isPause(){
        return isPause;
    }

    public void notifySeekTo(long mediaPosition){
        seekTo = mediaPosition;
        removedSize = 0;
        totalSize = 0;
        this.loaded = 0;
    }

    public void beforeStartNewDownload(){

        this.isPause = false;
        this.removedSize = 0;
        this.totalSize = 0;
    }

    public boolean  needPause(Cache cache){
        if(isPause){
            checkPause(cache);
        }
        return isPause;
    }

    void checkPause(Cache cache){
        evictCache(cache, 0);
    }

    public void evictCache(Cache cache, long requiredSpace){
        evictionPlan(requiredSpace);
    }

    protected List<CacheSpanPostion> evictionPlan(long requiredSpace) {
        ArrayList<CacheEvictionPolicy.Entry> entries = new ArrayList<>();
        Map<String, CacheSpanPostion> spansById = new HashMap<>();
        synchronized (mutex) {
            for (CacheSpanPostion span : items) {
                String id = spanId(span.span);
                entries.add(new CacheEvictionPolicy.Entry(
                        id,
                        span.span.length,
                        span.span.lastTouchTimestamp,
                        false));
                spansById.put(id, span);
            }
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

    protected String spanId(CacheSpan span) {
        return span.key + '\u0000' + span.position;
    }

    public void removeAllSpans(Cache cache, Boolean removedAll, long seekTo){

    }

    long addOrFindSpanDB(CacheSpan span, long mediaPosition ){
        // Quotes are doubled so the key is a valid SQL string literal
        String key = span.key.replace("'", "''");
        long position = span.position;

        Cursor cursor = Project.getProject().getDatabase().getCursor("select media_position from offline_spans where position=" + position + " and span_key='" + key + "'");
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                long n = cursor.getLong(0);
                cursor.close();
                return n;
            } else {
                cursor.close();
            }
        }

        Project.getProject().getDatabase().executeSQL("insert into offline_spans(position, span_key, media_position) values(" + position + ", '" + key + "', " + mediaPosition +" )");
        return mediaPosition;
    }

    void removeAllSpanDB(Boolean removedAll){
        if(removedAll) {
            Project.getProject().getDatabase().executeSQL("delete from offline_spans");
        } else {
            Project.getProject().getDatabase().executeSQL("delete from offline_spans where media_position >= 0");
        }
    }
    void removeSpanDB(CacheSpan span){
        String key = span.key.replace("'", "''");
        long position = span.position;

        Project.getProject().getDatabase().executeSQL("delete from offline_spans where position=" + position + " and span_key='" + key +"'");
    }
}
