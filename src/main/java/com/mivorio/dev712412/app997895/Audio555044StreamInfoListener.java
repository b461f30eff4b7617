/*
 * Listener for one AudioItem's StreamInfoTask that passes results to Audio555044.showTrackInfo and
 * records the error text only for certain statuses.
 */
package com.mivorio.dev712412.app997895;

final class Audio555044StreamInfoListener implements StreamInfoTask.ResultListener {
	private final AudioItem item;
    Audio555044StreamInfoListener(Audio555044 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Placing default first does not change matching. Statuses -3 and -1 store html in
        // lastBadHtml, and any other status breaks with nothing changed.
        switch (status) {
        default:
            break;
        case -3: 
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    }

    private final Audio555044 activity;
}
