/*
 * Declares the callback through which a cache map reports every state that AudioCacheMap.setStatus
 * sets for a key.
 */
package com.mivorio.dev614087.app992844;

/**
 * The download cache as its clients see it (AudioCacheService).
 */
public interface AudioCacheApi {

    interface StatusListener {

        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
