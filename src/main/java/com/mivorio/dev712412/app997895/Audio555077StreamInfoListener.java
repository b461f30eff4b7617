package com.mivorio.dev712412.app997895;

final class Audio555077StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555077 this$0;
    final AudioItem val$item;

    Audio555077StreamInfoListener(Audio555077 audio, AudioItem audioitem) {
        this.this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        this.this$0.showTrackInfo(val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Other codes leave lastBadHtml unchanged, so it keeps the text from the last -3 or -1
        // error.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
