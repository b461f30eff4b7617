/*
 * Sends stream metadata for the captured item to Audio555018.showTrackInfo and records the url
 * from failed lookups.
 */
package com.mivorio.dev712412.app997895;

final class Audio555018StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555018 activity;
    final AudioItem item;

    Audio555018StreamInfoListener(Audio555018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -3 and -1 overwrite lastBadUrl; the default branch ignores all others.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
