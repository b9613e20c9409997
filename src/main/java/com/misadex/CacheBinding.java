package com.misadex;

/**
 * What a bound client sets on the cache service for one track, and the listener a cache map
 * reports each change of an entry to.
 */
public interface CacheBinding {

    /**
     * Stores the position in ms at which the track is resumed.
     */
    void setProgress2(String key, int progress);

    void setState(String key, CacheItem.CacheState newState);

    interface StatusListener {
        /**
         * One entry changed; status is its current state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
