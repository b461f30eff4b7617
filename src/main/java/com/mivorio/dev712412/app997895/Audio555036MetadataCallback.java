/*
 * Callback that turns one metadata result for an AudioItem into Audio555036's track-info fields
 * and then shows dialog 2. The item supplies the title and description, and the metadata, when not
 * null, supplies artist, album and year.
 */
package com.mivorio.dev712412.app997895;

final class Audio555036MetadataCallback implements MetadataCallback {
    final Audio555036 audio;
    final AudioItem item;

    Audio555036MetadataCallback(final Audio555036 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null; this.audio.pendingItem = null;
        this.audio.trackTitle = this.item.title;
        // With null metadata, artist, album and year become "". Otherwise each is copied as it is,
        // so a null field in the metadata stays null.
        if (metadata != null) {
            this.audio.trackArtist = metadata.artist;
            this.audio.trackAlbum = metadata.album;
            this.audio.trackYear = metadata.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // Every field, including the scroll reset, is written before showDialog(2), so the dialog
        // is opened with this track's values already in place.
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
