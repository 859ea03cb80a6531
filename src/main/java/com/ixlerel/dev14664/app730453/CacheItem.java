/*
 * Plain mutable record of one cached track: key, file name, status, the pinned and downloaded
 * flags, and a saved position. copy() gives an independent instance.
 */
package com.ixlerel.dev14664.app730453;

/**
 * One entry of an AudioCacheMap, keyed by the track URL.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Defaults to an empty string rather than null, as fileName does; the no-arg constructor and
     * empty() keep these defaults.
     */
    public String key = "";
    /**
     * The file's name in the cache folder, or a full path when one was set.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Set when the file should be kept in the cache.
     */
    public boolean pinned;
    /**
     * Set once the whole file has been downloaded.
     */
    public boolean downloaded;
    /**
     * Kept playback position of the track.
     */
    public int progress;

    public CacheItem() {
    }

    public CacheItem(String key) {
        this.key = key;
    }

    CacheItem copy() {
        // Every field is copied, so changing the copy's status or progress leaves this item
        // unchanged.
        CacheItem item = new CacheItem(key);
        item.fileName = fileName;
        item.status = status;
        item.pinned = pinned;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
