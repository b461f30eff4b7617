/*
 * Forwards a stream lookup result, with the item captured at construction, to
 * Audio555010.showTrackInfo.
 */
package com.mivorio.dev712412.app997895;

final class Audio555008StreamInfoListener implements StreamInfoTask.ResultListener {

    final Audio555010 outer;
    final AudioItem item;

    Audio555008StreamInfoListener(Audio555010 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        this.outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 store the error text; any other code keeps the previous
        // lastBadHtml.
        if (statusCode == -3 || statusCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }

}
