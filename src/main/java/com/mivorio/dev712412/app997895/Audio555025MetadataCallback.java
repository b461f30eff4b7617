/*
 * Copies metadata for one item into the activity and opens dialog 2. The item supplies title and
 * description, and the metadata, when present, supplies artist, album and year. Shoutcast is
 * always cleared.
 */
package com.mivorio.dev712412.app997895;

final class Audio555025MetadataCallback implements MetadataCallback {
    final Audio555010 audio;
    final AudioItem item;

    Audio555025MetadataCallback(Audio555010 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closing dialog 3 and clearing trackInfoTask and pendingTrackItem come first, so the
        // activity no longer refers to the finished request when dialog 2 opens.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata gives empty strings for all three fields. A non-null object is copied
        // field by field, so any field it leaves null stays null here.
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
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
