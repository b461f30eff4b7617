package com.mivorio.dev712412.app997895;

final class Audio555047StreamInfoListener
        implements StreamInfoTask.ResultListener {
    final Audio555047 audio;
    final AudioItem item;

    Audio555047StreamInfoListener(Audio555047 paramAudio, AudioItem paramAudioItem) {
        this.audio = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 record the message in lastBad7Html; any other code is ignored.
        if (paramInt != -3 && paramInt != -1) {
            return;
        }
        this.audio.lastBad7Html = paramString;
    }

    @Override
    public final void onResult(StreamMetadata paramTrackInfo) {
        this.audio.showTrackInfo(this.item, paramTrackInfo);
    }
}
