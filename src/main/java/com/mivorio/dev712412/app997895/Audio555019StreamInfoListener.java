/*
 * Receives the outcome of a stream-info lookup for one track on an Audio555018 screen. A result
 * goes to the owner's showTrackInfo along with the captured track, and an error may leave the
 * offending URL in lastBadUrl.
 */
package com.mivorio.dev712412.app997895;

/**
 * Passes track-info results for the captured track on to its owner.
 */
final class Audio555019StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555018 owner;
    final AudioItem track;

    Audio555019StreamInfoListener(Audio555018 audio, AudioItem audioItem) {
        this.owner = audio;
        this.track = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        this.owner.showTrackInfo(this.track, trackInfo);
    }

    @Override
    public final void onError(String badUrl, int noticeType) {
        // Codes -3 and -1 share one branch by fall-through, and any other code returns without
        // touching the owner.
        switch (noticeType) {
            case -3:
            case -1:
                this.owner.lastBadUrl = badUrl;
                return;
            default:
                return;
        }
    }
}
