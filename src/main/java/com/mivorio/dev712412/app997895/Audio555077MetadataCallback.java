/*
 * Metadata callback for an Audio555077 lookup. It closes dialog 3, clears trackInfoTask and
 * pendingTrackItem, and copies title and description from the captured item and artist, album and
 * year from the metadata. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555077MetadataCallback implements MetadataCallback {
    final Audio555077 activity;
    final AudioItem item;

    Audio555077MetadataCallback(Audio555077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            // Null metadata empties these three fields rather than keeping an earlier track's
            // values.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // Every field, including this flag and the zero scroll offset, is set before showDialog(2)
        // is requested.
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
