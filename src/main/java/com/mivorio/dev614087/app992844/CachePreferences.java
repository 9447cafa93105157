/*
 * Every switch returns a fixed true, so each caller that checks them always goes on to download,
 * keep files and auto-download.
 */
package com.mivorio.dev614087.app992844;

/**
 * The download cache's switches: downloads are allowed, downloaded files are kept in the cache,
 * and queued entries are downloaded when a screen syncs its list.
 */
public final class CachePreferences {

    public static boolean canDownload() {
        return true;
    }

    public static boolean isStoredFilesAllowed() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
