/*
 * Handles a completed metadata lookup for an Audio555073. It closes dialog 3 and clears
 * trackInfoTask and gettingTrackInfoItem. It takes title and description from the captured item
 * and artist, album and year from the metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555073MetadataCallback implements MetadataCallback {
    final Audio555073 activity;
    final AudioItem item;

    Audio555073MetadataCallback(Audio555073 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
	public final void onMetadata(TrackMetadata metaData) {
        this.activity.removeDialog(3);
        // Both references are dropped before any field is written, on both the null and non-null
        // paths.
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (metaData != null) {
            this.activity.trackInfoArtist = metaData.artist;
            this.activity.trackInfoAlbum = metaData.album;
            this.activity.trackInfoYear = metaData.year;
        } else {
            // Null metadata leaves these three fields empty, so values from the previous track are
            // cleared.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always empty here, even when metadata is present.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field is set before showDialog(2), so the dialog reads this
        // track's values.
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
