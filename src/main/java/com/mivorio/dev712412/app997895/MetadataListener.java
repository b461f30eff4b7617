/*
 * Callback that, when metadata arrives, clears the outer Audio555017's pending metadata request.
 * It fills its track-info fields from the item and the metadata, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app997895;

final class MetadataListener implements MetadataCallback {
    final Audio555017 outer;
    final AudioItem item;

    MetadataListener(Audio555017 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead of being read from null.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
