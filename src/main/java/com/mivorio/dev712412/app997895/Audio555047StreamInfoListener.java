/*
 * Callback for a StreamInfoTask started for one AudioItem, kept so a successful result reaches
 * showTrackInfo together with that item.
 */
package com.mivorio.dev712412.app997895;

final class Audio555047StreamInfoListener
        implements StreamInfoTask.ResultListener {
    final Audio555047 audio;
    final AudioItem item;

    Audio555047StreamInfoListener(Audio555047 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the message in lastBad7Html; any other code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        // A later error with a matching code overwrites the earlier stored text.
        this.audio.lastBad7Html = url;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }
}
