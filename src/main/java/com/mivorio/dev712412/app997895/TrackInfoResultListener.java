/*
 * Passes a StreamInfoTask result for one item to the screen's showTrackInfo; on error it only
 * records the stream URL in lastInvalidUrl, and only for codes -3 and -1.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio555015 screen;
    final AudioItem item;

    TrackInfoResultListener(Audio555015 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        screen.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int error) {
        switch (error) {
            case -3:
            case -1: {
                screen.lastInvalidUrl = streamUrl;
                break;
            }
            default:
                break;
        }
    }
}
