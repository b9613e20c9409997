package com.misadex;

/**
 * The cache record of one track, keyed by its URL in an AudioCacheMap. Maps hand out copies.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * The cached file may be played.
     */
    public boolean available;
    /**
     * Absolute path of the cached file. Empty means none; it is never null.
     */
    public String fileName = "";
    /**
     * Position in ms at which the track is resumed.
     */
    public int progress;

    /**
     * A new item with the defaults on each call, so callers may change it.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
