package com.mivorio.dev712412.app997895;

/**
 * Forwards a track-info lookup result for the captured item to showTrackInfo on the owning
 * activity.
 */
final class Audio555073StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555073 activity;
    final AudioItem item;

    Audio555073StreamInfoListener(Audio555073 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String responseBody, int statusCode) {
        // Only status codes -3 and -1 keep the response
        if ((statusCode != -3) && (statusCode != -1)) {
            return;
        }
        // Keeps the body so the activity can use it after the lookup fails. Any other failure
        // leaves the previous value untouched.
        this.activity.lastBadTrackInfoHtml = responseBody;
    }
}
