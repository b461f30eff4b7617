/*
 * Routes a stream metadata result for the captured item to Audio555010.showTrackInfo.
 */
package com.mivorio.dev712412.app997895;

final class Audio555016StreamInfoListener implements StreamInfoTask.ResultListener {

    final Audio555010 activity;
    final AudioItem item;

    Audio555016StreamInfoListener(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String code, final int responseCode) {
        // Only response codes -3 and -1 store the string in lastBadHtml; others change nothing.
        if (responseCode == -3 || responseCode == -1) {
            activity.lastBadHtml = code;
        }
    }

    @Override
    public final void onResult(StreamMetadata info) {
        activity.showTrackInfo(item, info);
    }
}
