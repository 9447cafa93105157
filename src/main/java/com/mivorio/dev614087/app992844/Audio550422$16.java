package com.mivorio.dev614087.app992844;

final class Audio550422$16 implements PageFetchTask.ResultListener {
    final  Audio550422 outer;
	  final  AudioItem item;
		
    Audio550422$16(  Audio550422 audio,   AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
           // Every result is passed through with the item it was requested for.
           Audio550422.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Any other error code is ignored.
        if(code == -3 || code == -1) {
            this.outer.errorMessage = message;
        }

    }
}
