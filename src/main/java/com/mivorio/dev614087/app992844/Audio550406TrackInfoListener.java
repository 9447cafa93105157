package com.mivorio.dev614087.app992844;

final class Audio550406TrackInfoListener implements PageFetchTask.LoadCallback {
    final Audio550406 audio;
    final AudioItem item;

    Audio550406TrackInfoListener(Audio550406 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemInfo result) {
        audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the failing station URL in lastBadUrl. All other errors are
        // dropped.
        if (code == -3 || code == -1) {
            audio.lastBadUrl = url;
        }
    }
}
