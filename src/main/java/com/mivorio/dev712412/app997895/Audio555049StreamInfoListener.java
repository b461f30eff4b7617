/*
 * Listener for one AudioItem's StreamInfoTask. onResult hands the item and result to
 * Audio555049.showTrackInfo, and onError may keep the page text.
 */
package com.mivorio.dev712412.app997895;

final class Audio555049StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555049 outer;
    final AudioItem item;

    Audio555049StreamInfoListener(Audio555049 audio, final AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String htmlPage, int reason) {
        // Only reasons -3 and -1 store htmlPage in lastBadHtml, replacing the old value. For
        // example, reason -2 leaves it unchanged.
        switch (reason) {
            case -3:
            case -1:
                outer.lastBadHtml = htmlPage;
                break;
        }
    }
}
