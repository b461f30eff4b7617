package com.mivorio.dev712412.app997895;

/**
 * Forwards track-info results for one item to the outer screen.
 */
final class Audio555056$16 implements TrackInfoLoader.ResultCallback {
    final Audio555056 outer;
    final AudioItem item;

    Audio555056$16(Audio555056 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        Audio555056.access$3100(this.outer, this.item, result);
    }

    /**
     * Any other error code is dropped, and an earlier message stays in trackInfoError.
     */
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep their message.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.outer.trackInfoError = errorMessage;
    }
}
