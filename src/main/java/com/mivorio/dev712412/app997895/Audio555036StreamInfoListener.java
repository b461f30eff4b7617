/*
 * Listener for a StreamInfoTask on behalf of one AudioItem. A result is handed with the item to
 * Audio555036.showTrackInfo, while an error at most records its text.
 */
package com.mivorio.dev712412.app997895;

final class Audio555036StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555036 audio;
    final AudioItem item;

    Audio555036StreamInfoListener(final Audio555036 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store html in lastBadHtml, replacing any earlier value. For
        // example, code -2 returns with nothing changed.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
