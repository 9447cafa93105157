/*
 * A one-method callback; implementers must handle a null argument.
 */
package com.mivorio.dev614087.app992844;

/**
 * Gets the tags of a track for the track-info dialog; null when they could not be read.
 */
interface DialogCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
