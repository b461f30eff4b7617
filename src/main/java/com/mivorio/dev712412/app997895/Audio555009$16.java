package com.mivorio.dev712412.app997895;

/**
 * Forwards track lookup results to the outer activity for this item.
 */
final class Audio555009$16 implements TrackInfoLoader.ResultCallback {

    final Audio555009 outer;
    final AudioItem item;

    Audio555009$16(Audio555009 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackFetched(TrackInfo trackInfo) {
        Audio555009.showTrackInfo(this.outer, item, trackInfo);
    }

    @Override
    public final void onTrackStatus(String html, int statusCode) {
        // The response HTML is kept only for status codes -3 and -1; all other statuses are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }

}
