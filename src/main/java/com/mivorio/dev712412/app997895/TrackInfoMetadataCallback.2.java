package com.mivorio.dev712412.app997895;

/**
 * Fills the activity's track fields from the metadata, then shows dialog 2.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    private final Audio555066 activity;

    private final AudioItem item;

    TrackInfoMetadataCallback(Audio555066 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        // Null metadata gives empty artist, album and genre, so values from an earlier track are
        // not kept.
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackGenre = metadata.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // Details are always empty on this path.
        activity.trackDetails = "";
        activity.trackUrl = item.url;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
