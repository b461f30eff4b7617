package com.mivorio.dev712412.app997895;

final class Audio555016MetadataCallback implements MetadataCallback {

    final Audio555010 audio555016;
    final AudioItem item;

    Audio555016MetadataCallback(Audio555010 audio555016, AudioItem item) {
        this.audio555016 = audio555016;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // 3: track info loading dialog
        audio555016.removeDialog(3);
        audio555016.trackInfoTask = null;
        audio555016.pendingTrackItem = null;
        audio555016.trackInfoTitle = item.title;
        // Missing metadata blanks artist, album and year, so the dialog never shows an earlier
        // track's values.
        if (metadata != null) {
            audio555016.trackInfoArtist = metadata.artist;
            audio555016.trackInfoAlbum = metadata.album;
            audio555016.trackInfoYear = metadata.year;
        } else {
            audio555016.trackInfoArtist = "";
            audio555016.trackInfoAlbum = "";
            audio555016.trackInfoYear = "";
        }
        // There is no Shoutcast text on this path.
        audio555016.trackInfoShoutcast = "";
        audio555016.trackInfoDescription = item.description;
        audio555016.showingTrackInfo = true;
        audio555016.trackInfoScrollY = 0;
        // 2: track info dialog
        audio555016.showDialog(2);
        // The "MediaMetadata" label records that the info came from file metadata.
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
