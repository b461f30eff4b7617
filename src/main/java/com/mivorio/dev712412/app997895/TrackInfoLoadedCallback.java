package com.mivorio.dev712412.app997895;

final class TrackInfoLoadedCallback implements MetadataCallback {
    final Audio555042 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio555042 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed and the timeout disabled before any field is set or dialog 2 is
        // shown.
        owner.removeDialog(3);
        owner.disableTrackActionTimeout();

        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = (metadata.artist);
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateSmartPlayingRemasters();
        owner.showingTrackInfo = true;
        owner.updateSleepAlarm();
        // Every field is assigned before showDialog(2) is called.
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
