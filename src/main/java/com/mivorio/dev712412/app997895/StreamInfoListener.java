package com.mivorio.dev712412.app997895;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555017 outer;
    final AudioItem item;

    StreamInfoListener(Audio555017 audio555017, AudioItem ai) {
        this.outer = audio555017;
        this.item = ai;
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
        switch (status) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                return;
        }
    }
}
