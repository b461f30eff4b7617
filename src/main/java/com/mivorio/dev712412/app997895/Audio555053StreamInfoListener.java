/*
 * Passes a successful result to Audio555015.showTrackInfo for the item given at construction.
 */
package com.mivorio.dev712412.app997895;

// Receives the result of loading the track info of an audio item
final class Audio555053StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555015 activity;
    final AudioItem item;

    Audio555053StreamInfoListener(Audio555015 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message, in lastInvalidUrl; other codes leave the earlier
        // value.
        if (code == -3 || code == -1) {
            activity.lastInvalidUrl = message;
        }
    }
}
