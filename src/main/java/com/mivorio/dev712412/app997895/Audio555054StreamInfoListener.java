package com.mivorio.dev712412.app997895;

/**
 * Track info callback for one audio item. Only failure codes -3 and -1 keep the returned HTML;
 * other codes are ignored.
 */
final class Audio555054StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555010 this$0;
    final AudioItem val$ai;

    Audio555054StreamInfoListener(Audio555010 a, AudioItem paramAudioItem) {
        this$0 = a;
        val$ai = paramAudioItem;
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        this$0.showTrackInfo(val$ai, trackInfo);
    }
}
