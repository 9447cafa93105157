/*
 * PageFetchTask callback tied to one Audio550680 and one AudioItem, both fixed at construction.
 * Success goes to showTrackInfo and selected errors go to lastBadUrl.
 */
package com.mivorio.dev614087.app992844;

final class Audio550422TrackInfoListener implements PageFetchTask.LoadCallback {
    final  Audio550680 outer;
	  final  AudioItem item;
		
    Audio550422TrackInfoListener(  Audio550680 audio,   AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ItemInfo result) {
           // Every result is passed through with the item it was requested for.
           this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the message. Any other error code is ignored.
        if(code == -3 || code == -1) {
            // A later matching error replaces this value.
            this.outer.lastBadUrl = url;
        }

    }
}
