/*
 * Bridges StreamInfoTask back to an Audio555010 screen for one track. A successful lookup hands
 * the metadata and the captured track to showTrackInfo, while a failed one can leave the returned
 * HTML in lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

final class Audio555021StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555010 activity;
    final AudioItem track;

    Audio555021StreamInfoListener(Audio555010 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override // com.mivorio.dev712412.app997895.StreamInfoTask.ResultListener
    public final void onResult(StreamMetadata metadata) {
        // The track captured at construction is passed along, so the result is tied to the item
        // that started the lookup.
        this.activity.showTrackInfo(this.track, metadata);
    }

    @Override // com.mivorio.dev712412.app997895.StreamInfoTask.ResultListener
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
