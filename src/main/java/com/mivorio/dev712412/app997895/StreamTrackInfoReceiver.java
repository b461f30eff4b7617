/*
 * Passes the result of a stream metadata lookup for one audio item to the Audio555078 instance,
 * which shows the track info on success and keeps the error response for codes -3 and -1.
 */
package com.mivorio.dev712412.app997895;

final class StreamTrackInfoReceiver implements StreamInfoTask.ResultListener {
    final Audio555078 audio;
    final AudioItem item;

    StreamTrackInfoReceiver(Audio555078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String html, int extra) {
        // Only error codes -3 and -1 keep the received response.
        if (extra != -3 && extra != -1) {
            return;
        }
        // This replaces any response stored earlier.
        this.audio.lastBadHtml = html;
    }
}
