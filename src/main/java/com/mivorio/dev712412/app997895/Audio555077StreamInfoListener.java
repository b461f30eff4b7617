/*
 * Hands the result of a stream info lookup for one track to its screen, pairing the returned
 * metadata with that track.
 */
package com.mivorio.dev712412.app997895;

final class Audio555077StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555077 activity;
    final AudioItem item;

    Audio555077StreamInfoListener(Audio555077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the address in lastBadHtml; any other error code is ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
