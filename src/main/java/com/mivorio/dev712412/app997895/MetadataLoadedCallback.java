/*
 * Once metadata arrives, closes dialog 3, clears the screen's pending info request, fills the
 * screen's track-info fields from the item and the metadata, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app997895;

final class MetadataLoadedCallback implements MetadataCallback {

    final Audio555015 screen;
    final AudioItem item;

    MetadataLoadedCallback(Audio555015 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        screen.removeDialog(3);
        screen.infoTask = null;
        screen.pendingItem = null;
        screen.trackTitle = item.title;
        // Null metadata leaves artist, album and year blank instead of failing.
        if (metadata != null) {
            screen.trackArtist = metadata.artist;
            screen.trackAlbum = metadata.album;
            screen.trackYear = metadata.year;
        } else {
            screen.trackArtist = "";
            screen.trackAlbum = "";
            screen.trackYear = "";
        }
        screen.trackShoutcast = "";
        screen.trackDescription = item.description;
        screen.showingTrackInfo = true;
        screen.trackInfoScrollY = 0;
        screen.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
