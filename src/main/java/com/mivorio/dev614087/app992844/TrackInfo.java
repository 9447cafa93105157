/*
 * Holds the artist, album and year tags read from a MediaMetadataRetriever whose data source has
 * already been set.
 */
package com.mivorio.dev614087.app992844;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
class TrackInfo {

    String artist;
    String album;
    String year;

    /**
     * Reads all three tags once, right away, so the retriever can be released after construction.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
