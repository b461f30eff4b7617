package com.mivorio.dev712412.app997895;

/**
 * Forwards track info to Audio555010. For error codes -3 and -1 only, the html is kept on audio;
 * other codes are ignored.
 */
final class TrackInfoResultCallback implements StreamInfoTask.ResultListener {
    private final Audio555010 audio;
    private final AudioItem item;

    TrackInfoResultCallback(Audio555010 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
