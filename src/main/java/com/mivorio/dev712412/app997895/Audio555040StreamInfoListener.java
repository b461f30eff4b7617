/*
 * Listener for a StreamInfoTask serving one AudioItem. onResult passes the item and metadata to
 * Audio555010.showTrackInfo, and onError only records text.
 */
package com.mivorio.dev712412.app997895;

final class Audio555040StreamInfoListener
        implements StreamInfoTask.ResultListener {

    final Audio555010 activity;
    final AudioItem item;

    Audio555040StreamInfoListener(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store url in lastBadHtml, replacing the previous value. For
        // example, code 0 reaches default and changes nothing.
        switch (code) {
            case -3: 
            case -1: 
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
