/*
 * Relays a stream info lookup for one item back to Audio555010: results go to showTrackInfo and
 * the text of some errors to lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

final class Audio555054StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555010 activity;
    final AudioItem item;

    Audio555054StreamInfoListener(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 share one branch; any other code does nothing.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
}
