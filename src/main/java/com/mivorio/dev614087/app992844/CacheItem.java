/*
 * A plain record whose fields callers read and set directly. A new entry is in state NONE and
 * unlocked, with empty file name and temp path and a size of zero.
 */
package com.mivorio.dev614087.app992844;

/**
 * One entry of the download cache: the state of a track's download (or of its playback), whether
 * its downloaded file is kept, and the file's name in the cache directory.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Set while the downloaded file is held in the cache; a locked entry is never evicted. */
    public boolean locked;
    public String fileName = "";
    int sizeKiB;
    String tempPath = "";

    /** An entry the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
