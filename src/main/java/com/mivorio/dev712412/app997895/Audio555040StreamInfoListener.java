package com.mivorio.dev712412.app997895;

/**
 * Callback for a track info fetch. It shows the result on success and keeps the error text for
 * codes -3 and -1.
 */
final class Audio555040StreamInfoListener
        implements StreamInfoTask.ResultListener {

    final Audio555010 activity;
    final AudioItem item;

    Audio555040StreamInfoListener(Audio555010 audio555040, AudioItem audioitem) {
        activity = audio555040;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata trackinfo) {
        activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3: 
            case -1: 
                activity.lastBadHtml = s;
                break;
            // Any other error code is ignored, and lastBadHtml keeps its old value.
            default:
                break;
        }
    }
}
