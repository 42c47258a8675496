/*
 * A mutable record of one track's cache state. AudioCacheMap keeps the live instances and gives
 * callers copy() results, so their changes never reach the map.
 */
package com.rennelin.tembangkenanganmp3;

/**
 * One cached track: where its file is, whether that file is downloaded, and how far its download
 * has come.
 */
public class CacheItem {

    /**
     * Only path and downloaded are saved by AudioCacheMap.writeTo, so a reloaded item is READY
     * with progress 0.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public CacheStatus state = CacheStatus.READY;

    /**
     * A new item stands for a URI that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.downloaded = downloaded;
        item.progress = progress;
        item.state = state;
        return item;
    }
}
