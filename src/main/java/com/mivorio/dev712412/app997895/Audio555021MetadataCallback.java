/*
 * Completes a track-info request on an Audio555010 screen once metadata for the track has been
 * read. The loading dialog goes away, the shared trackInfo fields are filled from the captured
 * AudioItem and the metadata, and dialog 2 is shown and logged to analytics with the MediaMetadata
 * label.
 */
package com.mivorio.dev712412.app997895;

final class Audio555021MetadataCallback implements MetadataCallback {
    final Audio555010 activity;
    final AudioItem track;

    Audio555021MetadataCallback(Audio555010 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override // com.mivorio.dev712412.app997895.MetadataCallback
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        // Nulling the task and pending item here matches the asset-error fallback, so both ending
        // paths leave the same request state.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.track.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always empty on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.showingTrackInfo = true;
        // Set after the fields are applied and showingTrackInfo is set.
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
