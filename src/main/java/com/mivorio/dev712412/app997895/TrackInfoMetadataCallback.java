/*
 * Handles arriving track metadata: clears audio's pending info request, fills its track fields
 * from the item's title and description and from the metadata's artist, album and year, then shows
 * dialog 2 and records an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoMetadataCallback implements MetadataCallback {
    private final AudioItem item;
    private final Audio555015 audio;

    TrackInfoMetadataCallback(Audio555015 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
