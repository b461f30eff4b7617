package com.mivorio.dev712412.app997895;

/**
 * Forwards track-info results for one item to the outer screen.
 */
final class Audio555056StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555010 outer;
    final AudioItem item;

    Audio555056StreamInfoListener(Audio555010 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        this.outer.showTrackInfo(this.item, result);
    }

    /**
     * Any other error code is dropped, and an earlier message stays in lastBadHtml.
     */
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep their message.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.outer.lastBadHtml = errorMessage;
    }
}
