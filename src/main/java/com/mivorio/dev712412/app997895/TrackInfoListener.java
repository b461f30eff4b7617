/*
 * Metadata callback for Audio555018. It closes dialog 3, clears the pending task and item, and
 * stores the item's title and description along with any artist, album and year from the metadata.
 * It then resets the scroll position and opens track-info dialog 2. Finally it logs an analytics
 * event.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoListener implements MetadataCallback {
    final Audio555018 activity;
    final AudioItem item;

    TrackInfoListener(Audio555018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year fields rather
        // than nulls.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
