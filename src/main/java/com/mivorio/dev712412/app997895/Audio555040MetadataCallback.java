/*
 * Callback that converts one metadata result for an AudioItem into Audio555010's track-info fields
 * and shows dialog 2. It clears the pending task and item first, then writes the fields, and logs
 * the event last.
 */
package com.mivorio.dev712412.app997895;

final class Audio555040MetadataCallback
        implements MetadataCallback {

    final Audio555010 activity;
    final AudioItem item;

    Audio555040MetadataCallback(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result yields "" for artist, album and year. With non-null metadata its values
        // are assigned directly, so a null field stays null.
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
        // The scroll value is set to 0 before showDialog(2), matching the error path's reset.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
