package com.mivorio.dev712412.app997895;

final class Audio555077StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555077 activity;
    final AudioItem item;

    Audio555077StreamInfoListener(Audio555077 audio, AudioItem audioitem) {
        this.activity = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        this.activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Other codes leave lastBadHtml unchanged, so it keeps the text from the last -3 or -1
        // error.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
