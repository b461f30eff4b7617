package com.mivorio.dev712412.app997895;

final class TrackMetadataCallback implements MetadataCallback {

    final Audio555046 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio555046 localOwner, AudioItem item) {
        owner = localOwner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.removeDialog(3);    // track info progress dialog
        owner.clearTrackInfoRequest();

        owner.trackTitle = item.title;

        // Without metadata, artist, album and genre are set to empty text, so no values from an
        // earlier track are left showing.
        if (trackMetadata != null) {
            owner.trackArtist = trackMetadata.artist;
            owner.trackAlbum = trackMetadata.album;
            owner.trackGenre = trackMetadata.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        // The views are filled and the ready flag is set before the dialog is prepared and shown.
        owner.trackInfoReady = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);    // track info dialog

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
