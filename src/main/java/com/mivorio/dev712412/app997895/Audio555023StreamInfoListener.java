/*
 * Routes a stream-info lookup for one track back to an Audio555023 screen, sending results to
 * showStreamInfo with the captured item and sending error text to lastBadHtml for the codes that
 * keep it.
 */
package com.mivorio.dev712412.app997895;

final class Audio555023StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555023 activity;
    final AudioItem item;

    Audio555023StreamInfoListener(Audio555023 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata info) {
        this.activity.showStreamInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        if (code != -3 && code != -1) {
            return;
        }

        this.activity.lastBadHtml = message;
    }
}
