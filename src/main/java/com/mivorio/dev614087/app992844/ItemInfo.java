/*
 * Holds the status-page figures, all zero with an empty title by default. PageFetchTask fills a
 * fresh instance per fetch, and one shared instance means there are no figures.
 */
package com.mivorio.dev614087.app992844;

/**
 * The figures a live stream's server gives on its status page: status (0 = offline), listeners,
 * bitrate and the song playing now.
 */
class ItemInfo {

    private static final ItemInfo EMPTY = new ItemInfo();

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    /** The one "no figures" value; callers compare with it by reference. */
    static ItemInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
