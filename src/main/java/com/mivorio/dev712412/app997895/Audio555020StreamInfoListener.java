/*
 * Relays a stream info lookup for one item back to the activity: a result goes to showTrackInfo,
 * and an error only keeps the returned HTML.
 */
package com.mivorio.dev712412.app997895;

final class Audio555020StreamInfoListener implements StreamInfoTask.ResultListener {

final Audio555010 audio;
final AudioItem item;

Audio555020StreamInfoListener(final Audio555010 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
}

    @Override
    public final void onResult(final StreamMetadata trackInfo) {

        audio.showTrackInfo(item,
                trackInfo);
    }

    @Override
    public final void onError(final String badHtml,
                            final int errorCode) {

        switch (errorCode) {

            case -3:

            case -1:

            audio.lastBadHtml = badHtml;
            break;

            // Cases -3 and -1 fall through to one store. Any other code, such as -2, leaves
            // lastBadHtml as it was.
            default:

            break;
        }
    }
}
