package com.midalia.siska.ragekentrung;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState status);
    }

    void setItemStatus(String key, CacheItem.ItemState status);

    void setItemStatusAt(String key, int at, CacheItem.ItemState status);

    void setItemPinned(String uri, boolean pinned);

    void setItemSize(String uri, int size);

    boolean download(String uri, boolean force, boolean play, PendingIntent playIntent);

    boolean queueDownload(String uri);

    boolean deleteCache(String uri);

    CacheItem getItem(String uri);

    boolean isCached(String uri);

    boolean hasCachedFile(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String getCacheDirectory();
}
