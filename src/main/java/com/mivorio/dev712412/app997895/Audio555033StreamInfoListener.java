/*
 * Relays a stream info lookup for one item. A result is passed to showTrackInfo, and an error
 * message is kept in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev712412.app997895;

final class Audio555033StreamInfoListener
implements StreamInfoTask.ResultListener
{
    final /* synthetic */ Audio555010 audio;
    final /* synthetic */ AudioItem item;

    Audio555033StreamInfoListener(Audio555010 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Any other code, such as 0, falls through and leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = message;
            return;
        }
    }
}
