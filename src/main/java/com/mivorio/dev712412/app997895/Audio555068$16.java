package com.mivorio.dev712412.app997895;

final class Audio555068$16 implements TrackInfoLoader.ResultCallback {
    final Audio555068 audio;
    final AudioItem item;

    Audio555068$16(Audio555068 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Audio555068.showTrackInfo(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onTrackInfoError(String lastBadTrackInfoUrl, int httpStatusCode) {
        // Only codes -3 and -1 record the URL on the activity; every other code is ignored.
        switch (httpStatusCode) {
            case -3:
            case -1:
                this.audio.lastBadTrackInfoUrl = lastBadTrackInfoUrl;
                return;
        }
    }
}
