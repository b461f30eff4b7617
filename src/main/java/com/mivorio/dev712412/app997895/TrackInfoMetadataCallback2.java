/*
 * When metadata arrives, clears the activity's pending info request and dialog 3, fills its
 * track-info fields from the item and the metadata, then opens dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoMetadataCallback2 implements MetadataCallback {
    private final Audio555015 activity;

    private final AudioItem item;

    TrackInfoMetadataCallback2(Audio555015 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // Null metadata gives empty artist, album and year, so values from an earlier track are
        // not kept.
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // There is no Shoutcast data for this source, so that field is blanked and the item's URI
        // is shown as the description.
        activity.trackShoutcast = "";
        activity.trackDescription = item.uri;
        activity.showingTrackInfo = true;
        // Resetting the scroll makes the reopened dialog start at the top instead of at the
        // previous track's position.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
