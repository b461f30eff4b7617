/*
 * Passes stream metadata and its item to activity.showTrackInfo, and on error stores the message
 * as lastInvalidUrl only for codes -3 and -1.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoResultCallback5 implements StreamInfoTask.ResultListener {
    private final Audio555015 activity;

    private final AudioItem item;

    TrackInfoResultCallback5(Audio555015 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(StreamMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(String message, int errorCode) {
        // Only these error codes keep their message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // Other error codes leave any earlier lastInvalidUrl unchanged.
        activity.lastInvalidUrl = message;
    }
}
