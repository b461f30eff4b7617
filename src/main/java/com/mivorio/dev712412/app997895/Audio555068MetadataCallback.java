/*
 * Handles a finished metadata lookup for an Audio555015. After closing dialog 3 and clearing
 * infoTask and pendingItem, it writes the item's title and description plus the metadata's artist,
 * album and year. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555068MetadataCallback implements MetadataCallback {
    final Audio555015 audio;
    final AudioItem item;

    Audio555068MetadataCallback(Audio555015 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackArtist = trackMetadata.artist;
            this.audio.trackAlbum = trackMetadata.album;
            this.audio.trackYear = trackMetadata.year;
        } else {
            // A null metadata object yields empty artist, album and year, so stale values from an
            // earlier track are not shown.
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        // All fields are assigned before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
