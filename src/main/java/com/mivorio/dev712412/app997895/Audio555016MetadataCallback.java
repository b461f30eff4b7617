/*
 * Turns a TrackMetadata result, null when no tags could be read, into the trackInfo fields of
 * Audio555010 together with the captured item's title and description, then shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555016MetadataCallback implements MetadataCallback {

    final Audio555010 activity;
    final AudioItem item;

    Audio555016MetadataCallback(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // 3: track info loading dialog
        activity.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem drops the activity's references to the
        // finished lookup.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Null metadata empties the three tag fields so an earlier track's values are not shown
        // again.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        // 2: track info dialog
        activity.showDialog(2);
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
