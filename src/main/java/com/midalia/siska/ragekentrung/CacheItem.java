package com.midalia.siska.ragekentrung;

/**
 * One entry of an {@link AudioCacheMap}: the cached file's name in the cache directory, whether
 * that file is there, the download status, the size, and the position given with the status.
 */
public class CacheItem {
    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean hasFile;
    public ItemState status = ItemState.READY;
    public int size;
    // The int that setItemStatusAt gives together with the status.
    public int statusAt;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
