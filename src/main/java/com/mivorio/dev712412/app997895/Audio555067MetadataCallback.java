/*
 * Receives the outcome of an Audio555067 metadata lookup. It closes dialog 3, clears trackInfoTask
 * and trackInfoItem, copies title and description from the captured item and artist, album and
 * year from the metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555067MetadataCallback implements MetadataCallback {
    final Audio555067 activity;
    final AudioItem item;

    Audio555067MetadataCallback(Audio555067 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            // When metadata is null these three fields become empty strings rather than keeping an
            // earlier track's values.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // showingTrackInfo and the zero scroll offset are set before showDialog(2), so they are in
        // place when the dialog is requested.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
