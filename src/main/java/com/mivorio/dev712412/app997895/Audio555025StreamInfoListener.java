/*
 * Delivers a stream-info lookup for one track to an Audio555010 screen: a result reaches
 * showTrackInfo with the captured item, and an error may keep its HTML source in lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

final class Audio555025StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555010 audio;
    final AudioItem item;

    Audio555025StreamInfoListener(Audio555010 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata info) {
        this.audio.showTrackInfo(this.item, info);
    }

    /**
     * Keeps the HTML source only for response codes -3 and -1. Every other code is ignored.
     */
    @Override
    public final void onError(String htmlSource, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = htmlSource;
            // Codes -3 and -1 fall through into this empty default, which changes nothing further.
            default:
        }
    }
}
