package com.mivorio.dev712412.app997895;

final class Audio555021StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555010 this$0;
    final AudioItem val$track;

    Audio555021StreamInfoListener(Audio555010 audio555021, AudioItem audioItem) {
        this.this$0 = audio555021;
        this.val$track = audioItem;
    }

    @Override // com.mivorio.dev712412.app997895.StreamInfoTask.ResultListener
    public final void onResult(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$track, metadata);
    }

    @Override // com.mivorio.dev712412.app997895.StreamInfoTask.ResultListener
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
