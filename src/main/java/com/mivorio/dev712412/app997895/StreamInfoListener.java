/*
 * Passes one item's stream info to Audio555017.showTrackInfo. StreamInfoTask makes that call with
 * empty metadata after any error.
 */
package com.mivorio.dev712412.app997895;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555017 outer;
    final AudioItem item;

    StreamInfoListener(Audio555017 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    /**
     * Only statuses -3 and -1 keep the returned HTML in lastBadHtml. All other statuses are
     * ignored.
     */
    @Override
    public final void onError(String html, int status) {
        // StreamInfoTask passes the stream's address as the first argument, so lastBadHtml ends up
        // holding that address.
        switch (status) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                return;
        }
    }
}
