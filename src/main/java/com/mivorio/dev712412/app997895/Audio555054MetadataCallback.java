/*
 * Turns a finished metadata read into the Audio555010 track info dialog: the pending task and item
 * are cleared, fields are filled, dialog 2 opens and an analytics event is logged.
 */
package com.mivorio.dev712412.app997895;

final class Audio555054MetadataCallback implements MetadataCallback {
    final Audio555010 activity;
    final AudioItem item;

    Audio555054MetadataCallback(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem marks that no lookup is still pending.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result sets empty strings, never null, for artist, album and year.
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

        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
