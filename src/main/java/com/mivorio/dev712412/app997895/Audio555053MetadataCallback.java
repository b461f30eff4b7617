/*
 * Completes a track info request on Audio555015: it clears infoTask and pendingItem, copies title
 * and description from the item and artist, album and year from the metadata, then opens dialog 2.
 */
package com.mivorio.dev712412.app997895;

// Shows the track info dialog once the embedded metadata has been read
final class Audio555053MetadataCallback implements MetadataCallback {
    final Audio555015 activity;
    final AudioItem item;

    Audio555053MetadataCallback(Audio555015 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // With null metadata these three fields become empty strings, so an earlier track's values
        // never show.
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        // The label MediaMetadata tells this event apart from the asset-error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
