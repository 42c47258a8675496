/*
 * Declares the cache operations a bound client may call, each keyed by a track's source URI,
 * together with a listener for item changes.
 */
package com.rennelin.tembangkenanganmp3;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of the cache.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this from inside its synchronized setters, on the thread that made the
     * change and while the map's lock is held.
     */
    interface StatusListener {
        void onStatusChange(String fromUri, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String fromUri);

    boolean downloadItem(String fromUri);

    boolean deleteItem(String fromUri);

    boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean hasItem(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    String getCacheDirectory();

    void setItemProgress(String fromUri, int progress);

    void setItemProgressState(String fromUri, int progress, CacheItem.CacheStatus state);

    void setItemState(String fromUri, CacheItem.CacheStatus state);

    void setItemFlag(String fromUri, boolean isDownloaded);

    void setStatusListener(StatusListener listener);
}
