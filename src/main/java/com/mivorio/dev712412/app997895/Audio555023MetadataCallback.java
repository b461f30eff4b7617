/*
 * Finishes a track-info request on an Audio555023 screen once metadata has been read. Title and
 * description always come from the captured AudioItem, artist, album and year come from the
 * metadata when present, and the Shoutcast field is blanked before DIALOG_TRACK_INFO opens and an
 * analytics event with the MediaMetadata label is sent.
 */
package com.mivorio.dev712412.app997895;

final class Audio555023MetadataCallback implements MetadataCallback {
    final Audio555023 activity;
    final AudioItem item;

    Audio555023MetadataCallback(Audio555023 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is dismissed and the pending task cancelled before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            // Missing metadata blanks these fields so values from an earlier track are not shown.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // showingTrackInfo and the scroll reset are set ahead of showDialog, so every field is in
        // place when the dialog is requested.
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(Audio555023.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
