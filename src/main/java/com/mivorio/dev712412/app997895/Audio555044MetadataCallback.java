package com.mivorio.dev712412.app997895;

/**
 * Callback that turns one metadata result for an AudioItem into Audio555044's track-info fields
 * and shows dialog 2. Its private fields, declared at the end of the class, hold the host and the
 * item.
 */
final class Audio555044MetadataCallback implements MetadataCallback {

    Audio555044MetadataCallback(Audio555044 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // With null trackMetadata, artist, album and year become "". With non-null metadata each
        // is copied as it is, so a null field remains null.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        // The scroll reset and every field write come before showDialog(2), so the dialog opens
        // with this track's values in place.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    private final Audio555044 activity;
    private final AudioItem item;
}
