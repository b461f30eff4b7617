/*
 * Forwards stream metadata for the captured item to Audio555010.showTrackInfo and keeps error HTML
 * for two codes.
 */
package com.mivorio.dev712412.app997895;

final class Audio555014StreamInfoListener implements StreamInfoTask.ResultListener {
    
    final Audio555010 audio;
    final AudioItem item;
    
    Audio555014StreamInfoListener(Audio555010 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String htmlSource, int errorCode) {
        // No default branch: codes other than -3 and -1 leave lastBadHtml as it was.
        switch (errorCode) {
        case -3:
        case -1:
            audio.lastBadHtml = htmlSource;
            break;
        }
    }

}
