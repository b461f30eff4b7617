/*
 * Passes the outcome of a StreamInfoTask lookup back to the Audio555067 activity for the single
 * item captured at construction.
 */
package com.mivorio.dev712412.app997895;

final class Audio555067StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555067 activity;
    final AudioItem item;

    Audio555067StreamInfoListener(Audio555067 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        // The captured item is passed, not one read from the activity, so the result stays tied to
        // the item the lookup began for.
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -3 and -1 record the failing URL on the activity. Other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadTrackInfoUrl = url;
                return;
        }
    }
}
