/*
 * Callback that converts one metadata result for an AudioItem into Audio555047's track-info fields
 * and then shows dialog 2. The item supplies the title and description, and the metadata, when
 * present, supplies artist, album and year.
 */
package com.mivorio.dev712412.app997895;

final class Audio555047MetadataCallback
        implements MetadataCallback {
    final Audio555047 audio;
    final AudioItem item;

    Audio555047MetadataCallback(Audio555047 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null; this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata becomes "" for the three fields. Non-null metadata is assigned field by
        // field, so a null inside it stays null.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // The scroll value is reset and all fields are written before showDialog(2), as on the
        // error path.
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
