package com.mivorio.dev712412.app997895;

final class Audio555078$17 implements MetadataCallback {
    final Audio555078 audio;
    final AudioItem item;

    Audio555078$17(Audio555078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills every track info field before showingTrackInfo is set and dialog 2 is shown, so the
     * dialog is built from this item.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio555078.access$4900(this.audio);
        this.audio.trackInfoTitle = this.item.title;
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
        Audio555078.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        Audio555078.access$5200(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
