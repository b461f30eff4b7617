/*
 * Shows the metadata read for one item on Audio555057: pendingTask and pendingItem are cleared,
 * fields are filled from the item and the metadata, and dialog 2 opens.
 */
package com.mivorio.dev712412.app997895;

final class Audio555057MetadataCallback implements MetadataCallback {
    final Audio555057 outer;
    final AudioItem item;

    Audio555057MetadataCallback(Audio555057 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Null metadata yields empty artist, album and year strings.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        // Every field is set before showDialog, which shows the dialog with these values.
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
