/*
 * Passes a StreamInfoTask outcome back to Audio555015 for the item captured at construction.
 * Success goes to showTrackInfo, and some failures record the URL in lastInvalidUrl.
 */
package com.mivorio.dev712412.app997895;

final class Audio555068StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555015 audio;
    final AudioItem item;

    Audio555068StreamInfoListener(Audio555015 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String lastBadTrackInfoUrl, int httpStatusCode) {
        // Only codes -3 and -1 record the URL on the activity; every other code is ignored.
        switch (httpStatusCode) {
            // Case -3 falls through to -1, so both codes share one assignment and return.
            case -3:
            case -1:
                this.audio.lastInvalidUrl = lastBadTrackInfoUrl;
                return;
        }
    }
}
