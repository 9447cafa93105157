/*
 * Always reports streaming; the context argument is ignored.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;

/**
 * The audio settings of the app: remote tracks are streamed.
 */
public class PodcastPreferences {

    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
