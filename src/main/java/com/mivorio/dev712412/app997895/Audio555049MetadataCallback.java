/*
 * Callback that turns one metadata result for an AudioItem into Audio555049's track-info fields
 * and then shows dialog 2. It clears infoTask and pendingAudioItem first, then fills the fields,
 * then logs the event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555049MetadataCallback implements MetadataCallback {
    final Audio555049 outer;
    final AudioItem item;

    Audio555049MetadataCallback(Audio555049 audio, final AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);

        outer.infoTask = null;
        outer.pendingAudioItem = null;

        outer.trackInfoTitle = item.title;

        // A null result gives "" for artist, album and year. With non-null metadata each is copied
        // directly, so a null value passes through.
        if (null != metadata) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;


        outer.showingTrackInfo = true;

        // The scroll value is reset to 0 before showDialog(2), the same as on the error path.
        outer.trackInfoScrollY = 0;

        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
