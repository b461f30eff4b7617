package com.mivorio.dev712412.app997895;

final class TrackMetadataCallback3 implements MetadataCallback {

    final Audio555015 owner;
    final AudioItem item;

    TrackMetadataCallback3(Audio555015 localOwner, AudioItem item) {
        owner = localOwner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);    // track info progress dialog
        owner.infoTask = null;
        owner.pendingItem = null;

        owner.trackTitle = item.title;

        // Without metadata, artist, album and year are set to empty text, so no values from an
        // earlier track are left showing.
        if (trackMetadata != null) {
            owner.trackArtist = trackMetadata.artist;
            owner.trackAlbum = trackMetadata.album;
            owner.trackYear = trackMetadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The fields and the showing flag are set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);    // track info dialog

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
