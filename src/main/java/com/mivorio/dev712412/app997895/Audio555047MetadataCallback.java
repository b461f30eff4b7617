package com.mivorio.dev712412.app997895;

/**
 * Fills the track info fields from the metadata, then replaces dialog 3 with dialog 2.
 */
final class Audio555047MetadataCallback
        implements MetadataCallback {
    final Audio555047 audio;
    final AudioItem item;

    Audio555047MetadataCallback(Audio555047 paramAudio, AudioItem paramAudioItem) {
        this.audio = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackMetadata) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null; this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // With no metadata, artist, album and year become empty strings, never null, and the
        // values from the previous track are cleared.
        if (paramTrackMetadata != null) {
            this.audio.trackInfoArtist = paramTrackMetadata.artist;
            this.audio.trackInfoAlbum = paramTrackMetadata.album;
            this.audio.trackInfoYear = paramTrackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // This flag is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
